/*
 * Key listener that hands each key release, event unchanged, to zipFileNameFormatText_keyReleased
 * on the SyncOptions it was built with.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ZipFileNameFormatKeyAdapter extends KeyAdapter {
    final SyncOptions syncOptions;

    ZipFileNameFormatKeyAdapter(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.zipFileNameFormatText_keyReleased(e);
    }
}
