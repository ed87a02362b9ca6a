package com.generic.unix.drivers.jscan.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The scan jobs (J1-J7, J10) through the real Scan against the scanner stand-in. */
public class ScanJobTest {

	static final String SCAN = "com.generic.unix.drivers.jscan.scan.Scan";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File home;
	File page1, page2;
	StandIn scanner;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		// The two pages have different sizes (10000 and 5000 bytes), so a swapped or truncated
		// output file shows up as a mismatch.
		page1 = StandIn.page(tmp.getRoot(), "page1", 10000);
		page2 = StandIn.page(tmp.getRoot(), "page2", 5000);
	}

	@After
	public void tearDown() throws Exception {
		Child.killAll();
		if (scanner != null) {
			scanner.stop();
		}
	}

	/**
	 * The extra options are appended as given, so they must begin with a comma; Scan listens for
	 * the pages somewhere in 19700:19720.
	 */
	private String options(String more) {
		return "ip-address=" + scanner.address + ",profile-name=test,filename=" + tmp.getRoot() + "/out.raw"
				+ ",local-ipaddress=127.0.0.1,portrange=19700:19720" + more;
	}

	private void assertPagesWritten() throws Exception {
		// The first page goes to the given file name and the second to the same name with ".1"
		// added.
		assertArrayEquals(Files.readAllBytes(page1.toPath()), Files.readAllBytes(new File(tmp.getRoot(), "out.raw").toPath()));
		assertArrayEquals(Files.readAllBytes(page2.toPath()), Files.readAllBytes(new File(tmp.getRoot(), "out.raw.1").toPath()));
	}

	@Test
	public void textModeScanWritesThePagesAndDeletesTheProfile() throws Exception {
		scanner = new StandIn("--port", "18081", page1.getPath(), page2.getPath());
		Child scan = new Child(home, home, SCAN, options(",text-mode=1"));
		scan.await("shortcut number 1");
		scanner.panel("shortcut=1&keepalive=1");	// the scanner checks the connection before the job
		assertEquals(0, scan.exit());
		// Progress goes to stderr, and the second page must have been received.
		assertTrue(scan.err(), scan.err().contains("Receiving page 2"));
		assertPagesWritten();
		// The delete post names the profile as the local user name, a colon and the profile name.
		scanner.await("SCANTYPE=4&NAME=" + System.getProperty("user.name") + ":test");
	}

	@Test
	public void windowScanShowsTheShortcutAndWritesThePages() throws Exception {
		scanner = new StandIn("--port", "18082", page1.getPath(), page2.getPath());
		Child scan = Child.gui(home, SCAN, options(""));
		scan.gui("expect shortcut number 1");
		// Both messages must be on the status window before the job is started at the panel.
		scan.gui("expect Waiting for the scan");
		scanner.panel("shortcut=1");
		assertEquals(0, scan.exit());
		assertPagesWritten();
		scanner.await("SCANTYPE=4");
	}

	@Test
	public void scanSettingsReachTheProfilePost() throws Exception {
		scanner = new StandIn("--port", "18083", page1.getPath(), page2.getPath());
		new File(tmp.getRoot(), "sub").mkdir();
		// Runs from the temporary root so that the relative file name resolves there; the settings
		// given must show up in the post as resolution 600, 24-bit depth, JPEG type and
		// compression with quality 75, size A4 and both sides.
		Child scan = new Child(home, tmp.getRoot(), SCAN, "ip-address=" + scanner.address
				+ ",profile-name=settings,filename=sub/out.raw,text-mode=1,local-ipaddress=127.0.0.1,portrange=19700:19720"
				+ ",resolution=600,mode=2,type=1,compression=1,original-size=4,scan-both-sides=1");
		scan.await("shortcut number 1");
		// The log is cut at the profile post (SCANTYPE=2) so that earlier requests cannot satisfy
		// the checks.
		String post = scanner.log().substring(scanner.log().indexOf("SCANTYPE=2"));
		// TCPPORT=197 only checks the start of a port inside 19700:19720.
		for (String pair : new String[] { "NAME=" + System.getProperty("user.name") + ":settings", "BACKGROUNDREMOVAL=0",
				"RESOLUTION=600", "DEPTH=24", "TYPE=JPEG", "COMPRESSION=JPEG", "JPEGQUALITY=75", "SIZE=A4",
				"DUPLEX=BOTH", "TCPPORT=197", "IPADDRESS=127.0.0.1" }) {
			assertTrue(pair + " in " + post, post.contains(pair));
		}
		scanner.panel("shortcut=1");
		assertEquals(0, scan.exit());
		// filename=sub/out.raw is split into the working folder's sub/ and out.raw
		assertArrayEquals(Files.readAllBytes(page1.toPath()), Files.readAllBytes(new File(tmp.getRoot(), "sub/out.raw").toPath()));
	}

	@Test
	public void deleteProfileDeletesTheNamedProfile() throws Exception {
		scanner = new StandIn("--port", "18084", page1.getPath());
		// The first Scan posts the profile under another user name and stays waiting; the second
		// run, with delete-profile=1, must delete that same user:profile and exit with 0.
		Child waiting = new Child(home, home, SCAN, options(",user-name=bob,text-mode=1"));
		waiting.await("shortcut number 1");
		Child delete = new Child(home, home, SCAN, "ip-address=" + scanner.address
				+ ",profile-name=test,user-name=bob,delete-profile=1,text-mode=1,local-ipaddress=127.0.0.1");
		assertEquals(0, delete.exit());
		scanner.await("SCANTYPE=4&NAME=bob:test");
	}

	@Test
	public void cancelInTheStatusWindowAsksThenDeletesTheProfile() throws Exception {
		scanner = new StandIn("--port", "18085", page1.getPath());
		Child scan = Child.gui(home, SCAN, options(""));
		scan.gui("expect shortcut number 1");
		scan.gui("click Cancel");
		scan.gui("expect Do you want to cancel the scan job?");
		scan.gui("click No");
		scan.gui("close Acme Scan");
		scan.gui("expect Do you want to cancel the scan job?");
		// Neither No nor closing the window may send the delete post.
		assertFalse(scanner.log().contains("SCANTYPE=4"));
		scan.gui("click Yes");
		// Cancelling with Yes ends with exit code 1, not 0.
		assertEquals(1, scan.exit());
		scanner.await("SCANTYPE=4&NAME=" + System.getProperty("user.name") + ":test");
	}

	@Test
	public void interruptInTextModeDeletesTheProfile() throws Exception {
		scanner = new StandIn("--port", "18086", page1.getPath());
		Child scan = new Child(home, home, SCAN, options(",text-mode=1"));
		scan.await("Press Ctrl-C");
		// JSignalHandler answers the INT by deleting the profile and exiting with 1, which the
		// next lines check.
		scan.signal("INT");
		assertEquals(1, scan.exit());
		scanner.await("SCANTYPE=4&NAME=" + System.getProperty("user.name") + ":test");
	}

	@Test
	public void scannerCancelStopsTheTransfer() throws Exception {
		scanner = new StandIn("--port", "18087", page1.getPath(), page2.getPath());
		Child scan = new Child(home, home, SCAN, options(",text-mode=1"));
		scan.await("shortcut number 1");
		// A cancel from the panel must stop the job before the second page: exit code 1 and no
		// ".1" file, yet the profile is still deleted.
		scanner.panel("shortcut=1&cancel=1");
		assertEquals(1, scan.exit());
		assertFalse(new File(tmp.getRoot(), "out.raw.1").exists());
		scanner.await("SCANTYPE=4");
	}

	// the interface lines that path.lsinet prints, and the number of the address among them
	private String loopbackChoice(String menu, String address) {
		for (String line : menu.split("\n")) {
			if (line.matches("\\d+\\) .*") && line.endsWith(":" + address)) {
				return line.substring(0, line.indexOf(')'));
			}
		}
		throw new AssertionError("no " + address + " interface in " + menu);
	}

	// adds or deletes the loopback addresses 127.0.0.2 to 127.0.0.10 (root only)
	private boolean loopbackAddresses(String verb) throws Exception {
		boolean done = true;
		for (int i = 2; i <= 10; i++) {
			// &= still runs every command after a failure, and the result is true only if all nine
			// succeeded.
			done &= new ProcessBuilder("ip", "addr", verb, "127.0.0." + i + "/8", "dev", "lo").start().waitFor() == 0;
		}
		return done;
	}

	@Test
	public void loopbackMachineChoosesItsInterfaceFromTheMenu() throws Exception {
		// with ten interfaces or more, the choice may take two digits
		boolean added = loopbackAddresses("add");
		String address = added ? "127.0.0.10" : "127.0.0.1";
		try {
			scanner = new StandIn("--port", "18088", page1.getPath());
			// No local-ipaddress here, so Scan must ask for the interface, and its menu ends with
			// the "Q to quit" prompt.
			Child scan = new Child(home, home, SCAN, "ip-address=" + scanner.address
					+ ",profile-name=test,filename=" + tmp.getRoot() + "/out.raw,text-mode=1,portrange=19700:19720");
			scan.await("Q to quit): ");
			scan.type(loopbackChoice(scan.err(), address));
			scan.await("shortcut number 1");
			assertTrue(scanner.log(), scanner.log().contains("IPADDRESS=" + address + "\n"));
			scanner.panel("shortcut=1");
			assertEquals(0, scan.exit());
		} finally {
			// Removes the added addresses even when the test fails, so later tests see the usual
			// loopback.
			if (added) {
				loopbackAddresses("del");
			}
		}
	}

	@Test
	public void loopbackMachineChoosesItsInterfaceInTheDialog() throws Exception {
		scanner = new StandIn("--port", "18089", page1.getPath());
		// Again no local-ipaddress, so the window run asks in a dialog, where the interface is
		// clicked by its label.
		Child scan = Child.gui(home, SCAN, "ip-address=" + scanner.address
				+ ",profile-name=test,filename=" + tmp.getRoot() + "/out.raw,portrange=19700:19720");
		scan.gui("expect Select the network interface");
		scan.gui("click lo:127.0.0.1");
		scan.gui("click Continue");
		scan.gui("expect shortcut number 1");
		assertTrue(scanner.log(), scanner.log().contains("IPADDRESS=127.0.0.1"));
		scanner.panel("shortcut=1");
		assertEquals(0, scan.exit());
	}
}
