/*
 * Builds a tabbed Swing panel for editing one group of sync options, and writes each change
 * straight back into a Properties map. show picks, or creates, the nested Properties stored under
 * the given type key in the outer sync map. It copies that map's values into the controls with
 * noSaves raised, then lowers the flag. From then on most listeners funnel into
 * applyButton_actionPerformed, which rewrites that nested map from the current control state.
 * Filter rules live in the patternMatching Vector, kept index-aligned with the names in
 * patternsList and edited through refreshPattern and setPattern under the ignoreChanges guard. The
 * encryption controls lock once a key is present.
 */
package com.cyvatec.gui;

import com.cyvatec.Common;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A FlowLayout holds a single JTabbedPane, and each tab is a JPanel with a null layout, so every
 * child is placed only by its setBounds rectangle; moving or resizing a control means editing
 * those coordinates.
 */
public class SyncOptions extends JPanel {
	
	/**
	 * Outer settings map handed to show, holding one nested Properties per type key;
	 * cancelButton_actionPerformed passes it back to show unchanged.
	 */
	Properties sync=null;
	/**
	 * The nested Properties for the current type, which every apply writes into; it is null until
	 * show has run.
	 */
	Properties saver=null;
	/**
	 * syncs and status are stored by show only so cancelButton_actionPerformed can pass the same
	 * arguments back; no other method here reads them.
	 */
	Vector syncs=null;
	Properties status=null;
	/**
	 * Key under which the current options sit inside sync; show uses it to fetch or create the
	 * nested map.
	 */
	String type=null;

	/**
	 * While true, applyButton_actionPerformed returns at once. It is raised for construction and
	 * for all of show, so listeners fired by programmatic changes, such as setSelectedIndex on a
	 * combo, neither reach the null saver nor save half-loaded values.
	 */
	boolean noSaves=false;
	
	/**
	 * One Properties per filter rule, with keys name, type, action, part and either simplePattern
	 * or regexPattern. Element x corresponds to row x of patternsList, so every add, remove or
	 * swap must change both at the same index.
	 */
	Vector patternMatching=null;
	
	/**
	 * Raised by refreshPattern while it fills the detail controls from a rule, so setPattern does
	 * nothing during that load.
	 */
	boolean ignoreChanges=false;
	private JComboBox threadsCombo = new JComboBox();
	private JLabel jLabel1 = new JLabel();
	private JCheckBox zipUpload_cb = new JCheckBox();
	private JLabel jLabel2 = new JLabel();
	private JTextField zipFileNameFormatText = new JTextField();
	private JComboBox zipCompressionLevelCombo = new JComboBox();
	private JLabel jLabel3 = new JLabel();
	private JTextField depthText = new JTextField();
	private JLabel jLabel4 = new JLabel();
	private JSlider speedSlider = new JSlider();
	private JLabel jLabel5 = new JLabel();
	private JLabel jLabel6 = new JLabel();
	private JTextField maxBandwidthText = new JTextField();
	private JLabel jLabel7 = new JLabel();
	private JLabel jLabel8 = new JLabel();
	private JLabel jLabel9 = new JLabel();
	private JCheckBox preview_cb = new JCheckBox();
	private JTextField previewDateFormatText = new JTextField();
	private JLabel jLabel10 = new JLabel();
	private JCheckBox ignoreDatesDeletions_cb = new JCheckBox();
	private JCheckBox deleteOriginal = new JCheckBox();
	private JPanel previewPanel = new JPanel();
	private ButtonGroup compareMethodRadioGroup = new ButtonGroup();
	private JRadioButton compareMethodModified = new JRadioButton();
	private JRadioButton compareMethodSize = new JRadioButton();
	private JCheckBox compareMethodMd5 = new JCheckBox();
	private JCheckBox compareMethodMd5Remote = new JCheckBox();
	private JTabbedPane optionsTabs = new JTabbedPane();
	private JPanel archivalPanel = new JPanel();
	private JPanel performancePanel = new JPanel();
	private JPanel comparisonPanel = new JPanel();
	private JPanel filtersPanel = new JPanel();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JLabel jLabel11 = new JLabel();
	private JList patternsList = new JList();
	private JButton addPatternButton = new JButton();
	private JButton removePatternButton = new JButton();
	private JButton moveUpPatternButton = new JButton();
	private JButton moveDownPatternButton = new JButton();
	private ButtonGroup filterTypeRadioGroup = new ButtonGroup();
	private JRadioButton patternTypeFileRadio = new JRadioButton();
	private JRadioButton patternTypeFolderRadio = new JRadioButton();
	private ButtonGroup includeExcludeRadioGroup = new ButtonGroup();
	private JRadioButton patternActionExcludeRadio = new JRadioButton();
	private JRadioButton patternActionIncludeRadio = new JRadioButton();
	private ButtonGroup filterPartRadioGroup = new ButtonGroup();
	private JRadioButton patternPartPathRadio = new JRadioButton();
	private JRadioButton patternPartNameRadio = new JRadioButton();
	private JTextField patternCriteriaText = new JTextField();
	private JCheckBox patternRegExCheckbox = new JCheckBox();
	private JLabel jLabel12 = new JLabel();
	private JLabel jLabel13 = new JLabel();
	private JLabel jLabel14 = new JLabel();
	private JLabel jLabel15 = new JLabel();
	private JPanel patternDetailsPanel = new JPanel();
	private FlowLayout flowLayout1 = new FlowLayout();
	private JCheckBox deleteOriginalFolder = new JCheckBox();
	private JCheckBox cacheLastSource = new JCheckBox();
	private JCheckBox includeFolders = new JCheckBox();
	private JTextField timezoneOffset = new JTextField();
	private JLabel jLabel16 = new JLabel();
	private JCheckBox updateSizeDates = new JCheckBox();
	private JPanel scriptsPanel = new JPanel();
	private JLabel jLabel17 = new JLabel();
	private JTextField preScript = new JTextField();
	private JTextField postScript = new JTextField();
	private JLabel jLabel18 = new JLabel();
	private JLabel jLabel19 = new JLabel();
	private JCheckBox fileEncrypt_cb = new JCheckBox();
	private JLabel encryptionKeyLabel = new JLabel();
	private JLabel jLabel48 = new JLabel();
	private JButton generateFileEncryptionKey_button = new JButton();
	private JButton setFileEncryptionKey_button = new JButton();
	private JTextField fileEncryptionKey = new JTextField();
	private JCheckBox fileDecrypt_cb = new JCheckBox();
	private JCheckBox zipstreaming = new JCheckBox();
	private JPanel zipExtraOptionsPanel = new JPanel();
	private JPasswordField fileEncryptionKeyP = new JPasswordField();
	/**
	 * Hidden in jbInit, yet show and applyButton_actionPerformed still load and save its state
	 * under syncFileContents.
	 */
	JCheckBox syncFileContents = new JCheckBox("Sync File Contents (Experimental)");
	private JTextField moveSourceFilePath;
	/**
	 * Its state is saved as moveSourceFiles, and the target text beside it as moveSourceFilePath.
	 */
	JCheckBox moveSourceFiles=new JCheckBox("Move source files to here after completion:");
	private JTextField maxDeleteCount;
	private final JCheckBox stableVerify = new JCheckBox();
	private JTextField stableDelay;
	JCheckBox stableIgnore = new JCheckBox();
	
	
	/**
	 * Builds the controls with noSaves raised, because filling the combos fires their action
	 * listeners while saver is still null. An exception from jbInit is printed and the panel is
	 * left as far as it got. show must run before the panel takes user edits, since only show sets
	 * saver.
	 */
	public SyncOptions() {
		noSaves=true;
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		noSaves=false;
	}

