/*
 * A JTree whose rows carry CheckBoxNode checkboxes. A mouse listener flips a box when a press
 * lands on it, and the new state then spreads down to all descendants when checked, or up to all
 * ancestors when unchecked. The public checkboxes vector is the list of tracked boxes:
 * single-check mode clears every box in it, collapsing a node removes that node's descendants from
 * it, and getCheckedRoots reads it to report the top of each checked run. getPath uses the
 * ordinary row selection instead, which allows only one row.
 */
package com.cyvatec.gui;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CheckboxNodeTree extends JTree {

  /**
   * Each of the three constructors ends in defaults(), so every tree gets the mouse listener, the
   * renderer and the collapse listener; the no-argument form starts from JTree's default model.
   */
  public CheckboxNodeTree() { super(getDefaultTreeModel()); defaults(); }
  public CheckboxNodeTree(TreeModel treemodel) { super(treemodel); defaults(); }
  public CheckboxNodeTree(TreeNode root) { super(root); defaults(); }

  /**
   * Holds the CheckBoxNode entries that single-check mode and getCheckedRoots consult.
   */
  public Vector checkboxes = new Vector();
  /**
   * When true, checking a box clears the others instead of checking its descendants.
   */
  boolean single = false;

  public void defaults() {
    addMouseListener(new NodeCheckListener(this));
    this.setCellRenderer(new CheckBoxNodeRenderer());
    this.setEditable(false);
    setRootVisible(false);
	setShowsRootHandles(true);
	putClientProperty("JTree.lineStyle", "Angled");
	getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);

    addTreeExpansionListener(new TreeExpansionListener() {
      public void treeCollapsed(TreeExpansionEvent event) {
        // The cast expects each collapsed node to hold a CheckBoxNode; collapsing unchecks the
        // descendants at every depth and removes them from checkboxes.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)event.getPath().getLastPathComponent();
        uncheckNodes((CheckBoxNode)node.getUserObject());
      }
      public void treeExpanded(TreeExpansionEvent event) { }
    });

  }

  public void setSingleChecks(boolean single) { this.single = single; }
  public boolean isSingleChecks() { return single; }

  static class NodeCheckListener extends MouseAdapter {
    final CheckboxNodeTree tree;
    NodeCheckListener(CheckboxNodeTree tree) { this.tree = tree; }

    public void mousePressed(MouseEvent e) {
      // A disabled tree ignores presses, so no checkbox state changes.
      if (!tree.isEnabled()) return;

      int row = tree.getRowForLocation(e.getX(), e.getY());

      // A negative row means the press did not fall on any row.
      if (row < 0)
        return;

      Rectangle rect = tree.getRowBounds(row);
      if (rect == null)
        return;

      // The point is made relative to the row's origin before it is tested against the renderer's
      // checkbox bounds, so only presses on the box toggle it; presses on the label go to normal
      // selection.
      if (((CheckBoxNodeRenderer)tree.getCellRenderer()).checkbox.getBounds().contains(e.getX() - rect.x, e.getY() - rect.y)) {
        DefaultMutableTreeNode value = (DefaultMutableTreeNode)tree.getPathForRow(row).getLastPathComponent();
        Object userObject = value.getUserObject();

        if (userObject instanceof CheckBoxNode) {
          CheckBoxNode cbnode = (CheckBoxNode)userObject;
          cbnode.setSelected(!cbnode.isSelected());
          // Unchecking in single mode takes the else branch and clears the ancestors, just as in
          // normal mode.
          if (tree.single && cbnode.isSelected()) {
            // single-check mode: clear all others, keep this one
            for (int x = 0; x < tree.checkboxes.size(); x++) {
              ((CheckBoxNode)tree.checkboxes.elementAt(x)).setSelected(false);
            }
            // Needed because the loop above also clears cbnode when cbnode is in checkboxes.
            cbnode.setSelected(true);
          } else {
            // propagate the new state through the tree
            tree.toggleChecks(cbnode,cbnode.isSelected());
          }
          tree.repaint();
        }

        // The event is consumed only when the press hits a checkbox.
        e.consume();
      }
    }
  }

  /**
   * Recurses depth first; a child without a CheckBoxNode is skipped together with its whole
   * subtree.
   */
  private void uncheckNodes(CheckBoxNode cbnode) {
    Object o;

    for (int x = 0; x < cbnode.node.getChildCount(); x++) {
      o = ((DefaultMutableTreeNode)cbnode.node.getChildAt(x)).getUserObject();

      if (o instanceof CheckBoxNode) {
        ((CheckBoxNode)o).setSelected(false);
        checkboxes.remove(o);
        uncheckNodes((CheckBoxNode)o);
      }

    }

  }

  /**
   * Checking copies the state to every CheckBoxNode descendant, and a child that is not a checkbox
   * stops the descent there. Unchecking walks only up the ancestor chain, clearing each parent
   * until getParent returns null. Example: unchecking C in A > B > C clears B and A, while C's own
   * children keep their state.
   */
  private void toggleChecks(CheckBoxNode cbnode,boolean checking) {
    Object o;

    if (checking) {
      // descend from here
      for (int x = 0; x < cbnode.node.getChildCount(); x++) {
        o = ((DefaultMutableTreeNode)cbnode.node.getChildAt(x)).getUserObject();

        if (o instanceof CheckBoxNode) {
          ((CheckBoxNode)o).setSelected(cbnode.isSelected());
          toggleChecks((CheckBoxNode)o, checking);
        }

      }
    } else {
      // ascend up to parent
      if (cbnode.getParent() == null) return;  // root
      cbnode.getParent().setSelected(cbnode.isSelected());
      toggleChecks(cbnode.getParent(),checking);
    }
  }


  /**
   * Climbs while the parent is also checked and returns the highest node of the checked run that
   * holds cbnode. For A > B > C all checked under an unchecked root, it returns A. An unchecked
   * start also climbs, and a node with no checkbox parent is returned as it is.
   */
  public CheckBoxNode getLastCheckedParent(CheckBoxNode cbnode) {
    if (cbnode.getParent() == null) return cbnode;
    if (cbnode.isSelected() && !cbnode.getParent().isSelected())
      return cbnode;
    return getLastCheckedParent(cbnode.getParent());
  }

  public TreePath[] getCheckedRoots() {
  	Vector checkedRoots = new Vector();
  	TreePath[] tps;
  	CheckBoxNode cbnode;
  	
  	for (int x = 0; x < checkboxes.size(); x++) {
  		cbnode = ((CheckBoxNode)checkboxes.elementAt(x));
  		if (cbnode.isSelected()) {
        cbnode = getLastCheckedParent(cbnode);
  			// CheckBoxNode has no equals of its own, so indexOf matches by identity; this drops
  			// nodes that share one run top. The tree root has no tree parent and is left out.
  			if (checkedRoots.indexOf(cbnode) < 0 && cbnode.node.getParent() != null)
  				checkedRoots.addElement(cbnode);
  		}
  	}

    tps = new TreePath[checkedRoots.size()];

    for (int x = 0; x < checkedRoots.size(); x++) {
      // Each path runs from the model root down to the top node of the run.
      tps[x] = new TreePath(((CheckBoxNode)checkedRoots.elementAt(x)).node.getPath());
    }

  	return tps;
  }

    /**
     * Joins each component's text followed by "/", the hidden root included, so R > a > b gives
     * "R/a/b/". A component whose text is null is skipped, and with no selection the result is "".
     */
    public String getPath() {
        String path = "";
        TreePath tp = getSelectionPath();
        if (tp == null) return "";
        
        for(int xx=0;xx< tp.getPathCount();xx++) {
            if (tp.getPathComponent(xx).toString() != null) path += tp.getPathComponent(xx).toString() + "/";
        }
        
        return path;
    }
}
