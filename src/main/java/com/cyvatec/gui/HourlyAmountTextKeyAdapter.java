package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure15 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure15(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.hourlyAmountText_keyReleased(e);
    }
}
