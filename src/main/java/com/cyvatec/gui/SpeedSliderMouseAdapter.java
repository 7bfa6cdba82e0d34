/*
 * Mouse listener that hands each button release, event unchanged, to speedSlider_mouseReleased on
 * the SyncOptions given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SpeedSliderMouseAdapter extends MouseAdapter {
    final SyncOptions syncOptions;

    SpeedSliderMouseAdapter(SyncOptions options) {
        syncOptions = options;
    }

    public void mouseReleased(MouseEvent e) {
        syncOptions.speedSlider_mouseReleased(e);
    }
}
