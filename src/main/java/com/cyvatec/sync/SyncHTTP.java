package com.cyvatec.sync;

import com.cyvatec.Common;
import com.cyvatec.VRL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WebDAV server over HTTP. Every call is a separate request with Basic authorization taken from
 * the URL.
 */
public class SyncHTTP implements SyncObj {

	HttpClient client = null;

	public SyncHTTP(String rootURL, Properties settings) {
	}

	HttpClient client() throws Exception {
		if (client == null) {
			// the server certificate is checked against the Java trust store, and its name against the host
			client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).version(HttpClient.Version.HTTP_1_1).build();
		}
		return client;
	}

	// the URI of a URL whose path is written as is
	static URI uri(String url) throws Exception {
		VRL u = new VRL(url);
		// The limit -1 keeps empty trailing parts, so a trailing slash survives. Example: "/a b/"
		// splits to "", "a b", "" and each part is encoded. Query and user info are left out of
		// the URI.
		String[] parts = u.getPath().split("/", -1);
		String path = "";
		for (int x = 0; x < parts.length; x++)
			path += (x > 0 ? "/" : "") + Common.url_encode(parts[x]);
		return new URI(url.substring(0, url.indexOf("://")) + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort()) + path);
	}

	HttpRequest.Builder request(String url) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(uri(url));
		String userInfo = new VRL(url).getUserInfo();
		// Empty or ":" user info sends no Authorization header.
		if (userInfo != null && !userInfo.equals(":") && !userInfo.equals("")) {
			if (userInfo.indexOf(":") < 0)
				userInfo += ":";
			String auth = Common.url_decode(userInfo.substring(0, userInfo.indexOf(":"))) + ":" + Common.url_decode(userInfo.substring(userInfo.indexOf(":") + 1));
			b.header("Authorization", "Basic " + Common.encode64(auth.getBytes("UTF8")));
		}
		return b;
	}

	HttpResponse<String> send(HttpRequest.Builder b, String method, String body) throws Exception {
		b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).timeout(Duration.ofSeconds(60));
		return exchange(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	// the client's ConnectException says nothing: name the host and port
	<T> HttpResponse<T> exchange(HttpRequest r, HttpResponse.BodyHandler<T> handler) throws Exception {
		try {
			return client().send(r, handler);
		} catch (ConnectException e) {
			throw new ConnectException("Could not connect to " + r.uri().getHost() + ":" + r.uri().getPort() + (e.getMessage() == null ? "" : " " + e.getMessage()));
		}
	}

	static Exception refused(HttpResponse r, String url) {
		if (r.statusCode() == 404)
			return new FileNotFoundException("Not found:" + new VRL(url).getPath() + " (HTTP 404)");
		return new IOException("HTTP " + r.statusCode() + " " + new VRL(url).getPath());
	}

	// PROPFIND: the entries of a folder (depth 1) or the item itself (depth 0)
	ArrayList propfind(String url, String depth) throws Exception {
		HttpRequest.Builder b = request(url).header("Depth", depth).header("Content-Type", "text/xml");
		HttpResponse<String> r = send(b, "PROPFIND", "<?xml version=\"1.0\"?><propfind xmlns=\"DAV:\"><prop><resourcetype/><getcontentlength/><getlastmodified/></prop></propfind>");
		if (r.statusCode() != 207)
			throw refused(r, url);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Any DOCTYPE in the reply is rejected, so no entities are declared in it.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList responses = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(r.body().getBytes("UTF8"))).getElementsByTagNameNS("DAV:", "response");
		SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
		ArrayList items = new ArrayList();
		for (int x = 0; x < responses.getLength(); x++) {
			Element e = (Element) responses.item(x);
			String href = Common.url_decode(text(e, "href"));
			// An absolute href is cut to its path so it compares with dir.
			if (href.indexOf("://") >= 0)
				href = new VRL(href).getPath();
			HashMap p = new HashMap();
			boolean dir = e.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
			// Collections get a trailing slash, matching how folder paths are written elsewhere.
			if (dir && !href.endsWith("/"))
				href += "/";
			p.put("name", Common.last(href).replaceAll("/$", ""));
			p.put("type", dir ? "DIR" : "FILE");
			p.put("path", href);
			// A missing or unreadable date gives 0.
			try {
				p.put("modified", "" + rfc1123.parse(text(e, "getlastmodified")).getTime());
			} catch (Exception ee) {
				p.put("modified", "0");
			}
			if (!dir)
				p.put("size", text(e, "getcontentlength").equals("") ? "0" : text(e, "getcontentlength"));
			items.add(p);
		}
		return items;
	}

	static String text(Element e, String name) {
		NodeList n = e.getElementsByTagNameNS("DAV:", name);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}

	public void reset() {
	}

	public void getList(String url, String rootPath, ArrayList list, Sync sync, int depth, boolean foldersOnly, boolean noLogic) throws Exception {
		if (depth <= 0)
			return;
		String dir = new VRL(url).getPath();
		if (!dir.endsWith("/")) {
			dir = Common.all_but_last(dir);
			url = Common.all_but_last(url);
		}
		if (!noLogic)
			sync.log("Getting list for:" + Common.safeURL(url), "LIST");
		ArrayList items = propfind(url, "1");
		String base = url.substring(0, url.length() - dir.length());
		for (int x = 0; x < items.size(); x++) {
			HashMap p = (HashMap) items.get(x);
			String path = Sync.getProperty(p, "path");
			boolean isDir = Sync.getProperty(p, "type").equals("DIR");
			// A depth-1 reply lists the folder itself too, so it is skipped along with entries
			// outside dir.
			if (path.equals(dir) || !path.startsWith(dir) || (!isDir && foldersOnly))
				continue;
			p.put("relativePath", path.substring(rootPath.length()));
			p.put("url", base + path);
			if (!noLogic)
				sync.log((isDir ? "DIR:" : "FILE:") + Common.safeURL(Sync.getProperty(p, "url")), "LIST_ITEM");
			if (noLogic)
				list.add(p);
			if ((noLogic || sync.addSyncItem(p, list)) && isDir)
				getList(Sync.getProperty(p, "url"), rootPath, list, sync, depth - 1, foldersOnly, noLogic);
		}
	}

	public InputStream getInputStream(String url, long startPos) throws Exception {
		HttpRequest.Builder b = request(url).GET();
		if (startPos > 0)
			b.header("Range", "bytes=" + startPos + "-");
		HttpResponse<InputStream> r = exchange(b.build(), HttpResponse.BodyHandlers.ofInputStream());
		// 206 is the requested range; 200 is the whole file.
		if (r.statusCode() != 200 && r.statusCode() != 206) {
			r.body().close();
			throw refused(r, url);
		}
		// a server that ignores the range sends the whole file
		if (startPos > 0 && r.statusCode() == 200)
			r.body().skipNBytes(startPos);
		return r.body();
	}

	// the file is kept in a temporary file and PUT when the stream is closed
	public OutputStream getOutputStream(final String url, long size, long modified, boolean append) throws Exception {
		mkdir(Common.all_but_last(url), modified);
		final File tmp = File.createTempFile("cyvatec", ".put");
		// a PUT replaces the whole file: an append sends what the server holds first
		if (append) {
			try {
				InputStream in = getInputStream(url, 0);
				Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
			} catch (FileNotFoundException e) {
			}
		}
		// With append, the file opens in append mode so the copied server content is kept.
		// Otherwise the empty temporary file is written from the start.
		return new FilterOutputStream(new FileOutputStream(tmp, append)) {
			// FilterOutputStream would otherwise write the array one byte at a time.
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				super.close();
				try {
					HttpResponse<String> r = exchange(request(url).PUT(HttpRequest.BodyPublishers.ofFile(tmp.toPath())).build(), HttpResponse.BodyHandlers.ofString());
					if (r.statusCode() / 100 != 2)
						throw refused(r, url);
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e);
				} finally {
					// The temporary file is removed whether the PUT succeeded or not.
					tmp.delete();
				}
			}
		};
	}

	public void ln(String dstUrl, HashMap p) throws Exception {
	}

	public void mkdir(String url, long modified) throws Exception {
		String dir = new VRL(url).getPath();
		String base = url.substring(0, url.length() - dir.length());
		// Each prefix keeps its slash. Example: "/a/b/" sends MKCOL "/a/" then "/a/b/". Only 401
		// stops the loop, so refusals for folders that exist are passed over.
		for (int pos = dir.indexOf("/", 1); pos >= 1; pos = dir.indexOf("/", pos + 1)) {
			HttpResponse<String> r = send(request(base + dir.substring(0, pos + 1)), "MKCOL", null);
			if (r.statusCode() == 401)
				throw refused(r, url);
		}
	}

	public boolean setLastModified(String url, long modified) throws Exception {
		SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
		HttpResponse<String> r = send(request(url).header("Content-Type", "text/xml"), "PROPPATCH", "<?xml version=\"1.0\"?><propertyupdate xmlns=\"DAV:\"><set><prop><getlastmodified>" + rfc1123.format(new Date(modified)) + "</getlastmodified></prop></set></propertyupdate>");
		// Success needs a 207 reply whose body holds a " 200 " status.
		return r.statusCode() == 207 && r.body().indexOf(" 200 ") >= 0;
	}

	public long getLastModified(String url) throws Exception {
		// A depth-0 reply holds only the item itself. A missing size counts as 0 in getLength.
		return Long.parseLong(Sync.getProperty((HashMap) propfind(url, "0").get(0), "modified"));
	}

	public long getLength(String url) throws Exception {
		return Long.parseLong(Sync.getProperty((HashMap) propfind(url, "0").get(0), "size", "0"));
	}

	public boolean delete(String url) throws Exception {
		// a folder that still holds items is refused, as on the other locations
		if (url.endsWith("/") && propfind(url, "1").size() > 1)
			return false;
		return send(request(url), "DELETE", null).statusCode() / 100 == 2;
	}

	public boolean rename(String url1, String url2) throws Exception {
		// The destination's folders are created first, and Overwrite T replaces an existing
		// target.
		mkdir(Common.all_but_last(url2), System.currentTimeMillis());
		return send(request(url1).header("Destination", uri(url2).toString()).header("Overwrite", "T"), "MOVE", null).statusCode() / 100 == 2;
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
