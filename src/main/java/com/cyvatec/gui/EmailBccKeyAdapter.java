/*
 * Key listener that hands each key release, event unchanged, to emailBcc_keyReleased on the
 * SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EmailBccKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    EmailBccKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailBcc_keyReleased(e);
    }
}
