package com.generic.unix.drivers.jscan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Password-protected (J8) and HTTPS (J9) scanners, through the real Scan against the stand-in. */
public class SecureScanTest {

	static final String SCAN = ScanJobTest.SCAN;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File home, page;
	StandIn scanner;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		page = StandIn.page(tmp.getRoot(), "page", 3000);
	}

	@After
	public void tearDown() throws Exception {
		Child.killAll();
		if (scanner != null) {
			scanner.stop();
		}
	}

	private Child scan(String name, boolean text) throws Exception {
		String options = "ip-address=" + scanner.address + ",profile-name=" + name + ",filename=" + tmp.getRoot()
				+ "/out.raw,local-ipaddress=127.0.0.1,portrange=19770:19780";
		// Text mode answers its prompts on standard input; otherwise the Swing driver clicks
		// through the windows.
		return text ? new Child(home, home, SCAN, options + ",text-mode=1") : Child.gui(home, SCAN, options);
	}

	/**
	 * Loads the store with the platform's default type and the given password; a missing file
	 * makes the FileInputStream throw, which fails the test.
	 */
	private int certificates() throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(new File(home, ".acmescan/keystore"))) {
			store.load(in, "changeit".toCharArray());
		}
		return store.size();
	}

	// the scan runs to its end once it has been started at the panel
	private void scanned(Child scan, String shortcut) throws Exception {
		// Only a child started through Child.gui prints "ok " replies to driver commands, so this
		// picks the right way to wait for the shortcut.
		if (!scan.out().contains("ok ")) {
			scan.await("shortcut number " + shortcut);
		} else {
			scan.gui("expect shortcut number " + shortcut);
		}
		scanner.panel("shortcut=" + shortcut);
		assertEquals(0, scan.exit());
		// 3000 is the size of the one page served in setUp.
		assertTrue(new File(tmp.getRoot(), "out.raw").length() == 3000);
	}

	@Test
	public void passwordIsAskedAgainUntilTheScannerTakesIt() throws Exception {
		scanner = new StandIn("--port", "18100", "--auth", "alice:secret", page.getPath());
		Child scan = scan("pw", true);
		// Waiting for the second "User name: " and "Password: " prompts proves that the wrong
		// password leads back to asking for both again.
		scan.await("User name: ").type("alice").await("Password: ").type("wrong");
		scan.await("User name: ", 2).type("alice").await("Password: ", 2).type("secret");
		scanned(scan, "1");
	}

	@Test
	public void passwordDialogCancelEnds() throws Exception {
		scanner = new StandIn("--port", "18101", "--auth", "alice:secret", page.getPath());
		Child scan = scan("pw", false);
		scan.gui("expect The scanner asks for a user name and a password.");
		scan.gui("click Cancel");
		assertEquals(1, scan.exit());
	}

	@Test
	public void rememberedPasswordFillsTheDialogOfTheNextRun() throws Exception {
		scanner = new StandIn("--port", "18102", "--auth", "alice:secret", page.getPath());
		Child scan = scan("first", false);
		scan.gui("fill 0 alice");
		scan.gui("fill 1 secret");
		scan.gui("click Remember password");
		scan.gui("click OK");
		scanned(scan, "1");
		// Ticking remember must leave a password file that only its owner can read and write.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(home, ".acmescan/passwd").toPath())));
		scan = scan("second", false);
		// The second run's dialog must come prefilled with the saved user name and password.
		scan.gui("expect alice");
		scan.gui("expect secret");
		scan.gui("click OK");
		scanned(scan, "2");
	}

	@Test
	public void refusedCertificateEnds() throws Exception {
		scanner = new StandIn("--https", page.getPath());
		Child scan = scan("sec", true);
		// N refuses the certificate, and the run ends with 1.
		scan.await("(Y/N/D/M)? :").type("N");
		assertEquals(1, scan.exit());
	}

	@Test
	public void certificateDetailsThenYesScansOverHttpsAndKeepsNoCertificate() throws Exception {
		scanner = new StandIn("--https", page.getPath());
		Child scan = scan("sec", true);
		// M prints the details and asks again, so the second prompt is awaited before Y accepts
		// the certificate for this run.
		scan.await("(Y/N/D/M)? :").type("M");
		scan.await("(Y/N/D/M)? :", 2).type("Y");
		String details = scan.err().substring(scan.err().indexOf("Certificate Information"));
		assertTrue(details, details.matches("(?s).*Issued To.*Organizational Unit \\(OU\\)\\tScanner Stand-in.*Issued By.*"
				+ "Common Name \\(CN\\)\\t\\t127.0.0.1.*Issued On\\t\\t\\w+ \\w+ \\d+ .*Expires On\\t\\t\\w+ \\w+ \\d+ .*"));
		scanned(scan, "1");
		assertTrue(scanner.log().contains("SCANTYPE=4"));
		// Y trusts the certificate for this run only, so the certificate added while asking is
		// gone after a normal end.
		assertEquals(0, certificates());
	}

	@Test
	public void alwaysTrustKeepsTheCertificateForTheNextRun() throws Exception {
		scanner = new StandIn("--https", page.getPath());
		Child scan = scan("sec", true);
		scan.await("(Y/N/D/M)? :").type("D");
		scanned(scan, "1");
		assertEquals(1, certificates());
		scan = scan("again", true);
		scanned(scan, "2");
		// With the certificate kept, the second run must not ask again.
		assertFalse(scan.err().contains("(Y/N/D/M)"));
	}

	@Test
	public void certificateDialogShowsTheDetailsAndAlwaysTrusts() throws Exception {
		scanner = new StandIn("--https", page.getPath());
		Child scan = scan("sec", false);
		scan.gui("expect security certificate that is not trusted yet");
		scan.gui("click Details...");
		scan.gui("expect Scanner Stand-in");
		scan.gui("click OK");
		scan.gui("click Always trust this certificate");
		scan.gui("click Yes");
		scanned(scan, "1");
		assertEquals(1, certificates());
	}

	@Test
	public void interruptRemovesTheUnkeptCertificateAndDeletesTheProfile() throws Exception {
		scanner = new StandIn("--https", page.getPath());
		Child scan = scan("sec", true);
		scan.await("(Y/N/D/M)? :");
		// The certificate is in the keystore while the prompt waits, so the INT that follows must
		// have JImgSvrSignalHandler remove it.
		assertEquals(1, certificates());
		scan.signal("INT");
		// Only the keystore is checked after this interrupt; the exit code is not.
		scan.exit();
		assertEquals(0, certificates());
		scan = scan("sec", true);
		// After Y the certificate is not kept, so an interrupt while waiting for the scan must
		// delete the profile and still leave the keystore empty.
		scan.await("(Y/N/D/M)? :").type("Y").await("Press Ctrl-C");
		scan.signal("INT");
		assertEquals(1, scan.exit());
		scanner.await("SCANTYPE=4&NAME=" + System.getProperty("user.name") + ":sec");
		assertEquals(0, certificates());
	}

	@Test
	public void passwordProtectedHttpsScanner() throws Exception {
		scanner = new StandIn("--https", "--auth", "alice:secret", page.getPath());
		Child scan = scan("both", true);
		// Both challenges come in turn, the certificate first and the credentials second, and Y
		// leaves nothing in the keystore at the end.
		scan.await("(Y/N/D/M)? :").type("Y");
		scan.await("User name: ").type("alice").await("Password: ").type("secret");
		scanned(scan, "1");
		assertEquals(0, certificates());
	}

	@Test
	public void certificateManagerKeepsTheChainOfARefusedScannerAndAddsAndRemovesIt() throws Exception {
		scanner = new StandIn("--https", page.getPath());
		String keystore = new File(home, "keystore").getPath();
		ScannerCertificateManager first = new ScannerCertificateManager(keystore, "changeit", "127.0.0.1", "443");
		assertTrue(first.Initialize());
		// With an empty keystore both the default and the custom trust manager fail the handshake,
		// yet ScannerTrustManager has already stored the presented chain, which
		// AddCertificateToKeyStore then writes.
		assertFalse(first.ConnectDefaultTM());
		assertFalse(first.ConnectCustomTM());
		assertTrue(first.AddCertificateToKeyStore());
		// A second manager on the same keystore file connects, which shows the certificate reached
		// the file.
		ScannerCertificateManager second = new ScannerCertificateManager(keystore, "changeit", "127.0.0.1", "443");
		second.Initialize();
		assertTrue(second.ConnectCustomTM());
		// After the first manager removes the certificate, the second must initialise again to
		// reread the file, and then it fails as before.
		first.RmCertificateFromKeyStore();
		second.Initialize();
		assertFalse(second.ConnectCustomTM());
		// a keystore that cannot be written is no success
		ScannerCertificateManager unwritable = new ScannerCertificateManager(new File(home, "none/keystore").getPath(), "changeit", "127.0.0.1", "443");
		unwritable.Initialize();
		unwritable.ConnectCustomTM();
		assertFalse(unwritable.AddCertificateToKeyStore());
	}
}
