/*
 * Key listener that hands each key release, event unchanged, to dailyAmountText_keyReleased on the
 * SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DailyAmountTextKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    DailyAmountTextKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.dailyAmountText_keyReleased(e);
    }
}
