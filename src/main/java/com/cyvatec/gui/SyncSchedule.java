/*
 * Swing panel that edits the run schedules kept for one sync; each schedule is a Properties map of
 * string settings such as type, interval amounts, times, chosen weekdays or month days, and email
 * and catch-up options. show() binds the panel to a sync Properties, finds or creates its sub-map
 * under the given type key, and works on the vector that Common.CLONE returns for that sub-map's
 * "schedules" entry. Selecting a list row loads that schedule into the widgets through refresh().
 * Nearly every widget event then calls updateItem(), which copies the whole form back into the
 * selected schedule and stores the working vector in the sub-map again. Day toggles are label
 * backgrounds whose red value of 100 marks a chosen day, saved as concatenated "(n)" tokens;
 * verifyParams() rewrites time lists into 24-hour HH:mm and reports invalid settings in a dialog.
 */
package com.cyvatec.gui;

import com.cyvatec.Common;
import com.cyvatec.sync.PrefsMonitor;
import com.cyvatec.sync.SyncsScheduler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;

/**
 * Uses absolute positioning (null layouts) for its own children and most inner panels, so their
 * places and sizes come only from the setBounds calls in jbInit.
 */
public class SyncSchedule extends JPanel  
{
	/**
	 * The sync map passed to show(). It supplies the "options" map read by verifyParams and the
	 * "lastRun" value that the next-run label reads and writes, and it is passed to
	 * Common.getNextRunDate by refresh.
	 */
	Properties sync = null;
	/**
	 * Sub-map of sync stored under the key held in type. applyButton_actionPerformed writes the
	 * working schedules vector into it under "schedules", so this is where edits persist.
	 */
	Properties saver = null;
	/**
	 * Kept only so cancelButton_actionPerformed can pass them back into show(); nothing else in
	 * this panel reads syncs or status.
	 */
	Vector syncs = null;
	Properties status = null;
	/**
	 * Key under sync that holds this panel's sub-map, remembered for the cancel reload.
	 */
	String type = null;
	/**
	 * Working list of schedule Properties. Its order matches the list model row for row, so a
	 * selected list index picks the schedule at the same index.
	 */
	Vector schedules = new Vector();  
	/**
	 * Set while updateScheduleList rewrites the list model, so selection events raised by those
	 * model changes return early from scheduleList_valueChanged instead of reloading the form
	 * midway.
	 */
	boolean noScheduleUpdate = false;
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * Used for the next-run text on the label and in the test dialog: a 12-hour clock with an
	 * AM/PM marker.
	 */
	SimpleDateFormat sdf_normal = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");

  public SyncSchedule()
  {
    try
    {
      jbInit();
      // The model is replaced because updateScheduleList casts it to DefaultListModel, and a
      // no-argument JList starts with a different model class. Without this line the first list
      // update would throw ClassCastException.
      scheduleList.setModel(new DefaultListModel());
    }
    catch(Exception e)
    {
      // A failure while building the layout is only printed, so the panel can be left partly
      // built.
      e.printStackTrace();
    }
  }
  
  /**
   * Only refreshes the list rows from the current schedules vector; the server_settings argument
   * is not read either.
   */
  public void setInfo(Properties server_settings, Properties server_info) // server_info not used here
  {
	  
    updateScheduleList();
  }


