/*
 * Wraps a sync's Properties so it can be placed in a Swing tree, paired with the
 * DefaultMutableTreeNode that holds it. toString supplies the tree label, which is the sync's
 * name.
 */
package com.cyvatec.gui;

import com.cyvatec.Common;

import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

public class SyncNode {
	
	/**
	 * Holds plain string settings alongside nested Properties stored under the "source" and
	 * "destination" keys.
	 */
	Properties sync = null;
	DefaultMutableTreeNode node = null;
	
	public SyncNode(Properties sync) {
		this.sync = sync;
	}
	
	public Properties getSync() {
		return sync;
	}
	
	public void setNode(DefaultMutableTreeNode node) {
		this.node = node;
	}
	
	public DefaultMutableTreeNode getNode() {
		return node;
	}
	
	/**
	 * Returns null with no sync and otherwise the "name" property, or an empty string if it is
	 * absent; the first call adds empty source and destination Properties to the sync.
	 */
	public String toString() {
		if (sync==null) {
			return null;
		}
		// Uses get rather than getProperty because getProperty returns null for values that are
		// not Strings, such as these nested Properties.
		if (sync.get("source")==null) {
			sync.put("source", new Properties());
		}
		Properties source = (Properties)sync.get("source");

		if (sync.get("destination")==null) {
			sync.put("destination", new Properties());
		}
		Properties destination = (Properties)sync.get("destination");
		
		String sourceUrl = "URL Not Set";
		if (source.getProperty("protocol","").equalsIgnoreCase("file")) {
			try {
				sourceUrl = source.getProperty("protocol","file")+"://"+source.getProperty("path","");
			} catch (Exception e) {Common.debug(1,e);}
		} else if (!source.getProperty("protocol","").equalsIgnoreCase("")) {
			try {
				sourceUrl = source.getProperty("protocol")+
					"://"+source.getProperty("serverIP")
					+":"+source.getProperty("serverPort")
					+source.getProperty("path");
			} catch (Exception e) {Common.debug(1,e);}
		}
		
		String destinationUrl = "URL Not Set";
		if (destination.getProperty("protocol","").equalsIgnoreCase("file")) {
			try {
				destinationUrl = destination.getProperty("protocol")
					+"://"+destination.getProperty("path");
			} catch (Exception e) {Common.debug(1,e);}
		} else if (!source.getProperty("protocol","").equalsIgnoreCase("")) {
			try {
				destinationUrl = destination.getProperty("protocol")+
					"://"+destination.getProperty("serverIP")
					+":"+destination.getProperty("serverPort")
					+destination.getProperty("path");
			} catch (Exception e) {Common.debug(1,e);
			}
		}
		
		String syncName = sync.getProperty("name", "");
		
		return syncName;
	}
}
