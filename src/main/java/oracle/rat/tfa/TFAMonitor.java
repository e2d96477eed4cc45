/*
 * Runs a background thread that wakes every 30 seconds, or sooner when notified, and keeps the
 * local TFA service running. Each pass probes the local Connection Acceptor over SSL and reads
 * crs_home from olr.loc. It restarts TFA after four failed probes in a row or when the two homes
 * differ. Slower checks are keyed to a pass counter: CHA status every second pass, a certificate
 * comparison against peer nodes every tenth pass on its own thread, and the CHM retention script
 * on pass 120. The stopThread flag is shared by the loop, the certificate thread and outside
 * callers. The certificate thread also waits on this object's monitor, so stopThread() wakes it.
 */
package oracle.rat.tfa;

import com.sun.mail.iap.ConnectionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.CRSUtil;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TFAUtil;
import oracle.rat.tfa.util.TimeoutThread;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Polls TFA's Connection Acceptor connectivity and the crs_home recorded in
 * the OLR. If the Connection Acceptor is not reachable after a few checks or
 * the crs_home has changed, restarts TFA. Also watches the telemetry adapter,
 * CHA status, certificate sync and CHM retention.
 */
public class TFAMonitor extends Thread {

    /**
     * Loop exit flag, tested once per pass. It is set by stopThread(), by an interrupt, or after
     * the loop or the certificate thread asks for a restart.
     */
    private boolean stopThread        = false;
    /**
     * Request line sent to peer nodes during certificate comparison; it carries this host's name
     * followed by :checkTFAMain.
     */
    private String  remoteRequest     = null;
    /**
     * Path of the telemetry adapter client script under the AHF home; the run loop manages the
     * adapter only while this file exists.
     */
    private String  telemeteryAdapterScript       = null;

    /**
     * Handle to the certificate-sync thread. run() starts a new one only when this is null or the
     * thread has ended, and the thread sets it back to null when it finishes.
     */
    private Thread autoSyncCertThread = null;
    private String syncName = "[AutoSyncCertificatesThread] ";
    /**
     * Time until which delayusinginstanceprincipal may stay true; while it is null, the run loop
     * clears that flag on its next pass.
     */
    private Date resetInstancePrincipalUsage = null;

    public TFAMonitor() {
        // Both strings are fixed at construction, so they keep the host name and AHF home known at
        // that moment.
        remoteRequest = Global.myhostname + ":checkTFAMain";
        telemeteryAdapterScript = Properties.getAHFHome() + File.separator + "common" + File.separator + "telemetry_adapter" + File.separator + "oracle" + File.separator + "telemetry_adapter_client.sh";
        HsJvmHeapDumper.installDumper(this);
    }

    public synchronized void stopThread() {
        stopThread = true;
        // notifyAll wakes both the run loop's 30-second wait and the certificate thread's wait on
        // this monitor, so shutdown does not sit out the timeout.
        notifyAll();
    }

