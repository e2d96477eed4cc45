/*
 * Sends a one-line text message over SSL sockets to other hosts in the TFA cluster, opening one
 * connection per host. broadcastMessage walks the host list from TFAHost and filters it by the
 * local host name, sendSelf and sendToNode. For each remaining host it connects on the port from
 * Global with the trust store from Properties, writes the message and, if ack is set, waits for a
 * DONE line. getDataFromNode does the same for one named host and returns the last line that host
 * sent before DONE. Exceptions are logged rather than passed to the caller.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class BroadcastMessage {

    private String message;
    /**
     * When true, broadcastMessage waits for a DONE line or end of stream from each host before
     * closing its socket.
     */
    public boolean ack=false;
    /**
     * Optional host filter, compared without case; null lets every other qualifying host through.
     */
    private String sendToNode=null;
    private String clusterType=null;
    /**
     * When true, the local host is included in the broadcast.
     */
    public boolean sendSelf=false;
    
    public BroadcastMessage() {}
    
    public BroadcastMessage(String msg) {
       this(msg,false);
    }
    
    public BroadcastMessage(String msg,boolean ack) {
        this.message=msg;
        this.ack=ack;
    }
 
    public void setSendToNode (String node) { this.sendToNode=node; }
    
    public void broadcast() {
        broadcastMessage();
    }
    
    public void broadcastMessage() { 
        String nodename=null;
        int port=0;
        String jksFile=null;
        String jksPwd=null;
        SSLSocket sslsocket = null;

        try {
            java.util.List<String> hostnames = TFAHost.getHostsInTFA();
            Iterator<String> hosts = hostnames.iterator();

            while (hosts.hasNext()){
                nodename = hosts.next();
                // Example: with hosts n1, n2 and n3 and local host n1, the message goes to n2 and
                // n3; with sendToNode 'N3' only n3 gets it; n1 is reached only if sendSelf is set.
                if((!nodename.equalsIgnoreCase(Properties.getHostName()) || this.sendSelf) && (null==sendToNode || sendToNode.equalsIgnoreCase(nodename))) {
                    TFACLogger.logger.info("Broadcasting Message to - " + nodename );
                    port = Global.getSocketPort();
                    jksFile = Properties.trustStore;
                    jksPwd  = Properties.trustStorePassword;
                    try {

                        // A null socket means no connection was made; that host is logged and
                        // skipped.
                        sslsocket = SocketManager.getSecureSocketConnection(nodename,port,jksFile,jksPwd);
                        if (sslsocket != null) {
                            // The writer flushes automatically, so println sends the message at
                            // once.
                            try (PrintWriter out = new PrintWriter(sslsocket.getOutputStream(),true);
                                 BufferedReader in = new BufferedReader(new InputStreamReader(sslsocket.getInputStream()))) {
                                 //Send request to Remote host
                                 out.println( message );

                                if(ack) {
                                    String op=null;
                                    // Lines before DONE are discarded, and end of stream also ends
                                    // the wait.
                                    while ((op=in.readLine()) != null) {
                                        if (op.equals("DONE"))
                                            break;
                                    }
                                }

                                in.close();
                                out.close();
                            } catch (IOException ie) {
                                TFACLogger.logger.error("IOException while writing to Socket Streams : " + ie.getMessage() , ie );
                            }

                            if(!sslsocket.isClosed())
                                sslsocket.close();

                        } else
                            TFACLogger.logger.error("Failed to broadcase msg " + message + " to " + nodename );

                    } catch (Exception e) {
                        // A failure on one host is logged and the loop moves on to the next host.
                        TFACLogger.logger.error("Exception while sending msg to : " + nodename ,e);
                    } 
                }
            }
        } catch (Exception e) {
            TFACLogger.logger.error("Exception in broadcastMessage() : " + e.getMessage() , e);
        }
    }

    //One node is asking a specfic remote node to send some data sequentially
    public static String getDataFromNode(String nodename, String message) {
        int port=0;
        String jksFile=null;
        String jksPwd=null;
        SSLSocket sslsocket=null;
        String response=null;

        TFACLogger.logger.info("Broadcasting Message to - " + nodename );
        try {
            port = Global.getSocketPort();
            jksFile = Properties.trustStore;
            jksPwd  = Properties.trustStorePassword;

            sslsocket = SocketManager.getSecureSocketConnection(nodename,port,jksFile,jksPwd);
            if (null != sslsocket) {

                try (PrintWriter out = new PrintWriter(sslsocket.getOutputStream(),true);
                    BufferedReader in = new BufferedReader(new InputStreamReader(sslsocket.getInputStream()))) {
                
                    //Send request to Remote host
                    out.println( message );
    
                    String op=null;
                    // Only the last line before DONE is kept: replies 'a', 'b', 'DONE' return 'b',
                    // while no reply lines or a failed connection return null.
                    while ((op=in.readLine()) != null) {
                        if (op.equals("DONE"))
                            break;
                        response = op;
                    }
                    in.close();
                    out.close();
                } catch (IOException ie) {
                    TFACLogger.logger.error("IOException while writing to Socket Streams : " + ie.getMessage() , ie );
                }
    
                if(!sslsocket.isClosed())
                    sslsocket.close();
            } else
                TFACLogger.logger.error("Failed to broadcase msg " + message + " to " + nodename );

        } catch(Exception e) {
            TFACLogger.logger.error("Exception while getting data from remote node - " + nodename );
            e.printStackTrace();
        }
        return (response);
    }
}
