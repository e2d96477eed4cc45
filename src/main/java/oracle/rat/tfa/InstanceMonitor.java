/*
 * Watches the host's running instances on a background thread and keeps the real-time alert-log
 * tailing threads in Global.alertLogThreadMap in line with that list. On each pass, run() fetches
 * the instance names and compares the sorted list with the previous pass's static instances list.
 * It interrupts tailing threads for instances that vanished, asks Global.rtScanThread to add
 * threads for new ones, and stores a startrtscan Action when the scanner is not running. When
 * instances lack scan files, a MissingScanFilesSearcher thread tries inventory and then
 * rediscovery, and adds instances still missing to the shared static ignoreInstances set. On
 * Linux, checkScanFilesIntegrity also looks for alert logs that went quiet because diagnostic_dest
 * moved, and starts a rediscover-only searcher for them.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Grepper;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeoutThread;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Runs as a long-lived thread named InstanceMonitor. Its static fields are read and replaced both
 * by this thread and by the MissingScanFilesSearcher threads it starts.
 */
public class InstanceMonitor extends Thread {
	private boolean stopThread = false;
	/**
	 * Instance names from the latest pass are its keys. The map is reassigned wholesale on each
	 * pass rather than updated in place.
	 */
	public static HashMap<String, Integer> instancesHash = new HashMap<>();
	/**
	 * Sorted instance names seen on the previous pass. An empty list sends run() past the
	 * comparison to the first-start check.
	 */
	public static List<String> instances = new ArrayList<>();
	/**
	 * Instances given up on after a full search found no scan files. getMissingScanFiles,
	 * instancesAndTailingThreadsMatch and the thread restart loop in run() all skip them.
	 */
	public static Set<String> ignoreInstances = new HashSet<>();
	/**
	 * Last searcher started. run() checks isAlive on it before starting another from the
	 * missing-thread branch.
	 */
	MissingScanFilesSearcher missingScanFilesSearcher = null;
	/**
	 * Minutes an alert log may go unmodified before checkScanFilesIntegrity looks for a moved
	 * diagnostic_dest.
	 */
	private final int DIAG_DEST_CHANGE_POLICY = 30;
	/**
	 * Minutes between diagnostic_dest integrity checks in run().
	 */
	private final int CHECK_SCAN_FILE_INTEGRITY_FREQ = 10;
	
	public InstanceMonitor(){
		HsJvmHeapDumper.installDumper(this);
	}
	/**
	 * Loops while stopThread is false and the rtscan flag in Global.kvBool is true. The
	 * missing-thread check first becomes eligible five minutes after start, and the integrity
	 * check ten minutes after start.
	 */
	public void run() {
		setName("InstanceMonitor");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 5); // Start checking in 5 minutes
		// nextCheck is set only here, so once the first five minutes pass, the missing-thread
		// check is eligible on every pass.
		Date nextCheck = cal.getTime();
		
		Calendar calFile = Calendar.getInstance();
		calFile.add(Calendar.MINUTE, CHECK_SCAN_FILE_INTEGRITY_FREQ);
		Date nextCheckAlertLog = calFile.getTime();
		
