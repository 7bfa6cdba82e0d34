/*
 * Mouse listener that hands each click, event unchanged, to lastRunLabel_mouseClicked on the
 * SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LastRunLabelMouseAdapter extends MouseAdapter {
    final SyncSchedule syncSchedule;

    LastRunLabelMouseAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void mouseClicked(MouseEvent e) {
        syncSchedule.lastRunLabel_mouseClicked(e);
    }
}
