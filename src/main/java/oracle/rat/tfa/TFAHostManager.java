/*
 * Keeps the local database of TFA cluster hosts in step with the peer nodes and with the
 * NODE_NAMES entry of the TFA properties file. Peers are reached over SSL sockets with one-line
 * requests of the form "localhost:command[:args]", and each reply is read line by line until a
 * terminator such as DONE or SUCCESS. The state shared across methods is the host-to-port map held
 * by Global, which is written back to file through Properties whenever an entry is added or
 * removed. A removed-hosts file also gets one line for each host deleted in most removal paths.
 * addHostOnly, addHost and removeHost all finish by calling checkAndUpdateNodesInTFASetup.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * All members are static, and the class keeps no fields of its own; it works only on Global,
 * Properties and the database.
 */
public class TFAHostManager
{
  /**
   * Stores a host locally without contacting any peer. A "host:port" argument also records the
   * port, so "nodeb:5000" maps nodeb to 5000 and persists the map before the host is stored.
   */
  public static void addHostOnly(String hostName, String username, String password, String tfaHomeDir) {
    TFACLogger.logger.debug("Inside addHostOnly : " + hostName);
    String host = hostName;
    if (hostName.contains(":")) {
      host = hostName.split(":")[0];
      String port = hostName.split(":")[1];
      Map portMapping = Global.getPortMapping();
      // A non-numeric port throws NumberFormatException here, before store, so nothing is saved.
      // The map key is the untrimmed part before the colon, while the stored host name is trimmed.
      portMapping.put(host, new Integer(port).intValue());
      TFACLogger.logger.debug("After updating port mapping in node : " + Global.getPortMapping());

      Properties.writePortMappingToFile(portMapping);
    }
    new TFAHost(host.trim(), username, password, tfaHomeDir)
      .store();
    TFACLogger.logger.debug("Successfully added host : " + hostName);
    checkAndUpdateNodesInTFASetup();
  }

  /**
   * Sends each reachable remote host one hostsync request for every host in the local store that
   * has a known port. Each request waits for that peer's SUCCESS before the next is sent.
   */
  private static void syncHosts()
  {
    List<String> nodesInTFA = TFAHost.getHostsInTFA();
    for (String host : nodesInTFA) {
      if (!host.equalsIgnoreCase(Properties.getHostName())) {
        TFACLogger.logger.debug("Making Socket connection to : " + host);
        try (SSLSocket socket = SocketManager.getSecureSocketConnection(
            host.trim(), 
            Global.getSocketPort(), 
            Properties.trustStore, 
            Properties.trustStorePassword)) {
          // A null socket means the peer could not be reached, so it is skipped and the loop moves
          // on to the next host.
          if (socket == null) {
            TFACLogger.logger.debug("Connection refused!" + host);
            continue;
          }
          try (PrintWriter pwriter = new PrintWriter(socket.getOutputStream(), true);
               BufferedReader inReader = new BufferedReader(
                 new InputStreamReader(socket.getInputStream()))) {
            for (String addHost : nodesInTFA) {
              TFACLogger.logger.debug("Sending Add for Sync Host : " + addHost);
              Integer remotePort = 
                (Integer)Global.getPortMapping().get(addHost);
              // Hosts without a port mapping are never announced to peers.
              if (remotePort == null) {
                continue;
              }
              // The request has the form "nodea:hostsync:nodeb:5000": sender, command, host to add
              // and that host's port.
              pwriter.println(
                Properties.getHostName() + 
                ":" + 
                "hostsync" + 
                ":" + 
                addHost + ":" + remotePort);
              TFACLogger.logger.debug("Sending Add for Sync Host : " + 
                addHost + " with port : " + remotePort);

              String tline = null;
              // Lines other than SUCCESS are only logged. The wait ends on SUCCESS in any letter
              // case or at end of stream, and readLine blocks while the peer stays silent.
              while ((tline = inReader.readLine()) != null) {
                TFACLogger.logger.debug(
                  "Received from socket inputStream : " + tline);
                if (tline.equalsIgnoreCase("SUCCESS")) {
                  break;
                }
              }
            }

            inReader.close();
            pwriter.close();
          } catch (IOException ie) {
            TFACLogger.logger.error(
              "IOException while writing to Socket Stream : " + 
              ie.getMessage(), ie);
          }

          TFACLogger.logger.debug(
            "DONE receiving from socket inputStream. Closing it now...");
          // Closing a socket's stream also closes the socket itself, so this check normally finds
          // it closed already.
          if (!socket.isClosed())
            socket.close();
        }
        catch (IOException ie)
        {
          TFACLogger.logger.error(
            "IOException while closing Socket : " + ie.getMessage(), ie);
        }
      } else {
        TFACLogger.logger.debug(
          "Not sending Add to myself - I am : " + host);
      }
    }
  }

