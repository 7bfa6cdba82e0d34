package com.cyvatec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class CommonTest {

	@Test
	public void wildcardsMatchTheWholeText() {
		assertTrue(Common.do_search("*.txt", "notes.TXT", false, 0));
		assertFalse(Common.do_search("*.txt", "notes.TXT", true, 0));
		assertTrue(Common.do_search("a?c*", "abcdef", false, 0));
		assertFalse(Common.do_search("a?c", "abcd", false, 0));
		assertFalse(Common.do_search("*.txt", "notes.txt.bak", false, 0));
	}

	@Test
	public void urlsAreEncodedDecodedAndMasked() {
		assertEquals("p@ss/w rd", Common.url_decode(Common.url_encode("p@ss/w rd")));
		assertEquals("100%", Common.url_decode("100%"));
		assertEquals("%zz a", Common.url_decode("%zz%20a"));
		String url = "sftp://bob:" + Common.url_encode("s3cr:et") + "@host:22/home/bob/";
		assertEquals("sftp://bob:********@host:22/home/bob/", Common.safeURL(url));
		assertEquals("file:///tmp/a@b/", Common.safeURL("file:///tmp/a@b/"));
		assertEquals("secret pass", Common.decode_pass(Common.encode_pass("secret pass")));
		assertEquals("", Common.decode_pass(null));
	}

	@Test
	public void vrlSplitsTheUrl() {
		VRL u = new VRL("ftp://bob:pw%40x@example.org:2121/my docs/file.txt");
		assertEquals("bob:pw%40x", u.getUserInfo());
		assertEquals("example.org", u.getHost());
		assertEquals(2121, u.getPort());
		assertEquals("/my docs/file.txt", u.getPath());
		VRL f = new VRL("file:///tmp/x/");
		assertNull(f.getUserInfo());
		assertEquals(-1, f.getPort());
		assertEquals("/tmp/x/", f.getPath());
	}

	@Test
	public void clonesAreDeepAndDifferencesAreFound() {
		Properties a = new Properties();
		Properties options = new Properties();
		options.put("threads", "1");
		Vector filters = new Vector();
		filters.addElement("*.tmp");
		options.put("patternMatching", filters);
		a.put("options", options);
		Properties b = (Properties) Common.CLONE(a);
		assertFalse(Common.deepNotEquals(a, b));
		((Vector) ((Properties) b.get("options")).get("patternMatching")).addElement("*.bak");
		assertEquals(1, filters.size());
		assertTrue(Common.deepNotEquals(a, b));
		b = (Properties) Common.CLONE(a);
		((Properties) b.get("options")).put("threads", "4");
		assertTrue(Common.deepNotEquals(a, b));
		b = (Properties) Common.CLONE(a);
		b.put("name", "new key");
		assertFalse(Common.deepNotEquals(a, b));
		assertTrue(Common.deepNotEquals(b, a));
	}
}
