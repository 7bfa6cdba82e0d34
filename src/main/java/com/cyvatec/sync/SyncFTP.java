/*
 * Gives the sync code access to files on FTP and FTPS servers through Apache Commons Net, on one
 * connection per object. Each operation calls open with its url first; open connects, logs in and
 * sets passive binary mode only when no connection is up. close logs out, disconnects and drops
 * the client, so the next call reconnects. Streams from getInputStream and getOutputStream leave a
 * command pending on that connection, so the matching closeTransfer must run before the next
 * command.
 */
package com.cyvatec.sync;

import com.cyvatec.Common;
import com.cyvatec.VRL;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class SyncFTP implements SyncObj {

	FTPClient ftp = null;
	/**
	 * Starts true; the first MLSD listing that gets a non-positive reply switches this object to
	 * LIST for good, since close leaves it alone.
	 */
	boolean mlsd = true;

	public SyncFTP(String rootURL, Properties settings) {
	}

	void open(String url) throws Exception {
		// An open connection is reused whatever host the new url names.
		if (ftp != null && ftp.isConnected())
			return;
		VRL u = new VRL(url);
		if (url.toLowerCase().startsWith("ftps:")) {
			// false selects explicit TLS on the plain control connection, so port 21 still applies
			// by default; the JVM's default trust store and host name checking are applied to the
			// server certificate.
			FTPSClient ftps = new FTPSClient(false);
			ftps.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
			ftps.setEndpointCheckingEnabled(true);
			ftp = ftps;
		} else
			ftp = new FTPClient();
		ftp.setConnectTimeout(30000);
		ftp.setDefaultTimeout(60000);
		ftp.setControlEncoding("UTF8");
		ftp.connect(u.getHost(), u.getPort() == -1 ? 21 : u.getPort());
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
			throw new Exception(close(ftp.getReplyString()));
		// No user info logs in anonymously, and a user with no colon gets an empty password: bob
		// becomes bob:, that is user bob with an empty password. Both parts are URL-decoded.
		String userInfo = u.getUserInfo() == null ? "anonymous:a@a.com" : u.getUserInfo();
		if (userInfo.indexOf(":") < 0)
			userInfo += ":";
		if (!ftp.login(Common.url_decode(userInfo.substring(0, userInfo.indexOf(":"))), Common.url_decode(userInfo.substring(userInfo.indexOf(":") + 1))))
			throw new Exception(close(ftp.getReplyString()));
		// PBSZ 0 and PROT P make the data connections encrypted as well.
		if (ftp instanceof FTPSClient) {
			((FTPSClient) ftp).execPBSZ(0);
			((FTPSClient) ftp).execPROT("P");
		}
		// Binary type keeps file bytes from being changed by line-ending conversion.
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	String close(String msg) {
		close();
		return msg == null ? "" : msg.trim();
	}

	static String path(String url) {
		return new VRL(url).getPath();
	}

	public void reset() {
		close();
	}

	public void getList(String url, String rootPath, ArrayList list, Sync sync, int depth, boolean foldersOnly, boolean noLogic) throws Exception {
		if (depth <= 0)
			return;
		open(url);
		String dir = path(url);
		// A url without a trailing slash names a file, so its parent folder is listed.
		if (!dir.endsWith("/"))
			dir = Common.all_but_last(dir);
		if (!noLogic)
			sync.log("Getting list for:" + Common.safeURL(url), "LIST");
		if (!ftp.changeWorkingDirectory(dir))
			throw new FileNotFoundException("Folder not found:" + dir + " " + ftp.getReplyString().trim());
		FTPFile[] files = null;
		// When the MLSD reply is not a positive completion, LIST is used instead and replaces that
		// result.
		if (mlsd) {
			files = ftp.mlistDir(dir);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				mlsd = false;
		}
		if (!mlsd)
			files = ftp.listFiles(dir);
		// a server may refuse to remove the folder it is in
		ftp.changeWorkingDirectory("/");
		// base is the part of the url before its path, joined to the listed folder.
		String base = url.substring(0, url.length() - path(url).length()) + dir;
		for (int x = 0; x < files.length; x++) {
			FTPFile f = files[x];
			if (f == null || f.getName().equals(".") || f.getName().equals("..") || (!f.isDirectory() && foldersOnly))
				continue;
			String name = Common.last(f.getName());
			HashMap p = new HashMap();
			p.put("name", name);
			p.put("type", f.isDirectory() ? "DIR" : "FILE");
			p.put("path", dir + name + (f.isDirectory() ? "/" : ""));
			p.put("relativePath", Sync.getProperty(p, "path").substring(rootPath.length()));
			p.put("url", base + name + (f.isDirectory() ? "/" : ""));
			p.put("modified", "" + (f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis()));
			if (!f.isDirectory())
				p.put("size", "" + f.getSize());
			if (!noLogic)
				sync.log((f.isDirectory() ? "DIR:" : "FILE:") + Common.safeURL(Sync.getProperty(p, "url")), "LIST_ITEM");
			// With noLogic every entry is added and every folder walked; otherwise the entry goes
			// to sync.addSyncItem, and a folder is walked only when that returns true. Each level
			// lowers depth, so depth 1 lists a single folder.
			if (noLogic)
				list.add(p);
			if ((noLogic || sync.addSyncItem(p, list)) && f.isDirectory())
				getList(Sync.getProperty(p, "url"), rootPath, list, sync, depth - 1, foldersOnly, noLogic);
		}
	}

	public InputStream getInputStream(String url, long startPos) throws Exception {
		open(url);
		// Resumes from startPos, where 0 reads from the start.
		ftp.setRestartOffset(startPos);
		InputStream in = ftp.retrieveFileStream(path(url));
		if (in == null)
			throw new FileNotFoundException(ftp.getReplyString().trim());
		return in;
	}

	public OutputStream getOutputStream(String url, long size, long modified, boolean append) throws Exception {
		open(url);
		mkdir(Common.all_but_last(url), modified);
		OutputStream out = append ? ftp.appendFileStream(path(url)) : ftp.storeFileStream(path(url));
		if (out == null)
			throw new Exception(ftp.getReplyString().trim());
		return out;
	}

	public void ln(String dstUrl, HashMap p) throws Exception {
	}

	public void mkdir(String url, long modified) throws Exception {
		open(url);
		String dir = path(url);
		// Makes each ancestor from the top: /a/b/c.txt makes /a and /a/b, and the folder /a/b/
		// makes /a and /a/b as well. Replies are not checked, so folders that already exist pass.
		for (int pos = dir.indexOf("/", 1); pos >= 1; pos = dir.indexOf("/", pos + 1))
			ftp.makeDirectory(dir.substring(0, pos));
	}

	public boolean setLastModified(String url, long modified) throws Exception {
		open(url);
		// Sends the time as GMT yyyyMMddHHmmss through setModificationTime, with a folder's
		// trailing slash removed except for the root.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String path = path(url);
		if (path.endsWith("/") && path.length() > 1)
			path = path.substring(0, path.length() - 1);
		return ftp.setModificationTime(path, sdf.format(new Date(modified)));
	}

	public long getLastModified(String url) throws Exception {
		open(url);
		Calendar c = ftp.mdtmCalendar(path(url));
		if (c == null)
			throw new FileNotFoundException(ftp.getReplyString().trim());
		return c.getTimeInMillis();
	}

	public long getLength(String url) throws Exception {
		open(url);
		String size = ftp.getSize(path(url));
		if (size == null)
			throw new FileNotFoundException(ftp.getReplyString().trim());
		return Long.parseLong(size.trim());
	}

	public boolean delete(String url) throws Exception {
		open(url);
		// Folder urls end with /, and are removed as directories with that slash stripped.
		if (url.endsWith("/"))
			return ftp.removeDirectory(path(url).substring(0, path(url).length() - 1));
		return ftp.deleteFile(path(url));
	}

	public boolean rename(String url1, String url2) throws Exception {
		open(url1);
		return ftp.rename(path(url1), path(url2));
	}

	public void closeTransfer(InputStream in) throws Exception {
		in.close();
		// completePendingCommand reads the server's final reply for the transfer; a failed
		// transfer throws with that reply.
		if (!ftp.completePendingCommand())
			throw new Exception(ftp.getReplyString().trim());
	}

	public void closeTransfer(OutputStream out, String url) throws Exception {
		out.close();
		if (!ftp.completePendingCommand())
			throw new Exception(ftp.getReplyString().trim());
	}

	public String getLastMd5() throws Exception {
		return "";
	}

	public String getMd5(String url, boolean chunked) throws Exception {
		return null;
	}

	public void close() {
		try {
			if (ftp != null && ftp.isConnected()) {
				try {
					ftp.logout();
				} finally {
					ftp.disconnect();
				}
			}
		} catch (Exception e) {
		}
		// The client is dropped even when logout fails, so the next open connects afresh.
		ftp = null;
	}
}
