package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncOptionsClosure23 extends KeyAdapter {
    final SyncOptions syncOptions;

    SyncOptionsClosure23(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.patternCriteriaText_keyReleased(e);
    }
}
