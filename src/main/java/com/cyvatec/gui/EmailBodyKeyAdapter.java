/*
 * Key listener that ignores the event and calls updateItem(null) on the SyncSchedule given at
 * construction after every key release.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EmailBodyKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    EmailBodyKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.updateItem(null);
    }
}
