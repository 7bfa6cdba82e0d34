/*
 * Streams queued log lines either to the window or to a log file, depending on the constructor
 * flag, polling its shared queue (Common.logDisk or Common.logWindow) in an endless loop with
 * one-second pauses. In window mode it first asks for the initial log through the "getInitialLog"
 * command and shows it in one batch. In disk mode it appends to the file named in the preferences,
 * reopens it when that name changes, and rolls it into a numbered archive folder once it passes a
 * size limit. getInitialLog reads the tail of that same file back as lines.
 */
package com.cyvatec.sync;

import com.cyvatec.Common;
import com.cyvatec.gui.SyncsWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class SyncsLogger implements Runnable {
	  boolean toDisk = false;

	  public SyncsLogger(boolean toDisk) {
	    this.toDisk = toDisk;
	  }

	  public void run() {
	    // Running line count for the window: it is passed to logToWindow and replaced by whatever
	    // logToWindow returns.
	    long lines = 0;
	    Vector log = toDisk ? Common.logDisk : Common.logWindow;
	    RandomAccessFile out = null;
	    String logName = null, lastLogName = null;
	    Thread.currentThread().setName("SyncsLogger:toDisk="+toDisk);
	    if(!toDisk) {
	      Properties p = new Properties();
	      Common.doCommandNow("getInitialLog","respond",p);
	      try {Common.waitCommand(p);} catch(Exception e) {}
	      Vector initialLog = (Vector) p.get("initialLog");
	      log.addAll(initialLog);
	      lines = log.size();
	      StringBuffer sb = new StringBuffer();
	      // Joins every initial line with CRLF so the window gets one call instead of one per
	      // line.
	      while(log.size()>0) {
	        sb.append(log.remove(0).toString()+"\r\n");
	      }
	      lines = SyncsWindow.thisObj.logToWindow(sb.toString(), lines);
	      log.removeAllElements();
	    }
	    while (true) {
	      try {
	        while(log.size()>0) {
	          // Reads the head and then removes it, so lines leave the queue in the order they
	          // were added.
	          String txt = log.elementAt(0).toString();
	          log.removeElementAt(0);
	          if(!toDisk) {
	            lines = SyncsWindow.thisObj.logToWindow(txt, lines);
	          } else {
	            //write to disk
	            if(PrefsMonitor.getPrefs().getProperty("logDisk","true").equals("true")) {
	              // Reopens when no file is open or the configured name differs from the one last
	              // opened, so a changed logName preference takes effect on the next line.
	              if(logName==null || out == null || !lastLogName.equals(PrefsMonitor.getPrefs().getProperty("logName",System.getProperty("appname","CyvaTec")+".log"))) {
	                if(out!=null) out.close();
	                logName = PrefsMonitor.getPrefs().getProperty("logName",System.getProperty("appname","CyvaTec")+".log").replace('\\','/');
	                lastLogName = logName;
	                // Backslashes were turned into slashes first, so any name holding a path
	                // separator is used as given; a bare name goes in Common.getLogDir().
	                if(logName.indexOf("/")<0) logName = Common.getLogDir() + logName;
	                try {out = new RandomAccessFile(logName, "rw");} catch(Exception e) { Common.debug(1,e); log.insertElementAt(txt,0); throw e; } // the line waits until the file opens
	                // Seeks to the end so each run appends instead of overwriting.
	                out.seek(out.length());
	              }
	              out.write((txt.trim()+"\r\n").getBytes());
	              // Limit is in megabytes and defaults to 100 when the preference is missing or
	              // unparsable: 100 becomes 104857600 bytes.
	              long maxSize=100;
	              try {maxSize=Long.parseLong(PrefsMonitor.getPrefs().getProperty("logMaxSize"));} catch(Exception e) {}
	              if(new File(logName).exists() && new File(logName).length()>(maxSize*1024*1024)) {
	                out.write((new Date()+":Rolling log file...\r\n").getBytes());
	                new File(Common.getLogDir()+System.getProperty("appname","CyvaTec")+"Logs/").mkdirs();
	                // With logMaxKeep 2 the oldest 2_ archive is deleted, 1_ becomes 2_ and 0_
	                // becomes 1_, and the current file becomes 0_; the final loop pass has no -1_
	                // file to move.
	                int logMaxKeep=1;
	                try {logMaxKeep=Integer.parseInt(PrefsMonitor.getPrefs().getProperty("logMaxKeep"));} catch(Exception e) {}
	                new File(Common.getLogDir()+System.getProperty("appname","CyvaTec")+"Logs/"+logMaxKeep+"_"+Common.last(logName)).delete();
	                for(int x=logMaxKeep; x>=0; x--) {
	                  new File(Common.getLogDir()+System.getProperty("appname","CyvaTec")+"Logs/"+(x-1)+"_"+Common.last(logName)).renameTo(new File(Common.getLogDir()+System.getProperty("appname","CyvaTec")+"Logs/"+x+"_"+Common.last(logName)));
	                }
	                out.close();
	                new File(logName).renameTo(new File(Common.getLogDir()+System.getProperty("appname","CyvaTec")+"Logs/0_"+Common.last(logName)));
	                // A null handle makes the next line open a fresh file under the configured
	                // name.
	                out=null;
	              }
	            } else {
	              // With disk logging off the file is closed, but lines are still taken off the
	              // queue and are not written.
	              if(out!=null) out.close(); out=null;
	            }
	          }
	        }
	      } catch(Exception e) {Common.debug(1,e);}
	      try {Thread.sleep(1000);} catch(Exception e) {}
	    }
	  }
	  /**
	   * Returns the last 100000 bytes of the log file at most, split into lines; if the file can't
	   * be read it returns an empty vector.
	   */
	  static public Vector getInitialLog() {
	    Vector initialLog = new Vector();
	    String logName = PrefsMonitor.getPrefs().getProperty("logName",System.getProperty("appname","CyvaTec")+".log").replace('\\','/');
	    if(logName.indexOf("/")<0) logName = Common.getLogDir() + logName;
	    try {
	      RandomAccessFile out = new RandomAccessFile(logName, "r");
	      byte b[] = new byte[100000];
	      if(out.length()>100000) out.seek(out.length()-100000);
	      else 
	        {out.seek(0); b = new byte[(int)out.length()];}
	      out.readFully(b);
	      String logTxt = new String(b);
	      //clear out any partial line at beginning, when the start of the file was skipped
	      if(out.length()>100000 && logTxt.indexOf("\r")>=0) logTxt = logTxt.substring(logTxt.indexOf("\r")+1);
	      out.close();
	      BufferedReader br = new BufferedReader(new StringReader(logTxt));
	      String data = "";
	      while ( (data = br.readLine ()) != null) {
	        initialLog.addElement(data);
	      }
	      return initialLog;
	    } catch(Exception e) {Common.debug(1,e);}
	    return initialLog;
	  }
	
}
