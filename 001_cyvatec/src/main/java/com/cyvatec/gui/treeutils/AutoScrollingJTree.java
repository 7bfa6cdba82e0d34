package com.cyvatec.gui.treeutils;

import javax.swing.JTree;

public class AutoScrollingJTree extends JTree {
}
