/*
 * Key listener that hands each key release, event unchanged, to timezoneOffset_keyReleased on the
 * SyncOptions given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TimezoneOffsetKeyAdapter extends KeyAdapter {
    final SyncOptions syncOptions;

    TimezoneOffsetKeyAdapter(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.timezoneOffset_keyReleased(e);
    }
}