    @Override
    public void run() {
        Thread.currentThread().setName("TFAMonitor");
        // Number of consecutive passes in which the Connection Acceptor did not answer; any
        // successful probe resets it to 0.
        int connectionCounter = 0;
        // Pass counter for the slower checks. It runs from 1 to 120 and is then reset, so with
        // 30-second waits one cycle takes about an hour.
        int loopCounter = 0;
        // Counts offline CHA results since the last clearing; a result showing CHA online does not
        // reset it.
        int chaOfflineCounter = 0;
        // While this marker file exists, each pass starts a new SyncConfig thread.
        Path syncConfigFile = Paths.get(Properties.internalDir + File.separator + ".syncmosconfig.loc");

        while (!stopThread) {
            try {
                synchronized (this) {
                    // Waits up to 30 seconds. After stopThread() cuts the wait short, the flag
                    // check below returns before any check runs.
                    wait(30000);
                }
            } catch (InterruptedException ie) {
                TFACLogger.logger.info("InterruptedException in TFAMonitor");
                // An interrupt ends the monitor: with the flag set, continue goes back to the loop
                // condition, which then fails.
                stopThread = true;
                continue;
            }

            if (stopThread) {
                return;
            }
            try {
                loopCounter++;
                if (!isCAListening()) {
                    connectionCounter++;
                } else {
                    connectionCounter = 0;
                }
                // Because of short-circuit evaluation, olr.loc is read only while connectivity is
                // still acceptable. Example: failures on four passes in a row take the counter
                // from 1 to 4, and since 4 > 3 TFA restarts on the fourth pass, about two minutes
                // after the first failure.
                if (connectionCounter > 3 || hasCRSHomeChanged()) {
                    if (connectionCounter > 3) {
                        TFACLogger.alertlogger.error("ConnectionAcceptor is not listening for commands, Restarting TFA");
                    } else {
                        TFACLogger.alertlogger.error("CRS_HOME has changed , Restarting TFA");
                    }
                    TFAUtil.restartTFA();
                    // Setting the flag does not end the current pass; the remaining checks below
                    // still run once before the loop condition stops the thread.
                    stopThread = true;
                }

				if (Files.exists(Paths.get(telemeteryAdapterScript)))
					checkTelemetryAdapter();

				// The boxed lookup lets a missing key read as null, which is treated as false.
				Boolean isDelayUsingInstancePrincipal = Global.kvBool.get("delayusinginstanceprincipal");
				if ( isDelayUsingInstancePrincipal != null && isDelayUsingInstancePrincipal)
				{
					Date now = new Date();
					// Once the reset time is unset or has passed, the flag is cleared both in the
					// user config file and in memory. While the time still lies ahead, the flag
					// stays true.
					if (resetInstancePrincipalUsage == null || resetInstancePrincipalUsage.before(now) )
					{
						TFACLogger.isalogger.info("Set "+"delayusinginstanceprincipal"+"=false");
						Utilities.updateUserAHFConfigPropFile("delayusinginstanceprincipal","false");
						Global.setProperty("delayusinginstanceprincipal", "false", "BOOLEAN");
					}
				}

                // Runs on even passes only, about once a minute, and only when the CRS home
                // directory exists. Example: each offline result increments the counter, and the
                // sixth one, being above 5, clears the raised events and resets the counter to 0.
                if (loopCounter % 2 == 0 && Files.exists(Paths.get(Properties.getCRSHome())) && isCHAOffline()) {
                    chaOfflineCounter = chaOfflineCounter + 1;
                    TFACLogger.logger.info("CHA is offline. chaOfflineCounter: " + chaOfflineCounter);
                    if (chaOfflineCounter > 5) {
                        TFACLogger.logger.info("CHA is offline for more than 5 minutes, clearing RAISED events");
                        // With no telemetry events held, clearing is skipped but the counter is
                        // still reset.
                        if (Global.telemetryStateEvents.size() > 0) {
                        	clearCHAEvents();
                        }
                        chaOfflineCounter = 0;
                    }
                }

                // Every tenth pass, about every five minutes, the autosynccertificates flag is
                // read again. When it is on, the peer comparison runs on its own thread so the
                // network checks do not delay this loop.
                if (loopCounter % 10 == 0) {
                	boolean autoSyncCertificates = Global.kvBool.get("autosynccertificates").booleanValue();
                    TFACLogger.logger.debug(syncName + "Auto Sync Certificates Flag : " + autoSyncCertificates);
                	if (autoSyncCertificates) {
                		if (autoSyncCertThread == null || !autoSyncCertThread.isAlive()) {
                			autoSyncCertThread = new Thread(() -> checkAutoSyncCertificates());
                			autoSyncCertThread.setName("AutoSyncCertificatesThread");
                			autoSyncCertThread.start();
                		}
                	}
                }

                // Pass 120 also met the even and tenth-pass conditions above earlier in this same
                // pass, so resetting here keeps those cadences intact; the next pass counts as 1.
                if (loopCounter == 120) {
                    loopCounter = 0;
                    boolean executeCHMRetentionScript = Global.kvBool.get("chmretention").booleanValue();
                    TFACLogger.logger.debug("CHM Retention Flag : " + executeCHMRetentionScript);

                    if (executeCHMRetentionScript) {
                    	// The script runs on a throwaway thread. executeCHMRetentionScript clears
                    	// chmretention after a run, so this check starts it again only if the flag
                    	// is set once more, or if an earlier attempt returned before running.
                    	new Thread(() -> executeCHMRetentionScript()).start();
                    }
                }

                if (Files.exists(syncConfigFile)) {
                    // Nothing here waits for SyncConfig threads started on earlier passes.
                    new SyncConfig().start();
                }
            } catch (IOException ex) {
                // A failure ends only the current pass; the loop carries on with the next wait.
                TFACLogger.logger.error("I/O Exception in TFAMonitor: " + ex.getMessage());
            } catch (Exception e) {
                TFACLogger.logger.error("Exception in TFAMonitor: " + e.getMessage());
            }
        }

        // Logged on every exit except the early return after the wait, which skips it.
        TFACLogger.alertlogger.info("Thread Completed");
    }

