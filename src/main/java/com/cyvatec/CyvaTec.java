/*
 * Starts the program in a role chosen by its first argument. With -d or -dt it runs as the daemon,
 * starting its logger, scheduler and command watcher. Otherwise it runs the GUI, starting a
 * temporary -dt daemon when none answers locally, then its command watcher, sync monitor and
 * window. command rebuilds the java command line used for such child processes and start-up
 * entries.
 */
package com.cyvatec;

import com.cyvatec.gui.SyncsWindow;
import com.cyvatec.remote.CommandProcessor;
import com.cyvatec.sync.SyncsLogger;
import com.cyvatec.sync.SyncsMonitor;
import com.cyvatec.sync.SyncsScheduler;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

public class CyvaTec {

	public static void main(String[] args) throws Exception {
		// Installed before any thread starts, since doCommandNow and the command threads find the
		// queue here.
		System.getProperties().put("com.cyvatec.sync.commands", new Vector());
		String arg = args.length > 0 ? args[0] : "";
		if (arg.equals("-d") || arg.equals("-dt")) {
			Common.daemon = true;
			new Thread(new SyncsLogger(true)).start();
			new Thread(new SyncsScheduler()).start();
			new CommandProcessor().startCommandWatcher(arg.equals("-d") ? "daemon" : "daemon_temp");
			return;
		}
		boolean daemonRunning = false;
		try {
			// Binding bind_port + 1 (53819 by default) fails when another process holds it, which
			// is read as a running daemon; a successful probe is closed at once.
			new ServerSocket(Integer.parseInt(System.getProperty("bind_port", "53818")) + 1, 1, InetAddress.getByName(System.getProperty("bind_ip", "127.0.0.1"))).close();
		} catch (Exception e) {
			daemonRunning = true;
		}
		if (daemonRunning)
			CommandProcessor.daemonMessage = "(Connected to Daemon)";
		else
			startProcess("-dt");
		new CommandProcessor().startCommandWatcher("gui");
		new Thread(new SyncsMonitor()).start();
		new SyncsWindow();
	}

	// starts this program again in a new process: same java, classpath and -D properties
	public static Process startProcess(String arg) throws Exception {
		return new ProcessBuilder(command(arg)).inheritIO().start();
	}

	public static List<String> command(String arg) {
		List<String> cmd = new Vector<String>();
		// Only the -D options are copied, so system properties such as appname carry over and
		// other JVM flags do not.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for (int x = 0; x < args.size(); x++)
			if (args.get(x).startsWith("-D"))
				cmd.add(args.get(x));
		cmd.add("-cp");
		// absolute, for the start-up entries that run it from another folder
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		for (int x = 0; x < path.length; x++)
			path[x] = new File(path[x]).getAbsolutePath();
		cmd.add(String.join(File.pathSeparator, path));
		cmd.add(CyvaTec.class.getName());
		cmd.add(arg);
		return cmd;
	}
}
