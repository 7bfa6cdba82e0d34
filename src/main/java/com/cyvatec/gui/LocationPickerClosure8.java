package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LocationPickerClosure8 extends KeyAdapter {
    final LocationPicker picker;

    LocationPickerClosure8(LocationPicker picker) {
        this.picker=picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.serverIPText_keyReleased(e);
    }
}
