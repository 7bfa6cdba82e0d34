package com.cyvatec.gui.treeutils;

import javax.swing.JTree;

public class TreeDropTarget {

	public TreeDropTarget(JTree tree) {
	}
}
