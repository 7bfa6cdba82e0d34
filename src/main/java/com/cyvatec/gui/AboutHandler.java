/*
 * Registers with the Mac runtime as the About handler, so choosing About switches the main
 * window's tabs to its about panel.
 */
package com.cyvatec.gui;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;

public class AboutHandler
implements MRJAboutHandler {
   public AboutHandler() {
      try {
         MRJApplicationUtils.registerAboutHandler(this);
      }
      catch (Exception e) {}
   }

   public void handleAbout() {
      SyncsWindow.thisObj.mainTabs.setSelectedComponent(SyncsWindow.thisObj.aboutPanel);
   }
}
