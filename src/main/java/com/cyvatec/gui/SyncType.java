/*
 * Panel for choosing one of three synchronization modes, shown as radio buttons with HTML
 * descriptions. show() binds the panel to an outer Properties object and finds or creates the
 * nested Properties stored under the given type key. It then sets the radios from that object's
 * syncType value. Each radio click writes the choice back at once through
 * applyButton_actionPerformed, so show() must run before any click, because saver stays null until
 * then. cancelButton_actionPerformed calls show() again with the same arguments to redisplay the
 * stored value.
 */
package com.cyvatec.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class SyncType extends JPanel
{
    /**
     * sync is the outer Properties passed to show(). saver is the nested Properties under key
     * type, and every syncType write goes there.
     */
    Properties sync=null, saver=null;
    /**
     * syncs and status are only stored by show() and passed back unchanged on cancel. Nothing else
     * in this class reads them.
     */
    Vector syncs=null;
    Properties status=null;
    /**
     * Key into sync that selects the nested Properties for the mode being edited.
     */
    String type=null;
    
    private ButtonGroup syncTypeGroup = new ButtonGroup();
    private JRadioButton mergeRadio = new JRadioButton();
    private JRadioButton copyRadio = new JRadioButton();
    private JLabel mergeSyncLabel = new JLabel();
    private JLabel copySyncLabel = new JLabel();
    private JLabel twoWaySyncLabel = new JLabel();
    private JPanel jPanel1 = new JPanel();
    private JPanel jPanel3 = new JPanel();
    private BorderLayout borderLayout2 = new BorderLayout();
    private JPanel jPanel4 = new JPanel();
    private BorderLayout borderLayout3 = new BorderLayout();
    private JRadioButton twoWayRadio = new JRadioButton();
    private JPanel jPanel6 = new JPanel();
    private JPanel jPanel7 = new JPanel();
    private JPanel jPanel8 = new JPanel();
    private BorderLayout borderLayout6 = new BorderLayout();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();

    public SyncType()
    {
        // Exceptions from building the components are printed rather than thrown, so construction
        // always returns a panel.
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception
    {
        this.setLayout(gridBagLayout1);
        this.setSize(new Dimension(824, 300));

        mergeRadio.setText("Merged Synchronization");
        mergeRadio.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    mergeRadio_actionPerformed(e);
                }
            });
        mergeRadio.setOpaque(false);

        copyRadio.setText("Copy Synchronization");
        copyRadio.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    copyRadio_actionPerformed(e);
                }
            });
        copyRadio.setBorder(null);
        copyRadio.setOpaque(false);

        mergeSyncLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        mergeSyncLabel.setText("<html><body>Merged synchronizations work by copying the files from the source location to the destination.  It is very similar to the copy synchronization except it will not delete files from the destination.  It will over write a file if it exists already but it will not delete files that exist only in the destination.</html></body>");
        mergeSyncLabel.setVerticalAlignment(SwingConstants.TOP);

        twoWaySyncLabel.setVerticalAlignment(SwingConstants.TOP);
        twoWaySyncLabel.setText("<html><body>Two way synchronizations work by copying files between the two locations in both directions.  A snapshot is taken every time a synchronization finishes.  The snapshot is used for the next synchronization to determine what has changed, and what should be synchronized.  Files are only deleted if they existed in a snapshot, and are now no longer present.</html></body>");
        twoWaySyncLabel.setFont(new Font("Arial", Font.PLAIN, 12));

        copySyncLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        copySyncLabel.setText("<html><body>Copy synchronizations works by copying the files from the source location to the destination.  Any file in the destination that is not in the source is deleted.  As a result, <font size='-1'><b> Caution </b></font> should be used when specifying a destination.  Choosing a folder that has other important files in it that are not in the source folder, will result in those items being deleted.  Its best to choose an empty folder for the destination.</html></body>");
        copySyncLabel.setVerticalAlignment(SwingConstants.TOP);

        jPanel1.setLayout(borderLayout2);
        // The 25x14 spacer panels sit at WEST in each row, indenting each description under its
        // radio button.
        jPanel3.setPreferredSize(new Dimension(25, 14));
        jPanel4.setLayout(borderLayout3);

        twoWayRadio.setText("Two Way Synchronization");
        twoWayRadio.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    twoWayRadio_actionPerformed(e);
                }
            });
        twoWayRadio.setOpaque(false);
        jPanel6.setPreferredSize(new Dimension(25, 14));
        jPanel7.setPreferredSize(new Dimension(25, 14));
        jPanel8.setLayout(borderLayout6);
        // Putting the three radios in one ButtonGroup means selecting one deselects the others, so
        // at most one mode is chosen at a time.
        syncTypeGroup.add(mergeRadio);
        syncTypeGroup.add(copyRadio);
        syncTypeGroup.add(twoWayRadio);
        jPanel4.add(jPanel3, BorderLayout.WEST);
        jPanel4.add(mergeSyncLabel, BorderLayout.CENTER);
        jPanel4.add(mergeRadio,  BorderLayout.NORTH);
        jPanel1.add(jPanel6,  BorderLayout.WEST);
        jPanel1.add(twoWaySyncLabel,  BorderLayout.CENTER);
        jPanel1.add(twoWayRadio,  BorderLayout.NORTH);

        // Two-way sits at grid row 0, merge at row 1 and copy at row 2. The negative ipadx values
        // subtract from each row's width, offsetting the wide preferred size of its long HTML
        // label.
        this.add(jPanel8, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                                                 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 0, 12), -1143, 6));
        this.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                                 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 6, 0, 12), -597, 20));

        jPanel8.add(jPanel7,  BorderLayout.WEST);
        jPanel8.add(copySyncLabel,  BorderLayout.CENTER);
        jPanel8.add(copyRadio,  BorderLayout.NORTH);
        this.add(jPanel4, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                                                 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 0, 12), -929, 7));
    }

    public void show(  String type, Properties p, Vector syncs, Properties status)
    {
        this.syncs = syncs;
        this.status = status;
        this.type = type;

        sync = p;

        // Properties.get is used because the value is a Properties object, not a String, and
        // getProperty only returns String values.
        Properties pp=(Properties) sync.get(type);

        // The first show for a type creates and stores an empty nested Properties, so later writes
        // through saver stay reachable from sync.
        if (pp==null)
        {
            pp=new Properties();
            sync.put(type, pp);
        }

        // From here p and saver both refer to the nested per-type Properties, not the outer one.
        p=pp;

        saver = pp;

        // A missing syncType counts as twoWay, so a fresh type shows the two-way radio selected.
        // Each line compares the same stored value against one literal.
        mergeRadio.setSelected( p.getProperty("syncType", "twoWay").equals("merge") );
        twoWayRadio.setSelected( p.getProperty("syncType", "twoWay").equals("twoWay") );
        copyRadio.setSelected( p.getProperty("syncType", "twoWay").equals("copy") );
    }


    /**
     * Turns the radio states into one syncType string. The checks run in order, so a later
     * selected radio would win, and if none is selected the default twoWay is stored. The event
     * argument is not read, and callers pass null.
     */
    void applyButton_actionPerformed(ActionEvent e)
    {
        String syncType="twoWay";
        
        if ( mergeRadio.isSelected() ) syncType = "merge";
        if ( twoWayRadio.isSelected() ) syncType = "twoWay";
        if ( copyRadio.isSelected() ) syncType = "copy";
        
        // Writes into whichever nested Properties the last show() bound, so it depends on show()
        // having run first.
        saver.put("syncType", syncType);
    }


    void cancelButton_actionPerformed(ActionEvent e)
    {
        // Reloads the radios from whatever syncType is now stored. Because radio clicks write at
        // once, this shows the value from the last click.
        show( type, sync, syncs, status);
    }



    void mergeRadio_actionPerformed(ActionEvent e)
    {
        // Each radio applies its choice immediately instead of waiting for a separate apply step.
        // The same applies for twoWayRadio and copyRadio below.
        applyButton_actionPerformed(null);
    }

    void twoWayRadio_actionPerformed(ActionEvent e)
    {
        applyButton_actionPerformed(null);
    }

    void copyRadio_actionPerformed(ActionEvent e)
    {
        applyButton_actionPerformed(null);
    }
}
