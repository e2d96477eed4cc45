/*
 * Runs the service process. main validates the home directory, loads Properties and takes an
 * exclusive file lock so that only one service instance runs. It then writes its PID and starts a
 * long list of worker threads, keeping their references in locals and in Global. After that it
 * polls the status file every two seconds. The text stop, a missing internal directory or an
 * invalid database environment triggers an ordered shutdown that stops each worker, waits for the
 * core ones and closes the index; any other exception stops the workers once without waiting, and
 * both ways end in finally blocks that write stopped and call unlockFile, which ShutdownHook also
 * calls.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.exceptions.TFAInitException;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexBackupThread;
import oracle.rat.tfa.index.TFAIndexPurgeThread;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.managers.OrachkManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.ProtectWrite;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RetryUploadThread;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TFASignalHandler;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;
import oracle.tfa.common.HsJvmHeapDumper;
import oracle.tfa.crs.ClusterEventViewerWrapper;
import oracle.tfa.crs.TfaCrsClientFactory;

/**
 * Keeps the lock state in static fields so that unlockFile can release it from main's finally
 * block or from ShutdownHook without any reference being passed in.
 */
public class TFAMain {

	/**
	 * The lock file, its channel and the lock live for the whole process. lock is non-null only
	 * while this process holds the exclusive lock, and unlockFile tests it so that one acquisition
	 * is released at most once.
	 */
	private static File lockFile = null;
	private static FileChannel channel = null;

	private static FileLock lock = null;

	/**
	 * Read once from Properties after it initialises. It is the key of this host's inventory run
	 * record and appears in log lines.
	 */
	static String myhostname = null;

