package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SyncScheduleClosure28 extends KeyAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure28(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.updateItem(null);
    }
}