	/**
	 * Creates, positions and wires every control, then fills the combos and places the panels on
	 * tabs. Most listeners only call applyButton_actionPerformed, so a change in any field saves
	 * the whole option set. The filter detail controls call setPattern instead, and list selection
	 * calls refreshPattern.
	 */
	private void jbInit() throws Exception
	{
		// FlowLayout lets the tab pane keep its 620x440 preferred size. The inner panels get null
		// layouts further down.
		this.setLayout(flowLayout1);
		this.setSize(new Dimension(940, 745));
		threadsCombo.setBounds(new Rectangle(171, 11, 84, 27));
		// This fires for programmatic selections as well, including those in show and
		// zipUpload_cb_actionPerformed, and each one ends in an apply unless noSaves is set.
		threadsCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				threadsCombo_actionPerformed(e);
			}
		});
		jLabel1.setText("File Transfer Threads:");
		jLabel1.setBounds(new Rectangle(12, 16, 162, 16));
		zipUpload_cb.setOpaque(false);
		zipUpload_cb.setText("Zip Entire Synchronization");
		zipUpload_cb.setBounds(new Rectangle(18, 22, 220, 22));
		zipUpload_cb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zipUpload_cb_actionPerformed(e);
			}
		});
		jLabel2.setText("Zip File Name Format:");
		jLabel2.setBounds(new Rectangle(7, 7, 161, 16));
		// The default name is the appname system property, or CyvaTec when it is unset, plus a
		// fixed suffix. show replaces it with the stored zipFileNameFormat, or rebuilds the same
		// default when that key is missing.
		zipFileNameFormatText.setText(System.getProperty("appname","CyvaTec")+"_%MMddyyHHmmss%.zip");
		zipFileNameFormatText.setBounds(new Rectangle(166, 4, 269, 22));
		zipFileNameFormatText.addKeyListener(new ZipFileNameFormatKeyAdapter(this));
		zipCompressionLevelCombo.setOpaque(false);
		zipCompressionLevelCombo.setBounds(new Rectangle(166, 27, 174, 27));
		zipCompressionLevelCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zipCompressionLevelCombo_actionPerformed(e);
			}
		});
		jLabel3.setBounds(new Rectangle(7, 30, 161, 16));
		jLabel3.setText("Compression Level:");
		// 999 matches the fallback show uses when depth is missing.
		depthText.setText("999");
		depthText.setBounds(new Rectangle(281, 36, 53, 22));
		depthText.addKeyListener(new DepthTextKeyAdapter(this));
		jLabel4.setText("Maximum folder depth to scan / sync:");
		jLabel4.setBounds(new Rectangle(12, 39, 270, 16));
		// The range is 0 to 1000, using the JSlider default minimum. The (high) label sits left of
		// the slider and (low) to its right, so smaller values are labelled as higher priority.
		// Only a mouse listener is attached, so slider changes made without the mouse fire no
		// listener in this class.
		speedSlider.setMaximum(1000);
		speedSlider.setBounds(new Rectangle(145, 60, 145, 22));
		speedSlider.addMouseListener(new SpeedSliderMouseAdapter(this));
		jLabel5.setBounds(new Rectangle(12, 63, 99, 16));
		jLabel5.setText("CPU Priority:");
		jLabel6.setText("Bandwidth:");
		jLabel6.setBounds(new Rectangle(12, 85, 99, 16));
		maxBandwidthText.setToolTipText("");
		// Zero means no limit, per the label beside it; the text is stored unparsed under
		// maxBandwidth.
		maxBandwidthText.setText("0");
		maxBandwidthText.setBounds(new Rectangle(117, 86, 78, 22));
		maxBandwidthText.addKeyListener(new MaxBandwidthTextKeyAdapter(this));
		jLabel7.setBounds(new Rectangle(200, 87, 152, 16));
		jLabel7.setText("K/sec (0 = no limit)");
		jLabel8.setText("(low)");
		jLabel8.setBounds(new Rectangle(292, 63, 36, 16));
		jLabel9.setHorizontalAlignment(SwingConstants.TRAILING);
		jLabel9.setText("(high)");
		jLabel9.setBounds(new Rectangle(96, 63, 47, 16));
		preview_cb.setOpaque(false);
		preview_cb.setText("Always Show Preview Before Running");
		preview_cb.setBounds(new Rectangle(7, 38, 278, 22));
		preview_cb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				preview_cb_actionPerformed(e);
			}
		});
		// Same default that show falls back to for previewDateFormat.
		previewDateFormatText.setText("MM/dd/yy hh:mm:ss aa");
		previewDateFormatText.setBounds(new Rectangle(220, 10, 172, 22));
		previewDateFormatText.addKeyListener(new PreviewDateFormatTextKeyAdapter(this));
		jLabel10.setText("Date Format to use in preview:");
		jLabel10.setBounds(new Rectangle(9, 12, 210, 16));
		previewPanel.setLayout(null);
		compareMethodModified.setOpaque(false);
		compareMethodModified.setText("Compare Modified");
		// Shares compareMethodRadioGroup with compareMethodSize, so the user can have at most one
		// of the two selected.
		compareMethodModified.setBounds(new Rectangle(-1, 8, 163, 22));
		compareMethodModified.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				compareMethodModified_actionPerformed(e);
			}
		});
		compareMethodMd5.setOpaque(false);
		compareMethodMd5.setText("Compare MD5 If Sizes Are The Same");
		compareMethodMd5.setBounds(new Rectangle(21, 62, 297, 22));
		compareMethodMd5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				compareMethodMd5_actionPerformed(e);
			}
		});
		// Placed indented under compareMethodMd5. Both MD5 options are independent checkboxes
		// outside the radio group and are saved under their own keys.
		compareMethodMd5Remote.setBounds(new Rectangle(38, 87, 217, 22));
		compareMethodMd5Remote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				compareMethodMd5Remote_actionPerformed(e);
			}
		});
		compareMethodMd5Remote.setText("Do MD5 On Non Local Files");
		compareMethodMd5Remote.setOpaque(false);
		// Null layouts on all tab panels: the Rectangle passed to each child's setBounds is its
		// final position.
		archivalPanel.setLayout(null);
		performancePanel.setLayout(null);
		comparisonPanel.setLayout(null);
		filtersPanel.setLayout(null);
		jScrollPane1.setBounds(new Rectangle(8, 37, 461, 153));
		jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel11.setText("Filters to Apply");
		jLabel11.setBounds(new Rectangle(10, 12, 459, 16));
		addPatternButton.setBounds(new Rectangle(480, 43, 109, 35));
		addPatternButton.setText("Add");
		addPatternButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addPatternButton_actionPerformed(e);
			}
		});
		removePatternButton.setText("Remove");
		removePatternButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removePatternButton_actionPerformed(e);
			}
		});
		removePatternButton.setBounds(new Rectangle(480, 80, 109, 35));
		moveUpPatternButton.setBounds(new Rectangle(480, 117, 109, 35));
		moveUpPatternButton.setText("Move Up");
		moveUpPatternButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveUpPatternButton_actionPerformed(e);
			}
		});
		moveDownPatternButton.setText("Move Down");
		moveDownPatternButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveDownPatternButton_actionPerformed(e);
			}
		});
		moveDownPatternButton.setBounds(new Rectangle(480, 155, 109, 35));
		patternTypeFileRadio.setOpaque(false);
		patternTypeFileRadio.setText("Files");
		patternTypeFileRadio.setBounds(new Rectangle(172, 7, 81, 22));
		patternTypeFileRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				patternTypeFileRadio_actionPerformed(e);
			}
		});
		patternTypeFolderRadio.setOpaque(false);
		patternTypeFolderRadio.setText("Folders");
		patternTypeFolderRadio.setBounds(new Rectangle(304, 7, 114, 22));
		patternTypeFolderRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				patternTypeFolderRadio_actionPerformed(e);
			}
		});
		patternActionExcludeRadio.setBounds(new Rectangle(304, 37, 114, 22));
		patternActionExcludeRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				patternActionExcludeRadio_actionPerformed(e);
			}
		});
		patternActionExcludeRadio.setText("Exclude");
		patternActionExcludeRadio.setOpaque(false);
		patternActionIncludeRadio.setBounds(new Rectangle(172, 37, 81, 22));
		patternActionIncludeRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				patternActionIncludeRadio_actionPerformed(e);
			}
		});
		patternActionIncludeRadio.setText("Include");
		patternActionIncludeRadio.setOpaque(false);
		patternPartPathRadio.setOpaque(false);
		patternPartPathRadio.setText("Item's Path");
		patternPartPathRadio.setBounds(new Rectangle(172, 68, 118, 22));
		patternPartPathRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				patternPartPathRadio_actionPerformed(e);
			}
		});
		patternPartNameRadio.setOpaque(false);
		patternPartNameRadio.setText("Item's Name");
		patternPartNameRadio.setBounds(new Rectangle(304, 68, 114, 22));
		patternPartNameRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				patternPartNameRadio_actionPerformed(e);
			}
		});
		patternCriteriaText.setToolTipText("Wildcards (*) and single character wildcards (?) OK.  Ex : '*.zip' = all zip files, or '*.???' = all files with a 3 letter extension.");
		patternCriteriaText.setBounds(new Rectangle(78, 108, 397, 22));
		// The criteria field has no dedicated listener here apart from this key adapter.
		// setPattern reads its text together with the RegEx checkbox to decide which pattern key
		// to store.
		patternCriteriaText.addKeyListener(new PatternCriteriaTextKeyAdapter(this));
		patternRegExCheckbox.setOpaque(false);
		patternRegExCheckbox.setText("RegEx");
		patternRegExCheckbox.setBounds(new Rectangle(481, 108, 96, 22));
		patternRegExCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				patternRegExCheckbox_actionPerformed(e);
			}
		});
		jLabel12.setText("Filter what items?");
		jLabel12.setBounds(new Rectangle(13, 11, 135, 16));
		jLabel13.setBounds(new Rectangle(13, 42, 135, 16));
		jLabel13.setText("Do what with them?");
		jLabel14.setText("Look at what part?");
		jLabel14.setBounds(new Rectangle(12, 73, 135, 16));
		jLabel15.setBounds(new Rectangle(14, 111, 74, 16));
		jLabel15.setText("Criteria:");
		patternsList.setToolTipText("List of filters in order that will be applied when synching.");
		// A selection change only reloads the detail controls and saves nothing.
		patternsList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				patternsList_valueChanged(e);
			}
		});
		// Holds the per-rule controls. refreshPattern hides it whenever no row is selected, so its
		// controls cannot call setPattern without a selection.
		patternDetailsPanel.setBorder(BorderFactory.createEtchedBorder());
		patternDetailsPanel.setBounds(new Rectangle(8, 222, 582, 158));
		patternDetailsPanel.setLayout(null);
		// Fixed minimum and preferred size, so the FlowLayout parent lays the tabs out at 620x440
		// whatever its own size.
		optionsTabs.setMinimumSize(new Dimension(620, 440));
		optionsTabs.setPreferredSize(new Dimension(620, 440));
		scriptsPanel.setLayout(null);
		jLabel17.setText("Run this command line before executing the sync:");
		jLabel17.setBounds(new Rectangle(14, 18, 551, 16));
		preScript.setBounds(new Rectangle(14, 38, 551, 22));
		postScript.setBounds(new Rectangle(14, 237, 551, 22));
		// Pre- and post-sync command lines are stored verbatim as preScript and postScript, with
		// no parsing here.
		preScript.addKeyListener(new SyncOptionsApplyKeyAdapter(this));
		postScript.addKeyListener(new SyncOptionsApplyKeyAdapter(this));
		jLabel18.setBounds(new Rectangle(14, 217, 551, 16));
		jLabel18.setText("Run this command line after executing the sync:");
		jLabel19.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
		jLabel19.setText("<html><body>You may want to use this to mount a network server before running the sync, or unmount a server after the sync is complete.  Separate multiple parameters with a semicolon.<br> <br> Example if you had an alias to a network server on your desktop that had the user / pass saved in your keychain, you might do a script like:<br> <br> osascript;-e;tell application \"Finder\" to open item \"MyServer Alias\" of Desktop<br> </body></html>");
		jLabel19.setBounds(new Rectangle(15, 73, 551, 138));
		fileEncrypt_cb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fileEncrypt_cb_actionPerformed(e);
			}
		});
		fileEncrypt_cb.setBounds(new Rectangle(18, 111, 169, 22));
		fileEncrypt_cb.setText("Encrypt Each File");
		fileEncrypt_cb.setOpaque(false);
		encryptionKeyLabel.setFont(new Font("Arial", Font.PLAIN, 12));
		encryptionKeyLabel.setText("Encryption Key:");
		encryptionKeyLabel.setBounds(new Rectangle(14, 50, 87, 16));
		jLabel48.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel48.setText(
			"<html><body><strong><font size=+1>WARNING:</font></strong> The key file can not be changed once set.  This is a precaution to prevent you from making your files unreadable.<br><br>"+
"Encryption allows you to store files on the destination in an encrypted format.  These files will be unusable to anything outside of "+
System.getProperty("appname","CyvaTec") +" unless they "+
"are decrypted by downloading via "+ System.getProperty("appname","CyvaTec")+".  This encryption however "+
"provides security in that if the physical files are compromised, "+
"they will be useless to whoever has gotten them.  This is ideal for "+
"backing up files to a server that you may not have full control over.<br><br> "+
"If any of the below warnings do not make sense, or you do not understand "+
"them fully, <strong>I highly recommend you do not use this feature</strong> "+
"as you can potentially turn many files into unrecoverable encrypted "+
"files! <br><br> <strong>Caution</strong> should be taken in guarding "+
"the key.</body></html>");
		jLabel48.setBounds(new Rectangle(14, 115, 531, 296));
		generateFileEncryptionKey_button.setBounds(new Rectangle(110, 76, 306, 31));
		generateFileEncryptionKey_button.setText("Generate Encryption Key");
		generateFileEncryptionKey_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				generateFileEncryptionKey_button_actionPerformed(e);
			}
		});
		setFileEncryptionKey_button.setBounds(new Rectangle(438, 43, 113, 31));
		setFileEncryptionKey_button.setText("Set");
		setFileEncryptionKey_button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setFileEncryptionKey_button_actionPerformed(e);
			}
		});
		fileEncryptionKey.setBounds(new Rectangle(103, 47, 321, 22));
		// These setBounds calls come after the earlier ones for the same controls, so these later
		// rectangles are the ones the tab shows.
		jLabel48.setBounds(new Rectangle(7, 184, 592, 202));
		generateFileEncryptionKey_button.setBounds(new Rectangle(129, 159, 306, 31));
		setFileEncryptionKey_button.setBounds(new Rectangle(477, 131, 113, 31));
		fileEncryptionKey.setBounds(new Rectangle(142, 135, 330, 22));
		encryptionKeyLabel.setBounds(new Rectangle(49, 138, 98, 16));
		fileDecrypt_cb.setOpaque(false);
		fileDecrypt_cb.setText("Decrypt Each File");
		fileDecrypt_cb.setBounds(new Rectangle(180, 111, 169, 22));
		fileDecrypt_cb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fileDecrypt_cb_actionPerformed(e);
			}
		});
		zipstreaming.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zipstreaming_actionPerformed(e);
			}
		});
		zipstreaming.setBounds(new Rectangle(232, 22, 275, 22));
		zipstreaming.setText("Auto Unzip (CrushFTP Servers Only)");
		zipstreaming.setOpaque(false);
		// Shown only while zipUpload_cb is checked; see zipUpload_cb_actionPerformed.
		zipExtraOptionsPanel.setBounds(new Rectangle(46, 42, 471, 69));
		zipExtraOptionsPanel.setLayout(null);
		fileEncryptionKeyP.setText("");
