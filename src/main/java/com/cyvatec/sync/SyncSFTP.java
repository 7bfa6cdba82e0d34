/*
 * Carries out the sync storage operations over SFTP with the JSch library. The path, size, time
 * and stream operations first call open, which lazily builds one session and sftp channel from the
 * URL's user info and the settings; later calls reuse that channel until reset drops it. getList
 * walks a remote tree in one of two ways: a single compressed ":filetree" request when the server
 * answers it, or one ls per folder, recursing to the given depth. It turns each long-format
 * listing line into a property map and passes it to the Sync object, or, for server-to-server use,
 * straight into the list. Writes first create missing parent folders, remembering which ones were
 * tried.
 */
package com.cyvatec.sync;

import com.cyvatec.Common;
import com.cyvatec.DArrayList;
import com.cyvatec.VRL;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

public class SyncSFTP
		implements SyncObj {

	/**
	 * rootURL is not kept; the host and path come from the URL passed to each call.
	 */
	public SyncSFTP(
			String rootURL,
			Properties settings) {
		this.settings = settings;
	}

	/**
	 * May be null, in which case open logs in by password only.
	 */
	Properties settings = null;
	/**
	 * The single open channel; null means the next operation connects.
	 */
	ChannelSftp sftp = null;
	/**
	 * Turned off for the life of this object the first time a :filetree request fails, so later
	 * listings go straight to ls.
	 */
	boolean fullPathsSupported = true;

	/**
	 * Matches JSch's mtime string; every listing's modified time is finally parsed with this
	 * format.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
	/**
	 * Layout of the 14-digit timestamp that :filetree lines may carry in their sixth column.
	 */
	SimpleDateFormat sdf_fullPaths = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Closes, then clears the channel so the next operation reconnects.
	 */
	public void reset() {
		close();
		sftp = null;
	}

	/**
	 * Answers JSch's prompts with the password from the URL; keyboard-interactive login gets it as
	 * a one-element answer whatever prompts are sent.
	 */
	public static class MyUserInfo
			implements UserInfo,
			UIKeyboardInteractive {
		public String passwd = null;

		public String getPassword() {
			return passwd;
		}

		public void setPassword(
				String passwd) {
			this.passwd = passwd;
		}

		// a changed host key is refused; with the checks that open() sets, only the question to create the known hosts file comes here
		public boolean promptYesNo(
				String str) {
			return str.indexOf("HOST IDENTIFICATION HAS CHANGED") < 0;
		}

		/**
		 * Key passphrases are passed to addIdentity in open, so none is given here.
		 */
		public String getPassphrase() {
			return null;
		}

		public boolean promptPassphrase(
				String message) {
			return true;
		}

		public boolean promptPassword(
				String message) {
			return true;
		}

		public void showMessage(
				String message) {
		}
		public String[] promptKeyboardInteractive(
				String destination,
				String name,
				String instruction,
				String[] prompt,
				boolean[] echo) {
			String[] mypass = new String[1];
			mypass[0] = passwd;
			return mypass;
		}
	}

	public void open(
			String url)
			throws Exception {
		// Does nothing while a channel exists, so the host and user of later URLs are ignored
		// until reset.
		if (sftp == null) {
			VRL u = new VRL(url);
			String userInfo = u.getUserInfo();
			// With no user info the login is anonymous; a user given without a colon gets the
			// literal password "password".
			if (userInfo == null) {
				userInfo = "anonymous:a@a.com";
			}
			if (userInfo.indexOf(":") < 0) {
				userInfo = userInfo + ":password";
			}
			JSch jsch = new JSch();
			if (this.settings != null && !this.settings.getProperty("ssh_private_key", "").equals("")) {
				jsch.addIdentity(this.settings.getProperty("ssh_private_key"), this.settings.getProperty("ssh_private_key_pass", ""));
			}
			Session session = jsch.getSession(Common.url_decode(userInfo.substring(0, userInfo.indexOf(":"))), u.getHost(), u.getPort() == -1 ? 22 : u.getPort());
			// The password is offered when there is no key, and also with a key when
			// ssh_two_factor is "true".
			if (this.settings == null || this.settings.getProperty("ssh_private_key", "").equals("") || this.settings.getProperty("ssh_two_factor", "").equals("true")) {
				MyUserInfo ui = new MyUserInfo();
				ui.setPassword(Common.url_decode(userInfo.substring(userInfo.indexOf(":") + 1)));
				session.setUserInfo(ui);
			}
			java.util.Properties config = new java.util.Properties();
			// a server seen before must show the key it showed then; a new server's key is kept
			jsch.setKnownHosts(Common.getPrefsDir() + "known_hosts");
			// Known hosts stores non-default ports as [host]:port, so for host h on port 2222 the
			// lookup key is [h]:2222.
			int port = u.getPort() == -1 ? 22 : u.getPort();
			config.put("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(port == 22 ? u.getHost() : "[" + u.getHost() + "]:" + port, null).length > 0 ? "yes" : "no");
			session.setConfig(config);

			session.connect();

			Channel channel = session.openChannel("sftp");
			// If the channel cannot open, the session is disconnected before the error is
			// rethrown, so no half-open connection is left in sftp.
			try {
				channel.connect();
			} catch (Exception e) {
				session.disconnect();
				throw e;
			}
			sftp = (ChannelSftp) channel;
			sftp.setFilenameEncoding("UTF8");
		}
	}

	public void getList(
			String url,
			String rootPath,
			ArrayList list,
			Sync sync,
			int depth,
			boolean folders_only,
			boolean server_to_server)
			throws Exception {
		getList(url, rootPath, list, sync, depth, folders_only, server_to_server, "LIST");
	}

	/**
	 * Appends the items under url to list, going depth levels down; depth 1 lists only this
	 * folder. Each item path must begin with rootPath, since relativePath is made by cutting
	 * rootPath's length off the front.
	 */
	public void getList(
			String url,
			String rootPath,
			ArrayList list,
			Sync sync,
			int depth,
			boolean folders_only,
			boolean server_to_server,
			String tag)
			throws Exception {
		if (depth <= 0)
			return;
		String originalUrl = url;
		open(url);
		if (!server_to_server)
			sync.log("Getting list for:" + Common.safeURL(url), tag);
		VRL u = new VRL(url);
		if (!server_to_server)
			sync.putB("2", Common.url_decode(u.getPath()));
		// Full-path mode is only tried when deeper recursion is wanted and no :filetree request
		// has failed yet.
		boolean fullpaths = depth > 1 && fullPathsSupported;
		DArrayList ftpList = new DArrayList();
		// Changes to the folder, or to the parent when url names a file; a failure is logged and
		// passed on.
		try {
			if (u.getPath().endsWith("/"))
				sftp.cd(u.getPath());
			else
				sftp.cd(all_but_last(u.getPath()));
		} catch (Exception e) {
			if (!server_to_server) {
				sync.log("Could not CD to:" + Common.safeURL(url) + "      path=" + u.getPath() + "    " + e.toString(), tag);
			}
			throw e;
		}

		DArrayList v = null;
		if (fullPathsSupported && depth > 1) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Asks for the whole tree as one download named ":filetree" plus the negated
				// depth, e.g. ":filetree-3" for depth 3. The reply is deflate-compressed UTF-8
				// text, read line by line.
				sftp.get(":filetree" + (depth * -1), baos);
				fullpaths = true;
				BufferedReader br = new BufferedReader(new InputStreamReader(new InflaterInputStream(new ByteArrayInputStream(baos.toByteArray())), "UTF8"));
				String data = "";
				v = new DArrayList();
				int lines = 0;
				while ((data = br.readLine()) != null) {
					v.add(data);
					// Progress is logged about every thousand lines.
					if (lines++ > 1000) {
						lines = 0;
						if (!server_to_server) {
							sync.log("Got :filetree listing:" + Common.safeURL(url) + "      path=" + u.getPath() + "    count so far:" + v.size(), tag);
						}
					}
				}
				baos.reset();
				// The last line read is discarded before parsing.
				if (v.size() > 0)
					v.remove(v.size() - 1);
				if (!server_to_server) {
					sync.log("Got :filetree listing:" + Common.safeURL(url) + "      path=" + u.getPath() + "    count:" + v.size(), tag);
				}
			} catch (Exception e) {
				// Any failure disables :filetree for this object and falls back to ls below.
				fullPathsSupported = false;
				fullpaths = false;
				if (!server_to_server) {
					sync.log("Could not get :filetree listing:" + Common.safeURL(url) + "      path=" + u.getPath() + "    " + e.toString(), tag);
				}
				Common.debug(1, e);
			}
		}
		if (!fullpaths) {
			try {
				v = new DArrayList();
				Vector vv = null;
				if (u.getPath().endsWith("/"))
					vv = sftp.ls(u.getPath());
				else
					vv = sftp.ls(all_but_last(u.getPath()));
				// Each entry keeps its long listing line and the server's mtime string, so both
				// sources feed the same parser.
				for (int x = 0; x < vv.size(); x++) {
					ChannelSftp.LsEntry lse = (ChannelSftp.LsEntry) vv.elementAt(x);
					java.util.Properties lsObj = new java.util.Properties();
					lsObj.put("data", lse.getLongname());
					lsObj.put("modifiedTime", lse.getAttrs().getMtimeString());
					v.add(lsObj);
				}
			} catch (Exception e) {
				// A missing folder yields an empty listing; other errors propagate.
				if (e.toString().indexOf("2: No such file:") < 0)
					throw e;
				v = new DArrayList();
			}
		}
		if (!server_to_server)
			sync.log("Looping through sync items:" + v.size(), "LIST");
		for (int x = 0; x < v.size(); x++) {
			String data = null;
			String modifiedTime = null;
			Object obj = v.get(x);
			if (obj instanceof java.util.Properties) {
				data = ((java.util.Properties) obj).getProperty("data");
				modifiedTime = ((java.util.Properties) obj).getProperty("modifiedTime");
			} else if (obj instanceof String) {
				data = obj.toString();
				// ":filetree" lines carry no separate time. The string "0" cannot be parsed by
				// sdf, so such a line is skipped unless its month column holds a 14-digit stamp.
				modifiedTime = "0";
			}
			if (data != null)
				try {
					java.util.Properties dir_item = new java.util.Properties();
					if (u.getPath().endsWith("/"))
						dir_item.put("root_dir", u.getPath());
					else
						dir_item.put("root_dir", all_but_last(u.getPath()));
					dir_item.put("url", url);
					dir_item.put("local", "false");
					dir_item.put("protocol", "sftp");

					if (data.toUpperCase().startsWith("TOTAL ")) {
						// the "total" summary line of a listing is not an entry
					} else {
						// Links count as folders and later get drwxrwxrwx permissions.
						if (data.toUpperCase().startsWith("D") || data.toUpperCase().startsWith("L")) {
							dir_item.put("type", "DIR");
						} else {
							dir_item.put("type", "FILE");
						}
						// StringTokenizer skips runs of spaces, so padded columns still split
						// cleanly.
						StringTokenizer get_em = new StringTokenizer(data, " ");
						dir_item.put("permissions", get_em.nextToken().trim());
						dir_item.put("num_items", get_em.nextToken().trim());
						dir_item.put("owner", get_em.nextToken().trim());
						dir_item.put("group", get_em.nextToken().trim());
						dir_item.put("size", get_em.nextToken().trim());
						dir_item.put("month", get_em.nextToken().trim());
						// A month column longer than ten characters is taken as a yyyyMMddHHmmss
						// stamp and reformatted, so the common sdf parse at the end reads it.
						if (fullpaths && (dir_item.getProperty("month").length() > 10)) {
							try {
								modifiedTime = sdf.format(sdf_fullPaths.parse(dir_item.getProperty("month")));
							} catch (Exception ee) {
							}
						}
						dir_item.put("day", get_em.nextToken().trim());
						dir_item.put("time_or_year", get_em.nextToken().trim());
						// Names may contain spaces, so the name is cut from the raw line starting
						// at the first name token found after "time_or_year ". For "... 12:30 my
						// file.txt", searchName is "12:30 my" and the name becomes "my file.txt".
						String name_data = get_em.nextToken();
						String searchName = dir_item.getProperty("time_or_year") + " " + name_data;
						name_data = data.substring(data.indexOf(name_data, data.indexOf(searchName) + dir_item.getProperty("time_or_year").length() + 1));
						dir_item.put("name", name_data);

						// For a link, the " -> target" part is cut off so only the link's own name
						// is used.
						if (data.toUpperCase().startsWith("L"))
							name_data = name_data.substring(0, name_data.indexOf(" ->"));
						// Here name_data is an absolute path, so it is split into folder and name,
						// and url is rebuilt from originalUrl plus the part below u's path. With
						// path /a/ and name_data /a/b/c.txt, the result is root_dir /a/b/, name
						// c.txt, url originalUrl+"b/". A folder /a/b keeps url originalUrl, since
						// its name b is appended later.
						if (fullpaths) {
							dir_item.put("root_dir", Common.all_but_last(name_data));
							dir_item.put("name", Common.last(name_data));
							if (dir_item.getProperty("type").equals("DIR")) {
								dir_item.put("url", originalUrl + Common.all_but_last((name_data + "/").substring(u.getPath().length())));
							} else {
								dir_item.put("url", originalUrl + Common.all_but_last(name_data.substring(u.getPath().length())));
							}
						} else {
							dir_item.put("name", name_data);
						}
						if (data.toUpperCase().startsWith("L")) {
							dir_item.put("permissions", "drwxrwxrwx");
						}
						dir_item.put("local", "false");
						// A time sdf cannot parse throws into the catch below, and that line is
						// skipped.
						dir_item.put("modified", "" + sdf.parse(modifiedTime).getTime());
						ftpList.add(dir_item);
					}
				} catch (Exception eee) {
					// An error whose text mentions Interrupted is rethrown to stop the listing;
					// any other bad line is logged and skipped.
					if ((eee + "").indexOf("Interrupted") >= 0)
						throw eee;
					if (!server_to_server)
						sync.log("Skipped a listing line that could not be read:" + data + "    " + eee, tag);
				}
		}
		if (!server_to_server)
			sync.log("Done building item property info for getList:" + ftpList.size(), "LIST");
		url = u.getPath();
		for (int x = 0; x < ftpList.size(); x++) {
			java.util.Properties item = (java.util.Properties) ftpList.get(x);
			if (item.getProperty("name").equals(".") || item.getProperty("name").equals("..")) {
				continue;
			}
			if (item.getProperty("type").equals("DIR")) {
				if (!server_to_server)
					sync.log("DIR:" + Common.safeURL(item.getProperty("url")) + item.getProperty("name"), "LIST_ITEM");
				HashMap p = new HashMap();
				p.put("name", item.getProperty("name"));
				p.put("type", "DIR");
				p.put("path", item.getProperty("root_dir") + item.getProperty("name") + "/");
				p.put("relativePath", getProperty(p, "path").substring(rootPath.length()));
				p.put("url", item.getProperty("url") + item.getProperty("name") + "/");
				p.put("modified", item.getProperty("modified"));
				// In server-to-server mode every folder is added directly and recursed into;
				// otherwise Sync.addSyncItem's answer decides. With full paths no recursion
				// happens, because the tree already holds every level.
				if (server_to_server)
					list.add(p);
				if ((server_to_server || sync.addSyncItem(p, list)) && !fullpaths) {
					if (!server_to_server)
						sync.log("Doing a scan dir...:" + x + ":" + fullpaths, "LIST");
					getList(getProperty(p, "url"), rootPath, list, sync, depth - 1, folders_only, server_to_server, "LIST_ITEM");
				}
			} else {
				if (!folders_only) {
					if (!server_to_server)
						sync.log("FILE:" + Common.safeURL(item.getProperty("url")) + item.getProperty("name"), "LIST_ITEM");
					HashMap p = new HashMap();
					p.put("name", item.getProperty("name"));
					p.put("type", "FILE");
					p.put("size", item.getProperty("size"));
					p.put("path", item.getProperty("root_dir") + item.getProperty("name"));
					p.put("relativePath", getProperty(p, "path").substring(rootPath.length()));
					p.put("url", item.getProperty("url") + item.getProperty("name"));
					p.put("modified", item.getProperty("modified"));
					if (server_to_server)
						list.add(p);
					else
						sync.addSyncItem(p, list);
				}
			}
		}
		if (!server_to_server)
			sync.log("Finished sync SFTP getList:" + list.size(), "LIST");
	}

	public InputStream getInputStream(
			String url,
			long startPos)
			throws Exception {
		open(url);
		VRL u = new VRL(url);
		// Reading starts at startPos, so a transfer can resume partway.
		return new BufferedInputStream(sftp.get(u.getPath(), null, startPos));
	}

	/**
	 * Folder prefixes that getOutputStream has already sent to mkdir, so each is tried once per
	 * object; reset does not clear it.
	 */
	java.util.Properties createdDirs = new java.util.Properties();

	public OutputStream getOutputStream(
			String url,
			long size,
			long modified,
			boolean append)
			throws Exception {
		open(url);
		VRL u = new VRL(url);
		String dir = all_but_last(u.getPath());
		// Walks every prefix of the parent folder. For "/a/b/", pos takes 1, 2, then 4, giving
		// mkdir "/", "/a", "/a/b"; errors such as an existing folder are ignored.
		for (int pos = 1; pos >= 1; pos = dir.indexOf("/", pos + 1)) {
			if (!createdDirs.containsKey(dir.substring(0, pos))) {
				try {
					sftp.mkdir(dir.substring(0, pos));
				} catch (Exception e) {
				}
				createdDirs.put(dir.substring(0, pos), "created");
			}
		}
		int mode = (append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
		String path = u.getPath();
		// A trailing slash is dropped so put gets a file path.
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return new BufferedOutputStream(sftp.put(path, mode));
	}

	public void ln(
			String dstUrl,
			HashMap p)
			throws Exception {

	}

	/**
	 * Creates each prefix of the folder, which is the path itself when it ends in "/" and
	 * otherwise its parent. Errors are ignored, and the createdDirs cache is not used here.
	 */
	public void mkdir(
			String url,
			long modified)
			throws Exception {
		open(url);
		VRL u = new VRL(url);
		String dir = u.getPath();
		if (!dir.endsWith("/"))
			dir = all_but_last(dir);
		for (int pos = 1; pos >= 1; pos = dir.indexOf("/", pos + 1)) {
			try {
				sftp.mkdir(dir.substring(0, pos));
			} catch (Exception e) {

			}
		}

	}

	public boolean setLastModified(
			String url,
			long modified)
			throws Exception {
		open(url);
		VRL u = new VRL(url);
		// Milliseconds become whole seconds, cast to int for JSch.
		sftp.setMtime(u.getPath(), (int) (modified / 1000));
		return true;
	}

	public long getLastModified(
			String url)
			throws Exception {
		open(url);
		VRL u = new VRL(url);
		// Seconds become milliseconds; 1000L keeps the product in long.
		return sftp.stat(u.getPath()).getMTime() * 1000L;
	}

	public long getLength(
			String url)
			throws Exception {
		open(url);
		VRL u = new VRL(url);
		return sftp.stat(u.getPath()).getSize();
	}

	public boolean delete(
			String url)
			throws Exception {
		open(url);
		VRL u = new VRL(url);
		// A trailing slash on the URL selects rmdir, otherwise rm. Failures arrive as exceptions,
		// so a return of true means success.
		if (url.endsWith("/"))
			sftp.rmdir(u.getPath());
		else
			sftp.rm(u.getPath());
		return true;
	}

	public boolean rename(
			String url1,
			String url2)
			throws Exception {
		open(url1);
		VRL u1 = new VRL(url1);
		VRL u2 = new VRL(url2);
		sftp.rename(u1.getPath(), u2.getPath());
		return true;
	}

	public void closeTransfer(
			InputStream in)
			throws Exception {
		in.close();
	}

	public void closeTransfer(
			OutputStream out,
			String url)
			throws Exception {
		out.close();
	}

	public String getLastMd5()
			throws Exception {
		return "";
	}

	public String getMd5(
			String url,
			boolean force)
			throws Exception {
		return null;
	}

	/**
	 * The session is disconnected along with the channel, and errors are ignored so a dead
	 * connection can still be closed. sftp itself is only cleared by reset.
	 */
	public void close() {
		try {
			if (sftp != null) {
				sftp.getSession().disconnect();
				sftp.disconnect();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the path up to and including its last slash, ignoring a trailing one: "/a/b/c" and
	 * "/a/b/c/" both give "/a/b/", while "c" gives "". Backslashes are turned into slashes first.
	 */
	public static String all_but_last(
			String item) {
		item = item.replace('\\', '/');
		String master = item;
		item = item.substring(0, item.lastIndexOf("/", item.length() - 2) + 1);
		if (item.equals(""))
			item = master.substring(0, master.lastIndexOf("\\", master.length() - 2) + 1);
		return item;
	}

	/**
	 * Returns what follows the last slash before the final character: "/a/b/c" gives "c", and
	 * "/a/b/c/" gives "c/".
	 */
	public static String last(
			String item) {
		item = item.replace('\\', '/');
		item = item.substring(item.lastIndexOf("/", item.length() - 2) + 1);
		return item;
	}

	/**
	 * Returns the value's toString, or defaultVal when the key is absent or mapped to null.
	 */
	public static String getProperty(
			HashMap p,
			String key,
			String defaultVal) {
		String val = null;
		if (p.get(key) == null)
			val = defaultVal;
		else
			val = p.get(key).toString();
		return val;
	}

	public static String getProperty(
			HashMap p,
			String key) {
		return getProperty(p, key, null);
	}
}
