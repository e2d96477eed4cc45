/*
 * Loops forever, and every 5 minutes walks a cached list of Dom0 private IPs. For each Dom0 it
 * opens a connection and offers this host's ssl.properties, server.jks and client.jks. The files
 * are sent only when the Dom0 answers NOTEXIST. After a successful send it reconnects, retrying
 * until it connects, and sends an addhost request with the host name and TFA cookie. The list is
 * reloaded from the Dom0PrivateNetwork store only when the static isDomIPUpdated flag is true. It
 * starts out true, so the first pass always loads.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/*
 * ODA Checker thread connects to each known ODA Dom0 private IP, sends the
 * certificates if the Dom0 does not have them yet, and then registers this
 * host with that Dom0.
 */
public class ODAChecker implements Runnable {
  /**
   * Other code sets this to true to force a reload from the database on the next pass.
   */
  public static boolean isDomIPUpdated = true;

  public void run() {

    List<String> domIPList = new ArrayList<String>();

    while (true) {

      if (isDomIPUpdated) {
        domIPList = new ArrayList<String>();

        EntityCursor<Dom0PrivateNetwork> dom0Entries = DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class).entities();
        try {
          for (Iterator<Dom0PrivateNetwork> iterator = dom0Entries.iterator(); iterator.hasNext();) {
            Dom0PrivateNetwork dom0IP = iterator.next();
            domIPList.add(dom0IP.getPrivateIP());
            TFACLogger.logger.debug("BDB Dom0IP : " + dom0IP.getPrivateIP());
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        } finally {
          // The cursor is closed even when iteration fails, and whatever entries were read are
          // kept.
          dom0Entries.close();
        }

        // With an empty store, two fixed default addresses are used and also stored, so later
        // reloads find them in the database.
        if (domIPList.size() == 0) {
          domIPList.add("192.168.16.24");
          domIPList.add("192.168.16.25");
          new Dom0PrivateNetwork("192.168.16.24").store();
          new Dom0PrivateNetwork("192.168.16.25").store();
        }
        isDomIPUpdated = false;
      }

      // Every pass contacts all listed Dom0s again. Those that already have the certificates
      // answer EXIST, and no registration follows.
      for (String domIP : domIPList) {
        Socket socket = null;
        String dom0PrivatePort = null;
        // A null port skips this Dom0 for the whole pass.
        dom0PrivatePort = SocketManager.getPrivatePort(domIP);
        TFACLogger.logger.debug("Private port to connect " + dom0PrivatePort);

        if (dom0PrivatePort != null) {
          boolean sentCerts = false;
          try {

            // A port string that is not a number throws NumberFormatException, which the generic
            // catch below logs.
            socket = SocketManager.getSocketConnectionWithIP(domIP, new Integer(dom0PrivatePort));

            if (socket != null) {
              TFACLogger.logger.info("Sending certificates to " + domIP);
              sentCerts = sendCertificates(socket);
            }
            if (socket != null && !socket.isClosed()) {
              socket.close();
            }
            //Start registration process only if certificate transfer succeeds
            if (sentCerts) {
              // Registration uses a new connection, because the certificate socket was just
              // closed.
              socket = null;
              int retryCount = 1;
              // Waits 60 s, then 30 s before each try. There is no retry limit, so the remaining
              // Dom0s wait until this one accepts. With retryCount 10 the log says 300s, and with
              // 20 it says 600s.
              Thread.sleep(60 * 1000);
              while (socket == null) {
                Thread.sleep(30 * 1000);
                try {
                  socket = SocketManager.getSocketConnectionWithIP(domIP, new Integer(dom0PrivatePort));
                  if (socket == null && retryCount % 10 == 0) {
                    TFACLogger.logger.info("Not able to connect to dom0 for " + (retryCount * 30) + "s");
                  }
                  retryCount++;
                }
                catch (Exception e) {
                }
              }
              
              //now register the dom0
              TFACLogger.logger.info("Registering dom0 : " + domIP);

              try (
                PrintWriter requestSender = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                ) {
                // Request format is host:addhost:host:cookie, using this host's name in both host
                // fields.
                String remoteRequest = Properties.getHostName() + ":addhost:" + Properties.getHostName() + ":" + Properties.getTFACookie();
                TFACLogger.logger.debug(remoteRequest);
                requestSender.println(remoteRequest);

                String fromServer;
                // Lines other than SUCCESS are ignored. EOF ends the loop silently, without a
                // success log.
                while ((fromServer = responseReader.readLine()) != null) {
                  if (!fromServer.equals("SUCCESS"))
                    continue;
                  TFACLogger.logger.info(domIP + " is successfully added");
                  break;
                }
              } catch (IOException e) {
                TFACLogger.logger.error("IOException in ODAChecker Thread : " + e.getMessage(), e);
              }
              if (socket != null && !socket.isClosed()){
                socket.close();
              }
            }
          }
          catch (InterruptedException ie) {
            ie.printStackTrace();
          }
          catch (Exception e) {
            TFACLogger.logger.info("Caught Exception in ODAChecker thread");
            e.printStackTrace();
          }
          finally {
            //Close the socket connection and continue with the next Dom0
            if (socket != null && !socket.isClosed()) {
              try {
                socket.close();
              } catch (IOException e) {
              }
            }
          }
        }
      }

      try {
        TFACLogger.logger.debug("ODAChecker thread sleep begin");
        // Five minutes between passes.
        Thread.sleep(300 * 1000); // sleep for 5 mins before retrying
        TFACLogger.logger.debug("ODAChecker thread sleep end");
      }
      catch (InterruptedException ie) {
        // An interrupt is only logged, and the outer loop keeps running.
        TFACLogger.logger.info("Caught interrupt signal in ODAChecker thread...");
      }
    }

  }

