/*
 * Posts a scan request to a network scanner over HTTP or HTTPS, then receives the scanned pages
 * over a TCP socket that it listens on. StartServer binds a server socket within a port range and
 * starts a thread running run(). It waits until that thread is listening, then posts the settings
 * with KEEPALIVE, TCPPORT and IPADDRESS so the device knows where to connect. run() reads a 2-byte
 * opener and then 18-byte text headers; BLOCK and LINFO headers carry a 6-digit length followed by
 * that many bytes, which go to numbered image files or to a .conf file. The GUI is told about
 * status, page and size along the way, and quit() sets closingWindow and wakes a blocked accept.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.Debug;
import com.generic.unix.drivers.jprint.util.NlsMgr;
import com.generic.unix.drivers.jprint.util.SystemAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

public class ImageServer implements Runnable
{
	/**
	 * Command codes returned by getCommand and switched on in run(); they only need to be distinct
	 * and different from -1, which getCommand returns for an unknown header.
	 */
	final int	PTP_CMD_BLOCK			= 1;
	final int	PTP_CMD_NEWFILE			= 2;
	final int	PTP_CMD_JOBDONE			= 3;
	final int	PTP_CMD_LINFO			= 4;
	final int	PTP_CMD_JOBCANCEL		= 5;
	final int	PTP_CMD_JOBOVERWRITTEN	= 6;
	final int	PTP_CMD_KEEPALIVE_CHECK	= 7;

	/**
	 * Created by StartServer and closed by quit() or at the end of run().
	 */
	ServerSocket server                 = null;
	/**
	 * Connection currently being read by run(); quit() checks it for null to tell whether run() is
	 * still blocked in accept().
	 */
	Socket client                       = null;
	Thread me                           = null;
	/**
	 * Starting port; StartServer replaces it with the low end of the range or with the OS-assigned
	 * port, and the final value is posted to the device as TCPPORT.
	 */
	int listenPort                      = 9700;
	String settingsPost                 = "";
	/**
	 * Set by the run thread just before accept(); StartServer polls it once a second before it
	 * posts the request.
	 */
	boolean listening                   = false;
	String address                      = "";
	/**
	 * Set only by quit(); ends the accept loop in run().
	 */
	boolean closingWindow               = false;
	String storFileName		            = "";
	String storFileDir                  = "";
	/**
	 * Base name kept unchanged so that later pages can be named base + "." + sequence.
	 */
	String originalFileName             = "";
	String profileName                  = "";
	String portRange                    = "";
	/**
	 * Number of image files opened so far; 0 means the next file uses the bare name.
	 */
	int fileSeq                         = 0;
	int shortcutnum                     = 0;
	Scan theGUI                         = null;
	/**
	 * Set by quit(); if it is already true when the thread starts, run() returns at once.
	 */
	boolean stop                        = false;
	/**
	 * Set by setLocalIp; posted as IPADDRESS and used by quit() to connect to its own listener.
	 */
	String localIp                      ;
	/**
	 * Static, so every instance shares one value; it selects the post URL path and is written into
	 * the .conf file.
	 */
	private static int realFamilyId     = 0;

	public ImageServer()
	{
	}

	public ImageServer(String address, String profileName)
	{
		// Sets only address and profileName, which are the fields that deleteProfile reads.
		this.address     = address;
		this.profileName = profileName;
	}

	/*
	baseUrl will be "http://xxx" or "https://xxx" for https connections
	*/
	public static URL getScanPostUrl(int familyId, String baseUrl)
	throws Exception
	{
		// A null base falls back to the bare scheme prefix, so the resulting URL has an empty
		// host.
		if (baseUrl == null)
		{
			baseUrl = "http://";			
		}
		
		String suffix = "";		
		switch(familyId)
		{
			case 3:
			case 5:
				suffix = "/cgi-bin/posttest/netscan/post";
				break;
			case 14:
			case 15:
				suffix = "/netscan/post";
				break;
			default:
				if (familyId <= 15)
				{
					suffix = "/cgi-bin/posttest/printer/netscan/post";
				}
				else
				{
					suffix = "/netscan/post";
				}
				break;						
		}

		// A malformed base makes the URL constructor throw, and that exception reaches the caller
		// through the throws clause.
		URL url = new URL(baseUrl + suffix);        	

		if (Debug.DEBUG)
		{
			System.err.println("FAMILY ID=" + familyId + " URL=" + baseUrl + suffix);
		}

		return url;    	    	
	}

	public ImageServer(String storFileDir, String storFileName, String settingsPost, String profileName,Scan theGUI, String portRange)
	{
		this.theGUI        = theGUI;
		this.settingsPost  = settingsPost;
		this.storFileName  = storFileName;
		// Keeps a copy of the first name, because openNewFile overwrites storFileName for pages
		// after the first.
		this.originalFileName  = storFileName;
                this.profileName   = profileName;
		this.storFileDir   = storFileDir;
		this.portRange     = portRange;
	}

	public boolean isValidScanner(String address, String post, String verify,Scan theGUI)
	{
		// Runs the device check on its own thread, and this method polls its status; the result is
		// true only when the status reaches VALID_SCANNER.
		CheckScanner checkScanner = new CheckScanner(address, post, verify);

		// An all-zero address is rejected before the check thread is started.
		if(address.trim().equalsIgnoreCase("0.0.0.0"))
		{
			theGUI.setCheckScannerMsg(CheckScanner.INVALID_IP);
			return false;
		}

		Thread checkingScan = new Thread(checkScanner);
		checkingScan.start();

        try
        {
                Thread.sleep(100);
        }
        catch(Exception e)
        {
                if(Debug.DEBUG)
                {
                        e.printStackTrace();
                }
        }

		// Waits at least one second, then keeps waiting for as long as the check is in its
		// authorization or certification state; these two states have no time limit here.
		do
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
                if (Debug.DEBUG)
                {
                    e.printStackTrace();
                }
			}
		}
		while(checkScanner.getStatus() == CheckScanner.CHECK_AUTHORIZATION
                      ||checkScanner.getStatus() == CheckScanner.CHECK_CERTIFICATION);

		// Return at once if the check has already succeeded,
		// without waiting through the retries below.
		if (checkScanner.getStatus() == CheckScanner.VALID_SCANNER)
		{
			theGUI.setCheckScannerMsg(CheckScanner.VALID_SCANNER);
			return true;
		}

		// Up to 15 rounds, each sleeping at least two seconds, so any other pending status gets
		// about 30 seconds in total before a timeout is reported.
		for(int i=1; i<=15; i++)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
                if (Debug.DEBUG)
                {
                    e.printStackTrace();
                }
			}
			do
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(Exception e)
				{
					if(Debug.DEBUG)
					{
						e.printStackTrace();
					}
				}
			}
			while(checkScanner.getStatus() == CheckScanner.CHECK_AUTHORIZATION
                      || checkScanner.getStatus() == CheckScanner.CHECK_CERTIFICATION);

			// Debug progress output: a header on round 2, then one dot per round from round 3.
			if(Debug.DEBUG && (i == 2))
			{
				System.err.print("Searching for device: ");
			}
			// Only the four statuses listed end the wait; any other status goes on to the next
			// round.
			switch(checkScanner.getStatus())
			{
				case CheckScanner.VALID_SCANNER:
					theGUI.setCheckScannerMsg(CheckScanner.VALID_SCANNER);
					return true;

				case CheckScanner.INVALID_IP:
					theGUI.setCheckScannerMsg(CheckScanner.INVALID_IP);
					return false;

				case CheckScanner.NOT_COMPATABLE_SCANNER:
					theGUI.setCheckScannerMsg(CheckScanner.NOT_COMPATABLE_SCANNER);
					return false;

				case CheckScanner.CONNECTION_TIMED_OUT:
					theGUI.setCheckScannerMsg(CheckScanner.CONNECTION_TIMED_OUT);
					return false;

				default:
					if(Debug.DEBUG)
					{
						if(i > 2)
						{
							System.err.print(".");
						}
					}
			}
		}
		if(Debug.DEBUG)
		{
			System.err.println();
		}
		// All 15 rounds ended without a final status, so the result is reported as a timeout.
		theGUI.setCheckScannerMsg(CheckScanner.CONNECTION_TIMED_OUT);
		return false;
	}

	/**
	 * Returns the RESULT value from the device's reply, or -1 if there was no reply or the post
	 * failed.
	 */
	public int StartServer(String address)
	{
		int done             = 0; // for listening port
		this.address         = address;
		int lowNumericPort   = 0; // Use default 9700
		int highNumericPort  = 0; // Use ephemeral (OS assigned port)
		int indexOfPorts     = (this.portRange).indexOf(":");
		int portRangeLength  = (this.portRange).length();

		// The colon must come after at least one character, so a range such as ":9800", or one
		// with no colon, skips the range and tries only 9700.
		boolean portRangeSpecified = (indexOfPorts > 0) ? true : false;

		if(portRangeSpecified)
		{
			try
			{
				// Port range high end
				highNumericPort = (Integer.parseInt((this.portRange).substring(indexOfPorts+1, portRangeLength)));
				// Math.abs lets a value such as "-9710" count as 9710.
				highNumericPort = Math.abs(highNumericPort);

				// Port range low end
				lowNumericPort = (Integer.parseInt((this.portRange).substring(0, indexOfPorts)));
				lowNumericPort   = Math.abs(lowNumericPort);

				// If user enters them in the opposite order swap them
				if(highNumericPort < lowNumericPort)
				{
					// Example: "9710:9700" parses as high 9700 and low 9710; after the swap, ports
					// 9700 through 9710 are tried in order.
					int swap        = lowNumericPort;
					lowNumericPort  = highNumericPort;
					highNumericPort = swap;
				}
				// Example: "0:0" gives low 1 and high 0, so port 1 is tried once and then the
				// OS-assigned fallback is used.
				if(lowNumericPort ==  0) // user enters all zeros
				{
					lowNumericPort = 1; // Allow at least one port
				}
				listenPort = lowNumericPort;
			}
			catch(Exception ex)
			{
				// If the high end parsed but the low end did not, listenPort stays 9700 and the
				// loop tries 9700 up to that high end; if the high end failed too, only 9700 is
				// tried.
				if(Debug.DEBUG)
				{
					Debug.TRACE(this, "\n Non numerical port - using random");
					ex.printStackTrace();
				}
			}
		}

		/**
		* Iterate thru size
		 * of port range until socket created OR listenPort
		 * becomes greater than the highNumericPort
		*/
		do
		{
			// As a do-while loop, it always tries at least once, so with no range (high end 0) it
			// tries 9700 and then falls through to port 0.
			try
			{
				if(Debug.DEBUG)
				{
					Debug.TRACE(this, "\n starting server socket on port  " + listenPort + " ...");
				}
				server = new ServerSocket(listenPort);
				done = 1;
			}
			catch(SocketException ex)
			{
				if(Debug.DEBUG)
				{
					Debug.TRACE(this, "\n failed socket in use" + listenPort);
					ex.printStackTrace();
				}
			}
			catch(IOException io)
			{
				if(Debug.DEBUG)
				{
					io.printStackTrace();
				}
			}
			catch(SecurityException se)
			{
				// A security refusal stops StartServer right here, before any thread is started or
				// any request is posted.
				String msg =
					"Stopped: Security Violation \n" +
					"Listening on port " + listenPort + "\n" +
					"Check security settings\n";

				throw new SecurityException(msg);
			}
			/**
			* Increment the port number to keep looking thru
			 * the range specified
			*/
			if(done == 0)
			{
				// The port is bumped only on failure, so after a success listenPort holds the port
				// that was actually bound.
				++listenPort;
			}
		}
		while(done == 0 && (listenPort <= highNumericPort));

		/**
		* If we get here and have not created a socket
		 * let the kernel allocate us a port
		*/
		if(done == 0)
		{
			try
			{
				if(Debug.DEBUG)
				{
					Debug.TRACE(this, "\n starting server socket on port 0 ...");
				}
				// Port 0 asks the OS for any free port, and getLocalPort records the real number
				// so it can be posted as TCPPORT; if this fails too, server stays null.
				server     = new ServerSocket(0);
				listenPort = server.getLocalPort();
			}
			catch(Exception sc)
			{
				System.err.println("Binding Socket to 0 failed - " + sc.toString());
			}
		}

		// Started only after binding, so run() has a socket to accept on.
		me = new Thread(this);
		me.setName("ImageServer");
		me.start();

		// No timeout: this blocks until run() sets listening, so the device is told the port only
		// once accept() is about to be called.
		while (!listening)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
				if (Debug.DEBUG)
				{
					e.printStackTrace();
				}
			}
		}

		int httpResult = -1;
		try
		{
			// With listenPort 9701, the text appended to settingsPost is
			// "KEEPALIVE=TRUE&TCPPORT=9701&IPADDRESS=" followed by getLocalIp() and CRLF.
			String msg = settingsPost + "KEEPALIVE=TRUE&TCPPORT=" + listenPort + "&IPADDRESS=" + getLocalIp() + "\r\n";

			if (ShowScanMessage.getHTTPSConnection())
			{
				httpResult = httpsSendRequest(this.address, msg, true);
			}
			else
			{
				httpResult = httpSendRequest(this.address, msg, true);
			}
		}
		catch (Exception e)
		{
			if (Debug.DEBUG)
			{
				e.printStackTrace();
			}
		}

		return httpResult;
	}

	/**
	 * Posts a form body and scans the reply line by line; it returns -1 when there is no RESULT
	 * line or on any error, and errors are printed only in debug mode.
	 */
	public int httpSendRequest(String scannerid, String settingsPost, boolean bShouldReadReply)
	{
		URL url;
		if (Debug.DEBUG)
		{
			Debug.TRACE(this, "\nsendRequest[SCANNER] :" + scannerid);
			Debug.TRACE(this, "\nsendRequest[POST]: " + settingsPost);
		}
  		int response = -1;
  		boolean replyComplete = false;
  		try
  		{
			url = getScanPostUrl(getFamilyId(), "http://" + scannerid);
  			URLConnection urlConn =  url.openConnection();

			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
  			urlConn.setUseCaches (false);
  			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
  			// The value from getPassword is sent as it is after "Basic ", so it must already be in
  			// encoded form.
  			if (ShowScanMessage.getCredential())
  			{
                String userNameAndPassword = ShowScanMessage.getPassword();
                urlConn.setRequestProperty("Authorization", "Basic " + userNameAndPassword);
            }

			DataOutputStream out = new DataOutputStream (urlConn.getOutputStream ());
			// writeBytes sends only the low byte of each char, so the body is expected to be
			// ASCII.
			out.writeBytes(settingsPost);
			out.flush();
			out.close();

			try
			{
				DataInputStream dis = new DataInputStream (urlConn.getInputStream());
				urlConn.getContent();
				if (bShouldReadReply)
				{
                    String input ="";
					while (((input=dis.readLine()) !=null) && replyComplete!=true)
					{
						if (Debug.DEBUG)
						{
							Debug.TRACE(this, "reply line: " + input+"\n");
						}
						if (input.startsWith("RESULT"))
						{
							// The text after the first '=' is parsed, so "RESULT=0" gives 0; a
							// later RESULT line overwrites an earlier one, and a non-numeric value
							// throws and is caught below, leaving the last good value.
							response = Integer.parseInt(input.substring(input.indexOf("=") + 1, input.length()));

						}
						if (input.startsWith("SHORTCUT"))
                                        	{
                                        		// The shortcut number is stored and passed to the
                                        		// GUI, so theGUI must be set whenever the reply has
                                        		// a SHORTCUT line.
                                        		shortcutnum = Integer.parseInt(input.substring(input.indexOf("=") + 1, input.length()));
							theGUI.setShortcut(shortcutnum);
						}
					}
				}
				dis.close();
			}

			catch (Exception e)
			{
				if (Debug.DEBUG)
				{
					e.printStackTrace();
				}
			}
  		}
  		catch (Exception ex)
  		{
 			if (Debug.DEBUG)
			{
				Debug.TRACE(this, "\nPosting Section Error");
				ex.printStackTrace();
			}
 		}
  		return response;
	}

	/**
	 * HTTPS version of httpSendRequest, with the same reply parsing; it uses port 443 and a
	 * keystore that the certificate manager may add the device certificate to.
	 */
	public int httpsSendRequest(String scannerid, String settingsPost, boolean bShouldReadReply)
	{
		/*
		 * We need to import the certificate that is presented by the scanner server into a keystore
		*/
		String scannerPort = "443";
		String keyStorePwd = "changeit";

		final ResourceBundle pathProps = NlsMgr.getBundle("props.path");

		// Retrieving the variable $LSHOME.
		SystemAction action = new SystemAction();
		String result = "";
		// Runs the command named by path.lshome and takes its first output line as the base
		// directory; on a non-zero exit, the base stays empty and the keystore path starts at
		// "/.".
		Vector lshomeOutput =  action.execute(pathProps.getString("path.lshome"), false);
		if (action.getExitValue()==0)
		{
			result = lshomeOutput.get(0).toString() ;
		}

		String prodID = pathProps.getString("path.productname");
		String keyStorePath = result + "/." + prodID + "/keystore";
		ScannerCertificateManager certManager = new ScannerCertificateManager(keyStorePath, keyStorePwd, scannerid, scannerPort);
		// INT and TERM handlers are given the certificate manager; they are installed again on
		// every call.
		JImgSvrSignalHandler.install("INT", certManager);
		JImgSvrSignalHandler.install("TERM", certManager);

		if (Debug.DEBUG)
		{
			Debug.TRACE(this, "\nsendRequestHTTPS[SCANNER] :" + scannerid);
			Debug.TRACE(this, "\nsendRequestHTTPS[POST]: " + settingsPost);
		}
  		int response = -1;
  		boolean replyComplete = false;
  		try
  		{
			URL url = ImageServer.getScanPostUrl(getFamilyId(), "https://" + scannerid + ":" + scannerPort);

			// Order of steps: initialize, try the default trust manager, then the custom one; the
			// device certificate is added to the keystore only when both fail.
			certManager.Initialize();

			boolean CertNotPresent = false;
			if (!certManager.ConnectDefaultTM())
			{
			         		if (!certManager.ConnectCustomTM())
                 			{
                        	 			CertNotPresent = true;
                 			}
			}

			if (CertNotPresent)
			{
				certManager.AddCertificateToKeyStore();
			}

			/*
			 * Here we tell Java to use our keystore
			*/
			System.setProperty("javax.net.ssl.trustStore", keyStorePath);
			// These are JVM-wide properties, so they also apply to later SSL connections anywhere
			// in the process; they are set after any certificate has been added, so the connection
			// sees it.
			System.setProperty("javax.net.ssl.trustStorePassword", keyStorePwd);

			HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();

			// Host names are checked by ScannerHostnameVerifier, not by the default verifier.
			urlConn.setHostnameVerifier(new ScannerHostnameVerifier());

			urlConn.setDoInput(true);

			urlConn.setDoOutput(true);

  			urlConn.setUseCaches (false);

  			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			if (ShowScanMessage.getCredential())
  			{
                String userNameAndPassword = ShowScanMessage.getPassword();
                urlConn.setRequestProperty("Authorization", "Basic " + userNameAndPassword);
            }

			DataOutputStream out = new DataOutputStream (urlConn.getOutputStream ());

			out.writeBytes(settingsPost);
			out.flush();
			out.close();

			try
			{
				DataInputStream dis = new DataInputStream (urlConn.getInputStream());
				urlConn.getContent();
				if (bShouldReadReply)
				{
                    String input ="";
					while (((input=dis.readLine()) !=null) && replyComplete!=true)
					{
						if (Debug.DEBUG)
						{
							Debug.TRACE(this, "reply line: " + input+"\n");
						}
						if (input.startsWith("RESULT"))
						{
							response = Integer.parseInt(input.substring(input.indexOf("=") + 1, input.length()));

						}
						if (input.startsWith("SHORTCUT"))
						{
                      	shortcutnum = Integer.parseInt(input.substring(input.indexOf("=") + 1, input.length()));
							theGUI.setShortcut(shortcutnum);
						}
					}
				}
				dis.close();
				// A certificate added for this call alone is removed again unless saving is turned
				// on; an exception while reading the reply skips this step.
				if(CertNotPresent && !ShowScanMessage.getSaveCert())
				{
					certManager.RmCertificateFromKeyStore();
				}
			}

			catch (Exception e)
			{
				if (Debug.DEBUG)
				{
					e.printStackTrace();
				}
			}
  		}
  		catch (Exception ex)
  		{
			if (Debug.DEBUG)
			{
				Debug.TRACE(this, "\nPosting Section Error");
				ex.printStackTrace();
			}
 		}
  		return response;
	}

	/**
	 * Runs on the listener thread; each pass of the outer loop accepts and handles one connection,
	 * until quit() or a finished job ends it.
	 */
	public void run()
	{
		if(stop)
		{
			return;
		}
		// Declared outside the loop, so once any connection has delivered its opener, later failed
		// connections no longer end the loop at the check below.
		boolean receivedStartingMsg = false;
		while(!closingWindow)
		{

			RandomAccessFile briReceiveImage = null;
			client = null;
			long filePtr              = 0;
			long bytes_read           = 1;
			long last_bytes_read      = 1;
			String bytesReadAsString  = "";
			boolean jobToCome         = false; // a check before the job: keep listening

			try
			{
				if(Debug.DEBUG)
				{
					Debug.TRACE(this, "\nrun():Listening... on port " + listenPort);
				}
				listening = true;
				client = server.accept();
				this.theGUI.connectionEstablished();
				// quit() wakes accept() by connecting to this socket; this check turns that
				// wake-up into an exit through the general catch.
				if(closingWindow)
				{

					throw new Exception("User Closing Window");
				}

				DataInputStream data_in   =  new DataInputStream(client.getInputStream());
				// Every command header is exactly 18 bytes; the 2-byte opener is read once per
				// connection and its contents are not used.
				byte[] buffer             = new byte[18];
				byte[] buffer2		  = new byte[2];
				int bufSize               = 0;


				if(Debug.DEBUG)
				{
					Debug.TRACE(this, "\nbefore readFully(2)");
				}
				data_in.readFully(buffer2,0,buffer2.length);

				if(Debug.DEBUG)
				{
					Debug.TRACE(this, "\nafter readFully(2)");
				}
				receivedStartingMsg = true;

				while(last_bytes_read != -1)
				{
					/*
					* wait until all numChars characters are read in
					* If data is incomplete then this blocks until available
					*/

					if(Debug.DEBUG)
					{
						Debug.TRACE(this, "\nbefore readFully(18)");
					}
					// If the stream ends in the middle of a header, readFully throws EOFException,
					// which is an IOException, and the job is reported as FILE_WRITE_ERROR.
					data_in.readFully(buffer,0,buffer.length);
					if(Debug.DEBUG)
					{
						Debug.TRACE(this, "\nafter readFully(18)");
					}
					if(last_bytes_read == -1)
					{
						System.err.println("End of stream detected");
						break;
					}
					// Decoded with the platform default charset; the headers are expected to be
					// ASCII.
					String linfoString = new String(buffer,0,buffer.length);

					if(Debug.DEBUG)
					{
						Debug.TRACE(this, "\nLINFO 18 bytes: " + linfoString);
					}
					switch(getCommand(linfoString))
					{
						case PTP_CMD_BLOCK:
							// The first BLOCK of a connection opens the first file lazily.
							if(briReceiveImage==null)
							{
								briReceiveImage = openNewFile();
								this.theGUI.setStatus(Scan.INCOMING_IMAGE);
							}
							bufSize =  linfoString.indexOf("=");
							if(bufSize != -1)
							{
								// The length is always the 6 characters after '=': "BLOCK=001024"
								// reads 1024 payload bytes, so a block holds at most 999999 bytes.
								// Fewer than 6 characters there make substring throw, and the job
								// is reported as TRANSFER_STOPPED.
								bytesReadAsString = linfoString.substring(bufSize + 1, bufSize + 7);
								int i = Integer.parseInt(bytesReadAsString);
								byte[] imgBytes = new byte[i];
								data_in.readFully(imgBytes);
								bytes_read = i;
								briReceiveImage.write(imgBytes);
								if (bytes_read > 0)
								{
									// filePtr counts the bytes of the current file only; NEWFILE
									// resets it.
									filePtr += bytes_read;

								}
							}
							else
							{
								throw new Exception("Parse Error");
							}
							break;

						case PTP_CMD_NEWFILE:
							// Expects a file already open from an earlier BLOCK; it closes that
							// file and opens the next numbered one.
							briReceiveImage.close();
							briReceiveImage = openNewFile();
							filePtr = 0;
							this.theGUI.updateSize(filePtr);
							break;

						case PTP_CMD_JOBDONE:
							// Setting -1 ends the inner loop; jobToCome stays false, so quit()
							// runs after cleanup.
							last_bytes_read = -1;
							data_in.close();
							this.theGUI.setStatus(Scan.IMAGE_RECVD);
							this.theGUI.destroy();
							break;

						case PTP_CMD_LINFO:
							bufSize =  linfoString.indexOf("=");
							if(bufSize != -1)
							{
								// Same 6-digit length format as BLOCK; the payload is
								// '&'-separated name=value pairs handed to processLINFOData.
								bytesReadAsString = linfoString.substring(bufSize + 1, bufSize + 7);
								int i = Integer.parseInt(bytesReadAsString);
								byte[] linfoBytes = new byte[i];
								data_in.readFully(linfoBytes);
								String linfoData = new String(linfoBytes, 0, i);
								if(Debug.DEBUG)
								{
									Debug.TRACE(this, "LINFO : " + linfoData + "\n");
								}
								int familyId = getFamilyId();
								processLINFOData(linfoData, familyId);
								bytes_read = i;
							}
							else
							{
								System.err.println("Error in parsing.. ");
								throw new Exception("Parse Error");
							}
							break;

						case PTP_CMD_JOBCANCEL:
							// A cancelled job is shown to the user with the FILE_WRITE_ERROR
							// status.
							this.theGUI.setStatus(Scan.FILE_WRITE_ERROR);
							last_bytes_read = -1;
							data_in.close();
							this.theGUI.destroy();
							break;

						case PTP_CMD_JOBOVERWRITTEN :
							last_bytes_read = -1;
							// Ends only this connection; jobToCome makes the outer loop accept the
							// next one instead of calling quit().
							jobToCome = true;
							data_in.close();
							break;

						case PTP_CMD_KEEPALIVE_CHECK :
							last_bytes_read = -1;
							jobToCome = true;
							data_in.close();
							break;

						default:
							System.err.println("Unkown Command (BAD) quitting..");
							// An unknown header ends the job as TRANSFER_STOPPED through the
							// general catch.
							throw new Exception("Unknown Command : " + linfoString);
					}

					// bytes_read starts at 1 and keeps its last value, so every command that does
					// not end the connection, NEWFILE included, sends a size update.
					if(last_bytes_read != -1 && bytes_read > 0)
					{
						this.theGUI.updateSize(filePtr);
					}
				}
			}
			catch(IOException e)
			{
				// Covers end of stream and socket errors as well as file errors.
				this.theGUI.setStatus(Scan.FILE_WRITE_ERROR);
				this.theGUI.destroy();
			}
			catch(Exception e)
			{
				this.theGUI.setStatus(Scan.TRANSFER_STOPPED);
				this.theGUI.destroy();
			}
			try
			{
				// Runs on every path, so the file and the socket are released whether the job
				// ended normally or not.
				if(briReceiveImage != null)
				{
					briReceiveImage.close();
				}
				if(client != null)
				{
					client.close();
				}
			}
			catch(Exception ie)
			{
			 	System.err.println("ImageServer2:run()" + ie.toString());
			}

			// A connection that failed before its opener arrived, such as the wake-up connection
			// from quit(), ends the loop while no opener has yet been received.
			if(!receivedStartingMsg)
			{
				break;
			}
			if(jobToCome)
			{
				// Skips quit(); closingWindow is still false, so the loop goes back to accept().
				continue;
			}
			/*
			Close the connection and the server socket; this ends the listening loop
			*/
			quit();
		}
		/**
		* At this point we have exited the loop
		 * which means our connection is probably
		 * toast.  Kill the server port, to make sure
		 * it goes away..
		*/
		try
		{
			// Closes the server socket on every exit path; an error here is ignored.
			server.close();
		}
		catch(Exception e){}
		// Set last, after the socket is closed.
		this.theGUI.scanComplete = true;
	}

	/**
	 * Given the name/value pairs sent down at the beginning of a job,
	 * the family id and the ROTATE setting are stored in a
	 * configuration file next to the image file.
	 */
	private void processLINFOData(String linfoData, int familyId)
	{
		if(Debug.DEBUG)
		{
			// Example: family 14 with data "A=1&ROTATE=90&ROTATE=0" writes
			// "FAMILYID=14\nROTATE=90\n"; only the first ROTATE token is kept.
			Debug.TRACE(this, "\nfamily ID: [" + familyId + "] info data: [" + linfoData + "]");
		}

		/* First, set the family id */
		String confData = "FAMILYID=" + familyId + "\n";

		StringTokenizer tokens = new StringTokenizer(linfoData, "&");
		String token = null;
		String rotateToken = null;
		while(tokens.hasMoreElements())
		{
			token = tokens.nextToken();
			if(token.startsWith("ROTATE="))
			{
				rotateToken = token + "\n";
				break;
			}
		}

		if(rotateToken != null)
		{
			confData += rotateToken;
		}

		try
		{
			// Uses the current storFileName, so "scan.rgb" becomes "scan.conf"; after a second
			// page has been opened it would be "scan.rgb.1", giving "scan.conf.1".
			String confFile = storFileName;
			confFile = confFile.replace(".rgb", ".conf");
			confFile = confFile.replace(".pxm", ".conf");
			File file;
			// An empty directory makes the path relative to the working directory.
			if(storFileDir.length()<1)
			{
				if(Debug.DEBUG)Debug.TRACE(this, "\nConf file: " + confFile);
				file = new File(confFile);
			}
			else
			{
				if(Debug.DEBUG)Debug.TRACE(this, "\nConf file: " + storFileDir + "/" + confFile);
				file = new File(storFileDir,confFile);
			}

			if(file.exists())
			{
				if(Debug.DEBUG)Debug.TRACE(this, "\nConf file already exists. We will delete it and create a new one.");
				file.delete();
				file.createNewFile();
			}
			FileWriter out = new FileWriter(file);
			if(Debug.DEBUG)
			{
				Debug.TRACE(this, "\nConf file data: " + confData);
			}
			out.write(confData);
			out.close();

		}

		catch(Exception e)
		{
			// Errors are printed and not passed on, so the transfer goes on without the .conf
			// file.
			System.err.println("processLINFOData(): Error. " + e.toString());
		}
	}

	/**
     * Get the command type of an 18-byte command header
     * as one of the PTP_CMD_* values, or -1 if it is unknown.
     */
	private int getCommand(String linfoString)
	{
		// Prefix match on the header; BLOCK and LINFO need their '=', while the other commands
		// match on the word alone. None of the prefixes overlap, so their order does not matter.
		if(linfoString.startsWith("BLOCK="))
		{
			return PTP_CMD_BLOCK;
		}
		else if(linfoString.startsWith("NEWFILE"))
		{
			return PTP_CMD_NEWFILE;
		}
		else if(linfoString.startsWith("JOBDONE"))
		{
			return PTP_CMD_JOBDONE;
		}
		else if(linfoString.startsWith("LINFO="))
		{
			return PTP_CMD_LINFO;
		}
		else if(linfoString.startsWith("JOBCANCEL"))
		{
			return PTP_CMD_JOBCANCEL;
		}
		else if(linfoString.startsWith("JOBOVERWRITTEN"))
		{
			return PTP_CMD_JOBOVERWRITTEN;
		}
		else if(linfoString.startsWith("KEEPALIVECHECK"))
		{
			return PTP_CMD_KEEPALIVE_CHECK;
		}
		System.err.println("Unknown command : " + linfoString);
		return -1;
	}

	private RandomAccessFile openNewFile()
	{
		File file                    = null;
		RandomAccessFile briOutFile  = null;
		try
		{
			// Names go "scan.rgb", "scan.rgb.1", "scan.rgb.2", and the page number shown is
			// fileSeq + 1, giving 1, 2, 3.
			if(fileSeq >= 1)
			{
				storFileName = originalFileName;
				storFileName += ".";
				storFileName += fileSeq;
			}
			theGUI.setPageNo(fileSeq+1);

			if(Debug.DEBUG)Debug.TRACE(this, "\nDir/FileName " + storFileDir +"/" + storFileName);

			if(storFileDir.length()<1)
			{
				file = new File(storFileName);
			}
			else
			{
				file = new File(storFileDir,storFileName);
			}

			if(file.exists())
			{
				if(Debug.DEBUG)Debug.TRACE(this, "\nThe file already exists. We will delete it and create a new one.");
				file.delete();
				file.createNewFile();
			}

			briOutFile = new RandomAccessFile(file,"rw");
			// The count grows only after a successful open; on failure the method returns null and
			// the same number is used on the next try.
			fileSeq++;

		}
		catch(Exception e)
		{
			System.err.println("openNewFile(): Error" + e.toString());
		}

		return briOutFile;
	}

	public void setLocalIp(String ipAddr)
	{
		try
		{
			// A null or empty argument falls back to this host's own address; if that lookup
			// fails, localIp keeps its old value.
			if(ipAddr != null && ipAddr.length()>0)
			{
				localIp = ipAddr;
			}
			else
			{
				localIp = InetAddress.getLocalHost().getHostAddress();
			}
		}
		catch(Exception ie)
		{
			if(Debug.DEBUG)
			{
				Debug.TRACE(this, "\nsetLocalIp()");
				ie.printStackTrace();
			}
		}
	}

	public String getLocalIp()
	{
		return localIp;
	}


	public void quit() {

		Socket dummy = null;

		try
		{
			// Set first, so that run() sees it both after accept() returns and at the top of its
			// loop.
			closingWindow = true;
			/**
			 * If the listening thread is still alive and has no client
			 * connection, it is blocked in accept(); connect to ourselves
			 * to release it, then join so that we leave this function
			 * in a known state.
			 */
			if(me.isAlive())
			{
				// A null client means run() is blocked in accept(); connecting to the socket wakes
				// it, run() sees closingWindow and exits, and join waits up to 2 seconds for it.
				if(client == null)
				{
					/**
					 * We are probably blocked on a accept() call to the
					 * the server Socket, if that is the case connect
					 * to ourselves which will reset previous/pending
					 * connection
					 */
					dummy = null;

					try
					{
						dummy = new Socket(getLocalIp(), listenPort);
						me.join(2000);
					}
					catch(Exception ex)
					{
					}
				}
				else
				{
					// When run() itself calls quit() after a job, client is non-null, so this
					// closes the job's socket and then the server.
					client.close();
				}
				server.close();
				// If StartServer never ran, me is null and the exception is swallowed, so only
				// closingWindow changes.
				stop = true;
			}
		}
		catch(Exception ex)
		{

		}
	}

	public void deleteProfile()
	{
		if(Debug.DEBUG)
		{
			Debug.TRACE(this, "\nDeleting Profile : " + profileName);
		}
		try
		{
			// Posts a SCANTYPE=4 request for this profile over the same protocol choice; the reply
			// is not read and the result is ignored.
			String msg = "SCANTYPE=4&NAME=" + profileName + "\r\n";

			if (ShowScanMessage.getHTTPSConnection())
			{
				httpsSendRequest(address, msg, false);
			}
			else
			{
				httpSendRequest(address, msg, false);
			}
		}
		catch(Exception e)
		{
			System.err.println("deletProfile()" + e.toString());
		}

	}

	public static void setFamilyId(int familyId)
	{
		// Static: it changes the value for every instance, including any transfer that is already
		// running.
		realFamilyId = familyId;
	}

	public static int getFamilyId()
	{
		return realFamilyId;
	}

}
