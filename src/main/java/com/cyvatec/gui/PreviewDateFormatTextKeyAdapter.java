/*
 * Key listener that hands each key release, event unchanged, to previewDateFormatText_keyReleased
 * on the SyncOptions it was built with.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PreviewDateFormatTextKeyAdapter extends KeyAdapter {
    final SyncOptions syncOptions;

    PreviewDateFormatTextKeyAdapter(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.previewDateFormatText_keyReleased(e);
    }
}