  /**
   * Compares NODE_NAMES with the stored hosts as sets, so order and repeats do not matter, and
   * rewrites the property only when they differ or it is empty. For example, "nodeb, nodea"
   * against a store of [nodea, nodeb] leaves the file alone, while a store of [nodea, nodeb,
   * nodec] writes "nodea,nodeb,nodec".
   */
  private static void checkAndUpdateNodesInTFASetup()
  {
    try {
      String hostFileName = Properties.tfaPropertiesFile;
      String propertyName = "NODE_NAMES";
      boolean update = false;
      String value2 = Utilities.getpropertyValue(propertyName, hostFileName);
      TFACLogger.logger.debug("Nodes in tfa_setup.txt : " + value2);

      if ((value2 != null) && (value2.length() > 0)) {
        List<String> listInTFABdb = TFAHost.getHostsInTFA();
        TFACLogger.logger.debug("Node List in TFA BDB : " + listInTFABdb);
        List<String> listInSetup = new ArrayList<>();
        // Names are split on commas and trimmed, so "nodea , nodeb" becomes [nodea, nodeb]. A
        // value without a comma is taken as a single name.
        if (value2.indexOf(",") != -1) {
          String[] node = value2.split(",");
          for (String name : node)
            listInSetup.add(name.trim());
        }
        else {
          listInSetup.add(value2.trim());
        }

        TFACLogger.logger.debug(
          "Node List in tfa_setup.txt : " + listInSetup);

        boolean status = false;
        // Both containsAll checks are needed, because one alone would accept a list that is only a
        // subset of the other. The comparison is case-sensitive.
        if ((listInTFABdb.containsAll(listInSetup)) && 
          (listInSetup.containsAll(listInTFABdb)))
        {
          status = true;
        }
        TFACLogger.logger.debug("Update Check Status : " + status);
        if (!status) {
          update = true;
          // The new value is rebuilt in store order, joined by commas without spaces.
          value2 = "";
          for (String host : listInTFABdb) {
            if (value2.length() == 0) {
              value2 = host;
            }
            else {
              value2 = value2 + "," + host;
            }
          }
          TFACLogger.logger.debug("Nodes to update : " + value2);
        }
      } else {
        // A missing or empty property is always rewritten. With an empty store this writes an
        // empty value.
        update = true;
        value2 = "";
        for (String host : TFAHost.getHostsInTFA()) {
          if (value2.length() == 0) {
            value2 = host;
          }
          else {
            value2 = value2 + "," + host;
          }
        }
      }
      if (update) {
        boolean result = Utilities.updatePropertyFile(propertyName, value2, 
          hostFileName);
        TFACLogger.logger.info(
          "Updated " + propertyName + " to " + value2 + " in tfa_setup.txt" + 
          ", Status : " + result);
      }

    }
    catch (Exception e)
    {
      // Every failure, including a failed property read or write, is logged and swallowed, so
      // callers never see it.
      TFACLogger.logger.info(
        "Exception in checkAndUpdateNodesInTFASetup : " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Asks hostToAdd for its host list with printhosts and stores every host it reports, learning
   * ports for any that are not yet mapped. It then pushes the list to peers and refreshes
   * NODE_NAMES. The failure strings are returned only when no connection is made or an exception
   * escapes the inner handlers.
   */
  public static String addHost(String hostName, String username, String password, String tfaHomeDir)
  {
    String retString = "FAILED TO ADD HOST";
    String hostToAdd = hostName.trim();
    new TFAHost(hostToAdd, username, password, tfaHomeDir);
    try
    {
      TFACLogger.logger.debug(
        "Making a socket connection to : " + hostToAdd);
      try (SSLSocket socket = SocketManager.getSecureSocketConnection(hostToAdd, 
          Global.getSocketPort(), Properties.trustStore, 
          Properties.trustStorePassword)) {
        // Returning here skips syncHosts and the properties update. A null resource in
        // try-with-resources is simply not closed.
        if (socket == null) {
          TFACLogger.logger.debug(
            "Failed to get secure socket connection to : " + hostToAdd);
          retString = "FAILED TO CONNECT SECURELY TO " + hostToAdd;
          return retString;
        }
        try (PrintWriter pwriter = new PrintWriter(socket.getOutputStream(), true);
             BufferedReader inReader = new BufferedReader(
               new InputStreamReader(socket.getInputStream()))) {
          // The request is "nodea:printhosts", where nodea is the local host name.
          pwriter.println(Properties.getHostName() + ":" + "printhosts");

          String tlin = null;
          while ((tlin = inReader.readLine()) != null) {
            if (tlin.contains("Host Name"))
            {
              // The text after the last colon is the host name. For example, "Host Name : nodec"
              // yields " nodec", which is trimmed to "nodec".
              tlin = tlin.substring(tlin.lastIndexOf(":") + 1);
              TFACLogger.logger.debug("Host to Add : " + tlin);

              String temphost = tlin.trim();

              // Each reported host is stored with fixed username, password and home directory
              // strings, whether or not it is already present.
              new TFAHost(tlin.trim(), "blah", 
                "blah", "/bah").store();
              // The port is looked up only for unmapped hosts. If the lookup fails, the host stays
              // unmapped, and syncHosts will then skip it.
              if (!Global.getPortMapping().containsKey(temphost)) {
                String remotePort = 
                  SocketManager.getTFAPort(temphost);
                if (remotePort == null) {
                  TFACLogger.logger.debug(
                    "Could not determine the port on which TFA is running on node " + 
                    temphost);
                } else {
                  TFACLogger.logger.debug(
                    "Port on which TFA is listening in node " + temphost + 
                    " : " + remotePort);
                  Map portMapping = Global.getPortMapping();
                  // A non-numeric port throws NumberFormatException, which is not an IOException.
                  // It therefore reaches the outer catch, and the method returns "FAILED TO ADD
                  // HOST".
                  portMapping.put(temphost, 
                    new Integer(
                    remotePort).intValue());

                  Properties.writePortMappingToFile(portMapping);
                  TFACLogger.logger
                    .debug(
                    "After determining remotePort, portMapping in Global : " + 
                    Global.getPortMapping());
                }

              }

            }

            // DONE must match exactly, unlike the case-insensitive SUCCESS in syncHosts. A DONE
            // line that also contains "Host Name" is stored first.
            if (tlin.contentEquals("DONE")) {
              TFACLogger.logger.debug(
                "Received Done for printhosts request");
              break;
            }
          }

          inReader.close();
          pwriter.close();
        } catch (IOException ie) {
          TFACLogger.logger.error(
            "IOException while writing to Socket Stream : " + ie.getMessage(),
            ie);
        }

        if (!socket.isClosed())
          socket.close();
      }
      catch (IOException ie)
      {
        TFACLogger.logger.error(
          "IOException while closing Socket : " + ie.getMessage(), ie);
      }
      // IOExceptions in the exchange are only logged, so this point and the SUCCESS result are
      // reached even when the host list was not fully read.
      syncHosts();
      checkAndUpdateNodesInTFASetup();
      return "SUCCESS";
    }
    catch (Exception e)
    {
      TFACLogger.logger.info(
        "Couldn't get I/O for the connection to : " + hostToAdd);
      e.printStackTrace();
      return retString;
    }
  }

  /**
   * Deletes a host from the local store. When localHostName is this node, the call also tells the
   * target host (updatehost) and then the other nodes (removehost). A call with any other
   * localHostName only deletes locally, so repeated requests between nodes do not fan out again.
   * The result is SUCCESS only when the database delete returns true.
   */
  public static String removeHost(String hostName, String localHostName)
  {
    // A failure to create the removed-hosts file is only logged; the later append opens the file
    // again on its own.
    File file = new File(Properties.removedHostsFile);
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        TFACLogger.logger.debug(
          "Error in creating " + Properties.removedHostsFile);
      }

    }

    // Any port suffix is dropped, so "nodeb:5000" becomes "nodeb". The port map is not changed by
    // this method.
    String host = (hostName.split(":"))[0].trim();
    TFACLogger.logger.debug("hostname to remove : " + host);
    String retString = "FAILED TO REMOVE HOST";
    String hostToDelete = host.trim();

    boolean result = false;
    try {
      TFACLogger.logger.debug("Trying to update remote node " + hostToDelete);

      if (localHostName.equalsIgnoreCase(Properties.getHostName()))
      {
        // The target is told before the local delete, so it is informed even if that delete then
        // fails.
        updateRemovedNode(hostToDelete);
      }
      TFAHostDA tfaHostDA = new TFAHostDA();
      TFACLogger.logger.debug("Removing Host: " + hostToDelete);
      result = tfaHostDA.pIdx.delete(hostToDelete);
      if (result) {
        TFACLogger.logger.debug("Host: " + hostToDelete + " deleted");
        retString = "SUCCESS";

        if (localHostName.equalsIgnoreCase(Properties.getHostName()))
        {
          removeFromOtherNodes(hostToDelete);
        }

        // Appends one host name per line. Write errors are ignored, and SUCCESS is still returned.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, 
            true))) {
          writer.write(hostToDelete + "\n");
          writer.close();
        }
        catch (IOException e) {
        }
      } else {
        TFACLogger.logger.debug("Host: " + hostToDelete + " *NOT* deleted");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Runs whether or not the delete succeeded.
    checkAndUpdateNodesInTFASetup();
    return retString;
  }

