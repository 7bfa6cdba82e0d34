/*
 * Gathers the static helpers that the GUI and daemon processes share. Work passes between threads
 * as command Properties queued in a Vector, which is kept under the system property
 * com.cyvatec.sync.commands. CyvaTec.main must install that Vector before doCommandNow runs, and
 * waitCommand then polls the queued object for a completion flag. Log lines go to logWindow in the
 * GUI, and to logDisk and the queue in the daemon, chosen by the daemon and guiConnected flags.
 * Settings, keys and start-up entries live under getPrefsDir, and getNextRunDate turns a schedule
 * and a sync's lastRun into the next minute it fires.
 */
package com.cyvatec;

import com.cyvatec.gui.SyncsWindow;
import com.cyvatec.sync.PrefsMonitor;
import com.cyvatec.sync.SyncFTP;
import com.cyvatec.sync.SyncFile;
import com.cyvatec.sync.SyncHTTP;
import com.cyvatec.sync.SyncObj;
import com.cyvatec.sync.SyncSFTP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.JComboBox;

public class Common {

	// true in the daemon process, false in the GUI
	public static boolean daemon = false;
	// in the daemon: a GUI is connected, to take the logWindow lines
	public static boolean guiConnected = false;

	public static Vector logWindow = new Vector();
	public static Vector logDisk = new Vector();

	/**
	 * append locks on this object around format, because SimpleDateFormat keeps mutable state and
	 * is not thread-safe.
	 */
	static SimpleDateFormat logDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");

	/////////////////
	// process and commands
	/////////////////

	public static void doCommandNow(String type, String action, Properties obj) {
		// Bundles type, action, the payload under object and a random guid, then appends the
		// bundle to the shared queue and returns at once; another thread drains it. Before
		// CyvaTec.main installs the queue, the lookup gives null and addElement throws
		// NullPointerException.
		Properties p = new Properties();
		p.put("type", type);
		p.put("action", action);
		p.put("object", obj);
		p.put("guid", UUID.randomUUID().toString());
		((Vector) System.getProperties().get("com.cyvatec.sync.commands")).addElement(p);
	}

	public static void waitCommand(Properties obj) throws Exception {
		waitCommand(obj, 60);
	}

	public static void waitCommand(Properties obj, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Polls every 10 ms until another thread puts command_finished into obj. remove both
		// detects the flag and consumes it, so the same object can be waited on again later; once
		// the deadline passes (60 s by default) it throws.
		while (obj.remove("command_finished") == null) {
			if (System.currentTimeMillis() > end)
				throw new Exception("Timeout waiting for command response.");
			Thread.sleep(10);
		}
	}

