package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncOptionsClosure27 extends KeyAdapter {
    final SyncOptions syncOptions;

    SyncOptionsClosure27(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.zipFileNameFormatText_keyReleased(e);
    }
}
