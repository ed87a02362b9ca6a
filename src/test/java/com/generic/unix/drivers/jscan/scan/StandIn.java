package com.generic.unix.drivers.jscan.scan;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The scanner stand-in of stubs/, started from the command line as the README says. */
class StandIn {

	private final Process process;
	private final StringBuffer log = new StringBuffer();
	final String address;
	private String credentials;

	/** Starts the stand-in with its options and page files. */
	StandIn(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "stubs/ScannerStandIn.java"));
		cmd.addAll(Arrays.asList(args));
		boolean https = cmd.contains("--https");
		int port = cmd.contains("--port") ? Integer.parseInt(cmd.get(cmd.indexOf("--port") + 1)) : 80;
		if (cmd.contains("--auth")) {
			credentials = Base64.getEncoder().encodeToString(cmd.get(cmd.indexOf("--auth") + 1).getBytes());
		}
		address = https ? "127.0.0.1" : "127.0.0.1:" + port;
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Child.collect(process.getInputStream(), log);
		for (int i = 0; i < 300 && !log().contains("scanner stand-in:"); i++) {
			Thread.sleep(100);
		}
		if (!log().contains("scanner stand-in:")) {
			throw new AssertionError("stand-in did not start: " + log());
		}
	}

	String log() {
		return log.toString();
	}

	/** Starts the scan at the panel with the shortcut, as someone at the scanner does. */
	void panel(String query) throws Exception {
		URL url = new URL((address.contains(":") ? "http://" : "https://") + address + "/panel/start?" + query);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (con instanceof javax.net.ssl.HttpsURLConnection) {
			javax.net.ssl.SSLContext trustAll = javax.net.ssl.SSLContext.getInstance("TLS");
			trustAll.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
				public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {
				}

				public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {
				}

				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return new java.security.cert.X509Certificate[0];
				}
			} }, null);
			((javax.net.ssl.HttpsURLConnection) con).setSSLSocketFactory(trustAll.getSocketFactory());
			((javax.net.ssl.HttpsURLConnection) con).setHostnameVerifier((h, s) -> true);
		}
		if (credentials != null) {
			con.setRequestProperty("Authorization", "Basic " + credentials);
		}
		// getResponseCode sends the request; a 401 from missing or wrong credentials fails here. A
		// shortcut with no profile still gets 200 ("NO SUCH SHORTCUT") and does not fail.
		if (con.getResponseCode() != 200) {
			throw new AssertionError("panel answered " + con.getResponseCode());
		}
		con.getInputStream().readAllBytes();
	}

	/** Waits until the stand-in's log holds the text. */
	StandIn await(String text) throws Exception {
		// Has the same 30-second limit as the start; it returns this so calls can be chained.
		for (int i = 0; i < 300 && !log().contains(text); i++) {
			Thread.sleep(100);
		}
		if (!log().contains(text)) {
			throw new AssertionError("no \"" + text + "\" in:\n" + log());
		}
		return this;
	}

	void stop() throws Exception {
		// waitFor blocks until the child has exited, so its port is no longer held when the call
		// returns.
		process.destroy();
		process.waitFor();
	}

	static File page(File dir, String name, int size) throws Exception {
		byte[] data = new byte[size];
		// The generator is seeded with the size, so equal sizes give equal bytes: two 5000-byte
		// pages are identical.
		new java.util.Random(size).nextBytes(data);
		File f = new File(dir, name);
		java.nio.file.Files.write(f.toPath(), data);
		return f;
	}
}
