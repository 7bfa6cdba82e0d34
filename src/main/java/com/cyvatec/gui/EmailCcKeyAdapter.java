package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure25 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure25(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailCc_keyReleased(e);
    }
}