// Same rectangle as fileEncryptionKey. After show, the visibility rules leave at most one of the
// two visible: the masked field once a key exists, the plain one while none does.
fileEncryptionKeyP.setBounds(new Rectangle(142, 135, 330, 23));
		previewPanel.add(jLabel10, null);
		previewPanel.add(previewDateFormatText, null);
		previewPanel.add(preview_cb, null);
		performancePanel.add(jLabel1, null);
		performancePanel.add(threadsCombo, null);
		performancePanel.add(jLabel4, null);
		performancePanel.add(depthText, null);
		performancePanel.add(jLabel5, null);
		performancePanel.add(jLabel9, null);
		performancePanel.add(speedSlider, null);
		performancePanel.add(jLabel8, null);
		performancePanel.add(jLabel6, null);
		performancePanel.add(maxBandwidthText, null);
		performancePanel.add(jLabel7, null);
		filtersPanel.add(jScrollPane1, null);
		filtersPanel.add(jLabel11, null);
		filtersPanel.add(patternDetailsPanel, null);
		jScrollPane1.setViewportView(patternsList);
		// Items are the strings 1 to 32, so index i holds the text of i+1. The item text itself is
		// what gets stored as threads.
		threadsCombo.addItem("1");
		threadsCombo.addItem("2");
		threadsCombo.addItem("3");
		threadsCombo.addItem("4");
		threadsCombo.addItem("5");
		threadsCombo.addItem("6");
		threadsCombo.addItem("7");
		threadsCombo.addItem("8");
		threadsCombo.addItem("9");
		threadsCombo.addItem("10");
		threadsCombo.addItem("11");
		threadsCombo.addItem("12");
		threadsCombo.addItem("13");
		threadsCombo.addItem("14");
		threadsCombo.addItem("15");
		threadsCombo.addItem("16");
		threadsCombo.addItem("17");
		threadsCombo.addItem("18");
		threadsCombo.addItem("19");
		threadsCombo.addItem("20");
		threadsCombo.addItem("21");
		threadsCombo.addItem("22");
		threadsCombo.addItem("23");
		threadsCombo.addItem("24");
		threadsCombo.addItem("25");
		threadsCombo.addItem("26");
		threadsCombo.addItem("27");
		threadsCombo.addItem("28");
		threadsCombo.addItem("29");
		threadsCombo.addItem("30");
		threadsCombo.addItem("31");
		threadsCombo.addItem("32");
		// Index 2 selects "3" as the build-time default; noSaves keeps this from saving.
		threadsCombo.setSelectedIndex(2);
		zipCompressionLevelCombo.addItem("No Compression");
		zipCompressionLevelCombo.addItem("Fast Compression");
		zipCompressionLevelCombo.addItem("Best Compression");
		// Index 2 is Best Compression, matching the fallback show uses for zipCompressionLevel.
		zipCompressionLevelCombo.setSelectedIndex(2);
		compareMethodRadioGroup.add(compareMethodModified);
		archivalPanel.add(zipUpload_cb, null);
		archivalPanel.add(fileEncrypt_cb, null);
		comparisonPanel.add(compareMethodModified, null);
		syncFileContents.setVisible(false);
		compareMethodSize.setBounds(new Rectangle(0, 40, 166, 22));
		compareMethodSize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				compareMethodSize_actionPerformed(e);
			}
		});
		updateSizeDates.setText("Ignore date and set to source date if file is same size.");
		updateSizeDates.setToolTipText("If the modification date is off, but the size is the same, make the modification date be the same.");
		updateSizeDates.setOpaque(false);
		updateSizeDates.setBounds(new Rectangle(156, 8, 414, 22));
		// updateSizeDates, includeFolders, cacheLastSource, deleteOriginal and
		// deleteOriginalFolder all reuse ignoreDatesDeletions_cb_actionPerformed because it only
		// performs a full apply; each is still saved under its own key.
		updateSizeDates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ignoreDatesDeletions_cb_actionPerformed(e);
			}
		});
		comparisonPanel.add(updateSizeDates, null);
		compareMethodSize.setOpaque(false);
		compareMethodSize.setText("Compare File Sizes");
		compareMethodRadioGroup.add(compareMethodSize);
		comparisonPanel.add(compareMethodSize, null);
