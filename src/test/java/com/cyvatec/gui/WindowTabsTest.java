/*
 * Drives a real SyncsWindow against a daemon process that is started once for the whole class, so
 * every test shares the same window, prefs and daemon. start() seeds the disk log, the about-box
 * files and a saved sync with a five-minute schedule before it launches the daemon and the command
 * watcher, because the window reads these as it is built. stop() removes the about-box files and
 * ends the daemon. The tests check the schedule summary and the live log, the round trip of
 * preferences through the daemon's saved file, the monitor list, the update check against a local
 * HTTP server, and the about labels.
 */
package com.cyvatec.gui;

import static com.cyvatec.gui.SettingsPanelsTest.field;
import static com.cyvatec.sync.SyncFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvatec.Common;
import com.cyvatec.CyvaTec;
import com.cyvatec.remote.CommandProcessor;
import com.cyvatec.sync.PrefsMonitor;
import com.cyvatec.sync.SyncsMonitor;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class WindowTabsTest {

	static Process daemon;
	static SyncsWindow window;
	static Path folders;
	/**
	 * Written verbatim to lib/customAbout.html and compared by equality in aboutShowsTheBranding,
	 * so the label must show the file's text unchanged.
	 */
	static String branding = "<html><body>Synced by ACME http://acme.example/ <b>since 1999</b></body></html>";

	@BeforeAll
	public static void start() throws Exception {
		// the earlier log on disk, the branding, a scheduled sync
		new File(Common.getLogDir() + "CyvaTec.log").delete();
		// A partial line followed by a full one; the log test waits only for the full line to
		// appear in the window.
		Files.write(new File(Common.getLogDir() + "CyvaTec.log").toPath(), "partial\r\nearlier line from disk\r\n".getBytes());
		new File("lib").mkdirs();
		Files.write(new File("lib/customAbout.html").toPath(), branding.getBytes("UTF8"));
		// A 7 by 5 image, so the about test can tell by the icon's width of 7 that the icon came
		// from this file.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File("lib/logo.png"));
		folders = Files.createTempDirectory("tabs");
		init();
		// Fresh prefs with update checks off; only theUpdateCheckReadsAReplyOfNoStatedLength
		// switches them on, and it switches them back off in its finally block.
		PrefsMonitor.setPrefs(new Properties());
		PrefsMonitor.getPrefs().put("checkForUpdates", "false");
		Properties sync = sync("copy", folder(dir(folders, "src")), folder(dir(folders, "dst")));
		// lastRun is 10:00:30. Five minutes later is 10:05:30, and the first whole minute after
		// that is 10:06, which is the time the summary test expects (ScheduleTest checks the same
		// rule).
		sync.put("lastRun", "" + new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("12/07/2026 10:00:30").getTime());
		Properties schedule = new Properties();
		schedule.put("scheduleName", "Every five");
		schedule.put("scheduleType", "minutely");
		schedule.put("minutelyAmount", "5");
		Vector schedules = new Vector();
		schedules.addElement(schedule);
		((Properties) sync.get("syncSchedule")).put("schedules", schedules);
		// Saved before the daemon is started, so the settings are on disk by the time the daemon
		// starts.
		Common.saveSettings();

		daemon = CyvaTec.startProcess("-dt");
		new CommandProcessor().startCommandWatcher("gui");
		// Dialogs are answered with a code that
		// preferencesReachTheDaemonAndAMadeUpCodeRegistersNothing expects not to register.
		SettingsPanelsTest.answerDialogs("G-MADE-UP-CODE");
		// Built on the event dispatch thread and kept in a static field, so every test works on
		// this one window.
		SwingUtilities.invokeAndWait(() -> window = new SyncsWindow());
	}

	@AfterAll
	public static void stop() throws Exception {
		new File("lib/customAbout.html").delete();
		new File("lib/logo.png").delete();
		new File("lib").delete();
		// daemon stays null if start() failed before launching it.
		if (daemon != null)
			daemon.destroy();
	}

	@Test
	public void summaryListsTheNextRunAndTheLogShowsTheEarlierThenTheNewLines() throws Exception {
		window.updateScheduleSummary();
		String summary = ((JLabel) field(window, "scheduleSummaryLabel")).getText();
		// The next run is shown with hours and minutes and must match the 10:06 worked out from
		// lastRun.
		assertTrue(summary.contains("<td>Every five</td>") && summary.contains("<td>12/07/26 10:06</td>"), summary);

		JTextArea log = (JTextArea) field(window, "logText");
		waitFor(() -> log.getText().contains("earlier line from disk"));
		// a run in the daemon logs its listing, which the GUI shows as it comes
		Properties p = new Properties();
		p.put("sync", PrefsMonitor.getSyncs().elementAt(0));
		// Sends the first saved sync to run through the command channel; the test passes once the
		// daemon's listing of the src folder reaches the log area.
		Common.doCommandNow("runSyncGui", "send", p);
		waitFor(() -> log.getText().contains("Getting list for:file://" + folders.resolve("src")));
	}

	@Test
	public void preferencesReachTheDaemonAndAMadeUpCodeRegistersNothing() throws Exception {
		// A one-element array lets the lambda that runs on the event thread hand the dialog back
		// to the test thread.
		Preferences[] prefs = new Preferences[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				prefs[0] = new Preferences(window);
				((JTextField) field(prefs[0], "logMaxKeep")).setText("3");
				((JPasswordField) field(prefs[0], "pass1")).setText("sesame");
				((JPasswordField) field(prefs[0], "pass2")).setText("sesame");
				// Tries to register with the made-up code; afterwards the saved file must show an
				// empty registrationCode.
				prefs[0].registrationButton_actionPerformed(null);
				// The test relies on this close to carry logMaxKeep and the password lock to the
				// daemon, which then writes prefs.obj.
				prefs[0].thisWindowClosing(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		File saved = new File(Common.getPrefsDir() + "prefs.obj");
		// the file as the daemon saves it on closing (the registration saved it once before)
		String lock = PrefsMonitor.getPrefs().getProperty("p7d");
		Properties[] file = new Properties[1];
		// Polls because prefs.obj is written by the daemon, and an earlier save from the
		// registration can be seen first. read returns empty Properties while the file is missing
		// or half written, so the check fails and is tried again.
		waitFor(() -> (file[0] = read(saved)).getProperty("logMaxKeep", "").equals("3") && lock.equals(file[0].getProperty("p7d")));
		assertEquals("", file[0].getProperty("registrationCode"));
		assertFalse(PrefsMonitor.isRegistered());
		// the password lock is kept hashed, and the same through a reopening of the preferences, until it is cleared
		assertTrue(lock.startsWith("pbkdf2:") && !lock.contains(Common.encode64("sesame".getBytes())), lock);
		SwingUtilities.invokeAndWait(() -> {
			// Reloading the dialog and applying its fields again must leave p7d unchanged, so
			// reopening the preferences neither rehashes nor drops the lock.
			prefs[0].loadPrefs();
			prefs[0].setPrefs();
		});
		assertEquals(lock, PrefsMonitor.getPrefs().getProperty("p7d"));
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JPasswordField) field(prefs[0], "pass1")).setText("");
				((JPasswordField) field(prefs[0], "pass2")).setText("");
				prefs[0].thisWindowClosing(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Empty password fields clear the lock; the default of x keeps the wait from passing while
		// p7d is absent.
		waitFor(() -> read(saved).getProperty("p7d", "x").equals(""));
	}

	@Test
	public void theMonitorListDropsACompletedSyncAndKeepsTheOthersInStep() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				// Adds to the shared active list directly and clears it at the end so later tests
				// find it empty.
				Vector active = SyncsMonitor.getActiveSyncs();
				String[] urls = { "done", "second", "third" };
				for (int x = 0; x < urls.length; x++) {
					Properties p = new Properties();
					p.put("sourceUrl", urls[x]);
					active.addElement(p);
				}
				((Properties) active.elementAt(0)).put("status_complete", "true");
				window.monitorPanel.updateActiveSyncsList();
				JList list = (JList) field(window.monitorPanel, "activeSyncsList");
				assertEquals(2, list.getModel().getSize());
				assertTrue(list.getModel().getElementAt(0).toString().startsWith("second to"));
				assertTrue(list.getModel().getElementAt(1).toString().startsWith("third to"));
				active.clear();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void theUpdateCheckReadsAReplyOfNoStatedLength() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length, which
			// is the case under test.
			exchange.sendResponseHeaders(200, 0);
			// The first line is the offered version and the rest is the page; the log must report
			// 9.9 as available.
			exchange.getResponseBody().write("9.9\r\n<html>A new version</html>".getBytes());
			exchange.close();
		});
		server.start();
		String site = SyncsWindow.websiteUrl;
		SyncsWindow.websiteUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		PrefsMonitor.getPrefs().put("checkForUpdates", "true");
		// The finally block restores the URL and the pref and stops the server even if the wait
		// times out, because the window and prefs are shared with the other tests.
		try {
			window.checkForUpdate(false);
			JTextArea log = (JTextArea) field(window, "logText");
			waitFor(() -> log.getText().contains("is out of date.  9.9 is available"));
		} finally {
			PrefsMonitor.getPrefs().put("checkForUpdates", "false");
			SyncsWindow.websiteUrl = site;
			server.stop(0);
		}
	}

	/**
	 * Reads prefs.obj as a serialized Properties. Any failure, such as a missing or partly written
	 * file, returns empty Properties so that the pollers simply try again.
	 */
	static Properties read(File f) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
			Properties p = (Properties) ois.readObject();
			ois.close();
			return p;
		} catch (Exception e) {
			return new Properties();
		}
	}

	@Test
	public void aboutShowsTheBranding() throws Exception {
		assertEquals(branding, ((JLabel) field(window, "customBrandingLabel")).getText());
		// A width of 7 identifies the logo written in start().
		assertEquals(7, ((ImageIcon) ((JLabel) field(window, "customBrandingImageLabel")).getIcon()).getIconWidth());
	}
}
