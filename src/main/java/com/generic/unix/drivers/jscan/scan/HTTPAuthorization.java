/*
 * Sends form-encoded POST requests over plain HTTP to the scan URL that ImageServer builds from
 * familyId and host, and returns the HTTP status code. getResponseCode sends no credentials, while
 * setAuthorization adds an Authorization header; CommonAuthorization compares the latter's result
 * with 401.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.Debug;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HTTPAuthorization {
		
  public HTTPAuthorization() {
  }

  public int getResponseCode( String host, int familyId  ) {

    // Stays 0 if any step throws, so callers see 0 instead of an exception.
    int              responseCode = 0;

    try {
      
      URL url = ImageServer.getScanPostUrl( familyId, "http://" + host );
      HttpURLConnection con = (HttpURLConnection)url.openConnection();
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setUseCaches(false);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Opening the output stream without writing sends an empty body; getResponseCode then
      // completes the request.
      DataOutputStream printout = new DataOutputStream( con.getOutputStream() );
      responseCode = con.getResponseCode();
      con.disconnect();
      printout.close();
    } catch ( Exception e ) {
	  if( Debug.DEBUG ) {
	    Debug.TRACE( this, "\nInitial Post Attempt Failed" );
	    e.printStackTrace();
	  }
    }

    return responseCode;
  } 

  
  public int setAuthorization( String host, int familyId, String password ) {

    int              responseCode = 0;

    try {
      
      URL url = ImageServer.getScanPostUrl( familyId, "http://" + host );
      HttpURLConnection con = (HttpURLConnection)url.openConnection();
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setUseCaches(false);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // The password is appended verbatim after "Basic ", with no encoding here, so it is sent
      // exactly as the caller passes it.
      String user_password = "Basic " + password;
      con.setRequestProperty("Authorization", user_password );
      DataOutputStream printout = new DataOutputStream( con.getOutputStream() );
      responseCode = con.getResponseCode();
      con.disconnect();
      printout.close();
    } catch ( Exception e ) {
	  if( Debug.DEBUG ) {
	    Debug.TRACE( this, "\nAuthorization Failed" );
	    e.printStackTrace();
	  }
    }

    return responseCode;
  }

}
