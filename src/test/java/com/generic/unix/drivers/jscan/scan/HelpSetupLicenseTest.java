/*
 * Runs the setup window, the status window's help button and the licence window as child JVMs
 * under the Swing driver, each test with its own HOME in a temporary folder. setUp puts an
 * executable shell script in that HOME's bin folder, which Child places first on the PATH, so any
 * browser launched only writes its arguments to HOME/opened. The saved browser choice is read back
 * from a file under HOME. tearDown kills every child so that the next test finds its ports free.
 */
package com.generic.unix.drivers.jscan.scan;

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

/** The user's guide from the status window (J11), the browser choice (J12) and the licence agreement (J13). */
public class HelpSetupLicenseTest {

	static final String SETUP = "com.generic.unix.drivers.jscan.setup.Setup";
	static final String LICENSE = "com.generic.unix.drivers.jprint.util.LicenseWindow";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File home, saved, opened;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		// The file the setup is expected to write the chosen browser into; tests check whether it
		// exists and what it says.
		saved = new File(home, ".acmescan/browser");
		opened = new File(home, "opened");
		// a browser of the test's own, on the PATH: it writes down what it was given
		File firefox = new File(tmp.newFolder("home", "bin"), "firefox");
		// The stub writes all its arguments on one line, so the help test can compare the whole
		// file with one path and a newline.
		Files.write(firefox.toPath(), "#!/bin/sh\necho \"$@\" > \"$HOME/opened\"\n".getBytes());
		firefox.setExecutable(true);
	}

	@After
	public void tearDown() throws Exception {
		// Without this, a program still waiting in a window would outlive the test and keep its
		// listening ports.
		Child.killAll();
	}

	private String saved() throws Exception {
		return new String(Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void setupRefusesBadPathsThenSavesTheBrowser() throws Exception {
		// Three bad inputs are tried in turn (no path, a path that does not exist, a folder), and
		// each message must be answered with OK before the next try.
		Child setup = Child.gui(home, SETUP);
		setup.gui("click Other");
		setup.gui("click Launch");
		setup.gui("expect Please enter the path of a web browser.");
		setup.gui("click OK");
		setup.gui("fill 0 " + home + "/no-such-browser");
		setup.gui("click Other");
		setup.gui("click Launch");
		setup.gui("expect The web browser was not found.");
		setup.gui("click OK");
		// The home folder exists but is a directory, so the test expects the not-executable
		// message here, not not-found.
		setup.gui("fill 0 " + home);
		setup.gui("click Other");
		setup.gui("click Launch");
		setup.gui("expect The web browser is not executable.");
		setup.gui("click OK");
		// None of the refused launches may leave a saved choice behind.
		assertFalse(saved.exists());
		setup.gui("click firefox");
		setup.gui("click Launch");
		assertEquals(0, setup.exit());
		// The saved text is expected to run the chosen name and pass on all of the caller's
		// arguments.
		assertTrue(saved(), saved().contains("exec \"firefox\" \"$@\""));
		// Stderr must be empty, so a launch that prints any warning fails the test.
		assertTrue(setup.err(), setup.err().isEmpty());
	}

	@Test
	public void setupPreselectsTheSavedBrowserAndCancelSavesNothing() throws Exception {
		// Moving the stub out of bin takes it off the PATH, so the preselection can only come from
		// the file that the sbrowser script writes below.
		new File(home, "bin/firefox").renameTo(new File(home, "mybrowser"));
		// The helper script runs from the project folder with the same HOME, so it writes the file
		// that the setup then reads.
		ProcessBuilder save = new ProcessBuilder("bin/sbrowser", "-s", home + "/mybrowser");
		save.environment().put("HOME", home.getPath());
		save.start().waitFor();
		Child setup = Child.gui(home, SETUP);
		setup.gui("expect " + home + "/mybrowser");
		setup.gui("click none");
		setup.gui("click Cancel");
		// Cancel, even after the selection was changed to none, must leave the earlier saved path
		// in place.
		assertEquals(0, setup.exit());
		assertTrue(saved().contains(home + "/mybrowser"));
		setup = Child.gui(home, SETUP);
		setup.gui("click none");
		setup.gui("click Launch");
		assertEquals(0, setup.exit());
		// Launching with none selected removes the saved file instead of writing an empty one.
		assertFalse(saved.exists());
	}

	@Test
	public void helpButtonOpensTheUsersGuideInTheChosenBrowser() throws Exception {
		StandIn scanner = new StandIn("--port", "18110", StandIn.page(tmp.getRoot(), "page", 100).getPath());
		try {
			Child scan = Child.gui(home, ScanJobTest.SCAN, "ip-address=" + scanner.address
					+ ",profile-name=help,filename=" + tmp.getRoot() + "/out.raw,local-ipaddress=127.0.0.1,portrange=19790:19799");
			scan.gui("click Help");
			scan.gui("click firefox");
			scan.gui("click Launch");
			// Polls at most 100 times, 100 ms apart (about ten seconds), because the browser
			// starts separately and writes its file later.
			for (int i = 0; i < 100 && !opened.exists(); i++) {
				Thread.sleep(100);
			}
			// The guide is passed as the absolute path of docs/UserGuide.html under the working
			// folder, followed by the newline that echo adds.
			assertEquals(new File("docs/UserGuide.html").getAbsolutePath() + "\n", new String(Files.readAllBytes(opened.toPath())));
			// After help is used, the status window must still show the shortcut.
			scan.gui("expect shortcut number 1");
		} finally {
			scanner.stop();
		}
	}

	@Test
	public void licenseIsAgreedOnlyAfterTheBoxIsTicked() throws Exception {
		// The argument true gives the agree/disagree form; false, in the last test, gives the form
		// with only OK.
		Child license = Child.gui(home, LICENSE, "true");
		license.gui("expect ACME SCAN DRIVERS - END USER LICENSE AGREEMENT");
		license.gui("enabled Agree");
		// Asking for the Agree state before and after ticking the box prints two lines, and the
		// assertion needs one false and one true among them.
		license.gui("check");
		license.gui("enabled Agree");
		assertTrue(license.out(), license.out().contains("enabled Agree false") && license.out().contains("enabled Agree true"));
		license.gui("click Agree");
		assertEquals(0, license.exit());
	}

	@Test
	public void licenseDisagreeAsksAndYesEnds() throws Exception {
		Child license = Child.gui(home, LICENSE, "true");
		license.gui("click Disagree");
		license.gui("expect You have chosen not to accept the license agreement.");
		// No returns to the agreement, and closing its window must ask the same question again.
		license.gui("click No");
		license.gui("close License Agreement");
		license.gui("expect You have chosen not to accept the license agreement.");
		license.gui("click Yes");
		// Yes ends with exit code 99, which is distinct from the 0 of agreeing.
		assertEquals(99, license.exit());
	}

	@Test
	public void licenseIsShownWithOkOnly() throws Exception {
		Child license = Child.gui(home, LICENSE, "false");
		license.gui("expect ACME SCAN DRIVERS - END USER LICENSE AGREEMENT");
		license.gui("click OK");
		assertEquals(0, license.exit());
	}
}
