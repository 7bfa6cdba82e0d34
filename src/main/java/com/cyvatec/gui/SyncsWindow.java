/*
 * Main Swing window of a synchronisation tool: it lists sync definitions in a tree, edits the
 * selected one in tabbed panels and shows a monitor, schedule summary, log and about page. The
 * constructor may first require a password, then builds the components, restores window geometry
 * from the prefs and starts background threads that poll PrefsMonitor.getSyncs() into the tree and
 * rebuild the schedule summary. Tree nodes are tied to syncs by their "id" property through the
 * parallel vectors treeChildrenIds and treeChildren, which every tree-building method keeps in
 * step. Selecting a node clones its live Properties into currentSync for editing while lastSync
 * keeps the live object. checkAndSave or Apply copies the edits back, and changes are persisted
 * through Common.doCommandNow("saveSettings", ...).
 */
package com.cyvatec.gui;

import com.cyvatec.Common;
import com.cyvatec.gui.osx.PreferencesHandler;
import com.cyvatec.gui.osx.QuitHandler;
import com.cyvatec.gui.treeutils.AutoScrollingJTree;
import com.cyvatec.gui.treeutils.TreeDragSource;
import com.cyvatec.gui.treeutils.TreeDropTarget;
import com.cyvatec.sync.PrefsMonitor;
import com.cyvatec.sync.SyncsLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import snoozesoft.systray4j.SysTrayMenu;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

/**
 * Top-level application frame; it also receives system tray icon and menu events through
 * SysTrayMenuListener.
 */
