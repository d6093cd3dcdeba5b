/*
 * Opens the window through main with a fresh temp folder as java.io.tmpdir, and relies on the
 * Dialogs poller to answer its prompts. Private fields of TipWindow are read by name through part,
 * and every Swing read or write runs on the event thread through onEdt. waitUntil polls such
 * checks. Today's record file lives in that temp folder and holds hour, minute and a 0 or 1 flag
 * joined by dashes. close stops any count, disposes the window and empties the tray, so each open
 * in a test starts alone.
 */
package com.brasarix.letsgohome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window as main builds it, in a fresh temp folder, answering its prompts as a user.
 */
class TipWindowTest {
	private static final String LOAD_PROMPT = "今天似乎开启过计时器";

	@TempDir
	Path tmp;
	private TipWindow window;

	@BeforeEach
	void useFreshTempFolder() {
		// record() looks in tmp, so the property must be set before main runs.
		System.setProperty("java.io.tmpdir", tmp.toString());
		Dialogs.reset();
		// Without this entry Dialogs would close the prompt that begins with this text instead of
		// clicking the named button.
		Dialogs.answers.put("今天似乎是周末", "哥要加班！");
	}

	@AfterEach
	void close() throws Exception {
		if (window != null) {
			// Stopping first keeps the count from running on after the window is disposed.
			stopCounting();
			onEdt(() -> {
				window.dispose();
				return null;
			});
		}
		// Disposing a window does not remove its tray icon, so leftover icons are removed here.
		if (SystemTray.isSupported()) {
			for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
				SystemTray.getSystemTray().remove(icon);
			}
		}
	}

	@Test
	void startOpensBottomRightAndRecordsNow() throws Exception {
		String before = now();
		open();
		assertShowsAndRecordsNow(before);
		assertEquals("下班倒计时 - 20121030", window.getTitle());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The window is expected 3 px from the right edge and 50 px from the bottom, e.g. a
		// 300x150 window on a 1920x1080 screen sits at (1617, 880).
		assertEquals(new Point(screen.width - window.getWidth() - 3,
				screen.height - window.getHeight() - 50), window.getLocation());
	}

	@Test
	void todaysRecordIsLoadedOrOverwritten() throws Exception {
		// With the load answer, "7-5-0" must show 7 and 5 with the box unticked for the trailing
		// 0, and leave the file as it was.
		Files.writeString(record(), "7-5-0");
		Dialogs.answers.put(LOAD_PROMPT, "恩,加载今天最早的记录.");
		open();
		assertEquals("7-5-false", onEdt(() -> text("txtHour") + "-" + text("txtMinute") + "-"
				+ this.<JCheckBox>part("chkAddAlg").isSelected()));
		assertEquals("7-5-0", Files.readString(record()));
		close();

		// An empty record, as a failed write leaves it, loads as now.
		Files.writeString(record(), "");
		String before = now();
		open();
		assertShowsNow(before);
		close();

		// Now the prompt is answered by discarding, so the record must be rewritten with now and
		// flag 1.
		Dialogs.answers.put(LOAD_PROMPT, "不要加载,重新计时.");
		before = now();
		open();
		assertShowsAndRecordsNow(before);
	}

	@Test
	void startCountsDownToEndAndStopUnlocks() throws Exception {
		open();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		start(hour, 10, false);
		long end = awaitEnd(hour, 10);
		// While counting, both fields are read-only, the box is disabled and the button reads
		// Stop.
		assertEquals("false false false Stop", onEdt(this::locks));
		String left = onEdt(() -> text("labInfo"));
		assertTrue(left.matches("\\d+\\.\\d{3}"), left);
		// The label shows seconds left with three decimals, within 2 s of the end returned by
		// awaitEnd.
		assertEquals((end - System.currentTimeMillis()) / 1000.0, Double.parseDouble(left), 2.0);
		assertEquals(hour + "-10-0", Files.readString(record()));

		stopCounting();
		assertEquals("true true true Start", onEdt(this::locks));
		String stopped = onEdt(() -> text("labInfo"));
		// After 300 ms an unchanged label shows that stopping also stopped the updates.
		Thread.sleep(300);
		assertEquals(stopped, onEdt(() -> text("labInfo")));
	}

	/** Ends differ from one start to the next, and from those of the start before noon. */
	@Test
	void halfHourRuleRoundsUpOnlyWhenTicked() throws Exception {
		open();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Unticked, the :45 start ends at :45.
		start(hour, 45, false);
		awaitEnd(hour, 45);
		// Ticked, :20 rounds up to :30 and :45 rounds up to the next full hour.
		start(hour, 20, true);
		awaitEnd(hour, 30);
		assertEquals(hour + "-20-1", Files.readString(record()));
		start(hour, 45, true);
		awaitEnd(hour + 1, 0);
	}

	@Test
	void timeUpShowsOneMessageAndReturnsToStart() throws Exception {
		open();
		Calendar now = Calendar.getInstance();
		// A start WORKHOUR + 1 hours ago has an end one hour in the past.
		start(now.get(Calendar.HOUR_OF_DAY) - TipWindow.WORKHOUR - 1, now.get(Calendar.MINUTE), true);
		waitUntil(() -> Dialogs.seen.contains("收拾东西，速速闪人。")
				&& !this.<JToggleButton>part("btnStart").isSelected());
		Thread.sleep(300);
		// The message must be shown once, not once per update, even 300 ms after the count
		// stopped.
		assertEquals(1, Collections.frequency(Dialogs.seen, "收拾东西，速速闪人。"));
		assertEquals("时间到", onEdt(() -> text("labInfo")));
		assertEquals("Start", onEdt(() -> this.<JToggleButton>part("btnStart").getText()));
	}

	@Test
	void trayIconAndShowBringBackHiddenWindow() throws Exception {
		// Without a tray host this test fails rather than being skipped.
		assertTrue(SystemTray.isSupported(), "needs a system tray host");
		open();
		TrayIcon icon = part("trayIcon");
		assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(icon));
		MenuItem show = icon.getPopupMenu().getItem(0);
		assertEquals("Show", show.getLabel());
		assertEquals("Exit", icon.getPopupMenu().getItem(2).getLabel());

		// The icon's own action and the Show item must each bring back a hidden window.
		hideAndActivate(icon.getActionListeners(), icon, icon.getActionCommand());
		hideAndActivate(show.getActionListeners(), show, show.getActionCommand());
	}

	private String locks() throws Exception {
		return this.<JTextField>part("txtHour").isEditable() + " " + this.<JTextField>part("txtMinute").isEditable()
				+ " " + this.<JCheckBox>part("chkAddAlg").isEnabled() + " " + this.<JToggleButton>part("btnStart").getText();
	}

	private void hideAndActivate(ActionListener[] listeners, Object source, String command) throws Exception {
		assertFalse(onEdt(() -> {
			// A close request must only hide the window.
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			return window.isVisible();
		}));
		onEdt(() -> {
			// The listeners are called directly on the event thread with the same source and
			// command a real event would carry.
			for (ActionListener l : listeners) {
				l.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
			}
			return null;
		});
		waitUntil(() -> window.isShowing());
	}

	private void open() throws Exception {
		TipWindow.main(new String[] { "skipUpdate" });
		AtomicReference<TipWindow> opened = new AtomicReference<>();
		waitUntil(() -> {
			for (Frame f : Frame.getFrames()) {
				// Windows disposed earlier in the same test are not showing, so only the new one
				// is taken.
				if (f instanceof TipWindow && f.isShowing()) {
					opened.set((TipWindow) f);
				}
			}
			return opened.get() != null;
		});
		window = opened.get();
	}

	/** Stops a running count (as the start before noon leaves it), types the start and clicks Start. */
	private void start(int hour, int minute, boolean halfHourRule) throws Exception {
		stopCounting();
		onEdt(() -> {
			this.<JTextField>part("txtHour").setText(String.valueOf(hour));
			this.<JTextField>part("txtMinute").setText(String.valueOf(minute));
			this.<JCheckBox>part("chkAddAlg").setSelected(halfHourRule);
			this.<JToggleButton>part("btnStart").doClick();
			return null;
		});
	}

	/** Waits for the end label of a start at hour:minute today, and returns that end. */
	private long awaitEnd(int hour, int minute) throws Exception {
		// Calendar is lenient, so an hour past 23 rolls into the next day, and the label follows.
		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, hour + TipWindow.WORKHOUR);
		end.set(Calendar.MINUTE, minute);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		// The label must match exactly, seconds included.
		String label = "距 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end.getTime()) + " 还有";
		waitUntil(() -> text("labLast").equals(label));
		return end.getTimeInMillis();
	}

	private void stopCounting() throws Exception {
		onEdt(() -> {
			JToggleButton button = part("btnStart");
			// Clicking only a selected button stops a count and never starts one.
			if (button.isSelected()) {
				button.doClick();
			}
			return null;
		});
	}

	private Path record() {
		// The file is named by today's yyyyMMdd followed by tiptime.tmp.
		return tmp.resolve(new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())
				+ "tiptime.tmp");
	}

	private static String now() {
		Calendar now = Calendar.getInstance();
		// Hour and minute are not zero-padded, e.g. 9:05 gives "9-5", as the fields show them.
		return now.get(Calendar.HOUR_OF_DAY) + "-" + now.get(Calendar.MINUTE);
	}

	/** The fields show now (the minute of before, or the one after it); returns what they show. */
	private String assertShowsNow(String before) throws Exception {
		String shown = onEdt(() -> text("txtHour") + "-" + text("txtMinute"));
		// Either minute is accepted, in case the minute changed while the window opened.
		assertTrue(shown.equals(before) || shown.equals(now()), shown);
		return shown;
	}

	/** The fields show now and today's record holds them. */
	private void assertShowsAndRecordsNow(String before) throws Exception {
		assertEquals(assertShowsNow(before) + "-1", Files.readString(record()));
	}

	private String text(String name) throws Exception {
		Object part = part(name);
		// Only labels and text fields are expected here; any other type fails the cast.
		return part instanceof JLabel ? ((JLabel) part).getText() : ((JTextField) part).getText();
	}

	@SuppressWarnings("unchecked")
	private <T> T part(String name) throws Exception {
		// A renamed field in TipWindow makes this throw NoSuchFieldException.
		Field field = TipWindow.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(window);
	}

	private static <T> T onEdt(Callable<T> action) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		// invokeAndWait blocks until the action has run and must not be called from the event
		// thread; a thrown exception reaches the caller wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(action.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// The check is retried every 50 ms for up to 10 s and then fails the test.
		for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; Thread.sleep(50)) {
			if (onEdt(done)) {
				return;
			}
		}
		fail("timed out");
	}
}