    /*
     * If CRS is running, run the Python script 'chm_json_retention_manager.pyc'
     * as the CRS owner.
     */
    public void executeCHMRetentionScript() {

        // Returning here leaves chmretention untouched, so the flag stays true and the hourly
        // check tries again.
        if (!CRSUtil.isCRSRunning()) {
            TFACLogger.logger.error("Not Starting CHM Retention Script as CRS is not running");
            return;
        }

        String chmScriptLocation = Properties.getAHFHome() + File.separator + "ahf" + File.separator + "scripts" + File.separator + "chm_json_retention_manager.pyc";

        if (!Files.exists(Paths.get(chmScriptLocation))) {
            TFACLogger.logger.error("CHM Retention Script not found");
            return;
        }

        // With a null owner nothing runs and the flag is kept.
        String crsOwner = CRSUtil.getCRSOwner();
        TFACLogger.logger.info("CHM Retention - CRS Owner : " + crsOwner);

        if (crsOwner != null) {
            int retStatus = -1;
            // The interpreter path is built from Properties.pythonHome, and the script receives
            // the AHF home as its -ahfHome argument.
            String first = Properties.pythonHome + File.separator + "bin" + File.separator + "python";
            String second = chmScriptLocation;
            String args[] = new String[] { second, "-ahfHome", Properties.getAHFHome() };

            try {
                Process process = ExecUtil.execute(first, args, crsOwner);

                // Reading Streams
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
                {
	                String line;
	                // Standard output is drained to the debug log before waitFor, which keeps the
	                // child from blocking on a full output pipe.
	                while ((line = reader.readLine()) != null) {
	                    TFACLogger.logger.debug("CHM Retention Script : " + line);
	                }
                } catch (Exception e) {
                    TFACLogger.logger.error("Exception while reading CHM Retention Script Stream : " + e.getMessage(), e);
                }

                // retStatus stays -1 when launching or waiting fails, and the log line below shows
                // that value in that case.
                retStatus = process.waitFor();

            } catch (Exception e) {
                TFACLogger.logger.error("Exception while running CHM Retention Script : " + e.getMessage(), e);
            }

            TFACLogger.logger.info("Exit Status of CHM Retention Script : " + retStatus);

            // The flag is turned off in both the config file and memory whatever the exit status,
            // so each enabling leads to one run.
            Utilities.updateConfigPropertiesFile("chmretention", "false");
            Global.kvBool.put("chmretention", false);
        }
    }
    
    /*
     * Clears the telemetry CHA events when CHA is offline
     */
    public void clearCHAEvents() {
    	// Each held event is passed to DriverClassMT.indexClearedCHAEvent with the reason Offline
    	// CHA; this loop does not modify the list itself.
    	for(HashMap<String,String> event: Global.telemetryStateEvents){
    		String statusReason = "Offline CHA";
    		TFACLogger.logger.info("Clearing all RAISED events with reason : "+statusReason);
            DriverClassMT.indexClearedCHAEvent(event, statusReason);
     }
    }

