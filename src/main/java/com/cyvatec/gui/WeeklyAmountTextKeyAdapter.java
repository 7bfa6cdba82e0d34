package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure9 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure9(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.weeklyAmountText_keyReleased(e);
    }
}
