/*
 * Holds one tree row's checkbox label and checked state, and wraps itself in one tree node so the
 * checkbox of the node above it can be found.
 */
package com.cyvatec.gui;

import javax.swing.tree.DefaultMutableTreeNode;

  class CheckBoxNode {
      String text = null;
      boolean selected = false;
      DefaultMutableTreeNode node = null;

      public CheckBoxNode(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
      }


      /**
       * Creates the wrapper on the first call and returns that same node on later calls, so the
       * node stays the same object.
       */
      public DefaultMutableTreeNode makeNode() {
        if (node == null) {
          node = new DefaultMutableTreeNode(this);
        }
        return node;
      }

      /**
       * Needs makeNode to have run first; returns null at the tree root or when the parent holds
       * something other than a CheckBoxNode.
       */
      public CheckBoxNode getParent() {
        if (node.getParent() == null) return null;

        if (((DefaultMutableTreeNode)node.getParent()).getUserObject() instanceof CheckBoxNode)
          return (CheckBoxNode)((DefaultMutableTreeNode)node.getParent()).getUserObject();
        else
          return null;

      }

      public boolean isSelected() { return selected; }
      public void setSelected(boolean newValue) { selected = newValue; }

      public String getText() { return text;  }
      public void setText(String newValue) { text = newValue; }

      /**
       * The label is the text the tree shows and the text that getPath joins.
       */
      public String toString() { return text; }

    }