  /**
   * Returns true only when the Dom0 answered NOTEXIST, or closed before answering, and all three
   * files were streamed. A missing ssl.properties, an EXIST reply, or any exception gives false.
   */
  private boolean sendCertificates(Socket clientSocket) {
    boolean sentCert = true;
    try {
      String fromServer;

      String tfaHome = Properties.getTFAHome();
      String fileName = tfaHome + File.separator + "server.jks";
      String clientjks = tfaHome + File.separator + "client.jks";
      String sslProp = tfaHome + File.separator + "internal" + File.separator + "ssl.properties";
      File serverJks = new File(fileName);
      File clientJks = new File(clientjks);
      File sslPropFile = new File(sslProp);
      if(!sslPropFile.exists()) {
         return false;
      }
      // Sizes are joined with "!", e.g. 120!2048!2048. Their order (ssl.properties, server.jks,
      // client.jks) must match the send order below.
      String concatFileSizes = sslPropFile.length() + "!" + serverJks.length() + "!" + clientJks.length();

      try {
        String remoteRequest = Properties.getHostName() + ":recieveFile:" + concatFileSizes;
        TFACLogger.logger.debug("remoterequest : " + remoteRequest);
        // The socket streams stay open; the files are sent over the same connection afterwards.
        PrintWriter requestSender = new PrintWriter(clientSocket.getOutputStream(), true);
        requestSender.println(remoteRequest);
        boolean match = false;
        InputStream socketInputStream = clientSocket.getInputStream();
        BufferedReader responseReader = new BufferedReader(new InputStreamReader(socketInputStream));
        // Waits for EXIST or NOTEXIST and skips any other line. If the stream ends first, match
        // stays false and the files are sent.
        while ((fromServer = responseReader.readLine()) != null) {
          if (fromServer.equals("EXIST")) {
            match = true;
            break;
          }
          if (fromServer.equals("NOTEXIST"))
            break;
        }
        if (match) {
          TFACLogger.logger.info("Certificates exist on dom0");
          return false;
        }

        List<File> allFiles = new ArrayList<File>();
        allFiles.add(sslPropFile);
        allFiles.add(serverJks);
        allFiles.add(clientJks);

        for (File fileToSend : allFiles) {
          // copyFile wraps any failure in a RuntimeException. The catch below turns it into false,
          // and the remaining files are not sent.
          copyFile(clientSocket, fileToSend);
        }
        return sentCert;
      }
      catch (UnknownHostException e2) {
        TFACLogger.logger.info("Failed to transfer certificates to dom0 :  " + e2.getMessage());
        e2.printStackTrace();
        return false;
      }
      catch (IOException e2) {
        TFACLogger.logger.info("Failed to transfer certificates to dom0 :  " + e2.getMessage());
        e2.printStackTrace();
        return false;
      }
      catch (Exception e2) {
        TFACLogger.logger.info("Failed to transfer certificates to dom0 :  " + e2.getMessage());
        e2.printStackTrace();
        return false;
      }

    } catch (Exception e) {
      e.printStackTrace();
      sentCert = false;
    }
    
    return sentCert;
  }

  /**
   * Streams the file's raw bytes on the shared socket, then blocks reading lines until the Dom0
   * replies DONE or the stream ends, so files go one at a time.
   */
  private void copyFile(Socket clientSocket, File file) {
    OutputStream osToSocket;
    byte[] buffer = new byte[8192];
    int count;
    FileInputStream fis = null;
    String fromServer ;
    int totalreadLength = 0;

    try {
      TFACLogger.logger.info("Started copying file " + file.getName());
      osToSocket = clientSocket.getOutputStream();
      try {
        fis = new FileInputStream(file);
        while ((count = fis.read(buffer)) != -1) {
          osToSocket.write(buffer, 0, count);
          // Flushes after every chunk of up to 8192 bytes.
          osToSocket.flush();
          totalreadLength += count;
        }
      }
      catch (Exception e1) {
        e1.printStackTrace();
        throw e1;
      }
      finally {
        if (null != fis) {
          fis.close();
        }
      }

      TFACLogger.logger.debug("Total Written to Socket " + totalreadLength);
      TFACLogger.logger.debug("Done transferring " + file.getName());

      InputStream socketInputStream = clientSocket.getInputStream();
      BufferedReader responseReader = new BufferedReader(new InputStreamReader(socketInputStream));
      while ((fromServer = responseReader.readLine()) != null) {
        TFACLogger.logger.debug("fromServer " + fromServer);
        if (!fromServer.equals("DONE"))
          continue;
        break;
      }
      TFACLogger.logger.info("Transfer complete " + file.getName());
    }
    catch (Exception ex) {
      TFACLogger.logger.info("Exception in transfer file : " + file.getName() + " to ODADom0");
      ex.printStackTrace();
      // Wrapped as unchecked so the caller's catch can handle it.
      throw new RuntimeException(ex);
    }

  }
}
