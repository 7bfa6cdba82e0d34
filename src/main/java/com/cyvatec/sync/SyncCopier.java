/*
 * Carries out a sync once the items to change are known. runSync expands a group into its member
 * syncs, skips a sync that is already running, and runs a Sync either on a new thread or on the
 * caller's. doSync previews or applies one direction of a sync: deletions deepest first, then
 * folders, then files on worker threads pulling from a shared queue, then folder dates and removal
 * of emptied source folders. The caller's modifiedList and deleteList lose the items that are
 * handled, and a Counter shared by the workers publishes progress, speed and bandwidth waits
 * through sync.put.
 */
package com.cyvatec.sync;

import com.cyvatec.Common;
import com.cyvatec.VRL;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class SyncCopier {

	public static String runSync(Properties sync, boolean overridePreview, boolean singleThread, boolean forcePreview) {
		// Members are run with singleThread true, so they run one after another on this thread and
		// their skip messages are joined; nested groups are left out.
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
		// A sync whose id is already in Sync.runningSyncs is not started a second time.
		if (Sync.runningSyncs.containsKey(sync.getProperty("id", ""))) {
			Common.append("Sync skipped since it was already running:" + sync.getProperty("name"));
			return "Sync skipped since it was already running.";
		}
		Properties status = new Properties();
		status.put("sourceUrl", locationUrl((Properties) sync.get("source")));
		status.put("destinationUrl", locationUrl((Properties) sync.get("destination")));
		int threads = 1;
		try {
			// A missing or unreadable threads option, or no options at all, leaves one thread.
			threads = Integer.parseInt(((Properties) sync.get("options")).getProperty("threads", "1"));
		} catch (Exception e) {
		}
		Sync s = new Sync(threads, status, sync, overridePreview, forcePreview);
		// On its own thread the run is not awaited and the caller gets an empty string; run here,
		// the status's status_skipped value is returned, empty if unset.
		if (!singleThread) {
			Thread t = new Thread(s);
			t.setName("Sync:" + sync.getProperty("name"));
			t.start();
			return "";
		}
		s.run();
		return status.getProperty("status_skipped", "");
	}

	/**
	 * Runs the sync under "sync" in pp on a new thread so the caller is not blocked, previewing
	 * when pp's "forcePreview" is "true".
	 */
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
		// A location may hold several root paths, one per line; only the first is used.
		if (path.indexOf("\n") >= 0)
			path = path.substring(0, path.indexOf("\n")).trim();
		if (loc.getProperty("protocol", "file").equalsIgnoreCase("file"))
			return "file://" + path;
		return Common.safeURL(loc.getProperty("protocol") + "://" + Common.url_encode(loc.getProperty("username", "")) + ":" + Common.url_encode(Common.decode_pass(loc.getProperty("password", ""))) + "@" + loc.getProperty("serverIP", "") + ":" + loc.getProperty("serverPort", "") + path);
	}

	// Moves the items found on the side of url1 to url2 through target, deletes deleteList's items there
	// and logs the conflicts. conflictList is null for the second, reverse pass of a two-way sync.
	public static void doSync(final Sync sync, ArrayList modifiedList, ArrayList deleteList, ArrayList conflictList, final String url1, String url2, final Properties options, final SyncObj target) throws Exception {
		// In the reverse pass the destination is read from and the source written to, so the two
		// settings swap.
		final boolean reverse = conflictList == null;
		final Properties sourceSettings = reverse ? sync.destination : sync.source;
		final Properties targetSettings = reverse ? sync.source : sync.destination;
		final String root2 = url2.endsWith("/") ? url2 : url2 + "/";
		final boolean sameSizeDates = options.getProperty("updateSizeDates", "false").equals("true");
		// Copies through LinkedHashSet drop equal items but keep their order; the caller's lists
		// change only through the removals below.
		ArrayList items = new ArrayList(new LinkedHashSet(modifiedList));
		ArrayList deletes = new ArrayList(new LinkedHashSet(deleteList));
		ArrayList conflicts = conflictList == null ? new ArrayList() : new ArrayList(new LinkedHashSet(conflictList));
		// -1, also kept when the option is not a number, turns the limit off; 0 sends any real
		// deletion to the preview.
		int maxDeletes = -1;
		try {
			maxDeletes = Integer.parseInt(options.getProperty("maxDeleteCount", "-1").trim());
		} catch (Exception e) {
		}
		int deleteCount = deleteCount(deletes, items);
		// only Run Now in the preview window accepts the deletions it showed
		if (!sync.preview && maxDeletes >= 0 && deleteCount > maxDeletes && !(sync.overridePreview && previewed(deletes))) {
			sync.logPut("detailLog", deleteCount + " items to delete, more than " + maxDeletes + ": showing a preview instead.");
			sync.preview = true;
		}
		// A preview lists every delete, copy and conflict and returns with nothing changed; src
		// and dst are put back in the sync's own direction for the reverse pass.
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
		// Checked before anything is deleted or copied, so a missing key stops the run with both
		// sides untouched.
		if (options.getProperty("fileEncrypt", "false").equals("true") && !options.getProperty("fileDecrypt", "false").equals("true") && options.getProperty("fileEncryptionKey", "").trim().equals(""))
			throw new Exception("Encrypt Each File is on, but no encryption key is set.");
		if (options.getProperty("stableVerify", "false").equals("true"))
			items = stableItems(sync, items, url1, sourceSettings, options);
		// The total covers folders, files and deletions after any unstable items were dropped.
		final Counter counter = new Counter(items.size() + deletes.size(), options);
		sync.put("totalCount", "" + counter.total);
		sync.put("remainingCount", "" + counter.total);

		// deletions, deepest first
		Collections.sort(deletes, deepestFirst);
		for (int x = 0; x < deletes.size(); x++) {
			sync.checkRunAction();
			HashMap p = (HashMap) deletes.get(x);
			// A changed file of equal size also stands in items, where only its date is set, so
			// deleting it here would lose it.
			if (!(sameSizeDates && isSameSize(p))) {
				String url = Sync.getProperty(p, "url");
				sync.put("lastFile", Common.safeURL(url));
				if (target.delete(url))
					sync.logPut("detailLog", "Deleted:" + Sync.getProperty(p, "relativePath"));
				else
					sync.logPut("detailLog", "Delete failed:" + Sync.getProperty(p, "relativePath"));
			}
			// Failed deletions are also taken off deleteList and counted, so the list keeps only
			// what was not reached.
			deleteList.remove(p);
			counter.done(sync);
		}
		for (int x = 0; x < conflicts.size(); x++)
			sync.logPut("detailLog", "Conflict, changed on both sides, left alone:" + Sync.getProperty((HashMap) conflicts.get(x), "relativePath"));

		// In zip mode every item goes into one zip file; modifiedList loses the items only when
		// zip returns without an exception.
		if (options.getProperty("zipUpload", "false").equals("true")) {
			if (items.size() > 0)
				zip(sync, items, url1, sourceSettings, root2, options, target, counter);
			modifiedList.removeAll(items);
			return;
		}
		// folders, then the files on as many threads as asked for
		final Vector files = new Vector();
		Vector folders = new Vector();
		for (int x = 0; x < items.size(); x++) {
			HashMap p = (HashMap) items.get(x);
			// Folders are created in list order before any file is copied.
			if (Sync.getProperty(p, "type", "").equals("DIR")) {
				sync.checkRunAction();
				target.mkdir(root2 + Sync.getProperty(p, "relativePath"), Long.parseLong(Sync.getProperty(p, "modified", "0")));
				sync.logPut("detailLog", "Created folder:" + Sync.getProperty(p, "relativePath"));
				folders.addElement(p);
				modifiedList.remove(p);
				counter.done(sync);
			} else
				files.addElement(p);
		}
		final Vector sourceFolders = new Vector();
		int threads = 1;
		try {
			threads = Math.max(1, Integer.parseInt(options.getProperty("threads", "1")));
		} catch (Exception e) {
		}
		// Items leave the caller's modifiedList only after they are handled, so after a failure it
		// holds what was not done.
		final ArrayList done = modifiedList;
		final Exception[] error = new Exception[1];
		// One worker per file up to threads: 4 threads and 2 files give 2 workers, and no files
		// give one worker that ends at once.
		Thread[] workers = new Thread[Math.min(threads, Math.max(1, files.size()))];
		for (int t = 0; t < workers.length; t++) {
			final int threadNum = t + 1;
			workers[t] = new Thread(new Runnable() {
				public void run() {
					SyncObj source = Common.getSyncObj(url1, sourceSettings);
					// Each worker has its own source and destination objects; worker 1 reuses
					// target and leaves it open, and the others open and close their own.
					SyncObj dest = threadNum == 1 ? target : Common.getSyncObj(root2, targetSettings);
					try {
						// Once any worker stores an error, the others stop taking new files after
						// their current one.
						while (error[0] == null) {
							HashMap p = null;
							synchronized (files) {
								if (files.size() == 0)
									break;
								p = (HashMap) files.remove(0);
							}
							String dstUrl = root2 + Sync.getProperty(p, "relativePath");
							// With updateSizeDates on, a file of the same size only gets its date
							// set, without a copy.
							if (sameSizeDates && isSameSize(p)) {
								dest.setLastModified(dstUrl, Long.parseLong(Sync.getProperty(p, "modified", "0")));
								sync.logPut("detailLog", "Date set, same size:" + Sync.getProperty(p, "relativePath"));
							} else {
								copyFile(sync, source, dest, p, dstUrl, options, counter, threadNum);
								afterCopy(sync, source, p, url1, sourceFolders);
							}
							synchronized (done) {
								done.remove(p);
							}
							counter.done(sync);
						}
					} catch (Exception e) {
						// Only the first error is kept; the calling thread rethrows it once all
						// workers have ended.
						synchronized (error) {
							if (error[0] == null)
								error[0] = e;
						}
					} finally {
						// Clears this worker's status entry, which copyFile set to the current
						// path, whatever made the worker stop.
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
		// copying into the folders changed their dates: set them, deepest first
		Collections.sort(folders, deepestFirst);
		for (int x = 0; x < folders.size(); x++) {
			HashMap p = (HashMap) folders.elementAt(x);
			target.setLastModified(root2 + Sync.getProperty(p, "relativePath"), Long.parseLong(Sync.getProperty(p, "modified", "0")));
		}
		// Source folders emptied by deleteOriginal are removed only after all copies are done.
		deleteSourceFolders(sync, sourceFolders, url1, sourceSettings, options);
	}

	/**
	 * True when every item carries the previewed mark from previewOnce; an empty list counts as
	 * previewed.
	 */
	static boolean previewed(ArrayList list) {
		for (int x = 0; x < list.size(); x++)
			if (((HashMap) list.get(x)).get("previewed") == null)
				return false;
		return true;
	}

	// changed files stand in both lists: only the items that are not copied again are deletions
	static int deleteCount(ArrayList deletes, ArrayList items) {
		// Paths compare without case: deletes a.txt and b.txt, with A.TXT among the items, count
		// 1.
		Properties copied = new Properties();
		for (int x = 0; x < items.size(); x++)
			copied.put(Sync.getProperty((HashMap) items.get(x), "relativePath", "").toUpperCase(), "");
		int count = 0;
		for (int x = 0; x < deletes.size(); x++)
			if (!copied.containsKey(Sync.getProperty((HashMap) deletes.get(x), "relativePath", "").toUpperCase()))
				count++;
		return count;
	}

	/**
	 * Sorts by depth, deepest first, so a folder's contents come before the folder: a/b/c before
	 * a/b.
	 */
	static Comparator deepestFirst = new Comparator() {
		public int compare(Object a, Object b) {
			return depth((HashMap) b) - depth((HashMap) a);
		}
	};

	static boolean isSameSize(HashMap p) {
		return Sync.getProperty(p, "type", "").equals("FILE") && Sync.getProperty(p, "equalSizes", "").equals("true");
	}

	// reads the source items again after the delay: a changed one is dropped, or the whole sync is skipped
	static ArrayList stableItems(Sync sync, ArrayList items, String url1, Properties sourceSettings, Properties options) throws Exception {
		// Waits stableDelay seconds, 10 by default, checking every 100 ms whether the run was
		// stopped, then compares each file's size and modified time with the listing.
		long end = System.currentTimeMillis() + Long.parseLong(options.getProperty("stableDelay", "10").trim()) * 1000;
		sync.putB("1", "Verifying the source files are not changing...");
		while (System.currentTimeMillis() < end) {
			sync.checkRunAction();
			Thread.sleep(100);
		}
		ArrayList stable = new ArrayList();
		SyncObj source = Common.getSyncObj(url1, sourceSettings);
		try {
			for (int x = 0; x < items.size(); x++) {
				HashMap p = (HashMap) items.get(x);
				String url = Sync.getProperty(p, "url");
				// Sync shifted the dates by the timezone offset only where it listed the destination
				long shift = Long.parseLong(Sync.getProperty(p, "timezoneShift", "0"));
				// Times compare in whole seconds after undoing the shift: modified 1000000000 with
				// shift 3600000 is checked against 996400000. Folders are always kept.
				if (Sync.getProperty(p, "type", "").equals("FILE") && (source.getLength(url) != Long.parseLong(Sync.getProperty(p, "size", "0")) || source.getLastModified(url) / 1000 != (Long.parseLong(Sync.getProperty(p, "modified", "0")) - shift) / 1000)) {
					// With stableIgnore the changed file is only left out of this run and stays in
					// modifiedList.
					if (!options.getProperty("stableIgnore", "false").equals("true")) {
						sync.put("skipped", "Sync skipped, still changing:" + Sync.getProperty(p, "relativePath"));
						throw new Exception("Sync skipped, a source file is still changing:" + Sync.getProperty(p, "relativePath"));
					}
					sync.logPut("detailLog", "Skipped, still changing:" + Sync.getProperty(p, "relativePath"));
				} else
					stable.add(p);
			}
		} finally {
			source.close();
		}
		sync.putB("1", "");
		return stable;
	}

	// a merged sync may delete or move the source file once it is copied
	static void afterCopy(Sync sync, SyncObj source, HashMap p, String url1, Vector sourceFolders) throws Exception {
		// Runs for merge syncs only; deleteOriginal wins over moveSourceFiles when both are on.
		if (!sync.syncType.getProperty("syncType", "").equals("merge"))
			return;
		Properties options = sync.options;
		String srcUrl = Sync.getProperty(p, "url");
		if (options.getProperty("deleteOriginal", "false").equals("true")) {
			if (!source.delete(srcUrl)) {
				sync.logPut("detailLog", "Delete of original failed:" + Sync.getProperty(p, "relativePath"));
				return;
			}
			sync.logPut("detailLog", "Deleted original:" + Sync.getProperty(p, "relativePath"));
			synchronized (sourceFolders) {
				// Walks up from the file's folder while it is still below url1, noting each folder
				// once for deleteSourceFolders.
				for (String folder = Common.all_but_last(srcUrl); folder.length() > url1.length() && folder.startsWith(url1); folder = Common.all_but_last(folder))
					if (sourceFolders.indexOf(folder) < 0)
						sourceFolders.addElement(folder);
			}
		} else if (options.getProperty("moveSourceFiles", "false").equals("true")) {
			String path = new VRL(srcUrl).getPath();
			String parent = Common.all_but_last(path);
			// %path% is the parent folder without its final character and %name% the file name.
			// With the default, /data/in/report.txt goes to /data/in/../archived/report.txt, which
			// normalize turns into /data/archived/report.txt.
			String newPath = Common.replace_str(options.getProperty("moveSourceFilePath", "%path%/../archived/%name%"), "%path%", parent.substring(0, parent.length() - 1));
			newPath = Common.replace_str(newPath, "%name%", Common.last(path));
			String newUrl = srcUrl.substring(0, srcUrl.length() - path.length()) + normalize(newPath);
			// The archive folder is created first, dated with the current time.
			source.mkdir(Common.all_but_last(newUrl), System.currentTimeMillis());
			if (source.rename(srcUrl, newUrl))
				sync.logPut("detailLog", "Moved original:" + Sync.getProperty(p, "relativePath") + " to " + normalize(newPath));
			else
				sync.logPut("detailLog", "Move of original failed:" + Sync.getProperty(p, "relativePath") + " to " + normalize(newPath));
		}
	}

	/**
	 * Resolves . and .. segments: /data/in/../archived/x becomes /data/archived/x, and a .. above
	 * the root is dropped, so ../x gives /x.
	 */
	static String normalize(String path) {
		Vector parts = new Vector();
		String[] names = path.split("/");
		for (int x = 0; x < names.length; x++) {
			if (names[x].equals("..") && parts.size() > 0)
				parts.removeElementAt(parts.size() - 1);
			else if (!names[x].equals(".") && !names[x].equals("") && !names[x].equals(".."))
				parts.addElement(names[x]);
		}
		return "/" + String.join("/", parts) + (path.endsWith("/") && parts.size() > 0 ? "/" : "");
	}

	static void deleteSourceFolders(Sync sync, Vector folders, String url1, Properties sourceSettings, Properties options) throws Exception {
		if (folders.size() == 0 || !options.getProperty("deleteOriginalFolder", "false").equals("true"))
			return;
		// Longer URLs come first, so child folders are removed before their parents; a delete that
		// fails or throws only skips that folder.
		Collections.sort(folders, new Comparator() {
			public int compare(Object a, Object b) {
				return b.toString().length() - a.toString().length();
			}
		});
		SyncObj source = Common.getSyncObj(url1, sourceSettings);
		try {
			for (int x = 0; x < folders.size(); x++) {
				try {
					if (source.delete(folders.elementAt(x).toString()))
						sync.logPut("detailLog", "Deleted original folder:" + folders.elementAt(x).toString().substring(url1.length()));
				} catch (Exception e) {
					Common.debug(2, e);
				}
			}
		} finally {
			source.close();
		}
	}

	// every item in one zip file at the destination
	static void zip(Sync sync, ArrayList items, String url1, Properties sourceSettings, String root2, Properties options, SyncObj target, Counter counter) throws Exception {
		// Each %pattern% pair is replaced by the current time in that SimpleDateFormat pattern
		// until fewer than two % remain: backup_%yyyyMMdd%.zip becomes backup_, the eight-digit
		// date, and .zip.
		String name = options.getProperty("zipFileNameFormat", "CyvaTec_%MMddyyHHmmss%.zip");
		Date now = new Date();
		while (name.indexOf("%") >= 0 && name.indexOf("%", name.indexOf("%") + 1) > 0) {
			String pattern = name.substring(name.indexOf("%") + 1, name.indexOf("%", name.indexOf("%") + 1));
			name = Common.replace_str(name, "%" + pattern + "%", new SimpleDateFormat(pattern).format(now));
		}
		String level = options.getProperty("zipCompressionLevel", "Best Compression");
		String zipUrl = root2 + name;
		SyncObj source = Common.getSyncObj(url1, sourceSettings);
		// The zip is written straight to the destination as it is built, with size -1.
		ZipOutputStream zout = new ZipOutputStream(target.getOutputStream(zipUrl, -1, now.getTime(), false));
		// Levels starting with No or Fast pick no compression or best speed; any other text picks
		// best compression.
		zout.setLevel(level.startsWith("No") ? Deflater.NO_COMPRESSION : level.startsWith("Fast") ? Deflater.BEST_SPEED : Deflater.BEST_COMPRESSION);
		Vector sourceFolders = new Vector();
		// closing tells the catch that closeTransfer was reached, so discard then only deletes the
		// zip and does not close the stream again.
		boolean closing = false;
		try {
			for (int x = 0; x < items.size(); x++) {
				sync.checkRunAction();
				HashMap p = (HashMap) items.get(x);
				boolean dir = Sync.getProperty(p, "type", "").equals("DIR");
				// Folder entries get a trailing slash, which marks a directory inside a zip.
				ZipEntry entry = new ZipEntry(Sync.getProperty(p, "relativePath") + (dir && !Sync.getProperty(p, "relativePath").endsWith("/") ? "/" : ""));
				entry.setTime(Long.parseLong(Sync.getProperty(p, "modified", "0")));
				zout.putNextEntry(entry);
				if (!dir) {
					sync.put("lastFile", Common.safeURL(Sync.getProperty(p, "url")));
					InputStream in = source.getInputStream(Sync.getProperty(p, "url"), 0);
					try {
						transfer(sync, in, zout, counter);
					} catch (Exception e) {
						in.close();
						throw e;
					}
					source.closeTransfer(in);
				}
				zout.closeEntry();
				sync.logPut("detailLog", "Zipped:" + Sync.getProperty(p, "relativePath"));
				counter.done(sync);
			}
			zout.finish();
			closing = true;
			target.closeTransfer(zout, zipUrl);
		} catch (Exception e) {
			discard(target, closing ? null : zout, zipUrl);
			source.close();
			throw e;
		}
		sync.logPut("detailLog", "Created zip:" + name + (options.getProperty("zipstreaming", "false").equals("true") ? " (sent for the server to unzip)" : ""));
		// Originals are deleted or moved only after the zip was written and closed without an
		// exception.
		try {
			for (int x = 0; x < items.size(); x++)
				if (!Sync.getProperty((HashMap) items.get(x), "type", "").equals("DIR"))
					afterCopy(sync, source, (HashMap) items.get(x), url1, sourceFolders);
		} finally {
			source.close();
		}
		deleteSourceFolders(sync, sourceFolders, url1, sourceSettings, options);
	}

	static void previewOnce(Sync sync, HashMap p, String type, String url1, String url2) {
		// a merged sync with several root paths hands over the earlier items again
		if (("" + sync.hashCode()).equals(p.get("previewed")))
			return;
		// The mark, this Sync's hashCode, also makes previewed true for the item.
		p.put("previewed", "" + sync.hashCode());
		sync.previewAdd(p, type, url1, url2);
	}

	static int depth(HashMap p) {
		// Counts path segments after dropping one trailing slash: a/b/c/ is 3, and an empty path
		// is 1.
		return Sync.getProperty(p, "relativePath", "").replaceAll("/$", "").split("/").length;
	}

	static SecretKey key(Properties options) throws Exception {
		// The option text is turned into bytes by Common.decode64 and read back as a serialized
		// SecretKey, again for every file copied.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Common.decode64(Common.fixKey(options.getProperty("fileEncryptionKey", "")))));
		SecretKey k = (SecretKey) ois.readObject();
		ois.close();
		return k;
	}

	static void copyFile(Sync sync, SyncObj source, SyncObj target, HashMap p, String dstUrl, Properties options, Counter counter, int threadNum) throws Exception {
		String srcUrl = Sync.getProperty(p, "url");
		long modified = Long.parseLong(Sync.getProperty(p, "modified", "0"));
		long size = Long.parseLong(Sync.getProperty(p, "size", "0"));
		sync.checkRunAction();
		sync.put("lastFile", Common.safeURL(srcUrl));
		sync.put("thread" + threadNum, Sync.getProperty(p, "relativePath"));
		sync.put("currentItemLength", "" + size);
		sync.put("currentItemTransferred", "0");
		InputStream in = source.getInputStream(srcUrl, 0);
		OutputStream out = null;
		// closed marks which closeTransfer has been attempted, 1 for the source's and 2 for the
		// target's as well, so the catch never closes a stream a second time.
		int closed = 0;
		try {
			// Only files that begin with Common.encryptedNote are decrypted, with a 16-byte IV
			// read right after it; any other file is rewound to the mark and copied as it is.
			if (options.getProperty("fileDecrypt", "false").equals("true")) {
				in = new BufferedInputStream(in);
				in.mark(Common.encryptedNote.length() + 1);
				byte[] header = new byte[Common.encryptedNote.length()];
				int read = in.readNBytes(header, 0, header.length);
				if (read == header.length && new String(header).equals(Common.encryptedNote)) {
					Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
					c.init(Cipher.DECRYPT_MODE, key(options), new IvParameterSpec(in.readNBytes(16)));
					in = new CipherInputStream(in, c);
				} else
					in.reset();
			}
			out = target.getOutputStream(dstUrl, size, modified, false);
			// Encrypted output is the note, the cipher's IV, then the AES/CBC data, the layout the
			// decrypt branch reads; with decrypt on, nothing is encrypted.
			if (options.getProperty("fileEncrypt", "false").equals("true") && !options.getProperty("fileDecrypt", "false").equals("true")) {
				Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
				c.init(Cipher.ENCRYPT_MODE, key(options));
				out.write(Common.encryptedNote.getBytes());
				out.write(c.getIV());
				out = new CipherOutputStream(out, c);
			}
			transfer(sync, in, out, counter);
			closed = 1;
			// a download that the server broke off fails the item
			source.closeTransfer(in);
			closed = 2;
			target.closeTransfer(out, dstUrl);
		} catch (Exception e) {
			try {
				if (closed == 0)
					source.closeTransfer(in);
			} catch (Exception ee) {
			}
			// A partial destination file is deleted; its stream is closed first unless its
			// closeTransfer already ran.
			if (out != null)
				discard(target, closed < 2 ? out : null, dstUrl);
			throw e;
		}
		// The date is set only after the destination stream is closed.
		target.setLastModified(dstUrl, modified);
		sync.logPut("detailLog", "Copied:" + Sync.getProperty(p, "relativePath") + " (" + Common.format_bytes_short(size) + ")");
	}

	// a copy that does not finish leaves no partial file at the destination
	static void discard(SyncObj target, OutputStream out, String url) {
		try {
			if (out != null)
				target.closeTransfer(out, url);
		} catch (Exception e) {
		}
		try {
			target.delete(url);
		} catch (Exception e) {
			Common.debug(2, e);
		}
	}

	static void transfer(Sync sync, InputStream in, OutputStream out, Counter counter) throws Exception {
		// Copies in 32 KiB chunks. After each one it publishes progress, sleeps for any bandwidth
		// wait and checks whether the run was stopped, so a stop takes effect between chunks.
		byte[] b = new byte[32768];
		long transferred = 0;
		int bytesRead = 0;
		while ((bytesRead = in.read(b)) >= 0) {
			out.write(b, 0, bytesRead);
			transferred += bytesRead;
			sync.put("currentItemTransferred", "" + transferred);
			long wait = counter.transferred(sync, bytesRead);
			if (wait > 0)
				Thread.sleep(wait);
			sync.checkRunAction();
		}
	}

	// counts the items and bytes done, for the status the Monitor tab shows
	static class Counter {
		/**
		 * bytes counts this Counter's own bytes across all workers, while totalBytesTransferred in
		 * sync keeps growing from whatever it already held.
		 */
		long total, remaining, bytes = 0;
		long start = System.currentTimeMillis();
		long maxBandwidth = 0;
		long throttleStart = start;

		Counter(long total, Properties options) {
			this.total = total;
			this.remaining = total;
			try {
				maxBandwidth = Long.parseLong(options.getProperty("maxBandwidth", "0").trim());
			} catch (Exception e) {
			}
		}

		synchronized void done(Sync sync) {
			remaining--;
			sync.put("remainingCount", "" + remaining);
		}

		// returns how long to wait to stay within the bandwidth limit (K/s)
		synchronized long transferred(Sync sync, long count) {
			bytes += count;
			long totalBytes = Long.parseLong(sync.get("totalBytesTransferred", "0")) + count;
			sync.put("totalBytesTransferred", "" + totalBytes);
			// At least one second, so the first second does not divide by zero.
			long secs = Math.max(1, (System.currentTimeMillis() - start) / 1000);
			long speed = bytes / secs;
			sync.put("currentSpeed", Common.format_bytes_short(speed) + "/s");
			long left = Long.parseLong(sync.get("totalModifiedSrcBytes", "0")) + Long.parseLong(sync.get("totalModifiedDstBytes", "0")) - totalBytes;
			SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
			hms.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Remaining bytes over speed gives seconds, shown as a GMT time of day: 10485760 bytes
			// left at 1048576 bytes/s shows 00:00:10.
			sync.put("remainingTime", hms.format(new Date(Math.max(0, left) / Math.max(1, speed) * 1000)));
			if (maxBandwidth <= 0)
				return 0;
			// The time the bytes so far are allowed, in ms, minus the time spent: at 100 K/s,
			// 204800 bytes need 2000 ms, so after 1500 ms it waits 500.
			long wait = bytes * 1000 / (maxBandwidth * 1024) - (System.currentTimeMillis() - throttleStart);
			// time spent paused gives at most a second of credit
			if (wait < -1000)
				throttleStart -= wait + 1000;
			return wait;
		}
	}
}
