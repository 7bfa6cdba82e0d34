package com.cyvatec.sync;

import com.cyvatec.Common;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class SyncCopier {

	public static String runSync(Properties sync, boolean overridePreview, boolean singleThread, boolean forcePreview) {
		if (sync.getProperty("type", "").equals("group")) {
			Vector syncs = PrefsMonitor.getSyncs();
			String msg = "";
			for (int x = 0; x < syncs.size(); x++) {
				Properties p = (Properties) syncs.elementAt(x);
				if (p.getProperty("group", "").equals(sync.getProperty("id")) && !p.getProperty("type", "").equals("group"))
					msg += runSync(p, overridePreview, true, forcePreview);
			}
			return msg;
		}
		if (Sync.runningSyncs.containsKey(sync.getProperty("id", ""))) {
			Common.append("Sync skipped since it was already running:" + sync.getProperty("name"));
			return "Sync skipped since it was already running.";
		}
		Properties status = new Properties();
		status.put("sourceUrl", locationUrl((Properties) sync.get("source")));
		status.put("destinationUrl", locationUrl((Properties) sync.get("destination")));
		int threads = 1;
		try {
			threads = Integer.parseInt(((Properties) sync.get("options")).getProperty("threads", "1"));
		} catch (Exception e) {
		}
		Sync s = new Sync(threads, status, sync, overridePreview, forcePreview);
		if (!singleThread) {
			Thread t = new Thread(s);
			t.setName("Sync:" + sync.getProperty("name"));
			t.start();
			return "";
		}
		s.run();
		return status.getProperty("status_skipped", "");
	}

	public static void runSyncGui(final Properties pp) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				runSync((Properties) pp.get("sync"), false, true, pp.getProperty("forcePreview", "").equals("true"));
			}
		});
		t.setName("runSyncGui");
		t.start();
	}

	// the first root path of a location as a URL without its password
	static String locationUrl(Properties loc) {
		if (loc == null)
			return "";
		String path = loc.getProperty("path", "").trim();
		if (path.indexOf("\n") >= 0)
			path = path.substring(0, path.indexOf("\n")).trim();
		if (loc.getProperty("protocol", "file").equalsIgnoreCase("file"))
			return "file://" + path;
		return Common.safeURL(loc.getProperty("protocol") + "://" + Common.url_encode(loc.getProperty("username", "")) + ":" + Common.url_encode(Common.decode_pass(loc.getProperty("password", ""))) + "@" + loc.getProperty("serverIP", "") + ":" + loc.getProperty("serverPort", "") + path);
	}

	// Moves the items found on the side of url1 to url2 through target, deletes deleteList's items there
	// and logs the conflicts. conflictList is null for the second, reverse pass of a two-way sync.
	public static void doSync(final Sync sync, ArrayList modifiedList, ArrayList deleteList, ArrayList conflictList, final String url1, String url2, final Properties options, final SyncObj target) throws Exception {
		final boolean reverse = conflictList == null;
		final Properties sourceSettings = reverse ? sync.destination : sync.source;
		final Properties targetSettings = reverse ? sync.source : sync.destination;
		final String root2 = url2.endsWith("/") ? url2 : url2 + "/";
		ArrayList items = new ArrayList(new LinkedHashSet(modifiedList));
		ArrayList deletes = new ArrayList(new LinkedHashSet(deleteList));
		ArrayList conflicts = conflictList == null ? new ArrayList() : new ArrayList(new LinkedHashSet(conflictList));
		if (sync.preview) {
			String src = reverse ? url2 : url1;
			String dst = reverse ? url1 : url2;
			for (int x = 0; x < deletes.size(); x++)
				previewOnce(sync, (HashMap) deletes.get(x), "delete", src, dst);
			for (int x = 0; x < items.size(); x++)
				previewOnce(sync, (HashMap) items.get(x), "copy", src, dst);
			for (int x = 0; x < conflicts.size(); x++)
				previewOnce(sync, (HashMap) conflicts.get(x), "conflict", src, dst);
			return;
		}
		final Counter counter = new Counter(items.size() + deletes.size());
		sync.put("totalCount", "" + counter.total);
		sync.put("remainingCount", "" + counter.total);

		// deletions, deepest first
		Collections.sort(deletes, (a, b) -> depth((HashMap) b) - depth((HashMap) a));
		for (int x = 0; x < deletes.size(); x++) {
			sync.checkRunAction();
			HashMap p = (HashMap) deletes.get(x);
			String url = Sync.getProperty(p, "url");
			sync.put("lastFile", url);
			target.delete(url);
			sync.logPut("detailLog", "Deleted:" + Sync.getProperty(p, "relativePath"));
			deleteList.remove(p);
			counter.done(sync);
		}
		for (int x = 0; x < conflicts.size(); x++)
			sync.logPut("detailLog", "Conflict, changed on both sides, left alone:" + Sync.getProperty((HashMap) conflicts.get(x), "relativePath"));

		// folders, then the files on as many threads as asked for
		final Vector files = new Vector();
		for (int x = 0; x < items.size(); x++) {
			HashMap p = (HashMap) items.get(x);
			if (Sync.getProperty(p, "type", "").equals("DIR")) {
				sync.checkRunAction();
				target.mkdir(root2 + Sync.getProperty(p, "relativePath"), Long.parseLong(Sync.getProperty(p, "modified", "0")));
				sync.logPut("detailLog", "Created folder:" + Sync.getProperty(p, "relativePath"));
				modifiedList.remove(p);
				counter.done(sync);
			} else
				files.addElement(p);
		}
		int threads = 1;
		try {
			threads = Math.max(1, Integer.parseInt(options.getProperty("threads", "1")));
		} catch (Exception e) {
		}
		final ArrayList done = modifiedList;
		final Exception[] error = new Exception[1];
		Thread[] workers = new Thread[Math.min(threads, Math.max(1, files.size()))];
		for (int t = 0; t < workers.length; t++) {
			final int threadNum = t + 1;
			workers[t] = new Thread(new Runnable() {
				public void run() {
					SyncObj source = Common.getSyncObj(url1, sourceSettings);
					SyncObj dest = threadNum == 1 ? target : Common.getSyncObj(root2, targetSettings);
					try {
						while (error[0] == null) {
							HashMap p = null;
							synchronized (files) {
								if (files.size() == 0)
									break;
								p = (HashMap) files.remove(0);
							}
							copyFile(sync, source, dest, p, root2 + Sync.getProperty(p, "relativePath"), counter, threadNum);
							synchronized (done) {
								done.remove(p);
							}
							counter.done(sync);
						}
					} catch (Exception e) {
						synchronized (error) {
							if (error[0] == null)
								error[0] = e;
						}
					} finally {
						sync.put("thread" + threadNum, "");
						source.close();
						if (dest != target)
							dest.close();
					}
				}
			});
			workers[t].setName("SyncCopier" + threadNum);
			workers[t].start();
		}
		for (int t = 0; t < workers.length; t++)
			workers[t].join();
		if (error[0] != null)
			throw error[0];
	}

	static void previewOnce(Sync sync, HashMap p, String type, String url1, String url2) {
		// a merged sync with several root paths hands over the earlier items again
		if (p.get("previewed") != null)
			return;
		p.put("previewed", "true");
		sync.previewAdd(p, type, url1, url2);
	}

	static int depth(HashMap p) {
		return Sync.getProperty(p, "relativePath", "").replaceAll("/$", "").split("/").length;
	}

	static void copyFile(Sync sync, SyncObj source, SyncObj target, HashMap p, String dstUrl, Counter counter, int threadNum) throws Exception {
		String srcUrl = Sync.getProperty(p, "url");
		long modified = Long.parseLong(Sync.getProperty(p, "modified", "0"));
		long size = Long.parseLong(Sync.getProperty(p, "size", "0"));
		sync.checkRunAction();
		sync.put("lastFile", srcUrl);
		sync.put("thread" + threadNum, Sync.getProperty(p, "relativePath"));
		sync.put("currentItemLength", "" + size);
		sync.put("currentItemTransferred", "0");
		InputStream in = source.getInputStream(srcUrl, 0);
		OutputStream out = null;
		try {
			out = target.getOutputStream(dstUrl, size, modified, false);
			byte[] b = new byte[32768];
			long transferred = 0;
			int bytesRead = 0;
			while ((bytesRead = in.read(b)) >= 0) {
				out.write(b, 0, bytesRead);
				transferred += bytesRead;
				sync.put("currentItemTransferred", "" + transferred);
				counter.transferred(sync, bytesRead);
				sync.checkRunAction();
			}
		} finally {
			source.closeTransfer(in);
			if (out != null)
				target.closeTransfer(out, dstUrl);
		}
		target.setLastModified(dstUrl, modified);
		sync.logPut("detailLog", "Copied:" + Sync.getProperty(p, "relativePath") + " (" + Common.format_bytes_short(size) + ")");
	}

	// counts the items and bytes done, for the status the Monitor tab shows
	static class Counter {
		long total, remaining, bytes = 0;
		long start = System.currentTimeMillis();

		Counter(long total) {
			this.total = total;
			this.remaining = total;
		}

		synchronized void done(Sync sync) {
			remaining--;
			sync.put("remainingCount", "" + remaining);
		}

		synchronized void transferred(Sync sync, long count) {
			bytes += count;
			long totalBytes = Long.parseLong(sync.get("totalBytesTransferred", "0")) + count;
			sync.put("totalBytesTransferred", "" + totalBytes);
			long secs = Math.max(1, (System.currentTimeMillis() - start) / 1000);
			long speed = bytes / secs;
			sync.put("currentSpeed", Common.format_bytes_short(speed) + "/s");
			long left = Long.parseLong(sync.get("totalModifiedSrcBytes", "0")) + Long.parseLong(sync.get("totalModifiedDstBytes", "0")) - totalBytes;
			SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
			hms.setTimeZone(TimeZone.getTimeZone("GMT"));
			sync.put("remainingTime", hms.format(new Date(Math.max(0, left) / Math.max(1, speed) * 1000)));
		}
	}
}
