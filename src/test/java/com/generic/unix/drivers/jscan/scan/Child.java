package com.generic.unix.drivers.jscan.scan;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A program of the project run as a user runs it: a child JVM on the built classes,
 * with its own HOME, whose output is collected and whose prompts are answered a line at a time.
 */
class Child {

	/**
	 * The child runs in another working folder, so the class paths are made absolute from the test
	 * JVM's own folder.
	 */
	static final String CLASSES = new File("target/classes").getAbsolutePath()
			+ File.pathSeparator + new File("target/test-classes").getAbsolutePath();

	/**
	 * Every process any test started, kept across tests until killAll ends them.
	 */
	private static final List<Process> started = new ArrayList<>();

	private final Process process;
	/**
	 * StringBuffer, because the reader threads append while the test thread reads.
	 */
	private final StringBuffer out = new StringBuffer();
	private final StringBuffer err = new StringBuffer();

	/** Starts the class's main with the arguments; jvm options go before the class name. */
	Child(File home, File dir, String... command) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", CLASSES));
		cmd.addAll(Arrays.asList(command));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
		pb.environment().put("HOME", home.getPath());
		// home/bin comes first, so its programs win over same-named ones later on the PATH.
		pb.environment().put("PATH", home + "/bin:" + System.getenv("PATH"));	// a test's own browsers
		process = pb.start();
		started.add(process);
		collect(process.getInputStream(), out);
		collect(process.getErrorStream(), err);
	}

	/** A program that runs under SwingDriver, which clicks for the user. */
	static Child gui(File home, String... command) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(SwingDriver.class.getName()));
		cmd.addAll(Arrays.asList(command));
		return new Child(home, home, cmd.toArray(new String[0]));
	}

	static void collect(InputStream in, StringBuffer into) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[4096];
			try {
				// Stops at the end of the stream (-1); a read error after the process is destroyed
				// ends the thread quietly.
				for (int n; (n = in.read(buf)) > 0;) {
					into.append(new String(buf, 0, n));
				}
			} catch (Exception e) {
			}
		});
		// Daemon, so a reader still blocked on a stream never keeps the test JVM alive.
		t.setDaemon(true);
		t.start();
	}

	String out() {
		return out.toString();
	}

	String err() {
		return err.toString();
	}

	/** Waits until stdout and stderr together hold the text count times. */
	Child await(String text, int count) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (occurrences(out() + err(), text) < count) {
			// Gives up after 60 s, or once the process has ended; the 300 ms lets the readers
			// append the last output before failing.
			if (System.currentTimeMillis() > end || !process.isAlive() && occurrences(out() + err(), text) < count) {
				Thread.sleep(300);
				if (occurrences(out() + err(), text) >= count) {
					break;
				}
				throw new AssertionError("no \"" + text + "\" in:\n" + out() + "\n" + err());
			}
			Thread.sleep(100);
		}
		return this;
	}

	Child await(String text) throws Exception {
		return await(text, 1);
	}

	private static int occurrences(String s, String text) {
		int n = 0;
		// Searching again from i + 1 counts overlapping matches: "aa" occurs twice in "aaa".
		for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + 1)) {
			n++;
		}
		return n;
	}

	/** Types one line on the program's standard input. */
	Child type(String line) throws Exception {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
		return this;
	}

	/** Gives SwingDriver a command and waits until it is done, or the program ended with it. */
	Child gui(String command) throws Exception {
		// Counted before sending, so the "ok" of an earlier identical command is not taken for
		// this one.
		int done = occurrences(out(), "ok " + command);
		if (!process.isAlive()) {
			throw new AssertionError("ended before " + command + ":\n" + out() + "\n" + err());
		}
		type(command);
		while (process.isAlive() && occurrences(out(), "ok " + command) == done && !out().contains("fail " + command)) {
			Thread.sleep(100);
		}
		if (out().contains("fail " + command)) {
			throw new AssertionError(out() + "\n" + err());
		}
		return this;
	}

	void signal(String name) throws Exception {
		// Uses the kill program, so name is a signal name as kill takes it, e.g. "INT".
		new ProcessBuilder("kill", "-" + name, "" + process.pid()).start().waitFor();
	}

	/** Waits for the end of the program and returns its exit code. */
	int exit() throws Exception {
		if (!process.waitFor(90, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("still running:\n" + out() + "\n" + err());
		}
		// Gives the reader threads time to take the output written just before the end.
		Thread.sleep(200);
		return process.exitValue();
	}

	/** Ends what a test left running, so that the next one has the ports. */
	static void killAll() throws Exception {
		for (Process p : started) {
			// waitFor, so the processes and the ports they held are gone before the next test.
			p.destroyForcibly().waitFor();
		}
		started.clear();
	}
}
