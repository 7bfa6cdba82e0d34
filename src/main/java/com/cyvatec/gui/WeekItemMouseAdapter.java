package com.cyvatec.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SyncScheduleClosure29 extends MouseAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure29(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void mouseReleased(MouseEvent e) {
        syncSchedule.weekItem_mouseReleased(e);
    }
}
