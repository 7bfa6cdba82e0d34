package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure24 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure24(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailBcc_keyReleased(e);
    }
}
