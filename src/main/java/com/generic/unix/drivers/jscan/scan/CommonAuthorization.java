/*
 * Reads a remembered scanner password, prompts the user until the scanner accepts a password or
 * the user cancels, and then saves the password again if asked to. The password file lives under
 * the home directory reported by a configured command. If the file exists, its contents are handed
 * to ShowScanMessage and the file is deleted. The helper that checks the password depends on
 * isSurePrintEnabled: the HTTPS one if it is true, the HTTP one if not. Start returns the last
 * dialog status, not an HTTP code.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.NlsMgr;
import com.generic.unix.drivers.jprint.util.SystemAction;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ResourceBundle;
import java.util.Vector;

class CommonAuthorization {
	
	  private HTTPAuthorization httpAuth;
	  private HTTPSAuthorization httpsAuth;
	
  /** Entry point for establishing authorization
   *
   * @return status code, success or failure
   */
  public int Start( String host, boolean isSurePrintEnabled, int familyId ) {
	  
    ResourceBundle pathProps = NlsMgr.getBundle("props.path");
	SystemAction  systemAction = new SystemAction();
    String        home = "";  
    String        password = "";
	String        lshome = pathProps.getString("path.lshome");
	int           firstTime = 1;
	int           status = 0;
	
    // Only a zero exit code makes the first output line the home directory; otherwise home stays
    // "" and the file path becomes "/.<product>/passwd".
    Vector v = systemAction.execute( lshome, false );
    int     rc = systemAction.getExitValue();
    if ( rc == 0 ) {
      home = v.get(0).toString();
    }
    String productName = pathProps.getString("path.productname");
    String passwordFile = home + "/." + productName + "/passwd";
    File passwd = new File(passwordFile);
    if(passwd.exists()) {
      try {
    	  FileInputStream in = new FileInputStream(passwordFile);
    	  DataInputStream myInput = new DataInputStream(in);
    	  String temp;
    	  // Every line is read and each overwrites the last, so a file holding "a" then "b" yields
    	  // "b".
    	  while (myInput.available () != 0) {
    		  temp = myInput.readLine();
    		  password = temp;
    	  }
    	  ShowScanMessage.setPassword(password);
    	  ShowScanMessage.setRememberPassword(true);
    	  myInput.close();
    	  // The file is removed after reading, so it persists only if the remember flag is still
    	  // set at the end.
    	  if(passwd.exists())
    		  passwd.delete();
    	  
      } catch(Exception e) {
    	  System.err.println("File input error");
      }
    }
    
    if ( isSurePrintEnabled == true) {
       // The loop repeats only while the server answers 401 and the user has not cancelled; any
       // other code, including 0 when the connection throws, ends it.
       do {
           // On retries the prefilled password and remember flag are cleared, so a rejected stored
           // password is not offered again.
           if ( firstTime == 0 ) {
        	   ShowScanMessage.setPassword("");
        	   ShowScanMessage.setRememberPassword(false);
           }
           ShowScanMessage.setMessage("");
           status = ShowScanMessage.processError( ShowScanMessage.NOT_AUTHORIZED_SECURE );
           password = ShowScanMessage.getPassword();
           firstTime = 0;
       } while ( httpsAuth.setAuthorization( host, familyId, password ) == HttpURLConnection.HTTP_UNAUTHORIZED && status != ShowScanMessage.CANCEL_AUTH );
    } else {
        do {
            if ( firstTime == 0 ) {
            	ShowScanMessage.setPassword("");
            	ShowScanMessage.setRememberPassword(false);
            }
            ShowScanMessage.setMessage("");
            status = ShowScanMessage.processError( ShowScanMessage.NOT_AUTHORIZED_UNSECURE );
            password = ShowScanMessage.getPassword();
            firstTime = 0;
        } while ( httpAuth.setAuthorization(host, familyId, password) == HttpURLConnection.HTTP_UNAUTHORIZED && status != ShowScanMessage.CANCEL_AUTH );
     }
    // The flag may still be true from the file read above or have been set by the user in the
    // dialog.
    if(ShowScanMessage.getRememberPassword()) {
    	if(passwd.exists())
    		passwd.delete();
    	try {
    		// the saved password is for this user alone
    		Files.createFile(passwd.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
    		BufferedWriter out = new BufferedWriter(new FileWriter(passwordFile));
    		out.write(ShowScanMessage.getPassword());
    		out.close();
    	} catch(IOException e) {
    		System.err.println("Error saving password");
    	}
    }
    return status;
  }

  /**
   * Each constructor sets only one of the two helpers and leaves the other null, so
   * isSurePrintEnabled passed to Start must match the constructor used.
   */
  public CommonAuthorization( HTTPAuthorization auth ) {
	    this.httpAuth = auth;
		  }

  public CommonAuthorization( HTTPSAuthorization auth ) {
	    this.httpsAuth = auth;
		  }

}
