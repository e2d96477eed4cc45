/*
 * Polls the persistent Action store for entries in REQUESTED status and dispatches each one by its
 * action name. Long work runs on new threads and short work runs inline. Each pass of run reads
 * the REQUESTED actions in a short read-uncommitted transaction, closes it, handles the copied
 * list, then waits 2 seconds. stopThread() or an interrupt ends the loop. A fixed array of ten
 * slots limits diag-collection and on-demand scan threads, and getThreadSlot blocks when all slots
 * are busy. The static readers load XML catalogs and config files into Global maps and lists, and
 * run calls them in a fixed order for the readtfactldbutlschedule action.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.lang.TFAThread;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TFAUtil;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;
import oracle.tfa.common.HsJvmHeapDumper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs as one named thread. Its shared state is the ActionThreads slots, the wait counters and
 * this object's monitor. Every timed wait in the class is made on that monitor, so the notifyAll
 * in stopThread() cuts any pause short.
 */
public class ActionHandler extends Thread {
	
	/**
	 * Set by stopThread(), by an InterruptedException in run, by an invalid environment at start,
	 * or after a single pass in offline mode. run checks it before each pass, before each action
	 * and after the action loop.
	 */
	private boolean stopThread = false;
	/**
	 * Capacity of ActionThreads. It must be set before ActionThreads is built, and field
	 * declaration order guarantees that here.
	 */
	private Integer numthreads = 10;
	/**
	 * Slots for diag-collection and on-demand scan threads. A slot can be reused when it is null
	 * or its thread has TERMINATED. Inventory, zip transfer, remote monitor and real-time scanner
	 * threads are not stored here, so interruptAllThreads does not reach them.
	 */
	private Thread[] ActionThreads= new Thread[numthreads];
	/**
	 * Resolved once when the class loads. readCronConfig compares it with the master node, and the
	 * schedule action passes it to purgeCurrScore.
	 */
	static String myHostName = Properties.getHostName();
	/**
	 * Scratch value for the unreachablenode branch. It holds the counter just read from
	 * waitCountPerActionMap and then increased by 2.
	 */
	private Integer waitCounter;
	/**
	 * Keyed by the action's request time, so two unreachablenode actions with equal request times
	 * share one counter.
	 */
	private HashMap<Date, Integer> waitCountPerActionMap = new HashMap<Date, Integer>();
	
	/**
	 * Number of consecutive 5-second waits in getThreadSlot that found no free slot. It is reset
	 * to 0 only when a slot is found.
	 */
	private int blockCount = 0;
	/**
	 * A restart is requested once blockCount exceeds this value, that is after 601 fruitless
	 * 5-second waits, about 3005 seconds or roughly 50 minutes.
	 */
	private int maxBlockCount = 600;
	
	/**
	 * Installs the heap dumper hook on this thread, as is done for the worker threads started
	 * below, and names the thread so that logs and thread dumps identify it.
	 */
	public ActionHandler(){
		HsJvmHeapDumper.installDumper(this);
		this.setName("ActionHandler");
	}

	/**
	 * Synchronized so that notifyAll can wake any wait on this monitor in run, in the RT scanner
	 * stop loops or in getThreadSlot. Shutdown then does not have to sit out a 2 or 5 second
	 * pause. It then interrupts every live slot thread.
	 */
	public synchronized void stopThread(){
		this.stopThread=true;
		this.notifyAll();
		interruptAllThreads();
	}

