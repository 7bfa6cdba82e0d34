package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LocationPickerClosure6 extends KeyAdapter {
    final LocationPicker picker;

    LocationPickerClosure6(LocationPicker picker) {
        this.picker=picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.usernameText_keyReleased(e);
    }
}
