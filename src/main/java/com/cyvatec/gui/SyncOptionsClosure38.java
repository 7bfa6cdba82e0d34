package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncOptionsClosure38 extends KeyAdapter {
    final SyncOptions syncOptions;

    SyncOptionsClosure38(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.timezoneOffset_keyReleased(e);
    }
}