	@Override
	public void run(){
		// Read-uncommitted lets the scan read records without waiting for locks that other
		// transactions hold on them.
		CursorConfig cc= new CursorConfig();
		cc.setReadUncommitted(true);
		// The primary index is fetched once and reused on every pass. Each pass opens its own
		// cursor on it.
		PrimaryIndex<ActionKey, Action> ActionIndex = DbManager.getInstance().getEntityStore()
		.getPrimaryIndex(ActionKey.class, Action.class);
		TFACLogger.logger.info("Thread Started");
		// With an invalid environment the while loop never runs, and the thread only logs its
		// completion.
		if (!DbManager.getInstance().isEnvironmentValid()) {
			stopThread = true;
		}
		EntityCursor<Action> actionCursor=null;
		Transaction txn=null;
		while(!stopThread){
			// A fresh transaction is used only for the read. It is committed as soon as the cursor
			// closes, so no cursor or transaction stays open while actions are handled.
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			actionCursor= ActionIndex.entities(txn,cc);
			List<Action> ActionList = new ArrayList<Action>();
			try {
				// Copies only non-null actions whose status is exactly "REQUESTED", compared
				// case-sensitively. Dispatch below compares without regard to case.
				for (Iterator <Action> ai = actionCursor.iterator(); ai.hasNext();) {
					Action ai1 = (Action) ai.next();
					
					if ( ai1 != null && ai1.getActionStatus() != null && ai1.getActionStatus().equals("REQUESTED")) {
						ActionList.add(ai1);
					}
				}
				// The cursor must be closed before the commit. Setting both references to null
				// tells the finally block that they are already released.
				actionCursor.close();
				actionCursor = null;
				txn.commit();
				txn = null;
				
			} catch(Exception excep) {
				// After a read error the pass goes on with whatever actions were collected before
				// the failure.
				TFACLogger.logger.error("Exception while reading Action entities in ActionHandler : "+ excep.getMessage(),excep);
			} finally {
				// Releases a cursor or transaction left open by an exception. The transaction is
				// aborted rather than committed because the read did not finish.
				if (actionCursor != null){
					actionCursor.close();
					actionCursor = null;
				}
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}

			TFACLogger.logger.debug("Total Actions in Requested Status : " + ActionList.size());
			// An InterruptedException from any wait below ends the handler. Any other exception
			// abandons the rest of the pass without the 2-second pause, so the next pass starts at
			// once.
			try {
				for (Action  action : ActionList) {
					// Checked between actions so that a stop request is not delayed by the rest of
					// the list.
					if (stopThread)
						break;
					
					// Case-insensitive check on the copied object. This field is not read again
					// from the store.
					if(action.getActionStatus().equalsIgnoreCase("REQUESTED")) {
						
						TFACLogger.logger.info("Action to process - " + action.getActionName());
						// Only this branch trims the name. The status is stored as RUNNING before
						// the worker starts, so the next poll will not dispatch this action again.
						if (action.getActionName().trim().equalsIgnoreCase("runinventory")) {
							try {
								action.setActionStatus("RUNNING");
								action.store();
								TFACLogger.logger.info("ActionClient : " + action.getActionRequestClient());
								TFACLogger.logger.info("ActionArgs :" + action.getActionRequestArgs());
								Runnable r1= new TFAInventoryManager(action);
								Thread t1 =new Thread(r1,"InventoryThread");
								HsJvmHeapDumper.installDumper(t1);
								t1.start();
								TFACLogger.logger.info("Started Thread for new Inventory Run");	
							} catch (Exception e) {
								TFACLogger.logger.error("Exception while processing runinventory : " + e.getMessage(), e);
								action.setActionFailed("Exception occurred");
								action.store();
							}
						}
						else if ( action.getActionName().equalsIgnoreCase("startrtscan") ) {
							// Start Real Time Scanning Thread
							if ( ! Global.kvBool.get("rtscan").booleanValue() ) {
								// With the rtscan flag off, the action is marked failed and
								// stored, and continue moves on to the next action in the list.
								TFACLogger.logger.info("Not starting rtscan since rtscan flag is turned OFF");
								action.setActionFailed("Real Time scan is disabled");
								action.store();
								continue;
							}
							TFACLogger.logger.debug(": Starting/Restarting the Real Time Scanner");
							// Stored as RUNNING before the possibly long stop wait, so later
							// passes skip this action while it is in progress.
							action.setActionStatus("RUNNING");
							action.store();
							
							// Snapshot of the scanner registered in Global. Both the stop and the
							// restart decisions below use this same reference.
							TFAScanningMainRT rtObjTemp = Global.getRtScanThread();
							// Stop thread and wait for it to terminate
							if ( Global.rtScanRunning && null != rtObjTemp && rtObjTemp.isAlive() ) {
								TFACLogger.logger.debug("Waiting for scanThread to stop by.... " + action.getActionRequestClient());
								// Asks the running scanner to stop, then polls up to 30 times with
								// 2-second waits, about 60 seconds in all. Attempts start at 1,
								// and the loop breaks once they reach 31 or the thread is no
								// longer alive.
								rtObjTemp.stopRTScanner();
								
								Integer attempts = 1;
								while(true) {
									if ( rtObjTemp==null || !rtObjTemp.isAlive() || attempts >= 31 ) 
										break;
									
									TFACLogger.logger.debug("Waiting for RT Scan Thread to Quit " + attempts + "times");
									synchronized(this) {
										// Waits on this monitor, so stopThread() wakes it early.
										// An interrupt throws out to the outer
										// InterruptedException handler.
										wait(2000);
									}
									++attempts;
								}
							}
        	
							// A new scanner starts only when no old one exists or the old one has
							// died. If the old thread outlived the 60-second wait, the action
							// fails and the old thread stays registered.
							if ( rtObjTemp==null || !rtObjTemp.isAlive()) {
								TFAScanningMainRT rtObj = new TFAScanningMainRT();
								rtObj.start();
								Global.setRtScanThread(rtObj);
								Global.setRtScanRunning(true);
								TFACLogger.logger.debug("Started/Restarted Thread for RT Scanner");						
								TFACLogger.logger.debug("Started/Restarted RT Scanner for .... " + action.getActionRequestClient());		
								action.setActionComplete();
								
							} else {
								action.setActionFailed("Unable to Stop RT Thread in a timely fashion");
								TFACLogger.logger.info("Failed to Start/Restart Thread for RT Scanner - Cannot stop Thread");
							}
							// One store covers both the complete and the failed outcome.
							action.store();
							
						} else if( action.getActionName().equalsIgnoreCase("unreachablenode")) {
							// This action is not stored as RUNNING before the node answers. Each
							// pass therefore finds it REQUESTED again, and the counter below
							// tracks how many passes it has waited.
							int unreachableNodeSup = 0;
							Date actionRequestTime = action.getActionRequestTime();
							// On the first visit the default -2 plus 2 gives 0, so the node is
							// probed at once, because 0 modulo any value is 0. Each later pass
							// adds 2, in step with the 2-second pause at the end of a pass.
							waitCounter = waitCountPerActionMap.getOrDefault(actionRequestTime, -2);
							waitCounter += 2;
							waitCountPerActionMap.put(actionRequestTime, waitCounter);
							String actionArgs = action.getActionRequestArgs();
							String unreachableNode = action.getActionRequestHost();
							TFACLogger.logger.debug("Action requested by  : "  + unreachableNode + " waitCounter : " + waitCounter + " actionRequestTime :" + actionRequestTime);
							// The node is probed only when the counter is a multiple of
							// unreachablenodeSleepTime. For example, with 30 the probes happen at
							// counter values 0, 30, 60 and so on, and other passes do nothing.
							if (waitCounter % Global.kvInt.get("unreachablenodeSleepTime") == 0) {
								// A null socket is treated as "node not up yet".
								// try-with-resources accepts a null resource and simply skips
								// closing it.
								SSLSocket sslSocket = SocketManager.getSecureSocketConnection(unreachableNode.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
								try (sslSocket) {
									// Validate connection with sslsocket and proceed
									if (sslSocket != null) {
										// Records that a connection was made in this pass, so the
										// timeout check below cannot fail the action on the same
										// visit.
										++unreachableNodeSup;
										String collectionId = "";
										// The collection id is the text after the last colon. For
										// example, args "x:y:c42" give "c42", and args with no
										// colon leave it empty.
										String[] tmp = actionArgs.split(":");
										if (tmp.length > 1)
											collectionId = tmp[tmp.length-1].trim();
										TFACLogger.logger.info(unreachableNode + " node is up and the remote request is " + actionArgs);
										TFACLogger.logger.info("Starting auto collection for collectionid :" + collectionId);
										action.setActionStatus("RUNNING");
										// Autoflush makes println send the arguments at once.
										// Closing the writer at the end of the block also closes
										// the socket's output stream.
										try (PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true)) {
											writer.println(actionArgs);
											Set<String> remoteHosts = new HashSet<String>();
											// The monitor thread gets a queue bounded at 1000
											// entries and a set holding only this node. It is not
											// stored in a slot.
											LinkedBlockingQueue<String> blockingQ = new LinkedBlockingQueue<String>(1000);
											remoteHosts.add(unreachableNode);
											Thread monitorThread = new Thread(new RemoteCollectionMonitor(collectionId, blockingQ, remoteHosts));
											monitorThread.start();
											action.setActionComplete();
											action.store();
										} catch (Exception e) {
											// The failure is only logged and nothing is stored, so
											// the stored status stays REQUESTED and the action is
											// visited again on later passes.
											TFACLogger.logger.info("Exception while executing diagcollect command for unreachable node: " + e.getMessage());
										}
									} else {
										TFACLogger.logger.debug(" Node not up yet , so waiting for " + Global.kvInt.get("unreachablenodeSleepTime") + " seconds more :  waitCount : " + waitCounter);
									}
								}
							}
							// The action fails only when the counter exceeds
							// unreachablenodeTimeOut and no connection was made in this pass. For
							// example, with a timeout of 600 the first failing visit is at counter
							// 602.
							if ( waitCounter > Global.kvInt.get("unreachablenodeTimeOut") && unreachableNodeSup == 0 ) {
								TFACLogger.logger.debug("Node did not come up within " + Global.kvInt.get("unreachablenodeTimeOut") + " seconds , hence exiting");
								action.setActionFailed("Unable to perform diagcollect for unreachable node");
								action.store();
							}


						} else if ( action.getActionName().equalsIgnoreCase("stoprtscan") ) {
							// Stop Real Time Scanning Thread
							TFACLogger.logger.debug("Stopping the Real Time Scanner");
							// Stored as RUNNING before waiting. The stop wait below uses the same
							// 30-by-2-second limit as the restart branch.
							action.setActionStatus("RUNNING");
							action.store();
							
							TFAScanningMainRT rtObjTemp = Global.getRtScanThread();
							// Unlike the restart branch, this does not first check whether the
							// thread is alive. A dead thread simply leaves the wait loop at once.
							if ( Global.rtScanRunning && null!=rtObjTemp ) {
								TFACLogger.logger.debug("Waiting for scanThread to stop....");	
								rtObjTemp.stopRTScanner();
								
								Integer attempts = 1;
								while(true) {
									if ( rtObjTemp==null || !rtObjTemp.isAlive() || attempts >= 31 ) 
										break;
									
									TFACLogger.logger.debug("Waiting for RT Scan Thread to Quit " + attempts + "times");
									synchronized(this) {
										wait(2000);
									}
									++attempts;
								}
							}
							// A null scanner counts as already stopped, so this action completes
							// even when no scanner was running.
							if ( rtObjTemp==null || !rtObjTemp.isAlive()) {
								Global.setRtScanRunning(false);
								Global.setRtScanThread(null);
								TFACLogger.logger.debug("Stopped Thread for RT Scanner");	
								TFACLogger.logger.debug("Stopped RT Scanner for ... " + action.getActionRequestClient());
								action.setActionComplete();
								
							} else {
								action.setActionFailed("Unable to Stop RT Thread in a timely fashion");
								TFACLogger.logger.info("Failed to Stop Thread for RT Scanner - Cannot stop Thread");
							}
							action.store();
							
						} else if ( action.getActionName().equalsIgnoreCase("donebuildingremotezip") ) {
							TFACLogger.logger.debug("Will collect remote zip now...");
							action.setActionStatus("RUNNING");
							action.store();
							
							// The zip transfer runs on an untracked thread. The action is left
							// RUNNING here, and its final status is not set in this method.
							Runnable r1= new DoZipTransfer(action);
							Thread t1 =new Thread(r1,"ZipTransferThread");
							HsJvmHeapDumper.installDumper(t1);
							t1.start();
							TFACLogger.logger.debug("Started Thread for new Zip Transfer Run");
						} else if (action.getActionName().equalsIgnoreCase("changerepositorysize") ||
								action.getActionName().equalsIgnoreCase("changerepositorydir") ) {
							// The arguments are expected as "<dir or CURRENT> <size>". For
							// example, "CURRENT 10240" keeps the repository's current directory
							// and changes only the size to 10240.
							String repArgs = action.getActionRequestArgs();
							TFACLogger.logger.debug("Arguments for change repository : " + repArgs);
							action.setActionStatus("RUNNING");
							action.store();

							String[] tmp = repArgs.split(" ");
							String repdir = tmp[0];
							if (tmp[0].equalsIgnoreCase("CURRENT"))
								repdir = RepositoryManager.getInstance().getDirectory();
							// Parsed as a decimal long. A bad value throws, and the outer handler
							// catches it.
							long size = new Long(tmp[1]);
							RepositoryManager.getInstance().changeRepository(repdir, size);
							action.setActionComplete();
							action.store();
						} else if (action.getActionName().equalsIgnoreCase("startdiagcollection")) {
							TFACLogger.logger.debug("Action to Process : startdiagcollection");
							
							String cmdArgs = action.getActionRequestArgs();
							// getThreadSlot may wait 5 seconds and return -1. In that case nothing
							// is stored, the action stays REQUESTED, and it is tried again on a
							// later pass.
							int thNum = getThreadSlot();
							
							TFACLogger.logger.debug("Return from getThread for new DiagCollection run " + thNum);
							if (thNum != -1) {
								try {
									action.setActionStatus("RUNNING");
									action.store();
									// The thread group name defaults to "dummy". Otherwise it is
									// the text after the last colon of the arguments; for example,
									// "...:col7" gives "col7". The same name keys
									// Global.collectThreads.
									String thName = "dummy";
									if(cmdArgs != null){
										String[] tmp = cmdArgs.split(":");
										if (tmp.length > 1) {
											thName = tmp[tmp.length-1].trim();
											TFACLogger.logger.debug("DiagCollectionThread Id: " + thName);
										}
									}
									ThreadGroup tgroup = new ThreadGroup(thName);
									DiagCollection diagCollect = new DiagCollection(action);
									Runnable r1= diagCollect;
									TFAThread t1 =new TFAThread(tgroup, r1,"Collection_"+thName);
									HsJvmHeapDumper.installDumper(t1);
									t1.start();
									// The slot is filled after start(), so getThreadSlot treats it
									// as busy until the collection thread terminates.
									ActionThreads[thNum]=t1;
									// An existing entry for this name keeps its other keys and
									// only gains or replaces "Collection". A new name gets a fresh
									// map.
									if(Global.collectThreads.containsKey(thName))
									{
										Map<String, Object> Cthread = Global.collectThreads.get(thName);
										Cthread.put("Collection", diagCollect);
										Global.collectThreads.put(thName, (HashMap<String, Object>)Cthread); 
									}
									else
									{
										Map<String, Object> Cthread = new HashMap<String, Object>();
										Cthread.put("Collection", diagCollect);
										Global.collectThreads.put(thName, (HashMap<String, Object>)Cthread); 
									}
									TFACLogger.logger.debug("Started Thread for new DiagCollection Run");	
								} catch (Exception e) {
									// The stack trace goes to standard error, not the logger. The
									// action is stored as failed.
									e.printStackTrace();
									action.setActionFailed("Exception occurred");
									action.store();
								}
							}																

						} else if(action.getActionName().equalsIgnoreCase("runodscan")) {
							// Start RunOD Scan
							if ( !Global.isOdScanOn() ) {
								// An on-demand scan is refused while on-demand scanning is off or
								// a real-time scan is running, so this branch never starts one
								// alongside the real-time scanner.
								action.setActionFailed("On Demand scan is disabled");
								action.store();
							} else if ( Global.isRtScanRunning() ) {
								action.setActionFailed("Real Time scan is running");
								action.store();    		
							} else {
								TFACLogger.logger.debug("Action to Process : OD Scan");
								// Uses the same slot scheme as diag collection. With no free slot
								// the action stays REQUESTED and is retried later.
								int thNum = getThreadSlot();

								TFACLogger.logger.debug("Return from getThread for new Run OD Scan " + thNum);
								if (thNum != -1) {
									try {
										action.setActionStatus("RUNNING");
										action.store();
										Runnable r1= new TFAScanningMainOD(action);
										Thread t1 =new Thread(r1,"ODscannerThr");
										HsJvmHeapDumper.installDumper(t1);
										t1.start();
										ActionThreads[thNum]=t1;
										TFACLogger.logger.debug("Started Thread for OD Scanner");	
									} catch (Exception e) {
										e.printStackTrace();
										action.setActionFailed("Exception occurred");
										action.store();
									}
								}																                                	

							}
						} else if (action.getActionName().equalsIgnoreCase("readtfactldbutlschedule")) {
							// break leaves the action loop. The stop check after the loop then
							// ends the thread.
							if (stopThread) // Stop requested; skip reading the catalog files.
								break;
							// These lists are replaced with new empty ones before reloading. Maps
							// filled below are only written key by key, so keys loaded earlier
							// stay in them.
							Global.dbUtlProfileOrderList = new ArrayList<String>();
							Global.tfaDbUtlDataTypesList = new ArrayList<String>();
							Global.tfaDbUtlScoreDataTypesList = new ArrayList<String>();
							Global.dbUtlResourcesList = new ArrayList<String>();
							// Stored schedules are removed before the catalog is re-added. The
							// null checks below then give entries without dates a default last run
							// and last purge.
							TFADbUtlScheduleManager.deleteAllTFADbUtlSchedule();
							try {
								// The catalogs below are read in a fixed order. Any failure marks
								// the action failed, and continue skips the remaining catalogs.
								File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlschedule.xml");
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// Configure for security
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder db = dbf.newDocumentBuilder();
								Document dom = db.parse(catalogFile);
								dom.getDocumentElement().normalize();
								NodeList mnList = dom.getElementsByTagName("schedule");
								for(int ix=0; ix<mnList.getLength(); ix++) {
									Node nNode = mnList.item(ix);
									if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
										Element element = (Element) nNode;

										String type = element.getAttribute("type"); 
										String categoryid = element.getAttribute("categoryid"); 
										String commandid = element.getAttribute("commandid"); 
										String timecategory = element.getAttribute("timecategory");
										String purgetimecategory = element.getAttribute("purgetimecategory");
										// Keyed as "categoryid:commandid", for example "c1:p1".
										// readProfiles later follows this key to the profile's
										// time category and purge time category.
										Global.dbUtlProfTimeCatHash.put(categoryid+":"+commandid, timecategory);
										Global.dbUtlProfPurgeTimeCatHash.put(categoryid+":"+commandid, purgetimecategory);
										// load here list of all profiles
										Global.dbUtlProfileOrderList.add(commandid);	

										// The schedule is fetched right after being added, and the
										// code below assumes the lookup returns it.
										TFADbUtlScheduleManager.addTFADbUtlSchedule(element);
										TFADbUtlSchedule sched = TFADbUtlScheduleManager.getSchedule(type, categoryid, commandid);
										Date dateVal = sched.getLastRun();
										Date dateVal2 = sched.getLastPurge();
										// A missing last run is set to exactly one year before the
										// current time and stored with the schedule's time
										// categories.
										if ( dateVal == null ) {
											Calendar cal = Calendar.getInstance();
											Date now = new Date();
											cal.setTime(now);
											cal.add(Calendar.YEAR, -1); // Set value to 1 year in the past
											dateVal = cal.getTime();
											TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(type, categoryid, commandid, timecategory, purgetimecategory, dateVal);	
											TFACLogger.isalogger.debug("ActionHandler calling : TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory()");
										}

										// A missing last purge is set to the current time, so
										// purge timing counts from this load.
										if ( dateVal2 == null ) {
											dateVal2 = new Date();
											TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory(type, categoryid, commandid, timecategory, purgetimecategory, dateVal2);	
											TFACLogger.isalogger.debug("ActionHandler calling TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory().");
										}
										// The trailing argument 3 is passed through to this
										// logger's debug method as given.
										TFACLogger.isalogger.debug("ActionHandler schedule population. type:" + type + " categoryId:" + categoryid + " commandId:" + commandid + " timeCategory:" + timecategory + " purgeTimeCategory:" + purgetimecategory, 3);
										TFACLogger.isalogger.debug("ActionHandler schedule population. lastRun:" + dateVal + " lastPurge:" + dateVal2) ;
									}
								}
								TFACLogger.isalogger.debug("ActionHandler Global.dbUtlProfileOrderList contents: ");
								for (String profileOrderItem : Global.dbUtlProfileOrderList) {
									TFACLogger.isalogger.debug("ActionHandler profileOrderItem -> " + profileOrderItem);
								}
							}catch(Exception ex) {
								TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading tfactldbutlschedule catalog.");
								action.setActionFailed("Error when reading catalog");
								action.store();
								// Stops handling this action. Later catalogs are not loaded, and
								// the action stays failed.
								continue;	
							}

							// load datatypes catalog
							try {
								// Each datatype's element children become "name:attribmappings"
								// strings. For example, a child with name "x" and attribmappings
								// "m" yields "x:m".
								File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutldatatypes.xml");
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// Configure for security
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder db = dbf.newDocumentBuilder();
								Document dom = db.parse(catalogFile);
								dom.getDocumentElement().normalize();
								NodeList mnList = dom.getElementsByTagName("datatype");
								// getElementsByTagName returns only elements, so the type check
								// below always passes and curDataType always names the current
								// datatype.
								String curDataType = null;
								for(int ix=0; ix<mnList.getLength(); ix++) {
									Node nNode = mnList.item(ix);
									NodeList childList = nNode.getChildNodes();
									if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
										String textContent = null, nameAttr = null;;
										Element element = (Element) nNode;
										nameAttr = element.getAttribute("name"); 
										curDataType = nameAttr;
										Global.tfaDbUtlDataTypesList.add(nameAttr);	
									}
									List<String> depList = new ArrayList<String>();

									for(int iy=0; iy<childList.getLength(); iy++) {
										Node cnNode = childList.item(iy);
										if (cnNode.getNodeType() == Node.ELEMENT_NODE)  {		
											Element cElement = (Element) cnNode;
											String textContent = null;
											String nameAttr = cElement.getAttribute("name"); 
											String attribMappings = cElement.getAttribute("attribmappings"); 
											depList.add(nameAttr + ":" + attribMappings);	
										}	
									}	
									// A dependency entry is written only when the datatype has at
									// least one child element.
									if ( depList.size() > 0 ) {
										Global.dbUtlDataTypeDependencies.put(curDataType, depList );
										TFACLogger.isalogger.debug("ActionHandler Global.dbUtlDataTypeDependencies.put, datatype+dependencies : " + curDataType + ":" + depList );
									}
								}	
							}catch(Exception ex) {
								TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading tfactldbutldatatypes catalog.");
								action.setActionFailed("Error when reading catalog");
								action.store();
								continue;	
							}

							// load crs datatypes catalog
							try {
								// Parsed the same way as the datatypes catalog, but from
								// crsdatatype elements into the CRS-specific globals.
								File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlcrsdatatypes.xml");
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// Configure for security
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder db = dbf.newDocumentBuilder();
								Document dom = db.parse(catalogFile);
								dom.getDocumentElement().normalize();
								NodeList mnList = dom.getElementsByTagName("crsdatatype");
								String curDataType = null;
								for(int ix=0; ix<mnList.getLength(); ix++) {
									Node nNode = mnList.item(ix);
									NodeList childList = nNode.getChildNodes();
									if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
										String textContent = null, nameAttr = null;;
										Element element = (Element) nNode;
										nameAttr = element.getAttribute("name"); 
										curDataType = nameAttr;
										Global.tfaDbUtlCrsDataTypesList.add(nameAttr);	
									}
									List<String> depList = new ArrayList<String>();

									for(int iy=0; iy<childList.getLength(); iy++) {
										Node cnNode = childList.item(iy);
										if (cnNode.getNodeType() == Node.ELEMENT_NODE)  {		
											Element cElement = (Element) cnNode;
											String textContent = null;
											String nameAttr = cElement.getAttribute("name"); 
											String attribMappings = cElement.getAttribute("attribmappings"); 
											depList.add(nameAttr + ":" + attribMappings);	
										}	
									}	
									if ( depList.size() > 0 ) {
										Global.dbUtlCrsDataTypeDependencies.put(curDataType, depList );
										TFACLogger.isalogger.debug("ActionHandler Global.dbUtlCrsDataTypeDependencies.put, datatype+dependencies : " + curDataType + ":" + depList );
									}
								}	
							}catch(Exception ex) {
								TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading tfactldbutlcrsdatatypes catalog.");
								action.setActionFailed("Error when reading catalog");
								action.store();
								continue;	
							}

							// load scr datatypes catalog
							try {
								// Only the datatype names are collected from this catalog. Child
								// elements are ignored.
								File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlscrdatatypes.xml");
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// Configure for security
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder db = dbf.newDocumentBuilder();
								Document dom = db.parse(catalogFile);
								dom.getDocumentElement().normalize();
								NodeList mnList = dom.getElementsByTagName("datatype");
								String curDataType = null;
								for(int ix=0; ix<mnList.getLength(); ix++) {
									Node nNode = mnList.item(ix);
									if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
										String textContent = null, nameAttr = null;;
										Element element = (Element) nNode;
										nameAttr = element.getAttribute("name"); 
										Global.tfaDbUtlScoreDataTypesList.add(nameAttr);	
									}
								}	
							}catch(Exception ex) {
								TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading tfactldbutlscrdatatypes catalog.");
								action.setActionFailed("Error when reading catalog");
								action.store();
								continue;	
							}

							// load incident types catalog
							try {
								// Each incident type is keyed "component:error". A severity that
								// is not an integer throws and fails the whole catalog.
								File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlinctypes.xml");
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// Configure for security
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder db = dbf.newDocumentBuilder();
								Document dom = db.parse(catalogFile);
								dom.getDocumentElement().normalize();
								NodeList mnList = dom.getElementsByTagName("incident_type");
								String icompv=null, iemsgv=null, itypev=null;
								Integer ilevv=null;
								for(int ix=0; ix<mnList.getLength(); ix++) {
									Node nNode = mnList.item(ix);
									if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
										Element element = (Element) nNode;
										icompv = element.getAttribute("component");
										iemsgv = element.getAttribute("error");
										itypev = element.getAttribute("type");
										String ilevs = element.getAttribute("severity");
										ilevv = new Integer(ilevs);
										Global.dbUtlIncidentTypeList.put(icompv+":"+iemsgv,new TFADbUtlIncidentTypeList<>(icompv,iemsgv,itypev,ilevv));
									}
								}	
							}catch(Exception ex) {
								TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading incidenttypes catalog.");
								action.setActionFailed("Error when reading catalog");
								action.store();
								continue;	
							}	


							// load time categories catalog
							try {
								// Frequencies are converted to whole seconds by unit. For example,
								// 1.5 hour gives 5400, 0.5 min gives 30 and 2 day gives 172800. An
								// unrecognised unit is taken as seconds.
								File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlschedlist.xml");
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// Configure for security
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder db = dbf.newDocumentBuilder();
								Document dom = db.parse(catalogFile);
								dom.getDocumentElement().normalize();
								NodeList mnList = dom.getElementsByTagName("timecategory");
								String nameAttr=null, freqUnitsAttr=null;
								Double frequencyAttr=null;
								Integer frequencyInSeconds = null;
								for(int ix=0; ix<mnList.getLength(); ix++) {
									Node nNode = mnList.item(ix);
									if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
										Element element = (Element) nNode;
										nameAttr = element.getAttribute("name");
										String frequencyS = element.getAttribute("frequency");
										frequencyAttr = new Double(frequencyS);
										freqUnitsAttr = element.getAttribute("frequnits");
										if (freqUnitsAttr.equalsIgnoreCase("min")) 
											frequencyInSeconds = new Integer((int) Math.round(frequencyAttr.doubleValue() * 60));
										else if (freqUnitsAttr.equalsIgnoreCase("hour")) 
											frequencyInSeconds = new Integer((int) Math.round(frequencyAttr.doubleValue() * 3600));
										else if (freqUnitsAttr.equalsIgnoreCase("day")) 
											frequencyInSeconds = new Integer((int) Math.round(frequencyAttr.doubleValue() * 3600*24));
										else
											frequencyInSeconds = new Integer((int) Math.round(frequencyAttr.doubleValue()));
										// Keyed by the time category name. This is the value that
										// the schedule catalog's timecategory and
										// purgetimecategory attributes refer to.
										Global.dbUtlSchedList.put(nameAttr, new TFADbUtlTimeList<Double, String, Integer>(frequencyAttr, freqUnitsAttr, frequencyInSeconds));
									}
								}	
							}catch(Exception ex) {
								TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading timecategories catalog.");
								action.setActionFailed("Error when reading catalog");
								action.store();
								continue;	
							}	

