/*
 * Registers with the MRJ API so that a platform Quit request runs thisWindowClosing with a null
 * event, as closing the window does. Registration errors are ignored.
 */
package com.cyvatec.gui.osx;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJQuitHandler;
import com.cyvatec.gui.SyncsWindow;

public class QuitHandler implements MRJQuitHandler
{
    public SyncsWindow syncs = null;

    public QuitHandler(SyncsWindow syncs)
    {
        this.syncs = syncs;
        try
        {
            MRJApplicationUtils.registerQuitHandler(this);
        }
        catch (Exception e)
        {
        }
    }

    public void handleQuit()
    {
        syncs.thisWindowClosing(null);
    }
}
