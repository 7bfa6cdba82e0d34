package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncOptionsClosure9 extends KeyAdapter {
    final SyncOptions syncOptions;

    SyncOptionsClosure9(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.previewDateFormatText_keyReleased(e);
    }
}
