package com.cyvatec.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class SyncScheduleClosure13 extends FocusAdapter {
    final SyncSchedule syncSchedule;

    SyncScheduleClosure13(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void focusLost(FocusEvent e) {
        syncSchedule.scheduleTimeText_focusLost(e);
    }
}