public class SyncsWindow 
extends JFrame 
implements SysTrayMenuListener
{
	/**
	 * Joined with version2 in the title, startup log line and tray About box, e.g. "1.8" + "_15"
	 * gives "1.8_15". Only this part is compared with the server's version string in
	 * checkForUpdate.
	 */
	public static String version = "1.8";
	public static String version2 = "_15";
	/**
	 * Set by the constructor; showPreferences passes it to the Preferences dialog.
	 */
	public static SyncsWindow thisObj = null;
	/**
	 * Filled from lib/customAbout.html in jbInit when that file exists; otherwise it stays empty.
	 */
	public static String brandingText = "";
	public static String websiteUrl = "http://www.sync-product.example/";
	
	/**
	 * Window geometry store with keys width, height, x, y and syncSplitPaneDividerLocation. The
	 * constructor reuses the object already kept in the prefs under "gui", or stores this one
	 * there, so both refer to the same Properties.
	 */
	Properties gui = new Properties();
	/**
	 * Passed unchanged to every settings panel's show call.
	 */
	Properties status = new Properties();
	LocationPicker sourceSettings = new LocationPicker();
	LocationPicker destinationSettings = new LocationPicker();
	SyncOptions syncOptions = new SyncOptions();
	MonitorSync monitorPanel = new MonitorSync(this);
	SyncType syncType = new SyncType();
	SyncSchedule syncSchedule = new SyncSchedule();
	public static Preferences preferences = null;
	/**
	 * Live Properties of the selected sync, the same object held in PrefsMonitor.getSyncs() and by
	 * its tree node; null until something is selected.
	 */
	Properties lastSync = null;
	/**
	 * Clone of lastSync that the settings panels edit; null when nothing is selected or after
	 * Cancel. Edits reach the live object only through updateSync.
	 */
	Properties currentSync = null;
	/**
	 * Sync ids in the order their nodes were added to the tree. Index i here and index i in
	 * treeChildren always describe the same sync, which refreshTree, resetTree and moveNode rely
	 * on.
	 */
	Vector treeChildrenIds = new Vector();
	/**
	 * SyncNode objects matching treeChildrenIds by index.
	 */
	Vector treeChildren = new Vector();
	com.cyvatec.remote.CommandProcessor commandProcessor = null;
	DefaultMutableTreeNode null_node = new DefaultMutableTreeNode(null);
	private JButton applyButton;
	private JButton cancelButton;
	private JPanel jPanel2;
	public JSplitPane syncSplitPane;
	private JButton deleteButton;
	private JButton duplicateButton;
	private JButton upButton;
	private JScrollPane jScrollPane1;
	private JButton runNowButton;
	private JTree syncTree;
	private JPanel jPanel9;
	private JScrollPane jScrollPane2;
	private JButton downbutton;
	private JPanel jPanel3;
	private JPanel jPanel1;
	private JTextField nameText;
	private JPanel syncOptionsPanel;
	public JTabbedPane mainTabs = new JTabbedPane();
	private JTabbedPane settingsTabs;
	private JPanel jPanel4;
	private JLabel syncNameLabel;
	private JPanel jPanel5;
	private JPanel syncSchedulePanel;
	private JCheckBox enabled_cb;
	private JCheckBox autoScroll_cb;
	private BorderLayout borderLayout1 = new BorderLayout();
	private JButton newButton;
	private JPanel jPanel10 = new JPanel();
	private BorderLayout borderLayout2 = new BorderLayout();
	private BorderLayout borderLayout3 = new BorderLayout();
	private JPanel syncFilesPanel = new JPanel();
	private JPanel syncTypePanel = new JPanel();
	private JScrollPane jScrollPane3 = new JScrollPane();
	private JPanel jPanel6 = new JPanel();
	private BorderLayout borderLayout4 = new BorderLayout();
	private BorderLayout borderLayout5 = new BorderLayout();
	private JScrollPane sourcePane = new JScrollPane();
	private JPanel jPanel7 = new JPanel();
	private JScrollPane destinationPane = new JScrollPane();
	private JPanel jPanel8 = new JPanel();
	private JPanel jPanel11 = new JPanel();
	private JPanel jPanel12 = new JPanel();
	private BorderLayout borderLayout8 = new BorderLayout();
	private JButton groupButton;
	private JPanel jPanel13 = new JPanel();
	private JPanel jPanel14 = new JPanel();
	private JPanel jPanel15 = new JPanel();
	private JSplitPane jSplitPane1 = new JSplitPane();
	private JPanel jPanel16 = new JPanel();
	private JPanel jPanel17 = new JPanel();
	private JLabel sourceLabel = new JLabel();
	private JLabel destinationLabel = new JLabel();
	private BorderLayout borderLayout6 = new BorderLayout();
	private BorderLayout borderLayout7 = new BorderLayout();
	private BorderLayout borderLayout9 = new BorderLayout();
	private BorderLayout borderLayout10 = new BorderLayout();
	private BorderLayout borderLayout11 = new BorderLayout();
	private JPanel ScheduleSummaryPanel = new JPanel();
	private JLabel scheduleSummaryLabel = new JLabel();
	private JScrollPane jScrollPane4 = new JScrollPane();
	private BorderLayout borderLayout12 = new BorderLayout();
	private JPanel LogPanel = new JPanel();
	private BorderLayout borderLayout13 = new BorderLayout();
	private JScrollPane logPane = new JScrollPane();
	private JTextArea logText = new JTextArea();
	private JButton runNowPreviewButton;
	private JScrollPane jScrollPane6 = new JScrollPane();
	private BorderLayout borderLayout14 = new BorderLayout();
	public JPanel aboutPanel = new JPanel();
	private JLabel customBrandingLabel = new JLabel();
	private BorderLayout borderLayout15 = new BorderLayout();
	private JLabel customBrandingImageLabel = new JLabel();
	/**
	 * Sets thisObj before anything else, builds the menu bar, then asks for a password when the
	 * prefs hold a lock value.
	 */
	public SyncsWindow() {
		thisObj = this;
		setupMenuBar();
		boolean ok = true;
		// A non-empty lock value means startup is gated; the entered text is checked against the
		// trimmed stored value by Common.checkPass.
		if(!PrefsMonitor.getPrefs().getProperty("p7d", "").equals("")){
			ok = false;
			JPasswordField jpf = new JPasswordField(30);
			JPanel messagePanel = new JPanel();
			messagePanel.add(new JLabel("Enter your "+System.getProperty("appname", "CyvaTec")+" password:"));
			messagePanel.add(jpf);
			if(JOptionPane.showConfirmDialog(null, messagePanel, System.getProperty("appname", "CyvaTec")+" Locked", 
					JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION){
				String pass = new String(jpf.getPassword());
				if(Common.checkPass(pass, PrefsMonitor.getPrefs().getProperty("p7d", "").trim()))
					ok = true;
				else
					JOptionPane.showMessageDialog(this, "Incorrect password.");
			}
			// Reached when the dialog was cancelled or the password was rejected; the process
			// exits before any window is built.
			if(ok==false)
				System.exit(0);
		}
		// A failure while building components is only printed, so construction continues with
		// whatever parts exist.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Editing controls start disabled and stay so until a sync is selected in the tree.
		toggleSettings(false);
		// Reuses the saved geometry object if present; either way the same object is put back
		// under "gui".
		Object o = PrefsMonitor.getPrefs().get("gui");
		if(o!=null)
			gui = (Properties)o;
		PrefsMonitor.getPrefs().put("gui", gui);
		// Defaults give an 800x550 window at 50,50. A stored value that is not a plain integer
		// makes parseInt throw out of the constructor.
		setSize(Integer.parseInt(gui.getProperty("width", "800")), Integer.parseInt(gui.getProperty("height", "550")));
		setLocation(Integer.parseInt(gui.getProperty("x", "50")), Integer.parseInt(gui.getProperty("y", "50")));
		// Overrides the 160 set in jbInit with the saved divider position, which defaults to 160
		// as well.
		syncSplitPane.setDividerLocation(Integer.parseInt(gui.getProperty("syncSplitPaneDividerLocation", "160")));
		// Starts the thread that fills the tree and keeps it matched to PrefsMonitor.getSyncs().
		startUpdateSyncs();
		// When Common.machine_is_x() holds, quit, preferences and about handlers are installed for
		// this window; setupMenuBar makes the matching menu choice.
		if(Common.machine_is_x()){
	        new QuitHandler(this);
	        new PreferencesHandler(this);
	        new AboutHandler();
	    }
		// The tray icon is created only on Windows.
		if(Common.machine_is_windows())
			setupSysTray();
		// On Windows the window opens unless the startMinimized pref is "true". The two checks
		// below show it on the other platforms the code tests for; a platform matching none of
		// them is never shown here.
		if((Common.machine_is_windows() && PrefsMonitor.getPrefs().getProperty("startMinimized", "false").equals("false")))
			setVisible(true);
		if(Common.machine_is_x())
			setVisible(true);
		if(Common.machine_is_linux())
			setVisible(true);
		// Starts a SyncsLogger on its own thread, then writes the startup line with name and full
		// version.
		new Thread(new SyncsLogger(false)).start();
		Common.append(System.getProperty("appname", "CyvaTec")+" "+version+version2+" started.");
		
		// Runs after the components exist. Any failure, such as the look-and-feel class being
		// absent, is ignored and the current look and feel stays.
		try {
			UIManager.put("ClassLoader", getClass().getClassLoader());
			UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
        } catch (Exception ex) {
        }
		// The background work begins only after the window is built: schedule summary every 10
		// seconds, then a version check unless disabled in the prefs.
		setupScheduleSummaryMonitor();
		checkForUpdate(false);
		// An unregistered copy shows a modal notice on every start, pointing at the pricing page
		// under websiteUrl.
		if(PrefsMonitor.isRegistered()==false){
			JOptionPane.showMessageDialog(this, "<html><body><h2>"+System.getProperty("appname", "CyvaTec")+"</h2><br>This version of "+System.getProperty("appname", "CyvaTec")+" is not registered.  Please register your copy today!<br><br>"+websiteUrl+"pricing.html</body></html>");
		}
	}
	/**
	 * Creates and lays out every component, wires buttons to their handlers and loads optional
	 * branding from lib/. Icons come from /assets on the classpath; a missing resource makes
	 * getResource return null and ImageIcon throw, which the constructor only prints.
	 */
	private void jbInit(){
		  groupButton = new JButton();
		  runNowPreviewButton = new JButton();
		  setTitle(System.getProperty("appname", "CyvaTec")+" "+version+version2+" "+com.cyvatec.remote.CommandProcessor.daemonMessage);
		  // Closing is left to SyncsWindowAdapter, so a click on the close box does not end the
		  // program by itself.
		  setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		  addWindowListener(new SyncsWindowAdapter(this));
		  jPanel2 = new JPanel();
		  cancelButton = new JButton();
		  applyButton = new JButton();
		  syncSplitPane = new JSplitPane();
		  deleteButton = new JButton();
		  deleteButton.setIcon(new ImageIcon(getClass().getResource("/assets/delete.png")));
		  duplicateButton = new JButton();
		  duplicateButton.setIcon(new ImageIcon(getClass().getResource("/assets/duplicate.png")));
		  upButton = new JButton();
		  upButton.setIcon(new ImageIcon(getClass().getResource("/assets/up.png")));
		  jScrollPane1 = new JScrollPane();
		  runNowButton = new JButton();
		  runNowButton.setIcon(new ImageIcon(getClass().getResource("/assets/run.png")));
		  // The tree supports drag and drop of nodes through TreeDragSource and TreeDropTarget,
		  // which both work on this tree.
		  syncTree = new AutoScrollingJTree();
		  new TreeDragSource(syncTree, DnDConstants.ACTION_COPY_OR_MOVE);
		  new TreeDropTarget(syncTree);
		  jPanel9 = new JPanel();
		  jScrollPane2 = new JScrollPane();
		  downbutton = new JButton();
		  downbutton.setIcon(new ImageIcon(getClass().getResource("/assets/down.png")));
		  jPanel3 = new JPanel();
		  jPanel1 = new JPanel();
		  nameText = new JTextField();
		  syncOptionsPanel = new JPanel();
		  settingsTabs = new JTabbedPane();
		  jPanel4 = new JPanel();
		  syncNameLabel = new JLabel();
		  jPanel5 = new JPanel();
		  syncSchedulePanel = new JPanel();
		  enabled_cb = new JCheckBox();
		  autoScroll_cb = new JCheckBox();
		  newButton = new JButton();
		  newButton.setIcon(new ImageIcon(getClass().getResource("/assets/new.png")));
		
		  getContentPane().setLayout(borderLayout3);
		  cancelButton.setPreferredSize(new Dimension(95, 31));
		  cancelButton.setText("Cancel");
		  cancelButton.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent evt){
		      cancelButtonActionPerformed(evt);
		    }
		  });
		  deleteButton.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
		      deleteButton_actionPerformed(e);
		    }
		  });
		  deleteButton.setPreferredSize(new Dimension(40, 40));
		  deleteButton.setToolTipText("Delete Synchronization");
		  duplicateButton.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
		      duplicateButton_actionPerformed(e);
		    }
		  });
		  duplicateButton.setPreferredSize(new Dimension(40, 40));
		  duplicateButton.setToolTipText("Duplicate Synchronization");
		  upButton.setFont(new Font("Arial", Font.PLAIN, 10));
		  upButton.setSize(new Dimension(50, 31));
		  upButton.setMaximumSize(new Dimension(75, 31));
		  upButton.setMinimumSize(new Dimension(75, 31));
		  upButton.setPreferredSize(new Dimension(25, 31));
		  upButton.setToolTipText("Move Synchronization Up");
		  upButton.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		        upButton_actionPerformed(e);
		      }
		    });
		  runNowButton.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
		      runNowButton_actionPerformed(e);
		    }
		  });
		  runNowButton.setPreferredSize(new Dimension(40, 40));
		  runNowButton.setToolTipText("Run Synchronization Now");
		  syncTree.setAutoscrolls(true);
		  // Single selection means runSyncNow's getSelectionPaths returns at most one path.
		  syncTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		  syncTree.setShowsRootHandles(true);
		  syncTree.setVisibleRowCount(5);
		  syncTree.addTreeSelectionListener(new TreeSelectionListener() {
		    public void valueChanged(TreeSelectionEvent e) {
		      syncTree_valueChanged(e);
		    }
		  });
		  jPanel9.setMinimumSize(new Dimension(130, 40));
		  jPanel9.setPreferredSize(new Dimension(130, 50));
		  jPanel9.setLayout(borderLayout8);
		  downbutton.setFont(new Font("Arial", Font.PLAIN, 10));
		  downbutton.setSize(new Dimension(50, 31));
		  downbutton.setMaximumSize(new Dimension(75, 31));
		  downbutton.setMinimumSize(new Dimension(75, 31));
		  downbutton.setPreferredSize(new Dimension(25, 31));
		  downbutton.setToolTipText("Move Synchronization Down");
		  downbutton.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		        downbutton_actionPerformed(e);
		      }
		    });
		  jPanel3.setName("");
		  jPanel3.setMinimumSize(new Dimension(253, 160));
		  jPanel3.setPreferredSize(new Dimension(200, 160));
		  jPanel3.setLayout(new BorderLayout());
		  jPanel1.setLayout(new BorderLayout());
		  jPanel1.setPreferredSize(new Dimension(100, 25));
		  settingsTabs.setMinimumSize(new Dimension(801, 250));
		  settingsTabs.setPreferredSize(new Dimension(801, 250));
		  settingsTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		  jPanel4.setPreferredSize(new Dimension(300, 200));
		  jPanel4.setLayout(borderLayout1);
		  syncNameLabel.setText("Synchronization Name:");
		  // A null layout places children by their bounds, as set on jPanel5 below.
		  jPanel5.setLayout(null);
		  enabled_cb.setText("Enabled");
		  enabled_cb.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		  enabled_cb.setMargin(new Insets(0,0,0,0));
		  autoScroll_cb.setText("Scroll With Activity?");
		  autoScroll_cb.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		  autoScroll_cb.setMargin(new Insets(0,0,0,0));
		  autoScroll_cb.setSelected(true);
		  jPanel5.setBounds(new Rectangle(20, 101, 445, 223));
		  applyButton.setSize(new Dimension(75, 31));
		  applyButton.setPreferredSize(new Dimension(95, 31));
		  applyButton.setText("Apply");
		  applyButton.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
		      applyButton_actionPerformed(e);
		    }
		  });
		  newButton.setPreferredSize(new Dimension(40, 40));
		  newButton.setToolTipText("New Synchronization");
		  newButton.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent e){
		        newButton_actionPerformed(e);
		      }
		    });
		  jPanel10.setLayout(borderLayout2);
		  syncSchedulePanel.setLayout(borderLayout4);
		  jScrollPane3.setMaximumSize(new Dimension(503, 350));
		  jScrollPane3.setMinimumSize(new Dimension(503, 350));
		  jScrollPane3.setPreferredSize(new Dimension(503, 350));
		  syncSchedule.setPreferredSize(new Dimension(660, 654));
		  syncTypePanel.setLayout(borderLayout5);
		  syncFilesPanel.setLayout(borderLayout9);
		  jPanel11.setPreferredSize(new Dimension(30, 20));
		  groupButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		      groupButton_actionPerformed(e);
		    }
		  });
		  groupButton.setPreferredSize(new Dimension(25, 31));
		  groupButton.setToolTipText("Add Synchronization Group");
		  groupButton.setMinimumSize(new Dimension(75, 31));
		  groupButton.setMaximumSize(new Dimension(75, 31));
		  groupButton.setSize(new Dimension(50, 31));
		  groupButton.setFont(new Font("Arial", Font.PLAIN, 10));
		  groupButton.setIcon(new ImageIcon(getClass().getResource("/assets/group.png")));
		  jPanel14.setMinimumSize(new Dimension(90, 28));
		  jPanel14.setPreferredSize(new Dimension(90, 28));
		  jPanel13.setPreferredSize(new Dimension(160, 26));
		  jPanel16.setLayout(borderLayout7);
		  jPanel17.setLayout(borderLayout6);
		  sourceLabel.addMouseListener(new SwapMouseAdapter(this));
		  sourceLabel.setHorizontalAlignment(SwingConstants.CENTER);
		  sourceLabel.setHorizontalTextPosition(SwingConstants.LEADING);
		  sourceLabel.setText("Source");
		  sourceLabel.setIcon(new ImageIcon(getClass().getResource("/assets/source.png")));
		  destinationLabel.addMouseListener(new SwapMouseAdapter(this));
		  destinationLabel.setHorizontalAlignment(SwingConstants.CENTER);
		  destinationLabel.setText("Destination");
		  destinationLabel.setIcon(new ImageIcon(getClass().getResource("/assets/destination.png")));
		  jPanel7.setLayout(borderLayout10);
		  jPanel8.setLayout(borderLayout11);
		  ScheduleSummaryPanel.setLayout(borderLayout12);
		  scheduleSummaryLabel.setHorizontalAlignment(SwingConstants.CENTER);
		  scheduleSummaryLabel.setVerticalAlignment(SwingConstants.TOP);
		  scheduleSummaryLabel.setVerticalTextPosition(SwingConstants.TOP);
		  LogPanel.setLayout(borderLayout13);
		  jPanel7.setPreferredSize(new Dimension(340, 220));
		  jPanel8.setPreferredSize(new Dimension(340, 220));
		  runNowPreviewButton.setToolTipText("Run Synchronization With Preview Now");
		  runNowPreviewButton.setFont(new Font("Lucida Grande", Font.BOLD, 12));
		  runNowPreviewButton.setSize(new Dimension(100, 40));
		  runNowPreviewButton.setPreferredSize(new Dimension(150, 40));
		  runNowPreviewButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		      runNowPreviewButton_actionPerformed(e);
		    }
		  });
		  runNowPreviewButton.setIcon(new ImageIcon(getClass().getResource("/assets/run.png")));
		  runNowPreviewButton.setText("Preview");
		  jPanel6.setPreferredSize(new Dimension(490, 654));
		  jPanel6.setSize(new Dimension(845, 654));
		  syncOptionsPanel.setLayout(borderLayout14);
		  customBrandingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		  customBrandingLabel.setText(	"<html><body><center><strong>"+System.getProperty("appname", "CyvaTec")+" by Jordan Reyes</strong></center><br><br>" +
				  					"Powering your backups and file synchronizations!<br><br>" +
				  					"<center>http://www."+System.getProperty("appname", "CyvaTec")+".com/</center>" +
				  					"</body></html>");
		  customBrandingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		  aboutPanel.setLayout(borderLayout15);
		  customBrandingImageLabel.setPreferredSize(new Dimension(500, 200));
		  customBrandingImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		  
		  jPanel2.add(cancelButton);
		  jPanel2.add(applyButton);
		  getContentPane().add(mainTabs, BorderLayout.CENTER);
		  aboutPanel.add(customBrandingLabel, java.awt.BorderLayout.CENTER);
		  mainTabs.add(syncSplitPane, "Setup");
		  mainTabs.add(monitorPanel, "Monitor");
		  mainTabs.add(ScheduleSummaryPanel, "Schedule Summary");
		  mainTabs.add(LogPanel, "Log");
		  mainTabs.add(aboutPanel, "About");
		  ScheduleSummaryPanel.add(jScrollPane4, BorderLayout.CENTER);
		  jScrollPane4.setViewportView(scheduleSummaryLabel);
		  jPanel10.add(jPanel2, BorderLayout.EAST);
		  jPanel3.add(jScrollPane2, BorderLayout.CENTER);
		  jPanel3.add(jPanel11, BorderLayout.EAST);
		  jPanel11.add(upButton, null);
		  jPanel11.add(groupButton, null);
		  jPanel11.add(downbutton, null);
		  jPanel3.add(jPanel9, BorderLayout.NORTH);
		  jPanel9.add(jPanel12, BorderLayout.WEST);
		  // The tree's scroll pane sits inside a second scroll pane whose scroll bars are both
		  // off, so scrolling comes only from the inner pane.
		  jScrollPane2.setViewportView(jScrollPane1);
		  jScrollPane1.setViewportView(syncTree);
		  jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		  jScrollPane2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		  jScrollPane2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		  jPanel12.add(newButton, null);
		  jPanel12.add(duplicateButton, null);
		  jPanel12.add(deleteButton, null);
		  jPanel12.add(jPanel15, null);
		  jPanel12.add(runNowButton, null);
		  jPanel12.add(runNowPreviewButton, null);
		  jPanel1.add(nameText, BorderLayout.CENTER);
		  jPanel1.add(jPanel13, BorderLayout.WEST);
		  jPanel13.add(syncNameLabel, null);
		  jPanel1.add(jPanel14, BorderLayout.EAST);
		  jPanel14.add(enabled_cb, null);
		  jPanel4.add(settingsTabs, BorderLayout.CENTER);
		  jPanel4.add(jPanel1, BorderLayout.NORTH);
		  jPanel4.add(jPanel10, BorderLayout.SOUTH);
		  // Tab indexes are 0 Type, 1 Source/Destination, 2 Schedule, 3 Options;
		  // toggleSettings(false) returns to index 0.
		  settingsTabs.addTab("1 : Type", new ImageIcon(getClass().getResource("/assets/type.png")), syncTypePanel);
		  settingsTabs.addTab("2 : Source/Destination", new ImageIcon(getClass().getResource("/assets/files.png")), syncFilesPanel);
		  syncFilesPanel.add(jSplitPane1, BorderLayout.CENTER);
		  jSplitPane1.add(jPanel16, JSplitPane.LEFT);
		  jPanel16.add(sourceLabel, BorderLayout.NORTH);
		  jPanel16.add(sourcePane, BorderLayout.CENTER);
		  sourcePane.setViewportView(jPanel7);
		  jPanel7.add(sourceSettings, BorderLayout.CENTER);
		  jSplitPane1.add(jPanel17, JSplitPane.RIGHT);
		  jPanel17.add(destinationLabel, BorderLayout.NORTH);
		  jPanel17.add(destinationPane, BorderLayout.CENTER);
		  destinationPane.setViewportView(jPanel8);
		  jPanel8.add(destinationSettings, BorderLayout.CENTER);
		  settingsTabs.addTab("3 : Schedule", new ImageIcon(getClass().getResource("/assets/schedule.png")), syncSchedulePanel);
		  syncSchedulePanel.add(jScrollPane3, BorderLayout.CENTER);
		  jScrollPane3.setViewportView(jPanel6);
		  jPanel6.add(syncSchedule, null);
		  settingsTabs.addTab("Options", new ImageIcon(getClass().getResource("/assets/options.png")), syncOptionsPanel);
		  // The tree and its buttons sit above the divider and the settings editor below it.
		  syncSplitPane.add(jPanel3, JSplitPane.TOP);
		  syncSplitPane.add(jPanel4, JSplitPane.BOTTOM);
		  syncSplitPane.setDividerLocation(160);
		  syncSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		  syncSplitPane.setLastDividerLocation(160);
		  destinationSettings.setMinimumSize(new Dimension(380, 220));
		  destinationSettings.setPreferredSize(new Dimension(340, 220));
		  sourceSettings.setMinimumSize(new Dimension(380, 220));
		  sourceSettings.setPreferredSize(new Dimension(340, 220));
		  syncOptions.setMinimumSize(new Dimension(620, 440));
		  syncOptions.setPreferredSize(new Dimension(620, 440));
		  syncType.setMinimumSize(new Dimension(780, 220));
		  syncType.setPreferredSize(new Dimension(780, 220));	
		  syncSchedule.setMinimumSize(new Dimension(450, 654));
		  syncSchedule.setSize(new Dimension(480, 654));
		  syncTypePanel.add(syncType, BorderLayout.CENTER);
		  syncOptionsPanel.add(jScrollPane6, BorderLayout.CENTER);
		  jScrollPane6.setViewportView(syncOptions);
		  LogPanel.add(autoScroll_cb, BorderLayout.NORTH);
		  LogPanel.add(logPane, BorderLayout.CENTER);
		  logPane.setViewportView(logText);
		  aboutPanel.add(customBrandingImageLabel, java.awt.BorderLayout.SOUTH);
		  // Packing happens before the selected tabs and divider are set so that these settings
		  // apply to the packed layout.
		  this.pack();
		  settingsTabs.setSelectedIndex(0);
		  // The renderer keeps a reference to this window; its only shown behaviour is the icon
		  // handling in MyRenderer.
		  syncTree.setCellRenderer(new MyRenderer(this));
		  jSplitPane1.setDividerLocation(400);
		  mainTabs.setSelectedIndex(0);
		  
		  // branding
		  if(new File("lib/customAbout.html").exists()){
			  try{
				  RandomAccessFile in = new RandomAccessFile("lib/customAbout.html", "r");
				  byte b[] = new byte[(int)in.length()];
				  in.readFully(b);
				  in.close();
				  brandingText = new String(b, "UTF8");
				  if(brandingText.indexOf("http://")>=0)
					  websiteUrl = brandingText.substring(brandingText.indexOf("http://"), brandingText.indexOf("<", brandingText.indexOf("http://"))).trim();
				  customBrandingLabel.setText(brandingText);
			  }catch(Exception e){
				  com.cyvatec.Common.debug(1, e);
			  }
		  }
		  // A lib/logo.png file is read whole and shown below the about text; a read or decode
		  // failure is only logged.
		  if(new File("lib/logo.png").exists()){
			  try{
				  RandomAccessFile in = new RandomAccessFile("lib/logo.png", "r");
				  byte b[] = new byte[(int)in.length()];
				  in.readFully(b);
				  in.close();
				  customBrandingImageLabel.setIcon(new ImageIcon(b));
			  }catch(Exception e){
				  com.cyvatec.Common.debug(1, e);
			  }
		  }
		  
	}
	  /**
	   * Tree cell renderer that drops the icon for nodes whose text is null.
	   */
	  public static class MyRenderer extends DefaultTreeCellRenderer
	  {
	    static final long serialVersionUID = 0;
	    final SyncsWindow syncsWindow;
	    public MyRenderer(SyncsWindow window){
	      syncsWindow = window;
	    }
	    public Component getTreeCellRendererComponent(JTree the_tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus){
	      try{
	        super.getTreeCellRendererComponent(the_tree, value, sel, expanded, leaf, row, hasFocus);
	        // Any exception during rendering is swallowed, and the renderer is returned as
	        // configured so far.
	        if(value.toString()==null)
	          setIcon(null);
	      }catch(Exception e){}
	      return this;
	    }
	  }
	/**
	 * Discards edits. currentSync is cleared first so that the selection change below finds no
	 * copy to compare and asks nothing.
	 */
	private void cancelButtonActionPerformed(ActionEvent evt){
		currentSync = null;
		syncTree.setSelectionPath(null);
	}	
	/**
	 * Copies the edited clone into the selected node's live Properties and saves. The name field
	 * and Enabled box reach currentSync only in checkAndSave, so the syncTree_valueChanged(null)
	 * call that follows copies them in and, if they differ, saves again silently before reloading
	 * the panels.
	 */
	void applyButton_actionPerformed(ActionEvent e) {
		
		TreePath tp = syncTree.getSelectionPath();
		if(tp!=null && currentSync != null){
			Properties p = ((SyncNode)((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject()).getSync();
			updateSync(p, currentSync);
			com.cyvatec.Common.append("Saving Sync: "+p.getProperty("name"));
			syncTree_valueChanged(null);
		}
	}
	/**
	 * Empties the live object and fills it with the edited values, so the tree node and the syncs
	 * vector, which hold this same object, see the change. putAll copies entries only, so nested
	 * values are shared with pp.
	 */
	public void updateSync(Properties p, Properties pp){
		p.clear();
		p.putAll(pp);
		updateSync(p);
		com.cyvatec.Common.doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());
	}
	/**
	 * Replaces the first entry in the syncs vector whose id equals p's; with no match nothing
	 * changes. An entry without an "id" makes equals throw.
	 */
	public void updateSync(Properties p){
		for(int x=0;x<PrefsMonitor.getSyncs().size();x++){
			if(((Properties)PrefsMonitor.getSyncs().elementAt(x)).getProperty("id").equals(p.getProperty("id"))){
				PrefsMonitor.getSyncs().setElementAt(p, x);
				break;
			}
		}
	}
	/**
	 * True while a delete is in progress, so that the selection changes caused by resetTree do not
	 * make checkAndSave prompt or save.
	 */
	boolean skipSave = false;
	/**
	 * After confirmation, removes the first sync with the selected node's id and rebuilds the
	 * tree. Settings are sent whether or not the user confirmed.
	 */
	void deleteButton_actionPerformed(ActionEvent e) {
		skipSave = true;
		TreePath tp = syncTree.getSelectionPath();
		if(tp!=null){
			Properties p = ((SyncNode)((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject()).getSync();
			int input_value = JOptionPane.showConfirmDialog(null, 
				     "Are you sure you want to delete this configuration?", "Delete?", JOptionPane.YES_NO_OPTION);
			if(input_value==JOptionPane.YES_OPTION){
				for(int x=0;x<PrefsMonitor.getSyncs().size();x++){
					if(((Properties)PrefsMonitor.getSyncs().elementAt(x)).getProperty("id").equals(p.getProperty("id"))){
						PrefsMonitor.getSyncs().removeElementAt(x);
						break;
					}
				}
				com.cyvatec.Common.append("Deleted Sync: "+p.getProperty("name"));
				resetTree();
			}
		}
		com.cyvatec.Common.doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());
		skipSave = false;
	}
	/**
	 * Adds a copy of the selected sync under a new id taken from the current millisecond time. A
	 * copied "group" value makes updateGroups place the copy in the same group.
	 */
	void duplicateButton_actionPerformed(ActionEvent e) {
		TreePath tp = syncTree.getSelectionPath();
		if(tp!=null){
			Properties p = ((SyncNode)((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject()).getSync();
			// Common.CLONE makes the copy, so nested values belong to the new sync rather than
			// being shared.
			Properties pp = (Properties)com.cyvatec.Common.CLONE(p);
			pp.put("id", new Date().getTime()+"");
			PrefsMonitor.getSyncs().addElement(pp);
			com.cyvatec.Common.append("Duplicated Sync: "+pp.getProperty("name"));
			resetTree();
		}
		com.cyvatec.Common.doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());
	}
	/**
	 * Adds a default enabled sync, selects it and saves. Ids are the current time in milliseconds.
	 */
	void newButton_actionPerformed(ActionEvent e) {
		Properties p = new Properties();
		p.put("id", new Date().getTime()+"");
		p.put("name", "New Sync");
		p.put("type", "sync");
		p.put("enabled", "true");
		// With no syncs the root holds only the placeholder added by removeDeadNodes; clearing it
		// first keeps that entry out of the rebuilt tree.
		if(PrefsMonitor.getSyncs().size()==0){
			DefaultTreeModel dtm = (DefaultTreeModel)syncTree.getModel();
			((DefaultMutableTreeNode)dtm.getRoot()).removeAllChildren();
		}
		PrefsMonitor.getSyncs().addElement(p);
		resetTree();
		// Selecting the last row fires syncTree_valueChanged, which loads the new entry into the
		// panels. The type and options panels' own apply handlers are then called with a null
		// event before saving.
		syncTree.setSelectionRow(syncTree.getRowCount()-1);
		syncType.applyButton_actionPerformed(null);
		syncOptions.applyButton_actionPerformed(null);
		com.cyvatec.Common.append("Created Sync: "+p.getProperty("name"));
		com.cyvatec.Common.doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());
		// For the first sync ever, one more refresh lets removeDeadNodes drop the placeholder and
		// reload the tree.
		if(PrefsMonitor.getSyncs().size()==1){
			try	{syncTreeRefresh();}catch(Exception ee){com.cyvatec.Common.debug(1, ee);}
		}
	}
	/**
	 * Double-clicking the tray icon toggles window visibility.
	 */
	public void iconLeftDoubleClicked(SysTrayMenuEvent e) {
		setVisible(!isVisible());
	}
	public void iconLeftClicked(SysTrayMenuEvent e) {
	}
	/**
	 * "exit" ends the process without the save or quit prompts; "about" shows name and version;
	 * any other command is echoed in a dialog.
	 */
	public void menuItemSelected(SysTrayMenuEvent e) {
		if(e.getActionCommand().equals("exit"))
		    System.exit(0);
		else if(e.getActionCommand().equals("about"))
		    JOptionPane.showMessageDialog(this, System.getProperty("appname", "CyvaTec")+" Version : "+version+version2);
		else
		    JOptionPane.showMessageDialog(this, e.getActionCommand());
	}
	/**
	 * Offers to save pending edits first, then asks for confirmation. A No answer leaves the
	 * window running, which is why DO_NOTHING_ON_CLOSE is set.
	 */
	public void doQuitGui(){
	    // are you sure you want to quit?
		checkAndSave(false);
		int input_value = JOptionPane.showConfirmDialog(null, 
			     "Are you sure you want to quit "+System.getProperty("appname", "CyvaTec")+"?", "Quit?", JOptionPane.YES_NO_OPTION);
		if(input_value==JOptionPane.YES_OPTION){
			com.cyvatec.Common.quitNowGui();
		}
	}
	/**
	 * Builds an AWT File menu. When Common.machine_is_x() is false, it has Preferences and Quit;
	 * otherwise it has Download update and Close, with preferences and quit coming from the
	 * handlers installed in the constructor.
	 */
	public void setupMenuBar(){
	    MenuBar mbar = new MenuBar();
	    Menu menu = new Menu(LOC.G("File"));
	    MenuItem item = null;
	    if(!com.cyvatec.Common.machine_is_x()){
		    item = new MenuItem(LOC.G("Preferences..."));
		    item.setShortcut(new MenuShortcut(KeyEvent.VK_COMMA));
		    item.addActionListener(new ActionListener(){
		    	public void actionPerformed(ActionEvent e){
		    		showPreferences();
		    	}
		    });
		    menu.add(item);
		    // A disabled "-" item serves as a divider line between the entries.
		    item = new MenuItem("-");
		    item.setEnabled(false);
		    menu.add(item);
		    item = new MenuItem(LOC.G("Quit..."));
		    item.setShortcut(new MenuShortcut(KeyEvent.VK_Q));
		    item.addActionListener(new ActionListener(){
		    	public void actionPerformed(ActionEvent e){
		    		// Quit goes through Common.doCommandNow as a "doQuitGui" "run" command rather
		    		// than calling doQuitGui directly.
		    		com.cyvatec.Common.doCommandNow("doQuitGui", "run", new Properties());
		    	}
		    });
		    menu.add(item);
		    menu.setEnabled(true);
	    }else{
		    item = new MenuItem(LOC.G("Download update..."));
		    item.setShortcut(new MenuShortcut(KeyEvent.VK_U));
		    item.addActionListener(new ActionListener(){
		    	public void actionPerformed(ActionEvent e){
		    		// true selects the jar download in checkForUpdate instead of the version
		    		// check.
		    		checkForUpdate(true);
		    	}
		    });
		    menu.add(item);
		    item = new MenuItem(LOC.G("Close"));
		    item.setShortcut(new MenuShortcut(KeyEvent.VK_W));
		    item.addActionListener(new ActionListener(){
		    	public void actionPerformed(ActionEvent e){
		    		// Close goes through the same quit confirmation as the window's close box.
		    		thisWindowClosing(null);
		    	}
		    });
		    menu.add(item);
	    }
	    mbar.add(menu);
	    setMenuBar(mbar);
	}
	/**
	 * The Preferences dialog is created once and kept in a static field. Later calls hide and
	 * reshow it to bring the same instance forward.
	 */
	public void showPreferences(){
		if(preferences == null)
			preferences = new Preferences(thisObj);
		else{
			preferences.setVisible(false);
			preferences.setVisible(true);
		}
	}
	/**
	 * Writes the tray DLL to the working directory and the icon into the prefs directory before
	 * building the tray menu. Both items report to this window's menuItemSelected.
	 */
	public void setupSysTray(){
		com.cyvatec.Common.writeFileFromJar("service/systray4j.dll", "./", false);
		com.cyvatec.Common.writeFileFromJar("service/icon.ico", com.cyvatec.Common.getPrefsDir(), true);
		
		SysTrayMenuIcon icon = new SysTrayMenuIcon(com.cyvatec.Common.getPrefsDir()+"icon");
		icon.addSysTrayMenuListener(this);
		
		SysTrayMenuItem itemExit = new SysTrayMenuItem("Exit", "exit");
		itemExit.addSysTrayMenuListener(this);
		
		SysTrayMenuItem itemAbout = new SysTrayMenuItem("About...", "about");
		itemAbout.addSysTrayMenuListener(this);
		
		SysTrayMenu menu = new SysTrayMenu(icon,System.getProperty("appname", "CyvaTec"));
		
		menu.addItem(itemExit);
		menu.addItem(itemAbout);
	}
	/**
	 * Enables or disables every editing control together. Hiding the panels keeps stale values
	 * from showing when nothing is selected.
	 */
	public void toggleSettings(boolean show){
		if(show==false){
			settingsTabs.setSelectedIndex(0);
			settingsTabs.setForeground(Color.GRAY);
		}else{
			settingsTabs.setForeground(Color.BLACK);
		}
		settingsTabs.setEnabled(show);
		sourceSettings.setVisible(show);
		destinationSettings.setVisible(show);
		syncOptions.setVisible(show);
		syncType.setVisible(show);
		syncSchedule.setVisible(show);
		runNowButton.setEnabled(show);
		runNowPreviewButton.setEnabled(show);
		duplicateButton.setEnabled(show);
		deleteButton.setEnabled(show);
		nameText.setEnabled(show);
		enabled_cb.setEnabled(show);
		if(show==true)
			syncNameLabel.setForeground(Color.black);
		else
			syncNameLabel.setForeground(Color.gray);
		applyButton.setEnabled(show);
		cancelButton.setEnabled(show);
	}
	/**
	 * With minimizeToSysTray on Windows, minimising hides the window instead. The state is reset
	 * to NORMAL so that a later setVisible(true) from the tray shows it restored.
	 */
	void this_windowIconified(WindowEvent e) {
		if(com.cyvatec.Common.machine_is_windows() && PrefsMonitor.getPrefs().getProperty("minimizeToSysTray", "false").equals("true")){
			setVisible(false);
			setState(Frame.NORMAL);
		}
	}
	public void thisWindowClosing(WindowEvent e) {
		doQuitGui();
	}
	/**
	 * Adds tree nodes for syncs that have none and removes nodes whose syncs are gone. When called
	 * off the event thread, it waits 100 ms and then reruns itself on the event thread, blocking
	 * until done. That wait is what paces the polling loop in startUpdateSyncs.
	 */
	public void syncTreeRefresh()
	throws Exception{
		boolean refreshTree = false;
		if(!SwingUtilities.isEventDispatchThread()){
			Thread.sleep(100);
			// the tree and its lists are changed on the event thread only
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run(){
					try	{syncTreeRefresh();}catch(Exception ee){com.cyvatec.Common.debug(1, ee);}
				}
			});
			return;
		}
		// Holds the tree's lock, as moveNode and resetTree do; Java monitors are reentrant, so
		// resetTree's nested call on the same thread does not block.
		synchronized(syncTree){
			DefaultTreeModel dtm = (DefaultTreeModel)syncTree.getModel();
			Vector syncIds = new Vector();
			for(int x=0;x<PrefsMonitor.getSyncs().size();x++){
				Properties p = (Properties)PrefsMonitor.getSyncs().elementAt(x);
				syncIds.addElement(p.getProperty("id", ""));
				// Only ungrouped syncs are attached to the root here; syncs with a group are
				// attached by updateGroups.
				if(p.getProperty("group", "").equals("")){
					// A sync without an id gets the current millisecond time. The 100 ms pause
					// keeps a second id-less sync in the same pass from receiving the same value.
					if(p.getProperty("id", "").equals("")){
						p.put("id", new Date().getTime()+"");
						Thread.sleep(100);
					}
					// A sync already in treeChildrenIds keeps its node; only new ids create nodes,
					// and each is recorded in both parallel vectors.
					if(treeChildrenIds.indexOf(p.getProperty("id", ""))<0){
						refreshTree = true;
						SyncNode sn = new SyncNode(p);
						DefaultMutableTreeNode node = new DefaultMutableTreeNode(sn);
						sn.setNode(node);
						((DefaultMutableTreeNode)dtm.getRoot()).add(node);
						treeChildrenIds.addElement(p.getProperty("id", ""));
						treeChildren.addElement(sn);
					}
				}
			}
			// Group children are attached before dead nodes are pruned, and the tree is reloaded
			// only if something was added or removed.
			updateGroups();
			if(removeDeadNodes((DefaultMutableTreeNode)dtm.getRoot(), syncIds) || refreshTree)
				refreshTree();
		}
	}
	/**
	 * Installs an empty model with a root node, then polls syncTreeRefresh for the life of the
	 * program. Each pass lasts at least the 100 ms pause inside it, and errors are logged without
	 * ending the loop.
	 */
	public void startUpdateSyncs(){
		class syncUpdater implements Runnable{
			public void run(){
				syncTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode(LOC.G("Synchronizations"))));
				while(true){
					try{
						syncTreeRefresh();
					}catch(Exception e){
						com.cyvatec.Common.debug(1, e);
					}
				}
			}
		}
		Thread t = new Thread(new syncUpdater());
		t.setName("Monitor Syncs");
		t.start();
	}
	/**
	 * Walks parent's children from last to first and returns true if anything was added or
	 * removed. Nodes whose sync id is missing from syncIds are removed from the model and from
	 * both parallel vectors. A parent with no children gets a placeholder, whose null sync marks
	 * it as empty.
	 */
	public boolean removeDeadNodes(DefaultMutableTreeNode parent, Vector syncIds){
		boolean result = false;
		DefaultTreeModel dtm = (DefaultTreeModel)syncTree.getModel();
		int childCount = parent.getChildCount();
		// childCount was read before the placeholder was added, so the loop below does not visit
		// it in this call.
		if(childCount==0){
			this.make_leaf_folder(parent);
			result = true;
		}
		for(int x=childCount-1;x>=0;x--){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt(x);
			Properties p = ((SyncNode)node.getUserObject()).getSync();
			// A placeholder is removed once a real node shares its parent. For example, a group
			// holding the placeholder and a new child has childCount 2, so the placeholder goes;
			// as the only child it stays.
			if(p==null && childCount>1){
				dtm.removeNodeFromParent(node);
				result = true;
			}else if(p!=null){
				if(syncIds.indexOf(p.getProperty("id", ""))<0){
					treeChildren.removeElementAt(treeChildrenIds.indexOf(p.getProperty("id", "")));
					treeChildrenIds.removeElementAt(treeChildrenIds.indexOf(p.getProperty("id", "")));
					dtm.removeNodeFromParent(node);
					result = true;
				}
				// Groups and any node with children are walked too, so an emptied group gets a
				// placeholder child and is still drawn with an expand handle.
				if(node.isLeaf() == false || p.getProperty("type", "").equals("group"))
					result = removeDeadNodes(node, syncIds) || result;
			}
		}
		return result;
	}
	/**
	 * Reloads the model while keeping the selection and the expanded state of top-level nodes.
	 * Expanded nodes are remembered by sync id and found again through treeChildrenIds after the
	 * reload, since DefaultTreeModel.reload collapses the tree.
	 */
	public void refreshTree(){
		TreePath tp = syncTree.getSelectionPath();
		DefaultTreeModel dtm = (DefaultTreeModel)syncTree.getModel();
		Vector expandedPaths = new Vector();
		DefaultMutableTreeNode node;
		TreePath temp;
		SyncNode sn;
		int childCount = ((DefaultMutableTreeNode)dtm.getRoot()).getChildCount();
		for(int x=childCount-1;x>=0;x--){
			node = (DefaultMutableTreeNode)((DefaultMutableTreeNode)dtm.getRoot()).getChildAt(x);
			sn = (SyncNode)node.getUserObject();
			if(syncTree.isCollapsed(new TreePath(node.getPath()))==false)
					expandedPaths.addElement(sn.getSync().getProperty("id", ""));
		}
		dtm.reload();
		syncTree.setSelectionPath(tp);
		String id;
		for(int x=0;x<expandedPaths.size();x++){
			id = expandedPaths.elementAt(x).toString();
			sn = (SyncNode)treeChildren.elementAt(treeChildrenIds.indexOf(id));
			temp = new TreePath(sn.getNode().getPath());
			syncTree.expandPath(temp);
		}
	}
	/**
	 * Copies the name field and Enabled box into currentSync, then compares it with lastSync. If
	 * they differ, it asks to save (or saves directly when silent) and copies the edits into the
	 * live object. Nothing happens while skipSave is set or when either copy is null.
	 */
	public void checkAndSave(boolean silent){
		if(skipSave)
			return;
		
		if(currentSync!=null){
			currentSync.put("name", nameText.getText());
			currentSync.put("enabled", enabled_cb.isSelected()+"");
		}
		boolean syncNotEquals = true;
		// Snapshot values are taken from the live object into the edited copy, so the comparison
		// and any save keep the live snapshots rather than those copied at selection. Any failure
		// here, such as a missing syncType, is only logged.
		if(lastSync!=null){
			try{
				Properties syncTypeReal = (Properties)lastSync.get("syncType");
				Properties syncTypeNew = (Properties)currentSync.get("syncType");
				if(syncTypeReal.get("sourceSnapshot")!=null){
					syncTypeNew.put("sourceSnapshot", syncTypeReal.get("sourceSnapshot"));
				}
				if(syncTypeReal.get("destinationSnapshot")!=null){
					syncTypeNew.put("destinationSnapshot", syncTypeReal.get("destinationSnapshot"));
				}
			}catch(Exception e){
				com.cyvatec.Common.debug(4, e);
			}
		}
		try{
			// The comparison runs in both argument orders and any difference either way counts; if
			// it throws, syncNotEquals stays true.
			syncNotEquals = com.cyvatec.Common.deepNotEquals(lastSync, currentSync)
			|| com.cyvatec.Common.deepNotEquals(currentSync, lastSync); 
		}catch(Exception e){
			com.cyvatec.Common.debug(4, e);
		}
		if(currentSync!=null && lastSync!=null && syncNotEquals){
			int input_value = JOptionPane.YES_OPTION;
			if(silent==false)
				input_value = JOptionPane.showConfirmDialog(null, 
					"Do you want to save changes?", "Save?", JOptionPane.YES_NO_OPTION);
			if(input_value==JOptionPane.YES_OPTION){
				updateSync(lastSync, currentSync);
				refreshTree();
			}
		}
	}
	/**
	 * A null event means a programmatic call, as from Apply, so pending edits are saved without
	 * asking. For a user selection change, edits to the previous sync are offered for saving
	 * before the new one loads.
	 */
	void syncTree_valueChanged(TreeSelectionEvent e) 
	{
		checkAndSave(e==null);
		TreePath tp = syncTree.getSelectionPath();
		DefaultTreeModel dtm = (DefaultTreeModel)syncTree.getModel();
		// Selecting the root or a placeholder node counts as no selection.
		if(tp!=null && (tp.getLastPathComponent()==dtm.getRoot() || ((SyncNode)((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject()).getSync()==null))
			tp = null;
		if(tp!=null){
			// The live object becomes lastSync and a Common.CLONE copy becomes currentSync. Every
			// panel is shown the copy, so edits stay out of the live sync until saved.
			currentSync = ((SyncNode)((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject()).getSync();
			lastSync = currentSync;
			Properties currentSyncCopy = (Properties)com.cyvatec.Common.CLONE(currentSync);
			currentSync = currentSyncCopy;
			sourceSettings.show("source", currentSync, PrefsMonitor.getSyncs(), status);
			sourceSettings.setVisible(true);
			destinationSettings.show("destination", currentSync, PrefsMonitor.getSyncs(), status);
			destinationSettings.setVisible(true);
			syncOptions.show("options", currentSync, PrefsMonitor.getSyncs(), status);
			syncOptions.setVisible(true);
			syncType.show("syncType", currentSync, PrefsMonitor.getSyncs(), status);
			syncType.setVisible(true);
			syncSchedule.show("syncSchedule", currentSync, PrefsMonitor.getSyncs(), status);
			syncSchedule.setVisible(true);
			nameText.setText(currentSync.getProperty("name",""));
			enabled_cb.setSelected(currentSync.getProperty("enabled","").equals("true"));
		}else
			currentSync = null;
		toggleSettings(tp!=null);
		// A group has only schedule settings: the Schedule tab is selected and the tab strip is
		// disabled and greyed.
		if(currentSync!=null && currentSync.getProperty("type","").equals("group")){
			settingsTabs.setSelectedComponent(syncSchedulePanel);
			settingsTabs.setEnabled(false);
			settingsTabs.setForeground(Color.GRAY);
		}
	}
	/**
	 * Rebuilds the Schedule Summary tab every 10 seconds on its own thread; an exception skips
	 * that pause, and the loop goes on.
	 */
	void setupScheduleSummaryMonitor(){
		class scheduleSummaryMonitor implements Runnable{
			public void run(){
				while(true){
					try{
						updateScheduleSummary();
						Thread.sleep(10000);
					}catch(Exception e){
						com.cyvatec.Common.debug(1, e);
					}
				}
			}
		}
		Thread t = new Thread(new scheduleSummaryMonitor());
		t.setName("scheduleSummaryMonitor");
		t.start();
	}
	/**
	 * Builds an HTML table with one row block per sync. A sync with schedules gets its name row,
	 * then one row per schedule; only the last schedule row carries the last-run span and the
	 * earliest next run. Each block ends with a rule row.
	 */
	void updateScheduleSummary(){
		String html = "<table><tr><th>Sync</th><th>Schedule</th><th>Last Run Start - End</th><th>Next Run</th></tr>";
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM/dd/yy HH:mm");
		for(int x=0;x<PrefsMonitor.getSyncs().size();x++){
			Properties p = (Properties)PrefsMonitor.getSyncs().elementAt(x);
			html += "<tr>";
			html += "<td>"+p.getProperty("name")+"</td>";
			Properties syncSchedule = (Properties)p.get("syncSchedule");
			Vector schedules = null;
			if(syncSchedule!=null)
				schedules = (Vector)syncSchedule.get("schedules");
			// With no schedules the row shows an empty schedule cell, the last run and an empty
			// next-run cell. A time of 0 or a missing value prints as blank, so a sync that never
			// ran shows " - ".
			if(schedules==null || schedules.size()==0){
				html += "<td></td>";
				long start = Long.parseLong(p.getProperty("lastRunStart", "0"));
				long end = Long.parseLong(p.getProperty("lastRunEnd", "0"));
				String startStr = (start==0)? "": sdf.format(new Date(start));
				String endStr = (end==0)? "": sdf.format(new Date(end));
				html += "<td>"+startStr+" - "+endStr+"</td>";
				html += "<td></td>";
			}else{
				// Date(0) marks that no next run was found yet. For next-run dates of 9:00 and
				// 8:00, 9:00 is taken first and 8:00 replaces it; if every date is null, the cell
				// reads "Not Scheduled".
				Date earliestDate = new Date(0);
				for(int xx=0;xx<schedules.size();xx++){
					Properties schedule = (Properties)schedules.elementAt(xx);
					Date date = com.cyvatec.Common.getNextRunDate(schedule, p);
					if(date!=null && (earliestDate.getTime()==0 || date.getTime() < earliestDate.getTime())){
						earliestDate = date;
					}
					// Every schedule closes the current row and opens a new one whose first cell
					// is empty. With two schedules, the name row holds one cell and the two
					// schedule rows follow it.
					html += "</tr>";
					html += "<tr>";
					html += "<td></td>";
					html += "<td>"+schedule.getProperty("scheduleName")+"</td>";
					if(xx==schedules.size()-1){
						long start = Long.parseLong(p.getProperty("lastRunStart", "0"));
						long end = Long.parseLong(p.getProperty("lastRunEnd", "0"));
						String startStr = (start==0)? "": sdf.format(new Date(start));
						String endStr = (end==0)? "": sdf.format(new Date(end));
						html += "<td>"+startStr+" - "+endStr+"</td>";
						if(earliestDate.getTime()==0)
							html += "<td>Not Scheduled</td>";
						else
							html += "<td>"+sdf.format(earliestDate)+"</td>";
					}else{
						html += "<td></td><td></td>";
					}
				}
			}
			html += "</tr>";
			html += "<tr><td colspan='4'><hr></td></tr>";
		}
		html = "<html><body>"+html+"</body></html>";
		scheduleSummaryLabel.setText(html);
	}
	/**
	 * Adds a group entry the same way newButton adds a sync. The tree is refreshed directly before
	 * the last row is selected, so the new node exists when selection fires.
	 */
	void groupButton_actionPerformed(ActionEvent e) {
		Properties p = new Properties();
		p.put("id", new Date().getTime()+"");
		p.put("name", "New Group");
		p.put("type", "group");
		p.put("enabled", "true");
		if(PrefsMonitor.getSyncs().size()==0){
			DefaultTreeModel dtm = (DefaultTreeModel)syncTree.getModel();
			((DefaultMutableTreeNode)dtm.getRoot()).removeAllChildren();
		}
		PrefsMonitor.getSyncs().addElement(p);
		try	{syncTreeRefresh();}catch(Exception ee){com.cyvatec.Common.debug(1, ee);}
		syncTree.setSelectionRow(syncTree.getRowCount()-1);
		com.cyvatec.Common.append("Created Group: "+p.getProperty("name"));
		com.cyvatec.Common.doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());
		if(PrefsMonitor.getSyncs().size()==1){
			try	{syncTreeRefresh();}catch(Exception ee){com.cyvatec.Common.debug(1, ee);}
		}
	}
	/**
	 * Moves the selected node one place down among its siblings; moveNode refreshes and saves.
	 */
	void downbutton_actionPerformed(ActionEvent e) {
		TreePath tp = syncTree.getSelectionPath();
		if(tp!=null){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
			moveNode(1, node);
		}
	}
	void upButton_actionPerformed(ActionEvent e) {
		TreePath tp = syncTree.getSelectionPath();
		if(tp!=null){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
			moveNode(-1, node);
		}
		refreshTree();
	}
	/**
	 * Moves node by direction (-1 up, +1 down) within its parent if the target index stays inside
	 * 0..childCount-1. The sync at its position in the syncs vector swaps with the sync whose id
	 * sits next to it in treeChildrenIds, and both parallel vectors swap the same pair. The tree
	 * is refreshed and settings saved even when no move was possible.
	 */
	public void moveNode(int direction, DefaultMutableTreeNode node){
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
		if(parent.getIndex(node)+direction<parent.getChildCount() && parent.getIndex(node)+direction>=0){
			// DefaultMutableTreeNode.insert first detaches the node from its parent, so inserting
			// at the shifted index moves it: a node at index 1 of 3 with direction +1 ends at
			// index 2.
			parent.insert(node, parent.getIndex(node)+direction);
			SyncNode sn = (SyncNode)node.getUserObject();
			int i = treeChildrenIds.indexOf(sn.getSync().getProperty("id", ""));
			int fromIndex = 0;
			int toIndex = 0;
			String id1 = treeChildrenIds.elementAt(i).toString();
			String id2 = treeChildrenIds.elementAt(i+direction).toString();
			Properties p = null;
			for(int x=0;x<PrefsMonitor.getSyncs().size();x++){
				p = (Properties)PrefsMonitor.getSyncs().elementAt(x);
				if(p.getProperty("id", "").equals(id1))
					fromIndex = x;
				if(p.getProperty("id", "").equals(id2))
					toIndex = x;
			}
			// fromIndex and toIndex stay 0 when no sync has the matching id.
			Object o = PrefsMonitor.getSyncs().elementAt(toIndex);
			PrefsMonitor.getSyncs().setElementAt(PrefsMonitor.getSyncs().elementAt(fromIndex), toIndex);
			PrefsMonitor.getSyncs().setElementAt(o, fromIndex);
			synchronized(syncTree){
				o = treeChildrenIds.elementAt(i+direction);
				treeChildrenIds.setElementAt(treeChildrenIds.elementAt(i), i+direction);
				treeChildrenIds.setElementAt(o, i);
				o = treeChildren.elementAt(i+direction);
				treeChildren.setElementAt(treeChildren.elementAt(i), i+direction);
				treeChildren.setElementAt(o, i);
			}
		}
		refreshTree();
		com.cyvatec.Common.doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());
	}
	
	/**
	 * Adds a child holding a SyncNode with a null sync; removeDeadNodes and syncTree_valueChanged
	 * treat such a node as an empty placeholder.
	 */
	public void make_leaf_folder(Object node) {
		((DefaultMutableTreeNode)node).add(new DefaultMutableTreeNode(new SyncNode(null)));
	}
	/**
	 * Rebuilds the tree from scratch on a new model, then restores the expanded state of top-level
	 * nodes and the selection by sync id. When nothing is selected, lastSync's id is used, so
	 * after a duplicate or delete the tree returns to the last sync edited if it still exists.
	 */
	public void resetTree(){
		synchronized(syncTree){
			Vector expandedPaths = new Vector();
			DefaultTreeModel dtm = (DefaultTreeModel)syncTree.getModel();
			int childCount = ((DefaultMutableTreeNode)dtm.getRoot()).getChildCount();
			String selId = null;
			if(syncTree.getSelectionPath()!=null){
				DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)syncTree.getSelectionPath().getLastPathComponent();
				if((selNode == syncTree.getModel().getRoot())==false)
					selId = ((SyncNode)selNode.getUserObject()).getSync().getProperty("id", "");
			}else if(lastSync!=null)
				selId = lastSync.getProperty("id", "");
			DefaultMutableTreeNode node;
			TreePath temp;
			SyncNode sn;
			for(int x=childCount-1;x>=0;x--){
				node = (DefaultMutableTreeNode)((DefaultMutableTreeNode)dtm.getRoot()).getChildAt(x);
				sn = (SyncNode)node.getUserObject();
				if(syncTree.isCollapsed(new TreePath(node.getPath()))==false)
					expandedPaths.addElement(sn.getSync().getProperty("id", ""));
			}
			// Both parallel vectors are emptied before the new model is set, so syncTreeRefresh
			// re-adds every sync as new.
			treeChildren.clear();
			treeChildrenIds.clear();
			dtm = new DefaultTreeModel(new DefaultMutableTreeNode(LOC.G("Synchronizations")));
			syncTree.setModel(dtm);
			try	{syncTreeRefresh();}catch(Exception e){com.cyvatec.Common.debug(1, e);}
			dtm.reload();
			String id;
			int i = 0;
			for(int x=expandedPaths.size()-1;x>=0;x--){
				id = expandedPaths.elementAt(x).toString();
				i = treeChildrenIds.indexOf(id);
				if(i>=0){
					sn = (SyncNode)treeChildren.elementAt(i);
					temp = new TreePath(sn.getNode().getPath());
					syncTree.expandPath(temp);
				}
			}
			if(selId!=null){
				i = treeChildrenIds.indexOf(selId);
				if(i>=0){
					sn = (SyncNode)treeChildren.elementAt(i);
					temp = new TreePath(sn.getNode().getPath());
					syncTree.setSelectionPath(temp);
				}
			}
		}
	}
	/**
	 * Attaches each grouped sync under the top-level node of its group id. Lookup covers root
	 * children only, so groups nest one level deep. A sync whose group id matches no top-level
	 * node has its group cleared, and the next syncTreeRefresh pass attaches it to the root.
	 */
	public void updateGroups(){
		Properties idNodeLookup = new Properties();
		DefaultTreeModel dtm = (DefaultTreeModel)syncTree.getModel();
		DefaultMutableTreeNode node;
		int childCount = ((DefaultMutableTreeNode)dtm.getRoot()).getChildCount();
		for(int x=childCount-1;x>=0;x--){
			node = (DefaultMutableTreeNode)((DefaultMutableTreeNode)dtm.getRoot()).getChildAt(x);
			Properties p = ((SyncNode)node.getUserObject()).getSync();
			// The Properties object serves here as an id-to-node map; placeholders, with null
			// syncs, are left out.
			if(p!=null) idNodeLookup.put(p.getProperty("id"), node);
		}
		boolean refreshTree = false;
		for(int x=0;x<PrefsMonitor.getSyncs().size();x++){
			Properties p = (Properties)PrefsMonitor.getSyncs().elementAt(x);
			if(p.getProperty("group", "").equals("")==false){
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode)idNodeLookup.get(p.getProperty("group"));
				if(parent == null){
					p.put("group", "");
				}else{
					if(treeChildrenIds.indexOf(p.getProperty("id", ""))<0){
						SyncNode sn = new SyncNode(p);
						DefaultMutableTreeNode addedNode = new DefaultMutableTreeNode(sn);
						sn.setNode(addedNode);
						parent.add(addedNode);
						treeChildrenIds.addElement(p.getProperty("id", ""));
						treeChildren.addElement(sn);
						refreshTree = true;
					}
				}
			}
		}
		// The tree is reloaded and settings saved only when a node was added; clearing an unknown
		// group alone does not trigger a save here.
		if(refreshTree){
			refreshTree();
			com.cyvatec.Common.doCommandNow("saveSettings", "send", PrefsMonitor.getPrefs());
		}
	}
	/**
	 * Appends one trimmed line and returns the caller's updated line count. Past 5000 lines the
	 * first fifth of the text is dropped, cutting forward to the next "\r" so no partial line
	 * remains, and the count becomes the number of remaining lines. For 100000 characters, the cut
	 * starts at 20000.
	 */
	public long logToWindow(String txt, long lines){
		logText.append(txt.trim()+"\r\n");
		// Post-increment: the test uses the count from before this line, and the increment holds
		// only when no trimming happens.
		if(lines++>5000){
			txt = logText.getText().substring((int)(logText.getText().length()*.20));
			txt = txt.substring(txt.indexOf("\r"));
			logText.setText(txt.trim()+"\r\n");
			lines = txt.split("\r").length;
		}
		// With auto-scroll on, both the caret and the scroll bar are moved to the end; a failure
		// to place the caret is ignored.
		if(autoScroll_cb.isSelected()){
			Thread.yield();
			try{
				logText.setCaretPosition(logText.getText().length()-1);
			}catch(Exception e){}
			logPane.getVerticalScrollBar().setValue(logPane.getVerticalScrollBar().getMaximum());
			logPane.validate();
		}
		return lines;
	}
	/**
	 * A normal run also switches to the Monitor tab; the preview run leaves the current tab.
	 */
	void runNowButton_actionPerformed(ActionEvent e) {
		runSyncNow(false);
		mainTabs.setSelectedComponent(monitorPanel);
	}
	void runNowPreviewButton_actionPerformed(ActionEvent e) {
		runSyncNow(true);
	}
	
	/**
	 * Sends one "runSyncGui" command per selected path, with forcePreview as the text "true" or
	 * "false". The node's live Properties are sent, so edits not yet saved are not part of the
	 * run.
	 */
	public void runSyncNow(boolean forcePreview){
		TreePath[] tp = syncTree.getSelectionPaths();
		if(tp!=null){
			for(int x=0;x<tp.length;x++){
				Properties p = ((SyncNode)((DefaultMutableTreeNode)tp[x].getLastPathComponent()).getUserObject()).getSync();
				Properties pp = new Properties();
				pp.put("forcePreview", forcePreview+"");
				pp.put("sync", p);
				com.cyvatec.Common.doCommandNow("runSyncGui", "send", pp);
			}
		}
	}
	/**
	 * Exchanges the source and destination settings in the edited copy and redraws both panels.
	 * The swap reaches the live sync only through Apply or checkAndSave. currentSync must be
	 * non-null.
	 */
	public void doSwap(){
		Object o = currentSync.get("source");
		currentSync.put("source", currentSync.get("destination"));
		currentSync.put("destination", o);
		sourceSettings.show("source", currentSync, PrefsMonitor.getSyncs(), status);
		sourceSettings.setVisible(true);
		destinationSettings.show("destination", currentSync, PrefsMonitor.getSyncs(), status);
		destinationSettings.setVisible(true);
	}
	
	/**
	 * Downloads either the jar update (getUpdate true) or websiteUrl's version.html on a
	 * background thread. The whole response is read into memory, and errors are logged with
	 * "Unable to check for update.".
	 */
	public void checkForUpdate(final boolean getUpdate){
		class updateChecker implements Runnable{
			String url = null;
			public updateChecker(String url){
				this.url = url;
			}
			public void run(){
				InputStream in = null;
				try{
					URLConnection urlc = new URL(url).openConnection();
					in = (InputStream)urlc.getContent();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte b[] = new byte[32768];
					int bytesRead = 0;
					// read returns -1 at end of stream, which ends the loop after the last chunk
					// is written.
					while(bytesRead>=0){
						bytesRead = in.read(b);
						if(bytesRead>=0)
							baos.write(b, 0, bytesRead);
					}
					in.close();
					// The page's first line, up to "\r", is the server version; the rest from the
					// first "<" is HTML. For "1.9\r\n<p>New</p>", serverVersion is "1.9", which
					// differs from "1.8", so the user is told and shown the HTML. The HTML is
					// logged in either case.
					if(url.endsWith(".html")){
						String html = new String(baos.toByteArray());
						String serverVersion = html.substring(0, html.indexOf("\r")).trim();
						html = html.substring(html.indexOf("<")).trim();
						if(serverVersion.equals(version)==false){
							com.cyvatec.Common.append(System.getProperty("appname", "CyvaTec")+" is out of date.  "+serverVersion+" is available for download from "+websiteUrl+".");
							JOptionPane.showMessageDialog(null, html, System.getProperty("appname", "CyvaTec")+" Update Available", JOptionPane.INFORMATION_MESSAGE);
						}
						com.cyvatec.Common.append(html);
					}else if(url.endsWith(".jar")){
						File fnew = new File(System.getProperty("appname", "CyvaTec")+"_new.jar");
						fnew.delete();
						FileOutputStream fos = new FileOutputStream(fnew);
						fos.write(baos.toByteArray());
						fos.close();
						JOptionPane.showMessageDialog(null, "Update downloaded, "+System.getProperty("appname", "CyvaTec")+" will now restart.", System.getProperty("appname", "CyvaTec")+" Downloaded", JOptionPane.INFORMATION_MESSAGE);
						new File(System.getProperty("appname", "CyvaTec")+"_"+version+".jar").delete();
						if(new File(System.getProperty("appname", "CyvaTec")+".jar").renameTo(new File(System.getProperty("appname", "CyvaTec")+"_"+version+".jar"))){
							fnew.renameTo(new File(System.getProperty("appname", "CyvaTec")+".jar"));
						}
					}
				}catch(Exception e){
					com.cyvatec.Common.debug(1, e);
					com.cyvatec.Common.append("Unable to check for update.");
					try{
						if(in!=null)
							in.close();
					}catch(Exception ee){}
				}
			}
		}
		if(getUpdate){
			// A menu request downloads the jar from the fixed update address without checking the
			// version first.
			Thread t = new Thread(new updateChecker("https://www.updates.example/"+System.getProperty("appname", "CyvaTec")+"Update/EarlyAccess/"+System.getProperty("appname", "CyvaTec")+".jar"));
			t.setName("Downloading "+System.getProperty("appname", "CyvaTec")+".jar update...");
			t.start();
		}else{
			// The automatic start-up check runs only while the checkForUpdates pref is "true", its
			// default.
			if(PrefsMonitor.getPrefs().getProperty("checkForUpdates", "true").equals("true")){
				Thread t = new Thread(new updateChecker(websiteUrl+"version.html"));
				t.setName("Checking for "+System.getProperty("appname", "CyvaTec")+" update...");
				t.start();
			}
		}
	}
}
