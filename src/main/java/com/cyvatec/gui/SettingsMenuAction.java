/*
 * Runs one popup command, picked by its label string. Copy runs the apply step and then keeps a
 * clone of the picker's settings in a static slot that all pickers share. Paste merges that clone
 * back in and redraws the picker.
 */
package com.cyvatec.gui;

import com.cyvatec.Common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

class SettingsMenuAction implements ActionListener {
    final SettingsPopupMouseAdapter owner;
    String actionType = "";

    public SettingsMenuAction(SettingsPopupMouseAdapter owner, String actionType) {
        this.owner = owner;
        this.actionType = actionType;
    }

    public void actionPerformed(ActionEvent event) {
        if (actionType.equals("Copy Settings")) {
            owner.picker.applyButton_actionPerformed(null);
            LocationPicker.copiedSettings = (Properties)Common.CLONE(owner.picker.saver);
        }
        else if (actionType.equals("Paste Settings")) {
            // putAll overwrites the keys both hold and keeps keys the copy lacks; show then
            // redraws with the picker's current type, sync, syncs and status.
            owner.picker.saver.putAll(LocationPicker.copiedSettings);
            owner.picker.show(owner.picker.type,owner.picker.sync,owner.picker.syncs,owner.picker.status);
        }
    }
}
