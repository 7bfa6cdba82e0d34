/*
 * Key listener that hands each key release, event unchanged, to monthlyAmountText_keyReleased on
 * the SyncSchedule it was built with.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class MonthlyAmountTextKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    MonthlyAmountTextKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.monthlyAmountText_keyReleased(e);
    }
}
