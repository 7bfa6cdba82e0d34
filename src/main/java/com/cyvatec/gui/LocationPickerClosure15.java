package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LocationPickerClosure15 extends KeyAdapter {
    final LocationPicker picker;

    LocationPickerClosure15(LocationPicker picker) {
        this.picker=picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.pathText_keyReleased(e);
    }
}