  /**
   * Logs each stored host and its home directory, reporting only whether a password is set. If the
   * cursor was never opened, the NullPointerException from close is swallowed by the empty catch.
   */
  public static void dumpHosts()
  {
    EntityCursor ec = null;
    try {
      ec = DbManager.getInstance().getAllEntities(TFAHost.class).entities();
      for (Object entity : ec) {
        TFAHost h = (TFAHost) entity;
        TFACLogger.logger.debug(
          "Host: " + h.getUsername() + "@" + h.getHostname());
        TFACLogger.logger.debug("  --> TFA Home: " + h.getTfaHomeDir());
        if (h.getPassword() == null)
          TFACLogger.logger.debug("  --> password *NOT* supplied");
        else
          TFACLogger.logger.debug("  --> password supplied");
      }
    }
    finally {
      try {
        ec.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Adds the host with empty credentials only when no record exists under its trimmed name, so
   * repeated calls do not overwrite an existing entry.
   */
  public static void registerHost(Host host, String homeDir) {
    if (DbManager.getInstance().getDbGet().lookupHost(host.getHostname().trim()) == null)
    {
      new TFAHost(host.getHostname().trim(), "", "", homeDir)
        .store();
    }
  }

  /**
   * Deletes every stored host except the local one, drops its port mapping and appends it to the
   * removed-hosts file, leaving this node as the only member. The result is always DONE, even
   * after an exception.
   */
  public static String updateHost()
  {
    String retString = "DONE";
    File file = new File(Properties.removedHostsFile);
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        TFACLogger.logger.debug(
          "Error in creating " + Properties.removedHostsFile);
      }
    }
    try {
      List<String> hostList = TFAHost.getHostsInTFA();
      boolean result = false;
      for (String hst : hostList) {
        if (!hst.equalsIgnoreCase(Properties.getHostName())) {
          TFAHostDA tfaHostDA = new TFAHostDA();
          TFACLogger.logger.debug("Removing Host: " + hst);
          result = tfaHostDA.pIdx.delete(hst);
          if (result)
          {
            Map portMapping = Global.getPortMapping();

            portMapping.remove(hst);
            // The map is changed in place and then set back, so Global holds the same object
            // either way.
            Global.setPortMapping(portMapping);
            Properties.getInstance().writePortMappingToFile(portMapping);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(
                file, true))) {
              writer.write(hst + "\n");
              writer.close();
            }
            catch (IOException e)
            {
            }
          } else {
            TFACLogger.logger.debug("Could not remove " + hst);
          }
        } else {
          TFACLogger.logger.debug(
            "Not removing myself - I am : " + hst);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return retString;
  }

  /**
   * Sends "localhost:removehost:removedHost" through RemoteUtil's one-argument form, which chooses
   * the targets itself.
   */
  public static void removeFromOtherNodes(String removedHost)
  {
    RemoteUtil.sendRequest(Properties.getHostName() + ":" + "removehost" + 
      ":" + removedHost);
  }

  /**
   * Sends "localhost:updatehost" directly to the host being removed.
   */
  public static void updateRemovedNode(String hostToDelete)
  {
    RemoteUtil.sendRequest(hostToDelete, Properties.getHostName() + 
      ":" + 
      "updatehost");
  }

  /**
   * Asks every reachable peer, using checkremovedhost, whether this node has been removed. Each
   * peer that answers REMOVED is deleted from the local store and the port map, and is appended to
   * the removed-hosts file. Unreachable peers are skipped silently.
   */
  public static void isLocalNodeRemovedFromTFA()
  {
    File file = new File(Properties.removedHostsFile);
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        TFACLogger.logger.debug(
          "Error in creating " + Properties.removedHostsFile);
      }
    }
    List<String> hostList = TFAHost.getHostsInTFA();
    for (String host : hostList) {
      if (!host.trim().equalsIgnoreCase(Properties.getHostName())) {
        TFACLogger.logger.debug("Making Socket connection to : " + host);
        try (SSLSocket socket = SocketManager.getSecureSocketConnection(
            host.trim(), 
            Global.getSocketPort(), 
            Properties.trustStore, 
            Properties.trustStorePassword)) {
          if (socket == null) {
            continue;
          }
          try (PrintWriter pwriter = new PrintWriter(socket.getOutputStream(), true);
               BufferedReader inReader = new BufferedReader(
                 new InputStreamReader(socket.getInputStream()))) {
            // The request names this node twice, for example "nodea:checkremovedhost:nodea".
            pwriter.println(Properties.getHostName() + ":" + 
              "checkremovedhost" + ":" + 
              Properties.getHostName());

            String tlin = null;
            while (((tlin = inReader.readLine()) != null) && 
              (!tlin.equals("DONE")))
            {
              // Several REMOVED lines are tolerated; after the first successful delete, later
              // deletes return false and do nothing more.
              if (tlin.equals("REMOVED"))
                try {
                  TFAHostDA tfaHostDA = new TFAHostDA();
                  TFACLogger.logger.debug("Removing Host: " + host);
                  // The delete and the map removal use the host name as stored, while the
                  // connection used the trimmed name.
                  boolean result = tfaHostDA.pIdx.delete(host);
                  if (result) {
                    TFACLogger.logger.info(
                      host + " is removed from TFA");
                    Map portMapping = Global.getPortMapping();
                    portMapping.remove(host);
                    Global.setPortMapping(portMapping);
                    Properties.getInstance().writePortMappingToFile(
                      portMapping);
                    try (BufferedWriter writer = new BufferedWriter(
                        new FileWriter(file, true))) {
                      writer.write(host + "\n");
                      writer.close();
                    }
                    catch (IOException e) {
                      TFACLogger.logger.error(
                        "IOException while writing to removedHostsFile : " + 
                        e.getMessage(), e);
                    }
                  }
                } catch (DatabaseException dbe) {
                  TFACLogger.logger.error(
                    "DatabaseException while removing Host : " + host, 
                    dbe);
                }
            }
            inReader.close();
            pwriter.close();
          } catch (IOException e) {
            TFACLogger.logger.error(
              "IOException while writing to Socket Stream : " + 
              e.getMessage(), e);
          }

          if (!socket.isClosed())
            socket.close();
        }
        catch (IOException e)
        {
          TFACLogger.logger.error(
            "IOException while closing Socket : " + e.getMessage(), e);
        }
      } else {
        TFACLogger.logger.debug(
          "Not sending Remove to myself - I am : " + host);
      }
    }
  }

