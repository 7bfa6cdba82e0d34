package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure23 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure23(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailSubject_keyReleased(e);
    }
}
