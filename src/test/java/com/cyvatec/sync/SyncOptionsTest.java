package com.cyvatec.sync;

import static com.cyvatec.sync.SyncFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvatec.Common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SyncOptionsTest {

	@TempDir
	Path tmp;

	long hourAgo = (System.currentTimeMillis() / 1000 - 3600) * 1000;

	String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void bandwidthAndDepthLimitTheCopy() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst");
		write(src, "big.bin", new String(new char[200 * 1024]), hourAgo);
		write(src, "sub/deep.txt", "deep", hourAgo);
		long start = System.currentTimeMillis();
		SyncCopier.runSync(sync("copy", folder(src), folder(dst), "maxBandwidth", "100", "depth", "1"), false, true, false);
		assertTrue(System.currentTimeMillis() - start >= 1900);
		assertEquals(200 * 1024, new File(dst, "big.bin").length());
		assertFalse(new File(dst, "sub/deep.txt").exists());
	}

	@Test
	public void comparisonsDecideWhatIsCopied() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst");
		write(src, "same size.txt", "aaaa", hourAgo);
		write(dst, "same size.txt", "bbbb", hourAgo - 600000);
		write(src, "sized.txt", "longer", hourAgo - 600000);
		write(dst, "sized.txt", "short", hourAgo);
		write(src, "sub/x.txt", "x", hourAgo);
		new File(src, "sub").setLastModified(hourAgo - 7200000 - 60000);
		// same size, other date: only the date is set
		SyncCopier.runSync(sync("merge", folder(src), folder(dst), "updateSizeDates", "true", "includeFolders", "true"), false, true, false);
		assertEquals("bbbb", read(new File(dst, "same size.txt")));
		assertEquals(hourAgo, new File(dst, "same size.txt").lastModified());
		assertEquals((hourAgo - 7200000 - 60000) / 1000, new File(dst, "sub").lastModified() / 1000);
		// size comparison, then MD5 when the sizes are the same
		write(dst, "sized.txt", "short", hourAgo);
		SyncCopier.runSync(sync("merge", folder(src), folder(dst), "compareMethod", "size", "compareMethodMd5", "true"), false, true, false);
		assertEquals("longer", read(new File(dst, "sized.txt")));
		assertEquals("aaaa", read(new File(dst, "same size.txt")));
		// a source shifted by the timezone offset is the same
		File shifted = dir(tmp, "shifted"), plain = dir(tmp, "plain");
		write(shifted, "sized.txt", "other", hourAgo - 600000 + 2 * 3600000 + 2000);
		write(plain, "sized.txt", "other", hourAgo - 600000 + 2 * 3600000 + 2000);
		SyncCopier.runSync(sync("merge", folder(src), folder(shifted), "timezoneOffset", "2"), false, true, false);
		SyncCopier.runSync(sync("merge", folder(src), folder(plain)), false, true, false);
		assertEquals("other", read(new File(shifted, "sized.txt")));
		assertEquals("longer", read(new File(plain, "sized.txt")));
	}

	@Test
	public void filtersApplyInOrder() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst");
		for (String f : new String[] { "a.txt", "b.log", "keep/c.txt", "skip/d.txt", "e.TMP" })
			write(src, f, f, hourAgo);
		// a folder that still holds an excluded file is not deleted, and the log says so
		write(dst, "old/x.tmp", "x", hourAgo);
		Properties sync = sync("copy", folder(src), folder(dst));
		Vector filters = (Vector) ((Properties) sync.get("options")).get("patternMatching");
		// added and left as the screen shows it: only its name is saved
		Properties added = new Properties();
		added.put("name", "new filter");
		filters.addElement(added);
		filters.addElement(filter("FILE", "exclude", "name", "simplePattern", "*.tmp"));
		filters.addElement(filter("DIR", "exclude", "path", "regexPattern", "^sk"));
		filters.addElement(filter("FILE", "include", "path", "regexPattern", "\\.txt$"));
		SyncCopier.runSync(sync, false, true, false);
		assertEquals("[a.txt, keep, keep/c.txt, old, old/x.tmp]", tree(dst).keySet().toString());
		String log = status(sync).getProperty("status_detailLog");
		assertTrue(log.contains("Delete failed:old/") && !log.contains("Deleted:old/"), log);
	}

	Properties filter(String type, String action, String part, String kind, String pattern) {
		Properties p = new Properties();
		p.put("type", type);
		p.put("action", action);
		p.put("part", part);
		p.put(kind, pattern);
		return p;
	}

	@Test
	public void cachedSourceAndTwoWayDeletionDates() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst");
		write(src, "a.txt", "a", hourAgo);
		Properties cached = sync("copy", folder(src), folder(dst), "cacheLastSource", "true");
		SyncCopier.runSync(cached, false, true, false);
		assertTrue(new File(dst, "a.txt").exists());
		// the next run compares with the cached list, not the destination
		new File(dst, "a.txt").delete();
		SyncCopier.runSync(cached, false, true, false);
		assertFalse(new File(dst, "a.txt").exists());

		File left = dir(tmp, "left"), right = dir(tmp, "right");
		write(left, "gone.txt", "x", hourAgo);
		Properties strict = sync("twoWay", folder(left), folder(right));
		SyncCopier.runSync(strict, false, true, false);
		new File(left, "gone.txt").delete();
		new File(right, "gone.txt").setLastModified(hourAgo - 90000);
		SyncCopier.runSync(strict, false, true, false);
		assertTrue(new File(left, "gone.txt").exists());
		new File(left, "gone.txt").delete();
		new File(right, "gone.txt").setLastModified(hourAgo - 180000);
		((Properties) strict.get("options")).put("ignoreDatesDeletions", "true");
		SyncCopier.runSync(strict, false, true, false);
		assertFalse(new File(right, "gone.txt").exists());
	}

	@Test
	public void mergedSyncDeletesOrMovesTheOriginals() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst");
		write(src, "in/a.txt", "a", hourAgo);
		SyncCopier.runSync(sync("merge", folder(src), folder(dst), "deleteOriginal", "true", "deleteOriginalFolder", "true"), false, true, false);
		assertTrue(new File(dst, "in/a.txt").exists());
		assertFalse(new File(src, "in").exists());
		assertTrue(src.exists());

		write(src, "in/b.txt", "b", hourAgo);
		SyncCopier.runSync(sync("merge", folder(src), folder(dst), "moveSourceFiles", "true"), false, true, false);
		assertTrue(new File(dst, "in/b.txt").exists());
		assertTrue(new File(src, "archived/b.txt").exists());
		assertFalse(new File(src, "in/b.txt").exists());
	}

	// runs the sync and, once it waits for the source to settle, changes the file
	String runChanging(Properties sync, File changed, boolean grow) throws Exception {
		String[] msg = new String[1];
		Thread run = new Thread(() -> msg[0] = SyncCopier.runSync(sync, false, true, false));
		run.start();
		waitFor(() -> status(sync) != null && "Verifying the source files are not changing...".equals(status(sync).getProperty("status_1")));
		if (grow)
			Files.write(changed.toPath(), "more".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		else
			changed.setLastModified(System.currentTimeMillis());
		run.join(20000);
		return msg[0];
	}

	@Test
	public void changingSourceFilesAreSkipped() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst");
		write(src, "steady.txt", "steady", hourAgo);
		File growing = write(src, "growing.log", "start", hourAgo);
		String msg = runChanging(sync("copy", folder(src), folder(dst), "stableVerify", "true", "stableDelay", "1"), growing, true);
		assertTrue(msg.contains("skipped"));
		assertEquals(0, dst.list().length);

		msg = runChanging(sync("copy", folder(src), folder(dst), "stableVerify", "true", "stableDelay", "1", "stableIgnore", "true"), growing, false);
		assertEquals("", msg);
		assertEquals("[steady.txt]", tree(dst).keySet().toString());

		// the cached source list is not shifted by the timezone offset, so nothing looks changed
		File cachedDst = dir(tmp, "cachedDst");
		Properties cached = sync("copy", folder(src), folder(cachedDst), "stableVerify", "true", "stableDelay", "1", "cacheLastSource", "true", "timezoneOffset", "2");
		SyncCopier.runSync(cached, false, true, false);
		write(src, "later.txt", "later", hourAgo);
		assertEquals("", SyncCopier.runSync(cached, false, true, false));
		assertTrue(new File(cachedDst, "later.txt").exists());
	}

	@Test
	public void tooManyDeletionsTurnTheRunIntoAPreview() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst");
		// changed files are copied again, not deleted: they do not count
		for (int x = 0; x < 3; x++) {
			write(src, "changed" + x + ".txt", "new", hourAgo);
			write(dst, "changed" + x + ".txt", "old", hourAgo - 600000);
		}
		Properties sync = sync("copy", folder(src), folder(dst), "maxDeleteCount", "2");
		SyncCopier.runSync(sync, false, true, false);
		assertEquals("new", read(new File(dst, "changed0.txt")));
		for (int x = 0; x < 3; x++)
			write(dst, "old" + x + ".txt", "old", hourAgo);
		SyncCopier.runSync(sync, false, true, false);
		assertEquals(3, lastPreview().size());
		// Cancel in the preview: the next Run Now shows the same preview again
		SyncCopier.runSync(sync, false, true, false);
		assertEquals(3, lastPreview().size());
		assertTrue(new File(dst, "old0.txt").exists());
		// Run Now in the preview window runs it
		SyncCopier.runSync(sync, true, true, false);
		assertEquals(3, dst.list().length);
	}

	@Test
	public void zipHoldsTheWholeSync() throws Exception {
		File src = dir(tmp, "src");
		write(src, "a.txt", "alpha alpha alpha alpha", hourAgo);
		write(src, "sub/b.txt", "bravo", hourAgo);
		for (String level : new String[] { "No Compression", "Best Compression" }) {
			File dst = dir(tmp, level);
			SyncCopier.runSync(sync("copy", folder(src), folder(dst), "zipUpload", "true", "zipFileNameFormat", "backup_%yyyy%.zip", "zipCompressionLevel", level), false, true, false);
			String name = "backup_" + new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()) + ".zip";
			assertEquals("[" + name + "]", tree(dst).keySet().toString());
			ZipFile zip = new ZipFile(new File(dst, name));
			assertEquals("bravo", new String(zip.getInputStream(zip.getEntry("sub/b.txt")).readAllBytes()));
			assertEquals(level.startsWith("No"), zip.getEntry("a.txt").getCompressedSize() >= 23);
			zip.close();
		}
		// nothing to copy: no zip
		File empty = dir(tmp, "empty"), none = dir(tmp, "none");
		SyncCopier.runSync(sync("merge", folder(empty), folder(none), "zipUpload", "true"), false, true, false);
		assertEquals(0, none.list().length);
	}

	@Test
	public void encryptedFilesComeBackWithTheKey() throws Exception {
		File src = dir(tmp, "src"), enc = dir(tmp, "enc"), dec = dir(tmp, "dec"), bad = dir(tmp, "bad");
		write(src, "secret.txt", "the plans", hourAgo);
		String key = Common.genKey();
		SyncCopier.runSync(sync("copy", folder(src), folder(enc), "fileEncrypt", "true", "fileEncryptionKey", key), false, true, false);
		String stored = read(new File(enc, "secret.txt"));
		assertTrue(stored.startsWith(Common.encryptedNote));
		assertFalse(stored.contains("the plans"));
		// a key pasted with line breaks still works; with a key set the panel keeps Encrypt ticked too
		SyncCopier.runSync(sync("copy", folder(enc), folder(dec), "fileDecrypt", "true", "fileEncrypt", "true", "fileEncryptionKey", key.substring(0, 20) + "\r\n" + key.substring(20)), false, true, false);
		assertEquals("the plans", read(new File(dec, "secret.txt")));

		File plain = dir(tmp, "plain");
		Properties noKey = sync("copy", folder(src), folder(plain), "fileEncrypt", "true");
		SyncCopier.runSync(noKey, false, true, false);
		assertTrue(status(noKey).getProperty("status_error", "").contains("no encryption key"));
		assertEquals(0, plain.list().length);

		Properties wrongKey = sync("copy", folder(enc), folder(bad), "fileDecrypt", "true", "fileEncryptionKey", "bm90IGEga2V5");
		SyncCopier.runSync(wrongKey, false, true, false);
		assertFalse(status(wrongKey).getProperty("status_error", "").equals(""));
	}

	@Test
	public void scriptsRunBeforeAndAfter() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst");
		File before = new File(tmp.toFile(), "before"), after = new File(tmp.toFile(), "after");
		SyncCopier.runSync(sync("copy", folder(src), folder(dst), "preScript", "touch;" + before, "postScript", "touch;" + after), false, true, false);
		assertTrue(before.exists());
		long end = System.currentTimeMillis() + 10000;
		while (!after.exists() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(after.exists());
		// a preview runs no script
		File previewed = new File(tmp.toFile(), "previewed");
		SyncCopier.runSync(sync("copy", folder(src), folder(dst), "preScript", "touch;" + previewed), false, true, true);
		assertFalse(previewed.exists());
	}
}
