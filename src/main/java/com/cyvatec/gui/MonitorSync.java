/*
 * Shows the active syncs from SyncsMonitor in a list and displays the selected sync's progress,
 * status HTML and stop/pause buttons beneath it. The constructor builds the components, saves the
 * idle prompt text and then starts a background thread. Every 100 ms, that thread runs an update
 * on the event thread through invokeAndWait. The update refreshes the list rows and currentSync,
 * moves the progress bar and label, and removes syncs whose status_complete is set. The selected
 * sync's Properties (currentSync) is the shared state. The buttons write runAction into it and
 * send it with Common.doCommandNow, while list selection changes and the updater both reselect it
 * through updateCurrentSync.
 */
package com.cyvatec.gui;

import com.cyvatec.Common;
import com.cyvatec.sync.SyncsMonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MonitorSync extends JPanel {
	
	/**
	 * Properties of the selected active sync, or null when nothing is selected; set by
	 * updateCurrentSync and cleared once the sync reports status_complete.
	 */
	Properties currentSync = null;
	/**
	 * The idle prompt text captured after jbInit; resetDisplay puts it back on the label.
	 */
	String originalText = "";
	SyncsWindow syncs;

    private BorderLayout borderLayout1 = new BorderLayout();
    private JSplitPane jSplitPane1 = new JSplitPane();
    private JPanel jPanel1 = new JPanel();
    private JLabel monitorLabel = new JLabel();
    private JList activeSyncsList = new JList();
    private JScrollPane activeSyncsPane = new JScrollPane();
    private JProgressBar progressBar = new JProgressBar();
    private JLabel progressBarLabel = new JLabel();
    private JPanel jPanel2 = new JPanel();
    private BorderLayout borderLayout2 = new BorderLayout();
    private BorderLayout borderLayout3 = new BorderLayout();
    private JPanel jPanel3 = new JPanel();
    private JButton stopButton;
    private JButton pauseButton;
    private FlowLayout flowLayout1 = new FlowLayout();


    /**
     * Exceptions from jbInit are only printed, so construction goes on and the updater thread
     * still starts even if layout setup stopped partway.
     */
    public MonitorSync(SyncsWindow syncs) {
    	this.syncs = syncs;
        try {
            jbInit();
            setVisible(true);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        
        // Must follow jbInit, which sets the prompt text; reading it earlier would capture the
        // label's initial text instead.
        originalText = monitorLabel.getText();

        // Each constructed panel starts its own endless updater thread.
        startMonitorSync();
    }

    /**
     * Puts the button row at the top and a vertical split below it: the sync list in the upper
     * part, and the progress bar, last-file label and status label in the lower part.
     */
    void jbInit() throws Exception {
    	stopButton = new JButton();
    	pauseButton = new JButton();
        this.setLayout(borderLayout1);
        jSplitPane1.setVisible(true);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setBounds(new Rectangle(16, 10, 646, 368));

        this.setMinimumSize(new Dimension(264, 145));
        monitorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        monitorLabel.setText("<html><body><center>Select an active sync above.</center></body></html>");
        monitorLabel.setVerticalAlignment(SwingConstants.TOP);
        activeSyncsList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                activeSyncsList_valueChanged(e);
            }
        });
        // updateActiveSyncsList casts the model to DefaultListModel, so it has to be this type.
        activeSyncsList.setModel(new DefaultListModel());
        jPanel1.setLayout(borderLayout3);
        jPanel2.setLayout(borderLayout2);
        jPanel2.setPreferredSize(new Dimension(146, 40));
        activeSyncsPane.setPreferredSize(new Dimension(260, 60));
        jPanel3.setLayout(flowLayout1);
        stopButton.setIcon(new ImageIcon(getClass().getResource("/assets/cancelbutton.gif")));
        stopButton.setPreferredSize(new Dimension(40, 40));
        stopButton.setToolTipText("Stop Synchronization");
        // Both buttons start disabled; updateCurrentSync and updateRunActions enable them once a
        // running sync is selected.
        stopButton.setEnabled(false);
        stopButton.addActionListener(new java.awt.event.ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		stopButton_actionPerformed(e);
        	}
        });
        pauseButton.addActionListener(new java.awt.event.ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		pauseButton_actionPerformed(e);
        	}
        });
        pauseButton.setToolTipText("Pause Synchronization");
        pauseButton.setPreferredSize(new Dimension(40, 40));
        pauseButton.setIcon(new ImageIcon(getClass().getResource("/assets/pausebutton.gif")));
        pauseButton.setEnabled(false);
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        jSplitPane1.add(jPanel1, JSplitPane.BOTTOM);
        jSplitPane1.add(activeSyncsPane,  JSplitPane.TOP);
        this.add(jPanel3, BorderLayout.NORTH);
        activeSyncsPane.getViewport().add(activeSyncsList, null);
        // Gives the sync list the top 100 pixels of the split.
        jSplitPane1.setDividerLocation(100);
        this.add(jSplitPane1);
        // The bar holds a percentage from 0 to 100.
        progressBar.setMaximum(100);
        jPanel2.add(progressBar, BorderLayout.NORTH);
        jPanel2.add(progressBarLabel, BorderLayout.SOUTH);
        jPanel1.add(monitorLabel, BorderLayout.CENTER);
        jPanel1.add(jPanel2, BorderLayout.NORTH);
        jPanel3.add(stopButton, null);
        jPanel3.add(pauseButton, null);
    }
    
    public void startMonitorSync() {
		// loops is a field so its count survives from one pass of the loop to the next.
		class syncUpdater implements Runnable {
			int loops = 0;
			public void run() {
				
				// With a 100 ms delay and loopsMax of 10, the progress bar updates every pass but
				// the HTML label only about once a second.
				int loopsMax = 10;
				int delay = 100;

		        while(true) {
		        	try {
		        	// the panel and currentSync are changed on the event thread only
		        	SwingUtilities.invokeAndWait(new Runnable() {public void run() {
		        	try {
						updateActiveSyncsList();
						if (currentSync!=null) {
							monitorLabel.setHorizontalAlignment(SwingConstants.LEFT);
							long totalModifiedSrcBytes = -1;
							try {
								// A missing value defaults to -1; a parse failure is logged at
								// level 2 and also leaves -1.
								totalModifiedSrcBytes = Long.parseLong(currentSync.getProperty("status_totalModifiedSrcBytes", "-1"));
							} catch (Exception e) { Common.debug(2,e); }
							long totalModifiedDstBytes = -1;
							try {
								totalModifiedDstBytes = Long.parseLong(currentSync.getProperty("status_totalModifiedDstBytes", "-1"));
							} catch (Exception e) { Common.debug(2,e); }
							long totalBytesTransferred = -1;
							try {
								totalBytesTransferred = Long.parseLong(currentSync.getProperty("status_totalBytesTransferred", "-1"));
							} catch (Exception e) { Common.debug(2,e); }
							
							// Percent = transferred / (modified source + modified destination
							// bytes) × 100; for example, 250 of 600 + 400 gives 25.
							progressBar.setValue((int)(((float)totalBytesTransferred/(float)(totalModifiedSrcBytes+totalModifiedDstBytes))*100));
							// status_lastFile is stored URL-encoded and is decoded before it is
							// shown.
							progressBarLabel.setText(Common.url_decode(currentSync.getProperty("status_lastFile", "")));
							String html = getHtml(currentSync);
							
							// Once status_1 reads "complete", the buttons are reset and disabled.
							if ("complete".equalsIgnoreCase(currentSync.getProperty("status_1",""))) {
								resetRunActions();
							}

							// Only refresh the label text every loopsMax iterations
							loops ++;
							if (loops >= loopsMax) {
								monitorLabel.setText(html);
								loops = 0;
								// resetDisplay hides the bar, so it is shown again here on the
								// first label refresh.
								progressBar.setVisible(true);
							}
						} else {
							// With no sync selected, the run buttons stay disabled.
							resetRunActions();
						}
						if (currentSync != null) {
							// A non-empty status_complete marks a finished sync: it is removed
							// from the shared active list, the selection is dropped and the panel
							// goes back to the idle prompt.
							if (!currentSync.getProperty("status_complete", "").equals("")) {
								SyncsMonitor.getActiveSyncs().remove(currentSync);
								currentSync = null;
								resetDisplay();
							}
						}
					} catch (Exception e) {
						Common.debug(1,e);
					}
		        	}});
		        	} catch (Exception e) {
		        		// Failures of invokeAndWait itself, such as interruption or an exception
		        		// thrown from the runnable, are logged at level 1 and the loop continues.
		        		Common.debug(1,e);
		        	}
					
					try {
						// An interrupted sleep is ignored; the loop has no exit.
						Thread.sleep(delay);
					} catch (Exception e) {}
		        	
		        }
			}
		}
		Thread t = new Thread(new syncUpdater());
		t.setName("MonitorSync");
		t.start();
	}


	// Builds the HTML status text shown in the monitor panel for the given sync.
	public static String getHtml(Properties currentSync) {
    	// Defaults to 1. This count decides the "Using N threads" line and how many status_threadN
    	// messages are read below.
    	int threads = Integer.parseInt(currentSync.getProperty("status_threadCount", "1"));
		String html = "<html><body><br><br>";
		if (threads > 1) {
			html += "Using "+threads+" threads.<br>";
		}
		html += "Synchronizing "+currentSync.getProperty("sourceUrl", "")
			+" to "+currentSync.getProperty("destinationUrl", "")+".<br><br>";
		
		// Each count is -1 when absent or unparsable, and any negative count is left out of the
		// HTML.
		int srcFiles = -1; try { srcFiles = Integer.parseInt(currentSync.getProperty("srcList_size", "-1")); } catch (Exception e) { Common.debug(2,e); }
		int destFiles = -1; try { destFiles = Integer.parseInt(currentSync.getProperty("dstList_size", "-1")); } catch (Exception e) { Common.debug(2,e); }
		int modifiedSrcFiles = -1; try { modifiedSrcFiles = Integer.parseInt(currentSync.getProperty("modifiedSrcList_size", "-1")); } catch (Exception e) { Common.debug(2,e); }
		int modifiedDestFiles = -1; try { modifiedDestFiles = Integer.parseInt(currentSync.getProperty("modifiedDstList_size", "-1")); } catch (Exception e) { Common.debug(2,e); }
		int deleteSrcFiles = -1; try { deleteSrcFiles = Integer.parseInt(currentSync.getProperty("deleteSrcList_size", "-1")); } catch (Exception e) { Common.debug(2,e); }
		int deleteDestFiles = -1; try { deleteDestFiles = Integer.parseInt(currentSync.getProperty("deleteDstList_size", "-1")); } catch (Exception e) { Common.debug(2,e); }
		long totalModifiedSrcBytes = -1; try { totalModifiedSrcBytes = Long.parseLong(currentSync.getProperty("status_totalModifiedSrcBytes", "-1")); } catch (Exception e) { Common.debug(2,e); }
		long totalModifiedDstBytes = -1; try { totalModifiedDstBytes = Long.parseLong(currentSync.getProperty("status_totalModifiedDstBytes", "-1")); } catch (Exception e) { Common.debug(2,e); }
		long totalBytesTransferred = -1; try { totalBytesTransferred = Long.parseLong(currentSync.getProperty("status_totalBytesTransferred", "-1")); } catch (Exception e) { Common.debug(2,e); }
		long currentItemLength = -1; try { currentItemLength = Long.parseLong(currentSync.getProperty("status_currentItemLength", "-1")); } catch (Exception e) { Common.debug(2,e); }
		long currentItemTransferred = -1; try { currentItemTransferred = Long.parseLong(currentSync.getProperty("status_currentItemTransferred", "-1")); } catch (Exception e) { Common.debug(2,e); }
		
		if (srcFiles >= 0) {
			html += "Source Files: "+srcFiles+"<br>";
		}
		if (destFiles >= 0) {
			html += "Destination Files: "+destFiles+"<br>";
		}
		if (modifiedSrcFiles >= 0) {
			html += "Modified Source Files: "+modifiedSrcFiles+"<br>";
		}
		if (modifiedDestFiles >= 0) {
			html += "Modified Destination Files: "+modifiedDestFiles+"<br>";
		}
		if (deleteSrcFiles >= 0) {
			html += "Source Files To Delete: "+deleteSrcFiles+"<br>";
		}
		if (deleteDestFiles >= 0) {
			html += "Destination Files To Delete: "+deleteDestFiles+"<br>";
		}
		
		// Shown only while the current item has a positive length and is unfinished: 300 of 1000
		// bytes shows, 1000 of 1000 hides.
		if (currentItemLength > 0 && currentItemTransferred != currentItemLength) {
			html += "Current Item's Progress: "+Common.format_bytes_short(currentItemTransferred)
				+" of "+Common.format_bytes_short(currentItemLength)+"<br>"; 
		}
		
		
		// The total is modified source plus destination bytes, the same denominator as the
		// progress bar.
		html += "Bytes Transferred: "+Common.format_bytes_short(totalBytesTransferred)
			+" of "+Common.format_bytes_short(totalModifiedSrcBytes+totalModifiedDstBytes)+"<br>";
		
		// The speed line appears only when status_currentSpeed is non-empty.
		if (!currentSync.getProperty("status_currentSpeed", "").equals("")) {
			html += "Current Speed: "+currentSync.getProperty("status_currentSpeed", "(calculating...)")+"<br>";
		}
		
		// The remaining-time line is left out when the value is absent or "00:00:00".
		if (!currentSync.getProperty("status_remainingTime", "00:00:00").equals("00:00:00")) {
			html += "Remaining Time: "+currentSync.getProperty("status_remainingTime", "(calculating...)")+"<br>";
		}
		
		// All three status lines are appended even when empty, each adding a line break.
		html += currentSync.getProperty("status_1","")+"<br>";
		html += currentSync.getProperty("status_2","")+"<br>";
		html += currentSync.getProperty("status_3","")+"<br>";
		String threadDetails = "";
		// Reads status_thread1 through status_threadN, numbered from 1; for example, threads=2
		// reads status_thread1 and status_thread2 and skips empty messages.
		for (int x=0; x<threads; x++) {
			String msg = currentSync.getProperty("status_thread"+(x+1),"");
			if (msg.length()>0) {
				threadDetails += "("+(x+1)+") "+msg+"<br>";
			}
		}
		html += threadDetails;
		if (currentSync.getProperty("status_error","").length()>0) {
			html += "<br>Errors: "+currentSync.getProperty("status_error","")+"<br>";
		}
		html += "</body></html>";
		return html;
	}
	
	/**
	 * Returns the lower panel to the idle prompt: original text centred, progress bar hidden,
	 * last-file label cleared.
	 */
	public void resetDisplay() {
		monitorLabel.setText(originalText);
		monitorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		progressBar.setVisible(false);
		progressBarLabel.setText("");
	}
	
	// Points currentSync at the sync selected in the list, if any.
	public void updateCurrentSync() {
		// A list row's index is used directly as an index into SyncsMonitor.getActiveSyncs(),
		// which relies on updateActiveSyncsList keeping both in the same order.
		if (activeSyncsList.getSelectedIndex()>=0) {
			try {
				// If the list has changed and the index no longer fits, the lookup throws and
				// currentSync becomes null.
				currentSync = (Properties)SyncsMonitor.getActiveSyncs().elementAt(activeSyncsList.getSelectedIndex());
			} catch (Exception e) {
				currentSync = null;
			}
			if (currentSync != null) {
				// Buttons are only enabled here, never disabled, so cancelled or completed syncs
				// leave their state as it was.
				if (!"cancel".equalsIgnoreCase(currentSync.getProperty("runAction", ""))
						&& !"complete".equalsIgnoreCase(currentSync.getProperty("status_1", ""))) {
					stopButton.setEnabled(true);
					pauseButton.setEnabled(true);
				}
			}
		} else {
			currentSync = null;
		}
	}

	// Refreshes the list entries from the active syncs and drops completed ones.
	public void updateActiveSyncsList() {
		updateCurrentSync();
		DefaultListModel dlm = (DefaultListModel)activeSyncsList.getModel();
		// Drops rows from the front until the row count no longer exceeds the active sync count;
		// the loop below then overwrites the remaining rows by index.
		while (dlm.size()>SyncsMonitor.getActiveSyncs().size()) {
			dlm.removeElementAt(0);
		}
		for (int x=0; x<SyncsMonitor.getActiveSyncs().size(); x++) {
			Properties p = (Properties)SyncsMonitor.getActiveSyncs().elementAt(x);

			// Shows the position as total − remaining + 1; for example, a total of 10 with 4
			// remaining shows "7 of 10 files".
			String fileInfo = " ("+(1+Long.parseLong(p.getProperty("status_totalCount", "0"))-Long.parseLong(p.getProperty("status_remainingCount", "0")))
				+" of "+Long.parseLong(p.getProperty("status_totalCount", "0"))+" files)";
			// A total of "0", including an absent value, shows "(working...)", and a "complete"
			// status_1 overrides both.
			if (p.getProperty("status_totalCount", "0").equals("0")) {
				fileInfo = " (working...)";
			}
			if ("complete".equalsIgnoreCase(p.getProperty("status_1", ""))) {
				fileInfo = "  (Complete)";
			}
			
			String display =
				p.getProperty("sourceUrl", "")+" to "+
				p.getProperty("destinationUrl", "")+
				fileInfo;
				
			// Rows past the end are appended and existing rows are replaced in place, so the
			// selected index stays on the same slot.
			if (x>=dlm.size()) {
				dlm.addElement(display);
			} else {
				dlm.setElementAt(display, x);
			}
			if (!p.getProperty("status_complete", "").equals("")) {
				SyncsMonitor.getActiveSyncs().remove(p);
				// its row goes with it, and the next sync takes this index
				dlm.removeElementAt(x--);
			}
		}
		// With exactly one row and nothing selected, the row is selected automatically, which
		// fires activeSyncsList_valueChanged.
		if (activeSyncsList.getModel().getSize()==1 && activeSyncsList.getSelectedIndex()==-1) {
			activeSyncsList.setSelectedIndex(0);
		}
	}
	
	/**
	 * On a selection change, re-reads the selected sync, resets the display if there is none and
	 * then refreshes the buttons.
	 */
	void activeSyncsList_valueChanged(ListSelectionEvent e) {
		updateCurrentSync();
		if (currentSync==null) {
			resetDisplay();
		}
		updateRunActions();
	}
	
    void pauseButton_actionPerformed(ActionEvent e) {
    	// The tooltip holds the button's state: "Pause Synchronization" means the sync is running,
    	// so a click requests a pause; otherwise it requests a resume.
    	if ("Pause Synchronization".equalsIgnoreCase(pauseButton.getToolTipText())) {
    		//now it's paused...
    		currentSync.setProperty("runAction", "pause");
    	} else {
    		//now it's running
    		currentSync.setProperty("runAction", "run");
    	}
    	// Sends the whole sync Properties, carrying the new runAction.
    	Common.doCommandNow("runAction", "send", currentSync);
    	// Flips the tooltip and icon to match the runAction just set.
    	updateRunActions();
    }

    // Updates the enabled/disabled and change button text according to events here.
	private void updateRunActions() {
		if (currentSync==null) {
			return; //Nothing to update.
		}
		String runAction = currentSync.getProperty("runAction", "");
    	// "cancel" disables both buttons, "pause" switches to the resume icon, and any other
    	// value, including "run" or empty, shows pause.
    	if ("cancel".equalsIgnoreCase(runAction)) {
    		stopButton.setEnabled(false);
    		pauseButton.setEnabled(false);
    	} else if ("pause".equalsIgnoreCase(runAction)) {
    		stopButton.setEnabled(true);
    		pauseButton.setEnabled(true);
    		pauseButton.setToolTipText("Resume Synchronization");
    		pauseButton.setIcon(new ImageIcon(this.getClass().getResource("/assets/run.png")));
    	} else {
    		stopButton.setEnabled(true);
    		pauseButton.setEnabled(true);
    		pauseButton.setToolTipText("Pause Synchronization");
    		pauseButton.setIcon(new ImageIcon(this.getClass().getResource("/assets/pausebutton.gif")));
    	}
	}



	// Restores the pause button and disables both run buttons.
	private void resetRunActions() {
		pauseButton.setToolTipText("Pause Synchronization");
		pauseButton.setIcon(new ImageIcon(this.getClass().getResource("/assets/pausebutton.gif")));
		stopButton.setEnabled(false);
		pauseButton.setEnabled(false);
	}
	
	/**
	 * Disables the buttons before sending, then marks runAction as "cancel", which
	 * updateCurrentSync and updateRunActions treat as ended.
	 */
	void stopButton_actionPerformed(ActionEvent e) {
		resetRunActions();
		currentSync.setProperty("runAction", "cancel");
    	Common.doCommandNow("runAction", "send", currentSync);
    }
}
