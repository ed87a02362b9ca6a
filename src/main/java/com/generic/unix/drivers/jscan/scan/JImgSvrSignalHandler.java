package com.generic.unix.drivers.jscan.scan;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Removes the scanner certificate that this run added to the keystore when
 * the program is stopped by a signal, unless the user chose to keep it;
 * then hands the signal on to the handler installed before it.
 */
public class JImgSvrSignalHandler implements SignalHandler {

	private ScannerCertificateManager manager;

	private SignalHandler oldHandler;

	private JImgSvrSignalHandler(ScannerCertificateManager manager) {
		this.manager = manager;
	}

	/**
	 * Installs the handler for the signal ("INT", "TERM").
	 */
	public static void install(String signal, ScannerCertificateManager manager) {
		JImgSvrSignalHandler handler = new JImgSvrSignalHandler(manager);
		handler.oldHandler = Signal.handle(new Signal(signal), handler);
	}

	public void handle(Signal sig) {
		if (!ShowScanMessage.getSaveCert()) {
			manager.RmCertificateFromKeyStore();
		}
		if ((oldHandler != SignalHandler.SIG_DFL)
				&& (oldHandler != SignalHandler.SIG_IGN)) {
			oldHandler.handle(sig);
		}
	}
}