	public static synchronized void saveSettings() {
		// Writes to prefs.obj.tmp first and replaces prefs.obj only afterwards, so a failed write
		// leaves the old file in place. It is synchronized so two callers never share the
		// temporary file, and errors are logged at level 0 instead of thrown.
		try {
			File f = new File(getPrefsDir() + "prefs.obj");
			File tmp = new File(getPrefsDir() + "prefs.obj.tmp");
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tmp));
			oos.writeObject(PrefsMonitor.getPrefs());
			oos.close();
			f.delete();
			tmp.renameTo(f);
		} catch (Exception e) {
			debug(0, e);
		}
	}

	// the key that a GUI sends first to its daemon: kept in the settings folder, readable by its owner only
	public static String daemonKey() throws Exception {
		// The first call stores 32 random bytes as base64; later calls read the same file back,
		// trimmed, so every process of this user gets the same key.
		File f = new File(getPrefsDir() + "daemon.key");
		if (!f.exists()) {
			byte[] b = new byte[32];
			new SecureRandom().nextBytes(b);
			f.createNewFile();
			// Removes read and write for everyone, then grants both to the owner alone, before any
			// key text is written.
			f.setReadable(false, false);
			f.setWritable(false, false);
			f.setReadable(true, true);
			f.setWritable(true, true);
			write(f, encode64(b));
		}
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF8").trim();
	}

	public static void quitNow() {
		saveSettings();
		System.exit(0);
	}

	public static void quitNowGui() {
		// Saves the window size, position and divider as strings under gui, creating that entry
		// when it is missing, then queues the whole preferences for saveSettings.
		Properties gui = (Properties) PrefsMonitor.getPrefs().get("gui");
		if (gui == null)
			gui = new Properties();
		SyncsWindow w = SyncsWindow.thisObj;
		gui.put("width", w.getWidth() + "");
		gui.put("height", w.getHeight() + "");
		gui.put("x", w.getX() + "");
		gui.put("y", w.getY() + "");
		gui.put("syncSplitPaneDividerLocation", w.syncSplitPane.getDividerLocation() + "");
		PrefsMonitor.getPrefs().put("gui", gui);
		doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());
		// the command thread may be the caller: exit once it has sent the settings
		new Thread(new Runnable() {
			public void run() {
				Vector commands = (Vector) System.getProperties().get("com.cyvatec.sync.commands");
				try {
					// Waits for the queue to empty, at most 50 × 100 ms = 5 s, then 500 ms more;
					// interruptions are swallowed so the exit still happens.
					for (int x = 0; x < 50 && commands.size() > 0; x++)
						Thread.sleep(100);
					Thread.sleep(500);
				} catch (Exception e) {
				}
				System.exit(0);
			}
		}).start();
	}

	public static void restartCyvaTecGui() {
		try {
			// Exits even when starting the -t process failed, after logging the error.
			CyvaTec.startProcess("-t");
		} catch (Exception e) {
			debug(0, e);
		}
		System.exit(0);
	}

	public static void exec(String[] cmd) throws Exception {
		exec(cmd, true);
	}

	public static void exec(String[] cmd, boolean wait) throws Exception {
		// Merging stderr into stdout lets one read drain both, and reading before waitFor keeps
		// the child from blocking on a full pipe. Non-blank output is logged; with wait false
		// nothing is read.
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		if (wait) {
			InputStream in = proc.getInputStream();
			String out = new String(in.readAllBytes());
			proc.waitFor();
			if (out.trim().length() > 0)
				append(out.trim());
		}
	}

	/////////////////
	// log
	/////////////////

	public static void append(String s) {
		// In the daemon the stamped line goes to logDisk and, only while a GUI is connected, out
		// as a logWindow command; in the GUI it goes to logWindow.
		String line;
		synchronized (logDate) {
			line = logDate.format(new Date()) + "|" + s;
		}
		if (daemon) {
			logDisk.addElement(line);
			Properties p = new Properties();
			p.put("logMsg", line);
			if (guiConnected)
				doCommandNow("logWindow", "send", p);
		} else {
			logWindow.addElement(line);
		}
	}

	static int debugLevel() {
		try {
			return Integer.parseInt(System.getProperty("com.cyvatec.debug", "0").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static void debug(int level, Object obj) {
		// A message shows when level is at most debugLevel (the com.cyvatec.debug property, 0 when
		// missing or not an integer): level 0 shows by default, level 2 needs 2 or more. A
		// Throwable is logged as its stack trace.
		if (level > debugLevel())
			return;
		if (obj instanceof Throwable)
			append(getStackString((Throwable) obj));
		else
			append("" + obj);
	}

	// prints only: the command threads log this way so that nothing is echoed over the network
	public static void debug(int level, Object obj, boolean echo) {
		if (level <= debugLevel())
			System.out.println(new Date() + "|" + obj);
	}

	public static String getStackString(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/////////////////
	// places
	/////////////////

	public static String getPrefsDir() {
		// Builds home/.appname/ with forward slashes, such as ~/.CyvaTec/ when appname is unset,
		// and creates it on every call so callers can write there directly.
		String dir = System.getProperty("user.home").replace('\\', '/') + "/." + System.getProperty("appname", "CyvaTec") + "/";
		new File(dir).mkdirs();
		return dir;
	}

	public static String getLogDir() {
		String dir = getPrefsDir() + "logs/";
		new File(dir).mkdirs();
		return dir;
	}

	public static void writeFileFromJar(String res, String dir, boolean overwrite) {
		// Copies the jar resource into dir under the name last(res). An existing file is kept
		// unless overwrite is set; a missing resource or an error is only logged at level 1.
		try {
			File f = new File(dir, last(res));
			if (f.exists() && !overwrite)
				return;
			InputStream in = Common.class.getResourceAsStream("/" + res);
			if (in == null) {
				debug(1, "Not in the jar:" + res);
				return;
			}
			FileOutputStream out = new FileOutputStream(f);
			in.transferTo(out);
			out.close();
			in.close();
		} catch (Exception e) {
			debug(1, e);
		}
	}

	public static boolean machine_is_x() {
		return System.getProperty("os.name", "").toUpperCase().startsWith("MAC OS X");
	}

	public static boolean machine_is_windows() {
		return System.getProperty("os.name", "").toUpperCase().startsWith("WINDOWS");
	}

	public static boolean machine_is_linux() {
		return System.getProperty("os.name", "").toUpperCase().startsWith("LINUX");
	}

	/////////////////
	// text
	/////////////////

	public static String replace_str(String master, String search, String replace) {
		// Returns master unchanged for a null argument or an empty search, since String.replace
		// with an empty search would insert replace between every character.
		if (master == null || search == null || search.length() == 0)
			return master;
		return master.replace(search, replace);
	}

	public static String url_encode(String s) {
		try {
			// Null encodes as empty. Spaces, which URLEncoder writes as +, become %20, while a
			// literal plus is already %2B.
			return URLEncoder.encode(s == null ? "" : s, "UTF8").replace("+", "%20");
		} catch (Exception e) {
			return s;
		}
	}

	public static String url_decode(String s) {
		if (s == null)
			return null;
		// Works on UTF-8 bytes, so %C3%A9 rebuilds one character. A % not followed by two hex
		// digits is kept as is, and + stays a plus.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (int x = 0; x < b.length; x++) {
			if (b[x] == '%' && x + 2 < b.length && Character.digit(b[x + 1], 16) >= 0 && Character.digit(b[x + 2], 16) >= 0) {
				baos.write(Integer.parseInt(new String(b, x + 1, 2), 16));
				x += 2;
			} else
				baos.write(b[x]);
		}
		return new String(baos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	public static String safeURL(String url) {
		if (url == null)
			return null;
		int start = url.indexOf("://");
		int at = url.lastIndexOf("@", url.indexOf("/", start + 3) < 0 ? url.length() : url.indexOf("/", start + 3));
		if (start < 0 || at < start)
			return url;
		String userInfo = url.substring(start + 3, at);
		if (userInfo.indexOf(":") >= 0)
			userInfo = userInfo.substring(0, userInfo.indexOf(":")) + ":********";
		return url.substring(0, start + 3) + userInfo + url.substring(at);
	}

	public static String last(String item) {
		return SyncSFTP.last(item);
	}

	public static String all_but_last(String item) {
		return SyncSFTP.all_but_last(item);
	}

	public static String format_bytes_short(String bytes) {
		try {
			return format_bytes_short(Long.parseLong(bytes));
		} catch (Exception e) {
			return bytes;
		}
	}

	public static String format_bytes_short(long bytes) {
		// Divides by 1024 until below 1024 or at TB, keeping one decimal: 1536 gives 1.5KB and
		// 5368709120 gives 5.0GB, while 500 gives 500B. Locale.US keeps the point a dot.
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double d = bytes;
		int unit = 0;
		while (Math.abs(d) >= 1024 && unit < units.length - 1) {
			d /= 1024;
			unit++;
		}
		if (unit == 0)
			return bytes + units[0];
		return String.format(java.util.Locale.US, "%.1f%s", d, units[unit]);
	}

	public static String encode64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	public static byte[] decode64(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	// the password lock's stored form: "pbkdf2:" salt ":" hash, in base64; the salt of stored, or a new one
	public static String hashPass(String pass, String stored) throws Exception {
		// Reusing the salt from stored makes the same password give the same string, which is what
		// checkPass compares; otherwise a fresh random 16-byte salt is used.
		byte[] salt = new byte[16];
		if (stored != null && stored.startsWith("pbkdf2:"))
			salt = decode64(stored.split(":")[1]);
		else
			new SecureRandom().nextBytes(salt);
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(pass.toCharArray(), salt, 100000, 256)).getEncoded();
		return "pbkdf2:" + encode64(salt) + ":" + encode64(hash);
	}

	// true when pass is the stored password lock, hashed or, as older settings keep it, in base64
	public static boolean checkPass(String pass, String stored) {
		// A null stored value throws inside the try and yields false. Any value without the
		// pbkdf2: prefix is compared with the base64 of pass in the default charset.
		try {
			if (stored.startsWith("pbkdf2:"))
				return hashPass(pass, stored).equals(stored);
		} catch (Exception e) {
			debug(1, e);
			return false;
		}
		return encode64(pass.getBytes()).equals(stored);
	}

	public static String encode_pass(String s) {
		// Null or empty gives empty. Otherwise each UTF-8 byte is XORed with one fixed byte before
		// base64, and decode_pass applies the same XOR to undo it, returning its input unchanged
		// when decoding throws.
		if (s == null || s.equals(""))
			return "";
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (int x = 0; x < b.length; x++)
			b[x] = (byte) (b[x] ^ 0x5A);
		return encode64(b);
	}

	public static String decode_pass(String s) {
		if (s == null || s.equals(""))
			return "";
		try {
			byte[] b = decode64(s);
			for (int x = 0; x < b.length; x++)
				b[x] = (byte) (b[x] ^ 0x5A);
			return new String(b, java.nio.charset.StandardCharsets.UTF_8);
		} catch (Exception e) {
			return s;
		}
	}

	// matches the whole text against a pattern where * is any run of characters and ? any one character
	public static boolean do_search(String pattern, String text, boolean caseSensitive, int start) {
		// Without case sensitivity both strings are upper-cased. Matching starts at text index
		// start and must use up the rest, so "a*" matches "abc" from 0 but not from 1.
		if (!caseSensitive) {
			pattern = pattern.toUpperCase();
			text = text.toUpperCase();
		}
		return wildcard(pattern, 0, text, start);
	}

	static boolean wildcard(String p, int pi, String t, int ti) {
		// At a * it tries every split of the remaining text, from empty to all of it, recursing on
		// the rest of the pattern. For "a*c" against "abc", the empty split fails at b and "b"
		// then matches; the result is true only when pattern and text end together.
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '*') {
				for (int x = ti; x <= t.length(); x++)
					if (wildcard(p, pi + 1, t, x))
						return true;
				return false;
			}
			if (ti >= t.length() || (c != '?' && c != t.charAt(ti)))
				return false;
			pi++;
			ti++;
		}
		return ti == t.length();
	}

	public static Object CLONE(Object o) {
		// Deep copy by serializing to memory and reading back, so every reachable object must be
		// Serializable; a failure is logged and gives null.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
			return new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray())).readObject();
		} catch (Exception e) {
			debug(1, e);
			return null;
		}
	}

	// true when something in a (every key of a Properties, every element of a Vector) differs in b
	public static boolean deepNotEquals(Object a, Object b) {
		// Two nulls are equal and a single null differs. Vectors of different sizes differ, and
		// mixed types such as a Properties against a Vector fall through to equals.
		if (a == null || b == null)
			return a != b;
		if (a instanceof Properties && b instanceof Properties) {
			Enumeration keys = ((Properties) a).keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (deepNotEquals(((Properties) a).get(key), ((Properties) b).get(key)))
					return true;
			}
			return false;
		}
		if (a instanceof Vector && b instanceof Vector) {
			if (((Vector) a).size() != ((Vector) b).size())
				return true;
			for (int x = 0; x < ((Vector) a).size(); x++)
				if (deepNotEquals(((Vector) a).elementAt(x), ((Vector) b).elementAt(x)))
					return true;
			return false;
		}
		return !a.equals(b);
	}

	public static void loadCombo(JComboBox combo, String value) {
		// Selects the first item whose text matches value ignoring case; if none does, value is
		// added and selected.
		for (int x = 0; x < combo.getItemCount(); x++) {
			if (combo.getItemAt(x).toString().equalsIgnoreCase(value)) {
				combo.setSelectedIndex(x);
				return;
			}
		}
		combo.addItem(value);
		combo.setSelectedItem(value);
	}

	public static String getMD5(String s) throws Exception {
		MessageDigest m = MessageDigest.getInstance("MD5");
		// Signum 1 keeps the digest positive and %032x zero-pads it, so the result is always 32
		// lower-case hex digits.
		return String.format("%032x", new BigInteger(1, m.digest(s.getBytes("UTF8"))));
	}

	public static Vector getMACs() throws Exception {
		// Each address becomes upper-case hex pairs joined by colons, and interfaces without one
		// are skipped. When none remain, the host name is the only entry.
		Vector macs = new Vector();
		Enumeration en = NetworkInterface.getNetworkInterfaces();
		while (en != null && en.hasMoreElements()) {
			byte[] b = ((NetworkInterface) en.nextElement()).getHardwareAddress();
			if (b == null || b.length == 0)
				continue;
			String mac = "";
			for (int x = 0; x < b.length; x++)
				mac += (x > 0 ? ":" : "") + String.format("%02X", b[x]);
			macs.addElement(mac);
		}
		if (macs.size() == 0)
			macs.addElement(java.net.InetAddress.getLocalHost().getHostName());
		return macs;
	}

	/////////////////
	// sync
	/////////////////

	public static SyncObj getSyncObj(String url, Properties settings) {
		// The scheme is the text before the first colon, lower-cased, and prefix tests let ftps
		// and https through. Other schemes give null, and a URL with no colon makes substring
		// throw.
		String protocol = url.substring(0, url.indexOf(":")).toLowerCase();
		if (protocol.equals("file"))
			return new SyncFile(url, settings);
		if (protocol.equals("sftp"))
			return new SyncSFTP(url, settings);
		if (protocol.startsWith("ftp"))
			return new SyncFTP(url, settings);
		if (protocol.startsWith("http"))
			return new SyncHTTP(url, settings);
		return null;
	}

	// The minute at which SyncsScheduler.checkSchedule first fires for this schedule after the sync's lastRun,
	// or null when it never will.
	public static Date getNextRunDate(Properties schedule, Properties sync) {
		// A missing lastRun counts as now. Unknown types, any parse failure or a schedule with no
		// times give null.
		try {
			long lastRun = Long.parseLong(sync.getProperty("lastRun", "" + System.currentTimeMillis()));
			String type = schedule.getProperty("scheduleType", "");
			// a daily schedule fires at its times even before a lastRun set further ahead than the scheduler's minute
			if (type.equals("daily"))
				lastRun = Math.min(lastRun, System.currentTimeMillis() + 60000);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(lastRun);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			if (type.equals("minutely") || type.equals("hourly")) {
				// An amount of 0 leaves wait at 0 (minutely) or 1 (hourly), which gives null.
				long wait = type.equals("minutely") ? 60000L * Integer.parseInt(schedule.getProperty("minutelyAmount")) : 3600000L * Integer.parseInt(schedule.getProperty("hourlyAmount")) + 1;
				if (wait <= 1)
					return null;
				// Adding 59999 ms and dropping the seconds rounds up to a whole minute. A lastRun
				// exactly on a minute with minutely 5 gives that minute plus 5; the extra hourly
				// millisecond moves an exact hour on to the minute after it.
				c.setTimeInMillis(lastRun + wait + 59999);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				return c.getTime();
			}
			if (!type.equals("daily") && !type.equals("weekly") && !type.equals("monthly"))
				return null;
			Vector times = new Vector();
			String[] parts = schedule.getProperty("scheduleTime", "").toUpperCase().split(",");
			SimpleDateFormat time = new SimpleDateFormat("HH:mm");
			for (int x = 0; x < parts.length; x++) {
				if (parts[x].trim().equals(""))
					continue;
				// Text containing M after upper-casing is read as 12-hour with AM/PM, else as
				// 24-hour. Parsing lands on the epoch day, and adding the zone offset turns that
				// into minutes after local midnight, so both 2:30 PM and 14:30 give 870.
				Date d = parts[x].indexOf("M") >= 0 ? new SimpleDateFormat("hh:mm aa").parse(parts[x]) : time.parse(parts[x]);
				times.addElement(Integer.valueOf((int) (d.getTime() + TimeZone.getDefault().getOffset(d.getTime())) / 60000 % 1440));
			}
			Collections.sort(times);
			// Times before lastRun's minute are skipped, but one on that minute counts. The search
			// walks day by day from that day's midnight for at most 400 days, taking each day's
			// times in sorted order.
			long start = c.getTimeInMillis();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			for (int day = 0; day < 400 && times.size() > 0; day++) {
				// A weekly day must appear as (n) in weekDays, with n from 1 for Sunday to 7 for
				// Saturday; a monthly day must appear as (d) in monthDays, such as (15).
				boolean dayOK = type.equals("daily") || (type.equals("weekly") && schedule.getProperty("weekDays", "").indexOf("(" + c.get(Calendar.DAY_OF_WEEK) + ")") >= 0) || (type.equals("monthly") && schedule.getProperty("monthDays", "").indexOf("(" + c.get(Calendar.DAY_OF_MONTH) + ")") >= 0);
				for (int x = 0; x < times.size(); x++) {
					Calendar t = (Calendar) c.clone();
					t.set(Calendar.HOUR_OF_DAY, ((Integer) times.elementAt(x)).intValue() / 60);
					t.set(Calendar.MINUTE, ((Integer) times.elementAt(x)).intValue() % 60);
					if (t.getTimeInMillis() < start)
						continue;
					if (dayOK)
						return t.getTime();
				}
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		} catch (Exception e) {
			debug(2, e);
		}
		return null;
	}

	/////////////////
	// encryption
	/////////////////

	// the header of an encrypted file, and of one encrypted in chunks followed by its chunk size
	public static String encryptedNote = "CYVATEC-ENCRYPTED-FILE\r\n";
	/**
	 * Both headers are 24 characters including CRLF, so one fixed-length read tells the two kinds
	 * apart.
	 */
	public static String encryptedNoteChunked = "CYVATEC-ENCRYPTED-CHNK\r\n";
	/**
	 * Eight zero-padded digits: 1048576 bytes, or 1 MiB.
	 */
	public static String encryptedDefaultSize = "01048576";

	// a new AES key: base64 of the serialized SecretKey
	public static String genKey() throws Exception {
		// The text holds the Java-serialized 128-bit SecretKey object, not the raw key bytes.
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(128);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(kg.generateKey());
		oos.close();
		return encode64(baos.toByteArray());
	}

	public static String fixKey(String key) {
		return key.replaceAll("\\s", "");
	}

	/////////////////
	// start-up and service
	/////////////////

	// the file that starts the GUI at login: an XDG autostart entry, a LaunchAgent or a Startup-folder command
	static File startupShortcut() {
		// Windows takes the folder from the APPDATA variable; any system not detected as macOS or
		// Windows uses the XDG path.
		String home = System.getProperty("user.home");
		String appname = System.getProperty("appname", "CyvaTec");
		if (machine_is_x())
			return new File(home + "/Library/LaunchAgents/com.cyvatec." + appname + ".plist");
		if (machine_is_windows())
			return new File(System.getenv("APPDATA") + "/Microsoft/Windows/Start Menu/Programs/Startup/" + appname + ".cmd");
		return new File(home + "/.config/autostart/" + appname + ".desktop");
	}

	/**
	 * RunAtLoad makes launchd run the command when the plist loads; each argument is its own
	 * string element, so no shell quoting is involved.
	 */
	static String launchdPlist(String label, List<String> cmd) {
		String args = "";
		for (int x = 0; x < cmd.size(); x++)
			args += "<string>" + cmd.get(x) + "</string>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>Label</key><string>" + label + "</string><key>ProgramArguments</key><array>" + args + "</array><key>RunAtLoad</key><true/></dict></plist>\n";
	}

	static String commandLine(List<String> cmd) {
		// Wraps any argument containing a space in double quotes, for a .cmd file, a desktop Exec
		// line or schtasks.
		String line = "";
		for (int x = 0; x < cmd.size(); x++)
			line += (x > 0 ? " " : "") + (cmd.get(x).indexOf(" ") >= 0 ? "\"" + cmd.get(x) + "\"" : cmd.get(x));
		return line;
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF8"));
		out.close();
	}

	public static void installStartupShortcut() throws Exception {
		// The entry reruns this program with -t. On Windows the empty "" title stops start from
		// taking the first quoted argument as the window title.
		List<String> cmd = CyvaTec.command("-t");
		String appname = System.getProperty("appname", "CyvaTec");
		if (machine_is_x())
			write(startupShortcut(), launchdPlist("com.cyvatec." + appname, cmd));
		else if (machine_is_windows())
			write(startupShortcut(), "@start \"\" " + commandLine(cmd) + "\r\n");
		else
			write(startupShortcut(), "[Desktop Entry]\nType=Application\nName=" + appname + "\nExec=" + commandLine(cmd) + "\nX-GNOME-Autostart-enabled=true\n");
	}

	public static void removeStartupShortcut() throws Exception {
		startupShortcut().delete();
	}

	// the daemon as a LaunchDaemon
	public static void install_osx_service() throws Exception {
		// Writes the daemon's plist, which runs with -d, and loads it at once; writing under
		// /Library needs administrator rights.
		File plist = new File("/Library/LaunchDaemons/com.cyvatec." + System.getProperty("appname", "CyvaTec") + ".daemon.plist");
		write(plist, launchdPlist("com.cyvatec." + System.getProperty("appname", "CyvaTec") + ".daemon", CyvaTec.command("-d")));
		exec(new String[] { "launchctl", "load", plist.getPath() });
	}

	public static void remove_osx_service() throws Exception {
		File plist = new File("/Library/LaunchDaemons/com.cyvatec." + System.getProperty("appname", "CyvaTec") + ".daemon.plist");
		// Unloads before deleting so launchd stops the daemon while its plist still exists.
		exec(new String[] { "launchctl", "unload", plist.getPath() });
		plist.delete();
	}

	// the daemon as a task that starts with Windows
	public static void install_windows_service() throws Exception {
		// ONSTART with /RU SYSTEM runs the -d daemon at boot as SYSTEM, and /F replaces an
		// existing task of the same name.
		exec(new String[] { "schtasks", "/Create", "/F", "/SC", "ONSTART", "/RU", "SYSTEM", "/TN", System.getProperty("appname", "CyvaTec"), "/TR", commandLine(CyvaTec.command("-d")) });
	}

	public static void remove_windows_service() throws Exception {
		exec(new String[] { "schtasks", "/Delete", "/F", "/TN", System.getProperty("appname", "CyvaTec") });
	}

	/////////////////
	// licence
	/////////////////

	// The key scheme is not part of this project: no code is accepted.
	public static boolean register(String name, String email, String code) {
		return false;
	}

	// Stand-in for the registration server: it refuses every group code.
	public static String verifyGroupCode(String code) {
		return "Invalid Key";
	}
}
