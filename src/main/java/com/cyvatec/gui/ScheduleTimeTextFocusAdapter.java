/*
 * Focus listener that hands each loss of focus, event unchanged, to scheduleTimeText_focusLost on
 * the SyncSchedule given at construction.
 */
package com.cyvatec.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ScheduleTimeTextFocusAdapter extends FocusAdapter {
    final SyncSchedule syncSchedule;

    ScheduleTimeTextFocusAdapter(SyncSchedule schedule) {
        syncSchedule = schedule;
    }

    public void focusLost(FocusEvent e) {
        syncSchedule.scheduleTimeText_focusLost(e);
    }
}
