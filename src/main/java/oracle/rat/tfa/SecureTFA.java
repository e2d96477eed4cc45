/*
 * Waits until every node of the cluster runs the same build, then creates the TLS keystores once
 * and rolls them out. The constructor captures the cluster node set. run waits three minutes, then
 * polls every three minutes for up to 24 hours. Polling ends when isClusterNodesUpgraded confirms
 * that the TFA host list matches that set and that each remote node reports the local build id, or
 * when the keystore appears. Generation then tells remote nodes to stop, runs tfactl
 * generatecerts, announces the new files to each remote node and asks them to restart, and after
 * two more minutes runs sslrestart locally. stopThread and the waits on this object share
 * keeprunning, which is checked after every wait.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class SecureTFA extends Thread {
    /**
     * Node set captured once in the constructor and compared against the live TFA host list on
     * every poll; it stays null if fetching the nodes throws.
     */
    private Set<String> clusterNodes=null;
    /**
     * Set at the start of run; elapsed minutes are measured from it, so the first three-minute
     * wait counts toward the 24-hour limit.
     */
    private long startTime;
    /**
     * Cleared by stopThread or by an interrupt; volatile so a change made from another thread is
     * seen by run between its waits.
     */
    public volatile boolean keeprunning=true;
    public boolean onlyRCert = false;

    /**
     * The field initializer has already set clusterNodes to null, so this check always passes and
     * the node set is fetched once per instance.
     */
    SecureTFA() {
        if(clusterNodes==null) {
            AddNodesThread addNode = new AddNodesThread();
            //fetch the nodes of the cluster
            try {
                 clusterNodes = addNode.getClusterNodes();
            } catch (IOException e) {
                // An IOException is only printed, leaving clusterNodes null.
                e.printStackTrace();            
            }
        }
        HsJvmHeapDumper.installDumper(this);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("SecureTFAThread");
        startTime = Calendar.getInstance().getTimeInMillis();
        // Local list of hosts that later receives the stop, copy and restart messages; it starts
        // empty and is refreshed on each pass of the polling loop, and it shadows the field, hence
        // this.clusterNodes in the log line below.
        List<String> clusterNodes = new ArrayList<String>();
        TFACLogger.logger.info("Cluster Nodes : "+this.clusterNodes);
        try {
            // Waiting on this monitor instead of sleeping lets stopThread's notifyAll end the wait
            // early; the keeprunning check right after then returns.
            synchronized(this) {  
                this.wait(180000);
            } //Wait for 3 mins before checking for nodes upgrade
            if(!keeprunning){
        	return;
            }
            boolean secure = false;
            String tfaHome = Properties.getTFAHome();
            String dataDir = Properties.dataDir;
            String ahfHome = Properties.getAHFHome();
        
            String jksLoc = dataDir + File.separator +"server.jks";
            File ks = new File(jksLoc);
            long diff = 0;
            long currTime = Calendar.getInstance().getTimeInMillis();
            // Elapsed whole minutes by integer division, for example 7,200,000 ms gives 120; the
            // limit of 1440 below is 24 hours.
            diff = (currTime - startTime)/60000;
            TFACLogger.logger.debug("startTime: "+startTime);
            TFACLogger.logger.debug("currentTime: " + currTime);
            TFACLogger.logger.debug("diff: "+diff);
            // Loops while under 24 hours, with no keystore and not stopped; a keystore that
            // appears meanwhile ends polling without generation, since the check below also
            // requires it to be absent.
            while(diff < 1440 && !ks.exists() && keeprunning) { 
                //Sleep for three minutes till all the nodes in cluster are upgraded 
                //or maximum of 24 hrs
                TFACLogger.logger.debug("diff: "+diff);
                    clusterNodes = TFAHost.getHostsInTFA();
                    if(isClusterNodesUpgraded()){
                        TFACLogger.logger.debug("All nodes Upgraded");
                        secure=true;
                        break;
                    }
                synchronized(this) {  
                    this.wait(180000);
                }
                // Recomputed after every wait, whether it timed out or was woken by stopThread, so
                // both feed the same limit check.
                diff = (Calendar.getInstance().getTimeInMillis() - startTime)/60000;
            }
        
        TFACLogger.logger.info("secure: "+secure+" diff: "+diff+" jks exists: "+ks.exists());
        // Generation runs when every node matched, or after the 24-hour limit even if some node
        // never matched, but never when the keystore already exists or the thread was stopped.
        if((secure || diff >=1440) && !ks.exists() && keeprunning) {
                    String s=null; //Line of the command output
                    String tfaCtl = Properties.getTFACtl();
                    String[] params = null;
                    int val = -1; //Exit status of the command
                    //Generate certificates
                    try { 
                        String javaHome = getJavaHome(tfaHome,ahfHome);
                        // The tfactl arguments are the subcommand, the data directory where
                        // server.jks is expected, the resolved Java location and the literal "0".
                        params = new String[]{"generatecerts", dataDir, javaHome, "0"};
                        TFACLogger.logger.info("Generate Certificates Command : tfactl "+Arrays.toString(params));

                        //stop the SecureTFA thread on the remote nodes
                        notifyRemoteNodes(clusterNodes);
                        Process process = ExecUtil.execute(tfaCtl,params);
                        // The output is drained line by line before waitFor so the child is not
                        // left blocked on a full pipe; lines are only logged at debug level.
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                                // Capture output from the command run above, if any.
                                while ((s = in.readLine()) != null)    {
                                    TFACLogger.logger.debug("Command Output : " + s);
                                }
                        } 
                        catch (Exception e) {
                                e.printStackTrace();
                        }
                        // The exit status is only logged; copyKeystoresToRemoteNodes later decides
                        // from which files actually exist.
                        val = process.waitFor();
                        TFACLogger.logger.info("Generating Certificates Completed - Exit Status : " + val);

                    } catch (TFAValidationException tex) {
                            TFACLogger.logger.error("TFAValidationException while generating certificates : " + tex.getMessage(), tex);
                    } catch (Exception ex) {
                        TFACLogger.logger.error("Exception while generating certificates : " + ex.getMessage(), ex);
                    }

	            //Copy certificates to remote nodes
	            if(keeprunning) { 
	                // Copy and remote restart are skipped if stopThread ran during generation.
	                copyKeystoresToRemoteNodes(dataDir,clusterNodes);        
	                //Restart TFAs on all remote nodes
	                restartRemoteNodes(clusterNodes);
	            }
	            //wait for 2 mins before restarting locally
	            synchronized(this) {
	                // This wait can also be cut short by stopThread, which then skips the local
	                // restart below.
	                this.wait(120000);
	            }
	
                    if(keeprunning) {   //Restart TFA   
	                    try { 
	                        TFACLogger.logger.info("TFA SSL Restart Command : tfactl " + "sslrestart");
	                        // Blocks until the local sslrestart command exits; only
	                        // TFAValidationException is caught here, other exceptions reach the
	                        // outer handler.
	                        val = ExecUtil.execute(tfaCtl,"sslrestart").waitFor();
	                        TFACLogger.logger.info("TFA SSL Restart Completed - Exit Status : " + val);
	                    } catch (TFAValidationException ex) { 
		                    TFACLogger.logger.info("TFAValidationException while running sslrestart  : " + ex.getMessage(), ex);
	                    }
                    }				
				}
            } catch (final InterruptedException e) {
                TFACLogger.logger.debug("Caught Interrupt Signal in SecureTFA Thread");
                keeprunning=false;
            } catch (final Exception e) {
                TFACLogger.logger.error("Exception in SecureTFA Thread : " + e.getMessage());
                e.printStackTrace();
            }
            TFACLogger.alertlogger.info("Thread Completed");
        }


	/**
	 * synchronized because notifyAll needs this object's monitor, the same one run waits on;
	 * waking the waiter early makes run see keeprunning false.
	 */
	public synchronized void stopThread() {
		keeprunning = false;
		this.notifyAll();
	}

    /**
     * Resolves a Java location in order: the jre directory under the AHF home, else the JAVA_HOME=
     * entry of tfa_setup.txt, then of java_install.out under the host's directory in tfaBase, and
     * finally tfaHome/bin/java. It can return null only if an exception is thrown before any value
     * is chosen.
     */
    private String getJavaHome(String tfaHome, String ahfHome) {
        BufferedReader ifp = null;
        BufferedReader ifp1 = null;
        String jloc = null;
        try {
                //Get the JAVA_HOME
                File ajre = new File(ahfHome + File.separator + "jre");
                if(ajre.exists()) {
                    jloc = ahfHome + File.separator+"jre";
                }
                else if(new File(tfaHome + File.separator + "tfa_setup.txt").exists()) {
                    ifp = new BufferedReader(new FileReader(tfaHome + File.separator + "tfa_setup.txt"));
                    String line = null;
                    // Each matching line overwrites jloc, so the last JAVA_HOME= line wins;
                    // substring(10) drops the ten-character prefix, e.g. "JAVA_HOME=/opt/jdk"
                    // gives "/opt/jdk".
                    while((line = ifp.readLine()) != null) {
                        if(line.startsWith("JAVA_HOME=")) {
                            jloc = line.substring(10);
                        }
                    }
                    ifp.close();
                    // Nulling the reader after a normal close keeps the finally block from closing
                    // it again.
                    ifp = null;

                    if(jloc == null) {
                        //Check the java_install location
                        String javaInstallLoc = Properties.tfaBase+Properties.getHostName()+File.separator+"java_install.out";
                        if(new File(javaInstallLoc).exists()) {
                            ifp1 = new BufferedReader(new FileReader(javaInstallLoc));
                            String line1 = null;
                            while((line1 = ifp1.readLine()) != null) {
                                if(line1.startsWith("JAVA_HOME=")) {
                                    jloc = line1.substring(10);
                                }
                            }
                            ifp1.close();
                            ifp1 = null;
                        }
                    }
                }
                // Also reached when neither the jre directory nor tfa_setup.txt exists, so every
                // path that found nothing ends at this default.
                if(jloc == null) {
                    jloc = tfaHome + File.separator + "bin" +File.separator+"java";
                }
        } catch (Exception ex) {
                ex.printStackTrace();
        }finally{
			try{
				if(null != ifp){
	    			ifp.close();
				}
				if(null != ifp1){
	    			ifp1.close();
				}
			}catch (final IOException e) {
	    			TFACLogger.logger.error("SecureTFA : Exception in getJavaHome while closing resources: "+e.getMessage());
			}
            	}
        return jloc;
    }

    /**
     * Announces new files to remote nodes only if all expected ones exist: server.jks, client.jks
     * and ssl.properties, plus on Exadata setups cellnames.txt and, when present, cellip.txt, the
     * wallet and its password file. If any is missing it deletes whichever of the three core files
     * exist and sends nothing.
     */
    private void copyKeystoresToRemoteNodes(String dataDir,List<String> clusterNodes) {
            String jksLoc = dataDir + File.separator +"server.jks";
            File jksFile = new File(jksLoc);

            String clientJKSLoc = dataDir + File.separator +"client.jks";
            File clientJKSFile = new File(clientJKSLoc);

            String sslProp = dataDir + File.separator +"internal"+File.separator+"ssl.properties";
            File sslPropFile = new File(sslProp);

            boolean SENDCERTIFICATES=true;
            String message;
 
            List<File> clusterList = new ArrayList<File>();
            clusterList.add(jksFile);
            clusterList.add(clientJKSFile);
            clusterList.add(sslPropFile);
            
            
            if(Properties.isExadataConfigured()){
            	File cellnamesfile = new File(Properties.internalDir+File.separator+"cellnames.txt");
            	// cellnames.txt is added without an existence check, so on Exadata its absence
            	// stops the transfer at the check below; the other optional files are added only
            	// when present.
            	clusterList.add(cellnamesfile);
            	File cellipfile = new File(Properties.internalDir+File.separator+"cellip.txt");
            	if(cellipfile.exists()){            		
            		clusterList.add(cellipfile);
            	}
            	File walletFile = new File(Properties.commonDataDir+File.separator+"wallet"+File.separator+"ewallet.p12");
            	if(walletFile.exists()){
            		clusterList.add(walletFile);
            		// The password file is considered only when the wallet itself exists.
            		File walletpassfile = new File(Properties.commonDataDir+File.separator+"wallet"+File.separator+".walletpass");
                	if(walletpassfile.exists()){
                		clusterList.add(walletpassfile);
                	}
            	}
            }

            // Every file is checked rather than stopping at the first missing one, so each missing
            // name gets logged.
            for(File jFile : clusterList) {
                if(jFile!=null && !jFile.exists()){
                    TFACLogger.logger.info("TFA Certificate "+jFile.getName() + " does not exist");
                    SENDCERTIFICATES=false;
                }
            }
            if(SENDCERTIFICATES==false){
                // Only the three core files are deleted; Exadata and wallet files are left in
                // place.
                for(File jFile : Arrays.asList(jksFile, clientJKSFile, sslPropFile)) {
                    if(jFile.exists()) {
                        jFile.delete();
                    }
                }
                return;
            }
            // One message per file and remote node, skipping the local host by case-insensitive
            // name; e.g. a 4096-byte server.jks on host nodeA yields
            // "nodeA:zipreadyfortransferusingtag:server.jks:4096".
            for(File jFile : clusterList) {
                if(jFile!=null && jFile.exists()){
                	message = Properties.getHostName() + ":zipreadyfortransferusingtag:"+jFile.getName()+":"+jFile.length();
                    for(String node : clusterNodes) {
                        if(!node.equalsIgnoreCase(Properties.getHostName())){
                            sendRemoteRequest(node, message);
                        }
                    }                    
                }
            }
    }

    //Restart TFAs on remote nodes
    private void restartRemoteNodes(List<String> clusterNodes) {
            // Sent once to each remote node with the trailing colon included, e.g.
            // "nodeA:restartNode:".
            String message = Properties.getHostName()+":restartNode:";
            for(String node : clusterNodes) {
                if(!node.equalsIgnoreCase(Properties.getHostName())){
                    sendRemoteRequest(node, message);
                }
            }

    }
    /**
     * Returns true when the TFA host set equals the node set captured at construction (or, on an
     * ODAVMGuest node, contains all of it), and either the cluster has one node or every remote
     * host reports the local build id. Hosts are queried one at a time and the scan stops at the
     * first mismatch or failed connection, so secure reflects the last host checked.
     */
    private boolean isClusterNodesUpgraded() {
        List<String> hostNames = new ArrayList<String>();
        hostNames = TFAHost.getHostsInTFA();

        //Check if clusterNodes and hostnames have same nodes
        Set<String> hostsSet= new HashSet<String>(hostNames);
        TFACLogger.logger.info("TFA Hosts : "+ hostsSet);
        boolean secure=false;
        if((clusterNodes.equals(hostsSet)) || (Properties.getInstance().getNodeType().equals("ODAVMGuest") && hostsSet.containsAll(clusterNodes))) {
            // A single-node cluster is accepted without any network query.
            if(clusterNodes.size()==1){
                secure=true;
                return secure;
            }
            String localbuildid=Properties.getTFABuildID();
            TFACLogger.logger.info("BuildId : "+ localbuildid);

            String message = Properties.getHostName()+":printbuildversion";
            // In the ODAVMGuest case hostsSet may hold more hosts than clusterNodes, and each of
            // them is queried too.
            for(String hostName : hostsSet) {
                String remotebuildid = "";
                if(!hostName.equalsIgnoreCase(Properties.getHostName())){
                    TFACLogger.logger.debug("Making Socket connection to :" + hostName );
     
		    try (SSLSocket sslsocket = SocketManager.getSecureSocketConnection(hostName.trim(),Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)){
                        if(sslsocket != null){
                                    try (PrintWriter out = new PrintWriter(sslsocket.getOutputStream(), true)) {
                                                try (BufferedReader bir = new BufferedReader(new InputStreamReader(sslsocket.getInputStream()))) {
                                                        out.println(message);
                                                        String s = null;
                                                        // Reads until the peer sends DONE or closes; the
                                                        // last line before that is taken as the remote build
                                                        // id.
                                                        while((s = bir.readLine()) != null && !s.equals("DONE")){
                                                                remotebuildid = s;
                                                        }
                                                        bir.close();
                                                        out.close();
                                                } 
                                    } catch (IOException e) {
                                            TFACLogger.logger.error("IOException while writing to Socket Stream : " + e.getMessage(), e);
                                    }
                                    //Close the connection
                                    if(!sslsocket.isClosed()) {
	        	                        sslsocket.close();
                                    }
                        }
                        else {
                            // An unreachable host counts as not upgraded and ends the scan.
                            secure=false;
                            TFACLogger.logger.info("Cannot establish Socket connection to Host : "+hostName);
                            break;
                        }
     
                    } catch (IOException ie) {
                            // After a socket exception remotebuildid keeps whatever was read so
                            // far, and the comparison below still runs.
                            TFACLogger.logger.error("IOException while closing Socket : " + ie.getMessage(), ie);
                    } 

                    TFACLogger.logger.info("Host "+hostName+" BuildId : "+ remotebuildid);

                    // Exact, case-sensitive comparison of the two build id strings.
                    if(remotebuildid.equals(localbuildid)) {
                        secure=true;
                    }
                    else {
                        secure=false;
                    }
                    TFACLogger.logger.info("Is localBuildId and remoteBuildId same : "+ secure);

                    // The local host is already excluded above, so any mismatch stops the scan and
                    // later hosts are not queried.
                    if(!secure && !hostName.equalsIgnoreCase(Properties.getHostName())){
                        TFACLogger.logger.info("Host Not Yet Upgraded : " + hostName);
                        break;
                    }
                }
            }
        }
            TFACLogger.logger.info("isClusterNodesUpgraded :" + secure);
        return secure;
    }

    private void notifyRemoteNodes(List<String> clusterNodes) {
        // For host nodeA the message is "nodeA:stopSecureTFAThread:", sent to every other node.
        String message = Properties.getHostName() + ":stopSecureTFAThread:";
        for(String node : clusterNodes) {
            if(!node.equalsIgnoreCase(Properties.getHostName())){
                sendRemoteRequest(node, message);
            }
        }
    }

    /**
     * Opens a new TLS connection per call, writes one line and reads no reply; a null hostname is
     * ignored, and connection or write failures are logged and swallowed so callers move on to the
     * next node.
     */
    private void sendRemoteRequest(String hostname, String message) {
        TFACLogger.logger.debug("Remote Request : "+message);
        if( hostname != null ){
            TFACLogger.logger.debug("Making Socket connection to : " + hostname);
     
		// Port and trust store come from shared configuration, the same settings
		// isClusterNodesUpgraded uses.
		try(SSLSocket sslsocket = SocketManager.getSecureSocketConnection(hostname,Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)){
                     if(sslsocket != null){
                                        try (PrintWriter out = new PrintWriter(sslsocket.getOutputStream(), true)) {
                                                    out.println(message);
                                                    out.close();
                                        } catch (IOException e) {
                                                TFACLogger.logger.error("IOException while writing to Socket Stream : " + e.getMessage(), e);
                                        }
                                        //Close the connection
                                        if(!sslsocket.isClosed()) {
        	                                sslsocket.close();
                                        }
                    }
                    else {
                            TFACLogger.logger.error("Failed to connect to Node : " + hostname);
                    }
     
        	} catch (IOException ie) {
                	TFACLogger.logger.error("IOException while closing Socket on Node : " + hostname, ie);
        	}
        }

    }
}
