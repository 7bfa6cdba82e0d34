/*
 * Keeps the program's settings in one Properties object shared by all callers. getPrefs loads it
 * on first use from the serialized prefs.obj in the prefs folder, and keeps an empty object when
 * the file is missing or unreadable; setPrefs replaces it. getSyncs hands out the live Vector of
 * sync definitions under "syncs", creating it when absent, so edits to it become part of the
 * settings.
 */
package com.cyvatec.sync;

import com.cyvatec.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Properties;
import java.util.Vector;

public class PrefsMonitor {

	static Properties prefs = null;

	public static synchronized Properties getPrefs() {
		if (prefs == null) {
			prefs = new Properties();
			File f = new File(Common.getPrefsDir() + "prefs.obj");
			if (f.exists()) {
				try {
					FileInputStream in = new FileInputStream(f);
					try {
						prefs = (Properties) new ObjectInputStream(in).readObject();
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Common.debug(0, e);
				}
			}
		}
		return prefs;
	}

	public static synchronized void setPrefs(Properties p) {
		prefs = p;
	}

	public static Vector getSyncs() {
		Properties p = getPrefs();
		synchronized (p) {
			if (p.get("syncs") == null)
				p.put("syncs", new Vector());
			return (Vector) p.get("syncs");
		}
	}

	public static boolean isRegistered() {
		Properties p = getPrefs();
		String code = p.getProperty("registrationCode", "");
		if (code.equals(""))
			return false;
		if (Common.register(p.getProperty("registrationName", ""), p.getProperty("registrationEmail", ""), code))
			return true;
		return code.startsWith("G-") && Common.verifyGroupCode(code).trim().equals("OK");
	}
}
