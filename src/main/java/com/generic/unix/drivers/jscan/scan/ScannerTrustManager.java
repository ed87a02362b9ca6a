package com.generic.unix.drivers.jscan.scan;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

//ScannerTrustManager - keeps the certificate chain that the scanner presents,
//then lets the default trust manager decide
class ScannerTrustManager implements X509TrustManager
{
	private X509TrustManager defaulttrustmanager;	//Default TM - from cert store
	X509Certificate[] chain;			//remote cert(s) of the last handshake

	// Constructor
	ScannerTrustManager(X509TrustManager defaulttrustmanager)
	{
		this.defaulttrustmanager = defaulttrustmanager;
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		this.chain = chain;
		defaulttrustmanager.checkServerTrusted(chain, authType);	//throws if not trusted yet
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		defaulttrustmanager.checkClientTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return defaulttrustmanager.getAcceptedIssuers();
	}
}
