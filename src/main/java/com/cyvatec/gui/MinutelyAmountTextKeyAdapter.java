package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure17 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure17(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.minutelyAmountText_keyReleased(e);
    }
}
