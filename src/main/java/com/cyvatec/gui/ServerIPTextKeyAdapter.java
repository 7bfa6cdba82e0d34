/*
 * Passes each key release, with its event, on to the picker's serverIPText_keyReleased handler.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ServerIPTextKeyAdapter extends KeyAdapter {
    final LocationPicker picker;

    ServerIPTextKeyAdapter(LocationPicker picker) {
        this.picker=picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.serverIPText_keyReleased(e);
    }
}
