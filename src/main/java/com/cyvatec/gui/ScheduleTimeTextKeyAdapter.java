package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure12 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure12(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.scheduleTimeText_keyReleased(e);
    }
}
