/*
 * Key listener that hands each key release, event unchanged, to depthText_keyReleased on the
 * SyncOptions given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DepthTextKeyAdapter extends KeyAdapter {
    final SyncOptions syncOptions;

    DepthTextKeyAdapter(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.depthText_keyReleased(e);
    }
}
