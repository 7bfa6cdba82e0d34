package com.cyvatec.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PreferencesClosure4 extends WindowAdapter {
	final Preferences preferences;
	
	PreferencesClosure4(Preferences preferences) {
		this.preferences = preferences;
	}

	public void windowClosing(WindowEvent e) {

		preferences.thisWindowClosing(e);
	}
}