  /**
   * Runs at start-up and reconciles the local store against the host list from each reachable
   * peer. Results are collected into two sets, so a host named by several peers is handled once.
   * All additions, made through addHost, happen before any deletions.
   */
  public static void syncHostsOnTFAStart()
  {
    try
    {
      Set<String> hostsToDelete = new HashSet<>();
      Set<String> hostsToAdd = new HashSet<>();
      List<String> nodesInTFA = TFAHost.getHostsInTFA();
      for (String host : nodesInTFA) {
        Set<String> existingHostsInRemoteNode = new HashSet<>();
        TFACLogger.logger.debug(
          "Local Host : " + Properties.getHostName() + 
          " and Remote Host : " + host);
        if (host.trim().equalsIgnoreCase(Properties.getHostName()))
          continue;
        TFACLogger.logger.debug("Making Socket connection to :" + host);
        try (SSLSocket socket = SocketManager.getSecureSocketConnection(
            host.trim(), 
            Global.getSocketPort(), 
            Properties.trustStore, 
            Properties.trustStorePassword)) {
          if (socket == null) {
            continue;
          }
          try (PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
               BufferedReader reader = new BufferedReader(
                 new InputStreamReader(socket.getInputStream()))) {
            writer.println(Properties.getHostName() + ":" + 
              "printhosts");
            String line = null;
            while (((line = reader.readLine()) != null) && (!line.equals("DONE"))) {
              // Takes the second colon-separated field of any line with a colon, so "Host Name :
              // nodec" gives "nodec". addHost instead takes the text after the last colon.
              if (line.contains(":")) {
                String[] hstArr = line.split(":");
                if (hstArr.length > 1) {
                  existingHostsInRemoteNode.add(hstArr[1].trim());
                }
              }
            }
            reader.close();
            writer.close();
          } catch (IOException e) {
            TFACLogger.logger.error(
              "IOException while writing to Socket Stream : " + 
              e.getMessage(), e);
            // Skipping here means a peer whose reply could not be read has no effect on either
            // set.
            continue;
          }

          if (!socket.isClosed())
            socket.close();
        }
        catch (SocketException se) {
          TFACLogger.logger.error(
            "SocketException : " + se.getMessage() + 
            " while contacting " + host.trim() + "." );
          continue;
        } catch (IOException e) {
          TFACLogger.logger.error(
            "IOException while closing Socket : " + e.getMessage(), e);
          continue;
        }
        List<String> listInTFABdb = TFAHost.getHostsInTFA();
        // A remote node that no longer lists this node is dropped
        if (!existingHostsInRemoteNode.contains(Properties.getHostName()))
        {
          hostsToDelete.add(host);
        }
        else {
          // For example, with a local store of [a, b, c] and peer b reporting [a, b, d], d is
          // added and c is deleted.
          for (String host1 : existingHostsInRemoteNode)
          {
            if (!listInTFABdb.contains(host1)) {
              hostsToAdd.add(host1);
            }
          }

          for (String host2 : listInTFABdb) {
            if (!existingHostsInRemoteNode.contains(host2))
            {
              hostsToDelete.add(host2);
            }
          }
        }
      }

      TFACLogger.logger.debug(
        "hostsToAdd List in syncHostOnTFAStart : " + hostsToAdd);
      TFACLogger.logger.debug(
        "hostsToDelete List in syncHostOnTFAStart : " + hostsToDelete);

      for (String addNode : hostsToAdd) {
        TFACLogger.logger.info("Adding Node in syncHostOnTFAStart : " + addNode);
        // Each addHost call contacts the new node, syncs all peers again and rewrites NODE_NAMES.
        addHost(addNode, "blah", "blah", "/blah");
      }

      // Deletions here update the store and the port map but add nothing to the removed-hosts
      // file.
      for (String removeNode : hostsToDelete) {
        TFAHostDA tfaHostDA = new TFAHostDA();
        TFACLogger.logger.info("Removing Node in syncHostOnTFAStart : " + removeNode);
        boolean result = tfaHostDA.pIdx.delete(removeNode);
        if (result) {
          TFACLogger.logger.info("Node " + removeNode + " is removed from TFA");
          Map portMapping = Global.getPortMapping();
          portMapping.remove(removeNode);
          Global.setPortMapping(portMapping);
          Properties.writePortMappingToFile(portMapping);
        }
      }
    } catch (Exception e) {
      TFACLogger.logger.error(
        "Caught Exception in synchosts after restart : " + e.getMessage(), e);
    }
  }

