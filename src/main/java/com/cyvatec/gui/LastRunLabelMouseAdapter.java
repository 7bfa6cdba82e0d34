package com.cyvatec.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SyncScheduleClosure19 extends MouseAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure19(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void mouseClicked(MouseEvent e) {
        syncSchedule.lastRunLabel_mouseClicked(e);
    }
}
