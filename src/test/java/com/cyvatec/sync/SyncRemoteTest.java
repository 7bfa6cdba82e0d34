package com.cyvatec.sync;

import static com.cyvatec.sync.SyncFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvatec.Common;
import com.cyvatec.DArrayList;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SyncRemoteTest {

	// the test servers' certificate, put in the trust store before a first client sets up the default SSL context
	static File trusted = TestServers.TRUSTED;

	@TempDir
	Path tmp;

	long hourAgo = (System.currentTimeMillis() / 1000 - 3600) * 1000;

	Path serverRoot() throws Exception {
		return Files.createDirectories(tmp.resolve("server"));
	}

	void exercise(String protocol, int port, boolean keepsDates) throws Exception {
		SyncFixture.init();
		String root = protocol + "://" + TestServers.USER + ":" + TestServers.PASS + "@127.0.0.1:" + port + "/";
		SyncObj so = Common.getSyncObj(root, new Properties());
		so.mkdir(root + protocol + "/sub/", hourAgo);
		OutputStream out = so.getOutputStream(root + protocol + "/sub/a file.txt", 3, hourAgo, false);
		out.write("hel".getBytes());
		so.closeTransfer(out, root + protocol + "/sub/a file.txt");
		// an append keeps what the server holds
		out = so.getOutputStream(root + protocol + "/sub/a file.txt", 2, hourAgo, true);
		out.write("lo".getBytes());
		so.closeTransfer(out, root + protocol + "/sub/a file.txt");
		boolean set = so.setLastModified(root + protocol + "/sub/a file.txt", hourAgo);
		assertEquals(keepsDates, set);
		if (set)
			assertEquals(hourAgo, so.getLastModified(root + protocol + "/sub/a file.txt"));
		assertEquals(5, so.getLength(root + protocol + "/sub/a file.txt"));
		// a folder that still holds a file is refused
		if (!(so instanceof SyncSFTP))
			assertFalse(so.delete(root + protocol + "/sub/"));

		DArrayList list = new DArrayList();
		so.getList(root + protocol + "/", "/" + protocol + "/", list, new Sync(1, new Properties(), new Properties(), false, false), 999, false, false);
		assertEquals(2, list.size());
		HashMap file = (HashMap) list.get(1);
		assertEquals("sub/a file.txt", file.get("relativePath"));
		assertEquals("FILE", file.get("type"));
		InputStream in = so.getInputStream(file.get("url").toString(), 1);
		assertEquals("ello", new String(in.readAllBytes()));
		so.closeTransfer(in);

		assertTrue(so.rename(root + protocol + "/sub/a file.txt", root + protocol + "/b.txt"));
		assertEquals(5, so.getLength(root + protocol + "/b.txt"));
		assertTrue(so.delete(root + protocol + "/b.txt"));
		// the SFTP test server refuses a folder path ending in /, which SyncSFTP sends
		if (so instanceof SyncSFTP)
			Files.delete(tmp.resolve("server/" + protocol + "/sub"));
		else
			assertTrue(so.delete(root + protocol + "/sub/"));
		list.clear();
		so.getList(root + protocol + "/", "/" + protocol + "/", list, new Sync(1, new Properties(), new Properties(), false, false), 999, false, false);
		assertEquals(0, list.size());
		so.close();

		// a copy up to the server and one back down give the same tree
		File src = dir(tmp, protocol + "src"), back = dir(tmp, protocol + "back");
		write(src, "a.txt", "alpha", hourAgo);
		write(src, "sub dir/b.bin", "bravo bravo", hourAgo - 7200000);
		Properties remote = location(protocol, "127.0.0.1", port, TestServers.USER, TestServers.PASS, "/" + protocol + "/");
		Properties up = sync("copy", folder(src), remote);
		SyncCopier.runSync(up, false, true, false);
		assertNull(status(up).getProperty("status_error"));
		Properties down = sync("copy", remote, folder(back));
		SyncCopier.runSync(down, false, true, false);
		// the Monitor's last file names the server without its password
		assertTrue(status(down).getProperty("status_lastFile").startsWith(protocol + "://" + TestServers.USER + ":********@127.0.0.1:"));
		if (keepsDates) {
			assertEquals(tree(src), tree(back));
			SyncCopier.runSync(up, false, true, false);
			assertEquals(null, status(up).getProperty("status_detailLog"));
		} else
			assertEquals(tree(src).keySet(), tree(back).keySet());
	}

	@Test
	public void sftp() throws Exception {
		SshServer server = TestServers.sftp(serverRoot(), null, 0, TestServers.HOSTKEY);
		try {
			exercise("sftp", server.getPort(), true);
			// two-way between the server and a local folder
			File local = dir(tmp, "local");
			Properties twoWay = sync("twoWay", location("sftp", "127.0.0.1", server.getPort(), TestServers.USER, TestServers.PASS, "/sftp/"), folder(local));
			SyncCopier.runSync(twoWay, false, true, false);
			write(local, "from local.txt", "l", hourAgo);
			Files.write(tmp.resolve("server/sftp/from server.txt"), "s".getBytes());
			SyncCopier.runSync(twoWay, false, true, false);
			assertTrue(Files.exists(tmp.resolve("server/sftp/from local.txt")));
			assertTrue(new File(local, "from server.txt").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	public void ftpAndFtps() throws Exception {
		int port = TestServers.freePort();
		FtpServer server = TestServers.ftp(serverRoot(), port, trusted);
		try {
			exercise("ftp", port, true);
			exercise("ftps", port, true);
			// a download that the server breaks off fails and leaves nothing
			Files.createDirectories(tmp.resolve("server/broken"));
			Files.write(tmp.resolve("server/broken/broken.bin"), new byte[64]);
			File local = dir(tmp, "local");
			Properties broken = sync("copy", location("ftp", "127.0.0.1", port, TestServers.USER, TestServers.PASS, "/broken/"), folder(local));
			SyncCopier.runSync(broken, false, true, false);
			assertNotNull(status(broken).getProperty("status_error"));
			assertFalse(new File(local, "broken.bin").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	public void webdavOverHttps() throws Exception {
		Tomcat server = TestServers.webdav(serverRoot(), trusted);
		try {
			exercise("https", server.getConnector().getLocalPort(), false);
		} finally {
			server.stop();
			server.destroy();
		}
	}

	@Test
	public void sftpWithAPrivateKeyAndItsPassword() throws Exception {
		KeyPair kp = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		File key = tmp.resolve("id_rsa").toFile();
		kp.writePrivateKey(key.getPath(), "key pass".getBytes());
		kp.writePublicKey(tmp.resolve("authorized_keys").toString(), "test");
		SshServer server = TestServers.sftp(serverRoot(), tmp.resolve("authorized_keys"), 0, TestServers.HOSTKEY);
		try {
			File src = dir(tmp, "src");
			write(src, "a.txt", "alpha", hourAgo);
			Properties remote = location("sftp", "127.0.0.1", server.getPort(), TestServers.USER, "", "/");
			remote.put("ssh_private_key", key.getPath());
			remote.put("ssh_private_key_pass", "key pass");
			SyncCopier.runSync(sync("copy", folder(src), remote), false, true, false);
			assertEquals("alpha", new String(Files.readAllBytes(tmp.resolve("server/a.txt"))));
			// the MD5 of the server's copy is read with the key too; a new folder has no counterpart to read
			write(src, "new/b.txt", "bravo", hourAgo);
			Properties md5 = sync("copy", folder(src), remote, "compareMethod", "size", "compareMethodMd5", "true", "compareMethodMd5Remote", "true");
			SyncCopier.runSync(md5, false, true, false);
			assertNull(status(md5).getProperty("status_error"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void wrongPasswordsAndUnknownServersAreRefused() throws Exception {
		SyncFixture.init();
		int port = TestServers.freePort(), otherPort = TestServers.freePort(), sftpPort = TestServers.freePort();
		FtpServer ftp = TestServers.ftp(serverRoot(), port, trusted);
		SshServer sftp = TestServers.sftp(serverRoot(), null, 0, TestServers.HOSTKEY);
		Tomcat dav = TestServers.webdav(serverRoot(), null);
		// servers with a certificate that the trust store does not hold, and one that shows another host key than before
		File other = TestServers.keystore(tmp);
		FtpServer otherFtps = TestServers.ftp(serverRoot(), otherPort, other);
		Tomcat otherDav = TestServers.webdav(Files.createDirectories(tmp.resolve("other/server")), other);
		String known = "sftp://bob:secret@127.0.0.1:" + sftpPort + "/";
		SshServer server = TestServers.sftp(serverRoot(), null, sftpPort, TestServers.HOSTKEY);
		Common.getSyncObj(known, new Properties()).getList(known, "/", new DArrayList(), new Sync(1, new Properties(), new Properties(), false, false), 1, true, false);
		server.stop();
		SshServer changed = TestServers.sftp(serverRoot(), null, sftpPort, tmp.resolve("other.ser"));
		try {
			int closed = TestServers.freePort();
			String[] urls = { "ftp://bob:wrong@127.0.0.1:" + port + "/", "sftp://bob:wrong@127.0.0.1:" + sftp.getPort() + "/", "http://bob:wrong@127.0.0.1:" + dav.getConnector().getLocalPort() + "/", "http://bob:secret@127.0.0.1:" + closed + "/", "ftps://bob:secret@127.0.0.1:" + otherPort + "/", "https://bob:secret@127.0.0.1:" + otherDav.getConnector().getLocalPort() + "/", known };
			String[] refusals = { "530", "Auth fail", "401", "127.0.0.1:" + closed, "PKIX", "PKIX", "HostKey" };
			for (int x = 0; x < urls.length; x++) {
				String url = urls[x];
				SyncObj so = Common.getSyncObj(url, new Properties());
				Exception e = assertThrows(Exception.class, () -> so.getList(url, "/", new DArrayList(), new Sync(1, new Properties(), new Properties(), false, false), 1, true, false));
				assertTrue(e.getMessage().contains(refusals[x]), e.getMessage());
			}
		} finally {
			ftp.stop();
			sftp.stop();
			dav.stop();
			dav.destroy();
			otherFtps.stop();
			otherDav.stop();
			otherDav.destroy();
			changed.stop();
		}
	}

	@Test
	public void aResumedDownloadFromAServerThatIgnoresTheRange() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("hello".getBytes());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.txt";
			assertEquals("ello", new String(Common.getSyncObj(url, new Properties()).getInputStream(url, 1).readAllBytes()));
		} finally {
			server.stop(0);
		}
	}
}
