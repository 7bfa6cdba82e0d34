/*
 * Key listener that hands each key release, event unchanged, to minutelyAmountText_keyReleased on
 * the SyncSchedule it was built with.
 */
package com.cyvatec.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class MinutelyAmountTextKeyAdapter extends KeyAdapter {
    final SyncSchedule syncSchedule;

    MinutelyAmountTextKeyAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void keyReleased(KeyEvent e) {
        syncSchedule.minutelyAmountText_keyReleased(e);
    }
}
