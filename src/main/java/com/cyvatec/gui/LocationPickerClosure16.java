package com.cyvatec.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class LocationPickerClosure16 extends FocusAdapter {
    final LocationPicker picker;

    LocationPickerClosure16(LocationPicker picker) {
        this.picker=picker;
    }

    public void focusLost(FocusEvent e) {
        picker.pathText_focusLost(e);
    }
}
