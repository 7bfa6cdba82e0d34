package com.cyvatec.sync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Principal;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

public class TestServers {

	public static final String USER = "bob", PASS = "secret";

	// the certificate and the SSH host key of the servers, which the tests' trust store and known hosts take
	public static File TRUSTED;
	public static Path HOSTKEY = Path.of(System.getProperty("user.home"), "hostkey.ser");
	static {
		File trust = new File(System.getProperty("user.home"), "trust.p12");
		try {
			TRUSTED = keystore(Path.of(System.getProperty("user.home")));
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setCertificateEntry("server", KeyStore.getInstance(TRUSTED, "changeit".toCharArray()).getCertificate("server"));
			FileOutputStream out = new FileOutputStream(trust);
			ks.store(out, "changeit".toCharArray());
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static File keystore(Path dir) throws Exception {
		File ks = dir.resolve("server.p12").toFile();
		if (!ks.exists()) {
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "365").inheritIO().start();
			p.waitFor();
		}
		return ks;
	}

	public static SshServer sftp(Path root, Path authorizedKeys, int port, Path hostKey) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
		sshd.setPasswordAuthenticator((user, pass, session) -> USER.equals(user) && PASS.equals(pass));
		if (authorizedKeys != null)
			sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		return sshd;
	}

	public static FtpServer ftp(Path root, int port, File keystore) throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setPort(port);
		lf.setServerAddress("127.0.0.1");
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystorePassword("changeit");
		ssl.setKeystoreType("PKCS12");
		lf.setSslConfiguration(ssl.createSslConfiguration());
		lf.setImplicitSsl(false);
		sf.addListener("default", lf.createListener());
		PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
		umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager um = umf.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASS);
		user.setHomeDirectory(root.toString());
		user.setAuthorities(List.of(new WritePermission()));
		um.save(user);
		sf.setUserManager(um);
		final NativeFileSystemFactory files = new NativeFileSystemFactory();
		sf.setFileSystem(new FileSystemFactory() {
			public FileSystemView createFileSystemView(User u) throws FtpException {
				return (FileSystemView) breaking(files.createFileSystemView(u), FileSystemView.class);
			}
		});
		FtpServer server = sf.createServer();
		server.start();
		return server;
	}

	// downloads of the files named broken* end after 4 bytes with an error
	static Object breaking(final Object target, Class type) {
		return Proxy.newProxyInstance(TestServers.class.getClassLoader(), new Class[] { type }, (proxy, m, args) -> {
			Object r;
			try {
				r = m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (r instanceof FtpFile && !(r instanceof Proxy) && ((FtpFile) r).getName().startsWith("broken"))
				return breaking(r, FtpFile.class);
			if (m.getName().equals("createInputStream"))
				return new FilterInputStream((InputStream) r) {
					int left = 4;

					public int read(byte[] b, int off, int len) throws IOException {
						if (left <= 0)
							throw new IOException("broken");
						int n = super.read(b, off, Math.min(len, left));
						left -= n;
						return n;
					}
				};
			return r;
		});
	}

	// over https with this keystore, over http with none
	public static Tomcat webdav(Path root, File keystore) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(root.resolveSibling("tomcat").toString());
		Connector c = new Connector();
		c.setPort(0);
		c.setProperty("address", "127.0.0.1");
		if (keystore != null) {
			c.setSecure(true);
			c.setScheme("https");
			c.setProperty("SSLEnabled", "true");
			SSLHostConfig host = new SSLHostConfig();
			SSLHostConfigCertificate cert = new SSLHostConfigCertificate(host, SSLHostConfigCertificate.Type.RSA);
			cert.setCertificateKeystoreFile(keystore.getPath());
			cert.setCertificateKeystorePassword("changeit");
			host.addCertificate(cert);
			c.addSslHostConfig(host);
		}
		tomcat.setConnector(c);
		Context ctx = tomcat.addContext("", root.toString());
		Wrapper w = Tomcat.addServlet(ctx, "webdav", new WebdavServlet());
		w.setLoadOnStartup(1);
		w.addInitParameter("readonly", "false");
		w.addInitParameter("listings", "true");
		ctx.addServletMappingDecoded("/*", "webdav");
		ctx.setRealm(new RealmBase() {
			protected String getPassword(String name) {
				return USER.equals(name) ? PASS : null;
			}

			protected Principal getPrincipal(String name) {
				return new GenericPrincipal(name, List.of("dav"));
			}
		});
		ctx.addSecurityRole("dav");
		SecurityConstraint sc = new SecurityConstraint();
		sc.addAuthRole("dav");
		SecurityCollection col = new SecurityCollection();
		col.addPattern("/*");
		sc.addCollection(col);
		ctx.addConstraint(sc);
		LoginConfig lc = new LoginConfig();
		lc.setAuthMethod("BASIC");
		ctx.setLoginConfig(lc);
		ctx.getPipeline().addValve(new BasicAuthenticator());
		tomcat.start();
		return tomcat;
	}
}
