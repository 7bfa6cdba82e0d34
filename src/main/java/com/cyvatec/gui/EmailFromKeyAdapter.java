package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure27 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure27(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailFrom_keyReleased(e);
    }
}