  /**
   * Builds the fixed-position layout. Each input field and checkbox gets a listener, and the five
   * type radios share one ButtonGroup, so only one type is selected at a time. The week, month and
   * time panels start hidden until a type that uses them is chosen. The day labels are created
   * last, by setupWeeks and setupMonths, into panels that are already placed.
   */
  public void jbInit() throws Exception
  {
    setSize(new Dimension(465, 454));
    setLayout(null);
    scheduleListPane.setBounds(new Rectangle(7, 8, 273, 99));
    cancelButton.setBounds(new Rectangle(285, 345, 78, 30));
    // The cancel button is created hidden; when used, it reloads through show().
    cancelButton.setVisible(false); 
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancelButton_actionPerformed(e);
      }
    });
    newScheduleButton.setBounds(new Rectangle(283, 7, 170, 30));
    newScheduleButton.setSize(new Dimension(170, 30));
    newScheduleButton.setPreferredSize(new Dimension(144, 20));
    newScheduleButton.setToolTipText("Create a new schedule.");
    newScheduleButton.setText("Add New Schedule");
    newScheduleButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        newScheduleButton_actionPerformed(e);
      }
    });
    deleteScheduleButton.setText("Delete Schedule");
    deleteScheduleButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteScheduleButton_actionPerformed(e);
      }
    });
    deleteScheduleButton.setBounds(new Rectangle(283, 42, 170, 30));
    deleteScheduleButton.setSize(new Dimension(170, 30));
    deleteScheduleButton.setPreferredSize(new Dimension(128, 20));
    deleteScheduleButton.setToolTipText("Remove selected schedule.");
    scheduleList.addListSelectionListener(new javax.swing.event.ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        scheduleList_valueChanged(e);
      }
    });
    this.setPreferredSize(new Dimension(661, 538));
    renameScheduleButton.setToolTipText("Rename selected schedule.");
    renameScheduleButton.setPreferredSize(new Dimension(128, 20));
    renameScheduleButton.setSize(new Dimension(170, 30));
    renameScheduleButton.setBounds(new Rectangle(283, 76, 170, 30));
    renameScheduleButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        renameScheduleButton_actionPerformed(e);
      }
    });
    renameScheduleButton.setText("Rename Schedule");
    // The list buttons go directly on this panel; all schedule-editing widgets go on
    // scheduleDetailsPanel, whose visibility scheduleList_valueChanged switches with the
    // selection.
    this.add(newScheduleButton, null);
    this.add(deleteScheduleButton, null);
    this.add(renameScheduleButton, null);
    scheduleDetailsPanel.setBorder(BorderFactory.createEtchedBorder());
    scheduleDetailsPanel.setBounds(new Rectangle(8, 110, 647, 420));
    scheduleDetailsPanel.setLayout(null);
    dailyRadio.setFont(new Font("Arial", Font.PLAIN, 12));
    dailyRadio.setOpaque(false);
    dailyRadio.setText(LOC.G("Daily"));
    dailyRadio.setBounds(new Rectangle(7, 63, 79, 22));
    dailyRadio.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dailyRadio_actionPerformed(e);
      }
    });
    weeklyRadio.setBounds(new Rectangle(7, 92, 79, 22));
    weeklyRadio.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        weeklyRadio_actionPerformed(e);
      }
    });
    weeklyRadio.setFont(new Font("Arial", Font.PLAIN, 12));
    weeklyRadio.setOpaque(false);
    weeklyRadio.setText(LOC.G("Weekly"));
    dailyAmountText.setEnabled(false);
    dailyAmountText.setFont(new Font("Arial", Font.PLAIN, 12));
    dailyAmountText.setText("1");
    dailyAmountText.setBounds(new Rectangle(125, 64, 33, 22));
    dailyAmountText.addKeyListener(new DailyAmountTextKeyAdapter(this));
    jLabel7.setBounds(new Rectangle(166, 64, 45, 22));
    jLabel7.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel7.setToolTipText(".");
    jLabel7.setText(LOC.G("days."));
    weeklyAmountText.setEnabled(false);
    weeklyAmountText.setBounds(new Rectangle(125, 93, 33, 22));
    weeklyAmountText.addKeyListener(new WeeklyAmountTextKeyAdapter(this));
    weeklyAmountText.setFont(new Font("Arial", Font.PLAIN, 12));
    weeklyAmountText.setText("1");
    jLabel9.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel9.setToolTipText(".");
    jLabel9.setText(LOC.G("week(s) on") + ":");
    jLabel9.setBounds(new Rectangle(166, 93, 72, 22));
    monthlyAmountText.setEnabled(false);
    monthlyAmountText.setFont(new Font("Arial", Font.PLAIN, 12));
    monthlyAmountText.setText("1");
    monthlyAmountText.setBounds(new Rectangle(125, 124, 33, 22));
    monthlyAmountText.addKeyListener(new MonthlyAmountTextKeyAdapter(this));
    monthPanel1.setBounds(new Rectangle(3, 3, 186, 28));
    monthPanel1.setOpaque(false);
    monthlyRadio.setBounds(new Rectangle(7, 123, 79, 22));
    monthlyRadio.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        monthlyRadio_actionPerformed(e);
      }
    });
    monthlyRadio.setFont(new Font("Arial", Font.PLAIN, 12));
    monthlyRadio.setOpaque(false);
        monthlyRadio.setText(LOC.G("Monthly"));
    jLabel11.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel11.setToolTipText(".");
    jLabel11.setText(LOC.G("months(s) on") + ":");
    jLabel11.setBounds(new Rectangle(166, 124, 90, 22));
    // weekPanel keeps JPanel's default flow layout, so the seven day labels added by setupWeeks
    // line up by themselves inside these bounds.
    weekPanel.setVisible(false);
    weekPanel.setBorder(BorderFactory.createEtchedBorder());
    weekPanel.setOpaque(false);
    weekPanel.setBounds(new Rectangle(245, 85, 192, 34));
    monthPanel2.setOpaque(false);
    monthPanel2.setBounds(new Rectangle(3, 30, 186, 28));
    monthPanel3.setOpaque(false);
    monthPanel3.setBounds(new Rectangle(3, 57, 186, 28));
    monthPanel4.setOpaque(false);
    monthPanel4.setBounds(new Rectangle(3, 84, 186, 28));
    monthPanel.setVisible(false);
    monthPanel.setBorder(BorderFactory.createEtchedBorder());
    monthPanel.setBounds(new Rectangle(245, 78, 192, 144));
    // monthPanel is absolutely laid out only to stack the five row panels; each row panel keeps
    // its default flow layout for its seven day labels.
    monthPanel.setLayout(null);
    jLabel8.setText(LOC.G("Every"));
    jLabel8.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel8.setToolTipText(".");
    jLabel8.setBounds(new Rectangle(81, 64, 45, 22));
    jLabel10.setBounds(new Rectangle(81, 93, 45, 22));
    jLabel10.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel10.setToolTipText(".");
    jLabel10.setText(LOC.G("Every"));
    jLabel12.setBounds(new Rectangle(81, 124, 45, 22));
    jLabel12.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel12.setToolTipText(".");
    jLabel12.setText(LOC.G("Every"));
    monthPanel5.setBounds(new Rectangle(3, 111, 186, 28));
    monthPanel5.setOpaque(false);
    jLabel15.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel15.setToolTipText(".");
    jLabel15.setHorizontalAlignment(SwingConstants.LEFT);
    jLabel15.setText("Hour and Minutes (HH:mm):");
    jLabel15.setBounds(new Rectangle(6, 1, 187, 20));
    scheduleTimeText.addKeyListener(new ScheduleTimeTextKeyAdapter(this));
    scheduleTimeText.setBounds(new Rectangle(2, 20, 209, 22));
    scheduleTimeText.addFocusListener(new ScheduleTimeTextFocusAdapter(this));
    // Sample text showing the comma-separated format; refresh() replaces it with the stored
    // scheduleTime of whichever schedule is loaded.
    scheduleTimeText.setText("8:05,9:00,13:23,22:45");
    scheduleTimeText.setFont(new Font("Arial", Font.PLAIN, 12));
    scheduleTimeText.setToolTipText("Separate multiple times with commas.");
    jLabel13.setBounds(new Rectangle(81, 36, 45, 22));
    jLabel13.setToolTipText(".");
    jLabel13.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel13.setText(LOC.G("Every"));
    hourlyRadio.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        hourlyRadio_actionPerformed(e);
      }
    });
    hourlyRadio.setBounds(new Rectangle(7, 35, 79, 22));
    hourlyRadio.setText("Hourly");
    hourlyRadio.setOpaque(false);
    hourlyRadio.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel14.setText("hours.");
    jLabel14.setToolTipText("");
    jLabel14.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel14.setBounds(new Rectangle(166, 36, 45, 22));
    hourlyAmountText.addKeyListener(new HourlyAmountTextKeyAdapter(this));
    hourlyAmountText.setBounds(new Rectangle(125, 36, 33, 22));
    hourlyAmountText.setText("1");
    hourlyAmountText.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel16.setBounds(new Rectangle(81, 10, 45, 22));
    jLabel16.setToolTipText(".");
    jLabel16.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel16.setText(LOC.G("Every"));
    minutelyRadio.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        minutelyRadio_actionPerformed(e);
      }
    });
    minutelyRadio.setBounds(new Rectangle(7, 9, 79, 22));
    minutelyRadio.setText("Minutely");
    minutelyRadio.setOpaque(false);
    minutelyRadio.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel17.setText("minutes.");
    jLabel17.setToolTipText("");
    jLabel17.setFont(new Font("Arial", Font.PLAIN, 12));
    jLabel17.setBounds(new Rectangle(166, 10, 72, 22));
    minutelyAmountText.addKeyListener(new MinutelyAmountTextKeyAdapter(this));
    minutelyAmountText.setBounds(new Rectangle(125, 10, 33, 22));
    minutelyAmountText.setText("1");
    minutelyAmountText.setFont(new Font("Arial", Font.PLAIN, 12));
    // timePanel holds the time-of-day field and is shown only for daily, weekly and monthly
    // schedules.
    timePanel.setVisible(false);
    timePanel.setOpaque(false);
    timePanel.setBounds(new Rectangle(226, 35, 212, 46));
    timePanel.setLayout(null);
    // Grouping makes the five radios mutually exclusive, so updateItem sets scheduleType from at
    // most one of them.
    scheduleTypeGroup.add(dailyRadio);
    scheduleTypeGroup.add(monthlyRadio);
    scheduleTypeGroup.add(weeklyRadio);
    scheduleTypeGroup.add(minutelyRadio);
    scheduleTypeGroup.add(hourlyRadio);
    monthPanel.add(monthPanel1, null);
    monthPanel.add(monthPanel4, null);
    monthPanel.add(monthPanel3, null);
    monthPanel.add(monthPanel2, null);
    monthPanel.add(monthPanel5, null);
    scheduleDetailsPanel.add(minutelyRadio, null);
    // The catch-up box and the always-email box save the form from inline listeners rather than
    // named handler methods.
    allowCatchup.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent arg0) {   updateItem(null); } });
    // The tooltip takes the application name from the appname system property, with the given
    // fallback when it is unset.
    allowCatchup.setToolTipText("If the sync was missed when " + System.getProperty("appname", "CyvaTec") + " wasn't running, run sync when " + System.getProperty("appname", "CyvaTec") + " starts next time.");
    allowCatchup.setText("Allow Catch-Up Run");
    allowCatchup.setOpaque(false);
    allowCatchup.setBounds(new Rectangle(255, 274, 164, 22)); 
    // This second setBounds call replaces the bounds set just above, so the later position is the
    // one used; the same holds for the repeated calls on emailSyncLogAlways_cb and lblBody.
    allowCatchup.setBounds(445,108,190,22);
    scheduleDetailsPanel.add(allowCatchup);    
    scheduleDetailsPanel.add(monthlyRadio, null);
    scheduleDetailsPanel.add(weeklyRadio, null);
    // lastRunLabel shows the next-run text that refresh() computes and gets a mouse listener of
    // its own.
    lastRunLabel.setBounds(new Rectangle(490, 50, 150, 35));
    lastRunLabel.addMouseListener(new LastRunLabelMouseAdapter(this));
    lastRunLabel.setFont(new Font("Arial", Font.PLAIN, 12));     
    scheduleDetailsPanel.add(lastRunLabel, null);
    scheduleDetailsPanel.add(dailyRadio, null);
    testScheduleButton.setBounds(new Rectangle(490, 3, 151, 34));
    testScheduleButton.setText("Test");
    testScheduleButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        testScheduleButton_actionPerformed(e);
      }
    });
    scheduleDetailsPanel.add(testScheduleButton, null);    
    scheduleDetailsPanel.add(hourlyRadio, null);
    scheduleDetailsPanel.add(weekPanel, null);
    // The result-email box, its "even if nothing changed" option, the failure-email box and the
    // address, subject and body fields all feed keys of the same schedule map through updateItem.
    emailSyncFailures_cb.setBounds(new Rectangle(10, 202, 164, 22));
    emailSyncFailures_cb.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        emailSyncFailures_cb_actionPerformed(e);
      }
    });
    emailSyncFailures_cb.setOpaque(false);
    emailSyncFailures_cb.setText("Email Sync Failures");
    scheduleDetailsPanel.add(emailSyncFailures_cb, null);
    emailSyncLog_cb.setOpaque(false);
    emailSyncLog_cb.setText("Email Sync Results");
    emailSyncLog_cb.setBounds(new Rectangle(10, 157, 169, 22));
    emailSyncLog_cb.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        emailSyncLog_cb_actionPerformed(e);
      }
    });
    scheduleDetailsPanel.add(emailSyncLog_cb, null);
    emailSyncLogAlways_cb.setText("Even if nothing changed");
    emailSyncLogAlways_cb.setOpaque(false);
    emailSyncLogAlways_cb.setBounds(new Rectangle(10, 157, 169, 22));
    emailSyncLogAlways_cb.setBounds(39,177,201,22);
    emailSyncLogAlways_cb.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent arg0) {   updateItem(null); } });
    scheduleDetailsPanel.add(emailSyncLogAlways_cb);
    scheduleDetailsPanel.add(monthPanel, null);
    timePanel.add(jLabel15, null);
    timePanel.add(scheduleTimeText, null);
    jLabel1.setText("To:");
    jLabel1.setBounds(new Rectangle(11, 233, 45, 16));
    scheduleDetailsPanel.add(jLabel1, null);
    scheduleDetailsPanel.add(jLabel11, null);
    scheduleDetailsPanel.add(jLabel12, null);
    scheduleDetailsPanel.add(monthlyAmountText, null);
    scheduleDetailsPanel.add(jLabel9, null);
    scheduleDetailsPanel.add(weeklyAmountText, null);
    scheduleDetailsPanel.add(jLabel10, null);
    scheduleDetailsPanel.add(jLabel8, null);
    scheduleDetailsPanel.add(dailyAmountText, null);
    scheduleDetailsPanel.add(jLabel7, null);
    scheduleDetailsPanel.add(jLabel13, null);
    scheduleDetailsPanel.add(jLabel14, null);
    scheduleDetailsPanel.add(hourlyAmountText, null);
    scheduleDetailsPanel.add(minutelyAmountText, null);
    scheduleDetailsPanel.add(jLabel17, null);
    scheduleDetailsPanel.add(jLabel16, null);
    scheduleDetailsPanel.add(timePanel, null);
    this.add(scheduleDetailsPanel, null);
    emailSubject.setBounds(new Rectangle(71, 293, 564, 22));
    emailSubject.addKeyListener(new EmailSubjectKeyAdapter(this));
    emailBcc.setBounds(new Rectangle(365, 257, 270, 22));
    emailBcc.addKeyListener(new EmailBccKeyAdapter(this));
    emailCc.setBounds(new Rectangle(365, 228, 270, 22));
    emailCc.addKeyListener(new EmailCcKeyAdapter(this));
    emailTo.setBounds(new Rectangle(71, 230, 244, 22));
    emailTo.addKeyListener(new EmailToKeyAdapter(this));
    scheduleDetailsPanel.add(emailTo, null);
    jLabel3.setBounds(new Rectangle(328, 231, 45, 16));
    jLabel3.setText("CC:");
    scheduleDetailsPanel.add(jLabel3, null);
    scheduleDetailsPanel.add(emailCc, null);
    emailFrom.setBounds(new Rectangle(71, 257, 244, 22));
    emailFrom.addKeyListener(new EmailFromKeyAdapter(this));
    jLabel2.setBounds(new Rectangle(11, 260, 45, 16));
    jLabel2.setText("From:");
    scheduleDetailsPanel.add(jLabel2, null);
    scheduleDetailsPanel.add(emailFrom, null);
    jLabel4.setText("BCC:");
    jLabel4.setBounds(new Rectangle(328, 260, 45, 16));
    scheduleDetailsPanel.add(jLabel4, null);
    scheduleDetailsPanel.add(emailBcc, null);
    jLabel5.setText("Subject:");
    jLabel5.setBounds(new Rectangle(11, 291, 64, 16));
    scheduleDetailsPanel.add(jLabel5, null);
    scheduleDetailsPanel.add(emailSubject, null);
    JLabel lblBody = new JLabel();
    lblBody.setText("Body:");
    lblBody.setBounds(new Rectangle(7, 298, 64, 16));
    lblBody.setBounds(11, 319, 64, 16);
    scheduleDetailsPanel.add(lblBody);
    
    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setBounds(74, 319, 561, 86);
    scheduleDetailsPanel.add(scrollPane);
    emailBody.addKeyListener(new EmailBodyKeyAdapter(this));
    // The body text area sits inside a scroll pane, so a long email body scrolls instead of
    // growing past its bounds.
    scrollPane.setViewportView(emailBody);
    this.add(cancelButton, null);
    this.add(scheduleListPane, null);
    scheduleListPane.setViewportView(scheduleList);
    // Day labels are built after the week and month panels have their bounds and layouts.
    setupWeeks();
    setupMonths();
  }
  /**
   * Single-letter captions for the week labels, Sunday first. setupWeeks names the labels 1 to 7
   * in this order, so a stored "(1)" means the first column.
   */
  String [] weeks = new String[] { "S", "M", "T", "W", "T", "F", "S" };
  private JScrollPane scheduleListPane = new JScrollPane();
  private JList scheduleList = new JList();
  private JButton cancelButton = new JButton();
  private JButton newScheduleButton = new JButton();
  private JButton deleteScheduleButton = new JButton();
  private JPanel scheduleDetailsPanel = new JPanel();
  private ButtonGroup scheduleTypeGroup = new ButtonGroup();
  private JRadioButton dailyRadio = new JRadioButton();
  private JRadioButton weeklyRadio = new JRadioButton();
  private JTextField dailyAmountText = new JTextField();
  private JLabel jLabel7 = new JLabel();
  private JLabel lastRunLabel = new JLabel();
  private JTextField weeklyAmountText = new JTextField();
  private JLabel jLabel9 = new JLabel();
  private JTextField monthlyAmountText = new JTextField();
  private JPanel monthPanel1 = new JPanel();
  private JRadioButton monthlyRadio = new JRadioButton();
  private JLabel jLabel11 = new JLabel();
  private JPanel weekPanel = new JPanel();
  private JPanel monthPanel2 = new JPanel();
  private JPanel monthPanel3 = new JPanel();
  private JPanel monthPanel4 = new JPanel();
  private JPanel monthPanel = new JPanel();
  private JLabel jLabel8 = new JLabel();
  private JLabel jLabel10 = new JLabel();
  private JLabel jLabel12 = new JLabel();
  private JPanel monthPanel5 = new JPanel();
  private JLabel jLabel15 = new JLabel();
  private JTextField scheduleTimeText = new JTextField();
  private JButton testScheduleButton = new JButton();  
  JCheckBox allowCatchup = new JCheckBox();
  /**
   * Adds seven clickable day labels to weekPanel. Each label's component name is its 1-based
   * position, which is the token getPanelValues writes and setPanelValues looks for; the shown
   * letter is only a caption.
   */
  public void setupWeeks()
  {
  	JPanel p = weekPanel;
  	for(int x = 0; x < 7; x++)
  	{
  		// The label's name, not its text, identifies the day, because the letters T and S each
  		// appear twice.
  		final JLabel s = new JLabel();
  		s.setText(weeks[x]);
  		s.addMouseListener(new WeekItemMouseAdapter(this));
  		s.setHorizontalTextPosition(SwingConstants.CENTER);
  		s.setHorizontalAlignment(SwingConstants.CENTER);
  		s.setPreferredSize(new Dimension(20,20));
  		s.setBorder(BorderFactory.createEtchedBorder());
  		s.setName(String.valueOf(x+1));
  		s.setFont(new Font("Arial",Font.PLAIN, 10));
  		p.add(s);
  	}
  }
  /**
   * Fills five row panels with a 7 by 5 grid of 35 labels, moving to the next row panel at indexes
   * 0, 7, 14, 21 and 28. Only days 1 to 31 get a border and a click listener. Cells 32 to 35 show
   * a blank and only pad the last row, though they still carry the names 32 to 35.
   */
  public void setupMonths()
  {
  	JPanel p = null;
  	for(int date = 0; date < (7*5); date++)
  	{
  		if(date == 0) p = monthPanel1;
  		else if(date == 7) p = monthPanel2;
  		else if(date == 14) p = monthPanel3;
  		else if(date == 21) p = monthPanel4;
  		else if(date == 28) p = monthPanel5;
  	
  		final JLabel s = new JLabel();
  		s.setText(String.valueOf(date+1));
  		// Index 31 and above means day 32 or later, which no month has, so these cells get no
  		// listener and cannot be toggled by clicking.
  		if(date >= 31)
  		{
  			s.setText(" ");  			
  		}
  		else	
  		{  			
  			s.addMouseListener(new MonthItemMouseAdapter(this));  			
  			s.setBorder(BorderFactory.createEtchedBorder());
  		}
  		s.setHorizontalTextPosition(SwingConstants.CENTER);
  		s.setHorizontalAlignment(SwingConstants.CENTER);
  		s.setPreferredSize(new Dimension(20,20));
  		// The name is date+1, so the label at index 14 is named 15 and is saved as "(15)".
  		s.setName(String.valueOf(date+1));
  		s.setFont(new Font("Arial",Font.PLAIN, 10));
  		
  		p.add(s);
  	}
  }
  
  // color the button green or gray when clicked
  void weekItem_mouseReleased(MouseEvent e)
  {
  	// The chosen state lives only in the background colour: a red value of exactly 100 means
  	// chosen. A click on a chosen (100,255,100) label turns it gray (200,200,200), and any other
  	// colour turns it green.
  	JLabel l = (JLabel)e.getSource();
  	Color c = l.getBackground();
  	if(c.getRed() == 100) l.setBackground(new Color(200,200,200));   
  	else l.setBackground(new Color(100,255,100));
  	// Saves at once, so the new day set reaches the selected schedule's weekDays and monthDays
  	// keys.
  	updateItem(null);
  }

  // color the button green or gray when clicked
  void monthItem_mouseReleased(MouseEvent e)
  {
  	// Same toggle as for week labels; getPanelValues later reads the same red-equals-100 test.
  	JLabel l = (JLabel)e.getSource();
  	Color c = l.getBackground();
  	if(c.getRed() == 100) l.setBackground(new Color(200,200,200));   
  	else l.setBackground(new Color(100,255,100));
  	updateItem(null);
  }
  private JLabel jLabel13 = new JLabel();
  private JRadioButton hourlyRadio = new JRadioButton();
  private JLabel jLabel14 = new JLabel();
  private JTextField hourlyAmountText = new JTextField();
  private JLabel jLabel16 = new JLabel();
  private JRadioButton minutelyRadio = new JRadioButton();
  private JLabel jLabel17 = new JLabel();
  private JTextField minutelyAmountText = new JTextField();
  private JPanel timePanel = new JPanel();

  private JCheckBox emailSyncLog_cb = new JCheckBox();
  private JCheckBox emailSyncFailures_cb = new JCheckBox();
  private JLabel jLabel1 = new JLabel();
  private JTextField emailTo = new JTextField();
  private JLabel jLabel2 = new JLabel();
  private JTextField emailFrom = new JTextField();
  private JLabel jLabel3 = new JLabel();
  private JTextField emailCc = new JTextField();
  private JLabel jLabel4 = new JLabel();
  private JTextField emailBcc = new JTextField();
  private JLabel jLabel5 = new JLabel();
  private JTextField emailSubject = new JTextField();
  JCheckBox emailSyncLogAlways_cb = new JCheckBox();
  private JButton renameScheduleButton = new JButton();
  JTextArea emailBody = new JTextArea();
  
  /**
   * Removes the selected schedule after confirmation and re-syncs the list and form through
   * scheduleList_valueChanged. It then stores the working vector in saver whether or not anything
   * was removed.
   */
  void deleteScheduleButton_actionPerformed(ActionEvent e) 
  {
  	if(scheduleList.getSelectedIndex() >= 0)
  	{
  		if(JOptionPane.showConfirmDialog(null, LOC.G("Are you sure you want to delete the selected item?"), LOC.G("Delete?"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
  		{
  			// List rows and schedules share indexes, so removing at the selected index drops the
  			// schedule that was shown.
  			schedules.removeElementAt(scheduleList.getSelectedIndex());  			
  			scheduleList_valueChanged(null);
  		}
  	}  	
  	applyButton_actionPerformed(null);
  }

  /**
   * Prompts with the current name prefilled; an empty or cancelled entry leaves the schedule
   * unchanged.
   */
  void renameScheduleButton_actionPerformed(ActionEvent e)
  {
  	if(scheduleList.getSelectedIndex() >= 0)
  	{
  		Properties p = (Properties)schedules.elementAt(scheduleList.getSelectedIndex());
  		Object name = JOptionPane.showInputDialog(null, LOC.G("Schedule Name"), LOC.G("Schedule Name"), JOptionPane.INFORMATION_MESSAGE, null, null, p.getProperty("scheduleName",""));
  		if(name != null && !name.toString().equals(""))
  		{
  			p.put("scheduleName", name);
  			// Before the list text is updated, updateItem also writes the current form into this
  			// same schedule and saves the vector.
  			updateItem(p);
  			updateScheduleList();  			
  		}
  	}
  }
  /**
   * Makes the list model match schedules in count and names. Extra rows are removed from the front
   * and missing ones are appended as placeholders; then every row is overwritten with its
   * schedule's scheduleName. For example, a model with 4 rows and 2 schedules loses its first two
   * rows, and the remaining two get the schedule names.
   */
  public void updateScheduleList()
  {
  	noScheduleUpdate = true;
  	DefaultListModel model = (DefaultListModel)scheduleList.getModel();
  	while(model.size() > schedules.size()) model.removeElementAt(0);
  	while(model.size() < schedules.size()) model.addElement(LOC.G("Loading..."));
  	for(int x = 0; x < schedules.size(); x++)
  	{
  		Properties p = (Properties)schedules.elementAt(x);
  		model.setElementAt(p.getProperty("scheduleName"),x);
  	}
  	scheduleList.setForeground(Color.BLACK);
  	scheduleList.setEnabled(true);
  	// With no schedules, the list becomes a disabled gray four-line hint. The next call trims
  	// those hint rows because the model is then longer than schedules; with 0 schedules it removes
  	// all four and adds them again.
  	if(model.size() == 0)
  	{
  		scheduleList.setSelectedIndex(-1);
  		scheduleList.setEnabled(false);
  		scheduleList.setForeground(Color.GRAY);
  		model.addElement("No schedules have been configured for this");
  		model.addElement("synchronizations.  If you want it to run");
  		model.addElement("automatically, add a new schedule.  Otherwise");
  		model.addElement("it will only run when you click 'Run Now'.");
  	}
  	noScheduleUpdate = false;
  }
  
  /**
   * Minute intervals need no time of day, weekday or month day, so those panels and the catch-up
   * box are hidden after updateItem saves the new type.
   */
  void minutelyRadio_actionPerformed(ActionEvent e) 
  {  	
  	updateItem(null);
  	monthPanel.setVisible(false);
		weekPanel.setVisible(false);
		timePanel.setVisible(false);
		allowCatchup.setVisible(false);

  }

  /**
   * Same visibility as the minutely case: hour intervals use only the amount field.
   */
  void hourlyRadio_actionPerformed(ActionEvent e)
  {  	
  	updateItem(null);
  	monthPanel.setVisible(false);
		weekPanel.setVisible(false);
		timePanel.setVisible(false);
		allowCatchup.setVisible(false);
  }

  /**
   * Daily runs at given times, so only the time field and the catch-up box are shown.
   */
  void dailyRadio_actionPerformed(ActionEvent e) 
  {
  	updateItem(null);
  	monthPanel.setVisible(false);
		weekPanel.setVisible(false);
		timePanel.setVisible(true);
		allowCatchup.setVisible(true);
  }

  /**
   * Weekly adds the weekday row to the time field and catch-up box.
   */
  void weeklyRadio_actionPerformed(ActionEvent e) 
  {
  	updateItem(null);
  	monthPanel.setVisible(false);
		weekPanel.setVisible(true);
		timePanel.setVisible(true);
		allowCatchup.setVisible(true);
  }

  /**
   * Monthly adds the month-day grid; the visibility rules in these five handlers match those
   * refresh() applies from a stored type.
   */
  void monthlyRadio_actionPerformed(ActionEvent e) 
  {
  	updateItem(null);
  	monthPanel.setVisible(true);
		weekPanel.setVisible(false);
		timePanel.setVisible(true);
		allowCatchup.setVisible(true);
  }

  /**
   * Each of these handlers saves the full form into the selected schedule, not only its own field.
   */
  void minutelyAmountText_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }
  
  void hourlyAmountText_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }

  void dailyAmountText_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }

  void weeklyAmountText_keyReleased(KeyEvent e) 
  {  
  	updateItem(null);  	
  }

  void monthlyAmountText_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }  

  void scheduleTimeText_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }

  void emailSyncLog_cb_actionPerformed(ActionEvent e) 
  {
  	updateItem(null);
  }

  void emailSyncFailures_cb_actionPerformed(ActionEvent e) 
  {
  	updateItem(null);
  }

  void emailTo_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }

  void emailFrom_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }

  void emailCc_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }

  void emailBcc_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }

  void emailSubject_keyReleased(KeyEvent e) 
  {
  	updateItem(null);
  }

  
  
  
  // either take properties, or use selectedItem index for reference
  public void updateItem(Properties p)
  {
  	// Without a given map and without a selection there is nothing to write into, for example
  	// while the list shows only its hint rows, so the call does nothing.
  	if(p == null && scheduleList.getSelectedIndex() < 0) return;
  	
  	if(p == null) p = (Properties)schedules.elementAt(scheduleList.getSelectedIndex());
  	// Stored in upper case; verifyParams upper-cases again and treats any entry containing an M as
  	// a 12-hour time.
  	p.put("scheduleTime", scheduleTimeText.getText().toUpperCase());
  	// When no radio is selected, scheduleType keeps whatever value p already had.
  	if(minutelyRadio.isSelected()) p.put("scheduleType", "minutely");
  	if(hourlyRadio.isSelected()) p.put("scheduleType", "hourly");
  	if(dailyRadio.isSelected()) p.put("scheduleType", "daily");
  	if(weeklyRadio.isSelected()) p.put("scheduleType", "weekly");
  	if(monthlyRadio.isSelected()) p.put("scheduleType", "monthly");
  	p.put("minutelyAmount", minutelyAmountText.getText());
  	p.put("hourlyAmount", hourlyAmountText.getText());
  	p.put("dailyAmount", dailyAmountText.getText());
  	p.put("weeklyAmount", weeklyAmountText.getText());
  	p.put("monthlyAmount", monthlyAmountText.getText());
  	// Day sets are saved as token strings built from label colours; for example, weekday columns 2
  	// and 4 chosen gives "(2)(4)". The five month rows are joined in row order, so month tokens
  	// come out in ascending day order.
  	p.put("weekDays", getPanelValues(weekPanel));
  	p.put("monthDays", getPanelValues(monthPanel1) + getPanelValues(monthPanel2) + getPanelValues(monthPanel3) + getPanelValues(monthPanel4) + getPanelValues(monthPanel5));
  	// Flags are stored as the strings "true" or "false", which refresh compares against "true".
  	p.put("emailSyncLog", String.valueOf(emailSyncLog_cb.isSelected()));
  	p.put("emailSyncLogAlways", String.valueOf(emailSyncLogAlways_cb.isSelected()));
  	p.put("emailSyncFailures", String.valueOf(emailSyncFailures_cb.isSelected()));
  	p.put("allowCatchup", String.valueOf(allowCatchup.isSelected()));
  	p.put("emailTo", emailTo.getText());
  	p.put("emailFrom", emailFrom.getText());
  	p.put("emailCc", emailCc.getText());
  	p.put("emailBcc", emailBcc.getText());
  	p.put("emailSubject", emailSubject.getText());
  	p.put("emailBody", emailBody.getText());
  	// Every update ends by storing the working vector in saver, so changes are kept without a
  	// separate apply step.
  	applyButton_actionPerformed(null);
  }

  /**
   * Loads one schedule into the widgets and shows its next run. Setting text and selection from
   * code raises no action or key events, so filling the form does not call updateItem back.
   */
  public void refresh(Properties p)
  {
    // Time field and catch-up box appear only for daily, weekly and monthly, the same rule the
    // radio handlers use.
    timePanel.setVisible(p.getProperty("scheduleType","").equals("daily") || p.getProperty("scheduleType","").equals("weekly") || p.getProperty("scheduleType","").equals("monthly"));
    allowCatchup.setVisible(p.getProperty("scheduleType","").equals("daily") || p.getProperty("scheduleType","").equals("weekly") || p.getProperty("scheduleType","").equals("monthly"));
    monthPanel.setVisible(p.getProperty("scheduleType","").equals("monthly"));
    weekPanel.setVisible(p.getProperty("scheduleType","").equals("weekly"));
  	scheduleTimeText.setText(p.getProperty("scheduleTime","").toUpperCase());
  	// Only the radio matching the stored type is switched on; the button group clears the previous
  	// one.
  	minutelyRadio.setSelected(p.getProperty("scheduleType","").equals("minutely"));
  	hourlyRadio.setSelected(p.getProperty("scheduleType","").equals("hourly"));
  	dailyRadio.setSelected(p.getProperty("scheduleType","").equals("daily"));
  	weeklyRadio.setSelected(p.getProperty("scheduleType","").equals("weekly"));
  	monthlyRadio.setSelected(p.getProperty("scheduleType","").equals("monthly"));
  	minutelyAmountText.setText(p.getProperty("minutelyAmount",""));
  	hourlyAmountText.setText(p.getProperty("hourlyAmount",""));
  	dailyAmountText.setText(p.getProperty("dailyAmount",""));
  	weeklyAmountText.setText(p.getProperty("weeklyAmount",""));
  	monthlyAmountText.setText(p.getProperty("monthlyAmount",""));
  	// Each panel gets the whole token string and lights only labels whose own names appear, so
  	// "(3)(10)" turns on day 3 in the first month row and day 10 in the second.
  	setPanelValues(weekPanel,p.getProperty("weekDays",""));  	
  	setPanelValues(monthPanel1,p.getProperty("monthDays",""));  	
  	setPanelValues(monthPanel2,p.getProperty("monthDays",""));  	
  	setPanelValues(monthPanel3,p.getProperty("monthDays",""));  	
  	setPanelValues(monthPanel4,p.getProperty("monthDays",""));  	
  	setPanelValues(monthPanel5,p.getProperty("monthDays",""));  	
  	// Defaults when a key is missing: result and failure emails off, always-email and catch-up on,
  	// and the body from SyncsScheduler.defaultEmailBody.
  	emailSyncLog_cb.setSelected(p.getProperty("emailSyncLog","false").equals("true"));
  	emailSyncLogAlways_cb.setSelected(p.getProperty("emailSyncLogAlways","true").equals("true"));
  	emailSyncFailures_cb.setSelected(p.getProperty("emailSyncFailures","false").equals("true"));
  	allowCatchup.setSelected(p.getProperty("allowCatchup","true").equals("true"));		
  	emailTo.setText(p.getProperty("emailTo",""));  	
  	emailFrom.setText(p.getProperty("emailFrom",""));  	
  	emailCc.setText(p.getProperty("emailCc",""));  	
  	emailBcc.setText(p.getProperty("emailBcc",""));  	
  	emailSubject.setText(p.getProperty("emailSubject",""));
  	emailBody.setText(p.getProperty("emailBody",SyncsScheduler.defaultEmailBody));
  	
  	// computes the next run date and shows it on the label, here on the event thread so that it is this schedule's
  	Date date = Common.getNextRunDate(p, sync);
  	// A next run time already in the past is shown as the current time rather than the earlier
  	// date.
  	if(date != null && date.getTime() < (new Date()).getTime())
  	{
  		date = new Date();
  	}
  	if(date != null)
  	{
  		lastRunLabel.setText("<html><body>Scheduled to next run at:<br>" + sdf_normal.format(date) + "</body></html>");
  	}
  	else
  	{
  		// A null date from Common.getNextRunDate is shown as not scheduled.
  		lastRunLabel.setText("<html><body><br>Not Scheduled.</body></html>");
  	}
  	lastRunLabel.setVisible(true);
  }

  /**
   * Builds the token string for one panel by walking its labels in the order they were added and
   * appending "(name)" for each whose background red value is 100. An empty result means no day
   * was chosen, which verifyParams rejects for weekly and monthly schedules.
   */
  public String getPanelValues(JPanel p)
  {  	
  	Component [] days = p.getComponents();
  	String s = "";
  	for(int x = 0; x < days.length; x++)
  	{  		
  		if(days[x].getBackground().getRed() == 100)
  		{
  			s = s + "(" + days[x].getName() + ")";
  		}
  	}  	
  	return s;
  }  

  /**
   * Colours every label in the panel from a token string: green when "(name)" occurs in it, gray
   * otherwise. The parentheses keep names apart, so "(11)" does not light day 1, because "(1)" is
   * not a substring of it.
   */
  public void setPanelValues(JPanel p, String s)
  {
  	Component [] days = p.getComponents();
  	for(int x = 0; x < days.length; x++)
  	{
  		if(s.indexOf("(" + days[x].getName() + ")") >= 0)
  		{
  			days[x].setBackground(new Color(100,255,100));      			
  		}
  		else
  		{
  			days[x].setBackground(new Color(200,200,200));
  		}
  	}
  }

  /**
   * Keeps the details panel in step with the selection. With a valid selection it rebuilds the
   * list text, loads that schedule into the form and shows the panel; otherwise it rebuilds the
   * list and hides the panel. show() and the delete handler also call it directly with null.
   */
  void scheduleList_valueChanged(ListSelectionEvent e) 
  {
  	// Ignores events raised by updateScheduleList's own model changes.
  	if(noScheduleUpdate) return;
  	if(scheduleList.getSelectedIndex() >= 0 && schedules.size() > 0)
  	{
  		updateScheduleList();
  		refresh((Properties)schedules.elementAt(scheduleList.getSelectedIndex()));  			
  		scheduleDetailsPanel.setVisible(true);
  	}
  	else
  	{
  		updateScheduleList();
  		scheduleDetailsPanel.setVisible(false);
  	}
  }

  void newScheduleButton_actionPerformed(ActionEvent e) 
  {
  	// Unregistered users get a warning, but the schedule is still created.
  	if(!PrefsMonitor.isRegistered()) JOptionPane.showMessageDialog(null, LOC.G("Sorry, schedules will only work for registered users.\r\nYou may create schedules, but they will not run."));
  	try
  	{
  		Properties p = new Properties();
  		Object name = JOptionPane.showInputDialog(null, LOC.G("Schedule Name"), LOC.G("Schedule Name"), JOptionPane.INFORMATION_MESSAGE, null, null, "");
  		if(name != null && !name.toString().equals(""))
  		{
  			p.put("scheduleName", name);  		
  			schedules.addElement(p);
  			// The new map is added and then filled by updateItem from the form as it stands, so
  			// type, times, amounts, days and checkboxes carry over from the schedule last shown;
  			// only the email fields and body are reset afterwards.
  			updateItem(p);
  			p.put("emailBody", SyncsScheduler.defaultEmailBody);
  			p.put("emailSubject","");
  			p.put("emailFrom","");
  			p.put("emailTo","");
  			p.put("emailCc","");
  			p.put("emailBcc","");
  			updateScheduleList();
  			// Selecting the last row fires scheduleList_valueChanged, which loads the new schedule
  			// into the form.
  			scheduleList.setSelectedIndex(((DefaultListModel)scheduleList.getModel()).size() - 1);
  		}  	
  	}
  	catch(Exception ee)
  	{
  		// Any failure is logged and reported with a fixed dialog text.
  		Common.debug(1, ee);
  		JOptionPane.showMessageDialog(null, LOC.G("$SNAPSHOT_FAILED_MESSAGE_TEXT"));    
  	}
  	
  }
  
  void testScheduleButton_actionPerformed(ActionEvent e) 
  {
  	// The button sits in the details panel, which is visible only while a schedule is selected, so
  	// the selected index is valid here.
  	Properties params = (Properties)schedules.elementAt(scheduleList.getSelectedIndex());
  	// the next run after now, on a copy: the sync keeps its own last run
  	Properties syncNow = (Properties)sync.clone();
  	syncNow.put("lastRun", String.valueOf(new Date().getTime()));
  	// verifyParams runs first, so the date below is computed from the normalized time list it
  	// writes back into params.
  	if(verifyParams(params))
  	{
  		Date d = Common.getNextRunDate(params, syncNow);
  		JOptionPane.showMessageDialog(null, "This schedule is configured properly and will next run at " + sdf_normal.format(d));
  	}
  }
    

  /**
   * Checks one schedule, rewrites its scheduleTime into 24-hour form, and collects every problem
   * into one dialog. It returns false when any problem was found. The preview warning is shown
   * separately, whatever the result.
   */
  public boolean verifyParams(Properties p)
  {
  	String msg = "";
  	SimpleDateFormat timeOld = new SimpleDateFormat("hh:mm aa");
    SimpleDateFormat time = new SimpleDateFormat("HH:mm");
    // Times are split on commas with no trimming, so each entry must be exactly one time.
    String [] times = p.getProperty("scheduleTime","").toUpperCase().split(",");
    String newTimes = "";
  	// If any entry fails to parse, control jumps to the catch before the put, so the stored text
  	// stays unchanged and an invalid-time message is added. An empty field also fails, since
  	// splitting an empty string gives one empty entry.
  	try
  	{
  		for(int x = 0; x < times.length; x++)
  		{
  			// Entries containing M are read as 12-hour times with an AM/PM marker, and others as
  			// 24-hour times; both are written back as HH:mm, so "8:05,1:30 PM" becomes
  			// "08:05,13:30".
  			if(times[x].indexOf("M") >= 0) times[x] = time.format(timeOld.parse(times[x]));
  			else times[x] = time.format(time.parse(times[x]));
  			newTimes = newTimes + "," + times[x];
  		}
  		// Drops the leading comma the loop adds before the first entry.
  		if(newTimes.length() > 0) newTimes = newTimes.substring(1);
  		p.put("scheduleTime", newTimes);
  	}
  	catch(Exception e) { msg = msg + LOC.G("Invalid schedule time.") + "\r\n"; }
  	// An empty type gets its own message; each known type then checks only its own amount field.
  	if(p.getProperty("scheduleType","").equals("")) msg = msg + LOC.G("Please choose Daily, Weekly, or Monthly") + "\r\n";
  	if(p.getProperty("scheduleType","").equals("minutely")) 
  	{
  		// The amount must parse as a positive int. Zero or a negative value is turned into an
  		// exception, so "0" and "x" both produce the same invalid-amount message.
  		try { if(Integer.parseInt(p.getProperty("minutelyAmount","")) <= 0) throw new Exception("0 is invalid"); }
  		catch(Exception e) { msg = msg + LOC.G("Invalid amount '$0'.", p.getProperty("minutelyAmount","")) + "\r\n"; }
  	}
  	if(p.getProperty("scheduleType","").equals("hourly")) 
  	{
  		try { if(Integer.parseInt(p.getProperty("hourlyAmount","")) <= 0) throw new Exception("0 is invalid"); }
  		catch(Exception e) { msg = msg + LOC.G("Invalid amount '$0'.", p.getProperty("hourlyAmount","")) + "\r\n"; }
  	}
  	if(p.getProperty("scheduleType","").equals("daily")) 
  	{
  		try { if(Integer.parseInt(p.getProperty("dailyAmount","")) <= 0) throw new Exception("0 is invalid"); }
  		catch(Exception e) { msg = msg + LOC.G("Invalid amount '$0'.", p.getProperty("dailyAmount","") ) + "\r\n"; }
  	}
  	if(p.getProperty("scheduleType","").equals("weekly")) 
  	{
  		try { if(Integer.parseInt(p.getProperty("weeklyAmount","")) <= 0) throw new Exception("0 is invalid"); }
  		catch(Exception e) { msg = msg + LOC.G("Invalid amount '$0'.", p.getProperty("weeklyAmount","") ) + "\r\n"; }
  		// Weekly also needs at least one weekday token, and monthly at least one month-day token.
  		if(p.getProperty("weekDays","").equals("")) msg = msg + LOC.G("You have not selected any weekdays to run the schedule on.") + "\r\n";
  	}
  	if(p.getProperty("scheduleType","").equals("monthly")) 
  	{
  		try { if(Integer.parseInt(p.getProperty("monthlyAmount","")) <= 0) throw new Exception("0 is invalid"); }
  		catch(Exception e) { msg = msg + LOC.G("Invalid amount '$0'.", p.getProperty("monthlyAmount","") ) + "\r\n"; }
  		if(p.getProperty("monthDays","").equals("")) msg = msg + LOC.G("You have not selected any days of the month to run the schedule on.") + "\r\n";
  	}
  	// Reads the sync's options map; the preview warning depends on its preview value being "true".
  	Properties options = (Properties)sync.get("options");
  	boolean result = true;  		
  	// All problems are shown together in one dialog, one per line.
  	if(msg.length() > 0) { JOptionPane.showMessageDialog(null, msg); result = false; }
  	if(options.getProperty("preview", "").equals("true"))
  	{
  		msg = "Warning.\r\n\r\nThis scheduled Sync is set to show a preview befor running.\r\nThe preview is only shown when running manually and not for a scheduled Sync.\r\nThe preview will not be shown.\r\n";
  		JOptionPane.showMessageDialog(null, msg);
  	}
  	return result;
  }
  
  /**
   * Binds the panel to a sync and reloads the working list. The sub-map under type is created and
   * attached to the sync when missing, so saving always has a target. The working vector is what
   * Common.CLONE returns for the stored vector, or for a new empty one, and the last call loads
   * the form for whatever is selected.
   */
  public void show(String type, Properties p, Vector syncs, Properties status)
  {
    this.syncs = syncs;
    this.status = status;
    this.type = type;
    sync = p;
    p = (Properties)sync.get(type);
    if(p == null) { p = new Properties(); sync.put(type, p); } 
    saver = p;
    Vector v = (Vector)saver.get("schedules");
    if(v == null) v = new Vector();
    schedules = (Vector)Common.CLONE(v);
    scheduleList_valueChanged(null);
  }

  void applyButton_actionPerformed(ActionEvent e)
  {
    // Stores the working vector itself in saver, so later edits to its schedules are visible
    // through saver right away.
    saver.put("schedules", schedules);
  }

  void cancelButton_actionPerformed(ActionEvent e)
  {
    // Rebinds with the same arguments, rebuilding the working list from what saver currently
    // holds.
    this.show(type,sync,syncs,status);
  }

  void scheduleTimeText_focusLost(FocusEvent e)
  {
  	// Validates and normalizes the times of every schedule, not only the selected one; each
  	// schedule with problems gets its own dialog.
  	for(int x = 0; x < schedules.size(); x++)
  	{
  		verifyParams((Properties)schedules.elementAt(x));
  	}
  }
  /**
   * Lets the user set the sync's lastRun timestamp, which refresh hands to Common.getNextRunDate
   * through sync. The prompt is prefilled with the stored lastRun, or with the current time when
   * none is stored.
   */
  void lastRunLabel_mouseClicked(MouseEvent e) {
  
  // This local format shadows the sdf field and uses a 24-hour clock with seconds.
  SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
  		Properties params = (Properties)schedules.elementAt(scheduleList.getSelectedIndex());
      long lastRun = Long.parseLong(sync.getProperty("lastRun","0"));
      if(lastRun == 0) lastRun = new Date().getTime();
      String nextTime = (String)JOptionPane.showInputDialog(null, "Please enter a next run date.\r\nAcceptable formats are: MM/dd/yyyy HH:mm:ss or MM/dd/yyyy", LOC.G("Next Run Date"), JOptionPane.INFORMATION_MESSAGE, null, null, sdf.format(new Date(lastRun)));
      
      // A cancelled or empty prompt changes nothing; unparsable text is logged and reported
      // without touching lastRun.
      if(nextTime != null && !nextTime.equals(""))
      {
      	// Input without a colon is read as a date only, which gives midnight of that day.
      	if(nextTime.indexOf(":") < 0) sdf = new SimpleDateFormat("MM/dd/yyyy");
      	try
      	{      		
      		Date d = sdf.parse(nextTime);      		
      		// Stored as epoch milliseconds in text, the same form the test button writes into its
      		// copy of the sync.
      		sync.put("lastRun", String.valueOf(d.getTime()));
      		// updateItem saves the form into the selected schedule, then refresh recomputes the
      		// next-run text from the new lastRun.
      		updateItem(params);
      		refresh(params);
      	}
      	catch(Exception ee) { Common.debug(0, ee); JOptionPane.showMessageDialog(null, LOC.G("Invalid date.") + "\r\n" + nextTime); }
      }	
  }
}
