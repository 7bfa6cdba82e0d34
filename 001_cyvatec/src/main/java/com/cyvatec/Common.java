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
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.swing.JComboBox;

public class Common {

	// true in the daemon process, false in the GUI
	public static boolean daemon = false;

	public static Vector logWindow = new Vector();
	public static Vector logDisk = new Vector();

	static SimpleDateFormat logDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");

	/////////////////
	// process and commands
	/////////////////

	public static void doCommandNow(String type, String action, Properties obj) {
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
		while (obj.remove("command_finished") == null) {
			if (System.currentTimeMillis() > end)
				throw new Exception("Timeout waiting for command response.");
			Thread.sleep(10);
		}
	}

	public static synchronized void saveSettings() {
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

	public static void quitNow() {
		saveSettings();
		System.exit(0);
	}

	public static void quitNowGui() {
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
		String line;
		synchronized (logDate) {
			line = logDate.format(new Date()) + "|" + s;
		}
		if (daemon) {
			logDisk.addElement(line);
			Properties p = new Properties();
			p.put("logMsg", line);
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
		if (level > debugLevel())
			return;
		if (obj instanceof Throwable)
			append(getStackString((Throwable) obj));
		else
			append("" + obj);
	}

	public static void debug(int level, Object obj, boolean echo) {
		if (echo) {
			debug(level, obj);
		} else if (level <= debugLevel()) {
			System.out.println(new Date() + "|" + (obj instanceof Throwable ? getStackString((Throwable) obj) : obj));
		}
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
		if (master == null || search == null || search.length() == 0)
			return master;
		return master.replace(search, replace);
	}

	public static String url_encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF8").replace("+", "%20");
		} catch (Exception e) {
			return s;
		}
	}

	public static String url_decode(String s) {
		if (s == null)
			return null;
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

	public static String encode_pass(String s) {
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
		if (!caseSensitive) {
			pattern = pattern.toUpperCase();
			text = text.toUpperCase();
		}
		return wildcard(pattern, 0, text, start);
	}

	static boolean wildcard(String p, int pi, String t, int ti) {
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
		return String.format("%032x", new BigInteger(1, m.digest(s.getBytes("UTF8"))));
	}

	public static Vector getMACs() throws Exception {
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

	public static SyncObj getSyncObj(String url) {
		return getSyncObj(url, null);
	}

	public static SyncObj getSyncObj(String url, Properties settings) {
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

	public static Date getNextRunDate(Properties schedule, Properties sync) {
		return null;
	}

	/////////////////
	// encryption
	/////////////////

	// the header of an encrypted file, and of one encrypted in chunks followed by its chunk size
	public static String encryptedNote = "CYVATEC-ENCRYPTED-FILE\r\n";
	public static String encryptedNoteChunked = "CYVATEC-ENCRYPTED-CHNK\r\n";
	public static String encryptedDefaultSize = "01048576";

	// a new AES key: base64 of the serialized SecretKey
	public static String genKey() throws Exception {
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

	public static void installStartupShortcut() throws Exception {
	}

	public static void removeStartupShortcut() throws Exception {
	}

	public static void install_osx_service() throws Exception {
	}

	public static void remove_osx_service() throws Exception {
	}

	public static void install_windows_service() throws Exception {
	}

	public static void remove_windows_service() throws Exception {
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
