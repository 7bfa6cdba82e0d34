/*
 * Edits one endpoint's location settings: protocol, host, port, username, password, root path and
 * SFTP key options. They are kept in a sub-Properties stored under the key `type` inside the
 * Properties passed to show. show loads the values into the fields with noSave set. After that,
 * every key release, combo change, focus loss, drop or Choose writes all fields back through
 * applyButton_actionPerformed and updateProp. Browse lists folders through a SyncObj into a
 * CheckboxNodeTree, expands stored path ancestors one at a time through expansion events, then
 * ticks the stored paths.
 */
package com.cyvatec.gui;

import com.cyvatec.Common;
import com.cyvatec.DArrayList;
import com.cyvatec.VRL;
import com.cyvatec.sync.Sync;
import com.cyvatec.sync.SyncObj;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Listens for drops itself, so that a directory dragged onto the panel or any registered child
 * becomes the root path.
 */
public class LocationPicker extends JPanel implements DropTargetListener {
	/**
	 * Outer settings map handed to show; it holds one sub-Properties per type key and optionally a
	 * "syncType" sub-Properties.
	 */
	Properties sync=null;
	/**
	 * The sub-Properties for the current type, which every save writes into.
	 */
	Properties saver=null;
	Vector syncs=null;
	Properties status=null;
	/**
	 * Key into sync; the value "destination" makes the folder tree allow only single checks.
	 */
	String type=null;
	CheckboxNodeTree cbt=null;
	/**
	 * Tree root, replaced by each browse or test so that old nodes are dropped.
	 */
	DefaultMutableTreeNode root=new DefaultMutableTreeNode();
	SyncObj syncObj=null;
	/**
	 * Created lazily by updateDirectoryList and nulled on cancel, so each browse session starts
	 * with a fresh controller.
	 */
	com.cyvatec.sync.Sync syncController=null;
	/**
	 * URL of the listed base folder; refreshExpanded, Choose and Create Folder append relative
	 * paths to it.
	 */
	String rootUrl=null;
	/**
	 * While true, applyButton_actionPerformed does nothing; this stops listeners fired by
	 * programmatic field changes from saving half-loaded values.
	 */
	boolean noSave=false;

	public static Properties copiedSettings = null;

	private JTextField usernameText = new JTextField();
	private JLabel jLabel2 = new JLabel();
	private JLabel jLabel3 = new JLabel();
	private JPasswordField passwordText = new JPasswordField();
	JLabel pathLabel = new JLabel();
	private JPanel serverInfoPanel = new JPanel();
	private JLabel jLabel5 = new JLabel();
	private JTextField jTextField3 = new JTextField();
	private JLabel jLabel6 = new JLabel();
	private JTextField jTextField4 = new JTextField();
	private JLabel jLabel7 = new JLabel();
	private JTextField serverPortText = new JTextField();
	private JLabel jLabel8 = new JLabel();
	private JTextField serverIPText = new JTextField();
	private JButton browseButton = new JButton();
	private JPanel directoryPanel = new JPanel();
	private JScrollPane directoryListPane = new JScrollPane();
	private JButton chooseButton = new JButton();
	private JButton createFolderBrowseButton = new JButton();
	private JPanel jPanel3 = new JPanel();
	private JButton cancelDirectoryButton = new JButton();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JLabel directoryPathLabel = new JLabel();
	private JComboBox protocolCombo = new JComboBox();
	private JLabel jLabel1 = new JLabel();
	private JPanel serverInfoSetupPanel = new JPanel();
	private FlowLayout flowLayout1 = new FlowLayout();
	private JPanel jPanel2 = new JPanel();
	private BorderLayout borderLayout2 = new BorderLayout();
	private JLabel jLabel4 = new JLabel();
	private JButton testButton = new JButton();
	private JTextArea pathText = new JTextArea();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JPanel jPanel4 = new JPanel();
	private FlowLayout flowLayout2 = new FlowLayout();
	private JPanel jPanel5 = new JPanel();
	private BorderLayout borderLayout3 = new BorderLayout();
	private JPanel jPanel6 = new JPanel();
	private FlowLayout flowLayout3 = new FlowLayout();
	private JPanel jPanel7 = new JPanel();
	private BorderLayout borderLayout4 = new BorderLayout();
	private BorderLayout borderLayout5 = new BorderLayout();

	/**
	 * Holds the SSH key fields; toggleServerFields shows it only while an sftp protocol is
	 * selected.
	 */
	JPanel ssh_options_panel = new JPanel();
	JCheckBox ssh_two_factor = new JCheckBox("Two Factor Auth");
	


