package com.cyvatec.gui;

// The texts shown to the user: this build ships English only.
public class LOC {

	public static String G(String text) {
		return text;
	}

	public static String G(String text, String arg) {
		return text.replace("$0", arg);
	}
}
