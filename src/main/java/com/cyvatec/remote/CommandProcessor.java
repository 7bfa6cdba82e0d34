/*
 * Links a GUI process and a daemon process over a TCP connection that carries serialized
 * Properties commands. startCommandWatcher connects (gui) or listens and checks a shared key
 * (daemon), then hands the object streams to startCommandSendReceive, which starts one receiver
 * and one sender thread for that connection. Both threads share the command queue kept in system
 * properties under "com.cyvatec.sync.commands": the sender drains it and the receiver adds replies
 * to it. Each command has a type, which selects a branch of doCommand, and an action (send,
 * respond, response or run), which decides whether the command crosses the wire, runs locally or
 * completes a waiting request matched by guid. When a connection fails, both threads end and the
 * watcher is started again, except for daemon_temp, which exits the process.
 */
package com.cyvatec.remote;

import com.cyvatec.Common;
import com.cyvatec.DArrayList;
import com.cyvatec.gui.SyncPreview;
import com.cyvatec.gui.SyncsWindow;
import com.cyvatec.sync.PrefsMonitor;
import com.cyvatec.sync.SyncCopier;
import com.cyvatec.sync.SyncsLogger;
import com.cyvatec.sync.SyncsMonitor;

import java.io.EOFException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CommandProcessor
{

  /**
   * Appended to the GUI window title after the version, both on connect and while reconnecting.
   */
  static public String daemonMessage = "";

  /**
   * Daemon listening socket, created on the first accept attempt and kept, so a restarted daemon
   * watcher only calls accept again.
   */
  public ServerSocket serverSock = null;
  /**
   * Bound to the port one above bind_port, with the same address and backlog.
   */
  public ServerSocket serverSock2 = null;
  /**
   * Socket of the latest connection; every watcher run overwrites it, which is why
   * startCommandSendReceive copies it into a local.
   */
  public Socket sock = null;

  /**
   * Set when a connection's sender starts and cleared when that sender fails.
   */
  Thread sender = null;

  /**
   * Set when a connection's receiver starts and cleared when that receiver fails.
   */
  Thread receiver = null;

  // the only classes that the GUI and the daemon send each other
  static ObjectInputFilter filter = ObjectInputFilter.Config.createFilter("java.util.*;java.lang.*;com.cyvatec.*;!*");

  /**
   * Does its work on a new thread, so the caller never blocks; "gui" connects out, "daemon" and
   * "daemon_temp" listen, and any other type lets the thread end without doing anything.
   */
  public void startCommandWatcher(final String type)
  {
    class commandWatcher
        implements Runnable
    {public void run()
    {
      Thread.currentThread().setName("commandWatcher");
      if (type.equals("gui"))
      {

        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try
        {

          // Up to 3000 attempts 100 ms apart, about five minutes, with each failure silently
          // retried; if every attempt fails, oos and ois stay null and are passed on as null.
          int loops = 0;
          while (loops++ < 3000)
          {
            try
            {
              Thread.sleep(100);

              sock = new Socket(System.getProperties().getProperty("dest_ip",
                  "127.0.0.1")
                  , Integer.parseInt(System.getProperties().getProperty("dest_port",
                  "53818")));
              // The output stream is built first because the ObjectInputStream constructor blocks
              // until it reads the peer's stream header; the daemon also builds its output first,
              // so each side sends its header before either side waits.
              oos = new ObjectOutputStream(sock.getOutputStream());
              ois = new ObjectInputStream(sock.getInputStream());
              ois.setObjectInputFilter(filter);
              // The key must be the first object written; the daemon closes any connection whose
              // first object does not equal its key.
              oos.writeObject(Common.daemonKey());
              oos.flush();
              break;
            }
            catch (Exception e)
            {
            }
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        // The title carries the version and daemonMessage without the reconnect suffix that the
        // receiver adds on failure.
        if (SyncsWindow.thisObj != null)
        {
          SyncsWindow.thisObj.setTitle(
              System.getProperty("appname", "CyvaTec") + " " + SyncsWindow.version + SyncsWindow.version2 + " " +
                  daemonMessage);
        }
        startCommandSendReceive(type, oos, ois);
      }
      else
      if (type.equals("daemon") || type.equals("daemon_temp"))
      {
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try
        {
          int loops = 0;
          // Up to 100 attempts 100 ms apart; a refused key resets the counter, so only accept or
          // stream errors count, and an error once the counter has reached 99 exits the process.
          while (loops++ < 100)
          {
            try
            {
              Thread.sleep(100);
              if (serverSock == null)
              {
                Common.daemonKey();
                serverSock = new ServerSocket(Integer.parseInt(System.getProperties().getProperty("bind_port", "53818")), 1000, InetAddress.getByName(System.getProperties().getProperty("bind_ip", "127.0.0.1")));
                serverSock2 = new ServerSocket(Integer.parseInt(
                    System.getProperties().getProperty("bind_port", "53818")) +
                    1, 1000,
                    InetAddress.getByName(System.getProperties().getProperty("bind_ip",
                    "127.0.0.1")));
              }

              // Blocks until a client connects.
              sock = serverSock.accept();
              ( (Vector) System.getProperties().get("com.cyvatec.sync.commands")).removeAllElements();
              // The shared queue has just been emptied, so commands queued for an earlier client
              // are not sent to this one; guiConnected is set before the key check and is cleared
              // again on a mismatch.
              Common.guiConnected = true;

              oos = new ObjectOutputStream(sock.getOutputStream());
              ois = new ObjectInputStream(sock.getInputStream());
              ois.setObjectInputFilter(filter);
              // a client that does not send the key first is refused
              Object key = null;
              try
              {
                // A read failure leaves key null, which fails the check below.
                key = ois.readObject();
              }
              catch (Exception e)
              {
              }
              if (!Common.daemonKey().equals(key))
              {
                Common.guiConnected = false;
                sock.close();
                // Resetting loops means that refused clients, however many, never make the daemon
                // exit.
                loops = 0;
                continue;
              }
              break;

            }
            catch (Exception e)
            {
              if (loops >= 99)
              {
                System.exit(0);
              }
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        // Queued with action send, so the sender forwards it as run and the client applies the
        // daemon's current preferences through updateSettings.
        Common.doCommandNow("updateSettings", "send", PrefsMonitor.getPrefs());
        startCommandSendReceive(type, oos, ois);

      }
    }
    }
    ;
    (new Thread(new commandWatcher())).start();

  }

  /**
   * Starts the receiver and sender for one connection; they share the local waiters and threads
   * rather than the fields, so a later connection cannot change what these two threads see.
   */
  public void startCommandSendReceive(final String type,
                                      final ObjectOutputStream oos,
                                      final ObjectInputStream ois)
  {

    // Requests sent with action respond, keyed by guid; when the matching reply arrives, the
    // receiver fills in their object.
    final Properties waiters = new Properties();
    // this connection's socket, and its receiver and sender until each ends its work: a new connection replaces the fields
    final Socket connection = sock;
    // threads[0] holds the receiver and threads[1] the sender; each clears its own slot when it
    // stops, and that is the signal the other thread waits for.
    final Thread[] threads = new Thread[2];

    /////////////////
    // receive thread
    /////////////////

    class commandReceiver
        implements Runnable
    {public void run()
    {
      Thread.currentThread().setName("commandReceiver");

      Vector commands = (Vector) System.getProperties().get(
          "com.cyvatec.sync.commands");

      Properties pp;

      try
      {

        while (true)
        {
          // Blocks for the next command; anything other than Properties, or a class the filter
          // rejects, throws and ends the receiver like any other error.
          pp = (Properties) ois.readObject();

          // Frequent types are logged at level 4 and the rest at level 2.
          if (pp.getProperty("type").equals("getActiveSyncs") ||
              pp.getProperty("type").equals("logWindow"))
          {
            Common.debug(4,
                         "network received:" + pp.getProperty("type") + ", action=" +
                         pp.getProperty("action"), false);
          }
          else
          {
            Common.debug(2,
                         "network received:" + pp.getProperty("type") + ", action=" +
                         pp.getProperty("action"), false);
          }

          // A reply to a request this side sent earlier.
          if (pp.getProperty("action").equals("response"))
          {

            Properties p = (Properties) waiters.get(pp.getProperty("guid"));
            // The reply's object is merged into the waiting request's object, which is then marked
            // finished; for example, a request object {} receiving {msg=done} becomes {msg=done,
            // command_finished=true}. A reply with no matching guid or no object is dropped.
            if (p != null && pp.get("object") != null && p.get("object") != null)
            {
              Properties p1 = (Properties) p.get("object");
              Properties p2 = (Properties) pp.get("object");
              p1.putAll(p2);
              p1.put("command_finished", "true");
            }

          }
          else if (pp.getProperty("action").equals("respond"))
          {
            // The peer wants a result: running it fills pp's object in place, and the same
            // Properties is then queued as a response for the sender to write back.
            doCommand(pp);
            pp.put("action", "response");
            commands.addElement(pp);

          }
          else if (pp.getProperty("action").equals("run"))
          {

            // Executed here only; nothing is sent back.
            doCommand(pp);

            if (pp.getProperty("type").equals("getActiveSyncs") ||
                pp.getProperty("type").equals("logWindow"))
            {
              Common.debug(4, "local command:" + pp.getProperty("type") +
                           ", action=" + pp.getProperty("action"), false);
            }
            else
            {
              Common.debug(3, "local command:" + pp.getProperty("type") +
                           ", action=" + pp.getProperty("action"), false);
            }

          }

        }

      }
      catch (Exception e)
      {
        // On any error, daemon_temp exits at once.
        if (type.equals("daemon_temp"))
        {
          System.exit(0);
        }

        receiver = null;
        // Clearing this slot ends the sender's loop.
        threads[0] = null;

        // EOF and interrupts are the expected ways a connection ends, so they are not logged.
        if (! (e instanceof EOFException) && !
            (e instanceof InterruptedException)
            )
        {
          Common.debug(1, e);
        }

        // The GUI waits a second and starts a new watcher to reconnect; the old streams are not
        // closed here.
        if (type.equals("gui"))
        {
          if (SyncsWindow.thisObj != null)
          {
            SyncsWindow.thisObj.setTitle(
                System.getProperty("appname", "CyvaTec") + " " + SyncsWindow.version +
                SyncsWindow.version2 + " " + daemonMessage +
                " (Reconnecting...)");
          }

          try
          {
            Thread.sleep(1000);
          }
          catch (Exception f)
          {}

          startCommandWatcher(type);
        }

        if (type.equals("daemon") || type.equals("daemon_temp"))
        {
          Common.guiConnected = false;

          try
          {
            // The daemon closes the socket and both streams, ignoring errors from each.
            connection.close();
          }
          catch (Exception f)
          {}

          try
          {
            ois.close();
          }
          catch (Exception f)
          {}

          try
          {
            oos.close();
          }
          catch (Exception f)
          {}

          // Only "daemon" goes back to accept, reusing its server socket.
          if (type.equals("daemon"))
          {
            startCommandWatcher(type);
          }
          // Interrupts the sender every 900 ms until it clears threads[1].
          for (Thread t = threads[1]; t != null; t = threads[1])
          {
            t.interrupt();
            try
            {
              Thread.sleep(900);
            }
            catch (Exception f)
            {}
          }
        }

        if (type.equals("daemon_temp"))
        {
          System.exit(0);
        }
      }
    }
    }
    ;
    // threads[0] is set before the sender is created, so the sender's loop test sees a live
    // receiver.
    receiver = new Thread(new commandReceiver());
    threads[0] = receiver;
    receiver.start();

    /////////////////
    // send thread
    /////////////////

    class commandSender
        implements Runnable
    {public void run()
    {
      Thread.currentThread().setName("commandSender");

      Vector commands = (Vector) System.getProperties().get(
          "com.cyvatec.sync.commands");

      Properties pp;

      // Keeps running while this connection's receiver is alive.
      while (threads[0] != null)
      {
        try
        {

          // The queue is drained from the head in order; a sent element leaves the queue only
          // after it has been written, so a failed write leaves it at the head.
          while (commands.size() > 0)
          {
            pp = (Properties) commands.elementAt(0);
            if (pp.getProperty("action").equals("send"))
            { // send network commands to be run on the other side
              // A copy is sent with action run, so the peer executes it without replying, and the
              // queued original stays unchanged.
              Properties ppp = (Properties) Common.CLONE(pp);
              ppp.put("action", "run");
              // reset clears the stream's record of objects already written; without it, a
              // Properties written before would go out as a back-reference, and the peer would see
              // its old contents.
              oos.reset();
              oos.writeObject(ppp);
              oos.flush();

              commands.removeElementAt(0);

              pp = ppp;

              if (pp.getProperty("type").equals("getActiveSyncs") ||
                  pp.getProperty("type").equals("logWindow"))
              {
                Common.debug(4, "network sent:" + pp.getProperty("type") +
                             ", action=" + pp.getProperty("action")
                             , false);
              }
              else
              {
                Common.debug(2, "network sent:" + pp.getProperty("type") +
                             ", action=" + pp.getProperty("action")
                             , false);
              }

            }
            else if (pp.getProperty("action").equals("respond"))
            {
              // Registered before the write, so the reply, which can only arrive after the write,
              // always finds its waiter.
              waiters.put(pp.getProperty("guid"), pp);
              oos.reset();
              oos.writeObject(pp);
              oos.flush();

              commands.removeElementAt(0);

              if (pp.getProperty("type").equals("getActiveSyncs"))
              {
                Common.debug(4, "network sent:" + pp.getProperty("type") +
                             ", action=" + pp.getProperty("action")
                             , false);
              }
              else
              {
                Common.debug(2, "network sent:" + pp.getProperty("type") +
                             ", action=" + pp.getProperty("action")
                             , false);
              }
            }
            else if (pp.getProperty("action").equals("response"))
            { // send response commands, do not run local commands
              // A reply that the receiver filled and queued, written unchanged.
              oos.reset();
              oos.writeObject(pp);
              oos.flush();

              commands.removeElementAt(0);

              if (pp.getProperty("type").equals("getActiveSyncs"))
              {
                Common.debug(4, "network sent:" + pp.getProperty("type") +
                             ", action=" + pp.getProperty("action")
                             , false);
              }
              else
              {
                Common.debug(2, "network sent:" + pp.getProperty("type") +
                             ", action=" + pp.getProperty("action")
                             , false);
              }
            }
            else if (pp.getProperty("action").equals("run"))
            { // just run local commands
              // Removed before running, so a command that throws is not picked up again from the
              // head.
              commands.removeElementAt(0);

              doCommand(pp);

              if (pp.getProperty("type").equals("getActiveSyncs") ||
                  pp.getProperty("type").equals("logWindow"))
              {
                Common.debug(4, "local command:" + pp.getProperty("type") +
                             ", action=" + pp.getProperty("action")
                             , false);
              }
              else
              {
                Common.debug(2, "local command:" + pp.getProperty("type") +
                             ", action=" + pp.getProperty("action")
                             , false);
              }

            }

          } // End while has more commands

          Thread.sleep(100);

          try
          {
            // A debugLevel that does not parse as an int, such as "high", is reset to "0" before
            // being copied into the com.cyvatec.debug system property.
            Integer.parseInt(PrefsMonitor.getPrefs().getProperty(
                "debugLevel", "0"));
          }
          catch (Exception e)
          {
            PrefsMonitor.getPrefs().put("debugLevel", "0");
          }
          System.getProperties().put("com.cyvatec.debug",
                                     PrefsMonitor.getPrefs().getProperty("debugLevel",
              "0"));
        } // End try
        catch (Exception e)
        {
          // On any error, daemon_temp exits at once.
          if (type.equals("daemon_temp"))
          {
            System.exit(0);
          }

          sender = null;
          // Clearing this slot releases the receiver's wait loop.
          threads[1] = null;

          if (! (e instanceof EOFException) && !
              (e instanceof InterruptedException)
              )
          {
            Common.debug(1, e);
          }

          // The daemon closes everything, waits for the receiver and returns; for the GUI, the
          // loop goes on while the receiver lives.
          if (type.equals("daemon") || type.equals("daemon_temp"))
          {

            try
            {
              connection.close();
            }
            catch (Exception f)
            {}

            try
            {
              ois.close();
            }
            catch (Exception f)
            {}

            try
            {
              oos.close();
            }
            catch (Exception f)
            {}

            // Interrupts the receiver every 900 ms until it clears threads[0].
            for (Thread t = threads[0]; t != null; t = threads[0])
            {
              t.interrupt();
              try
              {
                Thread.sleep(900);
              }
              catch (Exception f)
              {}
            }

            return;
          }

        }

        try
        {
          // Runs on every pass after the 100 ms pause, so the queue is polled about every 1.1 s.
          Thread.sleep(1000);
        }
        catch (Exception f)
        {}

      } // end while 1
      // Reached once the receiver has stopped.
      threads[1] = null;

    }
    }
    ;
    sender = new Thread(new commandSender());
    threads[1] = sender;
    sender.start();

  }

  /**
   * Runs one command by its type, reading arguments from the Properties under "object" and writing
   * results back into it; for a respond command, that same object is what returns to the
   * requester. Types match ignoring case, except showPreview; an unknown type does nothing.
   */
  public static void doCommand(Properties p)
  {

    Properties pp = (Properties) p.get("object");

    if (p.getProperty("type").equalsIgnoreCase("saveSettings"))
    {
      // saveSettings merges the received values into the current preferences and persists them,
      // while updateSettings below replaces the preferences object and does not save.
      PrefsMonitor.getPrefs().putAll(pp);
      Common.saveSettings();
      return;
    }
    else if (p.getProperty("type").equalsIgnoreCase("updateSettings"))
    {
      PrefsMonitor.setPrefs(pp);
      return;
    }
    else if (p.getProperty("type").equalsIgnoreCase("getActiveSyncs"))
    { // Copies all active syncs, replacing status_srcList, status_dstList,
      // status_modifiedSrcList, status_modifiedDstList, status_deleteSrcList
      // and status_deleteDstList with their sizes as strings.
      Vector activeSyncs = new Vector();

      try
      {
        // Iterates from the end and inserts each copy at index 0, so the result keeps the original
        // order: for syncs A, B, C, the copy of C goes in first, then B before it, then A, giving
        // A, B, C.
        for (int x = SyncsMonitor.getActiveSyncs().size() - 1; x >= 0; x--)
        {
          Properties sync1 = (Properties) SyncsMonitor.getActiveSyncs().
              elementAt(x);
          // Properties.clone is shallow, so removing keys from the copy leaves the live sync
          // intact, while the remaining values are shared with it.
          Properties sync2 = (Properties) sync1.clone();

          sync2.put("srcList_size", String.valueOf( ( (DArrayList) sync2.get("status_srcList")).size()));
          sync2.put("dstList_size", String.valueOf( ( (DArrayList) sync2.get("status_dstList")).size()));
          sync2.put("modifiedSrcList_size", String.valueOf( ( (DArrayList) sync2.get("status_modifiedSrcList")).size()));
          sync2.put("modifiedDstList_size", String.valueOf( ( (DArrayList) sync2.get("status_modifiedDstList")).size()));
          sync2.put("deleteSrcList_size", String.valueOf( ( (DArrayList) sync2.get("status_deleteSrcList")).size()));
          sync2.put("deleteDstList_size", String.valueOf( ( (DArrayList) sync2.get("status_deleteDstList")).size()));

          sync2.remove("status_srcList");
          sync2.remove("status_dstList");
          sync2.remove("status_modifiedSrcList");
          sync2.remove("status_modifiedDstList");
          sync2.remove("status_deleteSrcList");
          sync2.remove("status_deleteDstList");

          activeSyncs.insertElementAt(sync2, 0);

        }

      }
      catch (Exception e)
      {
        // An error stops the copying, and the copies already made, which come from the end of the
        // list, are still returned.
        Common.debug(1, e);
      }

      pp.put("activeSyncs", activeSyncs);

    }
    else if (p.getProperty("type").equalsIgnoreCase("getInitialLog"))
    {
      // Stored in the object so a respond request carries the log back.
      Vector initialLog = SyncsLogger.getInitialLog();
      pp.put("initialLog", initialLog);
    }
    else if (p.getProperty("type").equalsIgnoreCase("runAction"))
    {
      // Sets the flag on the live sync object, not on a copy, for every sync whose status_id
      // matches.
      for (int x = SyncsMonitor.getActiveSyncs().size() - 1; x >= 0; x--)
      {
        Properties sync = (Properties) SyncsMonitor.getActiveSyncs().elementAt(x);
        if (sync.getProperty("status_id").equals(pp.getProperty("status_id")))
        {
          sync.put("runAction", pp.getProperty("runAction"));
        }
      }
      return;
    }
    else if (p.getProperty("type").equalsIgnoreCase("logWindow"))
    {
      Common.logWindow.addElement(pp.getProperty("logMsg"));
    }
    else if (p.getProperty("type").equalsIgnoreCase("resetTree"))
    {
      // on the event thread, where the tree is changed
      SwingUtilities.invokeLater(new Runnable()
      {public void run()
      {
        SyncsWindow.thisObj.resetTree();
      }
      });
    }
    else if (p.getProperty("type").equalsIgnoreCase("doQuitGui"))
    {
      SyncsWindow.thisObj.doQuitGui();
    }
    else if (p.getProperty("type").equalsIgnoreCase("doQuit"))
    {
      Common.quitNow();
    }
    else if (p.getProperty("type").equalsIgnoreCase("restart" + System.getProperty("appname", "CyvaTec") + "Gui"))
    {
      // The type name includes the appname property; with the default, it is "restartCyvaTecGui".
      Common.restartCyvaTecGui();
    }
    else if (p.getProperty("type").equalsIgnoreCase("runSyncGui"))
    {
      SyncCopier.runSyncGui(pp);
    }
    else if (p.getProperty("type").equalsIgnoreCase("runSync"))
    {
      // Each flag is true only when its property is exactly "true", and an absent one reads as "",
      // which is false; the returned message is stored for the reply.
      String msg = SyncCopier.runSync( (Properties) pp.get("sync"),
                                      pp.getProperty("overridePreview", "").equals("true"),
                                      pp.getProperty("singleThread", "").equals("true"),
                                      pp.getProperty("forcePreview", "").equals("true"));
      pp.put("msg", msg);
    }
    else if (p.getProperty("type").equalsIgnoreCase("showMessageDialog"))
    {
      (new Thread(new Runnable()
      {public void run()
      {
        // Shown on its own thread because showMessageDialog blocks until dismissed, and the thread
        // calling doCommand must keep processing commands.
        JOptionPane.showMessageDialog(null, ( (Properties) p.get("object")).
                                      getProperty("msg"));
      }
      })).start();

    }
    else if (p.getProperty("type").equals("showPreview"))
    {
      Vector previewList = (Vector) pp.get("previewList");

      // Each row starts with six slots but is then replaced by list.toArray, so a row's length
      // follows the size of its inner vector.
      Object[][] data = new Object[previewList.size()][6];
      for (int x = 0; x < previewList.size(); x++)
      {
        Vector list = (Vector) previewList.elementAt(x);
        data[x] = list.toArray();
      }

      // An empty preview shows a message instead of a preview window.
      if (previewList.size() == 0)
      {
        (new Thread(new Runnable()
        {public void run()
        {
          JOptionPane.showMessageDialog(
              null,
              "No files or folders were out of sync.");
        }
        })).start();
      }
      else
      {
        new SyncPreview(data, pp.getProperty("id"), SyncsWindow.thisObj);
      }

    }

    return;
  }

}
