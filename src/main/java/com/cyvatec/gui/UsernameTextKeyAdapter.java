/*
 * Passes each key release, with its event, on to the picker's usernameText_keyReleased handler.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class UsernameTextKeyAdapter extends KeyAdapter {
    final LocationPicker picker;

    UsernameTextKeyAdapter(LocationPicker picker) {
        this.picker=picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.usernameText_keyReleased(e);
    }
}