syncFileContents.setBounds(157, 36, 323, 23);
comparisonPanel.add(syncFileContents);
comparisonPanel.add(compareMethodMd5, null);
		comparisonPanel.add(compareMethodMd5Remote, null);
		filterTypeRadioGroup.add(patternTypeFolderRadio);
		filterTypeRadioGroup.add(patternTypeFileRadio);
		includeExcludeRadioGroup.add(patternActionExcludeRadio);
		includeExcludeRadioGroup.add(patternActionIncludeRadio);
		patternDetailsPanel.add(jLabel12, null);
		patternDetailsPanel.add(jLabel15, null);
		patternDetailsPanel.add(patternCriteriaText, null);
		patternDetailsPanel.add(patternRegExCheckbox, null);
		patternDetailsPanel.add(patternPartNameRadio, null);
		patternDetailsPanel.add(patternPartPathRadio, null);
		patternDetailsPanel.add(jLabel14, null);
		patternDetailsPanel.add(jLabel13, null);
		patternDetailsPanel.add(patternActionIncludeRadio, null);
		patternDetailsPanel.add(patternActionExcludeRadio, null);
		patternDetailsPanel.add(patternTypeFolderRadio, null);
		patternDetailsPanel.add(patternTypeFileRadio, null);
		filtersPanel.add(addPatternButton, null);
		filtersPanel.add(moveDownPatternButton, null);
		filtersPanel.add(moveUpPatternButton, null);
		filtersPanel.add(removePatternButton, null);
		// Tabs are added in the order Comparison, Filters, Preview, Performance, Archive /
		// Encrypt, Scripts; setSelectedIndex(0) later opens Comparison.
		optionsTabs.add(comparisonPanel,  "Comparison");
		ignoreDatesDeletions_cb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ignoreDatesDeletions_cb_actionPerformed(e);
			}
		});
		ignoreDatesDeletions_cb.setBounds(new Rectangle(0, 111, 435, 22));
		ignoreDatesDeletions_cb.setOpaque(false);
		ignoreDatesDeletions_cb.setText("Ignore File / Folder Dates When Deleting. (Two Way Sync)");
		comparisonPanel.add(ignoreDatesDeletions_cb, null);
		includeFolders.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ignoreDatesDeletions_cb_actionPerformed(e);
			}
		});
		cacheLastSource.setText("Cache previous source list?");
		cacheLastSource.setToolTipText("Allows for faster merge syncs as it doesn't re-scan the destination.");
		cacheLastSource.setOpaque(false);
		cacheLastSource.setBounds(new Rectangle(0, 144, 226, 22));
		cacheLastSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ignoreDatesDeletions_cb_actionPerformed(e);
			}
		});
		comparisonPanel.add(cacheLastSource, null);
		includeFolders.setBounds(new Rectangle(220, 142, 306, 22));
		includeFolders.setOpaque(false);
		includeFolders.setToolTipText("Sometimes folder modification dates don't matter...");
		includeFolders.setText("Synchronize folder modified dates?");
		comparisonPanel.add(includeFolders, null);
		timezoneOffset.addKeyListener(new TimezoneOffsetKeyAdapter(this));
		jLabel16.setBounds(new Rectangle(13, 177, 188, 16));
		jLabel16.setText("Timezone offset in hours:");

comparisonPanel.add(jLabel16, null);
		timezoneOffset.setBounds(new Rectangle(201, 174, 38, 22));
		// Stored as raw text under timezoneOffset; nothing here checks that it is a number.
		timezoneOffset.setText("0");

		comparisonPanel.add(timezoneOffset, null);

		
		// Merged Sync group. deleteOriginal gates deleteOriginalFolder: show and each apply
		// disable the folder box and clear it whenever deleteOriginal is off.
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, "Merged Sync", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(0, 197, 535, 107);
		comparisonPanel.add(panel);
		panel.setLayout(null);
		deleteOriginal.setBounds(12, 20, 306, 22);
		panel.add(deleteOriginal);
		deleteOriginal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ignoreDatesDeletions_cb_actionPerformed(e);
			}
		});
