/*
 * Shows a window listing the planned actions of one sync as rows of action, src, dest, two
 * modified times and path, and lets the user run that sync or close the window. The constructor
 * finds the sync's Properties by id among PrefsMonitor's syncs, builds the menu and the table, and
 * gives the TableSorter a date format from the sync's previewDateFormat option. The TableSorter
 * wraps a read-only model over the given rows. Run Now, from the button or the menu, sends a
 * runSync command carrying the sync and shows any returned message. Cancel only logs. Both then
 * dispose the frame.
 */
package com.cyvatec.gui;

import com.cyvatec.Common;
import com.cyvatec.gui.tableutils.TableSorter;
import com.cyvatec.sync.PrefsMonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class SyncPreview extends JFrame {
    /**
     * Placeholder row. The constructor replaces it with the caller's rows before jbInit builds the
     * table model.
     */
    Object[][] data = {{"copy", "src", "dest", "/", "0", "0"}};
    String id = "";
    /**
     * Replaced in setupSync by the matching sync. If no id matches, it stays this empty
     * Properties.
     */
    Properties sync = new Properties();
    private JScrollPane jScrollPane1 = new JScrollPane();
    private JPanel jPanel1 = new JPanel();
    private JButton runNowButton = new JButton();
    private BorderLayout borderLayout2 = new BorderLayout();
    private JButton cancelButton = new JButton();
    private JPanel jPanel2 = new JPanel();
    private BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Both are created in jbInit, so the constructor can only size columns or set the date format
     * after jbInit has run.
     */
    JTable table = null;
    TableSorter sorter = null;

    /**
     * Read-only table model over the row array it is given; cells are looked up as data[row][col].
     */
    static class MyTableModel extends AbstractTableModel {
        private String[] columnNames;
        private Object[][] data = null;
		final SyncPreview preview;

        public MyTableModel(SyncPreview preview,Object[][] data) { 
			this.preview=preview;
            columnNames = new String[]{"Action", "src", "dest", "src modified", "dest modified", "path"};
            this.data = data;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        /**
         * The column type is taken from the value in row 0, so the model needs at least one row
         * with non-null cells.
         */
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        /**
         * Editing is disabled, but this still writes into the shared row array and notifies
         * listeners, such as the sorter, that the cell changed.
         */
        public void setValueAt(Object value, int row, int col) {
            data[row][col] = value;
            fireTableCellUpdated(row, col);
        }
    }

    public SyncPreview(Object[][] data, String id, SyncsWindow syncs) {
        this.data = data;
        this.id = id;
        // setupSync must run before jbInit, because the window title built there reads the sync's
        // name.
        setupSync();
        setupMenuBar();
        Common.append("Displaying Sync Preview:" + sync.getProperty("name"));
        try {
            jbInit();
        }
         catch (Exception e) {
            e.printStackTrace();
        }
        // Expects the sync to hold its options as a nested Properties under the key "options". The
        // date pattern falls back to the default shown when previewDateFormat is unset.
        Properties options = (Properties) sync.get("options");
        SimpleDateFormat previewFormat = new SimpleDateFormat(options.getProperty("previewDateFormat", "MM/dd/yy hh:mm:ss aa"));
        sorter.setDateFormat(previewFormat);
        // Setting the minimum and maximum widths to the same value pins these five columns at
        // fixed widths for the first layout, leaving path to take the remaining width.
        table.getColumn("Action").setMaxWidth(50);
        table.getColumn("src").setMaxWidth(75);
        table.getColumn("dest").setMaxWidth(75);
        table.getColumn("src modified").setMaxWidth(145);
        table.getColumn("dest modified").setMaxWidth(145);
        table.getColumn("Action").setMinWidth(50);
        table.getColumn("src").setMinWidth(75);
        table.getColumn("dest").setMinWidth(75);
        table.getColumn("src modified").setMinWidth(145);
        table.getColumn("dest modified").setMinWidth(145);
        // Renderer that shows each cell as its toString() text. It is used for the path column
        // with the trailing text position.
        class FormatRenderer extends DefaultTableCellRenderer {
			final SyncPreview preview;

            public FormatRenderer(SyncPreview preview) { 
				this.preview=preview;
            }

            protected void setValue(Object obj) {
                setText(obj.toString());
            }
        }
        FormatRenderer r = new FormatRenderer(this);
        r.setHorizontalTextPosition(SwingConstants.TRAILING);
        table.getColumn("path").setCellRenderer(r);
        // Opens with the same size as the calling SyncsWindow and offset 20 pixels right and down
        // from it, so the new window sits visibly on top of it.
        setSize(syncs.getSize());
        setLocation((int) syncs.getLocation().getX() + 20, (int) syncs.getLocation().getY() + 20);
        setVisible(true);
        // Once the window is shown, the maximum widths are raised to 200, so the user can widen
        // these columns beyond their pinned starting widths up to that limit.
        table.getColumn("Action").setMaxWidth(200);
        table.getColumn("src").setMaxWidth(200);
        table.getColumn("dest").setMaxWidth(200);
        table.getColumn("src modified").setMaxWidth(200);
        table.getColumn("dest modified").setMaxWidth(200);
    }

    public void setupMenuBar() {
        MenuBar mbar = new MenuBar();
        Menu menu = new Menu(LOC.G("File"));
        MenuItem item = null;
        item = new MenuItem(LOC.G("Run Now"));
        // MenuShortcut with false means the platform menu key plus R, without Shift. The Close
        // item below uses W the same way.
        item.setShortcut(new MenuShortcut(KeyEvent.VK_R, false));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Menu items reuse the button handlers with a null event; neither handler reads
                // its ActionEvent.
                runNowButton_actionPerformed(null);
            }
        });
        menu.add(item);
        // A disabled item labelled "-" serves as the divider between Run Now and Close.
        item = new MenuItem("-");
        item.setEnabled(false);
        menu.add(item);
        item = new MenuItem(LOC.G("Close"));
        item.setShortcut(new MenuShortcut(KeyEvent.VK_W, false));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButton_actionPerformed(null);
            }
        });
        menu.add(item);
        menu.setEnabled(true);
        mbar.add(menu);
        setMenuBar(mbar);
    }

    private void jbInit() throws Exception {
        getContentPane().setLayout(borderLayout2);
        // The title shows the sync name (blank if missing) and the row count, e.g. "(12 items.)"
        // for 12 rows.
        setTitle("Synchronization Preview : " + sync.getProperty("name", "") + " (" + data.length + " items.)");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        sorter = new TableSorter(new MyTableModel(this,data));
        table = new JTable(sorter);
        // Clicks on the column headers are routed to the sorter, which reorders rows without
        // touching the underlying array.
        sorter.addMouseListenerToHeaderInTable(table);
        table.setPreferredScrollableViewportSize(new Dimension(500, 70));
        jPanel1.setLayout(borderLayout1);
        runNowButton.setSize(new Dimension(95, 41));
        runNowButton.setPreferredSize(new Dimension(115, 31));
        runNowButton.setText("Run Now");
        runNowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runNowButton_actionPerformed(e);
            }
        });
        jPanel1.setPreferredSize(new Dimension(100, 40));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButton_actionPerformed(e);
            }
        });
        cancelButton.setText("Cancel");
        cancelButton.setPreferredSize(new Dimension(115, 31));
        cancelButton.setSize(new Dimension(95, 41));
        getContentPane().add(jScrollPane1, BorderLayout.CENTER);
        getContentPane().add(jPanel1, BorderLayout.SOUTH);
        jPanel1.add(jPanel2, BorderLayout.EAST);
        // Cancel is added before Run Now, so within the right-aligned panel it appears to the
        // left.
        jPanel2.add(cancelButton, null);
        jPanel2.add(runNowButton, null);
        jScrollPane1.getViewport().add(table);
    }

    public void setupSync() {
        Vector syncs = PrefsMonitor.getSyncs();
        // A linear scan over all syncs. If several share the id, the last one found wins.
        for (int x = 0; x < syncs.size(); x++) {
            Properties p = (Properties) syncs.elementAt(x);
            if (p.getProperty("id", "").equals(id)) {
                sync = p;
            }
        }
    }

    void runNowButton_actionPerformed(ActionEvent e) {
        Common.append("Sync Preview Accepted: " + sync.getProperty("name"));
        Properties pp = new Properties();
        // The request carries the sync object itself along with these string flags, all as entries
        // of one Properties.
        pp.put("overridePreview", "true");
        pp.put("singleThread", "false");
        pp.put("forcePreview", "false");
        pp.put("sync", sync);
        Common.doCommandNow("runSync", "respond", pp);
        try {
            // Any exception from the wait is ignored, and the window still goes on to check for a
            // message and close.
            Common.waitCommand(pp);
        }
         catch (Exception e1) {
        
		}
        // The reply is read back from the same pp object after waitCommand returns. A non-empty
        // "msg" entry is shown in a dialog before the window closes.
        String msg = pp.getProperty("msg", "");
        if (!msg.equals("")) {
            JOptionPane.showMessageDialog(this, msg);
        }
        dispose();
    }

    void cancelButton_actionPerformed(ActionEvent e) {
        // Cancelling sends no command; it only logs the sync's name and closes the window.
        Common.append("Sync Preview Cancelled:" + sync.getProperty("name"));
        dispose();
    }
}
