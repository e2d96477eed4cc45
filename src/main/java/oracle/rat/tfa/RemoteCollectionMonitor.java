/*
 * Watches the remote nodes of one collection, identified by collectionId, until each has finished
 * or failed, and relays their status to messageQueue as "displayName!text". run wakes about every
 * ten seconds and takes one message from this collection's queue in Global.remoteColMessages. When
 * that queue is empty it asks each remaining node over SSL whether the collection is still
 * running, dropping nodes that fail. Messages drive name masking, zip transfer, summary building
 * and node removal, and doTransfer pulls each node's files into the repository over one socket,
 * placing them through repositoryFile.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.lang.TFAThread;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;

public class RemoteCollectionMonitor extends TFAThread {

	private String collectionId;
	private LinkedBlockingQueue<String> messageQueue;
	/**
	 * Working copy of the participants; entries are removed as nodes complete, fail or become
	 * unreachable, and run ends once it is empty.
	 */
	private Set<String> nodes;

	/**
	 * Per-node status text keyed by the node field of incoming messages, with parts joined by "!"
	 * as they arrive.
	 */
	private Map<String, String> remoteSummary = new HashMap<>();
	/**
	 * Node to zip file name taken from a redactedCollection status; when present it replaces the
	 * inventory's short file name at transfer time.
	 */
	private Map<String, String> maskedEntryMap = new HashMap<>();

	String myhostname = Properties.getHostName();

	/**
	 * Read only inside the synchronized block after each wait, so a stop takes effect on the next
	 * wakeup, before any message is taken.
	 */
	private Boolean stopThread = false;

	public RemoteCollectionMonitor(String operationId, LinkedBlockingQueue<String> messageQueue, Set<String> nodes) {
		super();
		this.collectionId = operationId;
		this.messageQueue = messageQueue;
		// Copied so that removals made while monitoring do not change the caller's set.
		this.nodes = new HashSet<String>(nodes);
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setMessageQueue(LinkedBlockingQueue<String> messageQueue) {
		this.messageQueue = messageQueue;
	}

	public LinkedBlockingQueue<String> getMessageQueue() {
		return this.messageQueue;
	}

	/**
	 * Returns the live map that run keeps updating, not a snapshot.
	 */
	public Map<String, String> getRemoteSummary() {
		return this.remoteSummary;
	}

	@Override
	public void run() {
		
		TFACLogger.collectionlogger.info("Node List : " +nodes); 
		// The local host is dropped so it is never polled or waited for.
		nodes.remove(Global.myhostname);

	
		TFACLogger.collectionlogger.debug("remoteColMessages Hash size - " + Global.remoteColMessages.size());
			
			while (nodes.size() > 0) {

				try {
					
					// wait must hold this object's monitor; a notify on this instance wakes the
					// loop before the ten-second timeout.
					synchronized (this) {
						this.wait(10000);
					if(this.stopThread)
						break;	
					
					}
					
					String line = null;

					if(Global.remoteColMessages.containsKey(this.collectionId)){
						
						TFACLogger.collectionlogger.debug("Start Queue Size : " + Global.remoteColMessages.get(this.collectionId).size());
						
						// poll returns null on an empty queue and takes only one message, so a
						// backlog is drained one message per wakeup.
						line = Global.remoteColMessages.get(this.collectionId).poll();
						
					}

					// This is to keep monitoring on remote collection
					if(line==null){

						Iterator<String> nodeIterator = nodes.iterator();
						// For example "hostA:isCollectionRunning:c1" asks the remote whether
						// collection c1 is still active.
						String myMessage = myhostname + ":isCollectionRunning:" + this.collectionId;

						while(nodeIterator.hasNext()){

							String hostname = nodeIterator.next();
							String displayName = StringUtil.getReplacementFor(hostname);

							try{

								// A null socket is treated as a failed collection for that node.
								SSLSocket sslsocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
								if(sslsocket==null){

									TFACLogger.collectionlogger.info("RemoteMonitor " + hostname + ":Failed Collection");

									//Removing it from monitoring and messaging it back to main monitoring thread
									messageQueue.put(displayName + "!Failed Collection");
									// Removing through the iterator keeps the loop over nodes
									// valid while entries are dropped.
									nodeIterator.remove();
									continue;
								}

								try(PrintWriter nodePrintWriter = new PrintWriter(sslsocket.getOutputStream(), true);
										BufferedReader inFromAgentNode = new BufferedReader(new InputStreamReader(sslsocket.getInputStream()))){

									nodePrintWriter.println(myMessage);

									String response = inFromAgentNode.readLine();
									// parseBoolean is true only for "true" in any case, so any
									// other reply drops the node; a null reply throws here and the
									// outer catch reports the node as unreachable.
									boolean isCollectRunning = Boolean.parseBoolean(response.trim());

									TFACLogger.collectionlogger.debug("RemoteMonitor " + hostname + ": Collection " 
											+ this.collectionId + " running status : " + response + " " + isCollectRunning); 

									if(!isCollectRunning)
									{
										TFACLogger.collectionlogger.info("RemoteMonitor " + hostname + ":Failed RemoteRunning check");

										//Removing it from monitoring and messaging it back to main monitoring thread
										messageQueue.put(displayName + "!Failed Collection");
										nodeIterator.remove();
									}

									inFromAgentNode.close();
									nodePrintWriter.close();

								}catch(IOException e)
								{
									// The node stays in the set after an I/O error, so it is asked
									// again on the next pass.
									TFACLogger.collectionlogger.error("IOException in RemoteCollectionMonitor : "+e.getMessage(),e);
								}

							}catch(Exception e){
								TFACLogger.collectionlogger.error("RemoteMonitor " + hostname + ":Failed RemoteRunning check",e);

								//We need to remove it from monitoring and send the message to main thread
								messageQueue.put(displayName + "!" + "Failed Unable to connect to Node " + displayName);
								nodeIterator.remove();
							}

						}// while
						
						// Returns to the wait, so status checks run only on wakeups that find no
						// queued message.
						continue;
						

					} // If


					TFACLogger.collectionlogger.debug("Remote message - " + line);
							
					// message format: <sender>:<node>:<status>
					String[] messageFormat = line.split(":");
					String messageFrom = messageFormat[0].trim();
					String actualMessage = messageFormat[1].trim();
					String statusString = messageFormat[2].trim();
					String node = actualMessage;
					String displayName = StringUtil.getReplacementFor(actualMessage);

					if(statusString.startsWith("redactedCollection")){

						// The masked zip name is the second space-separated token of the status.
						String maskedEntry = statusString.split(" ")[1].trim();
						maskedEntryMap.put(actualMessage, maskedEntry);

					} else if (statusString.startsWith("donebuildingremotezip")) {
						// Tokens are keyword, zip uuid, zip size, text size, log size, remote
						// collection id, directory, then an optional extra-zip count and that many
						// sizes; "donebuildingremotezip u1 100 20 30 c1 d 2 50 60" gives two
						// extras sized "50" and "60".
						String[] zipsAndTfaForZip = statusString.split(" ");
						String zipUuid = zipsAndTfaForZip[1];
						String zipSize = zipsAndTfaForZip[2];
						String txtSize = zipsAndTfaForZip[3];
						String logSize = zipsAndTfaForZip[4];
						String remoteCollectionId = zipsAndTfaForZip[5];
						String tfaDir = zipsAndTfaForZip[6];
						int additionalZipCounter = 0;
						String[] zipLength = null;
						String zipCounter = "";
						if(zipsAndTfaForZip.length>7){
							zipCounter = zipsAndTfaForZip[7];
							// A non-numeric count throws here and the outer catch ends the
							// monitor.
							additionalZipCounter = new Integer(zipCounter);
							zipLength = new String[additionalZipCounter];

							for (int i = 0,j=8; i < additionalZipCounter; i++) {	
								zipLength[i] = zipsAndTfaForZip[j];
								j++;
							}
							TFACLogger.collectionlogger.debug("additionalZipCounter: " + additionalZipCounter);
							TFACLogger.collectionlogger.debug("zipLength: " + Arrays.asList(zipLength));
						}

						// The host to pull from comes from the zip inventory entry, not from the
						// message fields.
						ZipEntity zipInventoryEntity = ZipEntity.getZipForUUID(zipUuid);
						String hostname = zipInventoryEntity.getHostname();

						String zipName;
						if (maskedEntryMap.containsKey(hostname)) {
							zipName = maskedEntryMap.get(hostname);
						}
						else{
							zipName = zipInventoryEntity.getFileNameShort();
						}

						String repositoryDirectory = RepositoryManager.getInstance().getDirectory();
						String client_zipfile = repositoryDirectory + File.separator + tfaDir + File.separator + zipName;
						// An existing file skips the transfer; the node stays in the set until it
						// reports Completed or Failed.
						if (new File(client_zipfile).exists()) {
							TFACLogger.collectionlogger.info(client_zipfile + " already exists in repository. Not copying from " + hostname);
							continue;
						} else {
							TFACLogger.collectionlogger.info("Making a request to "+hostname+" to transfer "+client_zipfile);
							if(RepositoryManager.getInstance().isRepositoryOpen()){
								try{
									// remoteCollectionId names the log files on the remote, while
									// the transfer requests carry this monitor's own collectionId.
									doTransfer(hostname, zipName, zipSize, txtSize, tfaDir, remoteCollectionId, logSize, additionalZipCounter, zipLength);
								}catch(Exception e){
									e.printStackTrace();
									messageQueue.put(displayName + "!Failed to transfer zip");
									// A failed transfer ends monitoring of that node.
									nodes.remove(node);
								}
							} else {
								messageQueue.put(displayName + "!" + "Failed. Repository is full and closed in inititaing host");
								TFACLogger.collectionlogger.info("The Repository is full and closed.");

							}

						}
					} else if (statusString.startsWith("Redacting local collection")){

						messageQueue.put(displayName + "!Redacting local collection");
						TFACLogger.collectionlogger.info("Remote host " + displayName + " is redacting its collection");

					} else {

						String nodeSummary = remoteSummary.get(actualMessage);
						String[] result = statusString.split(" ");
						
						
						// Only the last token is kept: a status "Zip size 123" with an existing
						// summary "a" gives "a!123".
						if (statusString.startsWith("Zip") || statusString.startsWith("Total") ) {
							if (nodeSummary != null && !nodeSummary.equals(""))
								nodeSummary += "!" + result[result.length - 1];
							else
								nodeSummary = result[result.length - 1];
							TFACLogger.collectionlogger.debug("RemoteMonitor Summary1: " + nodeSummary);
							remoteSummary.put(actualMessage, nodeSummary);
						} 
						else if (statusString.startsWith("Failed") || statusString.equals("Completed")) {
														
							// A final status ends monitoring of the node and posts its whole
							// summary with that status appended.
							nodes.remove(node);
							TFACLogger.collectionlogger.debug("RemoteMonitor: " + nodes);
									
							if (!(nodeSummary == null || nodeSummary.equals("")))
								nodeSummary += "!" + statusString;
							else
								nodeSummary = statusString;
							
							remoteSummary.put(actualMessage, nodeSummary);
							TFACLogger.collectionlogger.debug("RemoteMonitor Summary2: " + nodeSummary);
							messageQueue.put(displayName + "!" + nodeSummary);
						}
					}

				} catch (InterruptedException e) {
					// The loop continues after an interrupt; the exception has already cleared the
					// thread's interrupt flag.
					TFACLogger.collectionlogger.error("RemoteCollectionMonitor: Thread Interrupted");
				}catch(Exception e){
					TFACLogger.collectionlogger.error("RemoteCollectionMonitor: Failed to monitor remote collections status");
					e.printStackTrace();

					try{
						// This message has no node prefix because the failure is not tied to one
						// node.
						messageQueue.put("Failed Exception in remote collection monitor");
					}catch(Exception exp){
						TFACLogger.collectionlogger.error("RemoteCollectionMonitor: Failed to add fail message to messageQueue");
					}

					// stop monitoring after an unexpected failure
					break;
				}
			}
			
			try{
				
				// The per-collection queue is dropped once monitoring ends, so later messages for
				// this collection are not kept.
				if(Global.remoteColMessages.containsKey(this.collectionId)){
					Global.remoteColMessages.remove(this.collectionId);				
				}
			}catch(Exception e){
				TFACLogger.collectionlogger.info("RemoteCollectionMonitor: Failed to remove queue from Hash");
			}

		TFACLogger.collectionlogger.debug("Closing TFA RemoteMonitor Thread...");
		return;
	}

	/**
	 * Pulls one node's files over a single SSL socket in a fixed order: main zip, extra zips, info
	 * text, then log, asking the remote to delete each after reading. Remote versions starting
	 * "12.1" get requests naming the file and directory, while others get a type keyword plus the
	 * collection id. The method returns without error when the socket is null or closed locally,
	 * and SSL or I/O errors are only logged, so run posts no failure for them.
	 */
	private void doTransfer(String hostname, String fileName, String zipSize, String txtSize, String tfaForZipExt, String collectionId, String logSize, int additionalZipCounter, String[] zipLength) throws Exception {

		String repositoryDirectory = RepositoryManager.getInstance().getDirectory();

		String remoteversion = 	Properties.getRemoteTFAVersion(hostname);
		TFACLogger.collectionlogger.debug("TFA Version on " + hostname + " : " + remoteversion);
		
		// try-with-resources accepts a null resource and skips closing it, so the null check below
		// can simply return.
		try(SSLSocket sslsocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)){
					
			if(sslsocket == null){
				TFACLogger.collectionlogger.debug("Unable to connect to " + hostname);
				return;
			}
			
			TFACLogger.collectionlogger.debug("I AM :: " + myhostname + " TFAHOST is : " + hostname);
			
			String[] newZipArr = null;

			if(additionalZipCounter > 0){
				newZipArr = new String[additionalZipCounter];
				for(int i=0; i < additionalZipCounter; i++){
					// Every ".zip" is removed before the suffix, so "c.zip" yields "c_1.zip",
					// "c_2.zip" and so on.
					String zipName = fileName.replace(".zip", "");
					String newZipName = zipName+"_"+(i+1)+".zip";
					newZipArr[i] = newZipName;
				}
			}
			
			TFACLogger.collectionlogger.debug("Making Socket connection to :" + hostname);
		
			try(PrintWriter outToListener = new PrintWriter(sslsocket.getOutputStream(), true);
					InputStream socketInputStream = sslsocket.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader( socketInputStream ))){

				String remoteRequestForZipTransfer;
				if(remoteversion.startsWith("12.1")){//changes for compatibility between 12.2 and 12.1 version
					remoteRequestForZipTransfer = myhostname + ":doziptransfer:" + fileName + ":" + tfaForZipExt;
				}else{
					remoteRequestForZipTransfer = myhostname + ":doziptransfer:zip:" + this.collectionId;
				}
				
				TFACLogger.collectionlogger.debug("remoterequest : " + remoteRequestForZipTransfer);
				TFACLogger.collectionlogger.debug("fileName to be transferred : " + fileName + ":" + zipSize);
				
				// isClosed reports only a local close, so a peer that has gone away is noticed
				// later by the read.
				if(sslsocket.isClosed()){
					TFACLogger.collectionlogger.error("Lost Socket Connection to " + hostname);
					return;
				}
				
				outToListener.println(remoteRequestForZipTransfer);
							
				String client_zipfile = repositoryDirectory + File.separator + tfaForZipExt + File.separator  + fileName;

				// repositoryFile rejects any name that would resolve outside the repository before
				// the file is created.
				FileOutputStream fos = new FileOutputStream(repositoryFile(repositoryDirectory, tfaForZipExt, fileName));
				BufferedOutputStream bos = new BufferedOutputStream(fos);
					
				TFACLogger.collectionlogger.debug("Reading from socket input stream of " + hostname +" TO "+client_zipfile);
				// The stream and buffered reader share one socket input, and the announced zip
				// size is passed as the expected length.
				RemoteUtil.readRemoteFile(socketInputStream, in, zipSize, bos);
				RemoteUtil.doRemoteFileDelete(outToListener, myhostname, fileName, tfaForZipExt, sslsocket);
				
				if(additionalZipCounter > 0){
					int i=0;
					for(String zipName : newZipArr){
						
						// The request carries the 0-based index while the local name uses i+1, so
						// index 0 is saved as "_1.zip".
						remoteRequestForZipTransfer = myhostname + ":doziptransfer:extrazip:" + this.collectionId +":"+i;
						
						TFACLogger.collectionlogger.debug("remoterequest : " + remoteRequestForZipTransfer);
						TFACLogger.collectionlogger.debug("fileName to be transferred : " + zipName + ":" + zipLength[i]);
						
						if(sslsocket.isClosed()){
							TFACLogger.collectionlogger.error("Lost Socket Connection to " + hostname);
							return;
						}
						
						outToListener.println(remoteRequestForZipTransfer);
						String client_extrazipfile = repositoryDirectory + File.separator + tfaForZipExt + File.separator  + zipName;
						
						FileOutputStream extraFos = new FileOutputStream(repositoryFile(repositoryDirectory, tfaForZipExt, zipName));
						BufferedOutputStream extraBos = new BufferedOutputStream(extraFos);
							
						TFACLogger.collectionlogger.debug("Reading from socket input stream of " + hostname +" TO "+client_extrazipfile);
						RemoteUtil.readRemoteFile(socketInputStream, in, zipLength[i], extraBos);
						RemoteUtil.doRemoteFileDelete(outToListener, myhostname, zipName, tfaForZipExt, sslsocket);
						
						i++;
					}
				}
				
				// info file name is the remote host name followed by the zip name suffix
				int indexOfdot = fileName.indexOf('.');
				
				// With host "nodeB" and file "abc.zip" the info base is "nodeB.zip", giving
				// "nodeB.zip.txt"; a file name without a dot makes substring(-1) throw, which run
				// reports as a failed transfer.
				String fileNameForInfoTransfer = hostname +fileName.substring(indexOfdot);
				String fileTXTInfoTransfer = fileNameForInfoTransfer+".txt";
				String fileJSONInfoTransfer = fileNameForInfoTransfer+".json";
				
				TFACLogger.collectionlogger.info("fileName to be transferred : " + fileTXTInfoTransfer + ":" + txtSize);
				String remoteRequestForInfoFileTransfer;
				if(remoteversion.startsWith("12.1")){//changes for compatibility between 12.2 and 12.1 version
					remoteRequestForInfoFileTransfer = myhostname + ":doziptransfer:" + fileTXTInfoTransfer + ":" + tfaForZipExt;
				}else{
					remoteRequestForInfoFileTransfer = myhostname + ":doziptransfer:ziptxt:" + this.collectionId;
				}
				
				TFACLogger.collectionlogger.debug("remoteRequestForInfoFileTransfer : " + remoteRequestForInfoFileTransfer);
				
				if(sslsocket.isClosed()){
					TFACLogger.collectionlogger.error("Lost Socket Connection to " + hostname);
					return;
				}
				
				outToListener.println(remoteRequestForInfoFileTransfer);
							
				String info_zipfile = repositoryDirectory + File.separator + tfaForZipExt + File.separator + fileTXTInfoTransfer;

				FileOutputStream infoFos = new FileOutputStream(repositoryFile(repositoryDirectory, tfaForZipExt, fileTXTInfoTransfer));
				BufferedOutputStream infoBos = new BufferedOutputStream(infoFos);
					
				TFACLogger.collectionlogger.debug("Reading from socket input stream of " + hostname +" TO "+info_zipfile);
					
				RemoteUtil.readRemoteFile(socketInputStream, in, txtSize, infoBos);
					
				TFACLogger.collectionlogger.info("fileName to be Deleted : " + fileTXTInfoTransfer);
				RemoteUtil.doRemoteFileDelete(outToListener, myhostname, fileTXTInfoTransfer, tfaForZipExt, sslsocket);
				TFACLogger.collectionlogger.info("fileName to be Deleted : " + fileJSONInfoTransfer);
				// The JSON info file is only deleted on the remote and never copied here.
				RemoteUtil.doRemoteFileDelete(outToListener, myhostname,  fileJSONInfoTransfer, tfaForZipExt, sslsocket);
				
				String displayName = StringUtil.getReplacementFor(hostname);
				String logPrefix = "diagcollect_";

				// For collection "c1" and display name "nodeB" this gives
				// "diagcollect_c1_nodeB.log".
				String logFileNameForTransfer = logPrefix + collectionId + "_" + displayName + ".log";

				TFACLogger.collectionlogger.debug("fileName to be transferred : " + logFileNameForTransfer + ":" + logSize);
				String remoteRequestForLogFileTransfer;
				if(remoteversion.startsWith("12.1")){//changes for compatibility between 12.2 and 12.1 version
					remoteRequestForLogFileTransfer = myhostname + ":doziptransfer:" + logFileNameForTransfer + ":" + tfaForZipExt;
				}else{
					remoteRequestForLogFileTransfer = myhostname + ":doziptransfer:log:" + this.collectionId;
				}
				
				TFACLogger.collectionlogger.debug("remoteRequestForLogFileTransfer : " + remoteRequestForLogFileTransfer);
				
				if(sslsocket.isClosed()){
					TFACLogger.collectionlogger.error("Lost Socket Connection to " + hostname);
					return;
				}
				
				outToListener.println(remoteRequestForLogFileTransfer);
						
				String logzipfile = repositoryDirectory + File.separator + tfaForZipExt + File.separator  + logFileNameForTransfer;
				
				FileOutputStream logFos = new FileOutputStream(repositoryFile(repositoryDirectory, tfaForZipExt, logFileNameForTransfer));
				BufferedOutputStream logBos = new BufferedOutputStream(logFos);
						
				TFACLogger.collectionlogger.debug("Reading from socket input stream of " + hostname +" TO "+logzipfile);
				RemoteUtil.readRemoteFile(socketInputStream, in, logSize, logBos);
				RemoteUtil.doRemoteFileDelete(outToListener, myhostname, logFileNameForTransfer, tfaForZipExt, sslsocket);
				
				String otherLogFileNameForTransfer = "diagcollect_console_" + collectionId + "_" + displayName + ".log";
				TFACLogger.collectionlogger.debug("Sending delete for "+otherLogFileNameForTransfer);
				if(tfaForZipExt != null)
					TFACLogger.collectionlogger.debug("tfaForZip "+tfaForZipExt);
				
				RemoteUtil.doRemoteFileDelete(outToListener,myhostname,otherLogFileNameForTransfer,tfaForZipExt,sslsocket);
				// The last delete names the collection directory itself, with no parent directory.
				RemoteUtil.doRemoteFileDelete(outToListener,myhostname,tfaForZipExt,null,sslsocket);

				in.close();
				socketInputStream.close();
				outToListener.close();
			}catch (SSLException e) {
				TFACLogger.logger.error("SSLException in doTransfer while writing to Socket Stream : "+e.getMessage());
			}catch(IOException e){
				TFACLogger.logger.error("IOException in doTransfer while writing to Socket Stream : "+e.getMessage(),e);
			}
			
			
			// Closing here as well is harmless because closing a socket twice has no further
			// effect.
			if(!sslsocket.isClosed())
				sslsocket.close();
		} catch (IOException e) {
			TFACLogger.logger.error("IOException while closing Socket : " + e.getMessage(), e);
		}
	}

	/**
	 * Both paths are made canonical, so ".." and links are resolved before the check.
	 * Path.startsWith compares whole name elements, so "/repoX/f" is not inside "/repo", and a
	 * target equal to the repository itself is also rejected with an IOException.
	 */
	private static File repositoryFile(String repositoryDirectory, String subDirectory, String name) throws IOException {
		File base = new File(repositoryDirectory + File.separator).getCanonicalFile();
		String path = repositoryDirectory + File.separator + subDirectory + File.separator + name;
		File target = new File(path).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Path is outside the repository: " + path);
		}
		return target;
	}
	
}