							// load crs attrib mappings
							try {
								// For each datatype, the type attribute goes to
								// dbUtlDataTypeQryHash and the children's src-to-dst pairs form
								// its mapping.
								File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlattribmaps.xml");
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// Configure for security
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder db = dbf.newDocumentBuilder();
								Document dom = db.parse(catalogFile);
								dom.getDocumentElement().normalize();
								NodeList mnList = dom.getElementsByTagName("datatype");
								String curDataType = null;
								HashMap<String, String> attribsMapHash = null;
								for(int ix=0; ix<mnList.getLength(); ix++) {
									Node nNode = mnList.item(ix);
									NodeList childList = nNode.getChildNodes();
									if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
										String textContent = null, nameAttr = null;;
										Element element = (Element) nNode;
										curDataType = element.getAttribute("name"); 
										String typeAttr = element.getAttribute("type"); 
										Global.dbUtlDataTypeQryHash.put(curDataType, typeAttr);
									}
									attribsMapHash =  new HashMap<String, String>();
									for(int iy=0; iy<childList.getLength(); iy++) {
										Node cnNode = childList.item(iy);
										if (cnNode.getNodeType() == Node.ELEMENT_NODE)  {		
											Element cElement = (Element) cnNode;
											String textContent = null;
											String srcValue = cElement.getAttribute("src");
											String dstValue = cElement.getAttribute("dst");
											attribsMapHash.put(srcValue, dstValue);
										}	

									}	

									// Unlike dependency lists, the mapping is stored even when it
									// is empty.
									Global.dbUtlAttribsMapHash.put(curDataType, attribsMapHash);
									TFACLogger.isalogger.debug("ActionHandler Global.bUtlAttribsMapHash.put, datatype+keys : " + curDataType + ":" + attribsMapHash.entrySet() );
								}
							}catch(Exception ex) {
								TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading Crs Attribute Mappings catalog.");
								action.setActionFailed("Error when reading catalog");
								action.store();
								continue;	
							}	

							// load cache keys
							try {
								// Each datatype's list of child names is stored as its cache keys,
								// including an empty list when it has no children.
								File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlcachekeys.xml");
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// Configure for security
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder db = dbf.newDocumentBuilder();
								Document dom = db.parse(catalogFile);
								dom.getDocumentElement().normalize();
								NodeList mnList = dom.getElementsByTagName("datatype");
								String curDataType = null;
								for(int ix=0; ix<mnList.getLength(); ix++) {
									Node nNode = mnList.item(ix);
									NodeList childList = nNode.getChildNodes();
									if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
										String textContent = null, nameAttr = null;;
										Element element = (Element) nNode;
										curDataType = element.getAttribute("name"); 
									}
									List<String> keysList = new ArrayList<String>();

									for(int iy=0; iy<childList.getLength(); iy++) {
										Node cnNode = childList.item(iy);
										if (cnNode.getNodeType() == Node.ELEMENT_NODE)  {		
											Element cElement = (Element) cnNode;
											String textContent = null;
											String nameAttr = cElement.getAttribute("name"); 
											keysList.add(nameAttr);

										}	

									}	

									Global.dbUtlCacheKeys.put(curDataType, keysList );
									TFACLogger.isalogger.debug("ActionHandler Global.dbUtlCacheKeys.put, datatype+keys : " + curDataType + ":" + keysList, 3);
								}
							}catch(Exception ex) {
								TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading cachekeys catalog.");
								action.setActionFailed("Error when reading catalog");
								action.store();
								continue;	
							}

							// load profiles catalog
							if (readProfiles(action, null, null).equalsIgnoreCase("false")) {
								// readProfiles stores the failure itself. It must run after the
								// schedule and time category catalogs, because each profile member
								// looks up its schedule through them.
								continue;
							}

							// load resources catalog
							try {
								// The command ids of resources are appended to dbUtlResourcesList,
								// which was emptied at the start of this action.
								File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlresources.xml");
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								// Configure for security
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder db = dbf.newDocumentBuilder();
								Document dom = db.parse(catalogFile);
								dom.getDocumentElement().normalize();
								NodeList mnList = dom.getElementsByTagName("resource");
								for(int ix=0; ix<mnList.getLength(); ix++) {
									Node nNode = mnList.item(ix);
									if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
										Element element = (Element) nNode;
										String cmdId = element.getAttribute("commandid");
										Global.dbUtlResourcesList.add(cmdId);	
									}
								}	
							}catch(Exception ex) {
								TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading resources catalog.");
								action.setActionFailed("Error when reading catalog");
								action.store();
								continue;	
							}
							// Both readers store the failure on the action themselves. The action
							// is completed only when both succeed.
							if ( !readCronConfig(action) ) {
								continue;
							}
							if ( readAtpEnvRoles(action) != true ) {
								continue;
							}
							// Completed only after every catalog has loaded. The current scores
							// for this host are then purged.
							action.setActionComplete();
							action.store();
							TFADbUtlHelper.purgeCurrScore(myHostName);
						} else {
							TFACLogger.logger.info("No matching Action name");
							action.setActionFailed("Unknown action");
							action.store();
						}
					}
				} // for loop of Action list
				// Reached after the action loop finishes or breaks. A stop request ends the thread
				// before the pause.
				if (stopThread) {
					TFACLogger.logger.info("Shutting down Action Handler Thread");
					break;
				}
				synchronized(this)
				{
					// Waits on this monitor, so stopThread() can end the pause early through
					// notifyAll.
					wait(2000); //TO avoid quick reading of DB if no action is present
				}
			} catch(InterruptedException iex){
				TFACLogger.logger.info("This Thread was Interrupted due to InterruptedException");
				stopThread = true;
				interruptAllThreads();
			}
			catch ( Exception ex) {
				TFACLogger.isalogger.error("Exception in ActionHandler Thread");
				ex.printStackTrace();
			}
			// Offline mode allows exactly one pass of the loop.
			if (Global.offlineMode) {
				stopThread = true;
				TFACLogger.logger.debug("Offline mode should only run one action.");
			}
		}
		TFACLogger.alertlogger.info("Thread Completed");
	}

	/**
	 * Rebuilds Global.atpEnvRolesList from an optional internal catalog. A missing or unreadable
	 * file is not an error. When parsing succeeds the list ends with at least one row, a
	 * {"default","",""} row if nothing else was added. It returns false only when an exception
	 * occurs, and it then stores the failure on the action if one is given.
	 */
	public static boolean readAtpEnvRoles(Action action) {
		Global.atpEnvRolesList.clear();
		try {
			File catalogFile = new File(Properties.internalDir + File.separator + "tfactldbutlatpenvrole.xml");
			if ( catalogFile.exists() && catalogFile.isFile() && Files.isReadable(catalogFile.toPath()) ) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Configure for security
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document dom = db.parse(catalogFile);
				dom.getDocumentElement().normalize();
				NodeList mnList = dom.getElementsByTagName("atpenvrole");
				String name=null, projectid=null, fleetid=null;
				for(int ix=0; ix<mnList.getLength(); ix++) {
					Node nNode = mnList.item(ix);
					if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
						Element element = (Element) nNode;
						name = element.getAttribute("name");
						projectid = element.getAttribute("projectid");
						fleetid = element.getAttribute("fleetid");
						// DOM getAttribute returns an empty string for a missing attribute, so the
						// length checks are what skip rows lacking any of the three values.
						if ( name != null && name.length() > 0 &&  projectid != null && projectid.length() > 0 && fleetid != null && fleetid.length() > 0 ) {
							try {
								name = Security.validate(name,ValidateType.STRINGWITHCOMMONCHARS);
								projectid = Security.validate(projectid,ValidateType.STRINGWITHCOMMONCHARS);
								fleetid = Security.validate(fleetid,ValidateType.STRINGWITHCOMMONCHARS);		
								String[] atpEnvRole = {name, projectid, fleetid} ;
								Global.atpEnvRolesList.add(atpEnvRole);
								TFACLogger.isalogger.info("tfa atpEnvRolesList name = (" + name + "), projectid = (" + projectid +"), fleetid = (" + fleetid + ")");
							} catch (TFAValidationException e) {
								// A row that fails validation is replaced by the fixed fallback
								// row. Several failing rows add that row several times.
								TFACLogger.isalogger.error("Failed to validate atpenvrole entry : (" + name + "," + projectid + "," + fleetid + ". Setting default values");
								String[] atpEnvRole = {"atpd","AutonomousDatabaseDedicated","ATPD"} ;
								Global.atpEnvRolesList.add(atpEnvRole);
							}
						}
					}	
				}
			}
			if ( Global.atpEnvRolesList != null && Global.atpEnvRolesList.size() == 0 ) {
				String[] atpEnvRole = {"default","",""} ;
				Global.atpEnvRolesList.add(atpEnvRole);
			}
		} catch (Exception ex) {
			TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading tfactldbutlatpenvrole.xml catalog.");
			if (action != null ) {
				action.setActionFailed("Error when reading catalog");
				action.store();	
			}
			return false;
		}
		return true;
	}


	/**
	 * Rebuilds Global.cronList. Catalog rows are added as {id, expr, "null", command}. An
	 * AUTOUPGRADE entry follows when the upgrade settings allow it, then orachk or exachk autorun
	 * entries on the master node. It returns false only if the cron catalog fails, and in that
	 * case no other entries are added.
	 */
	public static boolean readCronConfig(Action action) {
		Global.cronList.clear();
		try {
			File catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlcron.xml");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Configure for security
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(catalogFile);
			dom.getDocumentElement().normalize();
			NodeList mnList = dom.getElementsByTagName("cron");
			String idAttr=null, exprAttr=null;
			String commandAttr=null;
			for(int ix=0; ix<mnList.getLength(); ix++) {
				Node nNode = mnList.item(ix);
				if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
					Element element = (Element) nNode;
					idAttr = element.getAttribute("id");
					exprAttr = element.getAttribute("expr");
					commandAttr = element.getAttribute("command");
					// Rows with an empty id, expr or command are skipped. The third slot holds the
					// literal string "null".
					if ( idAttr != null && idAttr.length() > 0 &&  exprAttr != null && exprAttr.length() > 0 && commandAttr != null && commandAttr.length() > 0 ) {
						String[] cronEntry = {idAttr, exprAttr, "null", commandAttr} ;
						Global.cronList.add(cronEntry);
						TFACLogger.isalogger.info("tfa cron id = (" + idAttr + "), expr = (" + exprAttr +"), command = (" + commandAttr + ")");
					}
				}	
			}
		} catch (Exception ex) {
			TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading tfactldbutlcron catalog.");
			if (action != null ) {
				action.setActionFailed("Error when reading catalog");
				action.store();	
			}
			return false;
		}
		
		// The bin directory path, ending with a separator. The commands below are built by
		// appending to it.
		String tfactlCmd = Properties.getAHFHome() + File.separator + "bin" + File.separator;
		String autoUpgCmd = tfactlCmd + "ahfctl upgrade -nomos";
		String ahfPropsFile = Properties.commonDataDir + File.separator + "config" + File.separator + "user_root" + File.separator + "ahf.properties";
		String orachkSchedCmd;
		String autoUpgrade, swStage, freqOfUpgStr;
		autoUpgrade = swStage = freqOfUpgStr = null;
		boolean min_based =true;
		int freqOfUpg = 0;
		// Retrieve information about auto upgrade
	    if (Files.exists(Paths.get(ahfPropsFile))) {
            autoUpgrade = Utilities.getpropertyValue("autoupgrade", ahfPropsFile);
            swStage = Utilities.getpropertyValue("autoupgrade.swstage", ahfPropsFile);
            freqOfUpgStr = Utilities.getpropertyValue("autoupgrade.tfrequency", ahfPropsFile);
            // The minute-based tfrequency key takes priority. Only when it is absent is the
            // day-based frequency key read. If tfrequency is present but empty, the mode stays
            // minute-based with frequency 0, so no entry is added.
            if (freqOfUpgStr == null ) {
            	freqOfUpgStr = Utilities.getpropertyValue("autoupgrade.frequency", ahfPropsFile);
            	min_based = false;
            }
            // An unparsable frequency becomes 0, which the range check below rejects.
            try {
            	if (freqOfUpgStr != null && freqOfUpgStr.length() > 0)
            		freqOfUpg = Integer.parseInt(freqOfUpgStr);
            } catch (NumberFormatException nfe) {
            	freqOfUpg = 0;
            }
	    }
	    if (autoUpgrade != null && autoUpgrade.equalsIgnoreCase("on") &&
	    		swStage != null && swStage.length() > 0 && Files.exists(Paths.get(swStage)) &&
	    		(min_based == false && freqOfUpg > 0 && freqOfUpg < 31 ||
	    		 min_based == true && freqOfUpg > 0 && freqOfUpg < 121) ) {
	    	String id = null;
	    	String expr = null;
	    	String cmdArgs= "";
	    	
	    	id = "AUTOUPGRADE";
	    	if (min_based)
	    		expr = "*/" + freqOfUpg + " * * * *";
	    	else
	    		expr = "0 3 */" + freqOfUpg + " * *";

	    	String[] cronEntry = {id, expr, "null", autoUpgCmd} ;
	    	Global.cronList.add(cronEntry);
			TFACLogger.isalogger.info("tfa cron id = (" + id + "), expr = (" + expr +"), command = (" + autoUpgCmd + ")");
			TFACLogger.isalogger.info("AUTOUPGRADE" + " autoUpgrade " + autoUpgrade + " swStage " + swStage + " frequency " + freqOfUpg + " autoUpgCmd " + autoUpgCmd);
	    }
		// A null master node counts as this host, so a host that knows of no master still adds
		// autorun entries.
		if ( Global.master_node == null || Global.master_node.equalsIgnoreCase(myHostName)) {	   
		    // Retrieve information about orachk autorun and it's cron entries
		    String orachkFileStr = null;
		    String orachkOrdsFileStr = null;
		    List<String> files = new ArrayList<String>();
		    String orachkFile = null;
		    String ordsDir = Properties.dataDir + File.separator + "rest" + File.separator + "ords" + File.separator;
		    String json = null;
		    String confDir = Properties.commonDataDir + File.separator + "config" + File.separator;
		    // Chooses the orachk or exachk command and the matching store file names.
		    if (!Properties.isExadata()) {
		    	orachkSchedCmd = tfactlCmd + "orachk";
		    	orachkFileStr = confDir + "orachk.daemon.store";
		    	orachkOrdsFileStr = ordsDir + "orachk.daemon.store";	  
		    } else {
		    	orachkSchedCmd = tfactlCmd + "exachk";
		    	orachkFileStr = confDir + "exachk.daemon.store";
		    	orachkOrdsFileStr = ordsDir + "exachk.daemon.store";
		    }
		    if (new File(orachkFileStr).exists())
		    	files.add(orachkFileStr);
		    if (new File(orachkOrdsFileStr).exists())
		    	files.add(orachkOrdsFileStr);	

		    // Reads the config store first, then the ords store. Each file that exists may add
		    // entries, so the same id can appear twice.
		    for (String f : files) {
		    	orachkFile = f;
		    	json = JSONUtil.jsonFileToString(orachkFile);
		    	TFACLogger.isalogger.debug("orachk processing storeFile " + orachkFile);
		    	if (json != null && json.length() > 0) {
		    		TFACLogger.isalogger.debug("orachk json data : " + json);
		    		if (JSONUtil.isJSONValid(json)) {
		    			TFACLogger.isalogger.debug("orachk json file is valid");
		    			HashMap<String, String> hm = null;
		    			hm = JSONUtil.getJSONFields(json);
		    			TFACLogger.isalogger.debug("orachk json file entries : " + hm.entrySet());
		    			for (String key : hm.keySet()) {
		    				// Only keys that start with AUTORUN_ID_, in any letter case, are
		    				// treated as autorun schedules.
		    				Pattern pattern = Pattern.compile("^AUTORUN_ID_", Pattern.CASE_INSENSITIVE);
		    				Matcher matcher = pattern.matcher(key);
		    				if( matcher.find() ) {
		    					String val = hm.get(key);
		    					TFACLogger.isalogger.debug("orachk key = " + key + ", val = " + val);

		    					String id = "";
		    					String expr = "";
		    					String cmdArgs= "-showpass -silentforce";
		    					String cmdStr = null;

		    					// check for this format first
		    					pattern = Pattern.compile("(.*?)\\s*:\\s*(.*?)\\s*(-.*?)\\s*:(.*)");
		    					// First format, "id:expr -args:rest". For example, "nightly:0 2 *
		    					// * * -profile sysadmin:t" gives id "nightly", expr "0 2 * * *"
		    					// and args "-profile sysadmin".
		    					matcher = pattern.matcher(val);
		    					if( matcher.find() ) {
		    						id = matcher.group(1);
		    						expr = matcher.group(2);
		    						cmdArgs = matcher.group(3);

		    						// If none of -usediscovery, -silentforce, -s or -S is present,
		    						// -silentforce is appended. The earlier example would become
		    						// "<bin>orachk -profile sysadmin -silentforce -autorun_id
		    						// nightly".
		    						pattern = Pattern.compile("(-usediscovery)|(-silentforce)|(-s(\\s*$|\\s+.*))|(-S(\\s*$|\\s+.*))");
		    						matcher = pattern.matcher(cmdArgs);
		    						if ( ! matcher.find() )
		    							cmdArgs = cmdArgs + " -silentforce";
		    						cmdStr= orachkSchedCmd + " " + cmdArgs + " -autorun_id " + id;

		    						String[] cronEntry = {id, expr, cmdArgs, cmdStr} ;
		    						Global.cronList.add(cronEntry);
		    						TFACLogger.isalogger.info("storeFile="+orachkFile+", orachk cronName = (" + id + "), cronVal = (" + expr +"), cronArgs = (" + cmdArgs + "), orachkSchedCmd = (" + orachkSchedCmd + ")");
		    					} else {
		    						// check for this other format
		    						pattern = Pattern.compile("(.*?)\\s*:\\s*(.*?)\\s*:(.*)");
		    						// Second format, "id:expr:rest", used when no dash-prefixed
		    						// arguments are found. It uses the default arguments
		    						// "-showpass -silentforce".
		    						matcher = pattern.matcher(val);
		    						if( matcher.find() ) {
		    							id = matcher.group(1);
		    							expr = matcher.group(2);
		    							cmdStr = orachkSchedCmd + " " + cmdArgs + " -autorun_id " + id;

		    							String[] cronEntry = {id, expr, cmdArgs, cmdStr} ;
		    							Global.cronList.add(cronEntry);
		    							TFACLogger.isalogger.info("storeFile="+orachkFile+", orachk cronName = (" + id + "), cronVal = (" + expr +"), cronArgs = (" + cmdArgs + "), orachkSchedCmd = (" + orachkSchedCmd + ")");
		    						}
		    					}
		    				}		    		
		    			}
		    		}
		    	}
		    }
		} else {
			// Non-master hosts keep only the catalog and AUTOUPGRADE entries.
			TFACLogger.isalogger.info("Not Running Orachk commands as it is not a Master Node");
		}
		return true;
	}

	/**
	 * Loads the profile catalog chosen for the environment into the profile globals. It can toggle
	 * the enabled attribute of one member and writes the catalog back after every successful read.
	 * It returns "false" on any exception, storing the failure when an action is given. It returns
	 * "nochanges" when a toggle was asked for but nothing changed, and "true" otherwise.
	 */
	public static String readProfiles(Action action, String profileName, String profileMode) {
		boolean modifyProfile = false;
		boolean modifyChanged = false;
		String profileModeValue = "";
		String profileEnabled = "true";
		// A toggle is applied only with a non-empty profile name and a mode of enable or disable,
		// in any case. Any other mode just reloads the catalog.
		if ( profileName != null && profileName.length() > 0 &&
				profileMode != null && (profileMode.equalsIgnoreCase("enable") ||
						profileMode.equalsIgnoreCase("disable"))) {
			modifyProfile = true;
			if (profileMode.equalsIgnoreCase("enable")) {
				profileModeValue = "true";
			} else {
				profileModeValue = "false";
			}
			TFACLogger.isalogger.debug("ActionHandler readProfiles profileName : " + profileName + ", profileMode : " + profileMode + ", profileModeMap : " + profileModeValue);		
		}
		
		String envType = "nonatp";
		try {
			File catalogFile = null;
			// The first catalog is used for the simulated ATP flags, for the listed envType values
			// when no SaaS property name is set, or when isTFAOnFARM() is true. FA or a SaaS
			// property name selects the saas catalog. Everything else uses onprem.
			if ( Properties.simEnvType != null && Properties.simEnvType.equals("atp") ||
					Properties.simATP != null && Properties.simATP.equals("TRUE") ||
					Properties.envType != null && Global.getSaaSPropertyName() == null && (
							Properties.envType.equals("ATP") ||
							Properties.envType.equals("DBCS") ||
							Properties.envType.equals("EXACC") ||
							Properties.envType.equals("EXACS")) ||
					Properties.isTFAOnFARM()) {
				catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlprofiles.xml");
				TFACLogger.isalogger.info("ActionHandler using profile tfactldbutlprofiles.xml.");
			} else if (Properties.envType.equals("FA") || Global.getSaaSPropertyName() != null) {
				catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlprofiles_saas.xml");
				TFACLogger.isalogger.info("ActionHandler using profile tfactldbutlprofiles_saas.xml.");
			} else {
				catalogFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlprofiles_onprem.xml");
				TFACLogger.isalogger.info("ActionHandler using profile tfactldbutlprofiles_onprem.xml.");
			}	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Configure for security
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(catalogFile);
			dom.getDocumentElement().normalize();
			NodeList mnList = dom.getElementsByTagName("dduprofile");

			String type = null;
			String categoryId = null;
			String profCommandId = null;

			// Each dduprofile supplies the category and command id that its member elements are
			// filed under.
			for(int ix=0; ix<mnList.getLength(); ix++) {
				Node nNode = mnList.item(ix);
				NodeList childList = nNode.getChildNodes();
				if (nNode.getNodeType() == Node.ELEMENT_NODE)  {
					Element element = (Element) nNode;
					type = "profile";
					categoryId = element.getAttribute("categoryid");
					profCommandId = element.getAttribute("commandid");
				}
				// Collects only enabled members, in catalog order.
				List<String> profMembersArray = new ArrayList<String>();
				for(int iy=0; iy<childList.getLength(); iy++) {
					String mode, language, mapping, indexUnique, profMemberCommandId, profileEnabledAttr;
					Node cnNode = childList.item(iy);
					if (cnNode.getNodeType() == Node.ELEMENT_NODE)  {		
						Element cElement = (Element) cnNode;
						mode = language = mapping = indexUnique = profMemberCommandId = profileEnabledAttr = null;
						HashMap<String, String> atttribMap = new HashMap<String, String>();
						// Follows "categoryid:commandid" to a time category name and then to its
						// entry in dbUtlSchedList. For example, "c1:p1" mapped to "hourly" yields
						// dbUtlSchedList's "hourly" entry. A missing link throws, and the method
						// returns "false".
						TFADbUtlTimeList<Double, String, Integer> schedule = 
								(TFADbUtlTimeList<Double, String, Integer>)Global.dbUtlSchedList.get(Global.dbUtlProfTimeCatHash.get(categoryId+":"+profCommandId));
						double freqValue = (Double) schedule.getFrequency();
						String freqUnits = (String) schedule.getFreqUnits();
						Integer freqSeconds = (Integer) schedule.getSeconds();
						TFADbUtlTimeList<Double, String, Integer> purgeSchedule = 
								(TFADbUtlTimeList<Double, String, Integer>)Global.dbUtlSchedList.get(Global.dbUtlProfPurgeTimeCatHash.get(categoryId + ":" + profCommandId));
						double purgeFreqValue = (Double) purgeSchedule.getFrequency();
						String purgeFreqUnits = (String) purgeSchedule.getFreqUnits();
						Integer purgeFreqSeconds = (Integer) purgeSchedule.getSeconds();
						// Keyed by the member's command id. A member listed under several profiles
						// keeps the values from the last profile read.
						Global.dbUtlResTimeCatHash.put(cElement.getAttribute("commandid"), 
								new TFADbUtlResourceList<>(type, categoryId, profCommandId, freqSeconds, purgeFreqSeconds));

						mode = cElement.getAttribute("mode");
						language = cElement.getAttribute("language");
						mapping = cElement.getAttribute("mapping");
						indexUnique = cElement.getAttribute("indexunique");
						profMemberCommandId = cElement.getAttribute("commandid");
						// A member without an enabled attribute gets "true" written into the
						// document, so the rewritten file will carry the attribute.
						Node profMemberEnabledAttr = cElement.getAttributes().getNamedItem("enabled");
						if (profMemberEnabledAttr != null) { // Handle toggling of *enabled* attribute here							            		
							profileEnabledAttr = profMemberEnabledAttr.getTextContent();
							TFACLogger.isalogger.debug("ActionHandler readProfiles profMemberCommandid : " + profMemberCommandId + ", modifyProfile : " + modifyProfile);
							// The toggle matches the member's command id against profileName
							// without regard to case. It counts as a change only when the value
							// actually differs.
							if (modifyProfile && profileName.equalsIgnoreCase(profMemberCommandId)) {
								if (!profileModeValue.equalsIgnoreCase(profileEnabledAttr)) {
									cElement.setAttribute("enabled", profileModeValue);
									profileEnabledAttr = profileModeValue;
									TFACLogger.isalogger.debug("ActionHandler readProfiles toggle enabled attribute for profMemberCommandid : " + profMemberCommandId);
									modifyChanged = true;
								}
							}
						} else {
							cElement.setAttribute("enabled", profileEnabled);
							profileEnabledAttr = profileEnabled;
						}
						// Values are normalised. Mode is "auto" unless it is manual, language is
						// "perl" unless it is java, an empty mapping becomes "none", and
						// indexunique is "false" unless it is true. Missing attributes arrive as
						// empty strings.
						if (mode == null ) {
							mode = "auto";
						} else if (mode.equalsIgnoreCase("manual") != true){
							mode = "auto";
						}
						if (language == null ) {
							language = "perl";
						} else if (language.equalsIgnoreCase("java") != true){
							language = "perl";
						}
						if (mapping == null ) {
							mapping = "none";
						} else if ( mapping.length() == 0 ) {
							mapping = "none";
						}
						if (indexUnique == null ) {
							indexUnique = "false";
						} else if ( indexUnique.length() == 0 ) {
							indexUnique = "false";
						} else if ( indexUnique.length() > 0 && indexUnique.equalsIgnoreCase("true") != true ){
							indexUnique = "false";
						}
						atttribMap.put("mode", mode);
						atttribMap.put("language", language);
						atttribMap.put("mapping", mapping);
						atttribMap.put("indexunique", indexUnique);
						// Every member goes into the all-members map. Members enabled as "true"
						// also go into dbUtlProfMembersHash and the profile's list, and disabled
						// members are removed from that map.
						atttribMap.put("enabled", profileEnabledAttr);
						Global.dbUtlProfAllMembersHash.put(cElement.getAttribute("commandid"), atttribMap);
						if (profileEnabledAttr.equalsIgnoreCase(profileEnabled)) {
							Global.dbUtlProfMembersHash.put(cElement.getAttribute("commandid"), atttribMap);
							TFACLogger.isalogger.debug("ActionHandler, adding to dbUtlProfMembersHash (" + cElement.getAttribute("commandid") + ") -> (" +
									mode + "," + language + "," + mapping + "," + indexUnique + ")");
							profMembersArray.add(cElement.getAttribute("commandid"));
							TFACLogger.isalogger.debug("ActionHandler profile, adding to profMembersArray commandid : " + cElement.getAttribute("commandid"));
						} else {
							TFACLogger.isalogger.info("ActionHandler, ignoring profile " + cElement.getAttribute("commandid"));
							Global.dbUtlProfMembersHash.remove(cElement.getAttribute("commandid"));
						}
					}	
				}	
				// Stored under "categoryid:commandid" even when no member is enabled, so the
				// profile then maps to an empty list.
				Global.dbUtlProfilesList.put(categoryId+":"+profCommandId, profMembersArray);
				TFACLogger.isalogger.debug("ActionHandler Global.dbUtlProfilesList.put, categoryid+commandid : " + categoryId + ":" + profCommandId);
			}	
			// Write the catalog back so toggled enabled attributes are kept
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// Secure processing and empty external-access settings keep the transformer from
			// loading external DTDs or stylesheets. The catalog file is rewritten in place even
			// when nothing was toggled.
			transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(dom);
			StreamResult result = new StreamResult(catalogFile);
			transformer.transform(source, result);
		}catch(Exception ex) {
			TFACLogger.isalogger.error("Global, exception : " + ex.getMessage() + " when reading profiles catalog.");
			if (action != null ) {
				action.setActionFailed("Error when reading catalog");
				action.store();	
			}
			return "false";
		}
		// For example, disabling a member that is already "false", or naming a member that is not
		// present, returns "nochanges".
		if ( modifyProfile && modifyChanged == false)
			return "nochanges";
		else 
			return "true";
	}
	/**
	 * Returns the first slot that is empty or holds a terminated thread. If there is none, it
	 * waits 5 seconds and returns -1, and the caller retries on a later pass. Blocked calls in a
	 * row are counted in blockCount.
	 */
	private int getThreadSlot(){
		boolean freeThread = false;
		int index = -1;
		int ix=0;
		for(ix=0;ix<ActionThreads.length;ix++)
		{
			if(ActionThreads[ix] == null || ActionThreads[ix].getState() == Thread.State.TERMINATED){
				TFACLogger.logger.debug("Got a thread to process Action");
				freeThread = true;
				index=ix;
				blockCount = 0;
				break;
			}
		}
		if (freeThread == false) {
			TFACLogger.logger.info("Waiting for free Thread : " + blockCount  + ", Size : " + ActionThreads.length);
			try {
				// Waits on this monitor, so stopThread() ends the pause early. The interrupt is
				// caught and printed here and the interrupt flag is cleared, so run's
				// InterruptedException handler does not see it.
				synchronized(this) {
					wait(5000);
				}
			}catch(InterruptedException iex) {
				iex.printStackTrace();				
			}
			blockCount ++;
			TFACLogger.logger.debug("Block Count in ActionHandler : " + blockCount + ", Max Block Count : " + maxBlockCount);
			// blockCount is not reset after the restart request, so every further blocked call
			// requests a restart again until a slot frees.
			if ( blockCount > maxBlockCount ) {
				TFACLogger.alertlogger.error("Restarting TFA as ActionHandler not able to create Free Threads");
				try{
					TFAUtil.restartTFA();
				}catch(IOException ioex) {
					TFACLogger.alertlogger.error("Failed to restart TFA in ActionHandler : " + ioex.getMessage(), ioex);
				} 
			}
		}
		TFACLogger.logger.debug("Free Thread Index to process Action : " + index);							
		return index;
	}

	/**
	 * Interrupts only live threads held in the slots. Each thread decides for itself how to react
	 * to the interrupt.
	 */
	private void interruptAllThreads()
	{
		TFACLogger.logger.debug("Inside interruptAllThreads, ActionThreads count : " + ActionThreads.length );
		for ( Thread t : ActionThreads ) {
			TFACLogger.logger.debug("Inside interruptAllThreads ... " + t);
			if( t != null && t.isAlive())
			{
				TFACLogger.logger.debug("Interrupting thread " + t.getName());
				t.interrupt();
			}
		}
	}

}
