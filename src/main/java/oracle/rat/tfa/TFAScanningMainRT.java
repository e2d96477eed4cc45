/*
 * Runs a real-time scanner thread that chooses which stored scan files to tail, keeps at most one
 * live DriverClassMT tailing thread per instance, and then waits until those threads end. run()
 * can first wait for InstanceMonitor to report a running instance. It then sets up the TFAIndexer,
 * calls addNewTailingThreads() and polls the RTThreads array until no thread is alive.
 * addNewTailingThreads() makes two read-uncommitted passes over the ScanFileEntity index: the
 * first picks, for each rdbms short name, the file with the newest last time; the second starts
 * threads for eligible files and collects entries to delete. stopRTScanner() sets a flag that both
 * loops check and wakes any wait on this object.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAScanningMainRT extends Thread {
	/**
	 * Set by stopRTScanner() or by an interrupt of run(); the instance wait, the polling loop and
	 * both passes of addNewTailingThreads() stop early when it is true.
	 */
	private boolean stopThreads = false;
	/**
	 * Mode tag handed to each DriverClassMT; only the exact value "RT" turns on real-time mode.
	 */
	private String RTFlag = "RT";
	private boolean isRT = false;
	private Integer numthreads;
	/**
	 * Slots for tailing threads: a slot is reused once its thread is null or no longer alive, and
	 * the array grows by five when every slot holds a live thread.
	 */
	private Thread[] RTThreads;
	private Vector<SearchString> allSearchStrings;
	private MatchDates dateMatcher;

	public TFAScanningMainRT() {
		super();
		HsJvmHeapDumper.installDumper(this);
	}
	
	public TFAScanningMainRT(String RTFlag) {
		super();
		this.RTFlag = RTFlag;
		HsJvmHeapDumper.installDumper(this);
		TFACLogger.scanlogger.info("RT SCAN : Received RT Flag : " + this.RTFlag);
	}
	
	public TFAScanningMainRT(String[] args) {
		super();
		HsJvmHeapDumper.installDumper(this);
	}
	
	/**
	 * Increase size of a thread array according to incoming size and return the new array.
	 */
	private Thread[] expandThreads(Thread[] threads_in, int size) {
		// size must be at least threads_in.length or arraycopy throws; the extra slots start as
		// null, which the slot search treats as free.
		Thread[] threads_out = new Thread[size];
		System.arraycopy(threads_in, 0, threads_out, 0, threads_in.length); // fill new array with old array elements
		return threads_out;
	}

	@Override
	public void run() {

		// contentEquals is case-sensitive, so any other flag skips both the wait for instances and
		// the running-instance check when choosing files.
		isRT = (this.RTFlag.contentEquals("RT") ? true : false);
		numthreads = 5;
		RTThreads = new Thread[numthreads];
		boolean running;
		Integer nAlive;

		// Cache All SearchStrings
		TFACLogger.scanlogger.debug("RT SCAN: Loading All Seach Strings");
		// Loaded once per run and shared by every DriverClassMT started later in this run.
		allSearchStrings = AllSearchStrings.getInstance().getSearchStrings();
		TFACLogger.scanlogger.debug("RT SCAN: Completed Loading All Seach Strings");
		dateMatcher = MatchDates.getInstance();

		try {

			TFACLogger.scanlogger.info("RT Scanner start - " + Utilities.getDateTime());

			//If running in RT mode and no instances are running wait for instances to start
			if(isRT)
			{
				// Polls every three seconds; stopRTScanner() calls notifyAll() on this object,
				// which cuts a wait short. Exceptions from wait, interrupts included, are
				// swallowed, so only a running instance or the stop flag ends this loop.
				while(InstanceMonitor.instances.size() == 0) {
					try {
						if(stopThreads) break;
						TFACLogger.scanlogger.debug("RT SCAN : Waiting for instance size to be at least 1");
						synchronized (this) {
							this.wait(3000);
						}
					} catch(Exception ex) { }
				}
			}
			
			// Returning here still runs the finally block, so the global scan state is reset after
			// a stop during the instance wait as well.
			if(stopThreads) return;
			
			// Set up logging index
			TFACLogger.scanlogger.debug("RT SCAN: Setting Index writer");
			String index_root = Properties.outputDir + File.separator + "index";
			TFAIndexer.setInstance(Properties.getTFAHome(), index_root);
			TFACLogger.scanlogger.debug("RT SCAN: Completed Setting Index writer");

			//Clear out Alert Log threads
			Global.alertLogThreadMap.clear();

			//Initialize the threads with ScanFileEntity
			addNewTailingThreads();

			//Main Loop 
			running = true;
			nAlive = 0;
			// Ends once a pass finds no live tailing thread. While stopping, each pass interrupts
			// the scan of every non-null thread and keeps polling until all have exited.
			while (running) {
				try {

					for (Thread thr : RTThreads) {

						if(stopThreads && thr!=null) {
							TFACLogger.scanlogger.info("Waiting for Real Time Scanner to stop...");
							((DriverClassMT)thr).interruptRTScan();
						}
						if (thr != null && thr.isAlive()) {
							TFACLogger.scanlogger.debug("Thread " + thr.getName()
									+ " is Alive");
							nAlive++;
						}
					}

					// If addNewTailingThreads() started no thread, this is true on the first pass
					// and the loop ends after one more wait.
					if (nAlive == 0) {
						running = false;
					}

					TFACLogger.scanlogger.debug("Threads Still runnning");
					nAlive = 0;
					// The wait is on this object, so notifyAll() in stopRTScanner() wakes it
					// early; offline mode polls every second instead of every five.
					synchronized (this) {
						if(Global.offlineMode)
							this.wait(1000);
						else
							this.wait(5000);
					}
				} catch (InterruptedException e1) {
					// The interrupt only sets the flag, so the next pass interrupts the tailing
					// threads and the loop keeps waiting for them to die.
					TFACLogger.scanlogger.info("Received Message to shutdown through Interrupt - waiting for Threads to stop");
					stopThreads = true;
				}
			}
		}
		catch(Exception ex)
		{
			TFACLogger.scanlogger.error("Exception in RT scan");
			ex.printStackTrace();
		}
		finally {
			TFACLogger.scanlogger.info("RT scanner finish - " + Utilities.getDateTime());
			 Global.alertLogThreadMap.clear();
			
			// Runs on every exit from the try, including failures, so the global running flag and
			// thread reference are always cleared.
			Global.setRtScanRunning(false);
			Global.setRtScanThread(null);
			// In offline mode the index thread stored under "index" is stopped as well, once the
			// scanner is done.
			if (Global.offlineMode && !Global.queue_indexer_thread_hash.isEmpty() && Global.queue_indexer_thread_hash.get("index") != null &&
					Global.queue_indexer_thread_hash.get("index").isAlive()) {
				TFACLogger.alertlogger.info("Stopping TFA Index Thread because TFA running in offline mode");
				Global.queue_indexer_thread_hash.get("index").stopThread();
			}
		}
		TFACLogger.alertlogger.info("Thread Completed");
	}
	
	
	/**
	 * Synchronized because notifyAll() needs this object's monitor; it wakes the waits in run() so
	 * they see the flag.
	 */
	public synchronized void stopRTScanner() {
		TFACLogger.scanlogger.debug("Stopping Real Time Scanner");
		stopThreads = true;
		notifyAll();
	}
	
	
	/*
	 * Start a tailing thread for each scan file entity that should be tailed
	 */
	public synchronized void addNewTailingThreads() {
		
		int nThreads = 0;

		PrimaryIndex pIdx;
		FileEntity fe;
		ScanFileEntity t;

		EntityStore store = DbManager.getInstance().getEntityStore();
		CursorConfig cursorConfig = new CursorConfig();
		// Read-uncommitted cursors can see entries that other transactions have not yet committed.
		cursorConfig.setReadUncommitted(true);
		pIdx = store.getPrimaryIndex(String.class, ScanFileEntity.class);
		EntityCursor ec = pIdx.entities(null,cursorConfig);

		// fileDateHash maps an rdbms short name to the newest last time seen so far, and
		// activeLogs maps it to the full path of that file; the second pass reads activeLogs.
		HashMap<String, Date> fileDateHash = new HashMap<String, Date>();
		HashMap<String, String> activeLogs = new HashMap<String, String>();

		Iterator it = ec.iterator();

		// We loop here to find the file with the most recent Last_ts for each rdbms log short name.
		while(it.hasNext())
		{
			t = (ScanFileEntity) it.next();

			if (stopThreads) {
				break;
			}
			String scanFileEntityFName = t.getFileName();
			TFACLogger.scanlogger.debug("RT SCAN : Checking multiple alert for same instance " + scanFileEntityFName);

			String fName = t.getFileName();
			FileEntityDA feda = new FileEntityDA();
			fe = (FileEntity) feda.pIdx.get(fName);

			TFACLogger.scanlogger.debug("RT SCAN : Checking if scanFileEntity : File: " + fName + " Is still in TFA");
			if (null == fe) {
				TFACLogger.scanlogger.debug("RT SCAN : scanFileEntity : File: " + fName + " Is no longer still in TFA");
				continue;
			}
			String shortFName = fe.getShortName();
			
			// A null component is treated like rdbms and kept.
			if (fe.getComponent() != null && !fe.getComponent().equalsIgnoreCase("rdbms"))
				continue;

			TFACLogger.scanlogger.debug("RT SCAN : Processing RDBMS - File : " + shortFName);
			
			//Active Logs for rdbms processing
			if (activeLogs.containsKey(shortFName)) {
				TFACLogger.scanlogger.debug("RT SCAN : Already in Active Logs - File : " + shortFName);

				Date lastTs = fe.getLastTime();

				// With either date missing the file is skipped, and the path already stored stays
				// active.
				if (null == lastTs|| null == fileDateHash.get(shortFName)) {
					TFACLogger.scanlogger.debug("RT SCAN : Null Last_ts or fileDateHash - File : " + shortFName);
					continue;
				}

				// For example, if alert_db1.log exists under two bases with last times 10:00 and
				// 11:00, the later file replaces the earlier one in whichever order they come, so
				// activeLogs ends with the 11:00 path.
				if (lastTs.after(fileDateHash.get(shortFName))) {
					TFACLogger.scanlogger.info("Not Scanning old base file - " + activeLogs.get(shortFName));
					activeLogs.put(shortFName, fName);
				} else {
					TFACLogger.scanlogger.info("Not Scanning old base File - " + fName);
					continue;
				}

			} else {
				TFACLogger.scanlogger.debug("RT SCAN : Adding to active logs - File : " + fName + " Short : " + shortFName);
				activeLogs.put(shortFName, fName);
			}

			//Add lastTime to map
			TFACLogger.scanlogger.debug("RT SCAN : Adding lastTime to fileDateHash - File : " + shortFName + " Time : " + fe.getLastTime());
			// Reached for the first file with a short name and whenever a newer file replaces it;
			// an older file skips this via continue.
			fileDateHash.put(shortFName, fe.getLastTime());

		}
		ec.close();

		EntityCursor ec2 = null;

		// The second pass opens a new cursor with the same read-uncommitted config.
		ec = pIdx.entities(null,cursorConfig);

		try
		{
			// Paths whose scan entries are deleted in one batch, after the cursor is closed.
			Vector<String> scanFilesToDelete = new Vector<String>();


			TFACLogger.scanlogger.debug("RT SCAN : About to Loop through Scan File Entities");
			for (it = ec.iterator(); it.hasNext();) {
				t = (ScanFileEntity) it.next();

				if (stopThreads) {
					break;
				}

				fe = null;
				FileEntityDA fda = new FileEntityDA();
				fe = (FileEntity) fda.pIdx.get(t.getFileName());

				// A scan entry whose file entity is gone is queued for deletion.
				if (null == fe) {
					scanFilesToDelete.add(t.getFileName());
					TFACLogger.scanlogger.info("RT SCAN : File Entity Not Found for ScanFile - Added to scanFilesToDelete, File : " + t.getFileName());
					continue;
				}

				boolean tailLog = true;
				boolean istrimFile = false;

				if (tailLog) {

					istrimFile = fe.isTrimFile;

					TFACLogger.scanlogger
					.debug("Found File in database: "
							+ fe.getFileName()
							+ " -- Size: "
							+ fe.getFileSize()
							+ " -- Last Modified: "
							+ fe.getLastModified().toString()
							+ " -- Lines: "
							+ fe.getNumberOfLines()
							+ " -- Type: "
							+ fe.getType()
							+ " -- Component: "
							+ fe.getComponent()
							+ " -- Instance: "
							+ fe.getScanInstance());

					TFACLogger.scanlogger.debug("Check if we want to Tail this file" + fe.getFileName());

					String fileInstance = fe.getScanInstance();
					TFACLogger.scanlogger.info("Added instance: " + fileInstance + " for " + fe.getFileName() + " trc file");

					// The checks run in order and the first match decides. Files from asmcmd or
					// asmtool, files missing on disk and files without an instance are queued for
					// deletion.
					if (fe.getFileName().contains("asmcmd") || fe.getFileName().contains("asmtool") || !new File(t.getFileName()).exists())
					{
						tailLog = false;
						scanFilesToDelete.add(t.getFileName());
						TFACLogger.scanlogger.info("Not tailing alert log " + fe.getFileName() + " file doesn't exist or belong to asmcmd/asmtool. Added to scanFilesToDelete");
					}
					else if (fileInstance.isEmpty())
					{
						tailLog = false;
						scanFilesToDelete.add(t.getFileName());
						TFACLogger.scanlogger.info("Not tailing alert log " + fe.getFileName() + " file is not associated to an instance. Added to scanFilesToDelete");
					}

					else if(isRT && ((Properties.isWindows() && !InstanceMonitor.instances.contains(fileInstance.toLowerCase())) 
							|| !Properties.isWindows() && !InstanceMonitor.instances.contains(fileInstance)))
					{
						tailLog = false;
						TFACLogger.scanlogger.info("Not tailing alert log " + fe.getFileName() + " since instance " + fileInstance + " is not running");
					}
					else if (fe.getComponent() != null
							&& !fe.getComponent().equalsIgnoreCase("crs")
							&& !fe.getComponent().equalsIgnoreCase("acfs") && !fe.getComponent().equalsIgnoreCase("os")) {
						// For components other than crs, acfs and os, only the file named
						// alert_<instance>.log is tailed, and only the copy chosen by the first
						// pass when one was chosen. Other files are queued for deletion. A null
						// component skips this check.
						String alertLogName = "alert_"+fe.getInstance()+".log";

						if (!fe.getShortName().equals(alertLogName))
						{
							tailLog = false;
							TFACLogger.scanlogger.info("Not tailing alert log " + fe.getFileName() + " since inactive. Added to scanFilesToDelete");
							scanFilesToDelete.add(t.getFileName());
						}
						else if (activeLogs.containsKey(alertLogName))
						{
							if( !activeLogs.get(alertLogName).equals(t.getFileName())) {
								tailLog = false;
								TFACLogger.scanlogger.info("Not tailing alert log " + fe.getFileName() + " from old base. Added to scanFilesToDelete");
								scanFilesToDelete.add(t.getFileName());
							}
						}
					}

					if (!tailLog) {
						continue;
					}

					// Tailing the alert log again removes the instance from InstanceMonitor's
					// ignore list.
					if(InstanceMonitor.ignoreInstances.contains(fileInstance)) {
						InstanceMonitor.ignoreInstances.remove(fileInstance);
						TFACLogger.scanlogger.info("TFAC found the alert log : " + fe.getFileName() + " for instance : " + fileInstance + " stop being ignored.");
					}

					if(stopThreads) break;

					// A thread starts only if alertLogThreadMap holds no thread for the instance,
					// or only a dead one; trim files are never tailed here.
					if (!istrimFile && tailLog
							&& (Global.alertLogThreadMap.get(fileInstance) == null 
							    || (Global.alertLogThreadMap.get(fileInstance)!=null && !Global.alertLogThreadMap.get(fileInstance).isAlive())
						        ) )
					{
						boolean assignedThreadHere = false;
						TFACLogger.scanlogger.info("SCAN : File to process : " + fe.getFileName() + " : " + fileInstance);

						// First-fit search: the first slot that is null or holds a dead thread
						// gets the new thread.
						for (int i = 0; i < RTThreads.length; i++) {
							if (RTThreads[i] != null
									&& RTThreads[i].isAlive()) {
								continue;
							} else {
								//Make a new DriverClass
								RTThreads[i] = new DriverClassMT(fe, allSearchStrings, dateMatcher, RTFlag);
								RTThreads[i].setName("Tailing " + fileInstance);

								Global.alertLogThreadMap.put(fileInstance, RTThreads[i]);

								//Start Thread
								RTThreads[i].start();
								TFACLogger.scanlogger.debug("Started New Thread : " + RTThreads[i].getName() + " at index thr " + i);
								nThreads++;
								assignedThreadHere = true;
								// The crash count is set to zero only the first time a short name
								// is seen, so it carries over when the file's thread is restarted;
								// rtScannerFileHash is set to 1 on each start.
								if (!Global.rtScannerFileCrashCountHash.containsKey(fe.getShortName())) 
								{
									Global.rtScannerFileCrashCountHash.put(fe.getShortName(), 0);
								}
								Global.rtScannerFileHash.put(fe.getShortName(), 1);
								break;
							}
						}
						if (!assignedThreadHere)
						{	
							// Every slot holds a live thread, so the array grows by five. For
							// example, five live threads give an array of length 10, and the
							// search below fills index 5, the first new null slot.
							numthreads = RTThreads.length + 5;
							TFACLogger.scanlogger.debug("All threads were started :: Expanding array to : " + numthreads);
							RTThreads = expandThreads(RTThreads, numthreads);
							for (int i = 0; i < RTThreads.length; i++) {
								if (RTThreads[i] != null
										&& RTThreads[i].isAlive()) {
									continue;
								} else {
									//Make a new DriverClass
									RTThreads[i] = new DriverClassMT(fe, allSearchStrings, dateMatcher, RTFlag);
									RTThreads[i].setName("Tailing " + fileInstance);
									Global.alertLogThreadMap.put(fileInstance, RTThreads[i]);
									//Start Thread
									RTThreads[i].start();
									TFACLogger.scanlogger.debug(
											"Started New Thread : "
													+ RTThreads[i].getName());
									nThreads++;
									assignedThreadHere = true;
									if (!Global.rtScannerFileCrashCountHash.containsKey(fe.getShortName())) 
									{
										Global.rtScannerFileCrashCountHash.put(fe.getShortName(), 0);
									}
									Global.rtScannerFileHash.put(fe.getShortName(), 1);
									break;
								}
							}
							TFACLogger.scanlogger.debug("In TFAScanningMainRT for increasing the sizeof thread array. New Size : " + RTThreads.length,1);
						}
					}
				}
			}
			ec.close();
			ec = null;
			// Deletions are made only after the cursor is closed, and only when something was
			// queued.
			if (scanFilesToDelete.size() > 0) {
				ScanFileEntity.deleteScanEntities(scanFilesToDelete);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {

			// Closes the cursor if an exception skipped the close in the try; ec is set to null
			// there so it is not closed twice.
			if(null != ec) {
				ec.close();
			}
			if(null != ec2) {
				ec2.close();
			}
		}
		return;
	}
	
	public static void main(String[] args) {
		TFAScanningMainRT scan = new TFAScanningMainRT(args);
		// The scanner is itself a Thread but is wrapped here, so its run() executes on runner and
		// the scanner object is never started itself.
		Thread runner = new Thread(scan);
		runner.start();
	}	
}
