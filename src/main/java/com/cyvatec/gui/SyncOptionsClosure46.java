package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncOptionsClosure46 extends KeyAdapter {
    final SyncOptions syncOptions;

    SyncOptionsClosure46(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.applyButton_actionPerformed(null);
    }
}
