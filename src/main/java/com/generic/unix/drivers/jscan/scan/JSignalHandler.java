package com.generic.unix.drivers.jscan.scan;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Deletes the submitted profile on the scanner when the scan job is
 * stopped by a signal (Ctrl-C or kill), then ends the program.
 */
public class JSignalHandler implements SignalHandler {

	private ProfileModel model;

	private JSignalHandler(ProfileModel model) {
		this.model = model;
	}

	/**
	 * Installs the handler for the signal ("INT", "TERM").
	 */
	public static void install(String signal, ProfileModel model) {
		Signal.handle(new Signal(signal), new JSignalHandler(model));
	}

	public void handle(Signal sig) {
		ImageServer image = new ImageServer(model.getHost(), model.getReserveName());
		image.deleteProfile();
		System.exit(1);
	}
}
