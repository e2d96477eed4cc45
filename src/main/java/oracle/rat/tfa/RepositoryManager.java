/*
 * Manages the single on-disk repository: where it lives, its size limit, how full it is, and
 * whether it is open. On first use, setup loads the stored Repository entity, or picks a default
 * directory and size and stores one. It then measures the directory, and updateCurrentSize decides
 * whether there is room left. checkRepositoryIsOpen re-runs that test when the directory changes,
 * starting purge threads when it is full. It also stops or restarts the real-time scanner and
 * periodic checker, based on free space under the data directory's parent. Sizes use three units:
 * free space comes back in KB, directory sizes in bytes, and limits in MB.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.RepositoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Repository;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.exceptions.TFAInitException;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.PurgeTFALogs;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class RepositoryManager {

	/**
	 * Starts true, so the repository counts as open until a size check in checkRepositoryIsOpen or
	 * changeRepository says otherwise; setup ignores its own size result.
	 */
	private boolean	    isOpen       = true;
	private String		directory;
	private long		currentSizeBytes;
	private long		currentSizeMegabytes;
	private long		maxSizeMegabytes;
	/**
	 * Directory modification time seen at the last full check. It starts at 0, so the first
	 * checkRepositoryIsOpen call runs a full check for any directory whose lastModified is not 0.
	 */
	private long		lastModified; 

	/**
	 * Filled lazily by getInstance; the first call runs setup through the private constructor.
	 */
	public static RepositoryManager	instance;

	private RepositoryManager() {
		try{
			// Every failure from setup, including TFAInitException, is only logged here, so
			// getInstance still returns an instance; its directory may then be null.
			setup();
		}catch(Exception e){
			TFACLogger.logger.error("RepositoryManager: Exception while configuring repository");
			e.printStackTrace();
		}
	}

	public static RepositoryManager getInstance() {
		if (instance == null)
			instance = new RepositoryManager();

		return instance;
	}

	/*
	 * Return repository entity stored for the current directory
	 */
	public Repository getRepository() {
		// Looks up the entity by primary key, and that key is the directory path, so the result
		// follows the in-memory directory field.
		return (Repository) new RepositoryDA().pIdx.get(directory);
	}

	/*
	 * Return repository directory
	 */
	public String getDirectory() {
		return directory;
	}

	/*
	 * Return repository currentSizeBytes 
	 */
	public long getCurrentSizeBytes() {
		return currentSizeBytes;
	}

	/*
	 * Return repository currentSizeMegabytes
	 */
	public long getCurrentSizeMegabytes() {
		return currentSizeMegabytes;
	}

	/*
	 * Return repository maxSizeMegabytes
	 */
	public long getMaxSizeMegabytes() {
		return maxSizeMegabytes;
	}

	/*
	 * Create Repository if it doesn't already exist
	 */
	private void setup() throws TFAInitException {
		try {
			// While this marker file exists, the stored entity is skipped, so directory stays null
			// and the repository is rebuilt with default location and size. The marker is deleted
			// at the end of a run that gets that far.
			File file2 = new File(Properties.internalDir + File.separator + ".migration");
			if(!file2.exists()) {
				com.sleepycat.je.CursorConfig cc = new com.sleepycat.je.CursorConfig();
				// Set read uncommitted so that it returns dirty reads without locking.
				cc.setReadUncommitted(true);
				EntityCursor<Repository> cursor = DbManager.getInstance().getAllEntities(Repository.class).entities(null, cc);
				//There should be only one repository
				for (Iterator<Repository> it = cursor.iterator(); it.hasNext();) {
					Repository repository = it.next();
					directory = repository.getDirectory();
					maxSizeMegabytes = repository.getMaxSizeMegabytes();
					TFACLogger.logger.info("Repository already configured to " + repository.getDirectory());
				}
				//Close cursor before leaving this method. 
				cursor.close();
			}
			if (directory == null) {
				TFACLogger.logger.info("Configuring Repository and setting it to default values");

				createRepository();

				// Default limit in MB: 10240, or 1024 on the two Dom0 node types. In either case
				// it is capped at half the free space.
				long defaultRepoSize = 10240;
				if(Properties.nodeType.equals("ODADom0")|| Properties.nodeType.equals("ExadataDom0")){
					defaultRepoSize = 1024;
				}
				long freeSpace = freeSpace(directory);
				if(freeSpace != -1){
					// freeSpace is in KB, so dividing by 2048 gives half of it in MB. Example:
					// 8,388,608 KB free gives 4096 MB, which is below 10240, so the limit becomes
					// 4096.
					long repoSize = Math.round(freeSpace / 2048);
					TFACLogger.logger.debug("50% available space in repository " + repoSize + " MB");
					if(repoSize < defaultRepoSize){
						TFACLogger.logger.debug("Updating the max repo size to " + repoSize + "MB");
						TFACLogger.logger.debug("Setting the default max repository size to " + repoSize + "MB");
						defaultRepoSize = repoSize;
					}
				}else{
					TFACLogger.logger.error("RepositoryManager: Unable to determine free space in " + directory);		
				}
				// The in-memory limit and the newly stored entity get the same value, so later
				// getRepository lookups match these fields.
				maxSizeMegabytes = defaultRepoSize;
				Repository repository = new Repository(directory,defaultRepoSize);
				new RepositoryDA().pIdx.put(repository);
			}
			updateCurrentSize();
			TFACLogger.logger.info("RepositoryManager : Updating repository in config.properties to " + directory);
			// Runs on both paths, so the config file always names the directory in use, whether it
			// was loaded or newly created.
			Utilities.updateConfigPropertiesFile("repository", directory);
			
			if(file2.exists()){
				boolean status = file2.delete();
				TFACLogger.logger.info("RepositoryManager : Removing .migration, Status : "+status);
			}
		} catch ( TFAValidationException e ){
			TFACLogger.alertlogger.error("TFAValidationException Creating Repository: " + e.getMessage(), e);
			// Only validation failures escalate. Other exceptions are printed and swallowed,
			// leaving the fields as far as they got.
			throw new TFAInitException("Failed to create Repository");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createRepository() throws TFAValidationException{

		// Picks the default location in a fixed order: AHF repository if an AHF home is set, then
		// the install type, then the node type, then a fallback based on the TFA home.
		if (Properties.getAHFHome() != null){
			directory = Properties.getAHFRepository(Properties.getAHFHome());
		} 
		else if ( Properties.installType.equals("GI")|| Properties.installType.equals("DB")) {
			if(Properties.getOracleBase() != null){ 
				TFACLogger.logger.debug("Oracle base is not null " + Properties.getOracleBase());
				// Only the tfa parent gets a single-level mkdir here; the repository folder itself
				// is made by mkdirs below.
				directory = Properties.getOracleBase() + File.separator + "tfa" + File.separator + "repository";
				File checkDir = new File(Properties.getOracleBase() + File.separator + "tfa");

				//Create directory if not created
				if (checkDir.exists() && checkDir.isDirectory()) {
					TFACLogger.logger.debug("Directory " + checkDir.getAbsolutePath() + " already exists");
				} else {
					boolean isCreated = checkDir.mkdir();
					TFACLogger.logger.debug("Created : " + checkDir.getAbsolutePath() + ", isCreated : " + isCreated);
				}
			} else{ 
				// Drops the last two path components of the TFA home. Example:
				// /u01/app/host1/tfa_home becomes /u01/app, so the repository is
				// /u01/app/repository.
				String parentDir = Properties.getTFAHome().substring(0,Properties.getTFAHome().substring(0, Properties.getTFAHome().lastIndexOf(File.separator)).lastIndexOf(File.separator));
				directory = parentDir + File.separator + "repository";
			}
			TFACLogger.logger.info("Default TFA Repository for GI Install : " + directory);
		} else if( Properties.nodeType.equals("ODA") || Properties.nodeType.equals("ODADom0") || Properties.nodeType.equals("ODAVMGuest")){
			directory = Properties.getTFAHome() + File.separator + "repository";
		} else if( Properties.nodeType.equals("FMW") || Properties.nodeType.equals("JCS") || Properties.nodeType.equals("SI") || Properties.nodeType.equals("ADE_ND") ){
			directory = Properties.tfaBase + File.separator + "repository";
		} else {
			// When the TFA home path contains the host name, the repository goes two levels up,
			// using the same trimming as the GI branch. Otherwise it goes directly under the TFA
			// home.
			if(Properties.getTFAHome().contains(Properties.getHostName())) {
				String tfaHomeDir = Properties.getTFAHome();
				String parentDir = tfaHomeDir.substring(0, tfaHomeDir.substring(0, tfaHomeDir.lastIndexOf(File.separator)).lastIndexOf(File.separator));
				directory = parentDir + File.separator + "repository";
			} else {
				directory = Properties.getTFAHome() + File.separator + "repository";
			}
		}

		//Creating the directory
		File checkDir = new File(directory);
		if(checkDir.exists() && checkDir.isDirectory()){
			TFACLogger.logger.info("Directory " + checkDir.getAbsolutePath() + " already exists");
		} else {
			// mkdirs creates any missing parents. A false result is only logged, and the directory
			// is kept either way.
			boolean isCreated = checkDir.mkdirs();
			TFACLogger.logger.info("Creating " + checkDir.getAbsolutePath() + ", isCreated : " + isCreated);
		}

		TFACLogger.logger.info("Default TFA Repository Location : " + directory);
	}

	/**
	 * Change Repository to given directory and size
	 * 
	 * @param newDirectory
	 */
	public void changeRepository(String newDirectory, long newSizeMB) {
		try{
			// The existing entity is loaded by the current directory key before the transaction
			// starts; changing its directory and re-putting it writes a record under the new key.
			Repository target = getRepository();
			// Add the new object to the database
			Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			try {
				TFACLogger.logger.debug("RepositoryManager: Trying to update repository in changeRepository...");
				
				long freeSpace = freeSpace(newDirectory);
				if(freeSpace != -1){
					// Converts KB to MB. The size limit is shrunk only when free space cannot hold
					// the growth from the current size to the requested size. Example: 4096 MB
					// free, 500 MB used and 10000 requested needs 9500, so the limit becomes 500 +
					// 2048 = 2548 MB.
					long freeSpaceMb = Math.round(freeSpace / 1024);
					long currentSize = Math.round(directorySize(directory) / 1024 / 1024);
					if(freeSpaceMb < ( newSizeMB - currentSize ) ){
						newSizeMB = currentSize + Math.round(freeSpace / 2048);
						TFACLogger.logger.debug("Updating the max repo size to " + newSizeMB + "MB");
					}
				}else{
					TFACLogger.logger.error("RepositoryManager: Unable to determine free space in " + directory);		
				}

				target.setDirectory(newDirectory);
				target.setMaxSizeMegabytes(newSizeMB);

				//Store the repository
				new RepositoryDA().pIdx.put(txn,target);

				// Deletes the old key only when the path really differs. The comparison ignores
				// case, so a path that changes only in case keeps both records.
				if(!directory.equalsIgnoreCase(newDirectory)){
					//Delete old repository
					boolean status = new RepositoryDA().pIdx.delete(txn,directory); 
					TFACLogger.logger.debug("RepositoryManager: Trying to remove old repository in changeRepository: " + status);
				}
				//Update variables in here
				directory = target.getDirectory();
				maxSizeMegabytes = target.getMaxSizeMegabytes();
				// The fields are updated before commit. Clearing txn afterwards keeps the finally
				// block from aborting a committed transaction.
				txn.commit();
				txn = null;

				TFACLogger.logger.debug("RepositoryManager: Updated Repository to " + directory + " and Size to " + newSizeMB);
				// Open state, config file and directory list are refreshed only after a successful
				// commit.
				isOpen = updateCurrentSize();
				TFACLogger.logger.info("RepositoryManager: Updated Repository to " + directory + " and isOpen is " + isOpen);
				Utilities.updateConfigPropertiesFile("repository", directory);
				Properties.createDirectoryList();	
			} catch(LockConflictException lce){
				//Locks were held!
				TFACLogger.logger.info("RepositoryManager: Lock Conflict Exception in changeRepository : " + lce.getMessage());
				lce.printStackTrace();
				try{	
					// After a lock conflict the change is abandoned and nothing in memory is
					// refreshed. The finally block covers any other exception that leaves txn
					// unresolved.
					if (txn != null) {
						txn.abort();
						txn = null;
					}
				} catch (DatabaseException e) {
					//Best effort.	
					TFACLogger.logger.info("RepositoryManager: Transaction abort failed in changeRepository : " + e.getMessage());
					e.printStackTrace();
				}
			} finally {
				if (txn != null) {
					txn.abort();
				}
			}
		} catch(Exception e1){
			TFACLogger.logger.info("RepositoryManager: Exception in changeRepository : " + e1.getMessage());
			e1.printStackTrace();
		}

	}

	/*
	 * Print repository state
	 */
	public void printRepository(PrintWriter pw) {		
		try{
			String currentStatus = "";
			// When closed, the first matching reason wins: repository filesystem at or below 1024
			// MB, then size at or above the limit, then TFA home below 100 MB, then data directory
			// below 1 GB.
			if(getInstance().isRepositoryOpen()){
				currentStatus = "OPEN";
			} else {

				long freeSpace = freeSpace(directory);
				long freeSpaceInMB = freeSpace / 1024;
				if(freeSpace < 0) {
					currentStatus = "REPOSITORY NOT FOUND";
				} else if( freeSpaceInMB <= 1024) {
					currentStatus = "CLOSED - FILESYSTEM SPACE LOW ( Less than 1 GB )";
				} else if(currentSizeMegabytes >= maxSizeMegabytes){
					currentStatus = "FULL AND CLOSED";
				}

				if(currentStatus.length() == 0){

					freeSpace = freeSpace(Properties.getTFAHome());
					// freeSpace returns KB, so 100 * 1024 is 100 MB.
					if(freeSpace < 100 * 1024){
						currentStatus = "CLOSED - FILESYSTEM SPACE LOW IN TFA_HOME " + Properties.getTFAHome() + " ( < 100 MB )";
					} else {
						String TFADataDir = Properties.getAHFProperty(Properties.ahfHome,"DATA_DIR");
						// The data directory is checked only if DATA_DIR is set, exists, and does
						// not already hold this repository; otherwise the same filesystem would be
						// checked twice.
						if(TFADataDir != null && TFADataDir.isEmpty() == false && Files.isDirectory(Paths.get(TFADataDir)) && !directory.equals(TFADataDir + File.separator + "repository")){
							freeSpace = freeSpace(Properties.dataDir);
							TFACLogger.logger.debug("freeSpace In TFA_DATA_DIR: " + (freeSpace / 1024) + " MB");
							if(freeSpace < 1024*1024){
								currentStatus = "CLOSED - FILESYSTEM SPACE LOW IN TFA DATA DIRECTORY " + Properties.dataDir + " ( Less than 1 GB )";
							}
						}
					}
				}

				// If no reason was found, the current isOpen value decides; when it is still
				// false, the generic repository-space message is shown.
				if(currentStatus.length() == 0) {
					if(isOpen) {
						currentStatus = "OPEN";
					} else{
						currentStatus = "CLOSED - FILESYSTEM SPACE LOW IN REPOSITORY";
					}
				}
			}
			// Writes one line of six '!'-separated fields: directory, max MB, current MB, current
			// bytes, status and host name. Any exception suppresses the line.
			pw.println(directory + "!" + maxSizeMegabytes + "!" + currentSizeMegabytes + "!" + currentSizeBytes + "!" + currentStatus + "!" + Properties.getHostName());
		}
		catch(Exception ex){

		}
	}

	/*
	 * Return true if repository is open else false
	 */
	public boolean isRepositoryOpen(){
		return isOpen;
	}

	/*
	 * Check if the repository is open
	 */
	public boolean checkRepositoryIsOpen() {
		try{
			//Get last modification time for repository directory
			long dirLastModified = new File(directory).lastModified();

			TFACLogger.logger.debug("Repository Manager Last Modifiied : " + lastModified);
			TFACLogger.logger.debug("Repository Directory Last Modifiied : " + dirLastModified);

			boolean flag = updateCurrentSize();
			// Runs the full check if the directory changed since the last one, or if there is now
			// room. An unchanged, full repository returns the cached state without purging again.
			if(this.lastModified != dirLastModified || flag){
				if(flag){
					isOpen = flag;
				} else {
					//Launch PurgeTFACollections Thread
					new PurgeTFACollections().start();
					// With no room and a changed directory, the collection and log purges start,
					// the method waits two seconds, and the size is measured again. The purges may
					// still be running, so this re-check can miss space they free later.
					new PurgeTFALogs().start();
					//Sleep 2 seconds
					Thread.sleep(2000);
					//Update isOpen
					isOpen = updateCurrentSize();
				}
				// Recorded after any purge, so deletions made by the purge don't trigger another
				// full check next time.
				lastModified = new File(directory).lastModified(); 
				TFACLogger.logger.debug("RepositoryManager: Directory: " + directory + ", Size: " + currentSizeMegabytes+" MB, Status: " + isOpen);
			}	else {
				//Update log
				TFACLogger.logger.debug("Skiping TFA Repository Space Check as its not modified");
				return isOpen;
			}
			
			if(!isOpen) return isOpen;

			//Check if rt scanner needs to be stopped or restarted	

			String dirPath = null; //Parent of the data directory
			// Real-time scanning is governed by free space on the parent of the data directory.
			// With no data directory or no parent, this step is skipped.
			if (null != Properties.dataDir) dirPath = new File(Properties.dataDir).getParent();
			if (null == dirPath) return isOpen;

			TFACLogger.logger.debug("Directory to monitor is  : "+dirPath);

			long spaceInFileSystem = freeSpace(dirPath);
			// The configured minimum is multiplied by 1024 so it can be compared with freeSpace's
			// KB result.
			long usableSpaceIn_KB = Global.getMinSpaceForRTScan() * 1024; //Minimum space should be in KB.

			TFACLogger.logger.debug("RepositoryChecker : Directory to Monitor for RT Scan : " +dirPath);
			TFACLogger.logger.debug("RepositoryChecker : Free Space : " + spaceInFileSystem + " KB Min Space For RTScan : "+usableSpaceIn_KB+ " KB");

			if(spaceInFileSystem < usableSpaceIn_KB){

				// Low space here also closes the repository. forceStopRTScanner records that this
				// method stopped the scanner, so only such a stop leads to a restart.
				this.isOpen = false;
				TFAScanningMainRT rtScanThread = Global.getRtScanThread();
				if(rtScanThread != null && rtScanThread.isAlive()){
					TFACLogger.logger.info("RepositoryChecker: Stopping the Scanner as available disk space in "+dirPath+" is less than " + usableSpaceIn_KB + " KB.");
					rtScanThread.stopRTScanner();
					Global.forceStopRTScanner = true;
				}

				if(Global.getPeriodicCheckerThread() != null){
					TFACLogger.logger.info("RepositoryChecker : Stopping Periodic Checker and Rediscovery Thread due to lack of space");
					Global.getPeriodicCheckerThread().stopThread();
					Global.setPeriodicCheckerThread(null);
				}


			} else{

				if(Global.forceStopRTScanner){

					TFAScanningMainRT rtScanThread = Global.getRtScanThread();
					//Check whether rt scan is running or not. 
					if(!Global.rtScanRunning || !rtScanThread.isAlive()){
						TFACLogger.logger.info("RepositoryChecker: Scanner is not running. Restarting Scanner as available space in "+dirPath+" is : "+ (spaceInFileSystem / 1024) + " MB");
						Action action1 = new Action("startrtscan", Properties.getHostName(), "RepositoryChecker", "");
						action1.store();
					}
					Global.forceStopRTScanner = false;

				}

				// The periodic checker is restarted whenever it is missing and space is
				// sufficient, not only after this method stopped it.
				if(Global.getPeriodicCheckerThread() == null){
					TFACLogger.logger.info("RepositoryChecker : Restarting Periodic Checker and Rediscovery Thread");
					PeriodicChecker pc1 = new PeriodicChecker();
					pc1.start();
					Global.setPeriodicCheckerThread(pc1);
				}
			}


		}catch(Exception e){
			TFACLogger.logger.info("RepositoryManager: Exception in checkRepositoryIsOpen " + e.getMessage());
			e.printStackTrace();
		}


		return isOpen;
	}

	/*
	 * Update current size; return true if the repository has room left
	 */
	public boolean updateCurrentSize() {
		try{
			File f = new File(directory);
			// A missing directory, any exception, a size at or above the limit, or 1024 MB or less
			// of free space all return false; only then is the repository treated as full.
			if( !f.exists() ){
				return false;
			}else{
				currentSizeBytes = directorySize(directory);
				// Integer division truncates to whole MB. Example: 3,221,225,472 bytes gives 3072
				// MB.
				currentSizeMegabytes = Math.round(currentSizeBytes / 1024 / 1024);

				//Return false where currentSizeMegabytes has reached maxSizeMegabytes.
				if(currentSizeMegabytes >= maxSizeMegabytes) return false;

				long freeSpace = freeSpace(directory);
				long freeSpaceInMB = freeSpace / 1024;

				//Less than 1 GB.
				if( freeSpaceInMB <= 1024 ){
					return false;
				}

				if( currentSizeMegabytes >= maxSizeMegabytes || freeSpaceInMB <= 1024 ){
					return false;
				}
			}
		}catch(Exception e){
			TFACLogger.logger.info("Exception in Repository updateCurrentSize: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Returns the first remote target host that reports a full, closed repository, or null if none
	 * does.
	 */
	public static String checkRepositoryIsOpenInNodes(String args){

		String diagcollectRunningNode =null;
		List<String> targetNodes = new ArrayList<String>();
		String tfactlArgs = "";
		if(args != null){
			String [] splited = args.split(Properties.TFAARGSEP);
			if( splited.length > 1){
				if(splited[0].trim().equalsIgnoreCase("-c")){
					// With "-c" as the first separated token, the tfactl arguments are taken as
					// everything after the first colon.
					tfactlArgs = args.substring(args.indexOf(":")+1);  
				}else{
					tfactlArgs = args;
				}
			}else{
				tfactlArgs = args;
			}
		}

		// "-node all" targets every known host; "-node local" leaves the list empty, so no remote
		// node is queried.
		if (tfactlArgs.contains("-node all")){
			targetNodes.addAll(TFAHost.getHostsInTFA());
		} else if(!tfactlArgs.contains("-node local")){
			String[] words = tfactlArgs.split(" ");
			for (int i = 0; i < words.length; i++) {
				if (words[i].trim().equalsIgnoreCase("-node")) {
					targetNodes = new ArrayList<String>();
					// The host list is the comma-separated word right after the first "-node"
					// word.
					String[] hostsList = words[i + 1].split(",");
					for (String host: hostsList){
						targetNodes.add(host.trim());
                    }
					break;
				}
			}
		}

		TFACLogger.logger.debug("List of nodes for diagcollect : "+targetNodes);
		
		String param = Properties.getHostName() + ":checkrepositoryisopen";
		
		try {
			SSLSocket localSocket = null;
			BufferedReader in = null;
			PrintWriter out = null;

			//Query each remote node until one reports a full repository
			for(String host: targetNodes) {

				// The local host is skipped, so only remote daemons are queried.
				if (!host.equalsIgnoreCase(Properties.getHostName())){	

					TFACLogger.logger.debug("Making Socket connection to :"+host);
					// Make connection and initialize streams
					try {	
						localSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
						if (localSocket == null){
							TFACLogger.logger.debug("Connection refused!"+ host);
						} else {
							try {
								out = new PrintWriter(localSocket.getOutputStream(), true);
								in = new BufferedReader(new InputStreamReader(localSocket.getInputStream()));
								out.println(param);
								String inputLine = in.readLine();
								// The reply is read until a DONE line or end of stream. Any line
								// containing the full-repository text marks this host, and the
								// loop stops after it.
								while ((inputLine != null) && (!inputLine.equals("DONE"))){
									if(inputLine.contains("Repository is full and closed")){
										diagcollectRunningNode = host;
									}
									inputLine = in.readLine();
								}
								in.close();
								out.close();
							} catch (IOException e) {
								TFACLogger.logger.error("IOException while writing to Socket Streams : " + e.getMessage(), e);
							}
							finally {
								if (!localSocket.isClosed())
									localSocket.close();
							}
						}
					} catch (IOException e) {
						TFACLogger.logger.error("IOException while closing Socket : " + e.getMessage(), e);
					}
				}
				if(diagcollectRunningNode != null)
					break;
			}
			
		} catch (Exception e) {
			TFACLogger.logger.error("IOException in checkRepositoryIsOpenInNodes : " + e.getMessage(), e);
		}	
		return diagcollectRunningNode;
	}
	
	
	/**
	 * Print current repository to log(tfa/ahf)
	 */
	public void printRepository(){
		TFACLogger.logger.debug("#### Repository ####################################");
		TFACLogger.logger.debug("Location: " + directory);
		TFACLogger.logger.debug("Max Size: " + maxSizeMegabytes + " MB");
		TFACLogger.logger.debug("Current Size: " + currentSizeMegabytes + " MB");
		TFACLogger.logger.debug("####################################################");
		return;
	}

	/*
	 * Print Repository status at the info level
	 */
	public void printRepositoryStatus(){
		TFACLogger.logger.info("Dir : " + directory + " Max Size : " + maxSizeMegabytes  + "MB Current Size : " + currentSizeMegabytes + "MB" );
		return ;
	}

	/**
	 * Method to calculate the size in bytes of the directory passed.
	 */
	public static long directorySize(String path) {
		// AtomicLong lets the anonymous visitor add to a total held in a local of the enclosing
		// method.
		final AtomicLong size = new AtomicLong(0);
		final Path p = Paths.get(path);
		try{

			Files.walkFileTree(p, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

					// Only regular file visits add to the total; directories themselves contribute
					// nothing.
					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					// Skip entries that can't be read
					return FileVisitResult.CONTINUE;
				}

			});
		}catch(Exception e){

		}
		// If the walk fails partway, the bytes counted so far are returned; a path that cannot be
		// walked at all gives 0.
		return size.longValue();
	}


	/**
	 * Method to get the usable space in KB on the file system.
	 */
	public static long freeSpace(String path){
		File dir = new File(path);
		long freeSpace = dir.getUsableSpace();
		// Usable space is reported in KB, truncated.
		return (freeSpace / 1024);

	}


}
