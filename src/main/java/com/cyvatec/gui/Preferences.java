/*
 * Presents a tabbed, fixed-size preferences window whose widgets mirror entries in the shared
 * Properties object returned by PrefsMonitor.getPrefs(). The constructor builds the widgets in
 * jbInit; loadPrefs then fills in missing keys through setDefaults and copies each value into its
 * widget. setPrefs copies widget state back into that same object. Closing, daemon install or
 * removal, and registration each call setPrefs before sending a "saveSettings" command through
 * Common.doCommandNow. The daemon buttons follow the static CommandProcessor.daemonMessage text,
 * which the install and remove handlers rewrite themselves.
 */
package com.cyvatec.gui;

import com.cyvatec.Common;
import com.cyvatec.Mailer;
import com.cyvatec.remote.CommandProcessor;
import com.cyvatec.sync.PrefsMonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class Preferences extends JFrame {

	/**
	 * Owner window, used by the constructor to place this frame relative to it, so it must not be
	 * null.
	 */
	SyncsWindow syncs = null;
	private JPanel serviceDaemonPanel = new JPanel();
	private JCheckBox minimizeToSysTray_cb = new JCheckBox();
	private JCheckBox startMinimized_cb = new JCheckBox();
	private JCheckBox startWhenILogin_cb = new JCheckBox();
	private JLabel jLabel1 = new JLabel();
	private JButton installServiceDaemonButton = new JButton();
	private JButton removeServiceDaemonButton = new JButton();
	private JLabel jLabel3 = new JLabel();
	private JTabbedPane prefTabs = new JTabbedPane();
	private JPanel smtpPanel = new JPanel();
	private JPanel daemonServicePanel = new JPanel();
	private JPanel settingsPanel = new JPanel();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JLabel jLabel2 = new JLabel();
	private JTextField smtpServerText = new JTextField();
	private JLabel jLabel4 = new JLabel();
	private JTextField smtpUsernameText = new JTextField();
	private JLabel jLabel5 = new JLabel();
	private JPasswordField smtpPasswordText = new JPasswordField();
	private JLabel jLabel6 = new JLabel();
	private JPanel LogPanel = new JPanel();
	private JTextField debugLevelText = new JTextField();
	private JLabel jLabel7 = new JLabel();
	private JCheckBox logDisk_cb = new JCheckBox();
	private JTextField logNameText = new JTextField();
	private JLabel jLabel8 = new JLabel();
	private JCheckBox checkForUpdates_cb = new JCheckBox();
	private JCheckBox smtpSsl_cb = new JCheckBox();
	private JButton testEmailSettingsButton = new JButton();
	private JPanel RegistrationPanel = new JPanel();
	private JTextField registrationNameText = new JTextField();
	private JLabel jLabel10 = new JLabel();
	private JTextField registrationEmailText = new JTextField();
	private JLabel jLabel11 = new JLabel();
	private JButton registrationButton = new JButton();
	private JTextField registrationGroupText = new JTextField();
	private JLabel jLabel12 = new JLabel();
	private JLabel jLabel9 = new JLabel();
	private JPasswordField pass1 = new JPasswordField();
	private JLabel jLabel13 = new JLabel();
	private JPasswordField pass2 = new JPasswordField();
	/**
	 * Unlike most widgets these two are created inside jbInit, so they stay null until jbInit has
	 * run; loadPrefs and setPrefs both dereference them.
	 */
	private JTextField logMaxSize;
	private JTextField logMaxKeep;
	/**
	 * Each box maps to one parenthesised token in the "logItems" preference: "(LIST)" or
	 * "(LIST_ITEM)".
	 */
	JCheckBox chckbxList = new JCheckBox("LIST");
	JCheckBox chckbxListitem = new JCheckBox("LIST_ITEM");
	JCheckBox ramlists = new JCheckBox();

	public Preferences(SyncsWindow syncs) {
		super();
		this.syncs = syncs;

		// Order matters: jbInit must create logMaxSize and logMaxKeep before loadPrefs writes into
		// them. An exception from jbInit is only printed, and construction continues with whatever
		// widgets were built.
		this.setupMenuBar();
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadPrefs();

		// Offsets the frame 40 pixels right and 60 pixels down from the owner window's top-left
		// corner, so it does not cover that window exactly.
		this.setLocation((int)syncs.getLocation().getX() + 40, (int)syncs.getLocation().getY() + 60);
		setVisible(true);
		
		serviceDaemonPanel.grabFocus();
	}

	public void setupMenuBar() {
		MenuBar mbar = new MenuBar();
		Menu menu = new Menu(LOC.G("File"));
		MenuItem item = new MenuItem(LOC.G("Close"));
		// With false the shortcut uses the platform's plain menu modifier, so it fires on Cmd-W or
		// Ctrl-W without Shift.
		item.setShortcut(new MenuShortcut(KeyEvent.VK_W, false));
		item.addActionListener(new ActionListener() {
			// Passes a null event; thisWindowClosing never reads its argument, so menu Close and
			// the window close run the same save-and-dispose path.
			public void actionPerformed(ActionEvent e) { thisWindowClosing(null); }
		});
		menu.add(item);
		mbar.add(menu);

		this.setMenuBar(mbar);

	}

	private void jbInit() throws Exception {
		// Swing itself neither hides nor disposes the frame on close; that is left to the window
		// listeners added here and below.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new PreferencesWindowAdapter(this));
		minimizeToSysTray_cb.setOpaque(false);
		minimizeToSysTray_cb.setText("Minimize to Window's System Tray");
		minimizeToSysTray_cb.setBounds(new Rectangle(5, 74, 317, 22));
		minimizeToSysTray_cb.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				minimizeToSysTray_cb_actionPerformed(e);
			}
		});
		this.setResizable(false);
		this.setSize(new Dimension(600, 315));
		this.addWindowListener(new PreferencesWindowAdapter(this));
		this.getContentPane().setLayout(borderLayout1);
		this.setTitle(System.getProperty("appname", "CyvaTec") +
				" Preferences");
		// Starts disabled; loadPrefs and minimizeToSysTray_cb_actionPerformed enable it only while
		// the tray option is selected.
		startMinimized_cb.setEnabled(false);
		startMinimized_cb.setOpaque(false);
		startMinimized_cb.setText("Start Minimized");
		startMinimized_cb.setBounds(new Rectangle(28, 97, 151, 22));
		startWhenILogin_cb.setOpaque(false);
		startWhenILogin_cb.setText("Start " + System.getProperty("appname", "CyvaTec") + " GUI When I Login");
		startWhenILogin_cb.setBounds(new Rectangle(5, 7, 259, 22));
		startWhenILogin_cb.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startWhenILogin_cb_actionPerformed(e);
			}
		});
		jLabel1.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel1.setText("<html><body>This will add " + System.getProperty("appname", "CyvaTec") +
				" to your startup items.  This is different than the service / daemon option.</body></html>");
		jLabel1.setBounds(new Rectangle(28, 31, 295, 35));
		installServiceDaemonButton.setBounds(new Rectangle(14, 11, 113, 32));
		installServiceDaemonButton.setEnabled(true);
		installServiceDaemonButton.setOpaque(false);
		installServiceDaemonButton.setText("Install");
		installServiceDaemonButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				installServiceDaemonButton_actionPerformed(e);
			}
		});
		removeServiceDaemonButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeServiceDaemonButton_actionPerformed(e);
			}
		});
		removeServiceDaemonButton.setText("Uninstall");
		removeServiceDaemonButton.setBounds(new Rectangle(177, 11, 113, 32));
		removeServiceDaemonButton.setEnabled(true);
		removeServiceDaemonButton.setOpaque(false);
		// daemonServicePanel keeps the default layout, which sizes this child from its preferred
		// size. Inside, the layout is null, so every child needs explicit bounds.
		serviceDaemonPanel.setPreferredSize(new Dimension(305, 150));
		serviceDaemonPanel.setLayout(null);
		jLabel3.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel3.setText("<html><body>Installing the startup service / daemon will mean " +
				System.getProperty("appname", "CyvaTec") + " will always be running.  You may open and close the GUI whenever " + 
				"you like withou affecting the service / daemon process.  The synchronizations " + "part of " +
				System.getProperty("appname", "CyvaTec") + " will be running as soon as your computer boots " + "up, even before you login.</body></html>");
		jLabel3.setVerticalAlignment(SwingConstants.TOP);
		jLabel3.setVerticalTextPosition(SwingConstants.TOP);
		jLabel3.setBounds(new Rectangle(3, 50, 302, 97));
		settingsPanel.setLayout(null);
		smtpPanel.setLayout(null);
		jLabel2.setText("SMTP Server:");
		jLabel2.setBounds(new Rectangle(12, 26, 127, 16));
		smtpServerText.setBounds(new Rectangle(151, 23, 272, 22));
		jLabel4.setBounds(new Rectangle(12, 59, 127, 16));
		jLabel4.setText("SMTP Username:");
		smtpUsernameText.setBounds(new Rectangle(151, 56, 163, 22));
		jLabel5.setBounds(new Rectangle(12, 92, 127, 16));
		jLabel5.setText("SMTP Password:");
		smtpPasswordText.setBounds(new Rectangle(151, 89, 163, 22));
		jLabel6.setText("<html><body>SMTP server settings are used when you have a scheduled synchronization set to notify you.  Each synchronization lets you customize how and when you want to be notified about the status of the synchronization.<br>This includes when a synchronization fails, or just the log of what files were copied.  All synchronizations will use these SMTP settings to send their emails.</body></html>");
		jLabel6.setBounds(new Rectangle(11, 126, 561, 122));
		LogPanel.setLayout(null);
		// Placeholder only; loadPrefs overwrites it with the saved "debugLevel" or its "0"
		// default.
		debugLevelText.setText("0");
		debugLevelText.setBounds(new Rectangle(136, 18, 30, 22));
		jLabel7.setText("Log Debug Level :");
		jLabel7.setBounds(new Rectangle(7, 21, 127, 16));
		logDisk_cb.setSelected(true);
		logDisk_cb.setText("Write Log to Disk");
		logDisk_cb.setBounds(new Rectangle(7, 60, 148, 22));
		jLabel8.setText("Log File :");
		jLabel8.setBounds(new Rectangle(34, 96, 100, 16));
		checkForUpdates_cb.setBounds(new Rectangle(5, 130, 259, 22));
		checkForUpdates_cb.setText("Check for Updates at Startup");
		checkForUpdates_cb.setOpaque(false);
		checkForUpdates_cb.setSelected(true);
		smtpSsl_cb.setText("SSL");
		smtpSsl_cb.setBounds(new Rectangle(444, 23, 100, 22));
		testEmailSettingsButton.setBounds(new Rectangle(433, 79, 140, 32));
		testEmailSettingsButton.setText("Test Settings");
		testEmailSettingsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testEmailSettingsButton_actionPerformed(e);
			}
		});
		RegistrationPanel.setLayout(null);
		registrationNameText.setBounds(new Rectangle(154, 10, 284, 22));
		jLabel10.setText("Name:");
		jLabel10.setBounds(new Rectangle(91, 13, 53, 16));
		registrationEmailText.setBounds(new Rectangle(154, 37, 284, 22));
		jLabel11.setBounds(new Rectangle(91, 40, 53, 16));
		jLabel11.setText("Email:");
		registrationButton.setBounds(new Rectangle(182, 65, 223, 31));
		registrationButton.setText("Enter Registration Code");
		registrationButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				registrationButton_actionPerformed(e);
			}
		});
		registrationGroupText.setBounds(new Rectangle(154, 106, 84, 22));
		// Display-only field; loadPrefs fills it, and setPrefs never reads it back.
		registrationGroupText.setEnabled(false);
		jLabel12.setBounds(new Rectangle(64, 109, 80, 16));
		jLabel12.setText("Unique ID:");
		jLabel9.setText("Password protect " + System.getProperty("appname", "CyvaTec") + ":");
		jLabel9.setBounds(new Rectangle(5, 165, 193, 16));
		pass1.setBounds(new Rectangle(223, 159, 134, 28));
		jLabel13.setBounds(new Rectangle(5, 191, 162, 16));
		jLabel13.setText("Confirm password:");
		pass2.setBounds(new Rectangle(223, 185, 134, 28));

		serviceDaemonPanel.add(jLabel3, null);
		serviceDaemonPanel.add(removeServiceDaemonButton, null);
		serviceDaemonPanel.add(installServiceDaemonButton, null);
		settingsPanel.add(startWhenILogin_cb, null);
		settingsPanel.add(jLabel1, null);
		settingsPanel.add(minimizeToSysTray_cb, null);
		settingsPanel.add(startMinimized_cb, null);
		daemonServicePanel.add(serviceDaemonPanel,null);
		// Tabs are indexed in insertion order, so index 0, selected at the end of jbInit, is the
		// Settings tab.
		prefTabs.add(settingsPanel, "Settings");
		prefTabs.add(daemonServicePanel, "Startup Service / Daemon");
		prefTabs.add(smtpPanel, "Email Setup");
		prefTabs.add(LogPanel, "Logging");
		prefTabs.add(RegistrationPanel, "Registration");
		RegistrationPanel.add(registrationNameText, null);
		RegistrationPanel.add(jLabel10, null);
		RegistrationPanel.add(registrationEmailText, null);
		RegistrationPanel.add(jLabel11, null);
		RegistrationPanel.add(registrationButton, null);
		RegistrationPanel.add(registrationGroupText, null);
		RegistrationPanel.add(jLabel12, null);

		smtpPanel.add(jLabel2, null);
		getContentPane().add(prefTabs, BorderLayout.CENTER);
		smtpPanel.add(jLabel4, null);
		smtpPanel.add(smtpUsernameText, null);
		smtpPanel.add(smtpServerText, null);
		smtpPanel.add(jLabel5, null);
		smtpPanel.add(smtpPasswordText, null);
		smtpPanel.add(jLabel6, null);
		smtpPanel.add(smtpSsl_cb, null);
		smtpPanel.add(testEmailSettingsButton, null);
		LogPanel.add(debugLevelText, null);
		LogPanel.add(jLabel7, null);
		
		
		chckbxList.setBounds(178, 17, 87, 23);
		LogPanel.add(chckbxList);
		
		chckbxListitem.setBounds(277, 17, 123, 23);
		LogPanel.add(chckbxListitem);
		LogPanel.add(logDisk_cb, null);
		LogPanel.add(jLabel8, null);
		logNameText.setText(System.getProperty("appname", "CyvaTec") +
				".log");
		logNameText.setBounds(new Rectangle(136, 93, 349, 22));
		LogPanel.add(logNameText, null);
		
		JLabel lblMaxSizemb = new JLabel("Max Size (MB):");
		lblMaxSizemb.setBounds(30, 128, 100, 16);
		LogPanel.add(lblMaxSizemb);
		
		logMaxSize = new JTextField();
		logMaxSize.setBounds(136, 127, 89, 22);
		LogPanel.add(logMaxSize);
		logMaxSize.setColumns(10);
		
		JLabel lblMaxOldLogs = new JLabel("Max old logs to keep:");
		lblMaxOldLogs.setBounds(237, 128, 163, 16);
		LogPanel.add(lblMaxOldLogs);
		
		logMaxKeep = new JTextField();
		logMaxKeep.setColumns(10);
		logMaxKeep.setBounds(399, 125, 89, 22);
		LogPanel.add(logMaxKeep);
		ramlists.setToolTipText("For large dir listings (over 50,000 or so), do not use RAM or " + System.getProperty("appname", "CyvaTec") + " will run out of memory.");
		ramlists.setText("Do File List Comparisons in RAM");
		ramlists.setBounds(new Rectangle(7, 60, 148, 22));
		ramlists.setBounds(7, 161, 278, 22);
		LogPanel.add(ramlists);		
		
		settingsPanel.add(checkForUpdates_cb, null);
		settingsPanel.add(jLabel9, null);
		settingsPanel.add(pass1, null);
		settingsPanel.add(jLabel13, null);
		settingsPanel.add(pass2, null);
		prefTabs.setSelectedIndex(0);

	}

	/**
	 * Saves first, then releases the window. Clearing the static SyncsWindow.preferences reference
	 * lets a later request open a fresh Preferences window.
	 */
	void thisWindowClosing(WindowEvent e) {
		setPrefs();
		
		// Sends the whole shared Properties object, not just this window's keys, so any other
		// entries in it go out as well.
		Common.doCommandNow("saveSettings", "send",PrefsMonitor.getPrefs());
		SyncsWindow.preferences = null;
		this.dispose();
	}

	/**
	 * Writes into the live shared object rather than a copy, so the new values are visible to
	 * every other reader of PrefsMonitor.getPrefs() at once, even before any save is sent.
	 */
	public void setPrefs() {
		Properties prefs = PrefsMonitor.getPrefs();
		prefs.put("minimizeToSysTray",minimizeToSysTray_cb.isSelected() + "");
		prefs.put("startMinimized",startMinimized_cb.isSelected() + "");
		prefs.put("startWhenILogin",startWhenILogin_cb.isSelected() + "");
		prefs.put("smtpServer",smtpServerText.getText());
		prefs.put("smtpUsername",smtpUsernameText.getText());
		prefs.put("smtpPassword",new String(smtpPasswordText.getPassword()));

		prefs.put("debugLevel",debugLevelText.getText());
		
		
		// Builds a concatenated token string. Both boxes on gives "(LIST)(LIST_ITEM)", only the
		// second gives "(LIST_ITEM)", and neither gives an empty string.
		String logItems = chckbxList.isSelected() ? "(LIST)" : "";
		logItems += chckbxListitem.isSelected() ? "(LIST_ITEM)" : "";
		prefs.put("logItems", logItems);

		prefs.put("logDisk",logDisk_cb.isSelected() + "");
		prefs.put("ramlists",ramlists.isSelected() + "");
		prefs.put("logName",logNameText.getText());
		prefs.put("logMaxSize",logMaxSize.getText());
		prefs.put("logMaxKeep",logMaxKeep.getText());
		
		prefs.put("checkForUpdates",checkForUpdates_cb.isSelected() + "");

		prefs.put("smtpSsl",smtpSsl_cb.isSelected() + "");

		prefs.put("registrationName",registrationNameText.getText());
		prefs.put("registrationEmail",registrationEmailText.getText());

		// loadPrefs places the stored "p7d" text in both fields, so an untouched form compares
		// equal to it and no new hash is made. Typing "abc" into both fields stores
		// Common.hashPass("abc", null). Clearing both stores an empty string. If the two fields
		// differ, "p7d" is left unchanged and no message is shown.
		String pass1Str = new String(pass1.getPassword());
		String pass2Str = new String(pass2.getPassword());
		// kept as a salted hash; the fields hold the stored hash until another password is typed
		if (pass1Str.equals(pass2Str) && !pass1Str.equals(prefs.getProperty("p7d", ""))) {
			try {
				// If hashing throws, the error is logged at level 0 and the previous "p7d" value
				// stays in place.
				prefs.put("p7d", pass1Str.equals("") ? "" : Common.hashPass(pass1Str, null));
			} catch (Exception e) {
				Common.debug(0, e);
			}
		}
	}

	public void loadPrefs() {

		// These two tray options appear only when Common.machine_is_windows() is true; elsewhere
		// they are hidden but still read and saved.
		minimizeToSysTray_cb.setVisible(Common.machine_is_windows());
		startMinimized_cb.setVisible(Common.machine_is_windows());

		Properties prefs = PrefsMonitor.getPrefs();
		// Runs before any read so every key below exists; the fallback in each getProperty call
		// repeats the same default.
		this.setDefaults();
		minimizeToSysTray_cb.setSelected(prefs.getProperty("minimizeToSysTray","false").equals("true"));
		startMinimized_cb.setSelected(prefs.getProperty("startMinimized","false").equals("true"));
		startWhenILogin_cb.setSelected(prefs.getProperty("startWhenILogin","false").equals("true"));
		smtpServerText.setText(prefs.getProperty("smtpServer",""));
		smtpUsernameText.setText(prefs.getProperty("smtpUsername",""));
		smtpPasswordText.setText(prefs.getProperty("smtpPassword",""));

		// Keeps the enabled state in step with the loaded tray value, matching what
		// minimizeToSysTray_cb_actionPerformed does on a click.
		startMinimized_cb.setEnabled(minimizeToSysTray_cb.isSelected());

		logDisk_cb.setSelected(prefs.getProperty("logDisk","true").equals("true"));
		ramlists.setSelected(prefs.getProperty("ramlists","true").equals("true"));
		logNameText.setText(prefs.getProperty("logName",System.getProperty("appname", "CyvaTec")+".log"));
		logMaxSize.setText(prefs.getProperty("logMaxSize","100"));
		logMaxKeep.setText(prefs.getProperty("logMaxKeep","1"));
		debugLevelText.setText(prefs.getProperty("debugLevel","0"));

		// The parentheses keep the two tokens distinct. "(LIST_ITEM)" does not contain "(LIST)",
		// because the ")" must directly follow "LIST". So a saved value of "(LIST_ITEM)" ticks
		// only the second box.
		chckbxList.setSelected(prefs.getProperty("logItems","(LIST)(LIST_ITEM)").indexOf("(LIST)") >= 0);
		chckbxListitem.setSelected(prefs.getProperty("logItems","(LIST)(LIST_ITEM)").indexOf("(LIST_ITEM)") >= 0);
		
		checkForUpdates_cb.setSelected(prefs.getProperty("checkForUpdates","true").equals("true"));
		smtpSsl_cb.setSelected(prefs.getProperty("smtpSsl","true").equals("true"));
		registrationNameText.setText(prefs.getProperty("registrationName",""));
		registrationEmailText.setText(prefs.getProperty("registrationEmail",""));
		pass1.setText("");
		pass2.setText("");
		// A non-empty "p7d" that starts with "pbkdf2:" is shown as stored. Any other value is
		// passed through Common.decode64 before being shown. Either way, the same text goes into
		// both fields so setPrefs sees them as matching.
		if (!prefs.getProperty("p7d","").equals("")) {
			String shown = prefs.getProperty("p7d","").startsWith("pbkdf2:") ? prefs.getProperty("p7d","") : new String(Common.decode64(prefs.getProperty("p7d","")));
			pass1.setText(shown);
			pass2.setText(shown);
		}

		// This is a unique number based on the
		// computer's MAC address
		try {
			// Uses the first entry from Common.getMACs(); if that lookup or the hash throws, the
			// error is logged at level 1 and the field keeps its previous text.
			registrationGroupText.setText(Common.getMD5(Common.getMACs().elementAt(0).toString()));
		} catch (Exception e) {
			Common.debug(1, e);
		}

		updateDaemonButtons();

	}

	/**
	 * Exactly one of the two buttons is enabled at any time, since the two conditions are
	 * complements of the same indexOf test.
	 */
	public void updateDaemonButtons() {

		// If the daemon is running, then disable the install button.
		installServiceDaemonButton.setEnabled(CommandProcessor.daemonMessage.indexOf("Connected") < 0);
		removeServiceDaemonButton.setEnabled(CommandProcessor.daemonMessage.indexOf("Connected") >= 0);

	}

	/**
	 * Static so it can run without a window, but it still mutates the shared Properties in place.
	 * For example, if the saved settings hold only debugLevel=3, afterwards debugLevel is still
	 * "3" and logMaxSize is "100".
	 */
	public static void setDefaults() {

		Properties prefsReal = PrefsMonitor.getPrefs();

		Properties prefs = new Properties();
		prefs.put("minimizeToSysTray","false");
		prefs.put("startMinimized","false");
		prefs.put("startWhenILogin","false");
		prefs.put("smtpServer","");
		prefs.put("smtpUsername","");
		prefs.put("smtpPassword","");

		prefs.put("debugLevel","0");
		prefs.put("logItems","(LIST)(LIST_ITEM)");
		prefs.put("logDisk","true");
		prefs.put("ramlists","true");
		prefs.put("logName",System.getProperty("appname", "CyvaTec")+".log");
		prefs.put("logMaxSize","100");
		prefs.put("logMaxKeep","1");
		
		prefs.put("checkForUpdates","true");

		prefs.put("smtpSsl","true");

		prefs.put("registrationName","");
		prefs.put("registrationEmail","");

		prefs.put("p7d",Common.encode64("".getBytes()));

		// Saved values win over the defaults; the defaults only
		// fill in keys that are missing from the saved settings.
		prefs.putAll(prefsReal);
		prefsReal.putAll(prefs);
	}

	/**
	 * Clearing the tray option also clears and disables "Start Minimized", so that option can only
	 * be saved as true while the tray option is on.
	 */
	void minimizeToSysTray_cb_actionPerformed(ActionEvent e) {
		startMinimized_cb.setEnabled(minimizeToSysTray_cb.isSelected());
		if (!minimizeToSysTray_cb.isSelected())
			startMinimized_cb.setSelected(false);
	}

	/**
	 * If installing the startup shortcut fails, the box is unticked again and the exception text
	 * is shown. If removal fails, the error is only logged and the box stays unticked.
	 */
	void startWhenILogin_cb_actionPerformed(ActionEvent e) {

		if (startWhenILogin_cb.isSelected()) {
			try {
				Common.installStartupShortcut();
			} catch (Exception ee) {
				Common.debug(1, ee);
				startWhenILogin_cb.setSelected(false);
				JOptionPane.showMessageDialog(null, ee.toString());
			}
		} else {
			try {
				Common.removeStartupShortcut();
			} catch (Exception ee) {
				Common.debug(1, ee);
			}
		}

	}

	void installServiceDaemonButton_actionPerformed(ActionEvent e) {
		try {

			// Unregistered users get a message and nothing else happens, including no save.
			if (!PrefsMonitor.isRegistered()) {
				JOptionPane.showMessageDialog(null,"Only available to registered users.");
				return;
			}

			boolean quitOK = (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(null,LOC.G("Any running syncs will be stopped.\r\n\r\nClick OK to install now."),LOC.G("Install?"),JOptionPane.OK_CANCEL_OPTION));

			if (quitOK) {

				// Set before installing so that updateDaemonButtons at the end sees "Connected",
				// disabling Install and enabling Uninstall.
				CommandProcessor.daemonMessage = "(Connected to Daemon)";

				if (Common.machine_is_x()) {

					// Recursively gives the owner read and write access, plus execute on
					// directories, on the preferences directory, and removes all permissions for
					// group and others.
					String cmd[] = { "chmod", "-R", "u+rwX,go-rwx", Common.getPrefsDir()};
					Common.exec(cmd);

					Common.install_osx_service();

				}

				else if (Common.machine_is_windows()) {
					Common.install_windows_service();
				}

				// Form values are written and sent with "saveSettings" before "doQuit", so the
				// settings go out before the quit command is issued.
				setPrefs();
				Common.doCommandNow("saveSettings", "send",PrefsMonitor.getPrefs());
				Common.doCommandNow("doQuit", "send",new Properties());

				JOptionPane.showMessageDialog(null,"Daemon installed.\r\n(The header of the main window indicates when using the daemon/GUI.)");

				this.updateDaemonButtons();

			}

		} catch (Exception ee) {
			Common.debug(1, ee);
		}
	}

	void removeServiceDaemonButton_actionPerformed(ActionEvent e) {
		try {

			boolean quitOK = (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(null,LOC.G("Any running syncs will be stopped.\r\n\r\nClick OK to remove now."),LOC.G("Remove?"),JOptionPane.OK_CANCEL_OPTION));

			if (quitOK) {

				// Emptied so that updateDaemonButtons at the end enables Install and disables
				// Uninstall.
				CommandProcessor.daemonMessage = "";

				setPrefs();
				Common.doCommandNow("saveSettings", "send",PrefsMonitor.getPrefs());
				Common.doCommandNow("doQuit", "send",new Properties());
				
				// Give it time to actually quit completely.
				Thread.sleep(2 * 1000);

				if (Common.machine_is_x()) {

					String cmd[] = { "chmod", "-R", "u+rwX,go-rwx", Common.getPrefsDir()};
					Common.exec(cmd);

					Common.remove_osx_service();
				} else if (Common.machine_is_windows()) {
					Common.remove_windows_service();
				}

				try {
					
					// Start up
					String cmd[] = { "java", "-Xmx512M", "-Dappname=" + System.getProperty("appname", "CyvaTec"), "-jar", System.getProperty("appname", "CyvaTec") + ".jar", "-t", "&"};
					// Launches a new process from the jar named after the appname property,
					// resolved against the working directory. If the launch throws, the exception
					// is ignored and the confirmation below still appears.
					Common.exec(cmd, false);
				} catch(Exception ee) {
					
				}
				
				JOptionPane.showMessageDialog(null,"Daemon removed.\r\n(The header of the main window indicates when using the daemon/GUI.)");

				this.updateDaemonButtons();

			}

		} catch (Exception ee) {
			Common.debug(1, ee);
		}
	}

	/**
	 * Cancelling either prompt returns at once. A blank or whitespace-only address shows an error
	 * and sends nothing; the 'To:' check runs before the 'From:' check.
	 */
	void testEmailSettingsButton_actionPerformed(ActionEvent e) {

		String from = JOptionPane.showInputDialog(this,LOC.G("Enter a 'From:' address: (Cannot be blank.)"));
		if (from == null) return;
		String to = JOptionPane.showInputDialog(this,LOC.G("Enter a 'To:' address: (Cannot be blank.)"));
		if (to == null) return;

		if (to.trim().equals("")) {
			JOptionPane.showMessageDialog(null,LOC.G("Test failed.  You have no 'To:' address."),LOC.G("Alert"),JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (from.trim().equals("")) {
			JOptionPane.showMessageDialog(null,LOC.G("Test failed.  You have no 'From:' address."),LOC.G("Alert"),JOptionPane.ERROR_MESSAGE);			
			return;
		}


		try {
			// Saves the form first so the test mails with the SMTP values currently typed, not the
			// last saved ones.
			setPrefs();
			Properties prefs = PrefsMonitor.getPrefs();
			new Mailer();
			String result = Mailer.send_mail("localhost",
					to,"","",from,"Testing " + System.getProperty("appname", "CyvaTec") + " SMTP Settings",
					"Your settings are working correctly.",
					prefs.getProperty("smtpServer",""),prefs.getProperty("smtpUsername",""),prefs.getProperty("smtpPassword",""),
					prefs.getProperty("smtpSsl","false").equals("true"),true,null);
			// Whatever text send_mail returns is shown in an error-styled dialog, whether or not
			// sending worked.
			JOptionPane.showMessageDialog(null,result,LOC.G("Alert"),JOptionPane.ERROR_MESSAGE);
		} catch (Exception ee) {
			Common.debug(0, ee);
		}

	}

	void registrationButton_actionPerformed(ActionEvent e) {
		// Cancelling the prompt returns right after the two keys below are emptied, without
		// calling setPrefs or sending a save.
		String registration_code = JOptionPane.showInputDialog(this,LOC.G("Enter your registration code:"));

		// Clear the existing registration; it is only stored again
		// if the entered code is accepted.
		PrefsMonitor.getPrefs().put("registrationCode", "");
		PrefsMonitor.getPrefs().put("registrationGroup", "");

		if (registration_code == null) return;

		// Try standard registration code first.
		// Otherwise, check for group code.
		if (Common.register(registrationNameText.getText(), registrationEmailText.getText(),registration_code)) {
			PrefsMonitor.getPrefs().put("registrationCode", registration_code);
			JOptionPane.showMessageDialog(null,"Thanks!",LOC.G("Registration Confirmed"),
					JOptionPane.INFORMATION_MESSAGE);			
		} else if (registration_code.startsWith("G-")) {
			String result = Common.verifyGroupCode(registration_code);
			// The reply is trimmed and compared as text. "OK" accepts the code, "Invalid Key"
			// reports a bad key, and any other reply is treated as a connection problem and shown
			// to the user.
			if (result.trim().equals("OK")) {
				PrefsMonitor.getPrefs().put("registrationCode", registration_code);
				
				JOptionPane.showMessageDialog(null,"Registration confirmed.  " + System.getProperty("appname", "CyvaTec") + " has been unlocked.",LOC.G("Registration Confirmed"),
						JOptionPane.INFORMATION_MESSAGE);				
				
			} else if (result.trim().equals("Invalid Key")) {
				JOptionPane.showMessageDialog(null,LOC.G("Registration Failed.  Check your Group Key, and Registration code and try again.  Both are case sensitive."),"Registration Failed",JOptionPane.INFORMATION_MESSAGE);								
			} else {
				JOptionPane.showMessageDialog(null,LOC.G("Registration Failed.  Unable to connect to the registration server.") + "\r\n\r\n" + result,"Registration Failed",JOptionPane.INFORMATION_MESSAGE);								
			}
		} else {
			JOptionPane.showMessageDialog(null,LOC.G("Registration Failed.  Check your name, email and code.\r\nPlease paste the code by using CMD-V or ctr-V instead of typing it."),"Registration Failed",JOptionPane.INFORMATION_MESSAGE);				
		}

		// Runs after every branch that was not cancelled, so a rejected code still saves the
		// emptied registration keys along with the rest of the form.
		setPrefs();
		Common.doCommandNow("saveSettings", "send",PrefsMonitor.getPrefs());
	}
}
