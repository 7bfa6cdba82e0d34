/*
 * Mouse listener that hands each button release, event unchanged, to weekItem_mouseReleased on the
 * SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class WeekItemMouseAdapter extends MouseAdapter {
    final SyncSchedule syncSchedule;

    WeekItemMouseAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void mouseReleased(MouseEvent e) {
        syncSchedule.weekItem_mouseReleased(e);
    }
}