  /**
   * Returns true only when no record is stored under exactly this name.
   */
  public static boolean isRemoteNodeRemovedFromTFA(String node) {
    TFAHostDA tfaHostDA = new TFAHostDA();
    TFAHost hst = (TFAHost)tfaHostDA.pIdx.get(node);
    if (hst == null)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns the first remote host, in store order, that accepts a connection, or null if none
   * does. The connection is only opened to test reachability and is then closed.
   */
  public static String getARemoteNode()
  {
    String remotehostname = null;
    List<String> hostList = TFAHost.getHostsInTFA();
    for (String host : hostList) {
      if (!host.trim().equalsIgnoreCase(Properties.getHostName())) {
        TFACLogger.logger.debug("Making Socket connection to : " + host);
        try (SSLSocket socket = SocketManager.getSecureSocketConnection(
            host.trim(), 
            Global.getSocketPort(), 
            Properties.trustStore, 
            Properties.trustStorePassword)) {
          if (socket == null) {
            continue;
          }
          socket.close();
          remotehostname = host;
          return remotehostname;
        }
        catch (IOException e)
        {
          TFACLogger.logger.error(
            "IOException while closing Socket : " + e.getMessage(), e);
        }
      }
    }
    return remotehostname;
  }

  /**
   * Walks the stored hosts in order and makes the first suitable one master_node. A host is
   * suitable if it is the local host and skipLocal is false, or if it is a reachable remote host.
   * For example, with [a, b, c] where b is local and a is unreachable, b becomes master, or c does
   * if skipLocal is true.
   */
  public static void setMasterNode(boolean skipLocal)
  {
    for (String host : TFAHost.getHostsInTFA()) {
      TFACLogger.logger.debug(
        "I AM : " + Properties.getHostName() + " & TFAHOST is : " + host);
      // The local node is taken as master only when it is not to be skipped
      if ((host.trim().equalsIgnoreCase(Properties.getHostName())) && 
        (!skipLocal))
      {
        Global.master_node = host;
        break;
      }

      if (!host.trim().equalsIgnoreCase(Properties.getHostName())) {
        TFACLogger.logger.debug("Making Socket connection to :" + host);
        try (SSLSocket socket = SocketManager.getSecureSocketConnection(
            host.trim(), 
            Global.getSocketPort(), 
            Properties.trustStore, 
            Properties.trustStorePassword)) {
          if (socket == null) {
            continue;
          }
          Global.master_node = host;
          socket.close();
          break;
        }
        catch (IOException e)
        {
          TFACLogger.logger.error(
            "IOException while closing Socket : " + e.getMessage(), e);
        }
      }
    }
    // If no host qualified, master_node keeps its previous value.
    TFACLogger.logger.info("Master node set is : " + Global.master_node);
  }
}
