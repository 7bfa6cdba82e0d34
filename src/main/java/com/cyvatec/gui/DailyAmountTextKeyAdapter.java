package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure8 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure8(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.dailyAmountText_keyReleased(e);
    }
}