	/**
	 * Takes args[0] as the TFA home, and optionally args[1] as the properties file and args[2] as
	 * the scan file list XML. Only exactly two or three arguments apply the extra settings; four
	 * or more are treated like one. Failures in validation, in initialisation or in taking the
	 * lock end the JVM with status 1. Otherwise the method returns after shutdown or after a
	 * failure.
	 */
	public static void main(String[] args) {

		// Declared outside every try so that both finally blocks can close it when an exception
		// interrupts a read.
		BufferedReader stopfile = null;

		try {
			String tfaHome = "";

			try{
				// With no arguments the home falls back to a fixed path built with the platform
				// separator, such as C:\tfa_home\ on Windows. A given argument goes through
				// Security.validate, and a rejected value exits before anything else starts.
				if ( args.length == 0 ){
					tfaHome = "C:" + File.separator + "tfa_home" + File.separator;
				} else {
					tfaHome = Security.validate(args[0], ValidateType.TFA_HOME);
				}
			} catch( TFAValidationException e ){
				TFACLogger.alertlogger.fatal("Failed to validate TFA HOME",e);
				System.exit(1);
			}

			Thread.currentThread().setName("TFAMain");

			Properties props=null;

			try{
				// Properties must load before anything below, because the data, internal and
				// output directories, the status file name and the host name all come from it.
				props = Properties.getInstance(tfaHome);
			} catch(TFAInitException e){
				TFACLogger.alertlogger.fatal("Failed to Initilize TFA : "+e.getMessage(),e);
				System.exit(1);
			}

			myhostname=Properties.getHostName();

			HsJvmHeapDumper.installDumper();

			String statusline = "";

			// tryLock on this file guards across processes: a second service instance using the
			// same data directory gets null, closes its channel and exits with status 1.
			lockFile = new File(Properties.dataDir + File.separator + ".tfa.lock");

			// An existing lock file that cannot be written is removed so that the rw open below
			// can create a fresh file; opening an unwritable file in rw mode throws an
			// IOException.
			if(lockFile.exists() && !lockFile.canWrite())
				lockFile.delete();

			channel = new RandomAccessFile(lockFile, "rw").getChannel();
			// tryLock returns null instead of blocking when another process holds the lock, so
			// startup never waits on a running instance.
			lock = channel.tryLock();

			if(lock ==null){
				channel.close();
				channel = null;
				TFACLogger.alertlogger.fatal("Failed to Start TFA, Only one instance of TFA can run in service mode!");
				System.exit(1);
			}

			// make sure the DbManager exists and its environment is usable
			if(DbManager.getInstance()==null)
				DbManager.getInstance();
			else if(!DbManager.getInstance().isEnvironmentValid()){
				// When the environment reports invalid, its connections are closed and then
				// reopened before any worker below is started.
				DbManager.getInstance().closeConnections();
				DbManager.getInstance().openConnections();
			}

			// Resolved before the logging below because its public IP is logged there and the same
			// object is registered with TFAHostManager.
			Host host = Host.getInstance();

			// Every worker reference starts as null. Both the shutdown path and the failure path
			// can then test each one, whatever point startup reached.
			ConnectionAcceptor cAcceptor = null;
			ClusterEventViewerWrapper eventViewer = null;
			NonRootConnectionAcceptor nonRootCAcceptor = null;
			InstanceMonitor iMon = null;
			ActionHandler actionHandler = null;
			PeriodicChecker pChecker = null;
			RepositoryChecker rChecker = null;
			AddNodesThread addNodesThread = null;
			Global.pollingThread = null;
			Thread exadataVMCheckerThread = null;
			ExadataVMChecker exadataVMChecker = null;
			TFAPurgeManager tfaPurgeThread = null;
			TFALogMonitorThread tfaLogMonitorThread = null;
			TFALuceneQueueMonitorThread tfaLuceneQueueMonitorThread = null;
			TFADbUtlPurgeThread tfaDbUtlPurgeThread = null;
			TFADbUtlThread tfaDbUtlThread = null;
			TFADbUtlScoreThread tfaDbUtlScoreThread = null;
			TFAMonitor tfaMonitorThread = null;
			CellDiscoveryThread cellDiscoveryThread = null;
			TFAIndexPurgeThread tfaIndexPurgeThread = null;
			TFAMasterNodePollingThread masterNodePollingThread = null;
			TFAInventoryDirectoryMonitor tfaInventoryDirectoryMonitorThread = null;
			TFAPluginMonitor tfaPluginMonitor = null;
			TFAIndexBackupThread indexBackupThread = null;
			String jvmName;
			String pid = null;

			try {
				// On common JVMs the runtime MXBean name has the form pid@host, so the text before
				// the first @ is taken as the PID; for example, 12345@node1 gives 12345. If the
				// lookup throws, pid stays null and that text is logged and written.
				jvmName = ManagementFactory.getRuntimeMXBean().getName();
				TFACLogger.alertlogger.info("JVM Name : " + jvmName);
				pid = String.valueOf(jvmName.split("@")[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			TFACLogger.alertlogger.info("PID of TFAMain : " + pid);

			BufferedWriter bwPidFile = null;

			try {
				// The PID is written as one line to .pidfile in the internal directory, replacing
				// any earlier file. A write error is printed and startup continues.
				bwPidFile = new BufferedWriter(new FileWriter(Properties.internalDir + File.separator+".pidfile"));
				bwPidFile.write(pid + "\n");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(null != bwPidFile) {
					bwPidFile.close();
				}
			}

			TFACLogger.alertlogger.info("System TimeZone : " + TimeZoneUtil.getSessionTimeZone());
			TFACLogger.alertlogger.info("CRS TimeZone : " + TimeZoneUtil.getCRSTimeZone());

			TFACLogger.alertlogger.info("Hostname : "+myhostname);
			TFACLogger.logger.info("Hostname : "+myhostname);
			TFACLogger.alertlogger.info("Host IP : "+host.getPublicIp());
			TFACLogger.logger.info("Host IP : "+host.getPublicIp());
			TFACLogger.alertlogger.info("TFAMain Version : "+Properties.tfaVersion);
			TFACLogger.alertlogger.info("TFA Build ID : " + Properties.getTFABuildID());
			TFACLogger.alertlogger.info("TFA Build Label : "+Properties.buildLabel);
			TFACLogger.logger.info("TFA Version : "+Properties.tfaVersion);
			TFACLogger.logger.info("TFA Build ID : " + Properties.getTFABuildID());
			TFACLogger.logger.info("TFA Build Label : "+Properties.buildLabel);
			TFACLogger.alertlogger.info("OS Name : "+Properties.platform);
			TFACLogger.alertlogger.info("OS Version : "+System.getProperty("os.version"));
			TFACLogger.alertlogger.info("OS Architecture : "+System.getProperty("os.arch"));
			TFACLogger.logger.info("OS Name : "+Properties.platform);
			TFACLogger.logger.info("OS Version : "+System.getProperty("os.version"));
			TFACLogger.logger.info("OS Architecture : "+System.getProperty("os.arch"));
			TFACLogger.alertlogger.info("Java Version : "+System.getProperty("java.version"));
			TFACLogger.alertlogger.info("Java Vendor : "+System.getProperty("java.vendor"));
			TFACLogger.alertlogger.info("Java Home : "+System.getProperty("java.home"));
			TFACLogger.logger.info("Java Version : "+System.getProperty("java.version"));
			TFACLogger.logger.info("Java Vendor : "+System.getProperty("java.vendor"));
			TFACLogger.logger.info("Java Home : "+System.getProperty("java.home"));
			TFACLogger.alertlogger.info("TFAMain Starting : " + Utilities.getDateTime());
			TFAHostManager.registerHost(host, tfaHome);
			String dbFile = "";
			// Two arguments set only the properties file; three also set the scan file list XML
			// through the static setter. At most one of these two branches can run.
			if(args.length == 2){
				TFACLogger.logger.debug("In the args 2 section");
				dbFile = args[1];
				TFACLogger.logger.debug("Dir File Full: " + dbFile);
				props.setTfaPropertiesFile(dbFile);
				TFACLogger.logger.debug("File List: " + Properties.scanFileListXml);
			}
			if(args.length == 3){
				TFACLogger.logger.debug("In the args 3 section");
				dbFile = args[1];
				TFACLogger.logger.debug("Dir File Full: " + dbFile);
				String flist = args[2];
				props.setTfaPropertiesFile(dbFile);
				Properties.setScanFileListXml(flist);
				TFACLogger.logger.debug("File List: " + Properties.scanFileListXml);
			}

			try {
				try {
					// Exit immediately if the status file already says stop
					stopfile = new BufferedReader(new FileReader(Properties.statusFileName));

					stopfile.mark(1000);

					// Only the first line counts, trimmed and compared without regard to case, and
					// an empty file reads as an empty string that lets startup continue. The value
					// stop throws BogusException, which skips every thread start and goes straight
					// to the finally that writes stopped and releases the lock. A missing status
					// file makes the FileReader throw into the generic handler instead, which
					// reaches the same finally.
					statusline = stopfile.readLine();
					if (statusline == null) statusline = "";
					statusline = statusline.trim();
					if (statusline.equalsIgnoreCase("stop")) throw new BogusException();
					stopfile.close();
					stopfile = null;

					// The signal handlers are installed only after the stop check has passed, so a
					// process that exits at once never installs them.
					TFASignalHandler.install("TERM");
					TFASignalHandler.install("ALRM");
					TFASignalHandler.install("INT");

					TFACLogger.logger.info("Starting the Connection Acceptor thread");

					// The acceptor is registered in Global as well as kept in a local. The normal
					// shutdown clears that Global entry once it asks the acceptor to stop.
					cAcceptor = new ConnectionAcceptor();
					cAcceptor.setName("ConnectionAcceptor");
					cAcceptor.start();
					Global.setConnectionAcceptorThread(cAcceptor);

					TFACLogger.logger.info("Starting the Non Root Connection Acceptor thread");

					nonRootCAcceptor = new NonRootConnectionAcceptor();
					nonRootCAcceptor.setName("NonRootConnectionAcceptor");
					nonRootCAcceptor.start();

					// Each start deletes the profile, runtime and cache index directories under
					// the output directory, together with their _t siblings. The single & runs
					// both deletions even when the first one returns false. The success line is
					// logged only when both deletions return true.
					String[] indexes={"profile","runtime","cache"};

					String indexdir="";

					for(String subdir:indexes){
						indexdir=Properties.outputDir+File.separator+subdir+"index";
						if(Utilities.deleteDirectory(indexdir) &
						Utilities.deleteDirectory(indexdir+"_t"))
							TFACLogger.logger.info("TFAMain index type "+subdir+" cleaned successfully.");
					}

					indexdir=Properties.outputDir+File.separator+"index";

					// The indexer is pointed at outputDir/index, which the deletion loop above
					// does not touch.
					TFAIndexer.setInstance(Properties.getTFAHome(),indexdir);

					TFACLogger.logger.info("Starting the TFAMonitor thread...");
					tfaMonitorThread = new TFAMonitor();
					tfaMonitorThread.start();
					Global.setTFAMonitorThread(tfaMonitorThread);

					TFACLogger.logger.info("Reading tfa_directories.txt...");
					readDirectoriesFile();
					TFACLogger.logger.info("Done reading tfa_directories.txt in TFAMain");

					InventoryRunDA invRunDA = new InventoryRunDA();
					// The inventory run record is keyed by host name, and a missing record is
					// created and stored. A record still marked running at this point is stored as
					// failed with the reason INTERRUPTED.
					TFACLogger.logger.info("Checking if inventory run exists for this host already : " + invRunDA.pIdx.get(myhostname));
					InventoryRun invRun = (InventoryRun) invRunDA.pIdx.get(myhostname);
					if (invRun == null) {
						invRun = new InventoryRun(myhostname);
						TFACLogger.logger.info("Creating new Inventory Run Record for this host");
						TFACLogger.logger.info("status of invRun object in TFAMain " + invRun.getStatus());
						invRun.store();
					}
					else {
						TFACLogger.logger.info("Inventory Run already exists : " + invRun.isRunning() + " " + invRun.getStatus());
						if(invRun.isRunning()) {
							TFACLogger.logger.info("Previously started Inventory Run is still RUNNING. Updating status as FAILED.");
							invRun.setStatusFailed("INTERRUPTED");
							invRun.store();
							TFACLogger.logger.debug("After update, status = " + invRun.getStatus());
						}
					}

					// run is called directly, so the metadata purge runs on the main thread and
					// finishes before ActionHandler starts.
					new PurgeTFAMetadata(0L).run();

					// Actions left incomplete are reset to REQUESTED and stored before
					// ActionHandler starts.
					for(Action inc : Action.getIncompleteActions()) {
						inc.setActionStatus("REQUESTED");
						inc.store();
					}

					actionHandler = new ActionHandler();
					actionHandler.start();

					// Start the Cluster Event Viewer Thread
					boolean clusterEventListener = false;
					// The CHA listener needs a non-empty CRS home, a readable cha-diag-msg.jar in
					// its jlib directory, and clustereventmonitor set to true.
					// clusterEventListener records that these conditions held at startup. It
					// enables the restart check in the loop even when CRS is down now or the
					// viewer fails to start.
					String crsHome = Properties.getCRSHome();
					if ((crsHome!=null) && ((crsHome==null) || (crsHome.length()!=0))) {
						File chaMsgJar = new File(crsHome + File.separator + "jlib" + File.separator + "cha-diag-msg.jar");
						TFACLogger.alertlogger.info("clustereventmonitor =" +Global.kvBool.get("clustereventmonitor"));
						if (chaMsgJar.canRead() && Global.kvBool.get("clustereventmonitor")) {
							clusterEventListener = true;
							TFACLogger.alertlogger.info("Found cha-diag-msg.jar in Grid Home, Will start CHA event listener");

							// The viewer starts only when CRS is running. An IllegalStateException
							// from the factory or from start is logged, and startup continues
							// without the viewer.
							if (Utilities.isCRSRunning()) try {
								eventViewer =  TfaCrsClientFactory.clusterEventViewer(Properties.getCRSHome());
								eventViewer.setName("ClusterEventViewerThread");
								eventViewer.start();
							} catch (IllegalStateException e) {
								TFACLogger.alertlogger.error("ClusterEventViewerThread not started : " + e.getMessage());
							} else
								TFACLogger.alertlogger.info("Not Starting ClusterEventViewerThread from TFAMain as CRS is Not Running");

						} else {
							TFACLogger.alertlogger.info("Did not find cha-diag-msg.jar in Grid Home, CHA event listener not started");
						}

					} else {
						TFACLogger.logger.info("No CRSHOME set, CHA event listener will not be started");
					}

					rChecker = new RepositoryChecker();
					rChecker.start();
					Global.setRepositoryCheckerThread(rChecker);

					// Runs only when Properties.isExadata is true. Both shutdown paths stop it,
					// and the normal wait loop also asks it to stop again.
					if(Properties.isExadata()){
						cellDiscoveryThread = new CellDiscoveryThread();
						cellDiscoveryThread.start();
					}

					// Runs only on Linux. No reference to it is kept, so neither shutdown path
					// stops it.
					if(Properties.isLinux()) {
						TFACLogger.logger.info("Starting the TFABootMonitor thread...");
						TFABootMonitor tfaBootMonitor = new TFABootMonitor();
						tfaBootMonitor.start();
					}

					// The node types ODADom0 and ExadataDom0 run neither the periodic checker nor
					// the add-nodes thread. Support mode also skips the real-time scanner and
					// instance monitor, the disk usage monitor and the log auto-purge, and each of
					// these also needs its own kvBool switch to be on.
					if(!Properties.getInstance().getNodeType().equals("ODADom0") && !Properties.getInstance().getNodeType().equals("ExadataDom0"))
					{
						pChecker = new PeriodicChecker();
						pChecker.start();
						Global.setPeriodicCheckerThread(pChecker);

						addNodesThread = new AddNodesThread();
						addNodesThread.setName("AddNodesThread");
						addNodesThread.start();
						Global.setAddNodesThread(addNodesThread);

						if (!Properties.isSupportMode) {

							// The scanner receives the original args and is registered in Global.
							// The shutdown paths look it up there, because this local goes out of
							// scope.
							if (Global.kvBool.get("rtscan")) {
								iMon = new InstanceMonitor();
								iMon.start();
								TFACLogger.logger.debug("Starting RT Scanner in TFAMain");
								TFAScanningMainRT scanner = new TFAScanningMainRT(args);
								scanner.start();
								Global.setRtScanThread(scanner);
								Global.setRtScanRunning(true);
							}

							if(Global.kvBool.get("diskUsageMon")){
								DiskUsageMonitor diskUsageMon = new DiskUsageMonitor();
								diskUsageMon.setName("DiskUsageMonitorThread");
								diskUsageMon.start();
								Global.setDiskUsageMonitor(diskUsageMon);
								Global.setDiskUsageMonRunning(true);
							}

							if(Global.kvBool.get("manageLogsAutoPurge")){
								ManageLogsAutoPurge manageLogsAutoPurge = new ManageLogsAutoPurge();
								manageLogsAutoPurge.setName("ManageLogsAutoPurgeThread");
								manageLogsAutoPurge.start();
								Global.setManageLogsAutoPurge(manageLogsAutoPurge);
								Global.setManageLogsAutoPurgeRunning(true);
							}

						}
					}

					// At most one of these three node-type branches runs, since each compares
					// getNodeType with a different literal. No reference is kept to the private
					// acceptor or ODA checker threads.
					if (Properties.getInstance().getNodeType().equals("ODADom0")) {
						TFACLogger.logger.info("Setting ODADom0");

						Thread privConnThread=new Thread(new PrivateConnAcceptor(),"PrivateConnAcceptor");
						privConnThread.start();

					}

					if (Properties.getInstance().getNodeType().equals("ODAVMGuest")) {

						Thread odaChecker=new Thread(new ODAChecker(),"ODAChecker");
						odaChecker.start();
					}

					if (Properties.getInstance().getNodeType().equals("ExadataDom0")){

						// The Runnable is kept beside its Thread because shutdown calls stopThread
						// on the Runnable while reading isAlive from the Thread.
						exadataVMChecker = new ExadataVMChecker();
						exadataVMCheckerThread= new Thread(exadataVMChecker,"ExadataVMChecker");
						exadataVMCheckerThread.start();

					}

					// When Global.invalidateBDB is set, all file entities are deleted. Only if
					// that deletion reports success does a fresh inventory start on its own thread
					// and the startup, shutdown, generic and ADR incident records get deleted. The
					// flag is cleared either way, so this block runs at most once each time the
					// flag is set.
					if(Global.invalidateBDB) {
						if(FileEntity.deleteAllFileEntities()){
							Action inventory = new Action("runinventory", "localhost", "tfactl","");
							TFAInventoryManager im = new TFAInventoryManager(inventory);

							Thread it = new Thread(im, "InventoryThread");
							TFACLogger.logger.info("Inventory Thread starting on Host : "+myhostname);
							it.start();

							InstanceStartup.deleteAllStartups();
							InstanceShutdown.deleteAllShutdowns();
							Generic.deleteAllGenerics();
							AdrIncident.deleteAllADRIncidents();

						}
						Global.invalidateBDB = false;
					}

					// These workers start on every node type. Each is kept in a local so that both
					// shutdown paths can stop it.
					tfaPurgeThread = new TFAPurgeManager();
					tfaPurgeThread.start();

					tfaLogMonitorThread = new TFALogMonitorThread();
					tfaLogMonitorThread.start();

					tfaLuceneQueueMonitorThread = new TFALuceneQueueMonitorThread();
					tfaLuceneQueueMonitorThread.start();

					tfaIndexPurgeThread = new TFAIndexPurgeThread();
					tfaIndexPurgeThread.start();

					masterNodePollingThread = new TFAMasterNodePollingThread("MasterNode");
					masterNodePollingThread.start();

					tfaDbUtlThread = new TFADbUtlThread();
					tfaDbUtlThread.start();
					Global.tfaDbUtlThread = tfaDbUtlThread;

					ProtectWrite.getInstance();

					tfaPluginMonitor = new TFAPluginMonitor("TFAExt");
					tfaPluginMonitor.start();

					indexBackupThread = new TFAIndexBackupThread();
					indexBackupThread.start();

					tfaInventoryDirectoryMonitorThread = new TFAInventoryDirectoryMonitor();
					tfaInventoryDirectoryMonitorThread.start();

					// At startup tfaDbUtlScoreThread is still null, so this branch starts the
					// score thread unless isaMode equals disabled, ignoring case; a missing
					// isaMode counts as enabled. The loop below repeats the same test on each
					// pass.
					if (Global.kvStr.get("isaMode") != null
							&& Global.kvStr.get("isaMode").equalsIgnoreCase("disabled")) {
						if (tfaDbUtlScoreThread != null && tfaDbUtlScoreThread.isAlive()) {
							tfaDbUtlScoreThread.stopThread();
							TFACLogger.logger.info("Stopped tfaDbUtlScoreThread, ISA is disabled");
						}
					} else if (tfaDbUtlScoreThread == null || !tfaDbUtlScoreThread.isAlive()) {
						tfaDbUtlScoreThread = new TFADbUtlScoreThread();
						tfaDbUtlScoreThread.start();
						Global.setTFADbUtlScoreThread(tfaDbUtlScoreThread);
						TFACLogger.logger.info("Started tfaDbUtlScoreThread, ISA is enabled");
					}

					tfaDbUtlPurgeThread = new TFADbUtlPurgeThread();
					tfaDbUtlPurgeThread.start();
					Global.setTFADbUtlPurgeThread(tfaDbUtlPurgeThread);


					File serverKeyStore;

					// A missing server.jks in the data directory starts SecureTFA. Its reference
					// is stored in Global so that either shutdown path can stop it.
					String serverKeystoreName = Properties.dataDir + File.separator + "server.jks";

					serverKeyStore = new File(serverKeystoreName);

					if(!serverKeyStore.exists()) {
						TFACLogger.logger.debug("Starting secureTFAThread");

						SecureTFA secureThread = new SecureTFA();

						Global.secureTFAThread = secureThread;

						secureThread.start();

					}

					// Kept only in this block's local, so only the normal shutdown path stops it;
					// the failure handler cannot see it.
					RetryUploadThread retryUploadThread = new RetryUploadThread();
					retryUploadThread.start();

					String authKeyFileName = Properties.internalDir + File.separator + "ssl.properties";

					File authKeyFile = new File(authKeyFileName);

					// User keys are created only when ssl.properties exists in the internal
					// directory.
					if(authKeyFile.exists()) {
						TFAAccessManager.createKeysForUser();
					}

					// Saved debug profiles are applied again by running tfactl.pl dbglevel -set
					// through perl. A profile with a finite timeout gets the seconds left: a
					// timeout 90500 ms ahead gives 90500/1000 = 90 and the arguments -timeout 90
					// s. A timeout already passed removes the profile and leaves commLine null. A
					// non-zero infinite-timeout flag sets the profile without -timeout. A failed
					// perl run is logged and the loop moves on.
					List profList = DBGProfileAccessManager.getAllProfiles();
					long cecount = 0;
					Calendar cal = Calendar.getInstance();
					for( int i = 0 ; i < profList.size();i++) {
						Profile p = (Profile)profList.get(i);
						TFACLogger.logger.debug(p.getProfileName() + " " + p.getTimeout());
						String commLine[] = null;
						if(p.getInfiniteTimeoutFlag() == 0) {
							// cal is shared across profiles and reset to the current time for each
							// one, so every remaining value is measured from the moment that
							// profile is handled.
							cal.setTime(new Date());
							long remaining = (p.getTimeout().getTime() - cal.getTimeInMillis()) / 1000;
							if(remaining > 0)
								commLine = new String[] { Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfactl.pl", "dbglevel", "-set", p.getProfileName(), "-timeout", remaining + "", "s" };
							else {
								DBGProfileAccessManager.removeTFAProfile(p.getProfileName());
							}
						}
						else {
							commLine = new String[] { Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfactl.pl", "dbglevel", "-set", p.getProfileName() };
						}
						TFACLogger.logger.debug("FileHelper : Command : " + Properties.getPerlPath() + " " + Arrays.toString(commLine));

						try {
							TFACLogger.logger.debug("Setting the profile...");
							ExecUtil.execute(Properties.getPerlPath(), commLine);
						}
						catch (Exception e) {
							TFACLogger.logger.error("Perl command run failed..." + e.getMessage(), e);
						}

					}

					Blackout.syncBlackoutInCluster();

					if(Properties.isLinux())
					{
						TFACLogger.logger.info("Setting default resource limits...");
						// daemon thread: a pending run must not keep a stopped TFAMain alive
						ScheduledExecutorService srl = Executors.newScheduledThreadPool(1, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
						// The task runs once, one minute after it is scheduled. Calling shutdown
						// right after schedule does not cancel it, because a
						// ScheduledThreadPoolExecutor by default still runs delayed tasks already
						// queued at shutdown. The call only refuses new tasks and lets the pool
						// end after the run.
						srl.schedule(new Runnable() {
							public void run() {

								// ahf/bin/ahfctl under the AHF home is preferred, and bin/tfactl
								// is used only when that file is absent. Either one runs through
								// sh with setresourcelimit -default under a 10-second limit. Empty
								// output is logged as no limits set.
								final String ahfCtl = Properties.getAHFHome() + File.separator + "ahf" + File.separator + "bin" + File.separator + "ahfctl";
								String commandLocation = "";

								if(!(new File(ahfCtl).exists())){
									final String tfaCtl = Properties.getAHFHome() + File.separator + "bin" + File.separator + "tfactl";
									commandLocation = HandlersUtil.getCommandLocation("sh") + " " + tfaCtl + " setresourcelimit -default";
								}
								else{
									commandLocation = HandlersUtil.getCommandLocation("sh") + " " + ahfCtl + " setresourcelimit -default";
								}
								TFACLogger.logger.info("Set Resources Limit Command : " + commandLocation);
								String setResourcesOutput = ExecUtil.execCommand(commandLocation, 10, TimeUnit.SECONDS);
								if (setResourcesOutput.isEmpty()) {
									TFACLogger.logger.info("Response from setting default resource limits: No resource limits set");
								} else {
									TFACLogger.logger.info("Response from setting default resource limits: " + setResourcesOutput.trim());
								}
							}
						}, 1, TimeUnit.MINUTES);
						srl.shutdown();
					}

					// Each pass reads the first line of the status file again, so writing stop to
					// that file ends the service within about one two-second cycle. If the file is
					// missing but the internal directory exists, statusline keeps its value from
					// the previous pass. If both are missing, the pass is treated as stop.
					while(true){


						File statusFile = new File(Properties.statusFileName);

						if(statusFile.exists()){
							stopfile = new BufferedReader(new FileReader(Properties.statusFileName));
							statusline= stopfile.readLine();
							stopfile.close();
							stopfile = null;
						}else if(!(new File(Properties.internalDir).exists())){
							statusline = "stop";
						}

						if(statusline == null) statusline="";
						statusline=statusline.trim();

						// An invalid database environment triggers the same shutdown as stop,
						// after a fatal log line.
						if(statusline.equalsIgnoreCase("stop") || !DbManager.getInstance().isEnvironmentValid()){

							if(!DbManager.getInstance().isEnvironmentValid())
								TFACLogger.alertlogger.fatal("TFAMain: BDB environment is invalid, shutting down TFAMain and all TFA threads...");

							TFACLogger.alertlogger.info("Shutting down TFAMain and all TFA threads...");

							// Shutdown first stops the orachk processes and the DbUtl runner
							// threads and calls Action.setActionsInterrupted, then asks each
							// worker to stop. stopThread is only a request here; the waits further
							// down cover only some of the threads.
							OrachkManager.stopOrachkProcesses();

							TFADbUtlRunnerThread.stopAllThreads();

							Action.setActionsInterrupted();

							// The scanner is taken from Global rather than from a local, since it
							// was created inside a nested block. It is stopped through
							// stopRTScanner after a cast.
							Thread scanThr = Global.getRtScanThread();
							if(scanThr!=null && scanThr.isAlive()){
								TFACLogger.alertlogger.info("Stopping scanThread from TFAMain");
								((TFAScanningMainRT)scanThr).stopRTScanner();
							}

							if(cellDiscoveryThread !=null && cellDiscoveryThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping cellDiscoveryThread from TFAMain");
								cellDiscoveryThread.stopThread();
							}

							if(iMon!=null && iMon.isAlive()){
								TFACLogger.alertlogger.info("Stopping instanceMonitor from TFAMain");
								iMon.stopThread();
							}


							DiskUsageMonitor diskUsageMonitor = Global.getDiskUsageMonitor();
							if(diskUsageMonitor != null && diskUsageMonitor.isAlive()){
								TFACLogger.alertlogger.info("Stopping diskUsageMonitor from TFAMain");
								diskUsageMonitor.stopThread();
							}


							ManageLogsAutoPurge manageLogsAutoPurge = Global.getManageLogsAutoPurge();
							if(manageLogsAutoPurge != null && manageLogsAutoPurge.isAlive()){
								TFACLogger.alertlogger.info("Stopping ManageLogsAutoPurge from TFAMain");
								manageLogsAutoPurge.stopThread();
							}

							// The telemetry adapter is checked only when its client script exists
							// under common/telemetry_adapter/oracle in the AHF home. It is stopped
							// before the monitor thread that reports whether it is running.
							if(new File(Properties.getAHFHome() +
									File.separator + "common" +
									File.separator + "telemetry_adapter" +
									File.separator + "oracle" +
									File.separator + "telemetry_adapter_client.py").exists()) {
								TFACLogger.alertlogger.info("Checking Telemetry Adapter from TFAMain");
								if(tfaMonitorThread!=null && tfaMonitorThread.isTARunning()){
									TFACLogger.alertlogger.info("Stopping Telemetry Adapter from TFAMain");
									tfaMonitorThread.stopTelemetryAdapter();
								}
							}

							if(tfaMonitorThread!=null && tfaMonitorThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping Monitor Thread from TFAMain");
								tfaMonitorThread.stopThread();
							}
							if(actionHandler!=null && actionHandler.isAlive()){
								TFACLogger.alertlogger.info("Stopping ActionHandlerThread from TFAMain");
								actionHandler.stopThread();
							}
							if(eventViewer!=null && eventViewer.isAlive()){
								TFACLogger.alertlogger.info("Stopping ClusterEventViewerThread from TFAMain");
								eventViewer.stopThread();
							}
							if(retryUploadThread!=null && retryUploadThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping retryUploadThread from TFAMain");
								retryUploadThread.stopThread();
							}

							if(rChecker!=null && rChecker.isAlive()){
								TFACLogger.alertlogger.info("Stopping Repository Checker from TFAMain");
								rChecker.stopThread();
							}
							if(pChecker!=null && pChecker.isAlive()){
								TFACLogger.alertlogger.info("Stopping Periodic Checker from TFAMain");
								pChecker.stopThread();
							}
							if(addNodesThread!=null && addNodesThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping Add Nodes Thread from TFAMain");
								addNodesThread.stopThread();
							}
							if(exadataVMCheckerThread !=null && exadataVMCheckerThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping Exa-VM Checker Thread from TFAMain");
								exadataVMChecker.stopThread();
							}
							if(tfaPurgeThread!=null && tfaPurgeThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFAPurge Manager Thread from TFAMain");
								tfaPurgeThread.stopThread();
							}
							if(tfaLogMonitorThread!=null && tfaLogMonitorThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFA Log Monitor Thread from TFAMain");
								tfaLogMonitorThread.stopThread();
							}

							if(tfaIndexPurgeThread!=null && tfaIndexPurgeThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFA Index Purge Monitor Thread from TFAMain");
								tfaIndexPurgeThread.stopThread();
							}

							if(masterNodePollingThread!=null && masterNodePollingThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFA Master Node Polling Thread from TFAMain");
								masterNodePollingThread.stopThread();
							}

							if(tfaDbUtlThread!=null && tfaDbUtlThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFADbUtlThread Thread from TFAMain");
								tfaDbUtlThread.stopThread();
							}

							if(tfaLuceneQueueMonitorThread!=null && tfaLuceneQueueMonitorThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFALuceneQueueMonitorThread Thread from TFAMain");
								tfaLuceneQueueMonitorThread.stopThread();
							}

							if(tfaPluginMonitor!= null && tfaPluginMonitor.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFA External Tools Plugin Monitor Thread from TFAMain");
								tfaPluginMonitor.stopThread();
							}

							if(indexBackupThread!= null && indexBackupThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFA Index backup Thread from TFAMain");
								indexBackupThread.stopThread();
							}

							if(tfaInventoryDirectoryMonitorThread!=null && tfaInventoryDirectoryMonitorThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFA Inventory Directory Monitor Thread from TFAMain");
								tfaInventoryDirectoryMonitorThread.stopThread();
							}

							if(tfaDbUtlScoreThread!=null && tfaDbUtlScoreThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFADbUtlScoreThread Thread from TFAMain");
								tfaDbUtlScoreThread.stopThread();
							}
							if(tfaDbUtlPurgeThread!=null && tfaDbUtlPurgeThread.isAlive()){
								TFACLogger.alertlogger.info("Stopping TFADbUtlPurgeThread Thread from TFAMain");
								tfaDbUtlPurgeThread.stopThread();
							}

							// Indexer threads are found through Global.queue_indexer_thread_hash,
							// keyed by index type, and each live one gets a stop request.
							if(!Global.queue_indexer_thread_hash.isEmpty()){

								Set<String> indexTypes = Global.queue_indexer_thread_hash.keySet();

								for(String indexType : indexTypes){
									if(Global.queue_indexer_thread_hash.get(indexType)!=null && Global.queue_indexer_thread_hash.get(indexType).isAlive()) {
										TFACLogger.alertlogger.info("Stopping TFA Indexer Thread from TFAMain for Index Type: "+indexType);

										Global.queue_indexer_thread_hash.get(indexType).stopThread();
									}
								}
							}

							SecureTFA secTFA = Global.secureTFAThread;
							if(secTFA != null && secTFA.isAlive()) {
								TFACLogger.alertlogger.info("Stopping SecureTFA Thread from TFAMain");
								secTFA.stopThread();
							}

							// The non-root acceptor is asked to stop here, and again after the
							// wait below.
							if(nonRootCAcceptor!=null && nonRootCAcceptor.isAlive()){
								TFACLogger.alertlogger.info("Stopping NonRoot Connection Acceptor Thread from TFAMain");

								nonRootCAcceptor.stopThread();
							}

							// This loop sends stop requests again every second until the scanner,
							// action handler, event viewer, periodic checker, repository checker
							// and add-nodes threads are all dead. Cell discovery is also asked to
							// stop again, but it is not part of the exit condition. An
							// InterruptedException skips everything after it, including the break,
							// so the outer loop goes on and the next pass checks the status again.
							try {
								while((scanThr!=null && scanThr.isAlive()) || (actionHandler!=null && actionHandler.isAlive()) ||
								(eventViewer!=null && eventViewer.isAlive()) || (pChecker!=null && pChecker.isAlive()) ||
								(rChecker !=null && rChecker.isAlive()) || (addNodesThread!=null && addNodesThread.isAlive())){
									if(scanThr!=null && scanThr.isAlive()){
										TFACLogger.alertlogger.info("Scan Thread still running");
										((TFAScanningMainRT)scanThr).stopRTScanner();
									}
									if(actionHandler!=null && actionHandler.isAlive()){
										TFACLogger.alertlogger.info("Action Handler Thread still running");
										actionHandler.stopThread();
									}
									if(eventViewer!=null && eventViewer.isAlive()){
										TFACLogger.alertlogger.info("Event Viewer Thread still running");
										eventViewer.stopThread();
									}
									if(pChecker!=null && pChecker.isAlive()){
										TFACLogger.alertlogger.info("Periodic Checker Thread still running");
										pChecker.stopThread();
									}
									if(rChecker!=null && rChecker.isAlive()){
										TFACLogger.alertlogger.info("Repository Checker Thread still running");
										rChecker.stopThread();
									}
									if(addNodesThread!=null && addNodesThread.isAlive()){
										TFACLogger.alertlogger.info("Add Nodes Thread still running");
										addNodesThread.stopThread();
									}

									if(cellDiscoveryThread!=null && cellDiscoveryThread.isAlive()){
										TFACLogger.alertlogger.info("cellDiscoveryThread still running");
										cellDiscoveryThread.stopThread();
									}

									Thread.sleep(1000);
								}

								if(nonRootCAcceptor!=null && nonRootCAcceptor.isAlive()){
									TFACLogger.alertlogger.info("Stopping Non Root Connection Acceptor Thread from TFAMain");

									nonRootCAcceptor.stopThread();
								}

								// The non-root acceptor is interrupted every 500 ms until it dies.
								// This happens before the monitor and the main acceptor are
								// stopped.
								while(nonRootCAcceptor!=null && nonRootCAcceptor.isAlive()){
									if(nonRootCAcceptor!=null && nonRootCAcceptor.isAlive()){
										TFACLogger.alertlogger.info("Interrupting Non Root Connection Acceptor Thread from TFAMain");

										nonRootCAcceptor.interrupt();
									}
									Thread.sleep(500);
								}

								if(tfaMonitorThread!=null && tfaMonitorThread.isAlive()){
									TFACLogger.alertlogger.info("Stopping Monitor Thread from TFAMain");
									tfaMonitorThread.stopThread();
								}

								// The Global acceptor entry is cleared as soon as the stop is
								// requested. The following wait then interrupts the acceptor every
								// 500 ms until it dies.
								if(cAcceptor != null && cAcceptor.isAlive()){
									TFACLogger.alertlogger.info("Stopping Connection Acceptor Thread from TFAMain");
									cAcceptor.stopThread();
									Global.setConnectionAcceptorThread(null);
								}
								while(cAcceptor != null && cAcceptor.isAlive()){
									if(cAcceptor != null && cAcceptor.isAlive()){

										TFACLogger.alertlogger.info("Interrupting Connection Acceptor Thread from TFAMain");
										cAcceptor.interrupt();
									}
									Thread.sleep(500);
								}

								// The indexer is committed and closed only after both acceptors
								// are gone. The break then leaves the loop for the finally, which
								// writes stopped and releases the lock.
								if(IndexGlobals.dataIndexer != null) {
									TFACLogger.alertlogger.info("Closing Indexer from TFAMain");

									IndexGlobals.dataIndexer.commit();

									IndexGlobals.dataIndexer.closeIndexWriter();
								}

								break;

							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						} else {
							// start or stop the score thread as the ISA mode changes
							if (Global.kvStr.get("isaMode") != null
									&& Global.kvStr.get("isaMode").equalsIgnoreCase("disabled")) {
								if (tfaDbUtlScoreThread != null && tfaDbUtlScoreThread.isAlive()) {
									tfaDbUtlScoreThread.stopThread();
									TFACLogger.logger.info("Stopped tfaDbUtlScoreThread, ISA is disabled: " + tfaDbUtlScoreThread.isAlive());
								}
							} else if (tfaDbUtlScoreThread == null || !tfaDbUtlScoreThread.isAlive()) {
								// Any mode other than disabled, including a missing mode,
								// recreates a dead or absent score thread and registers it again
								// in Global, so a stopped thread is back within one pass. A
								// disabled mode with no live thread does nothing.
								tfaDbUtlScoreThread = new TFADbUtlScoreThread();
								tfaDbUtlScoreThread.start();
								Global.setTFADbUtlScoreThread(tfaDbUtlScoreThread);
								TFACLogger.logger.info("Started tfaDbUtlScoreThread, ISA is enabled: " + tfaDbUtlScoreThread.isAlive());
							}
						}


						// This sleep sets the polling period. An interrupt here reaches the
						// generic exception handler as an exception.
						Thread.sleep(2000);

						// Turning clustereventmonitor off at run time stops a live viewer on the
						// next pass.
						if(eventViewer!=null && eventViewer.isAlive() && !Global.kvBool.get("clustereventmonitor")){
							TFACLogger.alertlogger.info("Stopping ClusterEventViewerThread from TFAMain since the clustereventmonitor is turned OFF");
							eventViewer.stopThread();
						}

						// cecount counts passes on which the viewer should be running but is not.
						// On a pass that finds it already at 30 (the 31st such pass, about a
						// minute of two-second sleeps), a restart is tried if CRS is running, and
						// the count resets to 0. The count is not reset while the viewer is alive,
						// so a later outage can restart sooner.
						if (clusterEventListener) {
							if ((eventViewer ==null || !eventViewer.isAlive()) && Global.kvBool.get("clustereventmonitor")) {
								TFACLogger.logger.debug("ClusterEventViewerThread Available but not running ");
								if (cecount == 30) {
									//restart the thread
									if (Utilities.isCRSRunning()) try {
										TFACLogger.alertlogger.info("Restarting ClusterEventViewerThread from TFAMain check Count " +cecount);
										eventViewer =  TfaCrsClientFactory.clusterEventViewer(Properties.getCRSHome());
										eventViewer.setName("ClusterEventViewerThread");
										eventViewer.start();
									} catch (IllegalStateException e) {
										TFACLogger.alertlogger.error("ClusterEventViewerThread not restarted : " + e.getMessage());
									} else
										TFACLogger.alertlogger.info("Not Restarting ClusterEventViewerThread from TFAMain as CRS is Not Running");
									cecount = 0;
								} else {
									cecount ++;
									TFACLogger.logger.debug("Cluster Event Thread check Count " + cecount);
								}
							}
						}

					}

				} catch (BogusException e) {
					// Reached only from the stop check before any worker has started, so only the
					// finally blocks do any work.
					TFACLogger.alertlogger.fatal("Entered code with Stop flag set - exitting immediately");

				} catch (Exception e) {
					// On failure each started worker gets a single stop request and the acceptors
					// get an interrupt, with no waiting. The finally then closes the index writer
					// without a commit.
					TFACLogger.alertlogger.error("TFAMain Failed due to " + e.getMessage(), e);

					Thread scanThr = Global.getRtScanThread();
					if (scanThr != null && scanThr.isAlive()) {
						TFACLogger.alertlogger.fatal("Interrupting Scan Thread due to caught Exception in Main TFAMain Block");
						((TFAScanningMainRT)scanThr).stopRTScanner();
					}

					TFADbUtlRunnerThread.stopAllThreads();

					DiskUsageMonitor diskUsageMonitor = Global.getDiskUsageMonitor();
					if(diskUsageMonitor != null && diskUsageMonitor.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping Disk Usage Monitor Thread due to caught Exception in Main TFAMain Block");
						diskUsageMonitor.stopThread();
					}

					ManageLogsAutoPurge manageLogsAutoPurge = Global.getManageLogsAutoPurge();
					if(manageLogsAutoPurge != null && manageLogsAutoPurge.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping Manage Logs Auto Purge Thread due to caught Exception in Main TFAMain Block");
						manageLogsAutoPurge.stopThread();
					}

					if (iMon != null && iMon.isAlive()) {
						TFACLogger.alertlogger.fatal("Stopping Instance Thread due to caught Exception in Main TFAMain Block");
						iMon.stopThread();
					}

					if (actionHandler != null && actionHandler.isAlive()) {
						TFACLogger.alertlogger.fatal("Stopping Action Handler Thread due to caught Exception in Main TFAMain Block");
						actionHandler.stopThread();
					}
					if (eventViewer != null && eventViewer.isAlive()) {
						TFACLogger.alertlogger.fatal("Stopping Event Viewer Thread due to caught Exception in Main TFAMain Block");
						eventViewer.stopThread();
					}
					if (pChecker != null && pChecker.isAlive()) {
						TFACLogger.alertlogger.fatal("Stopping Periodic Checker Thread due to caught Exception in Main TFAMain Block");
						pChecker.stopThread();
					}
					if (cellDiscoveryThread != null && cellDiscoveryThread.isAlive()) {
						TFACLogger.alertlogger.fatal("Stopping Cell Discovery Thread due to caught Exception in Main TFAMain Block");
						cellDiscoveryThread.stopThread();
					}
					if (rChecker != null && rChecker.isAlive()) {
						TFACLogger.alertlogger.fatal("Stopping Repository Checker due to caught Exception in Main TFAMain Block");
						rChecker.stopThread();
					}
					if (addNodesThread != null && addNodesThread.isAlive()) {
						TFACLogger.alertlogger.fatal("Stopping Add Node Thread due to caught Exception in Main TFAMain Block");
						addNodesThread.stopThread();
					}
					if(tfaPurgeThread!=null && tfaPurgeThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping Purge Manager Thread due to caught Exception in Main TFAMain Block");
						tfaPurgeThread.stopThread();
					}
					if(tfaLogMonitorThread!=null && tfaLogMonitorThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping Log Monitor Thread due to caught Exception in Main TFAMain Block");
						tfaLogMonitorThread.stopThread();
					}

					if(tfaIndexPurgeThread!=null && tfaIndexPurgeThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping TFA Index Purge Monitor Thread due to caught Exception in Main TFAMain Block");
						tfaIndexPurgeThread.stopThread();
					}

					if(masterNodePollingThread!=null && masterNodePollingThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping TFA Master Node Polling Thread due to caught Exception in Main TFAMain Block");
						masterNodePollingThread.stopThread();
					}

					if(tfaDbUtlThread!=null && tfaDbUtlThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping TFADbUtlThread Thread due to caught Exception in Main TFAMain Block");
						tfaDbUtlThread.stopThread();
					}

					if(tfaLuceneQueueMonitorThread!=null && tfaLuceneQueueMonitorThread.isAlive()){
						TFACLogger.alertlogger.info("Stopping TFALuceneQueueMonitorThread Thread due to caught Exception in Main TFAMain Block");
						tfaLuceneQueueMonitorThread.stopThread();
					}

					if(tfaPluginMonitor!=null && tfaPluginMonitor.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping TFA External Tools Plugin Monitor Thread due to caught Exception in Main TFAMain Block");
						tfaPluginMonitor.stopThread();
					}

					if(indexBackupThread!=null && indexBackupThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping TFA Index Backup Thread due to caught Exception in Main TFAMain Block");
						indexBackupThread.stopThread();
					}

					if(!Global.queue_indexer_thread_hash.isEmpty()){

						Set<String> indexTypes = Global.queue_indexer_thread_hash.keySet();

						for(String indexType : indexTypes){
							if(Global.queue_indexer_thread_hash.get(indexType)!=null && Global.queue_indexer_thread_hash.get(indexType).isAlive()) {
								TFACLogger.alertlogger.info("Stopping TFA Indexer Thread from TFAMain for Index Type: "+indexType+"due to caught Exception in Main TFAMain Block");

								Global.queue_indexer_thread_hash.get(indexType).stopThread();
							}
						}
					}

					if(tfaInventoryDirectoryMonitorThread!=null && tfaInventoryDirectoryMonitorThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping TFA Inventory Directory Monitor Thread due to caught Exception in Main TFAMain Block");
						tfaInventoryDirectoryMonitorThread.stopThread();
					}

					if(tfaDbUtlScoreThread!=null && tfaDbUtlScoreThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping TFADbUtlScoreThread Thread due to caught Exception in Main TFAMain Block");
						tfaDbUtlScoreThread.stopThread();
					}
					if(tfaDbUtlPurgeThread!=null && tfaDbUtlPurgeThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping TFADbUtlPurgeThread Thread due to caught Exception in Main TFAMain Block");
						tfaDbUtlPurgeThread.stopThread();
					}

					if(exadataVMCheckerThread!=null && exadataVMCheckerThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping Exa-VM Checker Thread due to caught Exception in Main TFAMain Block");
						exadataVMChecker.stopThread();
					}

					SecureTFA secTFA = Global.secureTFAThread;
					if(secTFA != null && secTFA.isAlive()) {
						TFACLogger.alertlogger.fatal("Stopping SecureTFA Thread due to caught Exception in Main TFAMain Block");
						secTFA.stopThread();
					}

					if (nonRootCAcceptor != null && nonRootCAcceptor.isAlive()) {
						TFACLogger.alertlogger.fatal("Interrupting Non Root Connection Acceptor Thread due to caught Exception in Main TFAMain Block");

						nonRootCAcceptor.interrupt();

					}
					if(tfaMonitorThread!=null && tfaMonitorThread.isAlive()){
						TFACLogger.alertlogger.fatal("Stopping Monitor Thread due to caught Exception in Main TFAMain Block");
						tfaMonitorThread.stopThread();
					}

					if (cAcceptor != null && cAcceptor.isAlive()) {
						TFACLogger.alertlogger.fatal("Interrupting ConnAccept Thread due to caught Exception in Main TFAMain Block");

						cAcceptor.interrupt();

					}

				}
			}
			finally{

				// Runs after every exit from the inner block. It closes a status reader left open
				// by an exception, closes the index writer and overwrites the status file with
				// stopped. It then waits five seconds and releases the lock in a nested finally,
				// so the lock is released even if the sleep is interrupted.
				if (stopfile != null)
					try{
						stopfile.close();
					} catch(IOException e) {
						TFACLogger.alertlogger.fatal("failed to close inputstream");
					}
				if (IndexGlobals.dataIndexer != null) {
					TFACLogger.alertlogger.fatal("Closing Indexer from TFAMain Block");
					IndexGlobals.dataIndexer.closeIndexWriter();
				}

				BufferedWriter bw;
				try {
					bw = new BufferedWriter(new FileWriter(Properties.statusFileName));
					bw.write("stopped");
					bw.newLine();
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				TFACLogger.alertlogger.info("TFAMain Completed at : " + Utilities.getDateTime());
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finally
				{
					unlockFile();
				}
			}
		} catch (IOException e) {
			// An IOException from opening the lock channel or from closing the pid file lands
			// here. These happen before the inner try begins, so its finally does not run.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// This closes the channel when startup failed before the inner try began. After
				// unlockFile has already closed it, a second close has no effect.
				if(null != channel) {
					channel.close();
				}
				if(null != stopfile) {
					stopfile.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error("TFAMain : Exception while closing resources: " + e.getMessage());
			}
		}

	}

	/**
	* Reads the TFA directories file and registers the DIAGDEST directories,
	* skipping the diag/rdbms directories.
	*/
	private static void readDirectoriesFile() {
		// Create a BufferedReader for the directories file.
		BufferedReader read = null;

		// A missing or unreadable file is printed and registers no directories. Lines read before
		// an I/O error stay registered.
		try{
			TFACLogger.alertlogger.info("Reading Directories from File: " + Properties.tfaDirectoriesFile);
			read = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));

			String line = "";

			// Register each DIAGDEST line except diag/rdbms directories.
			while ((line = read.readLine()) != null) {
				TFACLogger.alertlogger.debug("Considering directory " + line);
				// Only lines containing DIAGDEST are considered. Those ending in diag, then the
				// platform separator, then rdbms are skipped, so a line naming a path below
				// diag/rdbms still passes.
				if (line.contains("DIAGDEST")) {
					if (line.endsWith("diag"+ File.separator+"rdbms")) {
						TFACLogger.alertlogger.info("Not Adding Directory : " + line);
					} else {
						TFADirectoryManager.addFromFileLine(line);
					}
				}
			}
		}catch (IOException e){
			e.printStackTrace();
		}finally{
			try {
				if(null != read) {
					read.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error("TFAMain : Exception in readDirectoriesFile while closing resources: " + e.getMessage());
			}
		}
	}



	/**
	 * Releases the lock, closes its channel and deletes the lock file, then clears lock so that a
	 * repeated call does nothing. An IOException from release or close is printed and leaves lock
	 * set and the file in place.
	 */
	private static void unlockFile() {

		try{
			if(lock!=null)
			{
				lock.release();

				channel.close();
				lockFile.delete();

				lock=null;
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

    /**
     * Runs unlockFile when started. The null check on lock in unlockFile makes a run after main's
     * own release do nothing.
     */
    private static class ShutdownHook extends Thread
    {
        public void run()
        {
			TFAMain.unlockFile();
       }
    }

}
