package com.generic.unix.drivers.jscan.scan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * Runs a program's main in this JVM and does what a user does in its windows,
 * one command a line from standard input; each command done prints "ok <command>".
 *   click TEXT    presses the showing button, check box or radio button with that text
 *   check         ticks the first showing check box that has no text of its own
 *   close TITLE   closes the window with that title, as its close box does
 *   fill N TEXT   types TEXT into the N-th text field of the showing windows
 *   expect TEXT   waits until a showing window shows TEXT
 *   enabled TEXT  prints whether the button with that text can be pressed
 */
public class SwingDriver {

	public static void main(String[] args) throws Exception {
		// A daemon thread, so reading commands never keeps the JVM alive once the program's own
		// threads end.
		Thread user = new Thread(SwingDriver::commands);
		user.setDaemon(true);
		user.start();
		// args[0] names the class and the rest go to its main. The cast to Object passes the array
		// as one argument rather than spreading it as varargs.
		Class.forName(args[0]).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}

	private static void commands() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				// Splits at the first space only, so the argument keeps its spaces. A line without
				// a space gives an empty argument.
				String[] w = line.split(" ", 2);
				String arg = w.length > 1 ? w[1] : "";
				// An exception here, such as a fill index that is not a number, ends the whole
				// command loop, not just this command.
				boolean ok = run(w[0], arg);
				System.out.println((ok ? "ok " : "fail ") + line);
				if (!ok) {
					System.out.println("showing: " + texts());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean run(String command, String arg) throws Exception {
		// Retries 200 times at 100 ms, about 20 s, so a window or component that is still opening
		// is found. After that the command prints "fail".
		for (int i = 0; i < 200; i++) {
			Component c = null;
			if (command.equals("click") || command.equals("enabled")) {
				// "enabled" looks the button up the same way as "click" but only reports on it and
				// never presses it.
				c = find(b -> b instanceof AbstractButton && arg.equals(((AbstractButton) b).getText()));
			} else if (command.equals("check")) {
				c = find(b -> b instanceof JCheckBox && "".equals(((JCheckBox) b).getText()));
			} else if (command.equals("close")) {
				// If several showing windows share the title, the last one in getWindows order is
				// closed.
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && arg.equals(title(w))) {
						c = w;
					}
				}
			} else if (command.equals("fill")) {
				String[] a = arg.split(" ", 2);
				List<Component> fields = all(f -> f instanceof JTextComponent && ((JTextComponent) f).isEditable());
				// N is zero-based and counts editable text fields across all showing windows, in
				// getWindows order.
				if (fields.size() > Integer.parseInt(a[0])) {
					JTextComponent field = (JTextComponent) fields.get(Integer.parseInt(a[0]));
					EventQueue.invokeAndWait(() -> field.setText(a.length > 1 ? a[1] : ""));
					return true;
				}
			} else if (command.equals("expect")) {
				if (texts().contains(arg)) {
					return true;
				}
			}
			if (c != null) {
				final Component found = c;
				if (command.equals("enabled")) {
					System.out.println("enabled " + arg + " " + found.isEnabled());
				} else if (found instanceof Window) {
					// invokeLater returns without waiting, so a modal dialog opened by the click
					// or the close cannot block this thread.
					EventQueue.invokeLater(() -> found.dispatchEvent(new WindowEvent((Window) found, WindowEvent.WINDOW_CLOSING)));
				} else {
					EventQueue.invokeLater(() -> ((AbstractButton) found).doClick());
				}
				Thread.sleep(700);	// lets the window it closes go and the one it opens come
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private interface Match {
		boolean is(Component c);
	}

	private static Component find(Match m) {
		List<Component> l = all(m);
		// Takes the last match, so a component in the newest window wins over one with the same
		// text in an older window.
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	// the matching showing components, the newest window last
	private static List<Component> all(Match m) {
		List<Component> found = new ArrayList<>();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				walk(w, m, found);
			}
		}
		return found;
	}

	private static void walk(Component c, Match m, List<Component> found) {
		if (c.isShowing() && m.is(c)) {
			found.add(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				walk(child, m, found);
			}
		}
	}

	private static String title(Window w) {
		// Windows that are neither Frame nor Dialog get an empty title, so "close" with no
		// argument can match them.
		return w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
	}

	// every text that the showing windows show
	static String texts() {
		StringBuilder s = new StringBuilder();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				s.append("[" + title(w) + "] ");
			}
		}
		for (Component c : all(c -> c instanceof JLabel || c instanceof AbstractButton || c instanceof JTextComponent)) {
			s.append(c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton
					? ((AbstractButton) c).getText() : ((JTextComponent) c).getText()).append(" | ");
		}
		return s.toString();
	}
}