    /*
     * Determines if CHA is offline
     */
    public boolean isCHAOffline() {
        boolean chaOffline = false;

        String first = Properties.getCRSHome() + File.separator + "bin" + File.separator + "srvctl";
        // A missing srvctl binary counts as offline, so hosts without it still reach the event
        // clearing in run().
        if( !Files.exists(Paths.get(first)) ) {
            chaOffline = true;
        } else {
            String second = "status";
            String third = "cha";
            String args[] = new String[] { second, third };

            TimeoutThread processTimeoutThread = null;
            try {
                TFACLogger.logger.debug("Checking CHA status");
                Process process = ExecUtil.execute(first, args);
                // Limits srvctl to 5 seconds. The returned timeout thread is kept so a timeout can
                // be told apart from a real read failure.
                processTimeoutThread = ExecUtil.addTimeoutToProcess("" + first + " " + second + " " + third, process, 5, TimeUnit.SECONDS);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // Reading streams
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        TFACLogger.logger.debug("srvctl status cha Output : " + line);

                        // Only this exact phrase marks CHA offline; other output, empty output or
                        // an error leaves the result false.
                        if (line.contains("Oracle Cluster Health Analysis Service is not running")) {
                            chaOffline = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {        
            	// An IOException is logged only when the timeout did not fire.
            	if (processTimeoutThread != null && !processTimeoutThread.isTimeout())
                    TFACLogger.logger.error("IOException: " + e.getMessage(), e);
            } catch (Exception e) {
                TFACLogger.logger.error("Error in running srvctl status cha " + e.getMessage(), e);
            }
        }
        return chaOffline;
    }

    public void checkTelemetryAdapter() {
    	boolean isTelemetrySupported = false;
    	
    	// Telemetry is managed only for the DBCS, EXACC and EXACS environment types; elsewhere
    	// neither branch below runs.
    	if (Properties.envType != null && (Properties.envType.equals("DBCS") || Properties.envType.equals("EXACC") || Properties.envType.equals("EXACS"))) {
    		isTelemetrySupported = true;
    	}
    	
    	// Start Telemetry Adapter
		if (isTelemetrySupported && Global.kvBool.get("telemetry").booleanValue()) {
			// With telemetry on, an adapter that is not running is started by running the client
			// script, which is allowed up to 600 seconds.
			if (!isTARunning()) {
				TFACLogger.logger.info("Telemetry adapter not running. Starting ...");
				ExecUtil.execCommand(telemeteryAdapterScript, 600, TimeUnit.SECONDS);
			}
		}
		// Stop Telemetry Adapter
		if (isTelemetrySupported && !Global.kvBool.get("telemetry").booleanValue()) {
			if (isTARunning()) {
				TFACLogger.logger.info("Telemetry adapter is running when telemetry is off. Stopping ...");
				if (stopTelemetryAdapter()) {
					TFACLogger.logger.info("Stop of Telemetry adapter Succeeded ...");
				} else {
					TFACLogger.logger.info("Stop of Telemetry adapter Failed ...");
				}
			}
		}
    }
    
    public void checkAutoSyncCertificates() {
    	
    	// Without server.jks in the data directory there is nothing to compare, so the check ends
    	// early.
    	if (!Files.exists(Paths.get(Properties.dataDir, "server.jks"))) {
    		TFACLogger.logger.warn(syncName + "Certificates not yet generated");
    		return;
    	}
    	
    	try {
    		Set<String> olsNodeList = CRSUtil.queryOLSNodeList();
    		TFACLogger.logger.info(syncName + "Cluster Nodes : " + olsNodeList);
    		if (olsNodeList == null || olsNodeList.size() == 0) {
    			return;
    		}
    		// The TFA host list is only logged; the comparison walks the OLS node list.
    		List<String> nodesList = TFAHost.getHostsInTFA();
    		TFACLogger.logger.info(syncName + "TFA Node List : " + nodesList);
    		// A single-node cluster has no peer to compare with.
    		if (olsNodeList.size() > 1) {
        		for (String node : olsNodeList) {
        			if (!Global.myhostname.equals(node)) {
        				// Each peer other than this host is probed; true means an SSL error
        				// reported a signature validation failure.
        				boolean isCertificateDifferent = checkDiffSSLCerts(node, remoteRequest);
        				TFACLogger.logger.debug(syncName + "Different Certs on Node : " + node + ", Status : " + isCertificateDifferent);
        				if (isCertificateDifferent) {
        					synchronized (this) {
        						// Because this waits on this object, stopThread() can end the
        						// pause early. The flag check below then stops before any
        						// certificate removal.
        						wait(30000); // wait for 30 seconds
        					}
        					isCertificateDifferent = checkDiffSSLCerts(node, remoteRequest); // check again after 30 seconds to ensure it isn't a timing issue
        					TFACLogger.logger.info(syncName + "Final Certificate Status : " + isCertificateDifferent);
        				}
        				if (stopThread) {
        					break;
        				}
        				// The first peer confirmed as different leads to certificate removal, with
        				// one retry on failure, and then a restart. The break means this method
        				// restarts TFA at most once per run.
        				if (isCertificateDifferent) {
        					// remove and sync certificates only at one node
        					if (!removeCertificates()) {
        						// Try Again if first attempt was a failure
        						removeCertificates();
        					}        					
							// This restartTFA logs and swallows IOException, and stopThread is set
							// even when the restart failed.
							restartTFA();
							stopThread = true;
							break;
        				}
        			}
        		}
        	}
    	} catch (InterruptedException ie) {
        	TFACLogger.logger.error(syncName + "InterruptedException in TFA Sync Certificates Monitor Thread : " + ie.getMessage());
        } catch (Exception e) {
    		TFACLogger.logger.error(syncName + "Exception in TFA Sync Certificates Monitor Thread : " + e.getMessage(), e);
    	} finally {
    		// Clearing the handle lets run() start a fresh sync thread on a later tenth pass.
    		autoSyncCertThread = null;
    	}
    	
    }
    
    /**
     * Connects to the node's TFA over SSL, sends remoteRequest and reads replies until DONE or end
     * of stream. Returns true only when an SSLException during that exchange mentions Certificate
     * signature validation failed; a null socket, a handshake failure while connecting, or any
     * other error returns false.
     */
    public boolean checkDiffSSLCerts(String node, String remoteRequest) {
    	boolean isCertificateDifferent = false;
    	TFACLogger.logger.debug(syncName + "Trying to connect to Node : " + node);
    	try(SSLSocket secureSocketConnection = SocketManager.checkSecureSocketConnection(node)) {
    		if (secureSocketConnection == null) {
    			TFACLogger.logger.error(syncName + "Failed to connect to Node : " + node);
    			return isCertificateDifferent;
    		} else {
    			TFACLogger.logger.debug(syncName + "Successfully connected to Node : " + node);
    			// Socket Streams
                try (PrintWriter remoteWriter = new PrintWriter(secureSocketConnection.getOutputStream(), true)) {
                    try (BufferedReader remoteReader = new BufferedReader(new InputStreamReader(secureSocketConnection.getInputStream()))) {
                    	TFACLogger.logger.debug(syncName + "Sending request " + remoteRequest + " to Node : " + node);
                    	remoteWriter.println(remoteRequest);
                        String remoteInputLine = null;
                        while ((remoteInputLine = remoteReader.readLine()) != null) {
                            TFACLogger.logger.debug(syncName + "Response from " + node + " : " + remoteInputLine);
                            // DONE ends the exchange. Both streams are closed here, and closing
                            // them again in try-with-resources has no further effect.
                            if (remoteInputLine.equals("DONE")) {
                            	remoteReader.close();
                                remoteWriter.close();
                                break;
                            }
                        }
                    }
                } catch (SSLException sslEx1) {
                	TFACLogger.logger.error(syncName + "SSLException while writing to socket : " + sslEx1.getMessage());
                    TFACLogger.logger.debug(syncName + "SSLException while writing to socket : " + sslEx1.getMessage(), sslEx1);
                    // The result rests on this message text; other SSL errors are only logged and
                    // count as no difference.
                    if (sslEx1.getMessage().contains("Certificate signature validation failed")) {
                    	isCertificateDifferent = true;
                    }
                } catch (IOException ioe2) {
                	TFACLogger.logger.error(syncName + "IOException while writing to socket : " + ioe2.getMessage(), ioe2);
                }

                if (!secureSocketConnection.isClosed()) {
                    secureSocketConnection.close();
                }
    		}
    	} catch(SSLHandshakeException shEx) {
    		TFACLogger.logger.error(syncName + "SSLHandshakeException while connecting to " + node + " : " + shEx.getMessage());    		
    	} catch(SSLException shEx) {
    		TFACLogger.logger.error(syncName + "SSLException while connecting to " + node + " : " + shEx.getMessage());    		
    	} catch(ConnectionException cEx) {
    		TFACLogger.logger.error(syncName + "ConnectionException while connecting to " + node + " : " + cEx.getMessage());    		
    	} catch (IOException ex) {
    		TFACLogger.logger.error(syncName + "IOException while connecting to " + node + " : " + ex.getMessage());    		
    	} catch (Exception e) {
    		TFACLogger.logger.error(syncName + "Exception while connecting to " + node + " : " + e.getMessage());    		
    	}
    	return isCertificateDifferent;
    }
    
    public boolean removeCertificates() {
    	boolean success = TFAUtil.removeCertificates();
    	TFACLogger.logger.info(syncName + "Removed TFA Certificates to Sync Cluster Nodes - Status : " + success);
    	return success;
    }
    
    public void restartTFA() {
    	try {
    		TFACLogger.logger.info(syncName + "Restarting TFA to Sync Cluster Nodes");
			TFAUtil.restartTFA();
		} catch (IOException e) {
			TFACLogger.logger.error(syncName + "IOException while restarting TFA : " + e.getMessage(), e);
		}
    }

    public boolean hasCRSHomeChanged() {
        // Looks for olr.loc first under /etc/oracle, then under /var/opt/oracle; if neither
        // exists, the home is treated as unchanged.
        File file = new File("" + File.separator + "etc" + File.separator + "oracle" + File.separator + "olr.loc");
        if (!file.exists()) {
            TFACLogger.logger.debug("No OLR file found at : " + file);
            file = new File("" + File.separator + "var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "olr.loc");
            if (!file.exists()) {
                TFACLogger.logger.debug("No OLR file found at : " + file);
                return false;
            }
        }

        Boolean CRSHomeChanged = false;

        try (FileInputStream configFile = new FileInputStream(file)) {
            java.util.Properties props = new java.util.Properties();
            props.load(configFile);
            configFile.close();

            String crs_home = props.getProperty("crs_home");
            // The value is validated as a directory; a validation failure is logged below and
            // reported as no change.
            crs_home = Security.validate(crs_home,ValidateType.DIRECTORY);

            TFACLogger.logger.debug("CRS HOME in OLR : " + crs_home);
            TFACLogger.logger.debug("CRS HOME in TFA : " + Properties.getCRSHome());

            // The OLR value is trimmed and compared without regard to case. Example:
            // crs_home=/u01/app/grid against TFA's /u01/app/19/grid reports a change, and run()
            // then restarts TFA.
            if (!crs_home.trim().equalsIgnoreCase(Properties.getCRSHome())) {
                TFACLogger.alertlogger.info("CRS HOME in OLR : " + crs_home + " Does not Match CRS HOME in TFA : " + Properties.getCRSHome());
                CRSHomeChanged = true;
            }

        } catch (FileNotFoundException ex) {
            TFACLogger.logger.error("FileNotFoundException in hasCRSHomeChanged : " + ex.getMessage(), ex);
        } catch (IOException ex) {
            TFACLogger.logger.error("IOException in hasCRSHomeChanged : " + ex.getMessage(), ex);
        } catch(TFAValidationException tve) {
            TFACLogger.logger.error("TFAValidationException in hasCRSHomeChanged : " + tve.getMessage(), tve);
        }
        return CRSHomeChanged;
    }
    
    public boolean isTARunning() {
        HashMap<String, Object> redoCmd = new HashMap<String, Object>();
        HashMap<String, String> redoOut = new HashMap<String, String>();
        String lbs = null;
        boolean out = true;
        
		try {
			// pgrep -fl lists processes whose command line matches the adapter client; any output
			// counts as running.
			String[] command = { 	HandlersUtil.getCommandLocation("pgrep"), "-fl", "telemetry_adapter_client.py" };
	        redoCmd.put("running", command);
	        redoOut = HandlersUtil.exec2Cmds(redoCmd, true);
			lbs = redoOut.get("running");
	        if (lbs == null || lbs.isEmpty())
	            out = false;
		} catch (Exception e) {
			// After any exception out stays true, so an unknown state reads as running. The start
			// branch is then skipped, and when telemetry is off a stop is attempted.
			TFACLogger.logger.error("Exception in finding telemetry process status");
		} 
        return out;
    }

    public boolean stopTelemetryAdapter() {
    	boolean stopOK=true;
        String tfactlCmd = Properties.getTFACtl();
        String command = tfactlCmd + " telemetryadapterstop";

        TFACLogger.logger.info("Stopping Telemetry Adapter with : " + command);

        try {
            // The command's exit status is not read. Success means only that the command launched
            // and its output could be read to the end.
            Process process = ExecUtil.execute(Properties.getTFACtl(), "telemetryadapterstop");

            // Reading Streams
            String line = null;
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
	            while ((line = reader.readLine()) != null) {
	                TFACLogger.logger.info("Output : " + line);
	            }
	            TFACLogger.logger.info("Stopping Telemetry Adapter Completed");
            } catch (Exception e) {
            	TFACLogger.logger.error("Exception in Stopping Telemetry Adapter : "+e.getMessage());
            	stopOK = false;
            }
        } catch (IOException ex) {
            TFACLogger.logger.error("I/O Exception in TFAMonitor: " + ex.getMessage());
            stopOK = false;
        } catch(TFAValidationException tve) {
            TFACLogger.logger.error("TFAValidationException in TFAMonitor: " + tve.getMessage());            
            stopOK = false;
        }
        
        return stopOK;
    }

    /**
     * Return true if TFA Ca is in listening mode, otherwise return
     * false.
     *
     * @return true if the Connection Acceptor answered the check, or if no
     *         plain socket could be created either
     */
    public boolean isCAListening() {
        boolean isCAListening = false;
        String hostname  = null;
        // With publicIp the probe goes to the configured host name; otherwise it goes to the
        // loopback address.
        if(Properties.publicIp) {
            hostname = Properties.getHostName();
        }
        else {
            hostname = "127.0.0.1";
        }

        String localRequest     = hostname + ":checkTFAMain";
        
        // Opens an SSL connection to the local socket port using the configured truststore and its
        // password.
        try(SSLSocket secureSocketConnection = SocketManager.getSecureSocketConnection(hostname,Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword)) {

            if (secureSocketConnection != null) 
            {
                // Socket Streams
                try 
                {
                    try (PrintWriter localWriter = new PrintWriter(secureSocketConnection.getOutputStream(), true)) 
                    {
                        try (BufferedReader localReader = new BufferedReader(new InputStreamReader(secureSocketConnection.getInputStream()))) 
                        {
                            localWriter.println(localRequest);
                            String localInputLine = null;
                            // Reads every reply line until the server closes the stream; any line
                            // equal to CheckOK marks success.
                            while ((localInputLine = localReader.readLine()) != null) 
                            {
                                TFACLogger.logger.debug("Server response - " + localInputLine);
                                if (localInputLine.equals("CheckOK")) {
                                    isCAListening = true;
                                }
                            }
                            localReader.close();
                            localWriter.close();
                        }
                    }
                } 
                catch (IOException e) 
                {
                    TFACLogger.logger.error("IOException while reading Socket Streams : "+e.getMessage(),e);
                }

                // Close the Socket Connection
                if (!secureSocketConnection.isClosed()) {
                    secureSocketConnection.close();
                }
            } 
            else 
            {
                // Without an SSL socket, a plain socket is tried to tell a failing SSL layer from
                // an unreachable address.
                Socket clientSocket = null;
                try 
                {
                    clientSocket = new Socket(hostname, Global.getSocketPort());
                } catch (Exception ioException) {
                    clientSocket = null;
                }

                // If the plain connection succeeds, the port is open but SSL failed, so false is
                // returned and the run loop counts a failure.
                if (null != clientSocket) 
                {
                    if (clientSocket != null && !clientSocket.isClosed()) 
                    {
                        clientSocket.close();
                    }
                    TFACLogger.logger.info("Not able to create SSL socket");
                } else {
                    // When even a plain socket fails, true is returned, so this case never raises
                    // the run loop's failure counter.
                    TFACLogger.logger.info("Failed to create normal socket. Check Interface");
                    isCAListening = true;
                }
            }
        } catch (UnknownHostException e) {
            TFACLogger.logger.info("Unknown host - " + hostname);
        } catch (IOException ex) {
            TFACLogger.logger.error("IOException while closing Socket  : "+ex.getMessage(),ex);
        }

        return isCAListening;
    }

    /**
     * @param resetInstancePrincipalUsage the resetInstancePrincipalUsage to set
     */
    public synchronized void resetInstancePrincipalUsage(Date resetInstancePrincipalUsage) {
    	// run() compares this date with the current time on each pass and clears
    	// delayusinginstanceprincipal once the date has passed.
    	this.resetInstancePrincipalUsage = resetInstancePrincipalUsage;
    }

}
