/*
 * Key listener that hands each key release, event unchanged, to emailSubject_keyReleased on the
 * SyncSchedule it was built with.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EmailSubjectKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    EmailSubjectKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.emailSubject_keyReleased(e);
    }
}
