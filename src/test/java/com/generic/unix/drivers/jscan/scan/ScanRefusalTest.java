package com.generic.unix.drivers.jscan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Refused input and scanner answers (J6) and the debug trace (J14), through the real Scan. */
public class ScanRefusalTest {

	static final String SCAN = ScanJobTest.SCAN;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	StandIn scanner;

	@After
	public void tearDown() throws Exception {
		Child.killAll();
		if (scanner != null) {
			scanner.stop();
		}
	}

	// runs Scan in text mode and returns what it printed; it must end with 1
	private String refused(String options) throws Exception {
		// HOME and the working folder are the temporary root, and local-ipaddress is fixed so that
		// no interface menu waits for input; stderr is the failure message if the exit code
		// differs.
		Child scan = new Child(tmp.getRoot(), tmp.getRoot(), SCAN, options + ",text-mode=1,local-ipaddress=127.0.0.1");
		assertEquals(scan.err(), 1, scan.exit());
		return scan.err();
	}

	private String scanner(String... options) throws Exception {
		scanner = new StandIn(options);
		return "ip-address=" + scanner.address + ",filename=" + tmp.getRoot() + "/out.raw,portrange=19730:19740";
	}

	@Test
	public void noScannerAddress() throws Exception {
		assertTrue(refused("profile-name=a").contains("No scanner address was given."));
	}

	@Test
	public void profileNameWithSpaceOrDollar() throws Exception {
		// A space and a dollar sign are each enough to refuse the name.
		assertTrue(refused("ip-address=127.0.0.1:9,profile-name=a b").contains("The profile name is not valid."));
		assertTrue(refused("ip-address=127.0.0.1:9,profile-name=a$b").contains("The profile name is not valid."));
	}

	@Test
	public void debugTracesTheClassesSwitchedOn() throws Exception {
		assertFalse(refused("ip-address=127.0.0.1:9,profile-name=a").contains("DEBUG:"));
		// The option goes before the class name, so it reaches the child as a JVM system property,
		// and traces are expected from Scan, CheckScanner and SystemAction.
		Child scan = new Child(tmp.getRoot(), tmp.getRoot(), "-DDEBUG=true", SCAN,
				"ip-address=127.0.0.1:9,profile-name=a,text-mode=1,local-ipaddress=127.0.0.1");
		assertEquals(1, scan.exit());
		for (String traced : new String[] { "Scan", "CheckScanner" }) {
			assertTrue(scan.err(), scan.err().contains("DEBUG: com.generic.unix.drivers.jscan.scan." + traced + ": "));
		}
		assertTrue(scan.err(), scan.err().contains("DEBUG: com.generic.unix.drivers.jprint.util.SystemAction: "));
	}

	@Test
	public void addressZero() throws Exception {
		assertTrue(refused("ip-address=0.0.0.0,profile-name=a").contains("The scanner address [0.0.0.0] is not valid"));
	}

	@Test
	public void unreachableScanner() throws Exception {
		assertTrue(refused("ip-address=127.0.0.1:9,profile-name=a").contains("The scanner address [127.0.0.1:9] is not valid"));
	}

	@Test
	public void unwritableFile() throws Exception {
		String err = refused(scanner("--port", "18090") + ",profile-name=a,filename=" + tmp.getRoot() + "/no/such/dir/out.raw");
		assertTrue(err, err.contains("The file " + tmp.getRoot() + "/no/such/dir/out.raw cannot be written."));
	}

	@Test
	public void familyNotAccepted() throws Exception {
		// Family 99 and, below, another maker over HTTP and over HTTPS all get the same
		// unsupported-scanner message.
		assertTrue(refused(scanner("--port", "18091", "--family", "99") + ",profile-name=a")
				.contains("not a scanner that this driver supports"));
	}

	@Test
	public void wrongMaker() throws Exception {
		assertTrue(refused(scanner("--port", "18092", "--maker", "Dell") + ",profile-name=a")
				.contains("not a scanner that this driver supports"));
	}

	@Test
	public void wrongMakerOverHttps() throws Exception {
		assertTrue(refused(scanner("--https", "--maker", "Dell") + ",profile-name=a")
				.contains("not a scanner that this driver supports"));
	}

	@Test
	public void profileAlreadyExists() throws Exception {
		String options = scanner("--port", "18093") + ",profile-name=twice";
		Child first = new Child(tmp.getRoot(), tmp.getRoot(), SCAN, options + ",text-mode=1,local-ipaddress=127.0.0.1");
		first.await("shortcut number 1");
		// The first Scan keeps its profile posted while the second tries the same name with
		// another listen range, so the clash comes from the scanner's answer and not from a busy
		// port.
		assertTrue(refused(options.replace("19730:19740", "19741:19750")).contains("A scan profile named [twice] already exists"));
	}

	@Test
	public void deviceBusy() throws Exception {
		assertTrue(refused(scanner("--port", "18094", "--busy") + ",profile-name=a").contains("The scanner is busy."));
	}

	@Test
	public void refusalsShowAWarningOrAMessageDialog() throws Exception {
		// In the window run, a missing address and an unsupported family each show a dialog that
		// needs OK before Scan ends with 1.
		Child scan = Child.gui(tmp.getRoot(), SCAN, "profile-name=a,local-ipaddress=127.0.0.1");
		scan.gui("expect No scanner address was given.");
		scan.gui("click OK");
		assertEquals(1, scan.exit());
		scan = Child.gui(tmp.getRoot(), SCAN, scanner("--port", "18095", "--family", "99") + ",profile-name=a,local-ipaddress=127.0.0.1");
		scan.gui("expect not a scanner that this driver supports");
		scan.gui("click OK");
		assertEquals(1, scan.exit());
	}
}
