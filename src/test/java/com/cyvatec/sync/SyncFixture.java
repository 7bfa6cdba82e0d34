package com.cyvatec.sync;

import com.cyvatec.Common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Builds syncs and folders for the tests; every sync is added to the shared PrefsMonitor list and
 * stays there.
 */
public class SyncFixture {

	static int ids = 0;

	public static void init() {
		// The command list lives in the system properties; lastPreview reads showPreview commands
		// from it.
		if (System.getProperties().get("com.cyvatec.sync.commands") == null)
			System.getProperties().put("com.cyvatec.sync.commands", new Vector());
		// a Sync reads the list of syncs from the prefs, which a first run has not saved yet
		PrefsMonitor.getSyncs();
	}

	public static Properties location(String protocol, String host, int port, String user, String pass, String path) {
		Properties p = new Properties();
		p.put("protocol", protocol);
		p.put("serverIP", host);
		// A negative port is stored as an empty string.
		p.put("serverPort", port < 0 ? "" : "" + port);
		p.put("username", user);
		// Stored encoded, the way a saved location holds its password.
		p.put("password", Common.encode_pass(pass));
		p.put("path", path);
		return p;
	}

	public static Properties folder(File dir) {
		// Forward slashes and a trailing slash, on Windows too.
		return location("file", "", -1, "", "", dir.getAbsolutePath().replace('\\', '/') + "/");
	}

	public static Properties sync(String syncType, Properties source, Properties destination, String... options) {
		init();
		Properties o = new Properties();
		// Pairs passed in options are applied after these defaults and override them.
		String[] defaults = { "zipCompressionLevel", "Best Compression", "preview", "false", "compareMethod", "modified", "moveSourceFiles", "false", "stableDelay", "10", "deleteOriginal", "false", "compareMethodMd5", "false", "fileEncryptionKey", "", "updateSizeDates", "false", "speed", "0", "maxBandwidth", "0", "moveSourceFilePath", "%path%/../archived/%name%", "stableIgnore", "false", "timezoneOffset", "0", "fileEncrypt", "false", "preScript", "", "postScript", "", "zipUpload", "false", "stableVerify", "false", "zipFileNameFormat", "CyvaTec_%MMddyyHHmmss%.zip", "compareMethodMd5Remote", "false", "zipstreaming", "false", "syncFileContents", "false", "includeFolders", "false", "threads", "1", "previewDateFormat", "MM/dd/yy hh:mm:ss aa", "cacheLastSource", "false", "fileDecrypt", "false", "ignoreDatesDeletions", "false", "foldersOnly", "false", "depth", "999", "maxDeleteCount", "500", "deleteOriginalFolder", "false" };
		for (int x = 0; x < defaults.length; x += 2)
			o.put(defaults[x], defaults[x + 1]);
		for (int x = 0; x < options.length; x += 2)
			o.put(options[x], options[x + 1]);
		o.put("patternMatching", new Vector());
		Properties s = new Properties();
		// Time plus a counter keeps ids distinct within one millisecond; the counter is
		// incremented first, so the sync with id suffix 0 is named "Sync 1".
		s.put("id", System.currentTimeMillis() + "" + (ids++));
		s.put("name", "Sync " + ids);
		s.put("type", "sync");
		s.put("enabled", "true");
		Properties t = new Properties();
		t.put("syncType", syncType);
		s.put("syncType", t);
		s.put("options", o);
		s.put("source", source);
		s.put("destination", destination);
		s.put("syncSchedule", new Properties());
		// Registered so groups and runs can find it by id.
		PrefsMonitor.getSyncs().addElement(s);
		return s;
	}

	public static File dir(Path base, String name) throws Exception {
		File f = base.resolve(name).toFile();
		f.mkdirs();
		return f;
	}

	public static File write(File dir, String rel, String text, long modified) throws Exception {
		File f = new File(dir, rel);
		// Creates missing parent folders for nested paths like "sub/deeper/c.txt".
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		// Set after writing, since the write itself changes the modified time.
		f.setLastModified(modified);
		return f;
	}

	// relative path -> size and modified second of each file, or "DIR"
	public static TreeMap<String, String> tree(File dir) throws Exception {
		TreeMap<String, String> t = new TreeMap<String, String>();
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			s.forEach(p -> {
				File f = p.toFile();
				String rel = dir.toPath().relativize(p).toString().replace('\\', '/');
				if (rel.equals(""))
					return;
				// Dates are compared in whole seconds.
				t.put(rel, f.isDirectory() ? "DIR" : f.length() + "@" + f.lastModified() / 1000);
			});
		}
		return t;
	}

	public static void waitFor(BooleanSupplier condition) throws Exception {
		// Gives up after 20 seconds, polling every 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	public static Properties status(Properties sync) {
		Vector v = SyncsMonitor.getActiveSyncs();
		// Searched from the end, so the newest status for the id wins when a sync has run more
		// than once.
		for (int x = v.size() - 1; x >= 0; x--) {
			Properties p = (Properties) v.elementAt(x);
			if (p.getProperty("status_id", "").equals(sync.getProperty("id")))
				return p;
		}
		return null;
	}

	public static Vector lastPreview() {
		Vector commands = (Vector) System.getProperties().get("com.cyvatec.sync.commands");
		// Returns the preview list of the latest showPreview command, or null when there is none.
		for (int x = commands.size() - 1; x >= 0; x--) {
			Properties c = (Properties) commands.elementAt(x);
			if (c.getProperty("type").equals("showPreview"))
				return (Vector) ((Properties) c.get("object")).get("previewList");
		}
		return null;
	}
}
