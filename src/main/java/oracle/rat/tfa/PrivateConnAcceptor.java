/*
 * Waits for a marker file in the internal directory, binds a server socket on a private-network
 * address and starts one PrivateIPMessageHandler thread for each accepted connection. The port
 * comes from Properties. The bind address is the first address of the interface named priv1 or, if
 * there is no such interface, the first of two fixed addresses that binds. The static listening
 * flag is shared with the handlers, which clear it after a successful host add. Setup failures log
 * and return, while exceptions that reach the outer catch print a stack trace and end the JVM with
 * status -1.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class PrivateConnAcceptor implements Runnable {
    /**
     * Static, so this acceptor and every handler thread read and write one flag; it is cleared
     * here on a timeout or interrupt and by a handler after a successful addhost.
     */
    public static boolean listening = true;

    public PrivateConnAcceptor() {
    }

    @Override
    public void run() {
        ServerSocket serverSocket = null;
        int port = Properties.getInstance().getPrivatePort();
        if (port == -1){
            TFACLogger.logger.error("Could not find a free port to run privateConnectionAcceptor");
            return;
        }

        try {
            // Polls up to 12 times with a 10-second sleep, so it waits at most about two minutes;
            // if dbs.txt appears on the third check the wait is 20 s, and if it never appears
            // binding goes ahead anyway.
            for (int i=0; i<12; i++) {
                File f = new File(Properties.internalDir + File.separator + "dbs.txt");
                if (f.exists()) {
                    break;
                }
                Thread.sleep(10000l);
            }
            try {
                /*
                * Find the Adapter with name priv1 and get the IP address.
                * If no IP is found there, try the 192.168.16.24/25 IP addresses in turn.
                * If server Socket could not be created on any IP address, exit from PrivateConnAcceptor
                 */
                InetAddress ip = null;
                NetworkInterface networkInterface = NetworkInterface.getByName("priv1");
                if (networkInterface != null) {
                    List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                    // Takes whichever address the interface lists first, of any family; an
                    // interface with no addresses makes get(0) throw, which the catch below turns
                    // into a logged return.
                    ip = inetAddresses.get(0);
                }
                if (ip == null) {
                    // Tried in order; a failure on one address is logged and the next is tried, so
                    // a null socket after the loop means neither could be bound.
                    String[] ips = {"192.168.16.24", "192.168.16.25"};
                    for (String nextIP : ips) {
                        try {
                            InetAddress inetAddress = InetAddress.getByName(nextIP);
                            if (inetAddress != null) {
                                serverSocket = new ServerSocket(port, 5, inetAddress);
                                if (serverSocket != null) {
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            TFACLogger.logger.error("Could not create socket with Private IP Address: " + nextIP);
                        }
                    }
                } else {
                    serverSocket = new ServerSocket(port, 5, ip);
                }

            } catch (Exception e) {
                TFACLogger.logger.error("Unable to determine Private IP Address");
                return;
            }

            if (serverSocket == null) {
                TFACLogger.logger.error("Cound not create socket with private IP Address");
                return;
            }
            TFACLogger.logger.error("PrivateConnectionAcceptor InetAddress " +serverSocket.getInetAddress());
            TFACLogger.logger.error("PrivateConnectionAcceptor LocalPort " + serverSocket.getLocalPort());
            // The flag is re-read only after accept returns, so clearing it does not unblock a
            // pending accept; one more connection must arrive and gets a handler before the loop
            // ends.
            while (listening) {
                try {
                    new Thread(new PrivateIPMessageHandler(serverSocket.accept())).start();
                } catch (SocketTimeoutException e) {
                    TFACLogger.logger.error("PrivateConnAcceptor: SocketTimeoutException");
                    listening = false;
                } catch (ThreadInterruptedException e) {
                    TFACLogger.logger.error("PrivateConnAcceptor: This Thread was Interrupted");
                    listening = false;
                }
            }
            TFACLogger.logger.info("PrivateConnAcceptor: Received Message to shutdown through Interrupt");
            if (!serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (SocketException e) {
            e.printStackTrace();
            TFACLogger.logger.info("Could not determine private IPAddress: ");

            // Ends the whole process, not just this acceptor thread.
            System.exit(-1);

        } catch (IOException e) {
            e.printStackTrace();
            TFACLogger.logger.info("Could not listen on port: " + port);

            System.exit(-1);
        } catch (Exception e) {
            e.printStackTrace();

            System.exit(-1);
        }
    }

}
