/*
 * Links the Mac application menu's Preferences item to SyncsWindow.showPreferences through the MRJ
 * API. The constructor registers this handler only when Common.machine_is_x() returns true, and
 * ignores any exception from registering.
 */
package com.cyvatec.gui.osx;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJPrefsHandler;
import com.cyvatec.Common;
import com.cyvatec.gui.SyncsWindow;

public class PreferencesHandler implements MRJPrefsHandler
{
    public SyncsWindow syncs = null;

    public PreferencesHandler(SyncsWindow syncs)
    {
        this.syncs = syncs;
	
	if (Common.machine_is_x())
	{
	
            try
            {
                MRJApplicationUtils.registerPrefsHandler(this);
            }
            catch (Exception e)
            {
            }
	    
	}
    }

    public void handlePrefs()
    {
        syncs.showPreferences();
    }
}
