/*
 * Key listener that hands each key release, event unchanged, to emailCc_keyReleased on the
 * SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EmailCcKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    EmailCcKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailCc_keyReleased(e);
    }
}
