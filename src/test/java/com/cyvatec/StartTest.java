package com.cyvatec;

import static com.cyvatec.sync.SyncFixture.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvatec.gui.SettingsPanelsTest;
import com.cyvatec.gui.SyncsWindow;
import com.cyvatec.remote.CommandProcessor;
import com.cyvatec.sync.PrefsMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

public class StartTest {

	static Process daemon;

	// the GUI of a child process, answering its dialogs with Yes, and with the text of -Danswer where one asks
	public static class Gui {
		public static void main(String[] args) throws Exception {
			SettingsPanelsTest.answerDialogs(System.getProperty("answer"));
			CyvaTec.main(args);
			// tells the test once the window has joined its daemon
			while (!Thread.getAllStackTraces().keySet().toString().contains("commandReceiver"))
				Thread.sleep(100);
			System.out.println("connected");
		}
	}

	@AfterAll
	public static void stop() {
		if (daemon != null)
			daemon.destroy();
	}

	// by connecting: a check that binds the port could take it from a daemon that is starting
	static boolean held(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void theGuiStartsItsOwnDaemonOrJoinsTheRunningOne() throws Exception {
		int port = Integer.parseInt(System.getProperty("bind_port"));
		PrefsMonitor.getPrefs().put("checkForUpdates", "false");
		Common.saveSettings();
		// no daemon: the GUI starts a temporary one, which ends with the GUI
		List<String> cmd = CyvaTec.command("-t");
		cmd.set(cmd.size() - 2, Gui.class.getName());
		final Process gui = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final boolean[] connected = new boolean[1];
		new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(gui.getInputStream()));
					for (String line = out.readLine(); line != null; line = out.readLine())
						connected[0] = connected[0] || line.equals("connected");
				} catch (Exception e) {
				}
			}
		}).start();
		try {
			waitFor(() -> connected[0]);
			assertTrue(held(port + 1));
			assertEquals(1, gui.children().count());
			ProcessHandle temporary = gui.children().findFirst().get();
			gui.destroy();
			assertTrue(gui.waitFor(30, TimeUnit.SECONDS));
			temporary.onExit().get(30, TimeUnit.SECONDS);
			waitFor(() -> !held(port + 1));
		} finally {
			gui.descendants().forEach(ProcessHandle::destroy);
			gui.destroy();
		}

		// a daemon already running: the GUI connects to it and starts none
		daemon = CyvaTec.startProcess("-dt");
		waitFor(() -> held(port + 1));
		new Thread(new Runnable() {
			public void run() {
				try {
					Gui.main(new String[0]);
				} catch (Exception e) {
				}
			}
		}).start();
		waitFor(() -> SyncsWindow.thisObj != null && SyncsWindow.thisObj.getTitle().contains("(Connected to Daemon)"));
		assertEquals("(Connected to Daemon)", CommandProcessor.daemonMessage);
		assertEquals(1, ProcessHandle.current().children().count());
	}

	@Test
	public void quitKeepsTheWindowGeometry() throws Exception {
		// this test plays the daemon for a GUI in a child process, whose settings are new but for a password lock
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = server.getLocalPort();
		ServerSocket marker = new ServerSocket(port + 1, 1, InetAddress.getByName("127.0.0.1"));
		File home = Files.createTempDirectory("home").toFile();
		new File(home, ".CyvaTec").mkdirs();
		Properties prefs = new Properties();
		prefs.put("checkForUpdates", "false");
		prefs.put("p7d", Common.hashPass("sesame", null));
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(home, ".CyvaTec/prefs.obj")));
		out.writeObject(prefs);
		out.close();
		List<String> cmd = CyvaTec.command("-t");
		for (int x = 0; x < cmd.size(); x++) {
			if (cmd.get(x).startsWith("-Dbind_port=") || cmd.get(x).startsWith("-Ddest_port="))
				cmd.set(x, cmd.get(x).substring(0, cmd.get(x).indexOf("=") + 1) + port);
			if (cmd.get(x).startsWith("-Duser.home="))
				cmd.set(x, "-Duser.home=" + home);
		}
		cmd.set(cmd.size() - 2, Gui.class.getName());
		cmd.add(1, "-Danswer=sesame");
		Process gui = new ProcessBuilder(cmd).inheritIO().start();
		try {
			Socket sock = server.accept();
			sock.setSoTimeout(30000);
			ObjectOutputStream oos = new ObjectOutputStream(sock.getOutputStream());
			ObjectInputStream ois = new ObjectInputStream(sock.getInputStream());
			// a GUI sends the daemon's key first, from its settings folder
			Object key = ois.readObject();
			assertEquals(new String(Files.readAllBytes(new File(home, ".CyvaTec/daemon.key").toPath())), key);
			// the window asks for the earlier log once it stands
			long end = System.currentTimeMillis() + 30000;
			Properties command = null;
			do {
				command = (Properties) ois.readObject();
			} while (!command.getProperty("type").equals("getInitialLog") && System.currentTimeMillis() < end);
			Properties quit = new Properties();
			quit.put("type", "doQuitGui");
			quit.put("action", "run");
			quit.put("object", new Properties());
			quit.put("guid", "quit");
			oos.writeObject(quit);
			oos.flush();
			do {
				command = (Properties) ois.readObject();
			} while (!command.getProperty("type").equals("saveSettings") && System.currentTimeMillis() < end);
			Properties geometry = (Properties) ((Properties) command.get("object")).get("gui");
			assertEquals("800x550 at 50,50, divider 160", geometry.getProperty("width") + "x" + geometry.getProperty("height") + " at " + geometry.getProperty("x") + "," + geometry.getProperty("y") + ", divider " + geometry.getProperty("syncSplitPaneDividerLocation"));
			assertTrue(gui.waitFor(30, TimeUnit.SECONDS));
			sock.close();
		} finally {
			gui.destroy();
			server.close();
			marker.close();
		}
	}
}
