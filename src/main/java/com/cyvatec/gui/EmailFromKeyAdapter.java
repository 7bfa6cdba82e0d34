/*
 * Key listener that hands each key release, event unchanged, to emailFrom_keyReleased on the
 * SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EmailFromKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    EmailFromKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailFrom_keyReleased(e);
    }
}
