/*
 * Runs one scan job from the command line. main makes sure a usable local address is known, then
 * init parses comma-separated key=value options into a ProfileModel. init then checks the profile
 * name, the scanner address and the target file, and either deletes a profile or submits a job.
 * submitJob posts the settings from buildSettings through an ImageServer, which is handed this
 * object and reports back through setCheckScannerMsg, updateSize, setPageNo, setStatus,
 * connectionEstablished and setShortcut. showGUI, cleared by text-mode=1, decides whether progress
 * goes to the splash and StatusWindow or to stderr. Fatal conditions end the process with
 * System.exit(1).
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.Debug;
import com.generic.unix.drivers.jprint.util.NlsMgr;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JFrame;

/**
 * Initial Class for Scan
 * 
 */
public class Scan {

	/**
	 * Image status
	 */
	public final static int INCOMING_IMAGE = 0;
	public final static int USER_CANCEL = 1;
	public final static int JOB_DELETE = 2;
	public final static int WAITING_FOR_IMAGE = 3;
	/**
	 * setStatus(int) closes the status window on IMAGE_RECVD, FILE_WRITE_ERROR or
	 * TRANSFER_STOPPED; destroy exits with 1 only on the last two.
	 */
	public final static int IMAGE_RECVD = 4;
	public final static int FILE_WRITE_ERROR = 5;
	public final static int TRANSFER_STOPPED = 6;

	/**
	 * destroy tears down the job only while this is false.
	 */
	boolean scanComplete = false;

	String portRange = "";

	/**
	 * Set by submitJob or deleteProfile; destroy does nothing while it is null, and submitJob
	 * clears it when the profile already exists.
	 */
	ImageServer imageListener = null;

	private ProfileModel model;

	// An instance of StatusWindow, shows the status
	StatusWindow status;

	// Shoud I bring up the GUI or not.
	private boolean showGUI = true;

	private ResourceBundle prbLabels;

	/**
	 * A CheckScanner code that the ImageServer can store through setCheckScannerMsg during
	 * validation; isValidScanner turns it into the error message.
	 */
	private int rtn_checkScanner;

	/**
	 * Static so getSplash can expose it; it is created on the event thread in init.
	 */
	private static SplashWindow splash;

	/**
	 * Page number shown in the progress messages; starts at 1 and is replaced by setPageNo.
	 */
	private int pagenumber = 1;

	/**
	 * Last code passed to setStatus(int); destroy uses it to choose the exit status.
	 */
	private int rtn_imgserver;

	/**
	 * Set by setModelValue; an ip-address option is required, otherwise init reports
	 * IP_NOT_PROVIDED and exits.
	 */
	private boolean ipValuePassed = false;

	private boolean deleteProfilePassed = false;

	private int count = 1;

