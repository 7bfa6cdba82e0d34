/*
 * Key listener that hands each key release, event unchanged, to hourlyAmountText_keyReleased on
 * the SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class HourlyAmountTextKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    HourlyAmountTextKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.hourlyAmountText_keyReleased(e);
    }
}
