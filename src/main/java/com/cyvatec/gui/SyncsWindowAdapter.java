/*
 * Passes window closing and iconify events on to the owning SyncsWindow's handlers. All other
 * window events keep WindowAdapter's empty default behaviour.
 */
package com.cyvatec.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SyncsWindowAdapter extends WindowAdapter
{
    final SyncsWindow syncsWindow;

    SyncsWindowAdapter(SyncsWindow syncsWindow)
    {
        this.syncsWindow = syncsWindow;
    }

    public void windowClosing(WindowEvent e)
    {
        syncsWindow.thisWindowClosing(e);
    }

    public void windowIconified(WindowEvent e)
    {
        syncsWindow.this_windowIconified(e);
    }

}
