package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncOptionsClosure42 extends KeyAdapter {
    final SyncOptions syncOptions;

    SyncOptionsClosure42(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.applyButton_actionPerformed(null);
    }
}
