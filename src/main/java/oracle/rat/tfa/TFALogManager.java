/*
 * Rewrites the TFA log settings in the config properties file and sends an action to every other
 * TFA host over secure sockets. Both update methods read the whole file, change one key, and write
 * it back. They return false instead of throwing when the file cannot be read or written. The
 * remote method contacts hosts one at a time, and a failure on one host does not stop the others.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.nls.Oprint;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Updates the TFA log settings and forwards log actions to the remote nodes
 */
public class TFALogManager {
  /**
   * Stores the size in whole megabytes using integer division: 5,242,880 bytes becomes "5",
   * 1,572,864 becomes "1", and anything under 1 MB becomes "0".
   */
  public static boolean updateTFALogSize(long size) {
    boolean b = false;

    try {

      FileInputStream in = new FileInputStream(Properties.configPropertiesFile);
      java.util.Properties props = new java.util.Properties();

      props.load(in);
      // The input must be fully loaded and closed first, because opening the output stream below
      // truncates the same file.
      in.close();

      FileOutputStream out = new FileOutputStream(Properties.configPropertiesFile);
      props.setProperty("maxLogSize", "" + (size/(1024 * 1024)));

      // Writes every loaded key back along with the changed one; comment lines in the old file are
      // not carried over.
      props.store(out, null);
      out.close();
      b = true;

    } catch (IOException e) {
      TFACLogger.logger.error("MessageHandler : IOException while updating config file: "
          + e.getMessage());
    } catch (Exception e) {
      TFACLogger.logger.error("MessageHandler : Exception while updating config file "
          + e.getMessage());
    }
    return b;
  }
  
  /**
   * Works the same way as updateTFALogSize, but stores the count unchanged under maxLogCount.
   */
  public static boolean updateTFALogCount(int count) {
    boolean b = false;

    try {

      FileInputStream in = new FileInputStream(Properties.configPropertiesFile);
      java.util.Properties props = new java.util.Properties();

      props.load(in);
      in.close();

      FileOutputStream out = new FileOutputStream(Properties.configPropertiesFile);
      props.setProperty("maxLogCount", "" + count);

      props.store(out, null);
      out.close();
      b = true;

    } catch (IOException e) {
      TFACLogger.logger.error("MessageHandler : IOException while updating config file: "
          + e.getMessage());
    } catch (Exception e) {
      TFACLogger.logger.error("MessageHandler : Exception while updating config file "
          + e.getMessage());
    }
    return b;
  }
  
  public static void performActionsInRemoteNodes(String action, PrintWriter out, String colid, String actionCompleteString, String actionErrorString) {
    SSLSocket socketRemote;
    String currentNode = Properties.getHostName();
    // For host n1, colid " 7 " and action a, the message is "n1:7:a".
    String doneString = currentNode + ":" + colid.trim() + ":" + action;
    Oprint oprint = new Oprint("en-US", "en", "UTF-8", "US");
    for (String node : TFAHost.getHostsInTFA()) {
      String tmp = null;
      // Skips the local host with a case-insensitive name match.
      if(node.equalsIgnoreCase(currentNode))
        continue;
        
        TFACLogger.logger.debug("Making Socket connection to :" + node);
        try {
          socketRemote = SocketManager.getSecureSocketConnection(node.trim(), 
              Global.getSocketPort(), 
              Properties.trustStore, 
              Properties.trustStorePassword);

          if (socketRemote == null) {
            // A null socket means no connection was made, so a message is printed and the next
            // host is tried.
            oprint.print("TFA11681", node);
            continue;
          }
          
          try (
              PrintWriter outRemote = new PrintWriter(socketRemote.getOutputStream(), true);
              BufferedReader inXML = new BufferedReader(new InputStreamReader(socketRemote.getInputStream()));) {
            outRemote.println(doneString);
            // Reads until a DONE line, a line starting with either the completion or the error
            // string, or the end of the stream.
            while ((tmp = inXML.readLine()) != null) {
              if (tmp.equals("DONE") || tmp.startsWith(actionCompleteString.trim()) || tmp.startsWith(actionErrorString.trim())) {
                TFACLogger.logger.debug("Status from " + node + " : " + tmp);
                break;
              }
            }
            inXML.close();
            outRemote.close();

          } catch (IOException ioe) {
            TFACLogger.logger.error("IOException while writing to Socket Streams : " + ioe.getMessage(), ioe);
          } finally {
            // Makes sure the socket itself is closed whichever way the streams finished.
            if (!socketRemote.isClosed())
              socketRemote.close();
          }

        } catch (IOException e) {
          TFACLogger.logger.error("IOException while closing Socket : " + e.getMessage(), e);
        }
    }
  }

}
