/*
 * Calls SyncCopier.runSync on temporary folders for copy, merge, two-way, group, preview and
 * multithreaded syncs, and compares the results using SyncFixture's tree. The boolean arguments
 * are set as each test needs them. The second is true only in the run that follows a preview and
 * must use its lists. The third is false only in the pause test, which polls the status instead of
 * waiting for the call. The fourth is true only for a preview.
 */
package com.cyvatec.sync;

import static com.cyvatec.sync.SyncFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SyncCopierTest {

	@TempDir
	Path tmp;

	/**
	 * Whole seconds, one hour back: tree compares size@seconds, so file dates must not depend on
	 * sub-second precision.
	 */
	long hourAgo = (System.currentTimeMillis() / 1000 - 3600) * 1000;

	File source() throws Exception {
		File src = dir(tmp, "src");
		write(src, "a.txt", "alpha", hourAgo);
		// Two hours older than the other files, so the dates differ from file to file.
		write(src, "sub/b.txt", "bravo!", hourAgo - 7200000);
		write(src, "sub/deeper/c.txt", "charlie", hourAgo);
		return src;
	}

	@Test
	public void copyMirrorsTheSource() throws Exception {
		File src = source();
		File dst = dir(tmp, "dst");
		// dates on a whole hour, whose difference to a missing file is whole hours too
		long wholeHour = hourAgo - hourAgo % 3600000;
		write(src, "on the hour.txt", "new", wholeHour);
		// Older, with different content in the target, so a.txt must be overwritten.
		write(dst, "a.txt", "old alpha", hourAgo - 5400000L);
		// Exists only in the target, so the copy must delete it for the trees to match.
		write(dst, "only/there.txt", "gone", wholeHour);
		Properties sync = sync("copy", folder(src), folder(dst));
		// A run with no error returns an empty string.
		assertEquals("", SyncCopier.runSync(sync, false, true, false));
		assertEquals(tree(src), tree(dst));
	}

	@Test
	public void mergedSyncBringsEverySourceAndDeletesNothing() throws Exception {
		File one = dir(tmp, "one"), two = dir(tmp, "two"), dst = dir(tmp, "dst");
		write(one, "a.txt", "alpha", hourAgo);
		write(two, "sub/b.txt", "bravo", hourAgo);
		write(dst, "keep.txt", "kept", hourAgo);
		Properties source = folder(one);
		// Several sources share one path value, separated by CRLF; each lands under a folder named
		// after its last part, here one/ and two/.
		source.put("path", source.getProperty("path") + "\r\n" + folder(two).getProperty("path"));
		SyncCopier.runSync(sync("merge", source, folder(dst)), false, true, false);
		TreeMap<String, String> t = tree(dst);
		// Entries read as size@seconds: 5 bytes, dated hourAgo.
		assertEquals("5@" + hourAgo / 1000, t.get("one/a.txt"));
		assertEquals("5@" + hourAgo / 1000, t.get("two/sub/b.txt"));
		assertNotNull(t.get("keep.txt"));
	}

	@Test
	public void twoWayCarriesNewFilesDeletionsAndLeavesConflicts() throws Exception {
		File left = dir(tmp, "left"), right = dir(tmp, "right");
		write(left, "l.txt", "from left", hourAgo);
		write(right, "r/r.txt", "from right", hourAgo);
		write(left, "both.txt", "same", hourAgo);
		write(right, "both.txt", "same", hourAgo);
		Properties sync = sync("twoWay", folder(left), folder(right));
		SyncCopier.runSync(sync, false, true, false);
		assertEquals(tree(left), tree(right));
		assertTrue(new File(left, "r/r.txt").exists());

		// Deleted on one side after a sync, so the next run must delete it on the other side
		// instead of copying it back.
		new File(left, "l.txt").delete();
		// Both sides change the same file after the last run; neither side wins, each keeps its
		// own text, and the run logs a conflict.
		write(left, "both.txt", "left edit", hourAgo + 600000);
		write(right, "both.txt", "right edit", hourAgo + 1200000);
		SyncCopier.runSync(sync, false, true, false);
		assertFalse(new File(right, "l.txt").exists());
		assertEquals("left edit", new String(java.nio.file.Files.readAllBytes(new File(left, "both.txt").toPath())));
		assertEquals("right edit", new String(java.nio.file.Files.readAllBytes(new File(right, "both.txt").toPath())));
		assertTrue(status(sync).getProperty("status_detailLog").contains("Conflict"));
	}

	@Test
	public void groupRunsItsMembers() throws Exception {
		File src = source(), dst1 = dir(tmp, "d1"), dst2 = dir(tmp, "d2");
		Properties group = new Properties();
		group.put("id", "group" + System.nanoTime());
		group.put("type", "group");
		sync("copy", folder(src), folder(dst1)).put("group", group.getProperty("id"));
		sync("copy", folder(src), folder(dst2)).put("group", group.getProperty("id"));
		// The group itself is passed in; its members are the syncs that carry its id.
		SyncCopier.runSync(group, false, true, false);
		assertEquals(tree(src), tree(dst1));
		assertEquals(tree(src), tree(dst2));
	}

	@Test
	public void previewChangesNothingAndItsRunUsesTheStoredLists() throws Exception {
		File src = source();
		File dst = dir(tmp, "dst");
		write(dst, "stale.txt", "stale", hourAgo);
		Properties sync = sync("copy", folder(src), folder(dst));
		SyncCopier.runSync(sync, false, true, true);
		Vector rows = lastPreview();
		// Four rows: deleting stale.txt and copying the three source files. In each row, element 0
		// is the action and element 5 is the path.
		assertEquals(4, rows.size());
		assertEquals("delete", ((Vector) rows.elementAt(0)).elementAt(0));
		assertEquals("stale.txt", ((Vector) rows.elementAt(0)).elementAt(5));
		assertTrue(new File(dst, "stale.txt").exists());
		assertFalse(new File(dst, "a.txt").exists());

		// Added after the preview, so a run from the stored lists must skip it.
		write(src, "late.txt", "not previewed", hourAgo);
		SyncCopier.runSync(sync, true, true, false);
		assertFalse(new File(dst, "stale.txt").exists());
		assertTrue(new File(dst, "sub/deeper/c.txt").exists());
		assertFalse(new File(dst, "late.txt").exists());
	}

	@Test
	public void pauseAndStopDuringACopyLeaveNoPartialFile() throws Exception {
		File src = dir(tmp, "src"), dst = dir(tmp, "dst");
		// 1 MB at maxBandwidth 200 keeps the copy running long enough to be paused and cancelled
		// mid-file.
		write(src, "big.bin", new String(new char[1024 * 1024]), hourAgo);
		Properties sync = sync("copy", folder(src), folder(dst), "maxBandwidth", "200");
		SyncCopier.runSync(sync, false, false, false);
		// Waits until some bytes of the current file have been moved, so the pause lands in the
		// middle of the copy.
		waitFor(() -> status(sync) != null && Long.parseLong(status(sync).getProperty("status_currentItemTransferred", "0")) > 0);
		Properties status = status(sync);
		status.put("runAction", "pause");
		waitFor(() -> "The Synchronization has been paused".equals(status.getProperty("status_1")));
		status.put("runAction", "cancel");
		waitFor(() -> status.getProperty("endTime") != null);
		assertEquals("The Synchronization has been stopped by the user.", status.getProperty("status_1"));
		// The partly copied file must not be left in the target.
		assertFalse(new File(dst, "big.bin").exists());
	}

	@Test
	public void missingSourceEndsWithAnError() throws Exception {
		File dst = dir(tmp, "dst");
		Properties sync = sync("copy", folder(new File(tmp.toFile(), "nowhere")), folder(dst));
		SyncCopier.runSync(sync, false, true, false);
		assertTrue(status(sync).getProperty("status_error").contains("Folder not found"));
	}

	@Test
	public void severalThreadsGiveTheSameResult() throws Exception {
		File src = dir(tmp, "src");
		for (int x = 0; x < 30; x++)
			write(src, "d" + (x % 4) + "/f" + x + ".txt", "content " + x, hourAgo - x * 1000);
		File four = dir(tmp, "four");
		SyncCopier.runSync(sync("copy", folder(src), folder(four), "threads", "4"), false, true, false);
		assertEquals(tree(src), tree(four));
	}
}
