package com.generic.unix.drivers.jscan.scan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

//ScannerCertificateManager - manages certificate store for scanner
class ScannerCertificateManager
{
	private String keystorefile;	//certificate store
	private String keystorepassword;//certificate store password
	private String scannerhost;		//remote host
	private String scannerport;		//remote port
	
	private SSLContext context;	
	private TrustManagerFactory trustmanagerfactory;
	private X509TrustManager defaulttrustmanager;	//Default TM - from cert store
	private ScannerTrustManager scannertrustmanager;//custom TM - pulls and provides remote cert
	private KeyStore keystore;				//Cert store
	private X509Certificate[] scannercertificates;	//remote cert(s) in a chain
	
	// Constructor
	ScannerCertificateManager(String keystorefile, String keystore_password, String hostname, String port)
	{
		this.keystorefile = keystorefile;
		this.keystorepassword = keystore_password;
		this.scannerhost = hostname;
		this.scannerport = port;
		scannercertificates = null;
	}//ScannerCertificateManager over
	
	//creates objects for remote connections, certificate handling etc, should always be called before other methods
	public boolean Initialize()
	{
		try {
			context = SSLContext.getInstance("TLS");
			trustmanagerfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			if(!OpenKeyStore())	{	//open the certificate store
				return false;
			}
			trustmanagerfactory.init(keystore);	//use the cert store to initialize factory
			defaulttrustmanager = (X509TrustManager) (trustmanagerfactory.getTrustManagers())[0];
			scannertrustmanager = new ScannerTrustManager(defaulttrustmanager);		//use defaultTM to initialize custom one
			return true;
		}	catch (Exception e)	{
			return false;
		}
	}//Initialize over
	
	//Removes the retrieved certificates for this host from the keystore
	public boolean RmCertificateFromKeyStore()
	{
		return UpdateCertificateKeyStore(false);	//false = remove
	}
	
	//Adds the retrieved set of certificates for a particular hostname, port combination into the keystore
	public boolean AddCertificateToKeyStore()
	{
		return UpdateCertificateKeyStore(true);
	}
	
	private boolean UpdateCertificateKeyStore(boolean add)
	{
		try {
			// With no retrieved chain nothing is changed and false is returned.
			if((scannercertificates==null) || (scannercertificates.length<1))
				return false;				
			
			for(int i=0; i<scannercertificates.length; i++)	{
				// Aliases are "<host>-1", "<host>-2", and so on, in chain order. Removal uses the
				// same scheme, so it removes only as many entries as the retrieved chain has.
				String alias = scannerhost+"-"+(i+1);
				X509Certificate cert = scannercertificates[i];
				
				if(add)	{
					keystore.setCertificateEntry(alias, cert);
				}	else	{
					keystore.deleteEntry(alias);
				}	//conditional over
				// Expired or not-yet-valid certificates are still stored or removed. Their dates
				// are always passed to ShowScanMessage.
				try {
					cert.checkValidity();		//throws if expired or not yet in effect
				}	catch (CertificateExpiredException|CertificateNotYetValidException e)	{
					;
				}	
				ShowScanMessage.setCertData(cert.getNotBefore(), cert.getNotAfter(), cert.getIssuerDN(), cert.getSubjectDN());
			}	//over all certificates
			
			// The whole keystore is rewritten to the file. Any failure returns false.
			OutputStream os = new FileOutputStream(keystorefile);
			keystore.store(os, keystorepassword.toCharArray());		//save changes to file
			os.close();
		}	catch (Exception e)	{
			return false;
		}
		return true;
	}
	
	//gets the remote certificate chain in a format suitable for Java (usually root CA at end)
	//and which can be updated to the keystore
	public boolean GetScannerCertificate()
	{
		// The handshake result is ignored; success depends only on whether a chain was captured.
		ConnectCustomTM();
		if((scannercertificates==null) || (scannercertificates.length<1))
			return false;
		return true;
	}//GetScannerCertificate over
	
	//test connection using default Trust Manager
	public boolean ConnectDefaultTM()
	{
		boolean status=false;
		try {
			// Null trust managers select the platform defaults. Returns true only when the
			// handshake completes within the 10 s read timeout.
			context.init(null, null, null);	//means default key manager will be used
			SSLSocketFactory socketFactory = context.getSocketFactory();
			SSLSocket socket = (SSLSocket) socketFactory.createSocket(scannerhost, Integer.parseInt(scannerport));
			try {
				socket.setSoTimeout(10000);
				socket.startHandshake();
				socket.close();
				status = true;
			}	catch (SSLHandshakeException e) {
				status = false;
		    	}	catch (Exception e)	{
				;	//do nothing here
			}
		}	catch (Exception e)	{
			;	//do nothing here
		}
		return status;
	}

	//connect using the custom trust manager
	public boolean ConnectCustomTM()
	{
		boolean status=true;
		try {
			// The context is re-initialised on every call.
			context.init(null, new TrustManager[] {scannertrustmanager}, null);	//means default key manager will be used
			SSLSocketFactory socketFactory = context.getSocketFactory();
			SSLSocket socket = (SSLSocket) socketFactory.createSocket(scannerhost, Integer.parseInt(scannerport));
			try {
				socket.setSoTimeout(10000);
				socket.startHandshake();
				socket.close();
			}	catch (SSLHandshakeException e) {
				status = false;
		    	}	catch (Exception e)	{
				status = false;
			}
			// The chain is read even after a failed handshake, since the trust manager may already
			// have captured it.
			scannercertificates = scannertrustmanager.chain;
		}	catch (Exception e)	{
			status = false;
		}
		return status;
	}
	
	//utility which opens the cert store
	private boolean OpenKeyStore()
	{
		try {
			File file = new File(keystorefile);
			keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A missing file gives an empty keystore. The file is written only when certificates
			// are added or removed.
			if(file.exists() && file.isFile())	{
				InputStream is = new FileInputStream(file);
				keystore.load(is, keystorepassword.toCharArray());
	            is.close();
			}	else	{
				keystore.load(null, keystorepassword.toCharArray());	//build an empty keystore
			}	//conditional over
		}	catch (Exception e)	{
			return false;
		}
		return true;
	}//OpenKeyStore over
}
