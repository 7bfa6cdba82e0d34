package com.cyvatec.sync;

import com.cyvatec.Common;
import com.cyvatec.VRL;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

/**
 * Local folders, addressed by the path part of a file URL.
 */
public class SyncFile implements SyncObj {

	public SyncFile(String rootURL, Properties settings) {
	}

	static File file(String url) {
		return new File(new VRL(url).getPath());
	}

	public void reset() {
	}

	public void getList(String url, String rootPath, ArrayList list, Sync sync, int depth, boolean foldersOnly, boolean noLogic) throws Exception {
		if (depth <= 0)
			return;
		File dir = file(url);
		if (!dir.isDirectory())
			throw new FileNotFoundException("Folder not found:" + dir.getPath());
		if (!noLogic)
			sync.log("Getting list for:" + url, "LIST");
		// Backslashes become "/", so paths and URLs match the slash form of rootPath.
		String base = dir.getPath().replace('\\', '/');
		if (!base.endsWith("/"))
			base += "/";
		File[] files = dir.listFiles();
		// listFiles returns null when the folder cannot be read.
		if (files == null)
			throw new FileNotFoundException("Folder can't be read:" + dir.getPath());
		// listFiles gives no fixed order; sorting makes the listing follow the file names.
		Arrays.sort(files);
		for (int x = 0; x < files.length; x++) {
			File f = files[x];
			if (!f.isDirectory() && foldersOnly)
				continue;
			HashMap p = new HashMap();
			p.put("name", f.getName());
			p.put("type", f.isDirectory() ? "DIR" : "FILE");
			p.put("path", base + f.getName() + (f.isDirectory() ? "/" : ""));
			// rootPath must be a prefix of the path; only its length is removed.
			p.put("relativePath", Sync.getProperty(p, "path").substring(rootPath.length()));
			p.put("url", "file://" + Sync.getProperty(p, "path"));
			p.put("modified", "" + f.lastModified());
			if (!f.isDirectory())
				p.put("size", "" + f.length());
			if (!noLogic)
				sync.log((f.isDirectory() ? "DIR:" : "FILE:") + Sync.getProperty(p, "url"), "LIST_ITEM");
			if (noLogic)
				list.add(p);
			if ((noLogic || sync.addSyncItem(p, list)) && f.isDirectory())
				getList(Sync.getProperty(p, "url"), rootPath, list, sync, depth - 1, foldersOnly, noLogic);
		}
	}

	public InputStream getInputStream(String url, long startPos) throws Exception {
		InputStream in = new FileInputStream(file(url));
		in.skip(startPos);
		return new BufferedInputStream(in);
	}

	public OutputStream getOutputStream(String url, long size, long modified, boolean append) throws Exception {
		File f = file(url);
		// Missing parent folders are made first so writes into a new folder work.
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		return new BufferedOutputStream(new FileOutputStream(f, append));
	}

	public void ln(String dstUrl, HashMap p) throws Exception {
	}

	public void mkdir(String url, long modified) throws Exception {
		file(url).mkdirs();
	}

	public boolean setLastModified(String url, long modified) throws Exception {
		return file(url).setLastModified(modified);
	}

	/**
	 * A missing file gives 0 here and in getLength rather than an exception.
	 */
	public long getLastModified(String url) throws Exception {
		return file(url).lastModified();
	}

	public long getLength(String url) throws Exception {
		return file(url).length();
	}

	public boolean delete(String url) throws Exception {
		// A folder that still holds items is not deleted, and false is returned.
		return file(url).delete();
	}

	public boolean rename(String url1, String url2) throws Exception {
		File f = file(url2);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		// The destination's folders are created before the move.
		return file(url1).renameTo(f);
	}

	public void closeTransfer(InputStream in) throws Exception {
		in.close();
	}

	public void closeTransfer(OutputStream out, String url) throws Exception {
		out.close();
	}

	public String getLastMd5() throws Exception {
		return "";
	}

	public String getMd5(String url, boolean chunked) throws Exception {
		return null;
	}

	public void close() {
	}
}