deleteOriginal.setOpaque(false);
deleteOriginal.setToolTipText("Equivalent of moving files from the source to destination.  Like a watched directory.");
deleteOriginal.setText("Delete Original File?");
deleteOriginalFolder.setBounds(38, 48, 306, 22);
panel.add(deleteOriginalFolder);
deleteOriginalFolder.setText("Delete Original Folder?");
deleteOriginalFolder.setToolTipText("Equivalent of moving files/folders from the source to destination.  Like a watched directory.");
deleteOriginalFolder.setOpaque(false);
		
				
		moveSourceFiles.setToolTipText("The source file will be renamed from its original location to the new location. (moved)");
		moveSourceFiles.setBounds(12, 75, 303, 23);
		panel.add(moveSourceFiles);
		
				// Its default text comes from show when moveSourceFilePath is missing. Each key
				// release goes through the shared apply adapter.
				moveSourceFilePath = new JTextField();
				moveSourceFilePath.setBounds(310, 72, 212, 28);
				panel.add(moveSourceFilePath);
				moveSourceFilePath.addKeyListener(new SyncOptionsApplyKeyAdapter(this));
				moveSourceFilePath.setColumns(10);

				// File Stabilization group. stableVerify and stableIgnore are stored as "true" or
				// "false", and stableDelay as raw text with the default 10.
				JPanel panel_1 = new JPanel();
				panel_1.setBorder(new TitledBorder(null, "File Stabilization", TitledBorder.LEADING, TitledBorder.TOP, null, null));
				panel_1.setBounds(0, 308, 535, 77);
				comparisonPanel.add(panel_1);
				panel_1.setLayout(null);
				// Calls the apply method directly rather than through a named handler; the effect
				// is the same single full save.
				stableVerify.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						applyButton_actionPerformed(null);
					}
				});
				stableVerify.setBounds(5, 21, 285, 23);
				stableVerify.setToolTipText("Runs the source list twice with a delay to verify things are the same.");
				stableVerify.setText("Verify source files are not changing?");
				stableVerify.setOpaque(false);
				
				panel_1.add(stableVerify);
				
				JLabel lblSecondsDelayBetween = new JLabel();
				lblSecondsDelayBetween.setText("Delay for 2nd check:");
				lblSecondsDelayBetween.setBounds(new Rectangle(13, 177, 188, 16));
				lblSecondsDelayBetween.setBounds(52, 49, 160, 16);
				panel_1.add(lblSecondsDelayBetween);
				
				stableDelay = new JTextField();
				stableDelay.addKeyListener(new SyncOptionsApplyKeyAdapter(this));
				stableDelay.setToolTipText("Number of seconds before source list is compared again to make sure things are the same.");
				stableDelay.setText("10");
				// The first setBounds is overridden by the second on the next line.
				stableDelay.setBounds(new Rectangle(201, 174, 38, 22));
				stableDelay.setBounds(204, 46, 51, 22);
				panel_1.add(stableDelay);
				stableIgnore.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						applyButton_actionPerformed(null);
					}
				});
				stableIgnore.setToolTipText("The sync will be skipped if files are in use unless this is checked.  If this is checked, files in use will just be ignored for the sync.");
				stableIgnore.setText("Skip files that are still changing");
				stableIgnore.setOpaque(false);
				stableIgnore.setBounds(254, 46, 245, 23);
				panel_1.add(stableIgnore);
				moveSourceFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyButton_actionPerformed(null);
			}
		});
deleteOriginalFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ignoreDatesDeletions_cb_actionPerformed(e);
			}
		});
optionsTabs.add(filtersPanel,  "Filters");
		optionsTabs.add(previewPanel,  "Preview");
		
		JLabel lblRequirePreviewIf = new JLabel();
		lblRequirePreviewIf.setText("Require preview if delete count greater than x items:");
		lblRequirePreviewIf.setBounds(new Rectangle(9, 12, 210, 16));
		lblRequirePreviewIf.setBounds(9, 74, 381, 16);
		previewPanel.add(lblRequirePreviewIf);
		
		maxDeleteCount = new JTextField();
		maxDeleteCount.addKeyListener(new SyncOptionsApplyKeyAdapter(this));
		maxDeleteCount.setToolTipText("If the number of items to delete is greater than x amount, require the sync to be previewed first.");
		// 500 matches the fallback show uses for maxDeleteCount. The text is saved unparsed.
		maxDeleteCount.setText("500");
		maxDeleteCount.setBounds(new Rectangle(220, 10, 172, 22));
		maxDeleteCount.setBounds(351, 71, 80, 22);
		previewPanel.add(maxDeleteCount);
optionsTabs.add(performancePanel, "Performance");
		optionsTabs.add(archivalPanel, "Archive / Encrypt");
optionsTabs.add(scriptsPanel,  "Scripts");
		optionsTabs.setSelectedIndex(0);
		filterPartRadioGroup.add(patternPartNameRadio);
		filterPartRadioGroup.add(patternPartPathRadio);
		this.add(optionsTabs, null);
		scriptsPanel.add(preScript, null);
		scriptsPanel.add(jLabel17, null);
		scriptsPanel.add(postScript, null);
		scriptsPanel.add(jLabel19, null);
		scriptsPanel.add(jLabel18, null);
		archivalPanel.add(generateFileEncryptionKey_button, null);
		archivalPanel.add(jLabel48, null);
		archivalPanel.add(encryptionKeyLabel, null);
		archivalPanel.add(setFileEncryptionKey_button, null);
		archivalPanel.add(fileEncryptionKey, null);
archivalPanel.add(fileDecrypt_cb,null);
archivalPanel.add(zipstreaming,null);
archivalPanel.add(zipExtraOptionsPanel,null);
		zipExtraOptionsPanel.add(jLabel2, null);
		zipExtraOptionsPanel.add(zipFileNameFormatText, null);
		zipExtraOptionsPanel.add(zipCompressionLevelCombo, null);
		zipExtraOptionsPanel.add(jLabel3, null);
archivalPanel.add(fileEncryptionKeyP,null);

