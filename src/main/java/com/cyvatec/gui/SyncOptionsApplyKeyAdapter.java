/*
 * Key listener that runs applyButton_actionPerformed(null) on its SyncOptions after every key
 * release, as if Apply were pressed.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncOptionsApplyKeyAdapter extends KeyAdapter {
    final SyncOptions syncOptions;

    SyncOptionsApplyKeyAdapter(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.applyButton_actionPerformed(null);
    }
}
