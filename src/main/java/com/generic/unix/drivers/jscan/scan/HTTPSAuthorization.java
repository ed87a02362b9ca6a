/*
 * Sends the same scan POST requests as the HTTP variant, but over HTTPS with a custom hostname
 * verifier. Before each connection it points the JVM trust store at the given keystore file. It
 * also drives certificate setup through ScannerCertificateManager. Initialize stores the host that
 * Connect later uses, so it must run first, and Disconnect removes the certificate from the
 * keystore.
 */
package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

class HTTPSAuthorization {

	  private String host = "";
	  /**
	   * Appended by setAuthorization and Connect; getResponseCode omits it, so that URL uses the
	   * scheme's default port.
	   */
	  private String port = "443";
	  
	  private String keystorefile = "";
	  private String keystorepassword = "changeit"; // default java keystore password
	  
	  /**
	   * Holds the connection opened by the most recent Connect call.
	   */
	  private URLConnection      urlconnection;
	  private DataInputStream    datainputstream;
	  
	  private ScannerCertificateManager scm;	  

	  public HTTPSAuthorization(ScannerCertificateManager scm, String keystorefile) {
		  this.keystorefile = keystorefile;
		  this.scm = scm;
	  }

	  public int getResponseCode( String host, int familyId  ) {
		  
		    int              responseCode = 0;
		    try {
		      URL url = ImageServer.getScanPostUrl( familyId, "https://" + host );
		      
		      // These are JVM-wide system properties, so the keystore setting also applies to any
		      // later code in the process that reads them.
		      System.setProperty("javax.net.ssl.trustStore", this.keystorefile);
		      System.setProperty("javax.net.ssl.trustStorePassword", this.keystorepassword);
		      
		      HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
		      con.setHostnameVerifier(new ScannerHostnameVerifier());
		      con.setDoOutput(true);
		      con.setDoInput(true);
		      con.setUseCaches(false);
		      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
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
      
      // Unlike getResponseCode, the port is appended explicitly here.
      URL url = ImageServer.getScanPostUrl( familyId, "https://" + host + ":" + port);
      
      System.setProperty("javax.net.ssl.trustStore", this.keystorefile);
      System.setProperty("javax.net.ssl.trustStorePassword", this.keystorepassword);
      
      HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
      con.setHostnameVerifier(new ScannerHostnameVerifier());
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setUseCaches(false);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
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
	
    /**
     * If ConnectDefaultTM returns true, status becomes false and the remaining calls are skipped.
     * Otherwise, if ConnectCustomTM returns true, status is also false and nothing is added. Only
     * when both return false is the certificate added, and the method then returns true.
     */
    public boolean Initialize( String host ) {

      boolean status = false;
      
      this.host = host;
      
      this.scm.Initialize();

      // The certificate is added only when neither trust manager connects
      status = !scm.ConnectDefaultTM();
      
      if(status)
        status = !scm.ConnectCustomTM();

      if(status)
        scm.AddCertificateToKeyStore();

      return status;
    }

    /*
     * connect..
     * we connect to the server and thereby receive the cert. from the scanner.
     */
    public boolean Connect(){
    	boolean status = true;

    	try {
    		URL url = new URL( "https://" + this.host + ":" + this.port);
  	        
    		System.setProperty("javax.net.ssl.trustStore", this.keystorefile);
    		System.setProperty("javax.net.ssl.trustStorePassword", this.keystorepassword);
    		
    		urlconnection = url.openConnection();
    		ScannerHostnameVerifier verifier = new ScannerHostnameVerifier();
    		((HttpsURLConnection)urlconnection).setHostnameVerifier(verifier);
    		
    		urlconnection.setUseCaches(false);
    		urlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    		// Requesting the input stream forces the connection and TLS handshake; the stream is
    		// closed at once because only the outcome matters.
    		new DataInputStream( urlconnection.getInputStream() ).close();
    	}
    	catch( Exception e ) {
        status = false;
    	}
    	return status;
    }
	  
    public boolean GetCertificate(){
	    boolean status = true;
        
	    return status;
    }
    
    /**
     * Removes the certificate that Initialize may have added to the keystore.
     */
    public void Disconnect(){
      this.scm.RmCertificateFromKeyStore();
    }
}
