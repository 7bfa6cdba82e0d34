package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncOptionsClosure5 extends KeyAdapter {
    final SyncOptions syncOptions;

    SyncOptionsClosure5(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.depthText_keyReleased(e);
    }
}
