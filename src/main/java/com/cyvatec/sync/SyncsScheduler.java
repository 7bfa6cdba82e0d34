/*
 * Runs a minute-driven scheduler that reloads the configured syncs, decides which of their
 * schedules are due, and starts each due sync or sync group on its own thread. The run loop calls
 * runSchedules, which calls checkSchedule for each schedule to test minutely, hourly, daily,
 * weekly or monthly rules against the sync's lastRun timestamp. The worker runnables run the copy
 * through SyncCopier, stamp lastRunStart, lastRunEnd and lastRun on the shared sync Properties,
 * save settings, and pass the matching active-sync status to the email helpers.
 * processEmailSyncLog fills an HTML template from that status, processEmailSyncFailures mails
 * errors only, and changeVars substitutes %key% placeholders from a Properties.
 */
package com.cyvatec.sync;

import com.cyvatec.Common;
import com.cyvatec.Mailer;
import com.cyvatec.gui.MonitorSync;
import com.cyvatec.gui.SyncsWindow;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class SyncsScheduler implements Runnable {

	/**
	 * Sync Properties from PrefsMonitor; run replaces this reference at the top of every minute,
	 * and groupSyncher threads read it through the outer instance to find the members of their
	 * group.
	 */
	Vector syncs = new Vector();

	public SyncsScheduler() {
	}

	public void run() {
		Thread.currentThread().setName("SyncsScheduler");
		Common.append(System.getProperty("appname", "CyvaTec") + " " + SyncsWindow.version + SyncsWindow.version2 + " Started");
		// Formats only the seconds field of the clock, which is used to detect the start of a
		// minute.
		SimpleDateFormat secs = new SimpleDateFormat("ss");

		while (true) {
			// update syncs
			syncs = PrefsMonitor.getSyncs();
			// wait for next minute to hit
			while (!secs.format(new Date()).equals("00") && !secs.format(new Date()).equals("01")) {
				// Polls once a second; accepting both 00 and 01 tolerates a one-second sleep that
				// steps past 00.
				try {
					Thread.sleep(1000);
				} catch (final Exception e) {
				}
			}
			// make sure we're into the minute a little more, past the seconds 00 and 01 that the wait above takes
			try {
				Thread.sleep(2000);
			} catch (final Exception e) {
			}

			// Unregistered installs still wake every minute but schedule nothing; continue goes
			// back to the reload and waits for the next minute, since the clock is already past
			// second 01.
			if (PrefsMonitor.isRegistered() == false) {
				continue;
			}
			try {
				// An exception on one sync is caught outside this loop, so it skips the remaining
				// syncs for this minute while the outer while keeps running.
				for (int x = 0; x < syncs.size(); x++) {
					final Properties p = (Properties) syncs.elementAt(x);
					final Properties syncSchedule = (Properties) p.get("syncSchedule");
					int scheduleIndex = -1;
					if (syncSchedule != null) {
						// runSchedules runs before the enabled test, so the lastRun and lastRunEnd
						// bookkeeping, and any settings save it triggers, also happen for disabled
						// syncs.
						scheduleIndex = runSchedules(syncSchedule, p);
					}
					// Only the last due schedule's index comes back, so a sync starts at most one
					// thread per minute even when several of its schedules match.
					if (scheduleIndex >= 0 && p.getProperty("enabled", "").equals("true")) {
						final Vector schedules = (Vector) syncSchedule.get("schedules");
						final Properties schedule = (Properties) schedules.elementAt(scheduleIndex);
						Common.append("Running Schedule: " + scheduleIndex + ":" + schedule.getProperty("scheduleName"));

						// here we go! lets run this sync!
						if (p.getProperty("type", "").equals("group")) {
							// Groups and single syncs run on new threads, so a long copy does not
							// hold up the next minute's check; the chosen schedule is passed along
							// for its email settings.
							Common.append("Running Group: " + p.getProperty("name"));
							final Thread t = new Thread(new groupSyncher(p, schedule));
							t.setName("groupSyncer");
							t.start();
						} else {
							final Thread t = new Thread(new singleSyncher(p, schedule));
							t.setName("singleSyncher");
							t.start();
						}
					}
				}
			} catch (final Exception e) {
				Common.debug(1, e);
			}
		}
	}

	/**
	 * Runs every sync whose group property equals this group's id, one after another on this
	 * thread, then sends one combined log email using the triggering schedule's email settings.
	 */
	class groupSyncher implements Runnable {
		Properties group = null;
		Properties schedule = null;

		public groupSyncher(final Properties group, final Properties schedule) {
			this.group = group;
			this.schedule = schedule;
		}

		public void run() {
			// Sync.runningSyncs guards against overlap: if the group is still running from an
			// earlier minute, this start is dropped and lastRun is pushed a minute ahead, so
			// elapsed-time schedules count from now.
			if (Sync.runningSyncs.containsKey(group.getProperty("id"))) {
				group.put("lastRun", (new Date().getTime() + 60000) + "");
				Common.append("Group ignored since it was already running:" + group.getProperty("name"));
				Common.saveSettings();
				Common.doCommandNow("updateSettings", "send", PrefsMonitor.getPrefs());
				return;
			}
			String htmlAll = "";
			try {
				Sync.runningSyncs.put(group.getProperty("id"), new Date());
				group.put("lastRunStart", (new Date().getTime()) + "");
				group.put("lastRunEnd", "0");
				// Iterates the scheduler's current syncs field, which run() swaps for a fresh
				// Vector each minute.
				for (int x = 0; x < syncs.size(); x++) {
					final Properties p = (Properties) syncs.elementAt(x);
					if (p.getProperty("group", "").equals(group.getProperty("id", ""))) {
						p.put("lastRunStart", (new Date().getTime()) + "");
						p.put("lastRunEnd", "0");
						// lastRun is set a minute in the future, so the catch-up scan in
						// checkSchedule, which starts at lastRun, begins after the minute of this
						// run and cannot match it again.
						p.put("lastRun", (new Date().getTime() + 60000) + "");
						final String msg = SyncCopier.runSync(p, true, true, false);
						p.put("lastRunEnd", (new Date().getTime()) + "");
						final Properties activeSync = SyncsScheduler.getActiveSync(SyncsMonitor.getActiveSyncs(), p);
						// Failure emails go out for each member right away, unlike the log, which
						// is combined.
						SyncsScheduler.processEmailSyncFailures(p, activeSync, schedule);
						// With send false the member's log HTML is only collected; its html/body
						// wrapper is stripped so all members fit inside the single pair added
						// below.
						String html = SyncsScheduler.processEmailSyncLog(p, activeSync, schedule, false);
						html = Common.replace_str(html, "<html><body>", "");
						html = Common.replace_str(html, "</body></html>", "");
						if (html.trim().equals("") == false) {
							htmlAll += html + "<br/><br/>";
						}
						if (msg.equals("") == false) {
							Common.append("Sync Message: " + p.getProperty("name") + " : " + msg);
						}
					}
					// Settings are saved and pushed after every element of syncs, including
					// elements outside the group.
					Common.saveSettings();
					Common.doCommandNow("updateSettings", "send", PrefsMonitor.getPrefs());
				}
			} finally {
				// The finally block clears the running mark even if a member sync throws, so later
				// minutes can start the group again; lastRun again points one minute past the end.
				group.put("lastRun", (new Date().getTime() + 60000) + "");
				group.put("lastRunEnd", (new Date().getTime()) + "");
				Sync.runningSyncs.remove(group.getProperty("id"));
			}
			Common.saveSettings();
			Common.doCommandNow("updateSettings", "send", PrefsMonitor.getPrefs());
			// No email is sent when no member produced log HTML, for example when emailSyncLog is
			// off or no active-sync status was found.
			if (htmlAll.trim().length() > 0) {
				htmlAll = "<html><body>" + htmlAll + "</body></html>";
				final Properties prefs = PrefsMonitor.getPrefs();
				final String result = Mailer.send_mail("localhost", //
						schedule.getProperty("emailTo", ""), //
						schedule.getProperty("emailCc", ""), //
						schedule.getProperty("emailBcc", ""), //
						schedule.getProperty("emailFrom", ""), //
						SyncsScheduler.changeVars(group, schedule.getProperty("emailSubject", "")), //
						htmlAll, //
						prefs.getProperty("smtpServer", ""), //
						prefs.getProperty("smtpUsername", ""), //
						prefs.getProperty("smtpPassword", ""), //
						prefs.getProperty("smtpSsl", "false").equals("true"), true, null);
				if (result.indexOf("Success") < 0) {
					Common.append("Failure sending sync log email for event " + schedule.getProperty("scheduleName") + ": " + result);
				} else {
					Common.append("Sync log email for event " + schedule.getProperty("scheduleName") + " sent.");
				}
			}
		}
	}

	/**
	 * Default for a schedule's emailBody: %syncSummary% takes the status summary, the ERROR or
	 * SUCCESS block is kept or dropped according to the outcome, and the LINE block repeats once
	 * per detail-log line with %msg% filled in.
	 */
	public static String defaultEmailBody = ""//
			+ "<html><body>%syncSummary%<br>\r\n"//
			+ "<br><br>Details:<br>\r\n"//
			+ "<ERROR><br><br><b>The sync failed!</b></ERROR>\r\n"//
			+ "<SUCCESS><br><br><b>The sync was successful!</b></SUCCESS>\r\n"//
			+ "<LINE>%msg%<br></LINE>\r\n"//
			+ "</body></html>\r\n"//
	;

	/**
	 * Returns the filled log HTML, or an empty string when there is no active-sync status or
	 * emailSyncLog is not true; when send is true it also mails the result.
	 */
	public static String processEmailSyncLog(final Properties sync, final Properties activeSync, final Properties schedule, final boolean send) {
		if (activeSync != null && schedule.getProperty("emailSyncLog", "false").equals("true")) {
			String syncSummary = MonitorSync.getHtml(activeSync);
			try {
				// Keeps only the inner body of the summary; if either tag is missing, substring
				// throws and the whole summary is used as is.
				syncSummary = syncSummary.substring(syncSummary.indexOf("<body>") + "<body>".length(), syncSummary.indexOf("</body>"));
			} catch (final Exception e) {
				Common.append(e.toString());
			}
			String html = schedule.getProperty("emailBody", defaultEmailBody);
			// The appended line break means an empty log still yields one line: readLine returns
			// one empty string, so the default template adds a single <br>.
			final String lines = activeSync.getProperty("status_detailLog", "") + "\r\n";
			// A non-empty status_error selects the ERROR block, whose tags are removed and text
			// kept, while the SUCCESS block is removed with its text; the else branch does the
			// reverse.
			if (activeSync.getProperty("status_error", "").length() > 0) {
				if (html.indexOf("<ERROR>") >= 0 && html.indexOf("</ERROR>") >= 0) {
					final String part = html.substring(html.indexOf("<ERROR>"), html.indexOf("</ERROR>") + "</ERROR>".length());
					String part2 = part;
					part2 = Common.replace_str(part2, "<ERROR>", "");
					part2 = Common.replace_str(part2, "</ERROR>", "");
					html = Common.replace_str(html, part, part2);
				}
				if (html.indexOf("<SUCCESS>") >= 0 && html.indexOf("</SUCCESS>") >= 0) {
					final String part = html.substring(html.indexOf("<SUCCESS>"), html.indexOf("</SUCCESS>") + "</SUCCESS>".length());
					html = Common.replace_str(html, part, "");
				}
			} else {
				if (html.indexOf("<SUCCESS>") >= 0 && html.indexOf("</SUCCESS>") >= 0) {
					final String part = html.substring(html.indexOf("<SUCCESS>"), html.indexOf("</SUCCESS>") + "</SUCCESS>".length());
					String part2 = part;
					part2 = Common.replace_str(part2, "<SUCCESS>", "");
					part2 = Common.replace_str(part2, "</SUCCESS>", "");
					html = Common.replace_str(html, part, part2);
				}
				if (html.indexOf("<ERROR>") >= 0 && html.indexOf("</ERROR>") >= 0) {
					final String part = html.substring(html.indexOf("<ERROR>"), html.indexOf("</ERROR>") + "</ERROR>".length());
					html = Common.replace_str(html, part, "");
				}
			}
			BufferedReader br = null;
			String data = "";
			String linesConverted = "";
			if (lines == null) {
				br = new BufferedReader(new StringReader(""));
			} else {
				br = new BufferedReader(new StringReader(lines));
			}
			String lineTemplate = "";
			if (html.indexOf("<LINE>") >= 0 && html.indexOf("</LINE>") >= 0) {
				// The template keeps its LINE tags so the replace below swaps the whole block,
				// tags included, for the converted lines.
				lineTemplate = html.substring(html.indexOf("<LINE>"), html.indexOf("</LINE>") + "</LINE>".length());
			}
			try {
				String lineTemplate2 = lineTemplate;
				lineTemplate2 = Common.replace_str(lineTemplate2, "<LINE>", "");
				lineTemplate2 = Common.replace_str(lineTemplate2, "</LINE>", "");
				// Example: a log of "copied a.txt" and "copied b.txt" with the default template
				// becomes copied a.txt<br>copied b.txt<br>.
				while ((data = br.readLine()) != null) {
					linesConverted += Common.replace_str(lineTemplate2, "%msg%", data);
				}
			} catch (final Exception e) {
				Common.append(e.toString());
			}
			html = Common.replace_str(html, lineTemplate, linesConverted);
			html = Common.replace_str(html, "%syncSummary%", syncSummary);
			// finish up and send out email
			html = SyncsScheduler.changeVars(sync, html);
			// Sync values are substituted first, so a key present in both the sync and the active
			// status takes the sync's value.
			html = SyncsScheduler.changeVars(activeSync, html);

			if (send) {
				// With emailSyncLogAlways set to false, a blank detail log suppresses the email;
				// the HTML is still returned.
				if (schedule.getProperty("emailSyncLogAlways", "true").equals("false") && lines.trim().equals("")) {
					Common.append("Sync log email for event " + schedule.getProperty("scheduleName") + " skipped due to no changes.");
				} else {
					final Properties prefs = PrefsMonitor.getPrefs();
					final String result = Mailer.send_mail("localhost", //
							schedule.getProperty("emailTo", ""), //
							schedule.getProperty("emailCc", ""), //
							schedule.getProperty("emailBcc", ""), //
							schedule.getProperty("emailFrom", ""), //
							SyncsScheduler.changeVars(sync, schedule.getProperty("emailSubject", "")), //
							html, //
							prefs.getProperty("smtpServer", ""), //
							prefs.getProperty("smtpUsername", ""), //
							prefs.getProperty("smtpPassword", ""), //
							prefs.getProperty("smtpSsl", "false").equals("true"), true, null);
					// Mailer's result string is only checked for the word Success; anything else
					// is logged as a failure together with that text.
					if (result.indexOf("Success") < 0) {
						Common.append("Failure sending sync log email for event " + schedule.getProperty("scheduleName") + ": " + result);
					} else {
						Common.append("Sync log email for event " + schedule.getProperty("scheduleName") + " sent.");
					}
				}
			}
			return html;
		}
		return "";
	}

	/**
	 * Mails a short error report only when there is an active status, emailSyncFailures is true
	 * and status_error is non-empty; nothing is returned, and the outcome only goes to the log.
	 */
	public static void processEmailSyncFailures(final Properties sync, final Properties activeSync, final Properties schedule) {
		if (activeSync != null && schedule.getProperty("emailSyncFailures", "false").equals("true")) {
			String html = "";
			if (activeSync.getProperty("status_error", "").length() > 0) {
				html = "<html><body>Errors: " + activeSync.getProperty("status_error", "") + "<br></body></html>";
				html = SyncsScheduler.changeVars(sync, html);
				final Properties prefs = PrefsMonitor.getPrefs();
				final String result = Mailer.send_mail("localhost", //
						schedule.getProperty("emailTo", ""), //
						schedule.getProperty("emailCc", ""), //
						schedule.getProperty("emailBcc", ""), //
						schedule.getProperty("emailFrom", ""), //
						SyncsScheduler.changeVars(sync, schedule.getProperty("emailSubject", "")), //
						html, //
						prefs.getProperty("smtpServer", ""), //
						prefs.getProperty("smtpUsername", ""), //
						prefs.getProperty("smtpPassword", ""), //
						prefs.getProperty("smtpSsl", "false").equals("true"), true, null);
				if (result.indexOf("Success") < 0) {
					Common.append("Failure sending sync failures email for event " + schedule.getProperty("scheduleName") + ": " + result);
				} else {
					Common.append("Sync failures email for event " + schedule.getProperty("scheduleName") + " sent.");
				}
			}
		}

	}

	/**
	 * Replaces each %key% in html with the value's toString for every key in p; since Hashtable
	 * enumeration order is unspecified, a value that itself contains a placeholder may or may not
	 * be replaced.
	 */
	public static String changeVars(final Properties p, String html) {
		final Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			final String key = keys.nextElement().toString();
			// Values need not be Strings; a nested Properties such as syncSchedule is rendered by
			// its toString.
			final String val = p.get(key).toString();
			html = Common.replace_str(html, "%" + key + "%", val);
		}
		return html;
	}

	/**
	 * Scans from the end so the newest status entry for the sync wins; an entry counts only if its
	 * status_id equals the sync id and it is still in the list SyncsMonitor returns now. Returns
	 * null when none match.
	 */
	public static Properties getActiveSync(final Vector activeSyncs, final Properties p) {
		Properties activeSync = null;
		// find my activeSync
		for (int xx = activeSyncs.size() - 1; xx >= 0; xx--) {
			activeSync = (Properties) activeSyncs.elementAt(xx);
			if (activeSync.getProperty("status_id", "").equals(p.getProperty("id")) && SyncsMonitor.getActiveSyncs().contains(activeSync)) {
				return activeSync;
			}
		}
		return null;
	}

	/*
	 * find the index of the last schedule that is due for this sync
	 */
	static public int runSchedules(final Properties syncSchedule, final Properties sync) {
		// Later schedules overwrite earlier matches, so with schedules 0 and 2 both due the result
		// is 2; -1 means none are due.
		int scheduleIndex = -1;
		if (syncSchedule.get("schedules") == null) {
			return -1;
		}
		final Vector schedules = (Vector) syncSchedule.get("schedules");
		boolean forceSave = false;
		for (int x = 0; x < schedules.size(); x++) {
			boolean runSchedule = false;
			final Properties p = (Properties) schedules.elementAt(x);

			// A sync never run gets a lastRun one minute ahead of now, so elapsed-time schedules
			// wait a full interval from first sight and the catch-up scan starts empty; this
			// happens on the first pass only.
			if (sync.getProperty("lastRun", "0").equals("0")) {
				forceSave = true;
				sync.put("lastRun", (new Date().getTime() + 60000) + "");
			}
			runSchedule = checkSchedule(p, sync, -1, new Date().getTime());

			if (runSchedule) {
				scheduleIndex = x;
			}
			// A missing end time is filled from lastRun unless the sync is in runningSyncs, in
			// which case its worker writes the end.
			if (sync.getProperty("lastRunEnd", "0").equals("") || sync.getProperty("lastRunEnd", "0").equals("0")) {
				if (Sync.runningSyncs.containsKey(sync.getProperty("id"))) {
				} else {
					forceSave = true;
					sync.put("lastRunEnd", sync.getProperty("lastRun", System.currentTimeMillis() + ""));
				}
			}
		}
		// Settings are saved and pushed when a schedule is due or a timestamp was initialized.
		if (scheduleIndex >= 0 || forceSave) {
			Common.doCommandNow("saveSettings", "run", PrefsMonitor.getPrefs());
			Common.doCommandNow("updateSettings", "send", PrefsMonitor.getPrefs());
		}
		return scheduleIndex;
	}

	/**
	 * Decides whether schedule p is due at now, measured from lastRun (-1 reads the sync's
	 * lastRun, defaulting to the current time). Any exception, such as a missing amount or an
	 * unparsable time, makes the result false.
	 */
	static public boolean checkSchedule(final Properties p, final Properties sync, long lastRun, final long now) {
		boolean runSchedule = false;
		try {
			if (lastRun == -1) {
				lastRun = Long.parseLong(sync.getProperty("lastRun", new Date().getTime() + ""));
			}
			// check the schedule type
			if (p.getProperty("scheduleType", "").equals("minutely")) {
				// Example: minutelyAmount 5 and a lastRun of 10:00:00 make the schedule due from
				// 10:05:00 on; the hourly test below uses a strict greater-than.
				if (now - lastRun >= (60000 * Integer.parseInt(p.getProperty("minutelyAmount")))) {
					runSchedule = true;
				}
			} else if (p.getProperty("scheduleType", "").equals("hourly")) {
				if (now - lastRun > (3600000 * Integer.parseInt(p.getProperty("hourlyAmount")))) {
					runSchedule = true;
				}
			} else if (p.getProperty("scheduleType", "").equals("daily") //
					|| p.getProperty("scheduleType", "").equals("weekly") //
					|| p.getProperty("scheduleType", "").equals("monthly")) {
				SimpleDateFormat time = new SimpleDateFormat("HH:mm");
				final SimpleDateFormat timeOld = new SimpleDateFormat("hh:mm aa");
				// scheduleTime is a comma list; upper-casing lets lowercase am/pm entries parse
				// with the twelve-hour format.
				final String[] times = p.getProperty("scheduleTime", "").toUpperCase().split(",");
				boolean timesMatch = false;
				boolean weekDaysOK = false;
				boolean monthDaysOK = false;

				// today's day; a time caught up below is checked against its own day
				final SimpleDateFormat EEE = new SimpleDateFormat("EEE", Locale.US);
				final SimpleDateFormat dd = new SimpleDateFormat("d");
				long timeLoc = lastRun;
				// Every pass formats now rather than timeLoc, so the loop sets weekDaysOK and
				// monthDaysOK from today's weekday and date when lastRun is before now, and leaves
				// both false otherwise.
				while (timesMatch == false && timeLoc < now) {
					String day = "";
					final String today_date = EEE.format(new Date(now)).toUpperCase();
					// Day codes follow Calendar.DAY_OF_WEEK numbering, Sunday 1 through Saturday
					// 7, matching weekDays entries such as (2)(4) and the catch-up test below.
					if (today_date.equals("SUN")) {
						day = "(1)";
					}
					if (today_date.equals("MON")) {
						day = "(2)";
					}
					if (today_date.equals("TUE")) {
						day = "(3)";
					}
					if (today_date.equals("WED")) {
						day = "(4)";
					}
					if (today_date.equals("THU")) {
						day = "(5)";
					}
					if (today_date.equals("FRI")) {
						day = "(6)";
					}
					if (today_date.equals("SAT")) {
						day = "(7)";
					}
					if (weekDaysOK == false) {
						weekDaysOK = p.getProperty("weekDays", "").indexOf(day) >= 0;
					}
					if (monthDaysOK == false) {
						// The day of month is unpadded, so the fifth matches (5) in monthDays.
						monthDaysOK = p.getProperty("monthDays", "").indexOf("(" + dd.format(new Date(now)) + ")") >= 0;
					}
					timeLoc += (60000 * 60 * 24);
				}
				for (int x = 0; x < times.length; x++) {
					// Twelve-hour entries are converted, so 02:30 PM becomes 14:30; comparing a
					// formatted parse also normalizes 8:05 to 08:05.
					if (times[x].indexOf("M") >= 0) {
						times[x] = time.format(timeOld.parse(times[x]));
					}
					timesMatch = time.format(new Date(now)).equals(time.format(time.parse(times[x])));
					timeLoc = lastRun;
					if (p.getProperty("allowCatchup", "true").equals("true")) {
						// Steps a minute at a time from lastRun to now looking for a passed
						// occurrence, so a lastRun one day back costs about 1440 passes per listed
						// time.
						while (timesMatch == false && timeLoc < now) {
							timesMatch = time.format(new Date(timeLoc)).equals(time.format(time.parse(times[x])));
							// a time missed since the last run counts on a day that the schedule runs on
							final Calendar c = Calendar.getInstance();
							c.setTimeInMillis(timeLoc);
							if (timesMatch && p.getProperty("scheduleType", "").equals("weekly")) {
								timesMatch = p.getProperty("weekDays", "").indexOf("(" + c.get(Calendar.DAY_OF_WEEK) + ")") >= 0;
								weekDaysOK = weekDaysOK || timesMatch;
							}
							if (timesMatch && p.getProperty("scheduleType", "").equals("monthly")) {
								timesMatch = p.getProperty("monthDays", "").indexOf("(" + c.get(Calendar.DAY_OF_MONTH) + ")") >= 0;
								monthDaysOK = monthDaysOK || timesMatch;
							}
							timeLoc += 60000;
						}
					}
					// runSchedule only ever turns true, so one matching time in the list is
					// enough.
					if (p.getProperty("scheduleType", "").equals("daily") && timesMatch) {
						runSchedule = true;
					} else if (p.getProperty("scheduleType", "").equals("weekly") && timesMatch) {
						if (weekDaysOK) {
							runSchedule = true;
						}
					} else if (p.getProperty("scheduleType", "").equals("monthly") && timesMatch) {
						if (monthDaysOK) {
							runSchedule = true;
						}
					}
				}
			}
		} catch (final Exception e) {
			Common.debug(1, e);
		}
		return runSchedule;
	}

	/**
	 * Runs one sync on its own thread and, unless the copier reports it skipped, records
	 * timestamps, sends the log and failure emails and saves settings.
	 */
	class singleSyncher implements Runnable {
		Properties p = null;
		Properties schedule = null;

		public singleSyncher(final Properties p, final Properties schedule) {
			this.p = p;
			this.schedule = schedule;
		}

		public void run() {
			p.put("lastRunStart", (new Date().getTime()) + "");
			p.put("lastRunEnd", "0");
			final String msg = SyncCopier.runSync(p, true, true, false);
			// A message containing skipped leaves lastRun untouched and lastRunEnd at 0, and no
			// email is sent.
			if (msg.indexOf("skipped") < 0) {
				p.put("lastRun", (new Date().getTime() + 60000) + "");
				p.put("lastRunEnd", (new Date().getTime()) + "");
				final Properties activeSync = SyncsScheduler.getActiveSync(SyncsMonitor.getActiveSyncs(), p);
				// The log is mailed directly here with send true, unlike the group path, which
				// only collects it.
				SyncsScheduler.processEmailSyncLog(p, activeSync, schedule, true);
				SyncsScheduler.processEmailSyncFailures(p, activeSync, schedule);
				Common.saveSettings();
				Common.doCommandNow("updateSettings", "send", PrefsMonitor.getPrefs());
			}
			if (msg.equals("") == false) {
				Common.append("Sync Message: " + p.getProperty("name") + " : " + msg);
			}
		}
	}
}
