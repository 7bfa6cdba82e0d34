/*
 * Returns text unchanged; the two-argument form replaces every $0 with arg.
 */
package com.cyvatec.gui;

public class LOC {

	public static String G(String text) {
		return text;
	}

	public static String G(String text, String arg) {
		return text.replace("$0", arg);
	}
}
