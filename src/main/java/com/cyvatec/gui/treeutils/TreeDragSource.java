/*
 * Starts a move drag from a JTree. The constructor registers this object as the default drag
 * source's gesture listener. A gesture on a selected SyncNode whose sync is not null drags that
 * sync's "id" property, or an empty string if unset, as plain text for TreeDropTarget to read.
 */
package com.cyvatec.gui.treeutils;

import com.cyvatec.gui.SyncNode;

import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeDragSource extends DragSourceAdapter implements DragGestureListener {

	JTree tree;

	public TreeDragSource(JTree tree, int actions) {
		this.tree = tree;
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, actions, this);
	}

	public void dragGestureRecognized(DragGestureEvent dge) {
		TreePath path = tree.getSelectionPath();
		if (path == null || !(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof SyncNode))
			return;
		SyncNode sn = (SyncNode) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
		if (sn.getSync() != null)
			dge.startDrag(DragSource.DefaultMoveDrop, new StringSelection(sn.getSync().getProperty("id", "")), this);
	}
}
