/*
 * Mouse listener that hands each button release, event unchanged, to monthItem_mouseReleased on
 * the SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MonthItemMouseAdapter extends MouseAdapter {
    final SyncSchedule syncSchedule;

    MonthItemMouseAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void mouseReleased(MouseEvent e) {
        syncSchedule.monthItem_mouseReleased(e);
    }
}
