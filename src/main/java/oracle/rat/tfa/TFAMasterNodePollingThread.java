/*
 * Keeps the cluster's shared record of the master node, Global.master_node, current. A polling
 * thread built with type "MasterNode" calls updateMaster, then waits freq seconds on its own
 * monitor, repeating until stopThread sets the flag and wakes it with notifyAll. If no master is
 * known, updateMaster asks a remote node. If the master is another host, it sends that host a
 * check command over an SSL socket. When no master is known or the master cannot be reached, it
 * sets a new master and broadcasts a setmaster command to the other nodes.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAMasterNodePollingThread extends Thread {
    /**
     * Written by stopThread under this object's lock and read at the top of each loop pass, so the
     * loop ends after the pass in progress.
     */
    private boolean     stopThread = false;
    /**
     * Poll interval in seconds; the wait multiplies it by 1000, so 30 gives 30000 ms. A value of 0
     * makes wait block until stopThread notifies.
     */
    private int         freq = 30;
    /**
     * Must not be null, since run calls equals on it; any value other than "MasterNode" makes run
     * log completion and return without polling.
     */
    public  String      type = null;

    public TFAMasterNodePollingThread(String type) {
        this.type = type;
        HsJvmHeapDumper.installDumper(this);
    }

    public void run() {
        String threadname = "TFAMasterNodePollingThread";
        Thread.currentThread().setName(threadname);
        if(this.type.equals("MasterNode")) {
            TFACLogger.logger.info("TFAMasterNodePollingThread Started");
            while(!stopThread) {
                try {
                    //check for master node availability
                    TFAMasterNodePollingThread.updateMaster();
                    // wait must hold this object's monitor or it throws
                    // IllegalMonitorStateException; holding it also lets stopThread's notifyAll
                    // end the pause early.
                    synchronized(this) {
                        this.wait(this.freq*1000);
                    }
                } catch(InterruptedException ie) {
                    TFACLogger.logger.warn("Thread interrupted");
                    stopThread=true;
                    ie.printStackTrace();
                } catch(Exception e) {
                    TFACLogger.logger.error("Exception in TFAMasterNodePollingThread");
                    e.printStackTrace();
                }
            }
        }
        TFACLogger.logger.info("TFAMasterNodePollingThread: Completed");
        TFACLogger.alertlogger.info ("Thread Completed");
    }

    /**
     * Synchronized because notifyAll needs the monitor that run waits on.
     */
    public synchronized void stopThread(){
        stopThread = true;
        this.notifyAll();
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public int getFreq(){
        return this.freq;
    }

    /**
     * Static and driven only by shared state: mode becomes 1 when a new master must be chosen, and
     * the final block acts only on that value.
     */
    public static void updateMaster() {
        // Trimmed so the case-insensitive comparison with master_node below is not upset by
        // surrounding spaces.
        String myhostname = Global.myhostname.trim();
        int mode = 0;
        TFACLogger.logger.debug("Master Node : "+ Global.master_node);

        try {

            //Ask one of the remote nodes
            if ( null == Global.master_node) {
                // Asks another node only while no master is recorded locally; if no remote node is
                // returned, master_node stays null and mode is set to 1 below.
                String remoteHost = TFAHostManager.getARemoteNode();
                TFACLogger.logger.info("remoteHost="+remoteHost);
                if ( null != remoteHost) {
                    //Request for master
                    String cmd = myhostname+":printmaster";
                    String res = Utilities.processRequestOnRemoteNode(remoteHost,cmd);
                    TFACLogger.logger.info("Response from remote node "+res);
                    // A reply of "NULL" leaves master_node unset. Otherwise the label is stripped,
                    // so "Master Node : nodeB" becomes " nodeB"; the leading space is removed by
                    // trim when connecting.
                    if(!res.equals("NULL")){
                        res = res.replace("Master Node :", "");
                        Global.master_node = res;
                    }
                    TFACLogger.logger.info("Master from remote node "+Global.master_node);
                }
            }

            //if its still null
            if ( null == Global.master_node) {
                mode = 1;
            } else if (( null != Global.master_node ) && ( !Global.master_node.equalsIgnoreCase(myhostname))) {
                String checkcmd = myhostname+":checkTFAMain:";

                //Connect to the current master node
                String targethost = Global.master_node;
                TFACLogger.logger.debug("Making Socket connection to : "+ targethost);

                // try-with-resources accepts a null resource and skips closing it, so a failed
                // connection reaches the null check below without an exception.
                try (SSLSocket masterserver = SocketManager.getSecureSocketConnection(targethost.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword))
                {
                    String line = "";

                    if (null != masterserver) {
                        try (PrintWriter out = new PrintWriter(masterserver.getOutputStream(), true);
                             BufferedReader in = new BufferedReader(new InputStreamReader(masterserver.getInputStream()))) {
                            out.println(checkcmd);
                            // Reads replies until "CheckOK" or end of stream. Only
                            // connection-level failures set mode, so a stream that ends without
                            // CheckOK leaves the current master in place.
                            while ((line = in.readLine()) != null) {
                                if (line.equals("CheckOK")) {
                                    TFACLogger.logger.debug("Connection to masternode "+targethost+" Received CheckOK");
                                    break;
                                }
                            }
                            in.close();
                            out.close();
                        }
                        catch (SSLException | SocketException sce) {
                            // Not able to connect;
                            TFACLogger.logger.warn("Failed to connect to Master Node : " + targethost + " : " + sce.getMessage(),sce);
                            mode = 1;
                        }
                        catch (IOException ioe) {
                            TFACLogger.logger.error("IOException while reading Socket Streams : " + ioe.getMessage(),ioe);
                        }

                        if(masterserver != null && !masterserver.isClosed()) {
                            masterserver.close();
                        }
                    }
                    else {
                        //I'm unable to connect to TFAMain
                        TFACLogger.logger.error("TFAMasterNodePollingThread : Connection to masternode refused! "+targethost);
                        // A null socket counts as a refused connection, so a new master is chosen.
                        mode = 1;
                    }
                } catch (IOException ioe) {
                    TFACLogger.logger.error("IOException while closing Socket : " + ioe.getMessage(),ioe);
                }
            }

            if ( mode == 1) {
                TFACLogger.logger.info("TFAMasterNodePollingThread: Setting new Master Node");
                List hosts = TFAHost.getHostsInTFA();
                // With more than one host, TFAHostManager.setMasterNode(false) chooses the master.
                // With exactly one, this host becomes master. With none, master_node keeps its
                // value, which may be null.
                if ( hosts.size() > 1) {
                    //Perform master election and broadcast
                    TFAHostManager.setMasterNode(false);
                } else if ( hosts.size() == 1) {
                    Global.master_node = myhostname;
                }
                // Broadcast format "<myhost>:setmaster:<master>"; a null master is concatenated as
                // the text "null".
                String cmd1 = myhostname+":setmaster:"+Global.master_node;
                BroadcastMessage bmsg = new BroadcastMessage(cmd1);
                bmsg.broadcast();
                TFACLogger.logger.info("TFAMasterNodePollingThread: Set new Master Node: "+ Global.master_node);
            }

        }
        catch(Exception sce) {
            TFACLogger.logger.error("Exception in TFAMasterNodePollingThread");
            sce.printStackTrace();
        }
    }

}
