/*
 * Background thread on a dom0 host that periodically lists the running virtual machines and asks
 * each one to register this host as its dom0. After a first one-minute wait it runs xm list
 * through awk, keeps the first field of each line, and compares the sorted result with the
 * previous poll held in the static domUList. When that list was empty or has changed, a
 * registerExaDom0 request goes to every listed guest, and then the thread waits up to an hour.
 * stopThread sets the flag and wakes the wait.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class ExadataVMChecker extends Thread {
	private boolean stopThread = false;
	/**
	 * Sorted result of the last poll, shared statically; each poll replaces it, with an empty list
	 * when the command yields nothing or fails.
	 */
	public static List<String> domUList = new ArrayList<String>();

	
	public ExadataVMChecker()
	{
		HsJvmHeapDumper.installDumper(this);
	}
	//Provision to tell thread to stop
	public synchronized void stopThread() {
		this.stopThread = true;
		this.notifyAll();
	}

	@Override
	public void run() {
		try {
			//Do nothing for a minute
			TFACLogger.logger.debug("ExadataVMChecker wait begins");
			synchronized (this) {
				// Waiting on this object's monitor lets stopThread's notifyAll end the wait early.
				this.wait(60000);
			}
			TFACLogger.logger.debug("ExadataVMChecker wait ends");
			String awkLoc = HandlersUtil.getCommandLocation("awk") ;
			String xmLoc = HandlersUtil.getCommandLocation("xm");
			// Run through sh -c so the pipe works; awk prints the first whitespace-separated field
			// of every output line.
			final String cmd = xmLoc+" list | "+awkLoc+" '{print $1}'";
			//Keep querying every hour about the VMs running in the host
			while(!stopThread) {
				List<String> currDomUList = new ArrayList<String>();
				try {
					//Get the list of DomUs directly from XM (not from a file)
					ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd);
					Process p = pb.start();
				    BufferedReader reader = 
		                        new BufferedReader(new InputStreamReader(p.getInputStream()));
		                    String line = "";
		                    try {
		                    while ((line = reader.readLine())!= null) {
		                        TFACLogger.logger.debug("ExadataVMChecker "+line);
	                        	currDomUList.add(line.trim());
		                    }
		                    } finally {
		                        try {
		                            reader.close();
		                        } finally {
		                            reader = null;
		                        }
		                    }
		                    // Exit status is only logged; the lines already read are used whatever
		                    // it is.
		                    int status = p.waitFor(); //waiting ensures completion
		                    TFACLogger.logger.debug("command execution completed Completed - Exit Status : " + status);
				} catch (IOException ioe) {
					TFACLogger.logger.error("ExadataVMChecker : Exception in getting DomU list "+ioe.getMessage());
				}
				if (currDomUList.size() != 0) {
					
					// Sorting makes the equals check below independent of the order in which xm
					// reports guests.
					Collections.sort(currDomUList);
					
					if(domUList.size() == 0) {
						for (String domU : currDomUList) {
							registerToExaDomU(domU, Properties.getHostName());
						}
					} else {
						// On a change every guest in the current list is contacted again, not only
						// the new ones.
						if(! domUList.equals(currDomUList)) {
							for (String domU : currDomUList) {
								registerToExaDomU(domU, Properties.getHostName());
							}
						}
					}
	            	
				}
				domUList = currDomUList;
				TFACLogger.logger.debug("ExadataVMChecker wait begins");
				synchronized (this) {
					// An InterruptedException from either wait reaches the outer catch and ends
					// the thread.
					this.wait(3600000);
				}
				TFACLogger.logger.debug("ExadataVMChecker wait ends");
			}

		}catch (Exception e) {
			TFACLogger.logger.error("ExadataVMChecker : Exception in getting DomU list "+e.getMessage());
		}
		TFACLogger.alertlogger.info("Thread Completed");
	}
	

	// Ask the given domU to register this host as its dom0
	private void registerToExaDomU(String domU, String localHost) {
		      // Request is host:registerExaDom0, sent to the guest addressed by the name from the
		      // list.
		      String request = localHost + ":registerExaDom0" ;
		      RemoteUtil.sendRequest(domU, request);
		    }
	}
