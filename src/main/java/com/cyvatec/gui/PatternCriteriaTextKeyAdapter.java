/*
 * Key listener that hands each key release, event unchanged, to patternCriteriaText_keyReleased on
 * the SyncOptions given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PatternCriteriaTextKeyAdapter extends KeyAdapter {
    final SyncOptions syncOptions;

    PatternCriteriaTextKeyAdapter(SyncOptions options) {
        syncOptions = options;
    }

    public void keyReleased(KeyEvent e) {
        syncOptions.patternCriteriaText_keyReleased(e);
    }
}