	/**
	 * Parses the comma separated scan options and starts the scan job.
	 */
	public void init(String scanOptions) {
		model = new ProfileModel();
		prbLabels = NlsMgr.getBundle("props.LabelScan");
		// A token that cannot be split into key and value, such as "resolution" with no '=', makes
		// setModelValue throw; it is skipped silently so the other options still apply. Values
		// therefore cannot contain commas.
		StringTokenizer tokenizer = new StringTokenizer(scanOptions, ",");
		while (tokenizer.hasMoreTokens()) {
			try {
				setModelValue(tokenizer.nextToken().trim());
			} catch (Exception e) {
			}
		}

		// The splash is created later on the event thread, and disposeSplash also queues its close
		// with invokeLater, so the close runs after creation.
		if (showGUI) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					splash = new SplashWindow("graphics/splash.jpg",
							new JFrame());
				}
			});
		}

		// A profile name containing '$' or a space is rejected before any contact with the
		// scanner.
		if ((model.getProfileName().indexOf("$") > -1)
				|| (model.getProfileName().indexOf(" ") > -1)) {
			disposeSplash();
			ShowScanMessage.setMessage("");
			ShowScanMessage.processError(ShowScanMessage.INVALID_PROFILE_NAME);
			if (Debug.DEBUG) {
				Debug.TRACE(this, "\nExiting:invalid profile name");
			}
			System.exit(1);
		}

		if (ipValuePassed) {
			// isValidScanner shows its own error message, so this branch only exits.
			if (!isValidScanner(model.getHost())) {
				if (Debug.DEBUG) {
					Debug.TRACE(this, "Exiting:Invalid Scanner Address");
				}
				System.exit(1);
			}
			// With delete-profile=1 no file checks are made; deleteProfile ends the process
			// through destroy.
			if (deleteProfilePassed) {
				deleteProfile(model.getHost(), model.getProfileName());
			} else {
				if (!model.getFileName().equalsIgnoreCase("")) {
					File file = null;
					// Avoids a double slash: directory "/" with name "a.raw" gives "/a.raw". A
					// "filename=/a.raw" option leaves the directory empty, and the else branch
					// still yields "/a.raw".
					if (model.getDirectory().equalsIgnoreCase("/")) {
						file = new File(model.getDirectory()
								+ model.getFileName());
					} else {
						file = new File(model.getDirectory() + "/"
								+ model.getFileName());
					}

					/*
					 * Test if we have permission to create files in the
					 * directory
					 */
					try {
						// Probe for write access. An existing file must be writable; otherwise an
						// empty file is created and removed to prove the directory accepts new
						// files. An IOException from createNewFile reaches the catch below.
						if (file.exists()) {
							if (!file.canWrite()) {
								throw new IOException("Permission denied");
							}
						} else {
							if (file.createNewFile()) {
								file.delete();
							}
						}
					} catch (Exception e) {
						if (Debug.DEBUG) {
							Debug.TRACE(this, "Exception, " + e.getMessage());
						}
						disposeSplash();
						ShowScanMessage.setMessage(file.getPath());
						ShowScanMessage.processError(ShowScanMessage.FILE_CANNOT_WRITE);
						if (Debug.DEBUG) {
							Debug.TRACE(this,
									"\nExiting:--filename,file.getPath() permission denied");
						}
						System.exit(1);
					}

				} else {
					// Default destination when no filename option was given.
					model.setDirectory("/tmp");
					model.setFileName("input_image.raw");
				}
				// The INT and TERM handlers get the model before the job is submitted, so they are
				// in place for the whole transfer.
				JSignalHandler.install("INT", model);
				JSignalHandler.install("TERM", model);
				submitJob();
			}
		} else {
			disposeSplash();
			ShowScanMessage.setMessage("");
			ShowScanMessage.processError(ShowScanMessage.IP_NOT_PROVIDED);
			if (Debug.DEBUG) {
				Debug.TRACE(this, "\nExiting:ip-address of scanner not provided");
			}
			System.exit(1);
		}

	}

	/**
	 * @param cmdString
	 */
	public void setModelValue(String cmdString) {
		// Only the first two '='-separated tokens are used, so "filename=a=b" keeps just "a". A
		// missing value throws, and init catches it. Keys are matched case-insensitively, and
		// unknown keys are ignored.
		StringTokenizer tok = new StringTokenizer(cmdString, "=");
		String key = tok.nextToken();
		String data = tok.nextToken();
		if (key.equalsIgnoreCase("ip-address")) {
			model.setHost(data);
			ipValuePassed = true;
		} else if (key.equalsIgnoreCase("delete-profile")) {
			if (data.equalsIgnoreCase("1")) {
				deleteProfilePassed = true;
			}
		} else if (key.equalsIgnoreCase("profile-name")) {
			model.setProfileName(data);
		} else if (key.equalsIgnoreCase("user-name")) {
			model.setUserName(data);
		} else if (key.equalsIgnoreCase("original-size")) {
			model.setOriginalSize(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("resolution")) {
			model.setResolution(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("contrast")) {
			model.setContrast(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("bkgremoval")) {
			model.setBackgroundRemoval(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("shadowdetail")) {
			model.setShadowDetail(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("edgetoedge")) {
			model.setEdgetoEdge(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("mirrorimage")) {
			model.setMirrorImage(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("sharpness")) {
			model.setSharpness(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("negativeimage")) {
			model.setNegativeImage(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("custom_width")) {
			model.setCustomWidth(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("custom_height")) {
			model.setCustomHeight(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("colordropout")) {
			model.setColorDropout(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("colordropoutthreshold")) {
			model.setColorDropoutThreshold(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("content-type")) {
			model.setContent(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("brightness")) {
			// The brightness option is stored through setDarkness.
			model.setDarkness(model.getIntValue(data));
		} else if ((key.equalsIgnoreCase("mode"))
				|| (key.equalsIgnoreCase("depth"))) {
			// "mode" and "depth" are synonyms, and the value is kept as a string.
			model.setDepth(data);
		} else if (key.equalsIgnoreCase("compression")) {
			model.setCompression(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("type")) {
			model.setFileFormat(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("orientation")) {
			model.setOrientation(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("scan-both-sides")) {
			model.setScanDuplex(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("portrange")) {
			model.setPortRange(data);
		} else if (key.equalsIgnoreCase("local-ipaddress")) {
			model.setLocalIp(data);
		} else if (key.equalsIgnoreCase("filename")) {
			File temp = new File(data);
			try {
				String dirName = temp.getAbsolutePath();
				// Splits the absolute path at the last separator. Run from /home/u, "scans/p.pdf"
				// gives directory /home/u/scans and name p.pdf.
				dirName = dirName.substring(0, dirName.lastIndexOf(System
						.getProperty("file.separator")));
				model.setDirectory(dirName);
				model.setFileName(temp.getName());
			} catch (Exception e) {
				if (Debug.DEBUG) {
					Debug.TRACE(this, "Problem in setting \"filename\" variable");
				}
			}
		} else if (key.equalsIgnoreCase("text-mode")) {
			if (data.equalsIgnoreCase("1")) {
				// The message helper and this class both switch to text output; main also checks
				// the raw option string earlier.
				ShowScanMessage.setGUI(false);
				showGUI = false;
			}
		} else if (key.equalsIgnoreCase("documentsource")) {
			model.setDocumentSource(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("start-now")) {
			model.setStartNowMode(model.getIntValue(data));
		} else if (key.equalsIgnoreCase("scansource")) {
			model.setScanSource(model.getIntValue(data));
		}

	} // end of setModelValue

	/**
	 * returns true or false depending on whether a valid local address exists
	 * on this machine.
	 */
	public boolean isValidLocalAddress() {
		/*
		 * First check 127.0.0.1 form, this is a loop back address
		 */
		try {
			// True when the local host resolves to an address not beginning "127.0.". A loopback
			// result or a resolution failure counts as invalid.
			if (!InetAddress.getLocalHost().getHostAddress().startsWith("127.0.")) {
				return true;
			}
			return false;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * 
	 * Verifies the POST_URL for a scanner and family.
	 * 
	 */
	public boolean isValidScanner(String serverAdress) {
		// A throwaway ImageServer used only for validation. Passing this lets it record the
		// failure reason in rtn_checkScanner before it returns.
		ImageServer tempimageListener = new ImageServer();
		// Build a new ImageServer. Pass the server address, the local IP,
		// and the scanner in list to verfiy the PostUrl and family
		tempimageListener.setLocalIp(model.getLocalIp());
		boolean rtn_validateScanner = tempimageListener.isValidScanner(
				serverAdress, model.getPostUrl(), model.verifyFamily(), this);

		if (!rtn_validateScanner) {
			disposeSplash();
			// Codes other than these three show no message.
			switch (rtn_checkScanner) {
			case CheckScanner.INVALID_IP:
				ShowScanMessage.setMessage("[" + model.getHost() + "]");
				ShowScanMessage.processError(ShowScanMessage.INVALID_SCANNER_IP);
				break;
			case CheckScanner.NOT_COMPATABLE_SCANNER:
				ShowScanMessage.setMessage("");
				ShowScanMessage.processError(ShowScanMessage.NOT_COMPATABLE_SCANNER);
				break;
			case CheckScanner.CONNECTION_TIMED_OUT:
				ShowScanMessage.setMessage("");
				ShowScanMessage.processError(ShowScanMessage.CONNECTION_TIMED_OUT);
				break;
			}
		}
		return rtn_validateScanner;
	}// isValidScanner

	/**
	 * Get the return value of checkScanner() method.
	 * 
	 * @param i
	 */
	public void setCheckScannerMsg(int i) {
		this.rtn_checkScanner = i;
	}

	/**
	 * Cleans up everything.
	 */
	public void destroy() {
		// Tell Image server to remove Profile from sclient.
		if (!scanComplete && (imageListener != null)) {
			// Asks the server to remove the profile and stop, then ends the process. This method
			// does not return once the job is still pending.
			imageListener.deleteProfile();
			imageListener.quit();
			if (Debug.DEBUG) {
				Debug.TRACE(this, "\nExiting(0): in destroy() method");
			}
			if ((rtn_imgserver == FILE_WRITE_ERROR)
					|| (rtn_imgserver == TRANSFER_STOPPED)) {
				System.exit(1);
			}
			System.exit(0);
		}
	}

	/*
	 * Here we are forming the URLEnabled string that needs to be sent to POST_URL.
	 */
	private String buildSettings() {
		// Produces "SCANTYPE=2&NAME=<reserve name>&TIME=<GMT time>&" followed by the model's
		// pairs. The TIME pair is left out if building the date throws.
		String Settings = "SCANTYPE=2" + "&";
		Settings += "NAME=" + model.getReserveName() + "&";
		try {
			Date today = new Date();
			// The time sent is one year after the current date.
			today.setYear(today.getYear() + 1);
			Settings += "TIME=" + today.toGMTString() + "&";
		} catch (Exception ee) {
		}
		String temp = model.getKeyValuePairs();
		if (temp == null) {
			// Null pairs mean profile creation failed, and submitJob treats this as fatal.
			return null;
		}
		Settings += temp;
		return Settings;
	}	//buildSetttings()

	/**
	 * Starts the image server for the profile and opens the status display.
	 */
	public int submitJob() {
		String urlString = buildSettings();
		if(urlString==null)	{	//if profile creation/sending settings fail
			disposeSplash();
			if(Debug.DEBUG)	{ Debug.TRACE(this,"\nExiting: creating profile POST string failed."); }
			System.exit(1);
		}
		String filePathName = model.getFileName();
		// Build a new ImageServer.
		imageListener = new ImageServer(model.getDirectory(), filePathName,
				urlString, model.getReserveName(), this, model.getPortRange());
		imageListener.setLocalIp(model.getLocalIp());
		// 0 means the server started, 1 means the profile already exists, 91 means the device is
		// busy, and any other value is reported as an invalid scanner address.
		int errorCode = imageListener.StartServer(model.getHost());
		if (Debug.DEBUG)Debug.TRACE(this,"\nReturn value from Start Server: "+ errorCode);
		if (errorCode == 0) {
			disposeSplash();
			if (showGUI) {
				// In GUI mode a status window tracks progress; in text mode a one-off message
				// prints the shortcut number, user and profile.
				status = new StatusWindow(model);
			} else {
				StatusWindow.cmdMessage(model.getShortcutNumber(),model.getUserName(), model.getProfileName());
			}
		} else if (errorCode == 1) {
			disposeSplash();
			ShowScanMessage.setMessage("[" + model.getProfileName() + "]");
			ShowScanMessage.processError(ShowScanMessage.PROFILE_ALREADY_EXISTS);
			imageListener = null;
			if (Debug.DEBUG) Debug.TRACE(this, "\nExiting: profile already exists.");
			System.exit(1);
		} else {
			if (Debug.DEBUG) Debug.TRACE(this, "\nExiting: Problem Connecting to Scanner " + "\nErrorCode: " + errorCode);
			if(errorCode == 91)	{
				disposeSplash();
				ShowScanMessage.processError(ShowScanMessage.DEVICE_BUSY);
			}	else	{
				ShowScanMessage.setMessage("[" + model.getHost() + "]");
				ShowScanMessage.processError(ShowScanMessage.INVALID_SCANNER_IP);
			}
			System.exit(1);
		}
		return errorCode;
	}	//end of submitJob

	public void disposeSplash() {
		if (showGUI) {
			// Queued behind the creation task from init, so splash is already set when the closer
			// runs.
			EventQueue.invokeLater(new SplashScreenCloser());
		}

	}

	/**
	 * Class SplashScreenCloser.
	 * 
	 * Closes the splash window on the event thread.
	 * 
	 *  
	 */
	private final class SplashScreenCloser implements Runnable {
		public void run() {
			splash.dispose();
		}
	}

	/**
	 * URL Decoder
	 */
	private String urlDecode(String code) {
		String decodedStr = "";
		String hexStr;

		// break up the string
		for (int index = 0; index < code.length(); index++) {
			// If not a '%' then copy it over as is.
			if (code.charAt(index) != '%') {
				if (code.charAt(index) == '+') {
					decodedStr += " ";
				} else {
					decodedStr += code.charAt(index);
				}
			} else {
				// Since we are at a hex code read the next two characters to
				// get the code
				hexStr = code.substring(index + 1, index + 3);
				char ch = (char) Integer.parseInt(hexStr, 16);
				decodedStr += (new Character(ch)).toString();

				index += 2;
			} // if
		} // for

		return decodedStr;
	} // urlDecode

	/**
	 * Shows the number of bytes received so far for the current page.
	 */
	public void updateSize(long byteTransferred) {
		// The page number is formatted into the bundle's receiving-page label. prbLabels is loaded
		// in init, so this must not be called before init.
		Object[] args = { "" + pagenumber + "" };
		String message = MessageFormat.format(prbLabels
				.getString("Label.StatusWindow.RecievingPage"), args);

		if (Debug.DEBUG) {
			Debug.TRACE(this, message + " [" + byteTransferred + "]");
		}

		if ((showGUI) && (status != null)) {
			// The byte count is appended in brackets, for example "... [20480]", and shown only
			// while a status window exists.
			status.setStatus(message + " [" + byteTransferred + "]");
		}
	}

	/**
	 * Set page number in status windows.
	 */
	public void setPageNo(int i) {
		pagenumber = i;
		Object[] args = { "" + pagenumber + "" };
		String message = MessageFormat.format(prbLabels
				.getString("Label.StatusWindow.RecievingPage"), args);
		if (!showGUI) {
			// Text mode prints each new page to stderr; GUI mode only updates the number for
			// updateSize.
			System.err.println(message);
		}
	}

	/**
	 * Update the Status Window display.
	 */
	public void setStatus(int i) {
		rtn_imgserver = i;
		if (Debug.DEBUG) {
			Debug.TRACE(this, "StatusCode from ImageServer: " + rtn_imgserver);
		}
		if ((showGUI)
				&& ((rtn_imgserver == IMAGE_RECVD)
						|| (rtn_imgserver == FILE_WRITE_ERROR)
				|| (rtn_imgserver == TRANSFER_STOPPED))) {
			// status may already be null in text mode or after an earlier final code, so it is
			// checked before disposal.
			if (status != null) {
				status.setVisible(false);
				status.dispose();
				status = null;
			}
		}
	} // setStatus()

	public void setStatus(String str) {
		if ((showGUI) && (status != null)) {
			status.setStatus(str);
		} else {
			// In text mode, status text reaches stderr only when debugging is on.
			if (Debug.DEBUG) {
				System.err.println(str);
			}
		}
	} // setStatus()

	public void connectionEstablished() {
		if (Debug.DEBUG) {
			Debug.TRACE(this, "Connection Established");
		}
		// Reuses setStatus(String), so text mode prints it only under debug.
		setStatus(prbLabels.getString("Label.StatusWindow.ConnectionEstablisted"));
	} // connectionEstablished()

	public void setShortcut(int i) {
		// Stored in the model, where StatusWindow.cmdMessage reads it in text mode.
		model.setShortcutNumber(i);
	} // setShortcut()

	/**
	 * Builds the viewer command line for the image; the command is not run.
	 */
	public void launchApp(String filename) {
		String os = System.getProperty("os.name");
		File file = new File(filename);
		// Unreadable files return at once with no command built.
		if (!file.canRead()) {
			return;
		}
		try {
			String cmdString = "";
			// A command is assembled only on Linux: PDFs use the bare file name, other files the
			// absolute path.
			if (os.startsWith("Linux")) {
				if (filename.endsWith("pdf")) {
					/*
					 * Acrobat Reader for PDF files
					 */
					String acroread_path = "/usr/bin/acroread ";
					cmdString += acroread_path;
					cmdString += file.getName();
				} else {
					/*
					 * GIMP for other image files
					 */
					String gimp_path = "/usr/bin/gimp ";
					cmdString += gimp_path + file.getAbsolutePath();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteProfile(String serverAddress, String profileName) {
		String userName = model.getUserName();
		// A fresh model keeps only the user name, profile name and host, so the reserve name is
		// derived from those values alone.
		model = new ProfileModel();
		model.setUserName(userName);
		model.setProfileName(profileName);
		model.setHost(serverAddress);
		String reserveAddress = model.getReserveName();

		imageListener = new ImageServer(serverAddress, reserveAddress);
		// scanComplete is false and imageListener is set, so destroy deletes the profile and
		// exits.
		destroy();
	}

	public static SplashWindow getSplash() {
		return splash;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		Scan scan = new Scan();

		String scanOptions = "";

		// Only the first argument is read; it holds all options in one comma-separated string.
		if (args.length >= 1) {
			scanOptions = args[0];
		}
		// Text mode is set before any local-address error can be reported, so that error also
		// appears as text.
		if (scanOptions.indexOf("text-mode=1") >= 0) {
			ShowScanMessage.setGUI(false);
		}
		// An explicit local-ipaddress option skips the loopback check.
		if (scanOptions.indexOf("local-ipaddress") >= 0) {
			// ok since was passed as a parameter on command line.
			scan.init(scanOptions);
		} else if (scan.isValidLocalAddress()) {
			scan.init(scanOptions);
		} else {
			try {
				ShowScanMessage.setMessage(InetAddress.getLocalHost()
						.getHostAddress());
				ShowScanMessage.processError(ShowScanMessage.INVALID_LOCAL_IP);
			} catch (Exception e) {
				if (Debug.DEBUG) {
					System.err.println("DEBUG: com.generic.unix.drivers.jscan.scan.Scan");
					System.err
							.println("*Problem in getting localhost address\n");
					e.printStackTrace();
				}
				ShowScanMessage.processError(ShowScanMessage.INVALID_LOCAL_IP);
			}

			// Reads the address ShowScanMessage holds after the error report; if it is empty, the
			// process exits.
			String ipAddress = ShowScanMessage.getLocalIp();
			/*
			 * Check if the ipAddress is set
			 */
			if ((ipAddress == null) || (ipAddress.length() <= 0)) {
				if (Debug.DEBUG) {
					System.err.println("DEBUG: com.generic.unix.drivers.jscan.scan.Scan");
					System.err
							.println("*Local System's IP Address not set.\n");
				}
				System.exit(1);
			} else {
				// The address is appended as one more option, so init stores it like any other
				// local-ipaddress value.
				scanOptions += ",local-ipaddress=" + ShowScanMessage.getLocalIp();
				scan.init(scanOptions);
			}
		}
	} // end of main
}
