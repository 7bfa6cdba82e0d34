/*
 * Opens a Copy/Paste Settings popup on a popup-trigger click, a control-left-click or a plain
 * right-click. Paste stays disabled until something has been copied.
 */
package com.cyvatec.gui;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class SettingsPopupMouseAdapter extends MouseAdapter {
    final LocationPicker picker;

    SettingsPopupMouseAdapter(LocationPicker picker) {
        this.picker = picker;
    }

    public void mouseClicked(MouseEvent e) {
        // Modifiers are compared for equality, so a right-click with Shift also held matches only
        // if the platform reports it as a popup trigger.
        if (e.isPopupTrigger() || e.getModifiers() == (InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK) || e.getModifiers() == InputEvent.BUTTON3_MASK) {
            JPopupMenu pop = new JPopupMenu();
            pop.add("Copy Settings").addActionListener(new SettingsMenuAction(this,"Copy Settings"));
            JMenuItem menuItem = pop.add("Paste Settings");

            if (LocationPicker.copiedSettings == null) menuItem.setEnabled(false);
            else menuItem.addActionListener(new SettingsMenuAction(this,"Paste Settings"));

            // The menu is placed relative to the picker's path label, at the click position plus 5
            // pixels across and 10 down.
            pop.show(picker.pathLabel,e.getX()+5,e.getY()+10);
        }
    }
}
