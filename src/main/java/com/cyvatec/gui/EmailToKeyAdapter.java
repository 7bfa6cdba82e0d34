package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure26 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure26(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailTo_keyReleased(e);
    }
}
