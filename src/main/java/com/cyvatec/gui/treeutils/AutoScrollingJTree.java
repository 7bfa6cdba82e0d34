/*
 * Scrolls a JTree one row at a time while a drag hovers near the top or bottom edge of its parent.
 */
package com.cyvatec.gui.treeutils;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JTree;

public class AutoScrollingJTree extends JTree implements Autoscroll {

	static final int MARGIN = 12;

	public Insets getAutoscrollInsets() {
		Rectangle outer = getBounds();
		Rectangle inner = getParent() == null ? outer : getParent().getBounds();
		// Example: a tree 1000 high at y -200 in a 300-high parent at y 0 gives top 212 and bottom
		// 512, a 12-pixel band inside each visible edge.
		return new Insets(inner.y - outer.y + MARGIN, inner.x - outer.x + MARGIN, outer.height - inner.height - inner.y + outer.y + MARGIN, outer.width - inner.width - inner.x + outer.x + MARGIN);
	}

	public void autoscroll(Point p) {
		int row = getClosestRowForLocation(p.x, p.y);
		if (row < 0)
			return;
		Rectangle bounds = getBounds();
		// p.y plus bounds.y is the pointer's height in the parent: within MARGIN of the top steps
		// up a row, anything else steps down, clamped to the first and last rows.
		row = (p.y + bounds.y <= MARGIN) ? (row < 1 ? 0 : row - 1) : (row < getRowCount() - 1 ? row + 1 : row);
		scrollRowToVisible(row);
	}
}
