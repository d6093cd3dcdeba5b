/*
 * Shows a small window at the bottom right of the screen that counts down, to the millisecond,
 * from a typed start hour and minute to WORKHOUR hours later, with a tray icon and an optional
 * update check at launch. The constructor builds the layout first, because initAttrtube then fills
 * those fields from a per-day record file in the temp directory and starts the thread th. Pressing
 * Start sets baseCal and endCal and turns on isRefresh. From then on th wakes every
 * UI_REFRESH_TIME ms and hands label updates to the event thread through updateDisplay, until less
 * than 100 ms remain and it stops the toggle itself.
 */
package com.brasarix.letsgohome;

import com.brasarix.updater.AutoUpdateThread;

import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class TipWindow extends JFrame {
	class MyActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The tray icon, both tray menu items and the Start toggle share this one listener,
			// and each is told apart only by its action command.
			if (e.getActionCommand().equals("trayIcon")) {
				TipWindow.this.setVisible(true);
			} else if (e.getActionCommand().equals("exit")) {
				SystemTray.getSystemTray().remove(trayIcon);
				System.exit(0);
			} else if (e.getActionCommand().equals("show")) {
				TipWindow.this.setVisible(true);
			} else if (e.getActionCommand().equals("start")) {
				// The toggle has already changed state when this runs. Selected means a countdown
				// is starting; unselected means it is stopping, either because the user clicked it
				// or because th called doClick when time ran out.
				if (btnStart.isSelected()) {
					// The inputs are locked while running so that they keep matching endCal.
					txtHour.setEditable(false);
					txtMinute.setEditable(false);
					chkAddAlg.setEnabled(false);
					String hourStr = txtHour.getText();
					int hour = Integer.parseInt(hourStr);
					String minuteStr = txtMinute.getText();
					int min = Integer.parseInt(minuteStr);
					// Rounding example: a start of 9:20 becomes 9:30, 9:00 also becomes 9:30, and
					// 9:45 becomes 10:00.
					if (chkAddAlg.isSelected()) {
						if (min < 30) {
							min = 30;
						} else {
							hour++;
							min = 0;
						}
					}
					baseCal = Calendar.getInstance();
					baseCal.set(Calendar.HOUR_OF_DAY, hour);
					baseCal.set(Calendar.MINUTE, min);
					baseCal.set(Calendar.SECOND, 0);
					// endCal copies baseCal and adds WORKHOUR, so a start of 9:30 ends at 17:30.
					endCal = Calendar.getInstance();
					endCal.setTime(baseCal.getTime());
					endCal.add(Calendar.HOUR_OF_DAY, WORKHOUR);
					endCal.set(Calendar.SECOND, 0);
					// The counter is refreshed before isRefresh is set. Otherwise th could read a
					// stale value below 100, such as the initial 0, and end the countdown at once.
					updateCounter();
					isRefresh = true;
					showDialog = true;
					btnStart.setText(STOP);
					// Set the time
					String path = getTempDir();
					// The typed values are saved before rounding, so a reload restores what the
					// user entered, and rounding is applied again on the next Start.
					File file = getFile(baseCal, path);
					updateFileTime(Integer.parseInt(hourStr),
							Integer.parseInt(minuteStr), file);
				} else {
					txtHour.setEditable(true);
					txtMinute.setEditable(true);
					chkAddAlg.setEnabled(true);
					btnStart.setText(START);
					// Once isRefresh is cleared, th only sleeps, and the labels keep their last
					// values.
					isRefresh = false;
					showDialog = false;
				}
			}
		}
	}

	// 主窗口标题
	public static String APPLICATION_NAME = "下班倒计时";
	// 每天工作时间
	public static int WORKHOUR = 8;
	// 版本号，发布时均表示为8位年月日
	public static final String LAB_COPYRIGHT = "20121030";
	// UI刷新时间
	private static final int UI_REFRESH_TIME = 33;
	private static final String START = "Start";
	private static final String STOP = "Stop";
	// 托盘图标
	private static final String TRAY_ICON = "com/brasarix/letsgohome/timer_16.png";
	private static final long serialVersionUID = -7459630020591224110L;
	// 资源网址
	private static String resourcesURL = "http://updates.example/resources/";
	// 更新描述网址
	private static String updateInfoURL = "http://updates.example/countdownupdate.html";
	// 额外功能文字
	public static String[] BYWORD = { "下班不积极,脑子有问题。", "收拾东西，速速闪人。" };

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				TipWindow w = new TipWindow();
				w.setVisible(true);
			}
		});
		// 开启升级进程
		try {
			// The update check is skipped only when the first argument is exactly skipUpdate.
			// run() is called directly, so the check runs on the main thread while the window is
			// built on the event thread.
			if (args == null || args.length == 0
					|| !args[0].equals("skipUpdate")) {
				AutoUpdateThread at = new AutoUpdateThread(
						LAB_COPYRIGHT, resourcesURL, updateInfoURL);
				at.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * baseCal holds today's date with the start time after rounding; it is set only when Start is
	 * pressed.
	 */
	Calendar baseCal = null;
	private JToggleButton btnStart;
	private JCheckBox chkAddAlg;

	/**
	 * counter holds the milliseconds left until endCal and is recomputed by updateCounter; it goes
	 * negative once endCal has passed.
	 */
	long counter = 0;
	/**
	 * End point for the timer time
	 */
	private Calendar endCal = null;
	private MenuItem exitItem;
	/**
	 * Refresh label when require
	 */
	private volatile boolean isRefresh = false;
	private JLabel labSeconds;

	private JLabel labInfo;
	private JLabel labLast;
	private JLabel labTime;
	private MyActionListener listener = new MyActionListener();
	private JPanel mainPanel;
	private PopupMenu popup;
	/**
	 * sdf formats endCal for labLast, and filesdf gives the day stamp used in the record file
	 * name.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat filesdf = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Pop dialog when the count down finished
	 */
	private boolean showDialog = true;
	private MenuItem showItem;
	private SystemTray tray;

	private TrayIcon trayIcon;

	private JTextField txtHour;

	private JTextField txtMinute;

	private static Dimension dim;

	/**
	 * The order matters: initAttrtube reads components that initComponents creates, and it
	 * positions the window using the size set by pack().
	 */
	public TipWindow() {
		initComponents();
		initAttrtube();
		try {
			initTray();
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	/**
	 * th loops forever. It never touches Swing directly and only queues work for the event thread.
	 */
	Thread th = new Thread() {
		public void run() {
			while (true) {
				if (isRefresh) {
					updateDisplay(new Runnable() {
						public void run() {
							// Under 100 ms is treated as finished. For example, 80 ms left shows
							// the time-up text instead of 0.080.
							if (counter < 100) {
								labInfo.setText("时间到");
								if (showDialog) {
									// showDialog is cleared before anything else. Updates already
									// queued before the stop take effect then reach this branch
									// but cannot open a second dialog.
									showDialog = false;
									// doClick runs the stop branch of the listener right away on
									// this thread, which clears isRefresh and unlocks the inputs.
									btnStart.doClick();
									JOptionPane.showMessageDialog(null,
											BYWORD[1]);
								}
								return;
							} else if (counter >= 0) {
								updateCounter();
								String sTime = null;
								String sec = null;
								String msec = null;
								// Padding guarantees at least four digits, so the split always
								// leaves a seconds part. For example, 850 becomes 0850 and shows
								// as 0.850, and 12345 shows as 12.345.
								if (counter < 1000) {
									sTime = "0" + counter;
								} else {
									sTime = String.valueOf(counter);
								}
								sec = sTime.subSequence(0,
										(sTime.length() - 3)).toString();
								msec = sTime
										.substring(sTime.length() - 3);
								labInfo.setText(sec + "." + msec);
								labLast.setText("距 "
										+ sdf.format(endCal.getTime()) + " 还有");
							}
							repaint();
						}
					});
				}
				try {
					// A 33 ms sleep gives roughly 30 label updates per second.
					Thread.sleep(UI_REFRESH_TIME);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	};

	private void initAttrtube() {
		/**
		 * 周几
		 */
		Calendar nowCal = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so after subtracting 1, the values 0 and 6
		// are Sunday and Saturday.
		int week = nowCal.get(Calendar.DAY_OF_WEEK) - 1;
		if (week == 0 || week == 6) {
			Object[] options = { "恩", "哥要加班！" };
			int m = JOptionPane.showOptionDialog(null,
					"今天似乎是周末，需要关闭计时么？", "周日提醒",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// YES_OPTION matches the first entry of options, which ends the program.
			if (m == JOptionPane.YES_OPTION) {
				System.exit(0);
			}
		}
		int nowHour = nowCal.get(Calendar.HOUR_OF_DAY);
		int nowMin = nowCal.get(Calendar.MINUTE);

		String path = getTempDir();
		// Each day has its own record file in the temp directory, named by the eight-digit day
		// stamp followed by tiptime.tmp.
		File file = getFile(nowCal, path);
		// On the first launch of the day, the record is created with the current time as the
		// start.
		if (!file.exists()) {
			createFileTime(nowCal, file);
			txtHour.setText(String.valueOf(nowHour));
			txtMinute.setText(String.valueOf(nowMin));
		} else {
			Object[] options = { "恩,加载今天最早的记录.", "不要加载,重新计时." };
			int m = JOptionPane.showOptionDialog(null,
					"今天似乎开启过计时器，需要加载今天最早的记录么？", "加载提醒",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (m == JOptionPane.YES_OPTION) {
				// The current time and the current checkbox state serve as defaults if the record
				// cannot be read.
				String[] time = getFileTime(file, new String[] {
						String.valueOf(nowHour), String.valueOf(nowMin),
						getAddAlgStatus() });
				txtHour.setText(time[0]);
				txtMinute.setText(time[1]);
				// The third field is the rounding flag written by getAddAlgStatus: 1 means
				// checked.
				if (time[2].equals("1")) {
					chkAddAlg.setSelected(true);
				} else {
					chkAddAlg.setSelected(false);
				}
			} else {
				// Declining overwrites today's record with the current time and the current
				// checkbox state.
				updateFileTime(nowCal.get(Calendar.HOUR_OF_DAY),
						nowCal.get(Calendar.MINUTE), file);
				txtHour.setText(String.valueOf(nowHour));
				txtMinute.setText(String.valueOf(nowMin));
			}
		}
		setTitle(APPLICATION_NAME + " - " + LAB_COPYRIGHT);
		mainPanel.setBackground(Color.WHITE);
		// Make the dialog right-bottom
		dim = Toolkit.getDefaultToolkit().getScreenSize();
		// The window is placed 3 px from the right edge and 50 px from the bottom of the screen,
		// using the size already set by pack().
		int x = (int) (dim.getWidth() - this.getWidth() - 3);
		int y = (int) (dim.getHeight() - this.getHeight() - 50);
		// Set as right bottom position fixed.
		setLocation(x, y);

		// Add action listener
		btnStart.setActionCommand("start");
		btnStart.addActionListener(listener);

		// The thread starts here, once per window, before any auto-start, so the countdown can
		// show as soon as isRefresh turns on.
		th.start();

		// Before noon, Start is clicked automatically with whatever values the fields now hold.
		if (nowHour < 12) {
			btnStart.doClick();
			isRefresh = true;
		}
	}

	private String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	private File getFile(Calendar nowCal, String path) {
		return new File(path, filesdf.format(nowCal.getTime())
				+ "tiptime.tmp");
	}

	/**
	 * Returns the three parts of the saved record, or the given defaults if the file cannot be
	 * read or is empty. The caller reads index 2, so the defaults must hold three values.
	 */
	private String[] getFileTime(File file, String[] defaults) {
		String[] time = null;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line = in.readLine();
			// A line such as 9-20-1 splits into hour, minute and rounding flag.
			time = line == null ? defaults : line.split("-");
		} catch (IOException e) {
			time = defaults;
		}
		return time;
	}

	private void createFileTime(Calendar nowCal, File file) {
		try {
			// A failure here is only printed; the write below still tries to create the file.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		updateFileTime(nowCal.get(Calendar.HOUR_OF_DAY),
				nowCal.get(Calendar.MINUTE), file);
	}

	private void updateFileTime(int nowHour, int nowMin, File file) {
		// FileWriter replaces the whole file, so the record always holds a single line with no
		// newline.
		try (FileWriter fw = new FileWriter(file)) {
			String addAlg = getAddAlgStatus();
			// The line is written as hour-minute-flag, for example 9-20-1.
			fw.write(nowHour + "-" + nowMin + "-" + addAlg);
			fw.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns 1 when the rounding checkbox is checked and 0 otherwise, matching the third field
	 * that initAttrtube reads back.
	 */
	private String getAddAlgStatus() {
		String addAlg = "1";
		if (!chkAddAlg.isSelected()) {
			addAlg = "0";
		}
		return addAlg;
	}

	/**
	 * Builds the window's components and layout.
	 */
	private void initComponents() {

		mainPanel = new JPanel();
		btnStart = new JToggleButton();
		txtHour = new JTextField();
		txtMinute = new JTextField();
		labTime = new JLabel();
		labInfo = new JLabel();
		labSeconds = new JLabel();
		chkAddAlg = new JCheckBox();
		labLast = new JLabel();

		// The UTILITY window type gives a small tool-style frame.
		setType(Window.Type.UTILITY);
		// CardLayout holds a single card, mainPanel, which therefore fills the content pane.
		getContentPane().setLayout(new CardLayout());

		mainPanel.setBackground(new Color(229, 229, 229));

		btnStart.setText(START);

		// These defaults are always replaced by initAttrtube before the window is shown.
		txtHour.setText("9");

		txtMinute.setText("20");

		labTime.setText("Start:");

		labInfo.setFont(new Font("宋体", Font.PLAIN, 48));
		labInfo.setForeground(new Color(164, 180, 255));
		labInfo.setHorizontalAlignment(SwingConstants.RIGHT);
		labInfo.setText("0.000");
		labInfo.setVerticalAlignment(SwingConstants.TOP);
		labInfo.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		labInfo.setFocusable(false);
		labInfo.setHorizontalTextPosition(SwingConstants.RIGHT);
		labInfo.setRequestFocusEnabled(false);
		labInfo.setVerticalTextPosition(SwingConstants.TOP);

		labSeconds.setText("Seconds");

		chkAddAlg.setSelected(true);
		chkAddAlg.setText("整点算法");

		labLast.setText(" ");

		GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
		mainPanel.setLayout(mainPanelLayout);
		mainPanelLayout.setHorizontalGroup(mainPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						mainPanelLayout
								.createSequentialGroup()
								.addGap(2, 10, Short.MAX_VALUE)
								.addGroup(
										mainPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.LEADING)
												.addGroup(
														GroupLayout.Alignment.TRAILING,
														mainPanelLayout
																.createSequentialGroup()
																.addComponent(
																		labInfo)
																.addGap(18, 18,
																		18)
																.addComponent(
																		labSeconds)
																.addContainerGap())
												.addGroup(
														GroupLayout.Alignment.TRAILING,
														mainPanelLayout
																.createSequentialGroup()
																.addComponent(
																		labTime)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		txtHour,
																		GroupLayout.PREFERRED_SIZE,
																		26,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		txtMinute,
																		GroupLayout.PREFERRED_SIZE,
																		27,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		chkAddAlg,
																		GroupLayout.PREFERRED_SIZE,
																		85,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(
																		btnStart,
																		GroupLayout.PREFERRED_SIZE,
																		94,
																		GroupLayout.PREFERRED_SIZE)
																.addGap(8, 8, 8))))
				.addGroup(
						mainPanelLayout.createSequentialGroup()
								.addContainerGap().addComponent(labLast)
								.addGap(0, 0, Short.MAX_VALUE)));
		mainPanelLayout
				.setVerticalGroup(mainPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								mainPanelLayout
										.createSequentialGroup()
										.addGroup(
												mainPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(labTime)
														.addComponent(txtHour,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																txtMinute,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(chkAddAlg)
														.addComponent(btnStart))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												mainPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addGroup(
																mainPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				labLast)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				labInfo))
														.addComponent(labSeconds))
										.addContainerGap(GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));

		// The card name only registers the panel with CardLayout; nothing switches cards.
		getContentPane().add(mainPanel, "card2");

		// pack() fixes the window size that initAttrtube later uses to place the window.
		pack();
	}

	private void initTray() throws AWTException {
		// Without tray support, trayIcon stays null and no menu is created, so the show and exit
		// commands never fire.
		if (SystemTray.isSupported()) {
			tray = SystemTray.getSystemTray();

			// The icon is loaded from the classpath through this class's loader.
			Image image = Toolkit.getDefaultToolkit().getImage(
					getClass().getClassLoader().getResource(TRAY_ICON));
			popup = new PopupMenu();

			showItem = new MenuItem("Show");
			showItem.setActionCommand("show");
			showItem.addActionListener(listener);
			exitItem = new MenuItem("Exit");
			exitItem.setActionCommand("exit");
			exitItem.addActionListener(listener);

			popup.add(showItem);
			popup.addSeparator();
			popup.add(exitItem);
			trayIcon = new TrayIcon(image, APPLICATION_NAME, popup);
			tray.add(trayIcon);
			/**
			 * 托盘事件监听
			 */
			trayIcon.setActionCommand("trayIcon");
			// The tray icon's own action event shows the window again, just like the Show item.
			trayIcon.addActionListener(listener);
		}
	}

	/**
	 * Does nothing until Start has set endCal, so counter keeps its old value until then.
	 */
	private void updateCounter() {
		if (endCal != null) {
			counter = endCal.getTimeInMillis() - System.currentTimeMillis();
		}
	}

	/**
	 * Runs the action at once when already on the event thread, and otherwise queues it there, so
	 * Swing labels are only changed on that thread.
	 */
	private void updateDisplay(Runnable action) {
		if (EventQueue.isDispatchThread()) {
			action.run();
		} else {
			SwingUtilities.invokeLater(action);
		}
	}
}