// A JList's default model is not a DefaultListModel, so this model must be in place before show
// and the pattern handlers cast getModel() to DefaultListModel.
patternsList.setModel(new DefaultListModel());
	}

	/**
	 * Loads the options for one type into the controls. The nested Properties in p under type
	 * becomes saver, and is created and put into p when missing, so showing a new type adds an
	 * empty entry to the caller's map. Every read falls back to the default written beside it, and
	 * a boolean option counts as on only for the exact string "true".
	 */
	public void show(String type,Properties p,Vector syncs,Properties status)
	{
		this.syncs=syncs;
		this.status=status;
		this.type=type;
		this.sync=p;
		
		// A value stored under type that is not a Properties throws ClassCastException here.
		Properties pp=(Properties)this.sync.get(type);
		if(pp==null)
		{
			pp=new Properties();
			this.sync.put(type,pp);
		}
		// From here p names the nested map, so the reads below are per type, while this.sync still
		// holds the outer map.
		p=pp;
		
		this.saver=p;
		
		noSaves=true;
		
		// The stored thread count is handed to Common.loadCombo. Any combo listener this triggers
		// stops at the noSaves check.
		Common.loadCombo(this.threadsCombo,p.getProperty("threads","1"));
		
		
		this.preview_cb.setSelected(p.getProperty("preview","false").equals("true"));
		
		// A stored "size" selects the size radio, and a missing key selects modified. Any other
		// stored value leaves both radios clear, and the next apply then writes "size", because it
		// tests only compareMethodModified.
		this.compareMethodModified.setSelected(p.getProperty("compareMethod","modified").equals("modified"));
		this.compareMethodSize.setSelected(p.getProperty("compareMethod","modified").equals("size"));
		this.compareMethodMd5.setSelected(p.getProperty("compareMethodMd5","false").equals("true"));
		this.compareMethodMd5Remote.setSelected(p.getProperty("compareMethodMd5Remote","false").equals("true"));
		this.ignoreDatesDeletions_cb.setSelected(p.getProperty("ignoreDatesDeletions","false").equals("true"));
		
		this.updateSizeDates.setSelected(p.getProperty("updateSizeDates","false").equals("true"));
		
		this.cacheLastSource.setSelected(p.getProperty("cacheLastSource","false").equals("true"));
		this.includeFolders.setSelected(p.getProperty("includeFolders","false").equals("true"));
		
		this.deleteOriginal.setSelected(p.getProperty("deleteOriginal","false").equals("true"));
		this.deleteOriginalFolder.setSelected(p.getProperty("deleteOriginalFolder","false").equals("true"));
	
				// Stabilization options default to off, with a delay text of 10.
				this.stableVerify.setSelected(p.getProperty("stableVerify", "false").equals("true"));
				this.stableIgnore.setSelected(p.getProperty("stableIgnore", "false").equals("true"));
				this.stableDelay.setText(p.getProperty("stableDelay", "10"));
		
		
		this.moveSourceFiles.setSelected(p.getProperty("moveSourceFiles", "false").equals("true"));
		this.moveSourceFilePath.setText(p.getProperty("moveSourceFilePath","%path%/../archived/%name%"));
		
		this.zipUpload_cb.setSelected(p.getProperty("zipUpload","false").equals("true"));
		this.zipstreaming.setSelected(p.getProperty("zipstreaming","false").equals("true"));
		this.zipFileNameFormatText.setText(p.getProperty("zipFileNameFormat",System.getProperty("appname","CyvaTec")+"_%MMddyyHHmmss%.zip"));
		
		Common.loadCombo(this.zipCompressionLevelCombo,p.getProperty("zipCompressionLevel","Best Compression"));
		
		// speed must parse as an int: a non-numeric stored value throws NumberFormatException out
		// of show at this point.
		this.speedSlider.setValue(Integer.parseInt(p.getProperty("speed","3")));
		this.depthText.setText(p.getProperty("depth","999"));
		this.preScript.setText(p.getProperty("preScript",""));
		this.postScript.setText(p.getProperty("postScript",""));
		this.timezoneOffset.setText(p.getProperty("timezoneOffset","0"));
		
		this.maxBandwidthText.setText(p.getProperty("maxBandwidth","0"));
		this.previewDateFormatText.setText(p.getProperty("previewDateFormat","MM/dd/yy hh:mm:ss aa"));
		this.maxDeleteCount.setText(p.getProperty("maxDeleteCount", "500"));
		// Run after zipUpload is loaded so the thread combo and zip controls match it. With zip
		// upload on, threads is forced to 1 even if another count was stored. The apply inside
		// does nothing here because of noSaves.
		this.zipUpload_cb_actionPerformed(null);
		
		// Starts from an empty Vector when no rules are stored, otherwise from what Common.CLONE
		// returns for the stored Vector. The list rows are then rebuilt from each rule's name,
		// using an empty string when the name is missing.
		this.patternMatching=new Vector();
		if(p.get("patternMatching")!=null)
			this.patternMatching=(Vector)Common.CLONE(p.get("patternMatching"));
		((DefaultListModel)this.patternsList.getModel()).removeAllElements();
		for(int x=0;x<patternMatching.size();x++)
		{
			Properties pattern=(Properties)patternMatching.elementAt(x);
			((DefaultListModel)this.patternsList.getModel()).addElement(pattern.getProperty("name",""));
		}
		// The list was just cleared and refilled, so nothing is selected and this hides the detail
		// panel.
		refreshPattern();
		
		// Same gating that applyButton_actionPerformed enforces: without deleteOriginal, the
		// folder option is disabled and cleared.
		this.deleteOriginalFolder.setEnabled(deleteOriginal.isSelected());
		if(deleteOriginal.isSelected()==false)
			deleteOriginalFolder.setSelected(false);
		
		this.fileEncrypt_cb.setSelected(p.getProperty("fileEncrypt","false").equals("true"));
		this.fileDecrypt_cb.setSelected(p.getProperty("fileDecrypt","false").equals("true"));
		// Both key fields get the stored text. An empty key leaves the generate and set buttons
		// and the entry fields enabled; any non-empty key disables them, so a stored key can only
		// be changed after the modifier-click unlock.
		this.fileEncryptionKey.setText(p.getProperty("fileEncryptionKey",""));
		this.fileEncryptionKeyP.setText(this.fileEncryptionKey.getText());
		
		this.generateFileEncryptionKey_button.setEnabled(this.fileEncryptionKey.getText().equals(""));
		this.setFileEncryptionKey_button.setEnabled(this.fileEncryptionKey.getText().equals(""));
		this.fileEncryptionKey.setEnabled(this.fileEncryptionKey.getText().equals(""));
		this.fileEncryptionKeyP.setEnabled(this.fileEncryptionKey.getText().equals(""));
		
		// With encryption on, the plain field shows only while no key is set and the masked field
		// only once one is; with encryption off, both are hidden.
		this.fileEncryptionKeyP.setVisible(this.fileEncrypt_cb.isSelected() && !this.fileEncryptionKey.getText().equals(""));
		this.fileEncryptionKey.setVisible(this.fileEncrypt_cb.isSelected() && this.fileEncryptionKey.getText().equals(""));
		
		// Called with null, so no warning dialog appears. It re-checks fileEncrypt_cb when a key
		// is stored and sets the key controls' visibility.
		this.fileEncrypt_cb_actionPerformed(null);
		// Loaded last but still under noSaves, so none of the loads in this method is saved.
		this.syncFileContents.setSelected(p.getProperty("syncFileContents", "false").equals("true"));
		
// From here on, each user edit saves immediately.
noSaves=false;
	}
	/**
	 * Writes every option from the controls into saver, then resets the enabled and visible state
	 * of the key controls. Booleans become "true" or "false" through string concatenation, and
	 * text fields are stored verbatim without checks, so a depth of "12a" is saved as typed. This
	 * is the panel's only save path, and it returns without touching anything while noSaves is
	 * set.
	 */
	public void applyButton_actionPerformed(ActionEvent e)
	{
		if(noSaves)
			return;
		// Runs before the puts, so deleteOriginalFolder is never stored as true while
		// deleteOriginal is false.
		this.deleteOriginalFolder.setEnabled(deleteOriginal.isSelected());
		if(deleteOriginal.isSelected()==false)
			deleteOriginalFolder.setSelected(false);
		
		// Stores the item text, for example "4" when the fourth entry is selected.
		saver.put("threads",this.threadsCombo.getSelectedItem().toString());
		saver.put("preview",""+this.preview_cb.isSelected());
		// Only modified and size are possible values, decided by the modified radio alone.
		saver.put("compareMethod",this.compareMethodModified.isSelected()?"modified":"size");
		saver.put("compareMethodMd5",""+this.compareMethodMd5.isSelected());
		saver.put("compareMethodMd5Remote",""+this.compareMethodMd5Remote.isSelected());
		saver.put("ignoreDatesDeletions",""+this.ignoreDatesDeletions_cb.isSelected());
		
		saver.put("updateSizeDates",""+this.updateSizeDates.isSelected());
		
		saver.put("cacheLastSource",""+this.cacheLastSource.isSelected());
		saver.put("includeFolders",""+this.includeFolders.isSelected());
		
		saver.put("deleteOriginal",""+this.deleteOriginal.isSelected());
		saver.put("deleteOriginalFolder",""+this.deleteOriginalFolder.isSelected());
		
		
		saver.put("stableVerify", ""+this.stableVerify.isSelected());
		saver.put("stableIgnore", ""+this.stableIgnore.isSelected());
		
		saver.put("stableDelay", this.stableDelay.getText());
		
		saver.put("moveSourceFiles",""+this.moveSourceFiles.isSelected());
		saver.put("moveSourceFilePath",this.moveSourceFilePath.getText());
		
		saver.put("zipUpload",""+this.zipUpload_cb.isSelected());
		saver.put("zipstreaming",""+this.zipstreaming.isSelected());
		saver.put("zipFileNameFormat",this.zipFileNameFormatText.getText());
		saver.put("zipCompressionLevel",this.zipCompressionLevelCombo.getSelectedItem().toString());
		
		// The slider's int value is stored as text, for example 3 becomes "3", which show parses
		// back with Integer.parseInt.
		saver.put("speed",""+this.speedSlider.getValue());
		saver.put("depth",this.depthText.getText());
		saver.put("preScript",this.preScript.getText());
		saver.put("postScript",this.postScript.getText());
		saver.put("timezoneOffset",this.timezoneOffset.getText());
		
		saver.put("maxBandwidth",this.maxBandwidthText.getText());
		saver.put("previewDateFormat",this.previewDateFormatText.getText());
		saver.put("maxDeleteCount", this.maxDeleteCount.getText());
		// foldersOnly is written as "false" on every apply; no control here sets it.
		saver.put("foldersOnly","false");
		// The rule list is stored through Common.CLONE on each apply, so every filter edit that
		// ends in an apply refreshes this entry.
		saver.put("patternMatching",(Vector)Common.CLONE(this.patternMatching));
		
		saver.put("fileEncrypt",""+this.fileEncrypt_cb.isSelected());
		saver.put("fileDecrypt",""+this.fileDecrypt_cb.isSelected());
		// Saved from the plain field. show and the generate and set handlers keep the masked field
		// equal to it.
		saver.put("fileEncryptionKey",this.fileEncryptionKey.getText());
		saver.put("syncFileContents", ""+this.syncFileContents.isSelected());
		
		// Same lock rule as in show: the key controls are enabled only while the key text is
		// empty, which also ends any modifier-click unlock.
		this.generateFileEncryptionKey_button.setEnabled(this.fileEncryptionKey.getText().equals(""));
		this.setFileEncryptionKey_button.setEnabled(this.fileEncryptionKey.getText().equals(""));
		this.fileEncryptionKey.setEnabled(this.fileEncryptionKey.getText().equals(""));
		this.fileEncryptionKeyP.setEnabled(this.fileEncryptionKey.getText().equals(""));
		
		this.fileEncryptionKeyP.setVisible(this.fileEncrypt_cb.isSelected() && !this.fileEncryptionKey.getText().equals(""));
		this.fileEncryptionKey.setVisible(this.fileEncrypt_cb.isSelected() && this.fileEncryptionKey.getText().equals(""));
	}
	/**
	 * Reloads every control by calling show again with the arguments it last received. Edits are
	 * saved as they happen, so this shows what is already stored rather than undoing it.
	 */
	void cancelButton_actionPerformed(ActionEvent e)
	{
		show(type,sync,syncs,status);
	}
	/**
	 * A zipped sync runs with one thread. Checking the box selects index 0, the "1" entry, and
	 * disables the combo, whose listener then applies on its own. Unchecking re-enables the combo
	 * but keeps the current count. The zip name, compression and auto-unzip controls are visible
	 * only while the box is checked.
	 */
	void zipUpload_cb_actionPerformed(ActionEvent e)
	{
		if(zipUpload_cb.isSelected())
		{
			this.threadsCombo.setSelectedIndex(0);
			threadsCombo.setEnabled(false);
		}
		else
			threadsCombo.setEnabled(true);
		
		zipExtraOptionsPanel.setVisible(zipUpload_cb.isSelected());
		zipstreaming.setVisible(zipUpload_cb.isSelected());
		applyButton_actionPerformed(null);
	}
	/**
	 * Saves all options on each key release, so the stored name follows every keystroke.
	 */
	void zipFileNameFormatText_keyReleased(KeyEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void zipCompressionLevelCombo_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void depthText_keyReleased(KeyEvent e)
	{
		applyButton_actionPerformed(null);
	}
	/**
	 * Because the save happens on release, the stored speed is the slider value at the moment the
	 * mouse button is let go.
	 */
	void speedSlider_mouseReleased(MouseEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void maxBandwidthText_keyReleased(KeyEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void threadsCombo_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void preview_cb_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void compareMethod_cb_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void previewDateFormatText_keyReleased(KeyEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void ignoreDatesDeletions_cb_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void compareMethodModified_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void compareMethodSize_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void compareMethodMd5_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	void compareMethodMd5Remote_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	/**
	 * Only reloads the detail controls for the new selection; the rule list itself is not saved
	 * here.
	 */
	void patternsList_valueChanged(ListSelectionEvent e)
	{
		refreshPattern();
	}
	/**
	 * Every filter detail control routes to setPattern, which rewrites the whole selected rule
	 * from all the controls, not just the one that changed.
	 */
	void patternTypeFileRadio_actionPerformed(ActionEvent e)
	{
		setPattern();
	}
	void patternTypeFolderRadio_actionPerformed(ActionEvent e)
	{
		setPattern();
	}
	void patternActionExcludeRadio_actionPerformed(ActionEvent e)
	{
		setPattern();
	}
	void patternActionIncludeRadio_actionPerformed(ActionEvent e)
	{
		setPattern();
	}
	void patternPartNameRadio_actionPerformed(ActionEvent e)
	{
		setPattern();
	}
	void patternPartPathRadio_actionPerformed(ActionEvent e)
	{
		setPattern();
	}
	void patternCriteriaText_keyReleased(KeyEvent e)
	{
		setPattern();
	}
	void patternRegExCheckbox_actionPerformed(ActionEvent e)
	{
		setPattern();
	}
	/**
	 * Copies every detail control into the rule at the selected row, then saves. It returns while
	 * refreshPattern is loading, and it reads the selected index, so it relies on its controls
	 * living in the detail panel that is hidden without a selection. The criteria go under exactly
	 * one key: with RegEx unchecked and "*.zip" typed, the rule holds simplePattern "*.zip" and
	 * its regexPattern is removed.
	 */
	public void setPattern()
	{
		if(ignoreChanges)
			return;
		Properties pattern=(Properties)patternMatching.elementAt(this.patternsList.getSelectedIndex());
		// Radios map to stored words: Files gives FILE, otherwise DIR; Include gives include,
		// otherwise exclude; Item's Path gives path, otherwise name.
		pattern.put("type",(this.patternTypeFileRadio.isSelected()?"FILE":"DIR"));
		pattern.put("action",(this.patternActionIncludeRadio.isSelected()?"include":"exclude"));
		pattern.put("part",(this.patternPartPathRadio.isSelected()?"path":"name"));
		if(patternRegExCheckbox.isSelected())
		{
			pattern.remove("simplePattern");
			pattern.put("regexPattern",this.patternCriteriaText.getText());
		}
		else
		{
			pattern.remove("regexPattern");
			pattern.put("simplePattern",this.patternCriteriaText.getText());
		}
		applyButton_actionPerformed(null);
	}
	/**
	 * Loads the selected rule into the detail controls, or hides them when nothing is selected.
	 * Missing keys default to FILE, include and path. A non-empty regexPattern turns RegEx on;
	 * otherwise the simplePattern text is shown. A rule saved with RegEx checked and empty
	 * criteria therefore reloads with RegEx unchecked and an empty field.
	 */
	public void refreshPattern()
	{
		ignoreChanges=true;
		int index=this.patternsList.getSelectedIndex();
		this.patternDetailsPanel.setVisible(index>=0);
		if(index>=0)
		{
			Properties pattern=(Properties)patternMatching.elementAt(this.patternsList.getSelectedIndex());
			// Comparisons ignore case, so a stored "file" also selects Files, and any type other
			// than file, in any case, selects Folders.
			this.patternTypeFileRadio.setSelected(pattern.getProperty("type","FILE").equalsIgnoreCase("FILE"));
			this.patternTypeFolderRadio.setSelected(!pattern.getProperty("type","FILE").equalsIgnoreCase("FILE"));
			this.patternActionIncludeRadio.setSelected(pattern.getProperty("action","include").equalsIgnoreCase("include"));
			this.patternActionExcludeRadio.setSelected(!pattern.getProperty("action","include").equalsIgnoreCase("include"));
			this.patternPartPathRadio.setSelected(pattern.getProperty("part","path").equalsIgnoreCase("path"));
			this.patternPartNameRadio.setSelected(!pattern.getProperty("part","path").equalsIgnoreCase("path"));
			if(!pattern.getProperty("regexPattern","").equals(""))
			{
				this.patternRegExCheckbox.setSelected(true);
				this.patternCriteriaText.setText(pattern.getProperty("regexPattern",""));
			}
			else
			{
				this.patternRegExCheckbox.setSelected(false);
				this.patternCriteriaText.setText(pattern.getProperty("simplePattern",""));
			}
		}
		ignoreChanges=false;
	}
	/**
	 * Asks for a filter name. Cancelling, which returns null, or entering an empty name adds
	 * nothing. A new rule holds only its name, so refreshPattern shows it as a Files, Include,
	 * Item's Path rule with empty criteria. An apply runs in every case.
	 */
	void addPatternButton_actionPerformed(ActionEvent e)
	{
		Object name=JOptionPane.showInputDialog(null,LOC.G("Filter Name"),LOC.G("Filter Name"),JOptionPane.INFORMATION_MESSAGE,null,null,"");
		if(name!=null && name.toString().equals("")==false)
		{
			Properties p=new Properties();
			p.put("name",name);
			// Appended to the end of both lists so rule and row stay at the same index.
			patternMatching.addElement(p);
			((DefaultListModel)this.patternsList.getModel()).addElement(name);
		}
		applyButton_actionPerformed(null);
	}
	/**
	 * Removes the selected rule from the list model and from patternMatching at the same index.
	 * With no selection nothing is removed, but the options are still saved.
	 */
	void removePatternButton_actionPerformed(ActionEvent e)
	{
		int index=this.patternsList.getSelectedIndex();
		if(index>=0)
		{
			((DefaultListModel)this.patternsList.getModel()).removeElementAt(index);
			patternMatching.removeElementAt(index);
		}
		applyButton_actionPerformed(null);
	}
	/**
	 * Swaps the selected rule with the one above it in both lists and moves the selection along.
	 * Row 0 or no selection leaves the order unchanged. For example, with row 2 selected, rules 1
	 * and 2 trade places and row 1 becomes selected. The list tooltip states that filters are
	 * applied in list order, so this changes which rule comes first.
	 */
	void moveUpPatternButton_actionPerformed(ActionEvent e)
	{
		int index=this.patternsList.getSelectedIndex();
		if(index>=1)
		{
			Properties p1=(Properties)patternMatching.elementAt(index);
			Properties p2=(Properties)patternMatching.elementAt(index-1);
			patternMatching.setElementAt(p1, index-1);
			patternMatching.setElementAt(p2, index);
			
			((DefaultListModel)this.patternsList.getModel()).setElementAt(p1.getProperty("name"), index-1);
			((DefaultListModel)this.patternsList.getModel()).setElementAt(p2.getProperty("name"), index);
			// Setting the selection fires patternsList_valueChanged, which reloads the detail
			// panel for the moved rule.
			this.patternsList.setSelectedIndex(index-1);
		}
		applyButton_actionPerformed(null);
	}
	/**
	 * Mirror of the move-up handler. The last row or no selection changes nothing. With three
	 * rules and row 0 selected, rules 0 and 1 swap and row 1 becomes selected.
	 */
	void moveDownPatternButton_actionPerformed(ActionEvent e)
	{
		int index=this.patternsList.getSelectedIndex();
		if(index>=0 && index<patternMatching.size()-1)
		{
				Properties p1=(Properties)patternMatching.elementAt(index);
				Properties p2=(Properties)patternMatching.elementAt(index+1);
				patternMatching.setElementAt(p1, index+1);
				patternMatching.setElementAt(p2, index);
				
				((DefaultListModel)this.patternsList.getModel()).setElementAt(p1.getProperty("name"), index+1);
				((DefaultListModel)this.patternsList.getModel()).setElementAt(p2.getProperty("name"), index);
				this.patternsList.setSelectedIndex(index+1);
		}
		applyButton_actionPerformed(null);
	}
	void cacheLastSource_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	/**
	 * Like the other simple handlers, this only performs one full apply.
	 */
	void includeFolders_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}

	void timezoneOffset_keyReleased(KeyEvent e)
	{
		applyButton_actionPerformed(null);
	}
	/**
	 * Handles the encryption checkbox for user clicks, where e is set, and for show's call, where
	 * e is null. The warning dialog appears only when a click turns encryption on. While a key is
	 * stored the box is checked again at once, so encryption cannot be switched off. The options
	 * are then saved and the key controls shown or hidden to match, and a modifier-click can
	 * unlock them at the end.
	 */
	void fileEncrypt_cb_actionPerformed(ActionEvent e)
	{
		if(this.fileEncrypt_cb.isSelected() && e!=null)
		{
			JOptionPane.showMessageDialog(this,"WARNING: This is an advanced feature.  Using this incorrectly will damage your files.\r\n\r\nRead the description below carefully!",LOC.G("Warning"),JOptionPane.ERROR_MESSAGE);
		}
		
		// Example: a key is present and the user unchecks the box; this re-checks it before the
		// save below.
		if(!this.fileEncryptionKey.getText().equals("") && this.fileEncrypt_cb.isSelected()==false)
			this.fileEncrypt_cb.setSelected(true);
		// Saved before the visibility updates; during show this returns at once because of
		// noSaves.
		applyButton_actionPerformed(null);
		this.generateFileEncryptionKey_button.setVisible(this.fileEncrypt_cb.isSelected());
		this.setFileEncryptionKey_button.setVisible(this.fileEncrypt_cb.isSelected());
		this.encryptionKeyLabel.setVisible(this.fileEncrypt_cb.isSelected());
		this.fileEncryptionKeyP.setVisible(this.fileEncrypt_cb.isSelected() && !this.fileEncryptionKey.getText().equals(""));
		this.fileEncryptionKey.setVisible(this.fileEncrypt_cb.isSelected() && this.fileEncryptionKey.getText().equals(""));
		
		// a click with a modifier key held unlocks the key field for editing
		if(e!=null && (e.getModifiers()==(ActionEvent.CTRL_MASK | InputEvent.BUTTON1_MASK) ||
				e.getModifiers()==(ActionEvent.ALT_MASK | InputEvent.BUTTON1_MASK)))
		{
			// The modifier mask must match exactly, so holding an extra key such as Shift leaves
			// the controls locked. The unlock lasts only until the next apply or key handler
			// recomputes the enabled state from the key text.
			this.generateFileEncryptionKey_button.setEnabled(true);
			this.setFileEncryptionKey_button.setEnabled(true);
			this.fileEncryptionKey.setEnabled(true);
			this.fileEncryptionKey.setVisible(this.fileEncrypt_cb.isSelected());
			this.fileEncryptionKeyP.setVisible(false);
		}
	}
	/**
	 * Puts the text returned by Common.genKey into both key fields. The text is now non-empty, so
	 * the key controls lock. The handler then saves and shows the new key text in a dialog. Any
	 * exception is logged through Common.debug and its message is shown in an error dialog.
	 */
	void generateFileEncryptionKey_button_actionPerformed(ActionEvent e)
	{
		try
		{
			String key64=Common.genKey();
			this.fileEncryptionKey.setText(key64);
			this.fileEncryptionKeyP.setText(key64);
			
			this.generateFileEncryptionKey_button.setEnabled(this.fileEncryptionKey.getText().equals(""));
			this.setFileEncryptionKey_button.setEnabled(this.fileEncryptionKey.getText().equals(""));
			this.fileEncryptionKey.setEnabled(this.fileEncryptionKey.getText().equals(""));
			this.fileEncryptionKeyP.setEnabled(this.fileEncryptionKey.getText().equals(""));
			this.fileEncryptionKeyP.setVisible(this.fileEncrypt_cb.isSelected() && !this.fileEncryptionKey.getText().equals(""));
			
			this.fileEncryptionKey.setVisible(this.fileEncrypt_cb.isSelected() && this.fileEncryptionKey.getText().equals(""));
			applyButton_actionPerformed(null);
			JOptionPane.showMessageDialog(this,"Success.  Key generated.\r\n"+key64,LOC.G("Error"),JOptionPane.ERROR_MESSAGE);
		}
		catch(Exception ee)
		{
			Common.debug(0,ee);
			JOptionPane.showMessageDialog(this,ee.getMessage(),LOC.G("Error"),JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Accepts a typed key only if its text, after Common.fixKey and Common.decode64, deserializes
	 * to a SecretKey. A different object type throws ClassCastException, and a null object fails
	 * at the getAlgorithm call. Both end in the catch with an Invalid key dialog, and this handler
	 * then saves nothing. On success the masked field takes the text, the controls lock as they do
	 * for a generated key, and the options are saved.
	 */
	void setFileEncryptionKey_button_actionPerformed(ActionEvent e)
	{
		try
		{
			 byte[] bytes=Common.decode64(Common.fixKey(this.fileEncryptionKey.getText()));
			 ObjectInputStream ois=new ObjectInputStream(new ByteArrayInputStream(bytes));
			 SecretKey k=(SecretKey)ois.readObject();
			 ois.close();
			// Calling methods on the deserialized object makes a null result throw here instead of
			// passing as valid.
			k.getAlgorithm();
			k.getFormat();
			
			this.fileEncryptionKeyP.setText(this.fileEncryptionKey.getText());
			this.generateFileEncryptionKey_button.setEnabled(this.fileEncryptionKey.getText().equals(""));
			this.setFileEncryptionKey_button.setEnabled(this.fileEncryptionKey.getText().equals(""));
			this.fileEncryptionKey.setEnabled(this.fileEncryptionKey.getText().equals(""));
			this.fileEncryptionKeyP.setVisible(this.fileEncrypt_cb.isSelected() && !this.fileEncryptionKey.getText().equals(""));
			this.fileEncryptionKey.setVisible(this.fileEncrypt_cb.isSelected() && this.fileEncryptionKey.getText().equals(""));
			applyButton_actionPerformed(null);
		}
		catch(Exception ee)
		{
			Common.debug(0,ee);
			JOptionPane.showMessageDialog(this,"Invalid key!  Error:"+ee.getMessage(),LOC.G("Error"),JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Decrypt is not tied to the stored key the way fileEncrypt_cb is; it is saved on its own as
	 * fileDecrypt.
	 */
	void fileDecrypt_cb_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
	/**
	 * Saves zipstreaming. Its checkbox is visible only while zip upload is on, but its stored
	 * value is kept either way.
	 */
	void zipstreaming_actionPerformed(ActionEvent e)
	{
		applyButton_actionPerformed(null);
	}
}