	/**
	 * jbInit builds the fixed layout first; the SSH fields are built here afterwards and appended
	 * to jPanel6 below the server fields.
	 */
	public LocationPicker() {
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Each DropTarget routes its events to this panel's listener methods, so a drop on any of
		// these components is handled the same way.
		new DropTarget(this,this);
		new DropTarget(pathText,this);

		new DropTarget(serverInfoSetupPanel,this);

		ssh_options_panel.setVisible(true);
		ssh_options_panel.setPreferredSize(new Dimension(390,70));
		jPanel6.add(ssh_options_panel);


		JLabel lblSshPrivateKey = new JLabel("SSH Private Key:");
		ssh_options_panel.add(lblSshPrivateKey);
		
		// These SSH fields have no initializer, so they must be created here before anything reads
		// them; each key release saves at once.
		ssh_private_key = new JTextField();
		ssh_private_key.addKeyListener(new LocationPickerApplyKeyAdapter(this));
		ssh_private_key.setPreferredSize(new Dimension(240,28));
		ssh_private_key.setBounds(new Rectangle(97, 62, 122, 22));
		ssh_options_panel.add(ssh_private_key);
		
		JLabel lblKeyPassword = new JLabel();
		lblKeyPassword.setText("Key Password:");
		lblKeyPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		lblKeyPassword.setBounds(new Rectangle(4, 95, 91, 16));
		ssh_options_panel.add(lblKeyPassword);
		
		ssh_private_key_pass = new JPasswordField();
		ssh_private_key_pass.addKeyListener(new LocationPickerApplyKeyAdapter(this));
		ssh_private_key_pass.setPreferredSize(new Dimension(120,28));
		ssh_private_key_pass.setBounds(new Rectangle(97, 92, 122, 22));
		ssh_options_panel.add(ssh_private_key_pass);
		
		// Toggling two-factor saves immediately, like the text fields do.
		ssh_two_factor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyButton_actionPerformed(null);
				
			}
		});
		ssh_two_factor.setToolTipText("Some SFTP servers might require both a username and password as well as a private/public key pair to authenticate.");
		ssh_options_panel.add(ssh_two_factor);

		new DropTarget(directoryListPane,this);
		new DropTarget(serverInfoPanel,this);
	}

	/**
	 * serverInfoSetupPanel uses a null layout, so its children are placed only by their setBounds
	 * rectangles; the other panels use Border or Flow layouts.
	 */
	private void jbInit() throws Exception {
		serverInfoPanel.setPreferredSize(new Dimension(330,310));
		serverInfoPanel.setLayout(borderLayout5);
		pathLabel.addMouseListener(new SettingsPopupMouseAdapter(this));
		pathLabel.setPreferredSize(new Dimension(100,32));
		pathLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		pathLabel.setText("Root Path:");
		pathLabel.setIcon(new ImageIcon(getClass().getResource("/assets/folder.png")));

		passwordText.setBounds(new Rectangle(97, 92, 122, 22));
		passwordText.addKeyListener(new PasswordTextKeyAdapter(this));
		jLabel3.setBounds(new Rectangle(4, 95, 91, 16));
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText("Password:");
		jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel2.setText("Username:");
		jLabel2.setBounds(new Rectangle(4, 65, 91, 16));
		usernameText.setBounds(new Rectangle(97, 62, 122, 22));
		usernameText.addKeyListener(new UsernameTextKeyAdapter(this));
		setLayout(borderLayout2);
		jLabel5.setBounds(new Rectangle(6, 33, 88, 16));
		jLabel5.setText("Server Port:");
		jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
		jTextField3.setBounds(new Rectangle(96, 2, 159, 22));
		jLabel6.setBounds(new Rectangle(6, 2, 88, 16));
		jLabel6.setText("Server IP:");
		jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
		jTextField4.setBounds(new Rectangle(96, 64, 159, 22));
		jLabel7.setBounds(new Rectangle(4, 35, 91, 16));
		jLabel7.setText("Server Port:");
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		serverPortText.setBounds(new Rectangle(97, 32, 55, 22));
		serverPortText.addKeyListener(new ServerPortTextKeyAdapter(this));
		jLabel8.setBounds(new Rectangle(4, 5, 91, 16));
		jLabel8.setText("Host Name:");
		jLabel8.setHorizontalAlignment(SwingConstants.RIGHT);
		serverIPText.setBounds(new Rectangle(97, 2, 274, 22));
		serverIPText.addKeyListener(new ServerIPTextKeyAdapter(this));
		setPreferredSize(new Dimension(520,489));
		setSize(new Dimension(1151,300));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseButton_actionPerformed(e);
			}
		});
		browseButton.setText("Browse...");
		browseButton.setOpaque(false);
		directoryPanel.setVisible(false);
		directoryPanel.setBorder(BorderFactory.createEtchedBorder());
		directoryPanel.setLayout(borderLayout1);
		chooseButton.setOpaque(false);
		chooseButton.setText("Choose");
		chooseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseButton_actionPerformed(e);
			}
		});
		createFolderBrowseButton.setOpaque(false);
		createFolderBrowseButton.setText("Create Folder");
		createFolderBrowseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createFolderBrowseButton_actionPerformed(e);
			}
		});
		jPanel3.setLayout(flowLayout1);
		jPanel3.setMinimumSize(new Dimension(150,40));
		jPanel3.setPreferredSize(new Dimension(430,40));
		jPanel3.setSize(new Dimension(332,40));
		cancelDirectoryButton.setOpaque(false);
		cancelDirectoryButton.setText("Cancel");
		cancelDirectoryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelDirectoryButton_actionPerformed(e);
			}
		});
		directoryPathLabel.setFont(new Font("Arial",Font.PLAIN,10));
		directoryPathLabel.setHorizontalAlignment(SwingConstants.CENTER);
		directoryPathLabel.setText("/");
		protocolCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				protocolCombo_actionPerformed(e);
			}
		});
		jLabel1.setText("Protocol:");
		serverInfoSetupPanel.setPreferredSize(new Dimension(390,120));
		serverInfoSetupPanel.setSize(new Dimension(390,120));
		// Null layout: the host, port, credential and test controls below are positioned
		// absolutely.
		serverInfoSetupPanel.setLayout(null);
		jLabel4.setFont(new Font("Lucida Grande",Font.PLAIN,10));
		jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel4.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabel4.setText("(FTP=21, SFTP=22, HTTP=80, HTTPS=443)");
		jLabel4.setBounds(new Rectangle(152, 35, 226, 16));
		testButton.setOpaque(false);
		testButton.setBounds(new Rectangle(228, 72, 108, 31));
		testButton.setText("Test...");
		testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testButton_actionPerformed(e);
			}
		});
		pathText.setFont(new Font("Lucida Grande",Font.PLAIN,10));
		pathText.setBorder(BorderFactory.createEtchedBorder());
		pathText.setMinimumSize(new Dimension(1000,60));
		pathText.setOpaque(false);
		pathText.addKeyListener(new PathTextKeyAdapter(this));
		pathText.addFocusListener(new PathTextFocusAdapter(this));
		jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		jPanel4.setLayout(flowLayout2);
		flowLayout2.setAlignment(FlowLayout.LEFT);
		flowLayout2.setVgap(0);
		jPanel5.setLayout(borderLayout3);
		jPanel6.setPreferredSize(new Dimension(404,130));
		jPanel6.setLayout(flowLayout3);
		flowLayout3.setAlignment(FlowLayout.LEFT);
		flowLayout3.setVgap(0);
		jPanel7.setMinimumSize(new Dimension(386,91));
		jPanel7.setPreferredSize(new Dimension(400,100));
		jPanel7.setLayout(borderLayout4);
		jPanel5.setMinimumSize(new Dimension(108,82));
		jLabel10.setText("Loading...");
		loadingLabel.setPreferredSize(new Dimension(300,20));
		loadingPanel.setVisible(false);
		jPanel3.add(createFolderBrowseButton, null);
		jPanel3.add(jPanel2, null);
		jPanel3.add(cancelDirectoryButton, null);
		jPanel3.add(chooseButton, null);
		add(loadingPanel, BorderLayout.SOUTH);
		add(serverInfoPanel, BorderLayout.NORTH);
		directoryPanel.add(directoryPathLabel, BorderLayout.NORTH);
		directoryPanel.add(directoryListPane, BorderLayout.CENTER);
		directoryPanel.add(jPanel3, BorderLayout.SOUTH);
		serverInfoSetupPanel.add(jLabel8, null);
		serverInfoSetupPanel.add(serverIPText, null);
		serverInfoSetupPanel.add(jLabel7, null);
		serverInfoSetupPanel.add(serverPortText, null);
		serverInfoSetupPanel.add(jLabel4, null);
		serverInfoSetupPanel.add(jLabel2, null);
		serverInfoSetupPanel.add(usernameText, null);
		serverInfoSetupPanel.add(jLabel3, null);
		serverInfoSetupPanel.add(passwordText, null);
		serverInfoSetupPanel.add(testButton, null);
		serverInfoPanel.add(jPanel7, BorderLayout.NORTH);
		jPanel4.add(jLabel1, null);
		jPanel4.add(protocolCombo, null);
		jPanel4.add(browseButton, null);
		jPanel7.add(jPanel5, BorderLayout.CENTER);
		jPanel7.add(jPanel4, BorderLayout.NORTH);
		jPanel5.add(pathLabel, BorderLayout.WEST);
		jPanel5.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.setViewportView(pathText);
		serverInfoPanel.add(jPanel6, BorderLayout.CENTER);
		jPanel6.add(serverInfoSetupPanel, null);
		add(directoryPanel, BorderLayout.CENTER);
		loadingPanel.add(jLabel10, null);
		loadingPanel.add(loadingLabel, null);

		noSave = true;
		protocolCombo.addItem("file://");
		protocolCombo.addItem("ftp://");
		protocolCombo.addItem("ftps://");
		protocolCombo.addItem("sftp://");
		protocolCombo.addItem("http://");
		protocolCombo.addItem("https://");
		noSave = false;
	}

	/**
	 * Binds the panel to settings[type], creating an empty sub-Properties on first use, then fills
	 * the fields from it.
	 */
	public void show(String type,Properties p,Vector syncs,Properties status) {
		this.syncs = syncs;
		this.status = status;
		this.type = type;
		sync = p;

		Properties pp = (Properties) sync.get(type);
		if (pp == null) {
			pp = new Properties();
			sync.put(type,pp);
		}

		p = pp;
		saver = pp;

		// setSelectedIndex and setText fire listeners; with noSave set, they cannot write partly
		// loaded fields back into the settings.
		noSave = true;

		for (int x = 0; x < protocolCombo.getItemCount(); x++) {
			if (protocolCombo.getItemAt(x).toString().startsWith(p.getProperty("protocol","file") + ":")) {
				protocolCombo.setSelectedIndex(x);
			}
		}

		serverIPText.setText(p.getProperty("serverIP",""));
		serverPortText.setText(p.getProperty("serverPort",""));
		usernameText.setText(p.getProperty("username",""));
		passwordText.setText(Common.decode_pass(p.getProperty("password","")));
		pathText.setText(p.getProperty("path","/"));
		// SSH values are only loaded for sftp; for other protocols the SSH fields keep whatever
		// they held.
		if (protocolCombo.getSelectedItem().toString().startsWith("sftp")) {
			ssh_private_key.setText(p.getProperty("ssh_private_key",""));
			ssh_private_key_pass.setText(p.getProperty("ssh_private_key_pass",""));
			ssh_two_factor.setSelected(p.getProperty("ssh_two_factor","").equals("true"));

		}
		noSave = false;

		// Runs after noSave is cleared, so the toggle's save writes the loaded values back
		// normalized, for example with a default port filled in.
		if (protocolCombo.getSelectedIndex() == 0) {
			hideServerInfoSetupPanel();
		}
		else {
			toggleServerFields(true);
		}
	}

	void applyButton_actionPerformed(ActionEvent e) {
		if (noSave) {
			return;
		}
		updateProp(saver);
	}

	/**
	 * Copies all fields into p, normalizing the port and path. Browse, test and create folder pass
	 * a fresh Properties to take a snapshot without touching saver.
	 */
	public void updateProp(Properties p) {
		String protocol = protocolCombo.getSelectedItem().toString();
		protocol = protocol.substring(0,protocol.indexOf(":"));

		// Only an empty or well-known port is replaced by the protocol default, so a custom port
		// such as 2121 is kept. Switching ftp to sftp turns 21 into 22. For file, no branch
		// matches and the port is left as is.
		if (serverPortText.getText().equals("") ||
				serverPortText.getText().equals("21") ||
				serverPortText.getText().equals("80") ||
				serverPortText.getText().equals("443") ||
				serverPortText.getText().equals("22")) {
			if (protocol.equalsIgnoreCase("ftp")) {
				serverPortText.setText("21");
			}
			if (protocol.equalsIgnoreCase("ftps")) {
				serverPortText.setText("21");
			}
			if (protocol.equalsIgnoreCase("sftp")) {
				serverPortText.setText("22");
			}
			if (protocol.equalsIgnoreCase("http")) {
				serverPortText.setText("80");
			}
			if (protocol.equalsIgnoreCase("https")) {
				serverPortText.setText("443");
			}
		}

		p.put("protocol",protocol);
		p.put("serverIP",serverIPText.getText());
		p.put("serverPort",serverPortText.getText());
		p.put("username",usernameText.getText());
		p.put("password",Common.encode_pass(new String(passwordText.getPassword())));
		String the_dir = pathText.getText();

		// Unless syncType is "merge", only the first line of the path is kept: "/a/\r\n/b/"
		// becomes "/a/". With no syncType entry, all lines stay.
		Properties syncType = ((Properties) sync.get("syncType"));

		if (syncType != null && !syncType.getProperty("syncType","").equals("merge")) {
			if (the_dir.indexOf("\r") >= 0) {
				the_dir = the_dir.substring(0,the_dir.indexOf("\r")).trim();
			}
			if (the_dir.indexOf("\n") >= 0) {
				the_dir = the_dir.substring(0,the_dir.indexOf("\n")).trim();
			}
		}

		// For local paths the text is canonicalized and then forced into slash form. For example,
		// "C:\data" becomes "C:/data" and then "/C:/data/". If canonicalization fails, the raw
		// text is still normalized.
		if (protocol.equalsIgnoreCase("file")) {
			File f = new File(the_dir);
			try {
				the_dir = f.getCanonicalPath();
			}
			catch (Exception ee) {
				Common.debug(1,ee);
			}

			the_dir = the_dir.replace('\\','/');
			if (!the_dir.startsWith("/")) {
				the_dir = "/" + the_dir;
			}
			if (!the_dir.endsWith("/")) {
				the_dir = the_dir + "/";
			}
			// A path that starts with four slashes has two removed, leaving a leading "//".
			if (the_dir.startsWith("////")) {
				the_dir = the_dir.substring(2);
			}
		}

		// The SSH values are written only for sftp, so other protocols leave any stored key
		// settings untouched.
		if (protocol.equalsIgnoreCase("sftp")) {
			p.put("ssh_private_key",ssh_private_key.getText());
			p.put("ssh_private_key_pass",new String(ssh_private_key_pass.getPassword()));
			p.put("ssh_two_factor",String.valueOf(ssh_two_factor.isSelected()));
		}
		p.put("path",the_dir);
	}

	/**
	 * Closes the folder browser, then reloads every field from the stored settings.
	 */
	void cancelButton_actionPerformed(ActionEvent e) {
		cancelDirectoryButton_actionPerformed(null);
		show(type,sync,syncs,status);
	}

	/**
	 * Applies the same slash normalization as updateProp, but without canonicalization and for
	 * every protocol. "data\sub" becomes "/data/sub/" and an empty field becomes "/". A multi-line
	 * value is only adjusted at its start and end.
	 */
	void pathText_focusLost(FocusEvent e) {
		String the_dir = pathText.getText().trim();
		the_dir = the_dir.replace('\\','/');
		if (!the_dir.startsWith("/")) {
			the_dir = "/" + the_dir;
		}
		if (!the_dir.endsWith("/")) {
			the_dir = the_dir + "/";
		}
		if (the_dir.startsWith("////")) {
			the_dir = the_dir.substring(2);
		}

		pathText.setText(the_dir);
		applyButton_actionPerformed(null);
	}

	/**
	 * Clearing the server fields before disabling them means the save in toggleServerFields stores
	 * empty host, port and credentials for local paths.
	 */
	public void hideServerInfoSetupPanel() {
		serverPortText.setText("");
		serverIPText.setText("");
		usernameText.setText("");
		passwordText.setText("");
		toggleServerFields(false);
	}

	/**
	 * SSH panel visibility follows the selected protocol rather than `enabled`; the method ends by
	 * saving the current field state.
	 */
	public void toggleServerFields(boolean enabled) {
		ssh_options_panel.setVisible(protocolCombo.getSelectedItem().toString().startsWith("sftp:"));
		serverInfoSetupPanel.setVisible(enabled);
		serverPortText.setEnabled(enabled);
		serverIPText.setEnabled(enabled);
		usernameText.setEnabled(enabled);
		passwordText.setEnabled(enabled);

		applyButton_actionPerformed(null);
	}

	/**
	 * Opens the folder tree for the current, unsaved field values. A new tree is built each time;
	 * its expansion listener loads child folders lazily through refreshExpanded.
	 */
	void browseButton_actionPerformed(ActionEvent e) {
		Properties p = new Properties();
		updateProp(p);

		root = new DefaultMutableTreeNode();
		cbt = new CheckboxNodeTree(root);
		cbt.setRootVisible(false);
		cbt.setVisible(true);
		cbt.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeCollapsed(TreeExpansionEvent e) {
			}

			public void treeExpanded(TreeExpansionEvent e) {
				refreshExpanded(e);
			}
		});
		directoryListPane.setViewportView(cbt);

		directoryPanel.setPreferredSize(serverInfoPanel.getPreferredSize());
		directoryPanel.setVisible(true);
		// The list stays hidden and the loading panel shows until expandNodes finishes walking the
		// stored paths.
		directoryListPane.setVisible(false);
		loadingPanel.setVisible(true);
		loadingLabel.setText("");

		if (p.getProperty("path").trim().equals("")) {
			p.put("path","/");
		}
		// For each stored path line, every ancestor prefix is queued for expansion and the full
		// path is queued for checking. For "/a/b/c/", the split gives ["", "a", "b", "c"]; "/a/"
		// and "/a/b/" are queued to expand, and "/a/b/c/" is queued to check. A duplicate ancestor
		// shared by two lines is queued once.
		try {
			BufferedReader br = new BufferedReader(new StringReader(p.getProperty("path")));
			String line = "";
			nodesToExpand.removeAllElements();
			while ((line = br.readLine()) != null) {
				String[] parts = line.split("/");
				String partTotal = "/";
				for (int x = 1; x < parts.length; x++) {
					partTotal = partTotal + parts[x] + "/";
					if (nodesToExpand.indexOf(partTotal) < 0 && x < parts.length - 1) {
						nodesToExpand.addElement(partTotal);
					}
				}
				if (!partTotal.equals("/")) {
					nodesToCheck.addElement(partTotal);
				}
			}
			// Lists from "/". Only for a root path is expandNodes called directly here; otherwise
			// it runs later from refreshExpanded after an expansion event.
			updateDirectoryList(p,"/");
			if (p.getProperty("path").trim().equals("/")) {
				expandNodes();
			}
			return;
		}
		catch (Exception ee) {
			// A listing failure, such as an empty host for a remote protocol, shows its message
			// and closes the browser again.
			Common.debug(0,ee);
			JOptionPane.showMessageDialog(this,ee.getMessage());
			cancelDirectoryButton_actionPerformed(null);
		}
	}
	/**
	 * Ancestor paths still to expand, in order; expandNodes takes one per call. nodesToCheck holds
	 * full paths to tick once expansion ends. Both are emptied by
	 * cancelDirectoryButton_actionPerformed.
	 */
	Vector nodesToExpand = new Vector();
	Vector nodesToCheck = new Vector();

	/**
	 * Walks down by path prefix. Searching "/a/b/": the child "/a/" is a proper prefix, so the
	 * search recurses into it, while "/ab/" is not a prefix. The trailing slash in buildPath keeps
	 * "/a" from matching "/ab". Returns null when the node has not been loaded.
	 */
	public DefaultMutableTreeNode findChild(DefaultMutableTreeNode node,String childPath) {
		for (int x = 0; x < node.getChildCount(); x++) {
			String path = buildPath((DefaultMutableTreeNode) node.getChildAt(x));
			if (childPath.startsWith(path) && !path.equals(childPath)) {
				return findChild((DefaultMutableTreeNode) node.getChildAt(x),childPath);
			}
			else if (path.equals(childPath)) {
				return ((DefaultMutableTreeNode) node.getChildAt(x));
			}
		}
		return null;
	}

	/**
	 * Advances the browse sequence by one step: it expands one queued ancestor, or, once none
	 * remain, ticks the queued paths and shows the tree. Each expansion fires refreshExpanded,
	 * which calls this again, so the queue drains one node per event.
	 */
	public void expandNodes() {
		boolean display = false;
		if (nodesToExpand.size() > 0) {
			cbt.setVisible(false);
			String path = nodesToExpand.remove(0).toString();
			Common.debug(3,"Firing expand:" + path);
			DefaultMutableTreeNode node = findChild(root,path);
			// An ancestor that is not in the tree, such as a deleted folder, abandons the
			// remaining expansions and shows the tree without ticking anything.
			if (node == null) {
				nodesToExpand.removeAllElements();
				display=true;
			}
			else {
				cbt.expandPath(new TreePath(node));
				loadingLabel.setText(path);
			}
		}
		else if (nodesToCheck.size() > 0) {
			while (nodesToCheck.size() > 0) {
				String path = nodesToCheck.remove(0).toString();
				DefaultMutableTreeNode node = findChild(root,path);
				// Paths whose node was never loaded are skipped, not treated as errors.
				if (node == null) {
					continue;
				}
				CheckBoxNode cbnode = (CheckBoxNode) node.getUserObject();
				cbnode.setSelected(true);
			}
			cbt.repaint();
			serverInfoPanel.setVisible(false);
			loadingPanel.setVisible(false);
			directoryListPane.setVisible(true);
			cbt.setVisible(true);
		}else{
			display=true;
		}
		
		if(display){
			cbt.repaint();
			serverInfoPanel.setVisible(false);
			loadingPanel.setVisible(false);
			directoryListPane.setVisible(true);
			cbt.setVisible(true);
		}
	}

	public void updateDirectoryList(Properties p,String path) throws Exception {
		if (p.getProperty("serverIP").equals("") && !p.getProperty("protocol","").equalsIgnoreCase("file")) {
			throw new Exception("Invalid host name.");
		}

		String url = p.getProperty("protocol") + "://" + Common.url_encode(p.getProperty("username")) + ":" + Common.url_encode(Common.decode_pass(p.getProperty("password"))) + "@" + p.getProperty("serverIP") + ":" + p.getProperty("serverPort") + path;

		if (p.getProperty("protocol","").equalsIgnoreCase("file")) {
			url = p.getProperty("protocol") + "://" + path;
		}
		rootUrl = url;
		// Each listing gets a SyncObj built from this URL and snapshot; createFolderPath and
		// cancel later replace or reset this field.
		syncObj = Common.getSyncObj(url,p);
		if (syncController == null) {
			syncController = new com.cyvatec.sync.Sync(1,new Properties(),new Properties(),false,false);
		}

		String rootPath = path;

		DArrayList list = new DArrayList(false);
		syncObj.getList(url,rootPath,list,syncController,1,true,false);

		// Destination trees, and trees for any syncType other than merge, allow only single
		// checks; the second test can override the first.
		if (type.equals("destination")) {
			cbt.setSingleChecks(true);
		}
		else {
			cbt.setSingleChecks(false);
		}
		
		Properties syncType = ((Properties) sync.get("syncType"));
		if (syncType != null && !syncType.getProperty("syncType","").equals("merge")) {
			cbt.setSingleChecks(true);
		}

		if (cbt != null) {
			refresh(root,"/",url,rootPath);
		}

		// Long paths keep only their last 70 characters behind "...": a 100-character path is
		// shown as 73 characters.
		if (path.length() > 70) {
			path = "..." + path.substring(path.length() - 70);
		}

		directoryPathLabel.setText(path);
	}

	/**
	 * Lists currentPath and adds one node per entry, skipping names that start with ".". In
	 * multi-check mode a new node inherits its parent's checked state.
	 */
	public void refresh(DefaultMutableTreeNode rootNode,String currentPath,String url,String rootPath) throws Exception {

		DArrayList list = new DArrayList(false);
		syncObj.getList(url,currentPath,list,syncController,1,true,false);
		for (int x = 0; x < list.size(); x++) {
			HashMap item = (HashMap) list.get(x);
			if (getProperty(item,"name","").startsWith(".")) {
				continue;
			}

			boolean checked = false;
			if (rootNode.getUserObject() instanceof CheckBoxNode) {
				checked = ((CheckBoxNode) rootNode.getUserObject()).isSelected();
			}
			if(cbt.isSingleChecks()){
				checked=false;
			}
			DefaultMutableTreeNode node = new CheckBoxNode(getProperty(item,"name",""),checked).makeNode();
			rootNode.add(node);

			// Directories on the way to rootPath are loaded eagerly, compared case-insensitively.
			// For example, with rootPath "/a/b/", currentPath "/" and item "a", "/A/B/" starts
			// with "/A/", so the method recurses into "/a/".
			if (getProperty(item,"type","").equals("DIR") && (rootPath.toUpperCase().startsWith(currentPath.toUpperCase() + getProperty(item,"name","").toUpperCase() + "/"))) {
				refresh(node,currentPath + getProperty(item,"name","") + "/",url + getProperty(item,"name","") + "/",rootPath);
			}
			else if (getProperty(item,"type","").equals("DIR")) {
				// placeholder child so the folder shows as expandable
				DefaultMutableTreeNode tempNode = new DefaultMutableTreeNode("");
				node.add(tempNode);
			}
		}
		// Marks that a listing just ran, so the expansion event fired next schedules the following
		// expandNodes step.
		okExpand = true;
		cbt.expandPath(new TreePath(rootNode.getPath()));
	}

	/**
	 * Joins node names from the root into a slash path, skipping the invisible root and the empty
	 * placeholder nodes. The chain root > "a" > "b" gives "/a/b/", and the root alone gives "/".
	 */
	public String buildPath(DefaultMutableTreeNode node) {
		Object[] pathNodes = node.getPath();
		String path = "/";
		for (int x = 0; x < pathNodes.length; x++) {
			if (pathNodes[x].toString() == null || pathNodes[x].toString().equals("")) {
				continue;
			}
			path = path + pathNodes[x].toString() + "/";
		}
		return path;
	}
	/**
	 * Set by refresh and cleared at the end of refreshExpanded, so only an expansion that
	 * performed a listing continues the browse sequence.
	 */
	boolean okExpand = false;


	/**
	 * Replaces a node's children, usually a placeholder, with a fresh listing whenever the user or
	 * expandNodes expands it. rootUrl ends with "/", so path "/a/" gives rootUrl + "a/".
	 */
	public void refreshExpanded(TreeExpansionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
		String path = buildPath(node);
		Common.debug(3,"Expanding:" + path);
		try {
			node.removeAllChildren();
			// Calling reload after changing the node's children makes the tree repaint them.
			refresh(node,path,rootUrl + path.substring(1),path);
			((DefaultTreeModel) cbt.getModel()).reload(node);
		}
		catch (Exception ee) {
			Common.debug(1,ee);
			JOptionPane.showMessageDialog(this,ee.getMessage());
		}

		if (okExpand) {
			// The next expandNodes step runs on a helper thread that waits 100 ms and then hands
			// back to the event thread; this lets the current expansion finish before the next one
			// starts.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(100);
						// on the event thread, unless Cancel has closed the folder list meanwhile
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								if (cbt != null)
									expandNodes();
							}
						});
					}
					catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			}).start();
		}
		okExpand = false;
	}

	/**
	 * Leaves browse mode: it resets the connection and drops the tree and both queues, then shows
	 * the server fields again. Setting cbt to null stops any pending expandNodes step from
	 * running.
	 */
	void cancelDirectoryButton_actionPerformed(ActionEvent e) {
		if (syncObj != null) {
			syncObj.reset();
		}
		syncObj = null;
		syncController = null;
		cbt = null;
		nodesToCheck.removeAllElements();
		nodesToExpand.removeAllElements();
		directoryPanel.setVisible(false);
		serverInfoPanel.setVisible(true);
		loadingPanel.setVisible(false);
		applyButton_actionPerformed(null);
	}

	/**
	 * Writes every checked subtree root back as a full path, one per line, prefixed with the path
	 * part of rootUrl. With base "/" and the checked chain "a" > "b", the result is "/a/b/". If
	 * nothing is checked, the selected row is used instead.
	 */
	void chooseButton_actionPerformed(ActionEvent e) {
		if (cbt != null) {
			String allPaths = "";
			TreePath[] paths = cbt.getCheckedRoots();
			for (int x = 0; x < paths.length; x++) {
				TreePath tp = paths[x];
				String path = "";
				for (int xx = 0; xx < tp.getPathCount(); xx++) {
					if (tp.getPathComponent(xx).toString() == null || tp.getPathComponent(xx).toString().equals("")) {
						continue;
					}
					path = path + tp.getPathComponent(xx).toString() + "/";
				}
				allPaths = allPaths + new com.cyvatec.VRL(rootUrl).getPath() + path + "\r\n";
			}

			pathText.setText(allPaths.trim());
			if (allPaths.trim().equals("") && cbt.getSelectionPath() != null) {

				TreePath tp = cbt.getSelectionPath();
				String path = "";
				for (int xx = 0; xx < tp.getPathCount(); xx++) {
					if (tp.getPathComponent(xx).toString() == null || tp.getPathComponent(xx).toString().equals("")) {
						continue;
					}
					path = path + tp.getPathComponent(xx).toString() + "/";
				}
				allPaths = allPaths + new com.cyvatec.VRL(rootUrl).getPath() + path + "\r\n";

				pathText.setText(allPaths.trim());
			}
		}
		// Closing the browser also saves; the extra save afterwards stores the chosen paths.
		cancelDirectoryButton_actionPerformed(null);
		applyButton_actionPerformed(null);
	}

	/**
	 * Every edit saves at once, so there is no separate apply step; the same holds for the
	 * handlers below.
	 */
	void serverIPText_keyReleased(KeyEvent e) {
		applyButton_actionPerformed(null);
	}

	void usernameText_keyReleased(KeyEvent e) {
		applyButton_actionPerformed(null);
	}

	void passwordText_keyReleased(KeyEvent e) {
		applyButton_actionPerformed(null);
	}

	void pathText_keyReleased(KeyEvent e) {
		applyButton_actionPerformed(null);
	}

	void serverPortText_keyReleased(KeyEvent e) {
		applyButton_actionPerformed(null);
	}

	void protocolCombo_actionPerformed(ActionEvent e) {
		applyButton_actionPerformed(null);

		if (protocolCombo.getSelectedIndex() == 0) {
			hideServerInfoSetupPanel();
		}
		else {
			toggleServerFields(true);
		}
	}

	/**
	 * The etched border is drop feedback; it is removed again on drag exit or after a drop.
	 */
	public void dragEnter(java.awt.dnd.DropTargetDragEvent event) {
		event.acceptDrag(DnDConstants.ACTION_COPY);
		setBorder(BorderFactory.createEtchedBorder());
	}

	public void dragExit(java.awt.dnd.DropTargetEvent event) {
		setBorder(null);
	}

	public void dragOver(java.awt.dnd.DropTargetDragEvent event) {
		event.acceptDrag(DnDConstants.ACTION_COPY);
	}

	public void dropActionChanged(java.awt.dnd.DropTargetDragEvent event) {
	}

	public void drop(java.awt.dnd.DropTargetDropEvent event) {
		event.acceptDrop(DnDConstants.ACTION_COPY);
		processFlavors(event.getTransferable());
		setBorder(null);
	}

	/**
	 * Scans every offered flavor; only file lists are used, and within them only directories. Each
	 * directory found sets the path and saves, so the last one wins. A flavor whose data cannot be
	 * read is passed over.
	 */
	public void processFlavors(java.awt.datatransfer.Transferable data) {
		java.awt.datatransfer.DataFlavor[] flavors = data.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			try {
				Object stuff = data.getTransferData(flavors[i]);
				if (stuff instanceof List) {
					List list = (List) stuff;
					for (int j = 0; j < list.size(); j++) {
						Object item = list.get(j);
						if (item instanceof File && ((File) item).isDirectory()) {
							// The dropped directory gets the same slash normalization as the local
							// paths in updateProp.
							String the_dir = ((File) item).getCanonicalPath();
							the_dir = the_dir.replace('\\','/');
							if (!the_dir.startsWith("/")) {
								the_dir = "/" + the_dir;
							}
							if (!the_dir.endsWith("/")) {
								the_dir = the_dir + "/";
							}
							if (the_dir.startsWith("////")) {
								the_dir = the_dir.substring(2);
							}
							pathText.setText(the_dir);
						}
						else {
							continue;
						}
						pathText_keyReleased(null);
					}
				}
				else {
					continue;
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Checks the current field values without saving them. Local paths are checked for an existing
	 * directory. Remote settings get a full listing of the path into a throwaway tree, and success
	 * is reported only if no exception is raised.
	 */
	void testButton_actionPerformed(ActionEvent e) {
		Properties p = new Properties();
		updateProp(p);

		if (p.getProperty("protocol","").equalsIgnoreCase("file")) {
			if (new File(p.getProperty("path")).exists() && new File(p.getProperty("path")).isDirectory()) {
				JOptionPane.showMessageDialog(this,"Folder path verified that it exists.");
			}
			else {
				JOptionPane.showMessageDialog(this,"Folder path could not be found!");
			}
		}
		else {
			try {
				root = new DefaultMutableTreeNode();
				cbt = new CheckboxNodeTree(root);
				updateDirectoryList(p,p.getProperty("path"));
				JOptionPane.showMessageDialog(this,"Connection verified succesfully.\r\nUse the 'Browse...' button to choose a folder on this server.");
			}
			catch (Exception ee) {
				Common.debug(0,ee);
				JOptionPane.showMessageDialog(this,ee.getMessage());
			}
		}
	}

	/**
	 * Gives a null-safe string value from a listing entry: a missing or null value returns
	 * defaultVal, anything else its toString.
	 */
	public static String getProperty(HashMap p,String key,String defaultVal) {
		String val = null;
		if (p.get(key) == null) {
			val = defaultVal;
		}
		else {
			val = p.get(key).toString();
		}

		return val;
	}

	public static String getProperty(HashMap p,String key) {
		return getProperty(p,key,null);
	}


	/**
	 * Works on the open folder browser, since cbt and rootUrl come from browse. Creates the named
	 * folder under cbt.getPath(), then re-lists the selected node, or the tree root if nothing is
	 * selected. An empty or cancelled name does nothing.
	 */
	void createFolderBrowseButton_actionPerformed(ActionEvent e) {
		Properties p = new Properties();
		updateProp(p);

		String folderName = JOptionPane.showInputDialog(this,LOC.G("Enter a folder name:"));
		if (folderName != null && !folderName.trim().equals("")) {
			String path = cbt.getPath() + "/" + folderName + "/";
			createFolderPath(rootUrl + path);

			Object o = (cbt.getSelectionPath() != null ? cbt.getSelectionPath().getLastPathComponent() : cbt.getModel().getRoot());

			((DefaultMutableTreeNode) o).removeAllChildren();
			try {
				refresh(((DefaultMutableTreeNode) o),cbt.getPath() + "/",rootUrl + (cbt.getPath() + "/").substring(1),cbt.getPath() + "/");
			}
			catch (Exception ee) {
				Common.debug(0,ee);
				JOptionPane.showMessageDialog(this,ee.getMessage());
			}
			((DefaultTreeModel) cbt.getModel()).reload(((DefaultMutableTreeNode) o));
		}
	}

	/**
	 * Builds a new SyncObj from the saved settings and replaces the field; the current time in
	 * milliseconds is passed along to mkdir. Errors are shown in a dialog and not rethrown.
	 */
	public void createFolderPath(String url) {
		syncObj = Common.getSyncObj(url,saver);
		try {
			syncObj.mkdir(url,new Date().getTime());
			JOptionPane.showMessageDialog(this,"Folder Created.");
		}
		catch (Exception ee) {
			Common.debug(0,ee);
			JOptionPane.showMessageDialog(this,ee.getMessage());
		}
	}

	/**
	 * Shown during browse; loadingLabel names the path currently being expanded.
	 */
	private JPanel loadingPanel = new JPanel();
	private JLabel loadingLabel = new JLabel();
	private JLabel jLabel10 = new JLabel();
	/**
	 * Created in the constructor, not here, and saved only for sftp.
	 */
	private JTextField ssh_private_key;
	private JPasswordField ssh_private_key_pass;

}
