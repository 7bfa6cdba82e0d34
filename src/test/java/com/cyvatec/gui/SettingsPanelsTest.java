package com.cyvatec.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvatec.Common;
import com.cyvatec.gui.treeutils.TreeDropTarget;
import com.cyvatec.sync.PrefsMonitor;
import com.cyvatec.sync.SyncFixture;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

public class SettingsPanelsTest {

	Properties fullSync() {
		Properties source = SyncFixture.location("sftp", "files.example", 2222, "bob", "p@ss", "/home/bob/a/\r\n/home/bob/b/");
		source.put("ssh_private_key", "/home/me/.ssh/id_rsa");
		source.put("ssh_private_key_pass", "key pass");
		source.put("ssh_two_factor", "true");
		Properties sync = SyncFixture.sync("merge", source, SyncFixture.location("https", "dav.example", 8443, "ann", "pw", "/backup/"), "threads", "4", "preview", "true", "compareMethod", "size", "maxBandwidth", "250", "depth", "3", "zipCompressionLevel", "Fast Compression", "preScript", "mount;/mnt", "timezoneOffset", "2", "stableVerify", "true", "stableDelay", "30", "maxDeleteCount", "10", "speed", "5");
		Properties filter = new Properties();
		filter.put("name", "no temp");
		filter.put("type", "FILE");
		filter.put("action", "exclude");
		filter.put("part", "name");
		filter.put("simplePattern", "*.tmp");
		((Vector) ((Properties) sync.get("options")).get("patternMatching")).addElement(filter);
		Properties schedule = new Properties();
		String[] values = { "scheduleName", "Nightly", "scheduleType", "weekly", "scheduleTime", "22:30", "weekDays", "(2)(4)", "monthDays", "", "minutelyAmount", "1", "hourlyAmount", "1", "dailyAmount", "1", "weeklyAmount", "1", "monthlyAmount", "1", "emailSyncLog", "true", "emailSyncLogAlways", "false", "emailSyncFailures", "true", "allowCatchup", "false", "emailTo", "a@b.example", "emailFrom", "c@d.example", "emailCc", "", "emailBcc", "", "emailSubject", "Sync %name%", "emailBody", "<LINE>%msg%</LINE>" };
		for (int x = 0; x < values.length; x += 2)
			schedule.put(values[x], values[x + 1]);
		Vector schedules = new Vector();
		schedules.addElement(schedule);
		((Properties) sync.get("syncSchedule")).put("schedules", schedules);
		return sync;
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void eachPanelSavesItsEditAndKeepsEveryOtherField() throws Exception {
		Properties original = fullSync();
		Properties sync = (Properties) Common.CLONE(original);
		SwingUtilities.invokeAndWait(() -> {
			try {
				for (String side : new String[] { "source", "destination" }) {
					LocationPicker picker = new LocationPicker();
					picker.show(side, sync, PrefsMonitor.getSyncs(), new Properties());
					((JTextField) field(picker, "serverIPText")).setText(side + ".example");
					picker.applyButton_actionPerformed(null);
				}
				SyncOptions options = new SyncOptions();
				options.show("options", sync, PrefsMonitor.getSyncs(), new Properties());
				((JComboBox) field(options, "threadsCombo")).setSelectedItem("2");
				options.applyButton_actionPerformed(null);
				SyncSchedule schedule = new SyncSchedule();
				schedule.show("syncSchedule", sync, PrefsMonitor.getSyncs(), new Properties());
				((JList) field(schedule, "scheduleList")).setSelectedIndex(0);
				((JTextField) field(schedule, "emailTo")).setText("new@d.example");
				schedule.emailTo_keyReleased(null);
				((JCheckBox) field(schedule, "emailSyncLogAlways_cb")).doClick();
				// last: the source panel keeps several root paths for a merged sync only
				SyncType type = new SyncType();
				type.show("syncType", sync, PrefsMonitor.getSyncs(), new Properties());
				((JRadioButton) field(type, "copyRadio")).setSelected(true);
				type.applyButton_actionPerformed(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		((Properties) original.get("syncType")).put("syncType", "copy");
		((Properties) original.get("source")).put("serverIP", "source.example");
		((Properties) original.get("destination")).put("serverIP", "destination.example");
		((Properties) original.get("options")).put("threads", "2");
		((Properties) ((Vector) ((Properties) original.get("syncSchedule")).get("schedules")).elementAt(0)).put("emailTo", "new@d.example");
		((Properties) ((Vector) ((Properties) original.get("syncSchedule")).get("schedules")).elementAt(0)).put("emailSyncLogAlways", "true");
		for (String part : new String[] { "syncType", "source", "destination", "options", "syncSchedule" }) {
			assertFalse(Common.deepNotEquals(original.get(part), sync.get(part)), part + ": " + sync.get(part));
			assertFalse(Common.deepNotEquals(sync.get(part), original.get(part)), part + ": " + sync.get(part));
		}
	}

	// drops the sync with this id at a point of the tree, as a drag of it ends there
	static void drop(TreeDropTarget target, final String id, Point at) {
		target.drop(new DropTargetDropEvent(new DropTarget().getDropTargetContext(), at, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
			public Transferable getTransferable() {
				return new StringSelection(id);
			}

			public void acceptDrop(int action) {
			}

			public void dropComplete(boolean success) {
			}
		});
	}

	@Test
	public void syncsDropIntoGroupsAndBackOut() throws Exception {
		Properties group = new Properties();
		group.put("id", "g" + System.nanoTime());
		group.put("type", "group");
		PrefsMonitor.getSyncs().addElement(group);
		Properties other = new Properties();
		other.put("id", "g2" + System.nanoTime());
		other.put("type", "group");
		PrefsMonitor.getSyncs().addElement(other);
		Properties sync = fullSync();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Synchronizations");
		root.add(new DefaultMutableTreeNode(new SyncNode(group)));
		root.add(new DefaultMutableTreeNode(new SyncNode(sync)));
		JTree tree = new JTree(root);
		tree.setSize(300, 300);
		TreeDropTarget target = new TreeDropTarget(tree);
		Rectangle groupRow = tree.getRowBounds(1), syncRow = tree.getRowBounds(2);
		drop(target, sync.getProperty("id"), new Point(syncRow.x + 5, syncRow.y + 2));
		assertNull(sync.getProperty("group"));
		drop(target, sync.getProperty("id"), new Point(groupRow.x + 5, groupRow.y + 2));
		assertEquals(group.getProperty("id"), sync.getProperty("group"));
		// below the last row: the top node
		drop(target, sync.getProperty("id"), new Point(5, 290));
		assertEquals("", sync.getProperty("group"));
		drop(target, other.getProperty("id"), new Point(groupRow.x + 5, groupRow.y + 2));
		assertNull(other.getProperty("group"));
	}

	// answers Yes / OK to every dialog the window opens, and this text where one asks for it or holds a password field;
	// a dialog is answered once it has been seen open twice, when its modal loop has begun
	public static void answerDialogs(final String input) {
		final Vector seen = new Vector();
		Thread t = new Thread(() -> {
			while (true) {
				try {
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane && !seen.contains(w))
								seen.addElement(w);
							else if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
								seen.removeElement(w);
								JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
								if (pane.getWantsInput())
									pane.setInputValue(input);
								if (pane.getMessage() instanceof JPanel)
									for (Component c : ((JPanel) pane.getMessage()).getComponents())
										if (c instanceof JPasswordField)
											((JPasswordField) c).setText(input);
								pane.setValue(Integer.valueOf(JOptionPane.YES_OPTION));
							}
					});
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void listButtonsChangeTheSettings() throws Exception {
		SyncFixture.init();
		answerDialogs(null);
		PrefsMonitor.getPrefs().put("checkForUpdates", "false");
		PrefsMonitor.getSyncs().clear();
		SyncsWindow[] w = new SyncsWindow[1];
		SwingUtilities.invokeAndWait(() -> w[0] = new SyncsWindow());
		Vector syncs = PrefsMonitor.getSyncs();
		SwingUtilities.invokeAndWait(() -> w[0].newButton_actionPerformed(null));
		assertEquals(1, syncs.size());
		assertEquals("New Sync", ((Properties) syncs.elementAt(0)).getProperty("name"));
		SwingUtilities.invokeAndWait(() -> w[0].duplicateButton_actionPerformed(null));
		assertEquals(2, syncs.size());
		((Properties) syncs.elementAt(1)).put("name", "Second");
		SwingUtilities.invokeAndWait(() -> w[0].resetTree());
		String first = ((Properties) syncs.elementAt(0)).getProperty("id");
		java.lang.reflect.Field tree = SyncsWindow.class.getDeclaredField("syncTree");
		tree.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JTree) tree.get(w[0])).setSelectionRow(1);
			} catch (Exception e) {
			}
		});
		SwingUtilities.invokeAndWait(() -> w[0].downbutton_actionPerformed(null));
		assertEquals(first, ((Properties) syncs.elementAt(1)).getProperty("id"));
		SwingUtilities.invokeAndWait(() -> w[0].upButton_actionPerformed(null));
		assertEquals(first, ((Properties) syncs.elementAt(0)).getProperty("id"));
		SwingUtilities.invokeAndWait(() -> w[0].deleteButton_actionPerformed(null));
		assertEquals(1, syncs.size());
		assertEquals("Second", ((Properties) syncs.elementAt(0)).getProperty("name"));
		SwingUtilities.invokeAndWait(() -> w[0].groupButton_actionPerformed(null));
		assertEquals("group", ((Properties) syncs.elementAt(1)).getProperty("type"));
		DefaultMutableTreeNode selected = (DefaultMutableTreeNode) ((JTree) tree.get(w[0])).getSelectionPath().getLastPathComponent();
		assertSame(syncs.elementAt(1), ((SyncNode) selected.getUserObject()).getSync());
		Vector commands = (Vector) System.getProperties().get("com.cyvatec.sync.commands");
		assertTrue(commands.stream().anyMatch(c -> ((Properties) c).getProperty("type").equals("saveSettings")));
		w[0].dispose();
	}
}
