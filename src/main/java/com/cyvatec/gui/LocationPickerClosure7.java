package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LocationPickerClosure7 extends KeyAdapter {
    final LocationPicker picker;

    LocationPickerClosure7(LocationPicker picker) {
        this.picker=picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.serverPortText_keyReleased(e);
    }
}
