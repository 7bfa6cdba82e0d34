/*
 * Runs SyncsScheduler's single and group runners against real folders and a GreenMail SMTP server
 * on a free local port, then reads the mails to check what each run reports. Before each test,
 * start() points the shared prefs at that server with no login and no SSL; stop() shuts the server
 * down afterwards. The mailer test and the log-roll test call Mailer and SyncsLogger directly.
 * Mail bodies are unfolded from quoted-printable before matching, so long HTML lines compare as
 * written.
 */
package com.cyvatec.sync;

import static com.cyvatec.sync.SyncFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvatec.Common;
import com.cyvatec.Mailer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SchedulerMailTest {

	@TempDir
	Path tmp;

	GreenMail mail;
	int port;

	@BeforeEach
	public void start() throws Exception {
		// A fresh free port for each test, because each test starts its own server.
		port = TestServers.freePort();
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		// Only the mailer test logs in with these credentials; the scheduler runs send without a
		// login.
		mail.setUser("bob@localhost", "bob", "secret");
		mail.start();
		PrefsMonitor.getPrefs().put("smtpServer", "127.0.0.1:" + port);
		PrefsMonitor.getPrefs().put("smtpUsername", "");
		PrefsMonitor.getPrefs().put("smtpPassword", "");
		PrefsMonitor.getPrefs().put("smtpSsl", "false");
	}

	@AfterEach
	public void stop() {
		mail.stop();
	}

	Properties schedule() {
		Properties s = new Properties();
		s.put("scheduleName", "Nightly");
		s.put("emailSyncLog", "true");
		s.put("emailSyncFailures", "true");
		s.put("emailTo", "boss@localhost");
		s.put("emailFrom", "cyvatec@localhost");
		s.put("emailSubject", "Sync %name%");
		return s;
	}

	String body(MimeMessage m) throws Exception {
		// Removes quoted-printable soft line breaks and turns =3D back into =, which is enough for
		// the substrings the tests look for.
		return GreenMailUtil.getBody(m).replace("=\r\n", "").replace("=3D", "=");
	}

	@Test
	public void dueSchedulesRunTheirSyncsAndMailTheirLogs() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst"), slow = dir(tmp, "slow");
		write(src, "a.txt", "alpha", System.currentTimeMillis() - 7200000);
		// 300 KB at maxBandwidth 200 keeps the first sync copying long enough for the second sync
		// to start and finish while it runs.
		write(src, "big.bin", new String(new char[300 * 1024]), System.currentTimeMillis() - 7200000);
		Properties sync = sync("copy", folder(src), folder(dst), "maxBandwidth", "200");
		Properties other = sync("copy", folder(src), folder(slow));
		// due in the same minute: the one that ends first is not the last one started
		SyncsScheduler scheduler = new SyncsScheduler();
		// Runs on its own thread so the second sync can start while the first is still copying.
		Thread first = new Thread(scheduler.new singleSyncher(sync, schedule()));
		first.start();
		// Waits until the first run has a status, so that the two runs really overlap.
		waitFor(() -> status(sync) != null);
		scheduler.new singleSyncher(other, schedule()).run();
		first.join(30000);
		assertTrue(new File(dst, "a.txt").exists());
		// After a run, lastRun is set later than the current time.
		assertTrue(Long.parseLong(sync.getProperty("lastRun")) > System.currentTimeMillis());
		assertEquals(2, mail.getReceivedMessages().length);
		// The second mail belongs to the first sync, which ended last. Its subject is the %name%
		// pattern filled with that sync's name.
		MimeMessage m = mail.getReceivedMessages()[1];
		assertEquals("Sync " + sync.getProperty("name"), m.getSubject());
		String body = body(m);
		assertTrue(body.contains("Synchronizing file://"), body);
		assertTrue(body.contains("The sync was successful!"), body);
		assertFalse(body.contains("The sync failed!"), body);
		assertTrue(body.contains("Copied:a.txt (5B)<br>"), body);
		// No raw <LINE> marker may reach the mail.
		assertFalse(body.contains("<LINE>"), body);
	}

	@Test
	public void aFailingSyncMailsItsFailures() throws Exception {
		Properties sync = sync("copy", folder(new File(tmp.toFile(), "missing")), folder(dir(tmp, "dst")));
		new SyncsScheduler().new singleSyncher(sync, schedule()).run();
		// emailSyncLog and emailSyncFailures are both on, so two mails are expected, and the
		// failure text may be in either one.
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		String log = body(mail.getReceivedMessages()[0]) + body(mail.getReceivedMessages()[1]);
		assertTrue(log.contains("The sync failed!"), log);
		assertTrue(log.contains("Errors: java.io.FileNotFoundException: Folder not found"), log);
	}

	@Test
	public void aGroupScheduleRunsItsMembersAndSendsOneMail() throws Exception {
		File src = dir(tmp, "src"), one = dir(tmp, "one"), two = dir(tmp, "two");
		write(src, "a.txt", "alpha", System.currentTimeMillis() - 7200000);
		Properties group = new Properties();
		group.put("id", "group" + System.nanoTime());
		group.put("name", "Group");
		group.put("type", "group");
		PrefsMonitor.getSyncs().addElement(group);
		sync("copy", folder(src), folder(one)).put("group", group.getProperty("id"));
		sync("copy", folder(src), folder(two)).put("group", group.getProperty("id"));
		SyncsScheduler scheduler = new SyncsScheduler();
		// The group runner finds its members in scheduler.syncs, which has to be set by hand here.
		scheduler.syncs = PrefsMonitor.getSyncs();
		scheduler.new groupSyncher(group, schedule()).run();
		assertTrue(new File(one, "a.txt").exists());
		assertTrue(new File(two, "a.txt").exists());
		// the mail is sent before run() returns
		assertEquals(1, mail.getReceivedMessages().length);
		// One mail holds both members' logs: two success lines split the body into three parts.
		assertEquals(2, body(mail.getReceivedMessages()[0]).split("The sync was successful!").length - 1);
	}

	@Test
	public void mailerSendsWithAndWithoutLoginAndReportsARefusal() throws Exception {
		String server = "127.0.0.1:" + port;
		// The first two sends must succeed, the second with bob's login. The wait for three
		// messages counts one stored copy for each recipient, and the second send names two
		// addresses.
		assertEquals("Success", Mailer.send_mail("localhost", "a@localhost", "", "", "me@localhost", "plain", "hello", server, "", "", false, false, null));
		assertEquals("Success", Mailer.send_mail("localhost", "a@localhost", "c@localhost", "", "me@localhost", "login", "<b>hi</b>", server, "bob", "secret", false, true, null));
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		// SSL asked for: a server without STARTTLS never gets the login in clear
		String clear = Mailer.send_mail("localhost", "a@localhost", "", "", "me@localhost", "ssl", "x", server, "bob", "secret", true, false, null);
		// The refusal must name STARTTLS, showing that the send stopped instead of logging in
		// unencrypted.
		assertTrue(clear.contains("STARTTLS"), clear);
		String refused = Mailer.send_mail("localhost", "a@localhost", "", "", "me@localhost", "refused", "x", server, "bob", "wrong", false, false, null);
		// Either the SMTP 535 code or the word Authentication is accepted, because the error text
		// may carry either.
		assertTrue(refused.contains("535") || refused.contains("Authentication"), refused);
		// SSL on port 465 to a server whose certificate Java does not trust: refused before the login
		GreenMail smtps = new GreenMail(new ServerSetup(465, "127.0.0.1", "smtps"));
		smtps.setUser("bob@localhost", "bob", "secret");
		smtps.start();
		try {
			String untrusted = Mailer.send_mail("localhost", "a@localhost", "", "", "me@localhost", "untrusted", "x", "127.0.0.1:465", "bob", "secret", true, false, null);
			assertTrue(untrusted.contains("PKIX"), untrusted);
		} finally {
			// Stopped in finally so the port is freed even if the assertion fails.
			smtps.stop();
		}
	}

	// empty while the file is missing, also when the logger rolls it away between a look and the read
	String read(File f) {
		// Also returns an empty string on a read error, so the polling loop below just tries
		// again.
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void theLogRollsAtItsSizeKeepingTheOldLogs() throws Exception {
		Properties prefs = PrefsMonitor.getPrefs();
		File dir = tmp.toFile();
		// Forward slashes keep the path in one form on every platform.
		prefs.put("logName", dir.getPath().replace('\\', '/') + "/roll.log");
		// A maximum size of 0 lets every line written exceed the limit, so each new line rolls the
		// log. Keeping 1 leaves one old log, 1_roll.log, and no file numbered 2.
		prefs.put("logMaxSize", "0");
		prefs.put("logMaxKeep", "1");
		Thread logger = new Thread(new SyncsLogger(true));
		logger.setDaemon(true);
		logger.start();
		File logs = new File(Common.getLogDir() + "CyvaTecLogs/");
		for (int x = 0; x < 4; x++) {
			Common.logDisk.addElement("line " + x);
			long end = System.currentTimeMillis() + 5000;
			while (!read(new File(logs, "0_roll.log")).contains("line " + x) && System.currentTimeMillis() < end)
				Thread.sleep(50);
		}
		// Turns disk logging off for the logger thread, which is still running; the last lines
		// then clear both keys for the other tests.
		prefs.put("logDisk", "false");
		assertTrue(read(new File(logs, "0_roll.log")).contains("line 3"));
		assertTrue(read(new File(logs, "1_roll.log")).contains("line 2"));
		assertFalse(new File(logs, "2_roll.log").exists());
		prefs.remove("logName");
		prefs.remove("logDisk");
	}
}
