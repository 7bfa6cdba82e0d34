/*
 * Passes each loss of focus, with its event, on to the picker's pathText_focusLost handler.
 */
package com.cyvatec.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class PathTextFocusAdapter extends FocusAdapter {
    final LocationPicker picker;

    PathTextFocusAdapter(LocationPicker picker) {
        this.picker=picker;
    }

    public void focusLost(FocusEvent e) {
        picker.pathText_focusLost(e);
    }
}
