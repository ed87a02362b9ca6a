package com.generic.unix.drivers.jscan.scan;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

//custom HostnameVerifier instance
class ScannerHostnameVerifier implements HostnameVerifier	{
	/**
	 * Accepts every host name without comparing it to the certificate.
	 */
	public boolean verify(String hostname, SSLSession sslsession)	{
		return true;
	}//verify() over
}	//ScannerHostnameVerifier over
