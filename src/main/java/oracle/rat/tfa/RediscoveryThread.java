/*
 * Runs one rediscovery pass on its own thread. Unless the mode is "readonly", it starts the tfactl
 * script under the TFA home with "rediscover -mode <mode> -auto", adding "-instances" when a list
 * was set. It logs the script's output at debug level, then empties the temporary stack directory,
 * and if no CRS home is known it reads one from the properties file. Both paths then parse the
 * directories file, count diag locations and databases, and start and join an inventory run when
 * any location succeeded. Timing and counts collect in rediscMetrics and go to the stat log at the
 * end.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DiskLimitException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.lang.TFAThread;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class RediscoveryThread extends TFAThread {

	/**
	 * stopRediscovery clears this from another thread so that run stops reading script output
	 * after the current line.
	 */
	private boolean keepReading = true;
	/**
	 * The running script process. It stays null until the script starts, and is destroyed either
	 * in run after reading or by stopRediscovery.
	 */
	private Process p = null;
	/**
	 * Passed to tfactl as the -mode value. "readonly" skips the script and only rereads the
	 * directories file, and "lite" limits the later inventory to the newly found directories.
	 */
	private String mode = null;
	/**
	 * When set before the thread starts, it is joined with commas into the -instances argument;
	 * for example, [a, b] gives "a,b".
	 */
	private List<String> instancesList = null;
	/**
	 * Label-to-value pairs filled by run and readDirectoriesFile and printed, sorted by label, at
	 * the end of run.
	 */
	private HashMap<String, String> rediscMetrics = new HashMap<String,String>();

	/**
	 * Leaves mode null, which run treats like any mode other than "readonly".
	 */
	public RediscoveryThread() {
		HsJvmHeapDumper.installDumper(this);
	}

	public RediscoveryThread(String mode) {
		this.mode = mode;
		HsJvmHeapDumper.installDumper(this);
	}

	public void run() {
		rediscMetrics.put("Rediscovery start time", new Date().toString());
		long t1 = System.currentTimeMillis();
		// A null mode also takes this branch and runs the script.
		if(mode == null || !mode.equals("readonly")) {
			TFACLogger.logger.info("Rediscovery Thread started in Mode : " + this.mode);
			String pathToRediscoveryScript = Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfactl";
			TFACLogger.logger.debug("pathToRediscoveryScript : " + pathToRediscoveryScript);

			BufferedReader bufferedRead = null;
			try {
				String tfaArgs[] = null;
				// Both platform branches build the same argument list.
				if(Properties.isWindows()) {
					if(instancesList == null) {
						tfaArgs = new String[]{"rediscover", "-mode", this.mode, "-auto"};
					}
					else {
						String instances = String.join(",", this.instancesList);
						tfaArgs = new String[]{"rediscover", "-mode", this.mode, "-auto", "-instances", instances};
					}
				}
				else {
					if(instancesList == null) {
						tfaArgs = new String[]{"rediscover", "-mode", this.mode, "-auto"};
					}
					else {
						String instances = String.join(",", this.instancesList);
						tfaArgs = new String[]{"rediscover", "-mode", this.mode, "-auto", "-instances", instances};
					}
				}

				try {
					// On a validation or I/O failure the thread returns at once, with no
					// directories-file parse and no metrics report.
					p = ExecUtil.execute(pathToRediscoveryScript, tfaArgs, null, null);
				} catch (TFAValidationException | IOException e) {
					TFACLogger.logger.error("Failed to validate command " + String.join(" ", tfaArgs) + "due to " + e.getMessage(), e);
					return;
				}
				bufferedRead = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String temp = null;
				// keepReading is checked before each read, so a stop request ends the loop once
				// the next line or end of output arrives.
				while (keepReading && (temp = bufferedRead.readLine()) != null) {
					TFACLogger.logger.debug("Rediscovery script --->>> " + temp);
				}
				TFACLogger.logger.debug("Out of while loop in Rediscovery thread " + keepReading);
				if (p != null) {				
					TFACLogger.logger.debug("Destroying " + p);
					// Ends the process whether the loop stopped at end of output or on a stop
					// request.
					p.destroy();
				}

				// Only the direct children of this scratch directory are deleted; the directory
				// itself is kept.
				File dirToDelete = new File(Properties.tmpDir + File.separator + ".discover_ora_stacksh");
				TFACLogger.logger.debug("Prior to destroying process, checking for existence of " + dirToDelete.getAbsolutePath() + " : " + dirToDelete.exists());

				TFACLogger.logger.debug("Checking for existence of " + dirToDelete.getAbsolutePath() + " : " +dirToDelete.exists());
				if(dirToDelete.exists()) {
					TFACLogger.logger.debug("cleaning directory " + dirToDelete.getAbsolutePath());
					File children[] = dirToDelete.listFiles();
					for(File f: children) {
						f.delete();
					}
				}
				// Closed and set to null here so the finally block does not close it a second
				// time.
				bufferedRead.close();
				bufferedRead = null;
				TFACLogger.logger.info("Rediscovery completed...");
				// May start an inventory run and block until it finishes.
				readDirectoriesFile();
				TFACLogger.logger.debug("*******COMPLETED REDISCOVERY*******");
				TFADirectoryManager.dumpDirectoriesWithNoMappings();
			} catch (DiskLimitException e) {
				TFACLogger.logger.error("RediscoveryThread : DiskLimitException - Full disk, exiting thread ...");
				return;
			} catch (IOException e) {
				TFACLogger.logger.error("RediscoveryThread : IOException in running rediscovery");
			} finally {
				try {
					if(null != bufferedRead)
						bufferedRead.close();
				} catch(IOException io) {
					TFACLogger.logger.error("RediscoveryThread : Exception while closing resources: " + io.getMessage());
				}
			}
			// Takes the first properties line containing "CRS_HOME=". substring(9) drops the
			// 9-character key, so "CRS_HOME=/u01/grid" yields "/u01/grid" when the key starts the
			// line.
			if(Properties.getCRSHome() == null) {
				TFACLogger.logger.debug("Reading Properties File: " + Properties.tfaPropertiesFile);
				BufferedReader properFileReader = null;
				try {
					properFileReader = new BufferedReader(new FileReader(Properties.tfaPropertiesFile));
					String aLine = null;
					while ((aLine = properFileReader.readLine()) != null) {
						if (aLine.contains("CRS_HOME=")) {
							TFACLogger.logger.debug("Setting CRS_HOME = " + aLine.substring(9));
							Properties.getInstance();
							Properties.setCRSHome(aLine.substring(9));
							break;
						}
					}
				} catch (FileNotFoundException fnf) {
					TFACLogger.logger.error("RediscoveryThread : FileNotFoundException for " + Properties.tfaPropertiesFile);
				} catch (TFAValidationException tf) {
					TFACLogger.alertlogger.error("RediscoveryThread : Validation Exception  Reading " + Properties.tfaPropertiesFile);
				} catch (IOException e) {
					TFACLogger.logger.error("RediscoveryThread : IOException while reading " + Properties.tfaPropertiesFile);
				} finally {
					try {
						if(null != properFileReader)
							properFileReader.close();
					} catch(IOException io) {
						TFACLogger.logger.error("RediscoveryThread : Exception while closing resources: " + io.getMessage());
					}
				}
			}
		}
		else {
			TFACLogger.logger.info("Rediscovery Only reading directories file started...");
			readDirectoriesFile();
		}
		rediscMetrics.put("Rediscovery end time", new Date().toString());
		// Elapsed time since t1, formatted to two decimals with an "s" suffix.
		rediscMetrics.put("Time taken for rediscovery", String.format("%.2f", Utilities.elapsedTime(t1))+"s");
		rediscMetrics.put("Rediscovery mode", this.mode);
		rediscMetrics.put("Rediscovery execution", "auto");
		printRediscoveryMetrics();

	}

	/**
	 * Sorting the labels keeps the report order stable. Each pair is logged as an indented "label
	 * : value" line in a single stat-log entry.
	 */
	private void printRediscoveryMetrics() {
		StringBuilder sb = new StringBuilder("\nRediscovery General Information\n");
		String disMsg[] = rediscMetrics.keySet().toArray(new String[rediscMetrics.keySet().size()]);
		Arrays.sort(disMsg);
		String padding = "  ";
		for(String s: disMsg) {
			String value = rediscMetrics.get(s);
			sb.append(padding).append(s).append(" : ").append(value).append("\n");
		}
		TFACLogger.statlogger.info(sb.toString());
	}

	/**
	 * Does the same process and scratch-directory cleanup that run does after its loop, and can be
	 * called before the script has started, while p is still null.
	 */
	public void stopRediscovery() {
		TFACLogger.logger.debug("Received signal to stop rediscovery from periodic checker");
		keepReading = false;
		if (p != null) {				
			TFACLogger.logger.debug("Destroying " + p);
			p.destroy();
		}

		File dirToDelete = new File(Properties.tmpDir + File.separator + ".discover_ora_stacksh");
		TFACLogger.logger.debug("Prior to destroying process, checking for existence of " + dirToDelete.getAbsolutePath() + " : " + dirToDelete.exists());

		TFACLogger.logger.debug("Checking for existence of " + dirToDelete.getAbsolutePath() + " : " +dirToDelete.exists());
		if(dirToDelete.exists()) {
			TFACLogger.logger.debug("cleaning directory " + dirToDelete.getAbsolutePath());
			File children[] = dirToDelete.listFiles();
			for(File f: children) {
				f.delete();
			}
		}
	}

	/**
	 * Each line containing DIAGDEST goes to TFADirectoryManager.addFromFileLine. A result starting
	 * with FAIL marks the line's database as failed. Any other result counts the line as a diag
	 * location and keeps the text after the first "=" for inventory.
	 */
	public void readDirectoriesFile() {
		int diagLocs = 0;
		Set<String> inventoryDirectories = new HashSet<>();

		// Open the file
		BufferedReader bufferedRead = null;
		String aLine;
		Set<String> failedDBs = new HashSet<>();
		Set<String> allDBs = new HashSet<>();
		try {
			TFACLogger.logger.debug("Reading Directories File: "
					+ Properties.tfaDirectoriesFile);
			bufferedRead = new BufferedReader(new FileReader(
					Properties.tfaDirectoriesFile));
			while ((aLine = bufferedRead.readLine()) != null) {
				if (aLine.contains("DIAGDEST")) {
					// Check for return code
					String ret = TFADirectoryManager.addFromFileLine(aLine);
					if(ret.startsWith("FAIL")) {
						if(aLine.contains("RDBMS")) {
							// Find out how many databases failed
							String[] splitstr = aLine.split("%");
							String dbname = "";
							if (splitstr.length > 1) { 
								if(splitstr[1].contains("|")) {
									String[] dbnames = splitstr[1].split("\\|");
									if(dbnames.length == 3) {
										dbname = dbnames[1];
									}
								}
							}
							failedDBs.add(dbname);
						}
					} else {
						// Count diagloc and db
						if(aLine.contains("RDBMS")) {
							// number of databases inventoried
							String[] splitstr = aLine.split("%");
							String dbname = "";
							if (splitstr.length > 1) { 
								if(splitstr[1].contains("|")) {
									String[] dbnames = splitstr[1].split("\\|");
									if(dbnames.length == 3) {
										dbname = dbnames[1];
									}
								}
							}

							allDBs.add(dbname);
						}

						// Count of diag for inventory
						diagLocs++;
						// With no "=" in the line, indexOf gives -1, so the whole line is kept.
						String diagLoc = aLine.substring(aLine.indexOf("=") + 1);
						TFACLogger.logger.info("Found new Directory during rediscovery: " + diagLoc);
						inventoryDirectories.add(diagLoc);
					}
				}
			}
		} catch (IOException e) {
			TFACLogger.logger.error("RediscoveryThread : IOException in reading tfa_directories.txt");
		} finally {
			try {
				if(null != bufferedRead)
					bufferedRead.close();
			} catch(IOException io) {
				TFACLogger.logger.error("RediscoveryThread : Exception in reading tfa_directories.txt while closing resources: " + io.getMessage());
			}
		}

		// Counts databases that had a successful line and no failed line. Because the names are
		// held in sets, allDBs {db1, db2} with failedDBs {db2} gives 1.
		int dbinventorycount = 0;
		for(String dbname: allDBs) {
			if(!failedDBs.contains(dbname)) {
				dbinventorycount++;
			}
		}
		rediscMetrics.put("Number of diag locations discovered", String.valueOf(diagLocs));
		rediscMetrics.put("Number of databases discovered", String.valueOf(dbinventorycount));
		// Inventory runs only when at least one location succeeded.
		if(diagLocs > 0) {
			TFACLogger.logger.info("Found new directories during rediscovery");
			//Run inventory for the discovered directories
			runInventoryThread(inventoryDirectories);
		}
	}

	/**
	 * In "lite" mode the inventory action is directory-specific and receives the discovered set;
	 * any other mode passes no directories. The thread is joined, so rediscovery ends only after
	 * inventory does. An interrupt is only logged.
	 */
	private void runInventoryThread(Set<String> inventoryDirectories) {
		TFACLogger.logger.info("Running inventory after rediscovery...");
		TFAInventoryManager engine = null;
		Thread inventoryThread = null;
		if(this.mode != null && this.mode.equals("lite")) {
			Action runinventoryAction = new Action("runinventory", Properties.getHostName(), "RediscoveryThread", "dirSpecific");
			engine = new TFAInventoryManager(runinventoryAction, inventoryDirectories);
		} else {
			Action runinventoryAction = new Action("runinventory", Properties.getHostName(), "RediscoveryThread", "");
			engine = new TFAInventoryManager(runinventoryAction);
		}
		inventoryThread = new Thread(engine, "TFAInventoryManager");
		inventoryThread.start();

		//Wait until inventoryThread has completed
		try {
			inventoryThread.join();
		} catch(InterruptedException ie) {
			TFACLogger.logger.error("RediscoveryThread : InterruptedException in waiting for inventory thread to complete");
		}
		TFACLogger.logger.debug("Run inventory completed ...");
	}

	/**
	 * Must be called before the thread starts to affect the script arguments.
	 */
	public void setInstancesList(List<String> instancesList) {
		this.instancesList = instancesList;		
	}
}
