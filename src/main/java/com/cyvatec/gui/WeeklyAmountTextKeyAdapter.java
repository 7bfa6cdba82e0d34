/*
 * Key listener that hands each key release, event unchanged, to weeklyAmountText_keyReleased on
 * the SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class WeeklyAmountTextKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    WeeklyAmountTextKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.weeklyAmountText_keyReleased(e);
    }
}
