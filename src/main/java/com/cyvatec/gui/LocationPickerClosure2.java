package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LocationPickerClosure2 extends KeyAdapter {
    final LocationPicker picker;

    LocationPickerClosure2(LocationPicker picker) {
        this.picker = picker;
    }

    public void keyReleased(KeyEvent e) { picker.applyButton_actionPerformed(null); }
}
