/*
 * Moves a sync into another group when it is dropped on the tree. drop reads the dragged id as a
 * string, picks the node under the pointer, or the root when there is none, and reports moveSync's
 * result; any exception rejects the drop. moveSync changes the matching entry in the shared
 * PrefsMonitor list, then rebuilds the tree and saves the settings.
 */
package com.cyvatec.gui.treeutils;

import com.cyvatec.Common;
import com.cyvatec.gui.SyncNode;
import com.cyvatec.sync.PrefsMonitor;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeDropTarget extends DropTargetAdapter {

	JTree tree;

	public TreeDropTarget(JTree tree) {
		this.tree = tree;
		new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
	}

	public void drop(DropTargetDropEvent dtde) {
		try {
			String id = (String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
			TreePath path = tree.getPathForLocation(dtde.getLocation().x, dtde.getLocation().y);
			DefaultMutableTreeNode target = path == null ? (DefaultMutableTreeNode) tree.getModel().getRoot() : (DefaultMutableTreeNode) path.getLastPathComponent();
			dtde.acceptDrop(DnDConstants.ACTION_MOVE);
			// the edits of the dragged sync are saved or dropped before it moves
			tree.clearSelection();
			dtde.dropComplete(moveSync(id, target));
		} catch (Exception e) {
			Common.debug(1, e);
			dtde.rejectDrop();
		}
	}

	// sets the sync's group to the group dropped on, or to none for the top node
	public boolean moveSync(String id, DefaultMutableTreeNode target) {
		// group stays null, so nothing moves, when the target is a non-group sync, a SyncNode with
		// no sync, or a non-root node holding something else.
		String group = null;
		if (target.getUserObject() instanceof SyncNode) {
			Properties p = ((SyncNode) target.getUserObject()).getSync();
			if (p != null && p.getProperty("type", "").equals("group"))
				group = p.getProperty("id");
		} else if (target.getParent() == null)
			group = "";
		Vector syncs = PrefsMonitor.getSyncs();
		for (int x = 0; group != null && x < syncs.size(); x++) {
			Properties p = (Properties) syncs.elementAt(x);
			// Groups themselves never move, and a sync already in the target group returns false
			// without a save.
			if (p.getProperty("id", "").equals(id) && !p.getProperty("type", "").equals("group") && !group.equals(p.getProperty("group", ""))) {
				p.put("group", group);
				Common.doCommandNow("resetTree", "run", new Properties());
				Common.doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());
				return true;
			}
		}
		return false;
	}
}
