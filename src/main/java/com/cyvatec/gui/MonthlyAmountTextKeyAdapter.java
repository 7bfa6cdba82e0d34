package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure10 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure10(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.monthlyAmountText_keyReleased(e);
    }
}
