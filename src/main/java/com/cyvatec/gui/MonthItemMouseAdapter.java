package com.cyvatec.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SyncScheduleClosure30 extends MouseAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure30(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void mouseReleased(MouseEvent e) {
        syncSchedule.monthItem_mouseReleased(e);
    }
}
