package com.cyvatec.gui.treeutils;

import javax.swing.JTree;

public class TreeDragSource {

	public TreeDragSource(JTree tree, int actions) {
	}
}
