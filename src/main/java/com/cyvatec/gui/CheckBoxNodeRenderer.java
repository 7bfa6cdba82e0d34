/*
 * Draws tree rows whose user object is a CheckBoxNode as a checkbox beside a label; any other row
 * goes to a default renderer. One panel is reused for every such row, so the returned component is
 * valid only until the next call. Each node drawn in a CheckboxNodeTree is added once to that
 * tree's checkboxes list.
 */
package com.cyvatec.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class CheckBoxNodeRenderer implements TreeCellRenderer {

	public JCheckBox checkbox = new JCheckBox();
	JLabel label = new JLabel();
	JPanel panel = new JPanel(new BorderLayout());
	DefaultTreeCellRenderer plain = new DefaultTreeCellRenderer();

	public CheckBoxNodeRenderer() {
		checkbox.setOpaque(false);
		panel.setOpaque(false);
		panel.add(checkbox, BorderLayout.WEST);
		panel.add(label, BorderLayout.CENTER);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Object o = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (!(o instanceof CheckBoxNode))
			return plain.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		CheckBoxNode node = (CheckBoxNode) o;
		if (tree instanceof CheckboxNodeTree && ((CheckboxNodeTree) tree).checkboxes.indexOf(node) < 0)
			((CheckboxNodeTree) tree).checkboxes.addElement(node);
		checkbox.setSelected(node.isSelected());
		label.setText(node.getText());
		// Only a selected row's label is opaque, so only it shows the selection background.
		label.setOpaque(selected);
		label.setBackground(plain.getBackgroundSelectionColor());
		label.setFont(tree.getFont());
		return panel;
	}
}
