/*
 * Polls the "getActiveSyncs" command every 100 ms and copies the answer into the shared static
 * activeSyncs vector in place, so the vector handed out by getActiveSyncs reflects each update.
 * addSync and removeSync change that same vector, and the next poll overwrites those changes.
 */
package com.cyvatec.sync;

import com.cyvatec.Common;

import java.util.Properties;
import java.util.Vector;

public class SyncsMonitor implements Runnable {

	static Vector activeSyncs = new Vector();

	public SyncsMonitor() {}

	public void run() {
	  Thread.currentThread().setName("SyncsMonitor");
	  while (true) {
	    try {
		    Properties p = new Properties();
		    Common.doCommandNow("getActiveSyncs","respond",p);
		    Common.waitCommand(p,5);
		    Vector newActiveSyncs = (Vector) p.get("activeSyncs");
		    //now remove
		    while(activeSyncs.size()>newActiveSyncs.size()) activeSyncs.removeElementAt(0);
		    //now add
		    for(int x=0; x<newActiveSyncs.size(); x++) {
		      if(x==activeSyncs.size())
		        activeSyncs.addElement(newActiveSyncs.elementAt(x));
		      else activeSyncs.setElementAt(newActiveSyncs.elementAt(x),x);
		    }
	    } catch(Exception e) {Common.debug(1,e);}
	    try {Thread.sleep(100);} catch(Exception e) {}
	  }
	}
	
	static public Vector getActiveSyncs() { return activeSyncs; }
	
	static public void addSync(Properties syncServer) { activeSyncs.addElement(syncServer); }
	  
	static public void removeSync(Properties syncServer) { 
	  // Removes only the first equal entry.
	  if(activeSyncs.indexOf(syncServer)>=0) activeSyncs.removeElement(syncServer); 
	}
}
