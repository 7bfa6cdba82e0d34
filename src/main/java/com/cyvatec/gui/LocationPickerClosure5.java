package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LocationPickerClosure5 extends KeyAdapter {
    final LocationPicker picker;

    LocationPickerClosure5(LocationPicker picker) {
        this.picker = picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.passwordText_keyReleased(e);
    }
}
