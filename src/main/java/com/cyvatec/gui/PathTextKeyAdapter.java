/*
 * Passes each key release, with its event, on to the picker's pathText_keyReleased handler.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PathTextKeyAdapter extends KeyAdapter {
    final LocationPicker picker;

    PathTextKeyAdapter(LocationPicker picker) {
        this.picker=picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.pathText_keyReleased(e);
    }
}
