/*
 * Serves one accepted connection by reading newline-terminated text lines of the form
 * host:name:args and replying on the same socket. A line is dispatched by substring, checked in
 * order: a check request gets CheckOK. A file request receives an SSL properties file and two
 * keystores as raw bytes between the text replies, then runs sslrestart. An addhost request stores
 * a cookie and registers a host, stopping PrivateConnAcceptor on success. Reader, writer and
 * socket are closed when the peer ends the stream or an exception ends the loop.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.nls.Omsg;
import oracle.rat.tfa.nls.Oprint;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class PrivateIPMessageHandler implements Runnable {
    private Socket socket = null;
    Oprint  screen;
    Omsg    msg;

    public PrivateIPMessageHandler(Socket socket) {
        screen = new Oprint("en-US", "en", "UTF-8", "US");
        msg = new Omsg("en-US", "en", "UTF-8", "US");
        this.socket = socket;
    }

    @Override
    public void run() {
        PrintWriter writer = null;
        BufferedReader reader =  null; 
        try {
            // Auto-flush makes each println reach the peer at once instead of waiting for close.
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String inputInfo;
            boolean processedCheckOk = false;
            while ((inputInfo = reader.readLine()) != null) {
                TFACLogger.logger.debug("Received: Message " + inputInfo + " at Server");
                String hostName = null;
                String name = null;
                String args = null;
                final String[] partitions = inputInfo.split(":");
                if (null != partitions && partitions.length > 0) {
                    if (partitions.length > 0) {
                        hostName = partitions[0];
                    } 

                    if (partitions.length > 1) {
                        name = partitions[1];
                    }
                    if (partitions.length > 2) {
                        args = partitions[2];
                    }
                    if (partitions.length > 3) {
                        // With more than three fields, args keeps everything after the name and
                        // its colon, colons included: for "h1:addhost:node2:abc", indexOf gives 3,
                        // plus 7 plus 1 is 11, so args is "node2:abc".
                        args = inputInfo.substring((inputInfo.indexOf(partitions[1]) + partitions[1].length()) + 1);
                    }
                    TFACLogger.logger.debug("Host" + hostName + " Name : " + name + " Args : " + args);
                }
                if (inputInfo.contains("checkPrivateConnAcceptor")) {
                    TFACLogger.logger.debug("Inside checkPrivateConnAcceptor");
                    writer.println("CheckOK");
                } else if (inputInfo.contains("recieveFile")) {
                    TFACLogger.logger.info("recieveFile from " + hostName + "actionArgs " + args);
                    // The first colon field of args holds the three byte sizes joined by "!", for
                    // example "1200!2048!2048", in the same order as fileLocations.
                    String number_of_bytes = args.split(":")[0];
                    int index = 0;
                    String tfaHome = Properties.getTFAHome();
                    String serverJKSPath = tfaHome + File.separator + "server.jks";
                    String clientJKSPath = tfaHome + File.separator + "client.jks";
                    String propertiesFilePath = tfaHome + File.separator + "internal"+ File.separator + "ssl.properties";
                    File propertiesFile = new File(propertiesFilePath);
                    String[] fileLocations = new String[]{propertiesFilePath, serverJKSPath, clientJKSPath};
                    // EXIST means nothing is sent or read; after NOTEXIST the raw file bytes
                    // follow on the same socket.
                    if (propertiesFile.exists()){
                        writer.println("EXIST");
                    } else {
                        writer.println("NOTEXIST");
                        try {
                            String[] fileSizes = number_of_bytes.split("!");
                            for (String file : fileLocations) {
                                TFACLogger.logger.debug("Reading from socket input stream of " + hostName + " to " + file + ":"+ fileSizes[index]);
                                // Reads directly from the socket input stream, not through the
                                // reader. Each file is then restricted to owner-only access and
                                // answered with DONE.
                                recieveCertificates(file, fileSizes[index]);
                                index++;
                                FileHelper.setPermission(file, "rwx------");
                                writer.println("DONE");
                                if (file.contains("ssl.properties")) {
                                    Utilities.updateConfigPropertiesFile("sslKey","0");
                                }
                            }
                        } catch (Exception e) {
                            // Fewer than three sizes makes fileSizes[index] throw here, so the
                            // remaining files are not received.
                            TFACLogger.logger.error("PrivateIPMessageHandler : Exception in receiving file from ODAVMGuest");
                            e.printStackTrace();
                        }

                        // The restart needs all three files present, whether just received or
                        // already there.
                        if ((new File(serverJKSPath).exists()) && (new File(clientJKSPath)).exists() && (new File(propertiesFilePath)).exists()){
                            final String command = "sslrestart";
                            TFACLogger.logger.info("Restarting Localhost" + Properties.getTFACtl() + " " + command);
                            ExecUtil.execute(Properties.getTFACtl(), command);
                        }
                        // Once set, later lines with unknown actions on this connection get no
                        // reply.
                        processedCheckOk = true;
                    }

                } else if (inputInfo.contains("addhost")) {
                    TFACLogger.logger.info("actionArgs in addhost: " + args);
                    String recievedTFACookie;
                    String actionArgs = args;
                    if (actionArgs.contains(":")) {
                        // Only the second field is taken as the cookie: "node2 : abc123" gives
                        // host "node2" and cookie "abc123". Without a colon, no reply is sent for
                        // the line.
                        final String hostSplit = actionArgs.split(":")[0].trim();
                        recievedTFACookie = actionArgs.split(":")[1].trim();

                        TFACLogger.logger.debug("Recieved Cookie : " + recievedTFACookie);
                        TFACLogger.logger.debug("Install TFA Cookie : " + Properties.getTFACookie());
                        // The cookie is set globally and stored under this machine's own host
                        // name, not under the host being added.
                        Properties.setTFACookie(recievedTFACookie);
                        // Store the received cookie for this host
                        TFACookie tfaCookie = new TFACookie(Properties.getHostName());
                        tfaCookie.setCookie(recievedTFACookie);
                        TFACookieDA tfaCookieDA = new TFACookieDA();
                        tfaCookieDA.pIdx.put(tfaCookie);

                        String response;
                        // Whatever status text addHost returns is sent to the peer; only SUCCESS
                        // clears the acceptor's flag.
                        if ((response = TFAHostManager.addHost(hostSplit, "blah",
                                                               "blah",
                                                               "/blah")).equals("SUCCESS")) {
                            TFACLogger.logger.info("Successfully added host. Closing PrivateConnAcceptor");
                            PrivateConnAcceptor.listening = false;
                        }
                        writer.println(response);
                        processedCheckOk = true;
                    }
                } else if (!processedCheckOk) {
                    writer.println("Unknown Action received");
                    writer.println("FAIL");
                }
            }
            TFACLogger.logger.info("PrivateMessageHandler : Closing and Exiting");
        } catch (IOException | TFAValidationException e) {
            TFACLogger.logger.debug("PrivateMessageHandler : Exception in running MessageHandler thread");
            e.printStackTrace();
        } finally {
            // If closing the reader throws, the socket close after it is skipped.
            try {
                if (null != writer) {
                    writer.close();
                }
                if (null != reader) {
                    reader.close();
                }
                if (null != socket) {
                    socket.close();
                }
            } catch (IOException e) {
                TFACLogger.logger.error("PrivateMessageHandler : Exception while closing resources: " + e.getMessage());
            }
        }
    }

    /**
     * Opens and truncates the target file before reading, so a non-numeric bytesCount, which
     * throws when parsed in the loop condition, leaves an empty file. Reads are at most 8192 bytes
     * each.
     */
    private void  recieveCertificates(final String fileName, final String bytesCount) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            InputStream is = socket.getInputStream();
            byte[] buffer = new byte[8192];
            fos = new FileOutputStream(fileName);
            bos = new BufferedOutputStream(fos);
            int count, total = 0;

            // keep reading until the end of the stream or the expected byte count is reached
            while ((count = is.read(buffer)) != -1 && Long.valueOf(bytesCount) > total) {
                bos.write(buffer, 0, count);
                bos.flush();
                total += count;
                // The loop condition calls read before comparing the count, so without this
                // exact-match break one more blocking read would run once the file is complete:
                // with size 10000 delivered as 8192 then 1808, total reaches 10000 and the loop
                // stops here.
                if (total == Long.valueOf(bytesCount)){
                    break;
                }
            }
            // A total below the expected size means the stream ended early.
            TFACLogger.logger.info("Total number of bytes written = " + total);
        } catch (Exception e) {
            TFACLogger.logger.error("PrivateIPMessageHandler : Exception in receiving file: " + fileName + " from ODAVMGuest");
            e.printStackTrace();
        } finally {
            try {
                if (null != bos) {
                    bos.close();
                }
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                TFACLogger.logger.error("PrivateIPMessageHandler : Exception in recieveCertificates while closing resources: " + e.getMessage());
            }
        }
    }
}
