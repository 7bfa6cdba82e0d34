package com.cyvatec;

public class VRL {

	String userInfo = null;
	String host = "";
	int port = -1;
	String path = "/";

	public VRL(String url) {
		int start = url.indexOf("://") + 3;
		int slash = url.indexOf("/", start);
		if (slash < 0)
			slash = url.length();
		String authority = url.substring(start, slash);
		path = slash < url.length() ? url.substring(slash) : "/";
		if (authority.lastIndexOf("@") >= 0) {
			userInfo = authority.substring(0, authority.lastIndexOf("@"));
			authority = authority.substring(authority.lastIndexOf("@") + 1);
		}
		host = authority;
		// A non-numeric port leaves -1, while the host still drops everything after its last
		// colon.
		if (authority.lastIndexOf(":") >= 0) {
			host = authority.substring(0, authority.lastIndexOf(":"));
			try {
				port = Integer.parseInt(authority.substring(authority.lastIndexOf(":") + 1));
			} catch (Exception e) {
				port = -1;
			}
		}
	}

	public String getUserInfo() {
		return userInfo;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}
}
