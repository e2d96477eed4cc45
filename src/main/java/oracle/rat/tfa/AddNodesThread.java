/*
 * Runs a background thread that keeps the set of hosts registered in TFA in line with the
 * cluster's node list. run() syncs hosts once and returns early for SI installs or for a typical
 * ODA setup that already has more than one host. Otherwise it loops: setClusterNodes() fills
 * clusterNodes from olsnodes output, the CRS param files or the ODANODES property. Each missing
 * host is vetted before TFAHostManager.addHost: a hash-key match over an SSL socket, or membership
 * in the ODA or olsnodes lists, and absence from the removed-hosts file. Hosts no longer in the
 * cluster are deleted when the list came from olsnodes. Each pass then waits up to five minutes on
 * the thread's monitor, which stopThread() wakes.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

public class AddNodesThread extends Thread {
	/**
	 * Loop flag, set by stopThread(), by an interrupt or exception in a pass, or by
	 * setClusterNodes when it finds no nodes at all.
	 */
	private boolean stopThread = false;
	/**
	 * Node names from the latest setClusterNodes call; each call assigns a new set rather than
	 * clearing the old one.
	 */
	private Set<String> clusterNodes = new HashSet<String>();
	/**
	 * Stays null until an ODANODES= line is read; once loaded it is kept across passes and is what
	 * isHostInODANodes checks.
	 */
	private List<String> odanodes = null;
	/**
	 * Gates host removal in run(); it is set to true only when a pass takes its cluster list from
	 * olsnodes.
	 */
	private boolean isolsnodes = false;
	
	public AddNodesThread() {
		HsJvmHeapDumper.installDumper(AddNodesThread.this);
	}
	
	public void run() {
		TFACLogger.logger.info("Started Add Nodes Thread...");
		String localHostName = Properties.getHostName();
		List<String> hostList = TFAHost.getHostsInTFA();
		TFACLogger.logger.info("Node Count before syncHostsOnTFAStart() : "+hostList.size());
		// The sync is called only when more than one host is known; a one-host list goes to the
		// empty branch and skips it.
		if ( hostList.size() > 1 ) {
			TFAHostManager.syncHostsOnTFAStart();
		} else if ( hostList.size() == 1 ) {
		}

		String nodeType = Properties.getInstance().getNodeType();
		TFACLogger.logger.info("Node Type : "+nodeType);
		String installType = Properties.getInstallType();
		TFACLogger.logger.info("Install Type : "+installType);
		// SI installs return before the loop, so this thread adds and removes nothing there.
		if ( installType.equals("SI") ) {
			TFACLogger.logger.info("Not Running AddNodes on SIHA Env");
			return;
		}		

		boolean typicalODA = false;
		// typicalODA means an ODA or ODAVMGuest node whose install type is anything other than GI.
		if ( ( ( nodeType.equals("ODA") || nodeType.equals("ODAVMGuest") ) && !(installType.equals("GI")) ) ) {
			typicalODA = true;
		}

		// Re-read after the sync so the check below sees its result; e.g. a typical ODA with two
		// hosts now listed returns without looping.
		List<String> hostListAfterSync = TFAHost.getHostsInTFA();
		TFACLogger.logger.info("Node Count after syncHostsOnTFAStart() : "+hostListAfterSync.size());
			if ( typicalODA && (hostListAfterSync.size() > 1) ) {
				TFACLogger.logger.info("Typical ODA install and 2 nodes already in TFA so stopping AddNodesThread...");
				stopThread = true;
				return;
			} 
		
		// Each pass ends in a wait of up to five minutes; an interrupt or any exception in a pass
		// sets stopThread, so one failing pass ends the thread.
		while ( ! stopThread ) {
			try {
				
				// Work is done only when a CRS home is known, or for a typical ODA that had fewer
				// than 2 hosts after the sync; hostListAfterSync is not refreshed inside the loop.
				if ( (Properties.getCRSHome() !=null) || (typicalODA == true && hostListAfterSync.size() < 2) ) {
				setClusterNodes();
				TFACLogger.logger.info("Cluster Nodes List : "+clusterNodes);
				List<String> tfaHosts = TFAHost.getHostsInTFA();
				
				TFACLogger.logger.info("Hosts List in TFA : "+tfaHosts);
				for ( String remoteHost: clusterNodes ) {
					// Names are trimmed and lowercased before comparing with TFA's host list;
					// reassigning the loop variable leaves clusterNodes unchanged.
					remoteHost = remoteHost.trim();
					remoteHost=remoteHost.toLowerCase();
					if ( ! tfaHosts.contains(remoteHost) ) {
						TFACLogger.logger.info("Host "+remoteHost+" is not present in TFA. Trying to add host to TFA");
						
						// Checked first; besides the hash-key test, this call records the host's
						// TFA port in the port mapping and keeps it only on a match.
						boolean hostInCRSCluster = isHostPartOfCRSCluster(remoteHost);

						if ( hostInCRSCluster ) {
							TFACLogger.logger.info("Node "+remoteHost+" is part of CRS cluster");
							// The removed-hosts file overrides cluster membership, so a host
							// listed there is not added by this thread.
							if (!isRemovedNode(remoteHost)){
								String status = TFAHostManager.addHost(remoteHost, "blah", "blah", "/blah");
								TFACLogger.logger.info("Add host to TFA : "+remoteHost+", Status : "+status);
							}
						} else {
							// The ODA and OLS paths both require the remote TFA port to resolve;
							// otherwise the host is skipped until the next pass.
							if ( isHostInODANodes(remoteHost) ) {
								String remoteHostPort = SocketManager.getTFAPort(remoteHost);
								if ( remoteHostPort == null) {
									TFACLogger.logger.error("Could not determine the port on which TFA is listening in "+remoteHost);
									continue;
								}
								TFACLogger.logger.info("Node "+remoteHost+" is part of ODA nodes");
								if (!isRemovedNode(remoteHost)){
									String status = TFAHostManager.addHost(remoteHost, "blah", "blah", "/blah");
									TFACLogger.logger.info("Add host to TFA : "+remoteHost+", Status : "+status);
								}								
							} else if ( isHostInOLSNodes(remoteHost) ) {
								String remoteHostPort = SocketManager.getTFAPort(remoteHost);
								if ( remoteHostPort == null) {
									TFACLogger.logger.error("Could not determine the port on which TFA is listening in "+remoteHost);
									continue;
								}
								TFACLogger.logger.info("Node "+remoteHost+" is part of OLS nodes");
								 
								if (!isRemovedNode(remoteHost)){ 
									String status = TFAHostManager.addHost(remoteHost, "blah", "blah", "/blah");
									TFACLogger.logger.info("Add host to TFA : "+remoteHost+", Status : "+status);
								}
							} else {
								TFACLogger.logger.error("Could not add host "+remoteHost+" as its not part of CRS cluster or OLS nodes or ODA Nodes");
							}
						}
					}
				}
				
				// Removal runs only when both lists are non-empty, TFA has more than one host and
				// the sizes differ; e.g. cluster {a,b} against TFA {a,b,c} triggers a scan, while
				// {a,b,c} against {a,b,d} has equal sizes and is skipped.
				if (clusterNodes.size() > 0 && tfaHosts.size() > 1 && clusterNodes.size() != tfaHosts.size()) {
					for ( String tfaHost: tfaHosts) {
						// The local host is never a removal candidate.
						if (!clusterNodes.contains(tfaHost) && !tfaHost.equalsIgnoreCase(localHostName) ) {
							// A fresh olsnodes -f run is consulted per candidate, so a host still
							// listed there is kept.
							if (!getOLSNodeList("-f").contains(tfaHost)) {
								TFACLogger.logger.info("Checking olsnodes Status : " + isolsnodes + " before removing : "+ tfaHost);
									// Deletion happens only when the cluster list came from
									// olsnodes, not from the CRS param files or ODANODES.
									if ( isolsnodes ) {
										// The removal is recorded via updateRemovedNode before the
										// local delete; removeFromOtherNodes runs only when the
										// index delete returns true.
										TFAHostManager.updateRemovedNode(tfaHost);
										TFAHostDA hostDA = new TFAHostDA();
										TFACLogger.logger.info("Removing Host: "+tfaHost);
										if (hostDA.pIdx.delete(tfaHost)) {
											TFACLogger.logger.info("Host: "+tfaHost+" deleted");
											TFAHostManager.removeFromOtherNodes(tfaHost);
										}
									}
							}
						}
					}
				}
				} else {
					TFACLogger.logger.info("AddNodesThread : CRS Home is not set. Will wait for 5 minutes and restart");
				}
				TFACLogger.logger.info("AddNodes thread wait begins");
				// wait needs this object's monitor; stopThread() synchronizes on the same object
				// and calls notifyAll, which cuts the 300000 ms (five minute) wait short.
				synchronized (this) {
					wait(300000);
				}
				TFACLogger.logger.info("AddNodes thread wait ends");
			} catch (InterruptedException ex) {
				TFACLogger.logger.info("Caught interrupt signal in AddNodes thread...");
				stopThread = true;
			} catch (Exception ex) {
		        StringWriter errors = new StringWriter();
		        ex.printStackTrace(new PrintWriter(errors));
				TFACLogger.logger.info("Exception occurred in AddNodes thread..."+ex.getMessage() + " StackTrace: "+errors.toString());
				stopThread = true;
			}

		}
		TFACLogger.alertlogger.info("Thread Completed");
	}

	/**
	 * Synchronized so notifyAll holds the monitor run() waits on; a waiting run() wakes at once,
	 * while a running pass finishes first.
	 */
	public synchronized void stopThread() {
		stopThread = true;
		notifyAll();
	}

	/**
	 * Picks the cluster list in priority order: olsnodes output when CRS is running and the output
	 * holds no failure text, otherwise the CRS param files. The ODANODES values from the TFA
	 * properties file are used only if both give nothing. If all are empty it stops the thread. An
	 * unreadable properties file throws IOException to the caller.
	 */
	public void setClusterNodes() throws IOException {
		List<String> olsNodeList = new ArrayList<String>();
		boolean useOLSNodesList = false;

		if ( Utilities.isCRSRunning() ) {
			olsNodeList = getOLSNodeList();
			TFACLogger.logger.info("OLS Node List : "+olsNodeList);
			if ( olsNodeList.size() > 0 ) {
				useOLSNodesList = true;
			}
			for ( String olsNode: olsNodeList ) {
				// One line with "failure" or "unable to communicate" in any case means the command
				// could not reach the cluster, so the whole olsnodes output is discarded, not only
				// that line.
				if ( olsNode.toLowerCase().contains("failure") || olsNode.toLowerCase().contains("unable to communicate") ) {
					//Failure in communicating with the cluster
					useOLSNodesList = false;
					break;
				}
			}

			if ( useOLSNodesList ) {
				// Copying into a HashSet drops duplicate names from the command output.
				clusterNodes = new HashSet(olsNodeList);
				isolsnodes = true;
			}
		}

		if ( ! useOLSNodesList ) {
			List<String> crsNodeList = getCRSNodeList();
			TFACLogger.logger.info("CRS Node List : "+crsNodeList);
			clusterNodes = new HashSet(crsNodeList);
		}

		// Also reached when CRS home is null, since getCRSNodeList then returns an empty list.
		if ( clusterNodes.size() == 0 ) {
			TFACLogger.logger.info("No Cluster Nodes - Checking ODA Nodes");
			String tfaPropsFile = Properties.tfaPropertiesFile;
			BufferedReader propReader = null;
			String line = null;
			propReader = new BufferedReader(new FileReader(tfaPropsFile));
			while ((line = propReader.readLine()) != null) {
				// Every ODANODES= line is read and the last one wins; substring(9) drops the
				// 9-character prefix and the value is split on single spaces, e.g. "ODANODES=n1
				// n2" gives [n1, n2].
				if (line.startsWith("ODANODES=")) {
					odanodes = new ArrayList<String>(Arrays.asList((line.substring(9)).split(" ")));
					TFACLogger.logger.info("ODA Nodes : "+odanodes.toString());
				}
			}
			propReader.close();
			propReader = null;
			line = null;

			// stopThread() only sets the flag and notifies; run() still completes the current
			// pass, including its wait, before the loop ends.
			if ( odanodes == null || odanodes.size() == 0 ) {
				TFACLogger.logger.info("Stopping AddNodes Thread as no Cluster Nodes or ODA Nodes");
				stopThread = true;
				stopThread();
			} else {
				for ( String node: odanodes ) {
					TFACLogger.logger.info("Adding ODA Node : "+node+"To ClusterNodes");
					clusterNodes.add(node);
				}
			}
		}
	}
	
	/**
	 * Fills the set on first use only; a call from another thread writes the same field run()
	 * reads.
	 */
	public Set<String> getClusterNodes() throws IOException {
		if ( clusterNodes.size() == 0 ) {
			setClusterNodes();
		}
		return clusterNodes;
	}
	
	/**
	 * Resolves the remote TFA port and stores it in Global's port mapping and the port file. It
	 * then compares the hash keys of this host and the remote one. On a match the entry stays and
	 * true is returned. On a mismatch or a null key the entry is removed and the file rewritten. A
	 * null port returns false without touching the mapping.
	 */
	private boolean isHostPartOfCRSCluster(String remoteHost) throws IOException {
		String remoteHostPort = SocketManager.getTFAPort(remoteHost);
		if ( remoteHostPort == null) {
			TFACLogger.logger.info("Could not determine the port on which TFA is listening in "+remoteHost);
			return false;
		}

		TFACLogger.logger.info("Port on which TFA is listening in node "+remoteHost+" : "+remoteHostPort);
		Map<String, Integer> portMapping = Global.getPortMapping();
		// new Integer(String) throws NumberFormatException for a non-numeric port; it reaches
		// run(), whose catch ends the thread.
		portMapping.put(remoteHost, new Integer(remoteHostPort));
		TFACLogger.logger.info("AddNodes : Updating portMapping for node "+remoteHost+" with port "+remoteHostPort);
		Properties.writePortMappingToFile(portMapping);
		TFACLogger.logger.info("AddNodes : After determining remotePort, portMapping in Global : "+Global.getPortMapping());

		String localHostHashKey = getHashKey(Properties.getHostName());
		String remoteHostHashKey = getHashKey(remoteHost);

		if ( remoteHostHashKey != null && localHostHashKey != null ) {
			if ( remoteHostHashKey.equals(localHostHashKey) ) {
				TFACLogger.logger.info("Hash Key Matched - Returning True to isHostPartOfCRSCluster");
				return true;
			}
		}
		// Drops the entry added above, so the mapping keeps only hosts accepted as cluster
		// members.
		Global.getPortMapping().remove(remoteHost);
		Properties.writePortMappingToFile(portMapping);
		TFACLogger.logger.info("Hash Key Did not Match - Returning False to isHostPartOfCRSCluster");
		return false;
	}

	/**
	 * Runs olsnodes afresh on each call, only when CRS is running, and matches exactly against the
	 * trimmed output lines.
	 */
	private boolean isHostInOLSNodes(String remoteHost) throws IOException {
		boolean isInList = false;
		List<String> olsNodeList = new ArrayList<String>();
		if (Utilities.isCRSRunning())
			olsNodeList = getOLSNodeList();
		
		if ( olsNodeList.contains(remoteHost) ) {
			isInList = true;
		}

		TFACLogger.logger.info("Is "+remoteHost+" part of OLSNodes : "+isInList);
		return isInList;
	}

	/**
	 * False when ODANODES was never read; otherwise an exact match against the last loaded list.
	 */
	private boolean isHostInODANodes(String remoteHost) {
		boolean isInList = false;
		List<String> odaNodeList = new ArrayList<String>();
		if ( ( odanodes != null ) && ( odanodes.contains(remoteHost) ) ) {
			isInList = true;
		}
		TFACLogger.logger.info("Is "+remoteHost+" part of OLSNodes : "+isInList);
		return isInList;
	}

	/**
	 * Re-reads the removed-hosts file on every call and matches whole lines exactly; a missing
	 * file or a read error counts as not removed.
	 */
	private boolean isRemovedNode(String remoteHost) throws IOException {
		BufferedReader reader = null;
		List<String> removedHosts = new ArrayList<String>();
		File removedHostsFile = new File(Properties.removedHostsFile);
		if (removedHostsFile.exists()){
			try {
				reader = new BufferedReader ( new FileReader(Properties.removedHostsFile) );
				String line = null;
				while ((line = reader.readLine()) != null) {
					removedHosts.add(line);
				}
			} catch (FileNotFoundException e) {
				TFACLogger.logger.error("AddNodes : FileNotFoundException encountered in isRemovedNode");
			} catch (IOException e) {
				TFACLogger.logger.error("AddNodes : IOException encountered in isRemovedNode");
			} finally {
				if (null != reader) {
					reader.close();
				}
			}
			if (removedHosts.contains (remoteHost)) {
				TFACLogger.logger.info(remoteHost+ " has been removed from TFA, cannot be added by AddNodesThread");
				return true;
			}
		}
		return false;
	}

	/**
	 * For the local host the key comes from the GPNP profile. For a remote host it sends
	 * "<localhost>:gethashkey:" over an SSL socket on Global's socket port. It keeps the last line
	 * before "DONE" or end of stream. It returns null if no socket opens or no line arrives.
	 */
	private String getHashKey(String aHost) throws IOException {
		TFACLogger.logger.info("Getting hashKey for "+aHost);
		String hashKey = null;
		if (aHost.equals(Properties.getHostName())) {
                	hashKey = GPNPProfileXMLReader.getInstance().getHashKey();
		} else {
			String sockCmd = Properties.getHostName()+":gethashkey:";
			
        		String keystore = Properties.trustStore;
        		String keystorePassword = Properties.trustStorePassword;
        		String aHostAddr = aHost.trim();

			try (SSLSocket sock = SocketManager.getSecureSocketConnection(aHostAddr, Global.getSocketPort(), keystore, keystorePassword);) {
				if ( sock == null ) {
					TFACLogger.logger.info("Could not connect to socket on "+aHost);
					return hashKey;
				}

				try (PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
						BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				) {
					out.println(sockCmd);
					String line;
					// e.g. a reply "abc" then "DONE" gives "abc", while an immediate "DONE" leaves
					// null.
					while ( ((line = in.readLine()) != null) && (!line.equals("DONE")) ) {
						hashKey = line;
					}
					in.close();
					out.close();
				} catch ( IOException ioex ) {
					TFACLogger.logger.error("IOException while writing to Socket Streams : "+ioex.getMessage(), ioex);
				}

				if ( ! sock.isClosed() ) {
					sock.close();
				}
			} catch ( IOException ioex ) {
				TFACLogger.logger.error("IOException while closing Socket : "+ioex.getMessage(), ioex);
			}
		}

		return hashKey;
	}

	/**
	 * Runs bin/olsnodes (olsnodes.exe on Windows) under the CRS home with no arguments and returns
	 * trimmed output lines; the list is empty if the binary is missing or execution fails.
	 */
	private List<String> getOLSNodeList() throws IOException {
		List<String> olsNodeList = new ArrayList<String>();
		String crsHome = Properties.getCRSHome();

		String gridHomePath = "";
		if ( Properties.isWindows() ) {
			gridHomePath = crsHome+File.separator+"bin"+File.separator+"olsnodes.exe";
		} else {
			gridHomePath = crsHome+File.separator+"bin"+File.separator+"olsnodes";
		}
		File olsPath = new File(gridHomePath);

		BufferedReader reader = null;

		if ( ( gridHomePath == null ) || ( ! olsPath.exists() ) ) {
			return olsNodeList;
		}
		try {
			Process pr = null;
			try {
				pr = ExecUtil.execute(gridHomePath);
				reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
				String line = null;
				while ((line = reader.readLine()) != null) {
					TFACLogger.logger.info("OLSNode : "+line);
					olsNodeList.add(line.trim());
				}
			} catch (TFAValidationException e) {
				TFACLogger.logger.error("Failed to execute get ols node lists : "+e.getMessage(), e);
			}
		} catch(Exception e){
			TFACLogger.logger.error("AddNodesThread : Exception in getting OLS node list");
		} finally {
			if (null != reader) {
				reader.close();
			}
		}
		return olsNodeList;
	}

	/**
	 * Like the no-argument version but passes one argument (run() uses -f) and always looks for
	 * the binary without an .exe suffix; any error is logged and the lines read so far are
	 * returned.
	 */
	private List<String> getOLSNodeList(String args) {
		List<String> olsNodeList = new ArrayList<String>();
		String crsHome = Properties.getCRSHome();

		String gridHomePath = "";
		Path olsoutputpath = null;

		olsoutputpath = Paths.get(crsHome+File.separator+"bin"+File.separator+"olsnodes");
		if ( ( ! Files.exists(olsoutputpath))) {
			return olsNodeList;
		}
		gridHomePath = crsHome+File.separator+"bin"+File.separator+"olsnodes";
		try {
			String[] olsNodeCmd = new String[] {
				gridHomePath,
				args,
			};
			Process pr = null;
			BufferedReader reader = null;
			try{
				pr = ExecUtil.execute(gridHomePath, args);
				reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
				String line = null;
				while ( ((line = reader.readLine()) != null) ) {
					TFACLogger.logger.info("OLS Node : "+line);
					olsNodeList.add(line.trim());
				}
				reader.close();
			} catch(TFAValidationException e) {
				TFACLogger.logger.error("Failed to execute olsnodes command : "+e.getMessage(), e);
			}
		} catch(Exception e) {
			TFACLogger.logger.error("AddNodesThread : Exception in getting OLS Node list with arguments");
		}
		return olsNodeList;
	}

	/**
	 * Sends "isCRSRunning" to every other TFA host over SSL; unreachable hosts are skipped. The
	 * result starts true, a SUCCESS reply clears it and FAIL sets it. The scan stops at the first
	 * connected host that leaves it true. E.g. replies SUCCESS, SUCCESS give false; SUCCESS, FAIL
	 * give true; no remote hosts gives true.
	 */
	private boolean isCRSDownOnRemoteNodes () {
		boolean nodeDown = true;
		String keystore = Properties.trustStore;
		String keystorePassword = Properties.trustStorePassword;
		List<String> hostList = TFAHost.getHostsInTFA();
		String command = "isCRSRunning";

		for ( String node: hostList ) {
			String localHostName = Properties.getHostName();
			if ( node.equalsIgnoreCase(localHostName) ) {
				continue;
			}
			TFACLogger.logger.debug("Making Socket connection to : "+node);
			try ( SSLSocket sock = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), keystore, keystorePassword);) {
				if ( sock == null ) {
					TFACLogger.logger.error ("Failed to connect to Node : "+node);
					continue;
				}

				try ( PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
						BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				) {
					out.println(command);

					String line = null;
					if ((line = in.readLine()) != null) {
						TFACLogger.logger.trace(node+" - isCRSRunning : "+line);
						if ( line.startsWith("SUCCESS") ) {
							nodeDown = false;
						} else if ( line.startsWith("FAIL") ) {
							nodeDown = true;
						}
					}
					in.close();
					out.close();
				} catch ( IOException ioex ) {
					TFACLogger.logger.error("IOException in isCRSDownOnRemoteNodes : "+ioex.getMessage(), ioex);
				}

				if ( ! sock.isClosed() ) {
					sock.close();
				}
				if ( nodeDown ) {
					break;
				}
			} catch ( IOException ioex ) {
				TFACLogger.logger.error("IOException in isCRSDownOnRemoteNodes on Node : "+node, ioex);
			}
		}

		TFACLogger.logger.info("Is CRS Down on Remote Nodes : "+nodeDown);
		return nodeDown;
	}

	/**
	 * Reads the first NODELIST= or NODE_NAME_LIST= line from crs/install/crsconfig_params and
	 * splits it on commas. If crsconfig_addparams has a CRS_ADDNODE=true line, it then appends the
	 * CLUSTER_NEW_HOST_NAMES= entries. The list is empty when CRS home is null.
	 */
	private List<String> getCRSNodeList() throws IOException {
		List<String> crsNodeList = new ArrayList<String>();
		if ( Properties.getCRSHome() == null ) {
			return crsNodeList;
		}
		String crsParamFile = "crsconfig_params";
		Path crsParamPath = Paths.get(Properties.getCRSHome(), "crs", "install", crsParamFile);
		TFACLogger.logger.info("Getting CRS Node List from "+crsParamPath.toString());
		if ( Files.exists(crsParamPath) ) {
			String line = null;
			String nodeList = null;
			try (BufferedReader buffReader = new BufferedReader(new FileReader(crsParamPath.toString()))) {
				while ((line = buffReader.readLine()) != null) {
					if ( line.startsWith("NODELIST=") ) {
						// 9 and 15 are the prefix lengths; e.g. "NODELIST=NodeA,nodeB" yields
						// [nodea, nodeb] after lowercasing below.
						nodeList = line.substring(9);
						TFACLogger.logger.info("Node List : "+nodeList);
						break;
					} else if ( line.startsWith("NODE_NAME_LIST=") ) {
						nodeList = line.substring(15);
						TFACLogger.logger.info("Node List : "+nodeList);
						break;
					}
				}
			} catch (IOException ioe) {
				TFACLogger.logger.error("IOException while getting CRS Node List : "+ioe.getMessage(),ioe);
			}

			if (nodeList != null) {
				String[] nodeElements = nodeList.split(",");
				for (String aNode: nodeElements) {
					crsNodeList.add(aNode.toLowerCase());
				}
			}
		}

		//Check if adding new Nodes to CRS
		String crsAddParamFile = "crsconfig_addparams";
		Path crsAddParamPath = Paths.get(Properties.getCRSHome(), "crs", "install", crsAddParamFile);
		if ( Files.exists(crsAddParamPath) ) {
			TFACLogger.logger.debug("Found CRS Add Node Params : "+crsAddParamPath);
			boolean isCRSAddNodeOp = false;
			String line = null;
			try ( BufferedReader buffReader = new BufferedReader(new FileReader(crsAddParamPath.toString())) ) {
				while ((line = buffReader.readLine()) != null) {
					if ( line.startsWith("CRS_ADDNODE=true") ) {
						isCRSAddNodeOp = true;
						continue;
					}
					// Counts only after a CRS_ADDNODE=true line earlier in the file; 23 is the
					// prefix length and entries are lowercased but not trimmed.
					if (isCRSAddNodeOp && line.startsWith("CLUSTER_NEW_HOST_NAMES=")) {
						String addedNodeList = line.substring(23);
						TFACLogger.logger.info("CRS Add Node List : "+addedNodeList);
						String[] addedNodeElements = addedNodeList.split(",");
						for (String aNode: addedNodeElements ) {
							crsNodeList.add(aNode.toLowerCase());
						}
						break;
					}
				}
			} catch (IOException ioe) {
				TFACLogger.logger.error("IOException while reading crsconfig_addparams : "+ioe.getMessage(), ioe);
			}
		}

		return crsNodeList;
	}
}
