package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncOptionsClosure7 extends KeyAdapter {
    final SyncOptions syncOptions;

    SyncOptionsClosure7(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.maxBandwidthText_keyReleased(e);
    }
}
