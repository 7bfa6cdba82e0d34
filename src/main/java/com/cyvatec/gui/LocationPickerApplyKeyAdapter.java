/*
 * Runs the picker's apply handler with a null event each time a key is released in the component
 * it listens to.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LocationPickerApplyKeyAdapter extends KeyAdapter {
    final LocationPicker picker;

    LocationPickerApplyKeyAdapter(LocationPicker picker) {
        this.picker = picker;
    }

    public void keyReleased(KeyEvent e) { picker.applyButton_actionPerformed(null); }
}
