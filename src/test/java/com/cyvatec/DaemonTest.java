package com.cyvatec;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvatec.remote.CommandProcessor;
import com.cyvatec.sync.PrefsMonitor;
import com.cyvatec.sync.SyncFixture;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

public class DaemonTest {

	static Process daemon;

	@AfterAll
	public static void stop() {
		if (daemon != null)
			daemon.destroy();
	}

	@Test
	public void settingsAndCommandsReachTheDaemon() throws Exception {
		new File(Common.getPrefsDir() + "prefs.obj").delete();
		System.getProperties().put("com.cyvatec.sync.commands", new Vector());
		daemon = CyvaTec.startProcess("-dt");
		// a client that does not send the daemon's key first is refused before a command of its is read
		int port = Integer.parseInt(System.getProperty("dest_port"));
		SyncFixture.waitFor(() -> StartTest.held(port + 1));
		Socket other = new Socket("127.0.0.1", port);
		ObjectOutputStream out = new ObjectOutputStream(other.getOutputStream());
		ObjectInputStream in = new ObjectInputStream(other.getInputStream());
		Properties command = new Properties();
		command.put("type", "saveSettings");
		command.put("action", "run");
		command.put("object", new Properties());
		out.writeObject(command);
		out.flush();
		assertThrows(Exception.class, () -> in.readObject());
		other.close();
		new CommandProcessor().startCommandWatcher("gui");

		Properties sync = new Properties();
		sync.put("id", "1");
		sync.put("name", "Docs Backup");
		PrefsMonitor.getSyncs().addElement(sync);
		Common.doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());

		Properties p = new Properties();
		Common.doCommandNow("getActiveSyncs", "respond", p);
		Common.waitCommand(p, 30);

		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(Common.getPrefsDir() + "prefs.obj"));
		Properties saved = (Properties) ois.readObject();
		ois.close();
		assertEquals("Docs Backup", ((Properties) ((Vector) saved.get("syncs")).elementAt(0)).getProperty("name"));

		// a new daemon reads the settings back and hands them to its GUI
		daemon.destroy();
		daemon.waitFor();
		PrefsMonitor.setPrefs(new Properties());
		daemon = CyvaTec.startProcess("-dt");
		long end = System.currentTimeMillis() + 30000;
		while (PrefsMonitor.getSyncs().size() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals("Docs Backup", ((Properties) PrefsMonitor.getSyncs().elementAt(0)).getProperty("name"));
	}
}
