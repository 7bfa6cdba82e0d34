/*
 * Passes each key release, with its event, on to the picker's serverPortText_keyReleased handler.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ServerPortTextKeyAdapter extends KeyAdapter {
    final LocationPicker picker;

    ServerPortTextKeyAdapter(LocationPicker picker) {
        this.picker=picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.serverPortText_keyReleased(e);
    }
}