		// Kept across passes and recomputed only when the missing-thread check runs. While true,
		// it blocks the Linux integrity check, since a searcher started by either path may still
		// be working.
		boolean searcherRunning = false;
		while (!stopThread && Global.kvBool.get("rtscan")) {
			try {
				// Only the keys of the returned map are used below, as the current instance names.
				instancesHash = Utilities
						.getOracleInstanceList(Properties.isWindows());
				List<String> newInstances = new ArrayList<String>(
						instancesHash.keySet());
				// Both lists are sorted so that equals() and the merge walk below compare names in
				// order.
				if (newInstances.size() != 0)
					Collections.sort(newInstances);
				// With no previous list, the comparison is skipped and only the scanner start
				// check in the else-if applies.
				if (instances.size() != 0) {
					Collections.sort(instances);
					if (!instances.equals(newInstances)) {
						boolean newNew = false;
						// Merge walk over two sorted lists: names only in the old list lose their
						// tailing thread, and names only in the new list set newNew. Example: with
						// old [A,B,D] and new [A,C,D], A matches; B<C, so B's thread is
						// interrupted; D>C, so newNew is set and j moves on; then D matches.
						if (Global.isRtScanRunning()) {
							int i = 0, j = 0;
							while ((i < instances.size())
									&& (j < newInstances.size())) {
								if (instances.get(i).compareTo(
										newInstances.get(j)) == 0) {
									i++;
									j++;
								} else if (instances.get(i).compareTo(
										newInstances.get(j)) < 0) {
									String instanceName = instances.get(i);
									Thread t1 = Global.alertLogThreadMap
											.get(instanceName);
									if (t1 != null && t1.isAlive()) {
										TFACLogger.logger
												.info("Stopping Thread : "
														+ t1.getName()
														+ " as instance "
														+ instanceName
														+ " is not running");
										((DriverClassMT) t1).interruptRTScan();
										// Removing the entry keeps instancesAndTailingThreadsMatch
										// and checkScanFilesIntegrity from seeing the interrupted
										// thread.
										Global.alertLogThreadMap.remove(instanceName);
									}
									i++;
								} else {
									newNew = true;
									j++;
								}
							}
							// Old names left after the walk sort after every new name, so their
							// instances are gone too.
							while (i < instances.size()) {
								String instanceName = instances.get(i);
								Thread t1 = Global.alertLogThreadMap
										.get(instanceName);
								if (t1 != null && t1.isAlive()) {
									TFACLogger.logger.info("Stopping thread: "
											+ t1.getName() + "as instance "
											+ instanceName + " is not running");
									((DriverClassMT) t1).interruptRTScan();
									Global.alertLogThreadMap.remove(instanceName);
								}
								i++;
							}
							// If j stops short of the end, the new list has names sorting after
							// every old one that the walk never reached.
							if (j < newInstances.size()
									|| newNew) {
								TFACLogger.logger
										.info("New instance(s) has/have been discovered adding new threads");
								instances = newInstances;
								Global.rtScanThread.addNewTailingThreads();
							}
						} else {
							// When the list changed but the real-time scan is down, a startrtscan
							// Action is stored instead of adjusting threads.
							TFACLogger.logger.info("InstanceMonitor restarting scanner: ");
							new Action("startrtscan",
									Properties.getHostName(),
									"InstanceMonitor", "").store();
						}
					} else { // New Instances are same as earlier
						// The list is unchanged: look for instances without tailing threads, then
						// restart dead ones.
						Calendar now = Calendar.getInstance();
						if (now.getTime().after(nextCheck)) {
							if (missingScanFilesSearcher != null
									&& missingScanFilesSearcher.isAlive()) {
								searcherRunning = true;
							} else {
								searcherRunning = false;
							}
							// The match check looks only for map entries, so a dead thread still
							// counts as present here; the isAlive loop below handles that case.
							if (!instancesAndTailingThreadsMatch()
									&& searcherRunning == false) {
								// Each missing instance maps to the directory suffix its scan
								// files should end with.
								HashMap<String, String> missingInstances = (HashMap<String, String>) getMissingScanFiles();
								if (!missingInstances.isEmpty()){
									// No searcher starts while an inventory runs; because
									// nextCheck stays in the past, the check is tried again on a
									// later pass.
									if (TFAInventoryManager.isInventoryRunning()) {
										TFACLogger.logger.info("MissingScanFilesSearcher not started, waiting for current inventory to complete");
									} else {
										// This local shadows the static ignoreInstances set, so
										// the loop below reaches the set through the class name.
										String ignoreInstances = "";
										String foundInstances = "";
										for (String instanceName : instances) {
											if (InstanceMonitor.ignoreInstances
													.contains(instanceName))
												ignoreInstances += instanceName + ", ";
											if (Global.alertLogThreadMap
													.containsKey(instanceName)) {
												foundInstances += instanceName + ", ";
											}
										}
										TFACLogger.alertlogger.error("Missing Tailing Threads"
												+ " - IgnoreInstances: ["
												+ ignoreInstances
												+ "]"
												+ " Tailing threads: ["
												+ foundInstances + "]"
												+ " instances: " + instances.toString());
										TFACLogger.alertlogger.info("Starting MissingScanFilesSearcher thread for instances: " + missingInstances.keySet().toString());
										missingScanFilesSearcher = new MissingScanFilesSearcher(missingInstances);
										missingScanFilesSearcher.start();
										searcherRunning = true;
									}
								}
							}
						}

						// Any non-ignored instance whose tailing thread is missing or dead
						// triggers one addNewTailingThreads call, then the loop stops.
						if (Global.isRtScanRunning()) {
							boolean createNewThreads = false;
							for (String name : instances) {
								Thread t = Global.alertLogThreadMap.get(name);
								if ((t != null && t.isAlive()) ||
										ignoreInstances.contains(name)) {
									continue;
								} else {
									createNewThreads = true;
									break;
								}
							}

							if (createNewThreads) {
								Global.rtScanThread.addNewTailingThreads();
							}
						} else {
							TFACLogger.logger.info("InstanceMonitor restarting scanner: ");
							new Action("startrtscan", 
									Properties.getHostName(), "InstanceMonitor", "").store();
						}
					}
				} else if (newInstances.size() > 0 &&
						!Global.isRtScanRunning()) {
					TFACLogger.logger.info("InstanceMonitor restarting scanner: ");
					new Action("startrtscan", 
							Properties.getHostName(), "InstanceMonitor", "").store();
				}
				// Stored after the comparison so that the next pass compares against this list.
				instances = newInstances;
				TFACLogger.logger.debug(("Instance List : " + instances.toString()));
				
				// Integrity checks run only on Linux, every CHECK_SCAN_FILE_INTEGRITY_FREQ
				// minutes, and never while searcherRunning is true.
				if (Properties.isLinux() && searcherRunning == false ) {
					Calendar calFileTmp = Calendar.getInstance();
					if (calFileTmp.getTime().after(nextCheckAlertLog)) {
						// Schedule the next integrity check
						calFileTmp = Calendar.getInstance();
						calFileTmp.add(Calendar.MINUTE, CHECK_SCAN_FILE_INTEGRITY_FREQ);
						nextCheckAlertLog = calFileTmp.getTime();

						// Method will return all instances whose diagnostic_dest has changed. The
						// information will be used to rediscover their directories.
						HashMap<String, String> entities = (HashMap<String, String>) checkScanFilesIntegrity();

						if (!entities.isEmpty()) {
							TFACLogger.alertlogger.info("Starting MissingScanFilesSearcher thread, diagnostic_dest "
									+ "has changed for instances: " + entities.keySet().toString());
							missingScanFilesSearcher = new MissingScanFilesSearcher(entities);
							// Only rediscover directories for the changed diagnostic_dest.
							missingScanFilesSearcher.setMode("only-rediscover"); 
							missingScanFilesSearcher.start();
							searcherRunning = true;
						}
					}
				}

				TFACLogger.logger.debug(("InstanceMonitor wait begins"));
				// wait needs this object's monitor. stopThread() takes the same monitor and calls
				// notifyAll to end the wait early.
				synchronized (this) {
					wait(30000);
				}
				TFACLogger.logger.debug(("InstanceMonitor wait ends"));
			} catch (InterruptedException e1) {
				// An interrupt ends the loop.
				stopThread = true;
			} catch (Exception e) {
				// Other failures are printed and the loop goes on. An exception thrown before the
				// wait skips it, so the next pass starts at once.
				e.printStackTrace();
			}
		}
		TFACLogger.alertlogger.info("Thread Completed");
	}

	/**
	 * Returns true when every instance not in ignoreInstances has an entry in
	 * Global.alertLogThreadMap, alive or not. An empty instance list gives true.
	 */
	private boolean instancesAndTailingThreadsMatch() {
		for (String instanceName : instances) {
			if (!InstanceMonitor.ignoreInstances.contains(instanceName)) {
				if (!Global.alertLogThreadMap.containsKey(instanceName)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Lists instances in the static instances list that have no entry in
	 * ScanFileEntity.getScannedFiles and are not ignored, each mapped to the path suffix its scan
	 * files should sit under. For example, ORCL1 maps to ORCL1/trace and CRS-SCAN maps to
	 * crs/trace. Special names get their own suffix only when the matching Global.kvBool flag is
	 * on, so DISKMON with scandiskmon off falls to the default, DISKMON/trace.
	 */
	public static Map<String, String> getMissingScanFiles() {
		Map<String, String> missingInstances = new HashMap<String, String>();
		
		// Look out for missing scan files
		Map<String, ?> scannedFiles = ScanFileEntity
				.getScannedFiles();
		for (String instanceName : instances) {
			String scanFilePostfix = "";
			if (!scannedFiles.containsKey(instanceName)) {
				if (InstanceMonitor.ignoreInstances.contains(instanceName))
					continue;
				
				if (instanceName.equalsIgnoreCase("CRS-SCAN")) {
					scanFilePostfix = "crs" + File.separator + "trace";
				} else if (Global.kvBool.get("scandiskmon") &&
						instanceName.equalsIgnoreCase("DISKMON")) {
					scanFilePostfix = "crs" + File.separator + "trace";
				} else if (Global.kvBool.get("scanacfslog") &&
						instanceName.equalsIgnoreCase("ACFS-LOG")) {
					scanFilePostfix = Properties.getHostName() + File.separator + "acfs";
				} else if (Global.kvBool.get("scanacfseventlog") &&
						instanceName.equalsIgnoreCase("ACFS-EVENT")){
					scanFilePostfix = Properties.getHostName() + File.separator + "acfs";
				} else if(Global.kvBool.get("scanvarlog") && 
						instanceName.equalsIgnoreCase("VAR-LOG-MESSAGES")) {
					scanFilePostfix = File.separator + "var" + File.separator + "log";
				} else {
					scanFilePostfix = instanceName + File.separator + "trace";
				}
				missingInstances.put(instanceName, scanFilePostfix);
			}
		}
		return missingInstances;
	}

	/**
	 * Sets the flag and wakes run() from its 30-second wait; the loop then exits at its next
	 * condition check.
	 */
	public synchronized void stopThread(){
		this.stopThread = true;
		notifyAll();
	}

	// Method will check if the diagnostic_dest has changed for an instance. Only instances which are 
	// tailed for alert log changes will be checked to determine if alert log and/or trace files have 
	// been moved.
	private Map<String, String> checkScanFilesIntegrity() {
		HashMap<String, String> dirs = new HashMap<>();
		Calendar calNow = Calendar.getInstance();
		// The cutoff is now minus DIAG_DEST_CHANGE_POLICY minutes; only alert logs last modified
		// before it are examined.
		calNow.add(Calendar.MINUTE, -DIAG_DEST_CHANGE_POLICY);
		for (String name : instances) {
			String instanceName = "";
			try {
				// Names that fail validation are skipped before they reach the pgrep match and the
				// lsof regex below.
				instanceName = Security.validate(name, ValidateType.STRINGWITHCOMMONCHARS);
			} catch (TFAValidationException ex) {
				TFACLogger.logger.error("Message: " + ex.getMessage(), ex);
				continue;
			}

			// Only instances where alert log monitoring is set, we check whether the diagnostic dest has
			// changed.
			if (Global.alertLogThreadMap.containsKey(instanceName) &&
					!instanceName.equals("CRS-SCAN") &&
					!instanceName.equals("DISKMON") &&
					!instanceName.equals("ACFS-LOG") &&
					!instanceName.equals("ACFS-EVENT") &&
					!instanceName.equals("VAR-LOG-MESSAGES")) {
				DriverClassMT t = (DriverClassMT)
					Global.alertLogThreadMap.get(instanceName);

				// Only live tailing threads are checked. The tailed file name is the alert log
				// path that is compared below.
				if (t != null && t.isAlive()) {
					String filePath = t.getFileEntity().getFileName();
					File f = new File(filePath);
					String os = System.getProperty("os.name").toLowerCase();

					// An alert log file that does not exist is skipped, as is one modified within
					// the last DIAG_DEST_CHANGE_POLICY minutes.
					if (f.exists() && calNow.getTime().getTime() > f.lastModified()) {
						String trcPath = instanceName + File.separator + "trace";
						String traceDir = "";
						String cmdOutput = "";

						// The alert log has not been modified lately, so look up the trace directory
						// currently used by the instance's dia0 process
						String pgrep = HandlersUtil.getCommandLocation("pgrep");
						HandlersUtil.getCommandLocation("grep");
						HandlersUtil.getCommandLocation("awk");
						String sh = HandlersUtil.getCommandLocation("sh");
						String lsof = HandlersUtil.getCommandLocation("lsof");
						String pgrepDia0Command = "";

						// Linux pgrep takes -a and other systems take -fl. Either way, each output
						// line is read below as a pid followed by the process name or command
						// line.
						if (os.contains("linux")) {
							pgrepDia0Command = pgrep + " -a dia0_";
						} else {
							pgrepDia0Command = pgrep + " -fl dia0_";
						}

						TimeoutThread timeoutThread = null;
						String pid = "";
						Process lsofP;

						cmdOutput = ExecUtil.execCommand(new String[]{sh, "-c",
								pgrepDia0Command}, 2, TimeUnit.SECONDS).trim();
						String[] cmdOutputTmp = cmdOutput.split("\n");
						for (String cmdOuputT : cmdOutputTmp) {
							// Runs of whitespace are collapsed before splitting. For a line like
							// 4321 ora_dia0_ORCL1, the pid is 4321 and the second field ends with
							// dia0_ORCL1; the first matching line wins.
							String[] splitData = cmdOuputT.replaceAll("\\s+", " ").split(" ");
							if (splitData.length > 1) {
								if (splitData[1].endsWith("dia0_" + instanceName)) {
									pid = splitData[0].trim();
									break;
								}
							}
						}

						TFACLogger.logger.debug("Instance: " + instanceName + " dia0 pid: " + pid);
						if (pid.isEmpty()) {
							TFACLogger.logger.info("Unable to determine diagnostic_dest due to "
									+ "dia0 is not running for instance: " + instanceName);
							continue;
						}

						try {
							// Only a numeric pid reaches the lsof arguments and the regex.
							pid = Security.validate(pid, ValidateType.INTEGER);
						} catch (TFAValidationException ex) {
							TFACLogger.logger.error("Message: " + ex.getMessage() + " instance: "
									+ instanceName + " cmdoutput: " + cmdOutput, ex);
							continue;
						}

						BufferedReader output = null;
						try {
							// Matches lsof lines naming this instance's dia0 trace file, for
							// example one containing trace/ORCL1_dia0_4321 and ending in trc. The
							// last whitespace-separated field of the first match is taken as the
							// file path.
							String regex = ".*" + Pattern
									.quote("trace" + File.separator + instanceName + "_dia0_" + pid) + ".*trc$";
							lsofP = ExecUtil.execute(lsof, new String[]{"-p", pid});
							// The lsof process gets five seconds. An IOException caused by that
							// timeout is not logged.
							timeoutThread = ExecUtil.addTimeoutToProcess("lsof -p " + pid, lsofP, 5, TimeUnit.SECONDS);
							output = new BufferedReader(new InputStreamReader(lsofP.getInputStream()));
							List<String> cmdOutputList = Grepper.readerGrep(regex, output);
							if (!cmdOutputList.isEmpty()) {
								String[] values = cmdOutputList.get(0).split("\\s+");
								traceDir = values[values.length - 1].trim();
							}

						} catch (TFAValidationException ex1) {
							TFACLogger.logger.error("ValidationException: "
									+ ex1.getMessage(), ex1);
							traceDir = "";
						} catch (IOException ex2) {
							if (timeoutThread != null && !timeoutThread.isTimeout()) {
								TFACLogger.logger.error("IOException: " + ex2.getMessage(), ex2);
							}
							traceDir = "";
						} finally {
							// The reader is closed whether or not lsof succeeded.
							if (output != null) {
								try {
									output.close();
								} catch (IOException ex) {
								}
							}
						}

						TFACLogger.logger.debug("Instance: "
								+ instanceName + " traceDir: " + traceDir);
						if (traceDir.isEmpty()) {
							TFACLogger.logger.debug("Unable to determine"
									+ " diagnostic_dest due to dia0 "
									+ " trace file is not open for instance: "
									+ instanceName);
							continue;
						}

						// Both the alert log path and the trace dir must contain the instance trace path
						if (filePath != null && filePath.lastIndexOf(trcPath) == -1) {
							TFACLogger.alertlogger.warn("trace "
									+ trcPath + " was not found in alertPath. "
									+ "alertPath="
									+ filePath);
							continue;
						} else if (traceDir != null &&
								traceDir.lastIndexOf(trcPath) == -1) {
							TFACLogger.alertlogger.warn("trace " + trcPath
									+ " was not found in traceDir. "
									+ "traceDir=" + traceDir);
							continue;
						}

						String key = instanceName;
						// Each prefix runs up to and including the last occurrence of the instance
						// trace path, which the checks above require. Example: alert log
						// /u01/db/ORCL1/trace/alert_ORCL1.log gives /u01/db/ORCL1/trace, and dia0
						// file /u02/db/ORCL1/trace/ORCL1_dia0_4321.trc gives /u02/db/ORCL1/trace,
						// so the two differ.
						String oldDiag = filePath.substring(0, filePath.lastIndexOf(trcPath) + trcPath.length());
						String newDiag = traceDir.substring(0, traceDir.lastIndexOf(trcPath) + trcPath.length());
						TFACLogger.logger.debug("Oldtrace: " + oldDiag + " newTrace: " + newDiag);

						// A move counts only if the new directory exists; the instance is then
						// recorded and its tailing thread interrupted. The rediscover-only search
						// uses only the keys of the returned map.
						if (!oldDiag.equals(newDiag) && new File(newDiag).exists()) {
							TFACLogger.alertlogger.info("New diagnostic_dest discovered: " + newDiag
									+ " for instance: " + key);
							dirs.put(key, "<T>");
							t.interruptRTScan();
						} else {
							TFACLogger.logger.debug("Diagnostic_dest is the same for instance: "
									+ instanceName + " even when alert log has not been modified in "
									+ "last "
									+ DIAG_DEST_CHANGE_POLICY + " min");
						}
					}
				}
			}
		}
		return dirs;
	}

	/**
	 * Searches in the background for the directories of instances whose scan files are missing.
	 * The map passed in holds instance names and their expected path suffixes, and run() replaces
	 * it as instances are found. InstanceMonitor calls setMode before start().
	 */
	public class MissingScanFilesSearcher extends Thread {
		private HashMap<String, String> missingInstances;
		/**
		 * "full" runs inventory, rediscovery and ignore marking, and "only-rediscover" runs
		 * rediscovery alone. Any other value leaves run() with nothing to do.
		 */
		private String mode = "full";

		public MissingScanFilesSearcher(
				HashMap<String, String> missingInstances) {
			HsJvmHeapDumper.installDumper(this);
			this.missingInstances = missingInstances;
		}
		
		/**
		 * Reads the directories file line by line and returns, for each requested instance it can
		 * place, a DIAGDEST directory that exists and ends with that instance's expected suffix.
		 * Each line is split on % into at least three fields: the second is the directory
		 * category, and the text after the first = in the third is the path. A read failure is
		 * logged, and whatever was found so far is returned.
		 */
		public HashMap<String, String> getDiagDestForInstances(HashMap<String, String> loadedInstances) {
			BufferedReader tfaReader = null;
			String line = "";
			HashMap<String, String> loadedDiagDest = new HashMap<>();
			
			try {
				TFACLogger.logger.debug("Reading Directories File: "
						+ Properties.tfaDirectoriesFile);
				tfaReader = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
				while ((line = tfaReader.readLine()) != null) {
					String directoryName = "";
					String directoryPath = "";
					if (line.contains("DIAGDEST")) { // Ignore all but DEST
						                             // dirs
						String[] words = line.split("%");
						String instanceName = "";

						// Check first component in the tfa_directories.txt
						if (words.length >= 3) {
							directoryName = words[1];
							directoryPath = words[2].substring( words[2].indexOf("=") + 1);
						} else {
							// skip this line
							continue;
						}

						// Check directory category and file type
						if (directoryName.startsWith("ACFS"))  {
							if(loadedInstances.containsKey("ACFS-LOG")) {
								instanceName = "ACFS-LOG";	
							} else if (loadedInstances.containsKey("ACFS-EVENT")) {
								instanceName = "ACFS-EVENT";
							}
						} else if (directoryName.startsWith("OS")) {
							if(loadedInstances.containsKey("VAR-LOG-MESSAGES")) {
								instanceName = "VAR-LOG-MESSAGES";
							}
						} else if (directoryName.startsWith("CRS")) {
							if(loadedInstances.containsKey("CRS-SCAN")) {
								instanceName = "CRS-SCAN";
							} else if (loadedInstances.containsKey("DISKMON")) {
								instanceName = "DISKMON";
							}
						} else if (directoryName.startsWith("RDBMS") || 
								directoryName.startsWith("ASMPROXY")) {
							// Instance name is last component
							String[] nameComps = directoryName.split("\\|");
							if (nameComps.length == 3) {
								instanceName = nameComps[2];
							} else {
								continue;
							}
						} else if(directoryName.startsWith("ASM")) {
							String[] nameComps = directoryName.split("\\|");
							if (nameComps.length == 2) {
								instanceName = nameComps[1];
							} else {
								continue;
							}
						} else {
							// We don't care about any other directory category
							continue;
						}

						if (loadedInstances.containsKey(instanceName)) {
							String scanFilePostfix = loadedInstances
									.get(instanceName);
							String tmpInstance = instanceName;
							// CRS-SCAN and DISKMON directories end in crs, so comparing against
							// crs lets a path like /x/crs gain /trace and match the crs/trace
							// suffix.
							if (tmpInstance.equals("CRS-SCAN") ||
									tmpInstance.equals("DISKMON"))
								tmpInstance = "crs";

							// We append 'trace' to other instances
							if (!directoryName.startsWith("ACFS") && 
									!directoryName.startsWith("OS")) {
								// Example: the path /x/ORCL1 becomes /x/ORCL1/trace, which ends
								// with the ORCL1/trace suffix from getMissingScanFiles. ACFS and
								// OS suffixes do not end in trace, so those paths are left alone.
								if (directoryPath.endsWith(tmpInstance)) {
									directoryPath += File.separator + "trace";
								}
							}

							if (directoryPath.endsWith(scanFilePostfix) &&
									new File(directoryPath).exists()) {
								boolean loadFileType = false;
								// When several lines give a directory for the same instance, the
								// one with the newer modification time is kept.
								if (loadedDiagDest.containsKey(instanceName)) {
									File alertLog = new File(directoryPath);

									File oldAlertLog = new File(loadedDiagDest
											.get(instanceName));

									if (alertLog.lastModified() > oldAlertLog.lastModified()) {
										TFACLogger.alertlogger
												.info("TFAC found a more "
														+ "recient diagDest: "
														+ directoryPath + " for instance: "
														+ instanceName + " Discarding old diagdest: "
														+ loadedDiagDest.get(instanceName));
										loadedDiagDest.put(instanceName, directoryPath);
										loadFileType = true;
									} else {
										TFACLogger.alertlogger
												.info("TFAC - Discarding old diagdest: "
														+ directoryPath + " for"
														+ " instance: " + instanceName);
									}
								} else {
									TFACLogger.alertlogger
											.info("TFAC found diagDest: "
													+ directoryPath + " for instance: "
													+ instanceName);

									loadedDiagDest.put(instanceName, directoryPath);
									loadFileType = true;
								}

								if (loadFileType) { // For ACFS and CRS the
													// directory also serves the
													// related entries
									if (directoryName.startsWith("ACFS")) {
										String filesToLoad[] = {"ACFS-LOG","ACFS-EVENT"};
										for (String file : filesToLoad) {
											if (loadedInstances.containsKey(file)) {
												loadedDiagDest.put(file, directoryPath);
											}
										}
									} else if (directoryName.startsWith("CRS")) {
										String filesToLoad[] = {"CRS-SCAN", "DISKMON"};
										for (String file : filesToLoad) {
											if (loadedInstances.containsKey(file)) {
												loadedDiagDest.put(file, directoryPath);
											}
										}
									}
								}
							}
						}
					}

				} // End of while loop
			} catch (IOException e) {
				TFACLogger.logger.error("IOException in reading tfa_directories.txt");
			} finally {
				try {
					if (null != tfaReader) {
						tfaReader.close();
					}
				} catch (IOException e) {
					TFACLogger.logger.error("Exception in reading tfa_directories.txt while closing "
							+ "resources: " + e.getMessage());
				}
			}
			return loadedDiagDest;
		}

		/**
		 * In full mode, finds DIAGDEST directories, runs a directory-specific inventory on them
		 * and waits for it, then recomputes what is still missing. If anything is left, it runs a
		 * rediscovery for those names, waits, and adds every instance still missing to
		 * ignoreInstances. Rediscover-only mode runs just the rediscovery step and never marks
		 * instances ignored.
		 */
		public void run() {
			HashMap<String, String> tmpMap = new HashMap<>();
			if (mode.equalsIgnoreCase("full")) {
				HashMap<String, String> loadedDiagDest = (HashMap<String, String>)
						getDiagDestForInstances(missingInstances);

				if (!loadedDiagDest.isEmpty()) {
					// A set, since paired names such as CRS-SCAN and DISKMON can share one
					// directory.
					Set<String> diagDirectories = new HashSet<>();
					
					for (String instanceName : loadedDiagDest.keySet()) {
						diagDirectories.add((String) loadedDiagDest.get(instanceName));
					}

					// Means we found diag dirs for some instances
					TFACLogger.alertlogger.info("About to run inventory to find "
							+ "ScanFileEnities, for instances: "
							+ loadedDiagDest.toString());
					Action action = new Action("runinventory", 
							Properties.getHostName(),
							"InstanceMonitor", "dirSpecific");
					TFAInventoryManager tfaInventory = new TFAInventoryManager(action, diagDirectories);
					Thread inventoryThread = new Thread(tfaInventory, "TFAInventoryManager");
					inventoryThread.start();

					try {
						// Joining keeps the recount below from running before the inventory ends.
						// An interrupt is only logged, and the recount still runs.
						inventoryThread.join();
					} catch (InterruptedException e) {
						TFACLogger.alertlogger.error("Inventory has been interrupted "
								+ "while trying to get scan file entities back"
								+ " for instances : "
								+ loadedDiagDest.toString());
					}

					// getMissingScanFiles covers every current instance, so the new missing map
					// can include names outside the original request.
					HashMap<String, String> tmpScanFiles = (HashMap<String, String>)
							getMissingScanFiles();
					Set<String> discoveredInstances = new HashSet<>();
					for(String instanceName : missingInstances.keySet()) {
						if(!tmpScanFiles.containsKey(instanceName)){
							discoveredInstances.add(instanceName);
						}
					}

					TFACLogger.alertlogger.info("After inventory, discovered "
							+ "scan files for instances: "
							+ discoveredInstances.toString());
					tmpMap = new HashMap<String, String>(tmpScanFiles);
					TFACLogger.alertlogger.info("Still missing scan file for instances: "
							+ tmpMap.keySet().toString());
					missingInstances = new HashMap<String, String>(tmpMap);
				}

				// Nothing is left missing, so rediscovery and the ignore step are skipped. If no
				// directories were found, the map is unchanged and rediscovery still runs.
				if (missingInstances.isEmpty())
					return;
			}

			// Rediscovery runs in both "full" and "only-rediscover" modes
			if (mode.equalsIgnoreCase("full") ||
					mode.equalsIgnoreCase("only-rediscover")) {
				ArrayList<String> instances = new ArrayList<>(missingInstances.keySet());
				TFACLogger.alertlogger.info("About to run rediscover to find "
						+ "directories for instances: " + instances.toString());

				// The rediscovery thread is created with "full" in both modes; only the instance
				// list differs.
				RediscoveryThread rdThread = new RediscoveryThread("full");
				rdThread.setInstancesList(instances);
				rdThread.start();

				try {
					rdThread.join();
				} catch (InterruptedException e) {
					TFACLogger.alertlogger.error("Rediscovery has been interrupted "
							+ "while trying to discover directories for instances:"
									+ " " + instances.toString());
				}

				HashMap<String, String> tmpScanFiles = (HashMap<String, String>)
						getMissingScanFiles();
				Set<String> discoveredInstances = new HashSet<>();
				for (String instanceName : missingInstances.keySet()) {
					if (!tmpScanFiles.containsKey(instanceName)) {
						discoveredInstances.add(instanceName);
					}
				}

				TFACLogger.alertlogger.info("After Rediscovery, "
						+ "discovered scan files for instances: "
						+ discoveredInstances.toString());
				tmpMap = new HashMap<>(tmpScanFiles);

				TFACLogger.alertlogger.info("Still missing scan file for instances: "
						+ tmpMap.keySet().toString());
				missingInstances = new HashMap<String, String>(tmpMap);
			}

			// Only a full search marks names ignored. While ignored, they are left out of
			// missing-file searches and thread restart checks in InstanceMonitor.
			if (mode.equalsIgnoreCase("full") && !missingInstances.isEmpty()) {
				for (String missingInstance : missingInstances.keySet())
					InstanceMonitor.ignoreInstances.add(missingInstance);
			}
		}
		
		/**
		 * run() reads the mode once it starts, so the rediscover-only path in InstanceMonitor sets
		 * it before start().
		 */
		public void setMode(String mode) {
			this.mode = mode;
		}
	}
}
