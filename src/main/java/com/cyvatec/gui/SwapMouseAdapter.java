/*
 * Passes mouse clicks on to the owning SyncsWindow and calls doSwap only for double or higher
 * clicks. Single clicks do nothing.
 */
package com.cyvatec.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SwapMouseAdapter extends MouseAdapter
{
    final SyncsWindow syncsWindow;

    SwapMouseAdapter(SyncsWindow syncsWindow)
    {
        this.syncsWindow = syncsWindow;
    }

    public void mouseClicked(MouseEvent e)
    {
        if(e.getClickCount()>=2)
        {
            syncsWindow.doSwap();
        }
    }
}
