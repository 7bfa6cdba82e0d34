/*
 * Passes each key release, with its event, on to the picker's passwordText_keyReleased handler.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PasswordTextKeyAdapter extends KeyAdapter {
    final LocationPicker picker;

    PasswordTextKeyAdapter(LocationPicker picker) {
        this.picker = picker;
    }

    public void keyReleased(KeyEvent e) {
        picker.passwordText_keyReleased(e);
    }
}
