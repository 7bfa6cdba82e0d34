/*
 * Key listener that hands each key release, event unchanged, to maxBandwidthText_keyReleased on
 * the SyncOptions given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class MaxBandwidthTextKeyAdapter extends KeyAdapter {
    final SyncOptions syncOptions;

    MaxBandwidthTextKeyAdapter(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.maxBandwidthText_keyReleased(e);
    }
}
