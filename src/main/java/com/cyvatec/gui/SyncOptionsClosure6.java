package com.cyvatec.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SyncOptionsClosure6 extends MouseAdapter {
    final SyncOptions syncOptions;

    SyncOptionsClosure6(SyncOptions options) {
        syncOptions = options;
    }

    public void mouseReleased(MouseEvent e) {
        syncOptions.speedSlider_mouseReleased(e);
    }
}
