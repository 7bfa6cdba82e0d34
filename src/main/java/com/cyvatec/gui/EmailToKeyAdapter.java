/*
 * Key listener that hands each key release, event unchanged, to emailTo_keyReleased on the
 * SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EmailToKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    EmailToKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailTo_keyReleased(e);
    }
}
