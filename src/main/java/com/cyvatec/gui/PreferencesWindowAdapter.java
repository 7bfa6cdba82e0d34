/*
 * Passes a window-closing event on to the Preferences window's thisWindowClosing handler.
 */
package com.cyvatec.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PreferencesWindowAdapter extends WindowAdapter {
	final Preferences preferences;
	
	PreferencesWindowAdapter(Preferences preferences) {
		this.preferences = preferences;
	}

	public void windowClosing(WindowEvent e) {

		preferences.thisWindowClosing(e);
	}
}
