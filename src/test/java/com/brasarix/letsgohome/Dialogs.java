package com.brasarix.letsgohome;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the program's dialogs the way a user would: clicks the button named in answers for the
 * message's beginning, or else closes the dialog. Keeps every message that was shown.
 */
public class Dialogs {
	public static final List<String> seen = new CopyOnWriteArrayList<>();
	public static final Map<String, String> answers = new ConcurrentHashMap<>();
	private static final Field MODAL_LOOP;

	static {
		try {
			// The field is private to Dialog and read by reflection. If it is absent, the class
			// fails to load here instead of leaving dialogs unanswered. setAccessible can also
			// throw when java.awt is not opened to this code.
			MODAL_LOOP = Dialog.class.getDeclaredField("secondaryLoop");
			MODAL_LOOP.setAccessible(true);
		} catch (NoSuchFieldException e) {
			throw new ExceptionInInitializerError(e);
		}
		// The poller only schedules work. Windows and components are read on the event thread,
		// once every 50 ms, so a dialog may stay open up to about one interval.
		Thread poller = new Thread(() -> {
			while (true) {
				SwingUtilities.invokeLater(Dialogs::answerShowing);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive once the tests end.
		poller.setDaemon(true);
		poller.start();
	}

	/** Forgets what earlier tests saw and answered (and starts answering on first use). */
	public static void reset() {
		seen.clear();
		answers.clear();
	}

	private static void answerShowing() {
		for (Window w : Window.getWindows()) {
			JOptionPane pane = w instanceof JDialog && w.isShowing()
					? (JOptionPane) find((JDialog) w, c -> c instanceof JOptionPane) : null;
			// A dialog whose modal loop has not started is left alone and retried on the next
			// poll.
			if (pane == null || !waiting(w)) {
				continue;
			}
			String message = String.valueOf(pane.getMessage());
			seen.add(message);
			// The first answer whose key begins the message wins. The map's order is unspecified,
			// so overlapping keys pick arbitrarily.
			Component button = answers.entrySet().stream()
					.filter(a -> message.startsWith(a.getKey()))
					.map(a -> find(pane, c -> c instanceof JButton && ((JButton) c).getText().equals(a.getValue())))
					.findFirst().orElse(null);
			if (button != null) {
				((JButton) button).doClick();
			} else {
				// This is the same event as the window's close box.
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		}
	}

	/**
	 * Whether the thread that showed the dialog waits in its modal loop. A dialog hidden before
	 * that loop starts leaves the thread waiting for good.
	 */
	private static boolean waiting(Window dialog) {
		try {
			return MODAL_LOOP.get(dialog) != null;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Searches depth-first in component order and returns the first match, or null.
	 */
	private static Component find(Container root, Predicate<Component> test) {
		for (Component c : root.getComponents()) {
			Component found = test.test(c) ? c : c instanceof Container ? find((Container) c, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
