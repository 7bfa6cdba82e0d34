/*
 * Key listener that hands each key release, event unchanged, to scheduleTimeText_keyReleased on
 * the SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ScheduleTimeTextKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    ScheduleTimeTextKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.scheduleTimeText_keyReleased(e);
    }
}
