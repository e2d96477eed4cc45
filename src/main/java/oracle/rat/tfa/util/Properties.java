/*
 * Holds the configuration that the TFA daemon and command tools share, mostly in static fields
 * that the private constructor fills once when getInstance(String) is first called. The
 * constructor reads the install properties files and derives directory and file paths from them.
 * It then reads tfa_setup.txt, the per-user ahf.properties and config.properties, reconciles the
 * timezone with the Berkeley DB store, starts logging, chooses a listening port and pushes many
 * settings into Global. The other static helpers read and write small text files (ports, port
 * mapping, build ids), send commands to peer hosts over SSL sockets, detect the platform and
 * format times. Most path fields stay null until the constructor's setters have run, so code that
 * reads them earlier sees null.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.EnvironmentLockedException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.DefaultValues;
import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ClusterDA;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Cluster;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.Timezone;
import oracle.rat.tfa.exceptions.TFAInitException;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.singletons.CollectAllDirectories;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.TFAExt;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.PrefixFileFilter;

/**
 * Singleton whose state is almost entirely static. The instance mainly runs the constructor once
 * and carries walletPass, so instance setters such as setDbHome write shared static fields through
 * this.
 */
public class Properties {
	/**
	 * Set by the first getInstance(String) call; getInstance() returns null until then.
	 */
	private static Properties instance = null;
	/**
	 * Starting version text; setTFABuild rebuilds it from buildVersion during construction.
	 */
	public static String tfaVersion = "21.4.0.0.0";
	private static String tfaCookie = null;
	/**
	 * Lower-cased os.name; isWindows, isAIX and the other platform checks search it for a
	 * substring.
	 */
	public static String platform = System.getProperty("os.name").toLowerCase();
	/**
	 * Resolved at class load. It is the key for the local host in the port mapping, in the cookie
	 * lookup and in the commands sent to peers.
	 */
	public static String hostName =  Host.getInstance().getHostname();
	public static String ahfHome = null;
	/**
	 * Filled from DATA_DIR of an install properties file. In the daemon layout it holds
	 * tfa_setup.txt, the database, internal, output and tmp directories.
	 */
	public static String dataDir = null;
	/**
	 * Set from CRS_HOME= in tfa_setup.txt; a non-empty value makes updatePublicIp default to
	 * cluster mode and lets isGridInfrastructure return true.
	 */
	public static String crsHome;
	public static String crsVersion = null;
	public static String crsPatchVersion = null;
	public static String oracleBase;
	public static String javaHome;
	public static String pythonHome;
	public static String commonDataDir;
	public static String tfaHome;
	public static String tfaBase;
	public static String resourcesDir;
	public static String outputDir;
	public static String dbDirectory;
	public static String inventoryDir;
	public static String internalDir;
	public static String inputDir;
	public static String logDir;
	public static String diagDir;
	public static String tmpDir;
	public static String browserDir;
	public static String extDir;
	/**
	 * Berkeley DB environment directory; the constructor finally sets it to
	 * dbDirectory/BERKELEY_JE_DB after tfa_setup.txt has been read.
	 */
	public static File dbHome;
	public static String dbzipDir;
	public static String tfactl;
	public static String tfaPropertiesFile;
	public static String tfaDirectoriesFile;
	public static String fileTypesXml;
	public static String directoryPatternsXML;
	public static String componentsXML;
	public static String datePatternsXml;
	public static String problemSetsXml;
	public static String taskSetsXml;
	public static String noExclusionsXML;
	public static String extensionsFile;
	public static String inventoryXMLFile;
	public static String filesWithNoFileTypes;
	public static String directoriesWithNoMappings;
	public static String filesIgnoredDuringInventory;
	public static String removedDirectoriesFile;
	public static String removedHostsFile;
	public static String configPropertiesFile;
	public static String usablePortsFile;
	public static String portFile;
        public static String NonRootportFile;
	/**
	 * Candidate listening ports read from usableports.txt, tried in file order by
	 * getAvailablePortToUse and getPrivatePort.
	 */
	public static List<Integer> usablePorts;
	public static String portMappingFile;
	public static String cookiesFile;
	public static String ignorePatternsFile;
	public static String alertlogXMLFile;
	public static String genericXMLFile;
	public static String alertlogClusterXMLFile;
	public static String simileTimelineXMLFile;
	public static String tracefileRequestFile;
	public static String tracefileOutputDir;
	public static String logFile;
	public static String sysLogFile;
	/**
	 * Current target of System.out and System.err once setSysLogFile has run; each call closes and
	 * replaces it.
	 */
	public static TFASysPrintStream printStream = null;
	public static String searchStringsXml;
	public static String searchStringsInternalXml;
	public static String maskStringsXml;
    public static String scanFileListXml;
	public static String diagcollectFile;
    public static String logViewCommandsXMLFile;
	public static String srFileId;
	public static String environment;
	/**
	 * Both flags are changed only by tfa_setup.txt lines: SAMPLING_DISABLED clears sampling and
	 * DARWIN_FILE sets darwin processing.
	 */
	public static boolean samplingEnabled = true;
	public static boolean darwinFile = false;
	public static String mergeDbDir;
	public static String dbZipName;
	public static String statusFileName;
	public static String srContext;
	public static String srOrBugNum;
	/**
	 * Turned on by SUPPORT_MODE=TRUE or SR= lines in tfa_setup.txt.
	 */
	public static boolean isSupportMode = false;
	public static boolean tfamlRun = false;
	/**
	 * Port chosen by readPortFile, kept as text and parsed again where a number is needed.
	 */
	public static String socketPort;
	/**
	 * From CLUSTER_NAME in tfa_setup.txt; while it is null no cluster entity is stored and
	 * setClusterMetadata returns early.
	 */
	private static String clusterName;
	private static String clusterClass;
	/**
	 * Replaced by NODE_TYPE= from tfa_setup.txt; setResourceDir and readConfigPropertiesFile
	 * branch on its value.
	 */
	public static String nodeType = "TYPICAL";
	public static String installType = "TYPICAL";
	public static String envType = null;
	public static String simEnvType = null;
	public static String simATP = null;
	public static String adeUser = null;
	/**
	 * The one instance field, reached only through setWalletPassword and getWalletPass.
	 */
	private String walletPass;
	/**
	 * Timezone ID used by getCurrentDate and getLogTime; initalizeBDB loads it from the database
	 * or stores it there.
	 */
	public static String timezone = null;
	private static ZoneId sysTimeZoneID = null;
	public static String perlexe = "perl";
	private static String TFARunMode = "collector";
	public static String jdbcConUrl = ""; 
	public static String dbPasscode = "";
	private static boolean autoPatchingEnabled = true; 
	/**
	 * Published near the end of the constructor from the cloud deployment detection.
	 */
	public static boolean isCloud = false;
	
	/**
	 * sslKey value from ssl.properties; readSslConfig sets it to 1 when both it and userCert are
	 * 0.
	 */
	public static int sslSwitch=0;
	public static int userCert=0;
	/**
	 * Regular expression matching a colon that is not followed by a backslash, so splitting a:b:\c
	 * on it gives a and b:\c.
	 */
	public static String TFAARGSEP=":(?!\\\\)";
	/**
	 * DAEMON_OWNER from tfa_setup.txt; the constructor sets root when the file has no such line.
	 */
	public static String daemonOwner=null;
	/**
	 * Three states: null until config.properties gives a value. updatePublicIp fills whichever is
	 * still null and writes it back to config.properties.
	 */
	public static Boolean  publicIp=null;
	public static Boolean tfaClusterMode=null;
	
	/**
	 * The cipher list is replaced by a comma-separated cipherSuite entry in config.properties; the
	 * single cipherSuite field is not changed there.
	 */
	public static String defaultCipherSuite="TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
	public static String cipherSuite=defaultCipherSuite;
	/**
	 * Two suites taken from a comma-split literal; cipherList starts out as this same list object.
	 */
	public static List<String> defaultCipherList = Arrays.stream("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384".split(",")).collect(Collectors.toList());;
	public static List<String> cipherList = defaultCipherList;
	public static String trustStore;
	/**
	 * Starting store passwords. When ssl.properties exists, readSslConfig overwrites the client
	 * and server password fields below with the values it decrypts.
	 */
	private static String trustStorePass = "CHANGE_ME_STORE_PASSWORD";
	private static String keyStorePass = "CHANGE_ME_STORE_PASSWORD";
	public static String dfltTrustStorePassword = trustStorePass;
	public static String trustStorePassword = trustStorePass;
	public static String serverTrustStorePassword = trustStorePass;
	public static String keyStore;
	public static String clientKeyStorePassword = keyStorePass;
	public static String serverKeyStorePassword = keyStorePass;
	public static String dfltServerKeyStorePassword = keyStorePass;

	/**
	 * Number of days before expiry at which getCertValidityStatus reports WARNING instead of PASS.
	 */
	public static final int CERT_EXP_NOTI_DAYS=30;
	/**
	 * Validity bounds that getCertValidityStatus compares; a null bound skips that check.
	 */
	public static Instant clientCertExpDate=null;
	public static Instant serverCertExpDate=null;
	public static Instant clientCertValidFrom=null;
	public static Instant serverCertValidFrom=null;
	
	private static boolean keystoresUpdated=false;
	/**
	 * Captured when the class is loaded, not when the constructor runs.
	 */
	public static Date tfaStartTime = Calendar.getInstance().getTime();
	public static String buildId = "";
	public static String buildVersion = "";
	public static String buildLabel = "";
	public static HashMap<String,TFAExt> tfaExtHash =null;
	/**
	 * Maps a logger name to the level string that setLog4jLevels applied from config.properties.
	 */
	public static HashMap<String,String> LoggerLevels = new HashMap<String,String>();

	/**
	 * Called for DBDIR= lines in tfa_setup.txt. The constructor later assigns a fixed path under
	 * dbDirectory, which replaces the value set here.
	 */
	public void setDbHome(String dbHome) {
		TFACLogger.logger.error("Setting DBHome : "+dbHome);
		this.dbHome = new File(dbHome);
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	/**
	 * Stored in lower case, so callers compare against lower-case mode names.
	 */
	public void setTFARunMode(String runMode) {
		TFARunMode = runMode.toLowerCase();
	}

	/**
	 * Returns a PASS, WARNING or FAIL text for the client certificate, or for the server one when
	 * type is "server". An expiry within 30 days gives WARNING with whole days left; an expiry
	 * 10.5 days ahead reports 10 because ChronoUnit.DAYS.between truncates. A past expiry gives
	 * FAIL. A start date still in the future gives FAIL only when the expiry is unknown or lies
	 * beyond the 30-day window.
	 */
	public static String getCertValidityStatus(String type) {

		String status="PASS - Certificate Valid";
		final Instant reminderDate = ZonedDateTime.now().plusDays(CERT_EXP_NOTI_DAYS).toInstant();
		final Instant currentDate = ZonedDateTime.now().toInstant();
		long eta = 0;
		// The local variables shadow the static fields, so one path handles both certificate
		// types.
		Instant clientCertExpDate=Properties.clientCertExpDate;
		if (type.equals("server"))
			clientCertExpDate=Properties.serverCertExpDate;
		Instant clientCertValidFrom=Properties.clientCertValidFrom;
		if (type.equals("server"))
			clientCertValidFrom=Properties.serverCertValidFrom;
		// !isAfter also counts an expiry that falls exactly on the reminder instant.
		if (null!= clientCertExpDate && !clientCertExpDate.isAfter(reminderDate))
		{
			if(clientCertExpDate.isAfter(currentDate))
			{
				eta=ChronoUnit.DAYS.between(currentDate,clientCertExpDate);
				status="WARNING - Certificate will be changing in "+eta +" days ("+clientCertExpDate+"). Check TFA guide to generate certificates." ;
			}
			else
				status="FAIL - Certificate expired on " + clientCertExpDate+". Check TFA guide to generate certificates.";

		}
		else if (null!=clientCertValidFrom && clientCertValidFrom.isAfter(currentDate))
		{
			status="FAIL - Certificate is valid from " + clientCertValidFrom+". Check TFA guide to generate certificates.";
		}

		return status;
	}

	public static String getHostName() {
		return hostName;
	}
	
	public static String getTFARunMode() {
		return TFARunMode;
	}


	/**
	 * Picks the most recently modified syserrorout.* file in logDir, so a restart reuses the
	 * latest file name. Returns null when logDir does not exist or contains no such file.
	 */
	public static String getSysLogFile() {		
		String fileName = null;
		File logDirObj = new File(logDir);
		if (logDirObj.exists()) {
			File[] files = logDirObj.listFiles((FilenameFilter)new PrefixFileFilter("syserrorout.",IOCase.SENSITIVE));
			if (files.length > 0) {
				// LASTMODIFIED_REVERSE sorts the newest file first.
				Arrays.sort(files,LastModifiedFileComparator.LASTMODIFIED_REVERSE);
				fileName = files[0].getName();
			}
		}
		return fileName;
	}

	public static void setSysLogFile(String fileName) {
		// A null or empty name is replaced by a fresh syserrorout.<timestamp> name built from
		// getCurrentDate.
		if (fileName == null || (fileName != null && fileName.length() == 0)) {
			fileName  = "syserrorout."+getCurrentDate();
		}
		
		sysLogFile = logDir+File.separator+fileName;
		
		try {
			// The old stream is closed before the new one is opened, so repeated calls do not
			// leave files open.
			if (printStream != null) {
				printStream.close();
			}
			printStream = new TFASysPrintStream(sysLogFile);	
			Global.currentSYSErrorFile = sysLogFile;
			// Resets the read offset kept in Global, because the file being followed has changed.
			Global.sysErrorFileReadPosition = 0;
			// From here on, System.out and System.err both write to sysLogFile.
			System.setOut(printStream);
			System.setErr(printStream);
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while setting Syserrorout Log File : "+e.getMessage());
		}
	}
	
	/**
	 * Builds tfa.<MM.dd.yyyy-HH.mm.ss>.log in logDir; the timestamp uses the timezone field when
	 * it is set.
	 */
	public static void setTraceLogFile() {
		try {
			logFile = logDir+File.separator+"tfa."+getCurrentDate()+".log";
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while setting TFA Trace Log File : "+e.getMessage());
		}
	}

	public void setTfaPropertiesFile(String tfaPropertiesFile) {
		this.tfaPropertiesFile = tfaPropertiesFile;
	}

	public void setNoSampling() {
		samplingEnabled = false;
		TFACLogger.logger.info("!!!!!  SAMPLING HAS BEEN DISABLED !!!!");
	}

	public void setDarwinFile() {
		darwinFile = true;
		TFACLogger.logger.info("!!!!!  DARWIN FILE PROCESSING  !!!!");
	}

	/**
	 * Validates the directory and derives the inventory, dbzip and trace file paths from it. The
	 * constructor calls it, and an OUTPUTDIR= line in tfa_setup.txt calls it again, which derives
	 * all of them anew. A validation failure becomes TFAInitException.
	 */
	public void setOutputDir(String outputDir) throws TFAInitException {
		try {
			this.outputDir = Security.validate(outputDir, ValidateType.DIRECTORY);
			inventoryDir = this.outputDir+File.separator+"inventory";
			inventoryXMLFile = inventoryDir+File.separator+"inventory.xml";
			filesWithNoFileTypes = inventoryDir+File.separator+"filesWithNoFileTypes.xml";
			directoriesWithNoMappings = inventoryDir+File.separator+"directoriesWithNoMappings.xml";
			filesIgnoredDuringInventory = inventoryDir+File.separator+"filesIgnoredDuringInventory.txt";
			alertlogXMLFile = inventoryDir+File.separator+"alertlog.xml";
			alertlogClusterXMLFile=inventoryDir+File.separator+"alertlogcluster.xml";
			genericXMLFile=inventoryDir+File.separator+"genericevent.xml";
			simileTimelineXMLFile = inventoryDir+File.separator+"simile_events.xml";
			// dbzipDir and tracefileOutputDir end with a separator, so callers append file names
			// directly.
			dbzipDir = this.outputDir+File.separator+"dbzip"+File.separator;
			tracefileOutputDir = this.outputDir+File.separator+"tracefiles"+File.separator;
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException in setOutputDir : "+e.getMessage(),e);
			throw new TFAInitException("Failed to set Output Directory and Files");
		}
	}

	/**
	 * Picks the components and directory pattern files by deployment: a cloud deployment with
	 * nodeType JCS or FMW gets the _jcs or _saas variants, and anything else gets the plain files.
	 * In the constructor this runs before readPropertiesFile reads NODE_TYPE, so nodeType then
	 * still holds its earlier value.
	 */
	public void setResourceDir(String resourceDir,boolean isCloudDeployment) throws TFAInitException {
		
		try {
			resourceDir = Security.validate(resourceDir, ValidateType.DIRECTORY);
			this.fileTypesXml = resourceDir+File.separator+"file_type_patterns.xml";
			if (isCloudDeployment){
				if (nodeType.equals("JCS")){
					this.directoryPatternsXML = resourceDir+File.separator+"directory_patterns_jcs.xml";
					this.componentsXML = resourceDir+File.separator+"components_jcs.xml";
				}
				else  if (nodeType.equals("FMW")){
					this.directoryPatternsXML = resourceDir+File.separator+"directory_patterns_saas.xml";
					this.componentsXML = resourceDir+File.separator+"components_saas.xml";
				}
				else{
					this.directoryPatternsXML = resourceDir+File.separator+"directory_patterns.xml";
					this.componentsXML = resourceDir+File.separator+"components.xml";
				}
			}else{
				this.componentsXML = resourceDir+File.separator+"components.xml";
				this.directoryPatternsXML = resourceDir+File.separator+"directory_patterns.xml";
			}
			this.datePatternsXml = resourceDir+File.separator+"date_patterns.xml";
			this.problemSetsXml = resourceDir+File.separator+"problemset.xml";
			this.taskSetsXml = resourceDir+File.separator+"tasks.xml";
			this.extensionsFile = resourceDir+File.separator+"ignore_extensions.txt";
			this.searchStringsXml = resourceDir+File.separator+"searchStrings.xml";
			this.searchStringsInternalXml = resourceDir+File.separator+"searchStrings_internal.xml";
			this.maskStringsXml = resourceDir+File.separator+"mask_strings.xml";
			this.scanFileListXml = resourceDir+File.separator+"scanFileList.xml";
			this.ignorePatternsFile = resourceDir+File.separator+"ignorefiles.txt";
			this.noExclusionsXML = resourceDir+File.separator+"collect_all_directories.xml";
			this.logViewCommandsXMLFile = resourceDir + File.separator + "log_view_commands.xml";
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException in setResourceDir : "+e.getMessage(),e);
			throw new TFAInitException("Failed to set Resources Directory Files");
		}
	}

	/**
	 * Derives the internal state file paths, then requires config.properties to exist. A missing
	 * file prints its path and stops initialization with TFAInitException.
	 */
	public void setInternalDir(String internalDir) throws TFAInitException {
		try {
			internalDir = Security.validate(internalDir, ValidateType.DIRECTORY);
			this.removedDirectoriesFile = internalDir+File.separator+"removed_directories.txt";
			this.removedHostsFile = internalDir+File.separator+"removed_hosts.txt";
			this.configPropertiesFile = internalDir+File.separator+"config.properties";
			this.usablePortsFile = internalDir+File.separator+"usableports.txt";
			this.portFile = internalDir+File.separator+"port.txt";
            this.NonRootportFile = internalDir+File.separator+"NonRootport.txt";
			this.portMappingFile= internalDir + File.separator + "portmapping.txt";
			this.cookiesFile= internalDir + File.separator + ".tfacookie";
			this.statusFileName= internalDir + File.separator + "runstatus.txt";
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException in setInternalDir : "+e.getMessage(),e);
			throw new TFAInitException("Failed to set Internal Directory Files");
		}
		// Checked after the paths are set, so the message can show the full expected path.
		if (!Files.exists(Paths.get(configPropertiesFile))) {
			Output.print("File config.properties not found : "+ configPropertiesFile);
			throw new TFAInitException("File config.properties not found");
		}
	}

	/**
	 * Daemon layout: the browser, ext, input and resources directories go under tfaHome, while
	 * database, internal, output and tmp go under dataDir.
	 */
	public void setTFADaemonDirectories(String tfaHome, String dataDir) throws TFAInitException{
		try {
			tfaHome = Security.validate(tfaHome, ValidateType.DIRECTORY);
			dataDir = Security.validate(dataDir, ValidateType.DIRECTORY);
			this.browserDir = tfaHome + File.separator + "browser" + File.separator;
			this.extDir = tfaHome+File.separator+"ext";
			this.inputDir = tfaHome+File.separator+"input";
			this.resourcesDir = tfaHome+File.separator+"resources";
			this.dbDirectory = dataDir+File.separator+"database";
			this.internalDir = dataDir+File.separator+"internal";
			this.outputDir=dataDir+File.separator+"output";
			this.tmpDir=dataDir+File.separator+"tmp"+File.separator;
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException in setTFADaemonDirectories : "+e.getMessage(),e);
			throw new TFAInitException("Failed to set Daemon Directories");
		}
	}

	/**
	 * Single-tree layout with every directory under tfaHome; unlike the daemon layout it leaves
	 * extDir unchanged.
	 */
	public void setTFADirectories(String tfaHome) throws TFAInitException {
		try {
			tfaHome = Security.validate(tfaHome, ValidateType.DIRECTORY);
			this.resourcesDir = tfaHome+File.separator+"resources";
			this.outputDir = tfaHome+File.separator+"output";
			this.internalDir = tfaHome+File.separator+"internal";
			this.inputDir = tfaHome+File.separator+"input";
			this.dbDirectory = tfaHome+File.separator+"database";
			this.browserDir = tfaHome+File.separator+"browser"+File.separator;
			this.tmpDir=tfaHome+File.separator+"tmp"+File.separator;
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException in setTFADirectories : "+e.getMessage(),e);
			throw new TFAInitException("Failed to set TFA Directories perl");
		}
	}

	/**
	 * Writes KEY=path lines to internal/directories.properties, truncating any earlier copy. The
	 * constructor calls it last, so the paths it writes are already set; errors are logged and
	 * printed.
	 */
	public static void createDirectoryList() {
		String dirListFile = internalDir+File.separator+"directories.properties";
		try(BufferedWriter bw = new BufferedWriter(new FileWriter(dirListFile)))
		{
			bw.write("TFA_HOME="+tfaHome+"\n");
			bw.write("INTERNAL="+internalDir+"\n");
			bw.write("RESOURCES="+resourcesDir+"\n");
			// Calls RepositoryManager.getInstance(), so the repository must be obtainable when
			// this runs.
			bw.write("REPOSITORY="+RepositoryManager.getInstance().getDirectory()+"\n");
			bw.write("LOG="+logDir+"\n");
			bw.write("OUTPUT="+outputDir+"\n");
			bw.write("INVENTORY="+inventoryDir+"\n");
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while creating directories list : "+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns /etc/init.d by default, /etc on AIX and /sbin/init.d on HP-UX; the constructor looks
	 * here for init.tfa to tell whether TFA runs as a service.
	 */
	public static String getInitDirectory() {
		String initDirectory = File.separator+"etc"+File.separator+"init.d";
		if (isAIX()) {
			initDirectory = File.separator+"etc";
		} else if (isHPUX()) {
			initDirectory = File.separator+"sbin"+File.separator+"init.d";
		}
		return initDirectory;
	}
	
	public static boolean isTFAOnADE() {
		boolean isOnADE = false;
		String adeVar = System.getenv("ADE_VIEW_NAME");
		// True only when ADE_VIEW_NAME is set and not empty.
		if (adeVar != null && adeVar.length() > 0) {
			isOnADE = true;
		}
		return isOnADE;
	}

	public static boolean isTFAOnFARM() {
		boolean isOnFARM = false;
		// True if any of the listed environment variables is set, even to an empty string. Every
		// environment variable is then written to the debug log.
		if (System.getenv("SERVER_FARM_RUN") != null ||
			System.getenv("AIME_LABEL_RUN") != null ||
			System.getenv("IFARM_RUN") != null ||
			System.getenv("ADE_VIEW_ROOT") != null ||
			System.getenv("ADE_SITE") != null ||
			System.getenv("ADE_DEFAULT_VIEW_STORAGE_LOC") != null ||
			System.getenv("ADE_AUTO_MAP") != null)
		{
			isOnFARM = true;
		}
		TFACLogger.logger.info("Properties, isTFAOnFARM() : " + isOnFARM);
		Map<String, String> envMap = System.getenv();
		for (String envName : envMap.keySet()) {
			TFACLogger.logger.debug("Properties, isTFAOnFARM() : var "+ envName + ", value : " + envMap.get(envName));
		}
		return isOnFARM;
	}

	public static String getHomeDirectory() {
		String homeDir=null;
		
		// Tries ORA_TFA_USER_HOME, then HOME, then the user.home property, skipping empty values.
		// Only when ORA_TFA_USER_HOME is unset does an ADE view append /<hostName>/<view name>, so
		// /home/u with host h1 and view v1 gives /home/u/h1/v1.
		homeDir=System.getenv("ORA_TFA_USER_HOME");

		if (homeDir==null  || (homeDir!=null && homeDir.length()==0)) {
			homeDir = System.getenv("HOME");
			if (homeDir == null  || (homeDir!=null && homeDir.length()==0)) {
				homeDir = System.getProperty("user.home");
			} 
			if (isTFAOnADE()) {
				homeDir = homeDir + File.separator +hostName+File.separator+System.getenv("ADE_VIEW_NAME").trim();
			}
		}
		return homeDir;
	}

	public static boolean isTFAOnJCS() {
		// JCS is detected only by whether this jaas.properties file exists.
		File jaasFile = new File(File.separator+"u01"+File.separator+"data"+File.separator+"domains"+File.separator+"jaas.properties");
		return jaasFile.exists();
	}

	/**
	 * Windows check: runs sc query for the service and returns true if any output line matches
	 * STATE : 4 RUNNING with any amount of whitespace between the parts. If the command cannot
	 * run, the error is logged and false is returned.
	 */
	public static boolean isTFAServiceRunning() {
		boolean isRunning = false;
		Pattern p = Pattern.compile("STATE\\s{1,}:\\s{1,}4\\s{1,}RUNNING");
		try
		{
			String command = "sc query OracleTFAService ";
			TFACLogger.logger.debug("Trying to execute command : "+command);
			Process process  = new ProcessBuilder("sc","query","OracleTFAService").start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line=null;
				while ((line =in.readLine()) != null ) {
					TFACLogger.logger.debug("Line : "+line);
					Matcher matcher  = p.matcher(line);
					if (matcher.find()) {isRunning = true;}
				}
			}
		} catch(Exception e) {
			TFACLogger.logger.error("Exception in isTFAServiceRunning : "+e.getMessage(),e);
		}
		TFACLogger.logger.info("isTFAServiceRunning : "+isRunning);
		return isRunning;
	}

	public static String getInstallProperties(String tfaHome) {
		// Only builds the path; callers check whether the file exists.
		String installProperties = tfaHome + File.separator + "tfa.install.properties";
		return installProperties;
	}

	public static String getAHFProperties(String ahfHome) {
		String ahfInstallProperties = ahfHome + File.separator + "install.properties";
		return ahfInstallProperties;
	}

	/**
	 * Loads JAVA_HOME, PYTHON_HOME, COMMON_DATA_DIR and DIAG_DIR from the AHF install.properties.
	 * Here DIAG_DIR goes into diagDir, whereas readTFAInstallProperties puts it into logDir. A
	 * missing file changes nothing; a value that fails directory validation stops initialization,
	 * and other read errors are only printed.
	 */
	private void readAHFProperties(String ahfHome) throws TFAInitException {
		String ahfInstallProperties= getAHFProperties(ahfHome); 
		File installProperties = new File(ahfInstallProperties);
		if (installProperties.exists()) {
			try	
			{
				// On Windows the file is parsed by Utilities.readPropertyFile rather than
				// java.util.Properties.
				if (isWindows()) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap = Utilities.readPropertyFile(ahfInstallProperties);
					javaHome = Security.validate(hashMap.get("JAVA_HOME"), ValidateType.DIRECTORY);
					pythonHome = Security.validate(hashMap.get("PYTHON_HOME"), ValidateType.DIRECTORY);
					commonDataDir = Security.validate(hashMap.get("COMMON_DATA_DIR"), ValidateType.DIRECTORY);
					diagDir = Security.validate(hashMap.get("DIAG_DIR"), ValidateType.DIRECTORY);
				} else {
					FileInputStream in = new FileInputStream(installProperties);
					java.util.Properties properties = new java.util.Properties();
					properties.load(in);
					javaHome = Security.validate(properties.getProperty("JAVA_HOME"), ValidateType.DIRECTORY);
					pythonHome = Security.validate(properties.getProperty("PYTHON_HOME"), ValidateType.DIRECTORY);
					commonDataDir = Security.validate(properties.getProperty("COMMON_DATA_DIR"), ValidateType.DIRECTORY);
					diagDir = Security.validate(properties.getProperty("DIAG_DIR"), ValidateType.DIRECTORY);
				}
			} catch (TFAValidationException e) {
				TFACLogger.alertlogger.error("TFAValidationException in setTFADaemonDirectories : "+e.getMessage(),e);
				throw new TFAInitException("Failed to set Daemon Directories");
			} catch (Exception e) {
				Output.print("Exception while reading AHF Install Properties");
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Same lookup as below, then validates the value as the given type and throws
	 * TFAValidationException on failure.
	 */
	public static String getAHFProperty(String ahfHome, String key, ValidateType validateType) throws TFAValidationException  {
		return Security.validate(getAHFProperty(ahfHome, key), validateType);
	}

	/**
	 * Returns null when the key is absent or, outside Windows, when install.properties does not
	 * exist. Read errors are printed and also give null.
	 */
	public static String getAHFProperty(String ahfHome, String key) {
		String ahfInstallProperties= getAHFProperties(ahfHome); 
		String val = null;
		File installProperties = new File(ahfInstallProperties);
		try	
		{
			if (isWindows()) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap = Utilities.readPropertyFile(ahfInstallProperties);
				val = hashMap.get(key);
			} else if (installProperties.exists()) {
				FileInputStream in = new FileInputStream(installProperties);
				java.util.Properties properties = new java.util.Properties();
				properties.load(in);
				val = properties.getProperty(key);
			}
		} catch (Exception e) {
			Output.print("Exception while reading AHF Install Properties");
			e.printStackTrace();
		}
		return val;
	}

	public static String getAHFRepository(String ahfHome)  throws TFAValidationException {
		// REPOSITORY from install.properties, validated as a directory.
		return getAHFProperty(ahfHome, "REPOSITORY", ValidateType.DIRECTORY);
	}

	/**
	 * Sets ahfHome, dataDir and logDir from AHF_HOME, DATA_DIR and DIAG_DIR of the given file.
	 * Outside Windows a missing file leaves them unchanged; a failed validation becomes
	 * TFAInitException.
	 */
	private void readTFAInstallProperties(File installProperties) throws TFAInitException {
		try {
			if (isWindows()) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap = Utilities.readPropertyFile(installProperties.getAbsolutePath());
				ahfHome = Security.validate(hashMap.get("AHF_HOME"), ValidateType.DIRECTORY);
				dataDir = Security.validate(hashMap.get("DATA_DIR"), ValidateType.DIRECTORY);
				logDir = Security.validate(hashMap.get("DIAG_DIR"), ValidateType.DIRECTORY);
			} else if (installProperties.exists()) {
				FileInputStream in = new FileInputStream(installProperties);
				java.util.Properties properties = new java.util.Properties();
				properties.load(in);
				ahfHome = Security.validate(properties.getProperty("AHF_HOME"), ValidateType.DIRECTORY);
				dataDir = Security.validate(properties.getProperty("DATA_DIR"), ValidateType.DIRECTORY);
				logDir = Security.validate(properties.getProperty("DIAG_DIR"), ValidateType.DIRECTORY);
			}
		}
		 catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException in setTFADaemonDirectories : "+e.getMessage(),e);
			throw new TFAInitException("Failed to set Daemon Directories");
		} catch (Exception e) {
			Output.print("Exception while Reading TFA install Properties");
			e.printStackTrace();
		}
	}

	private void readTFAInstallProperties(String tfaHome) throws TFAInitException {
		// Reads tfa.install.properties located directly in tfaHome.
		String installProperties = getInstallProperties(tfaHome);
		File installPropertiesFile = new File(installProperties);
		readTFAInstallProperties(installPropertiesFile);
	}

	/**
	 * Runs initialization in a fixed order: find the install properties and derive directories;
	 * read the setup and config files; settle timezone and database; start logging; resolve perl
	 * and tfactl; then pick a port and load the dependent singletons. A TFAInitException or
	 * TFAValidationException from any step is logged and rethrown as TFAInitException.
	 */
	private Properties(String tfaHomePath) throws TFAInitException {
		// On Unix this strips one trailing separator, so /opt/tfa/ becomes /opt/tfa.
		tfaHome = tfaHomePath.replaceAll(File.separator+"$", "");
		// Collapses a doubled backslash into one, so C:\\tfa becomes C:\tfa.
		tfaHome=tfaHome.replaceAll("\\\\\\\\","\\\\");
		boolean isTFAService=false;
		boolean isCloudDeployment = false;
		// A service install is detected from the Windows service state, or elsewhere from an
		// init.tfa script in the init directory.
		if(isWindows()) {
			if(isTFAServiceRunning()) { 
				isTFAService=true;
			}
		} 
		else
		{
			String initDirectory=getInitDirectory();
			if (new File(initDirectory+File.separator+"init.tfa").exists())
				isTFAService=true;
		}
		
       try {
		   	// getPropertyValue returns an empty string when the file or key is missing, so equals
		   	// is not called on null here.
		   	if (getPropertyValue("TFAML_RUN",tfaHome+File.separator+"tfa_setup.txt").equals("TRUE")) {
		   		this.tfamlRun=true;
		   	}
			String tfaInstallProperties = tfaHome+File.separator+"tfa.install.properties";
			// With no tfa.install.properties in tfaHome, a copy under the user's home .tfa
			// directory marks a cloud deployment and supplies ahfHome, dataDir and logDir.
			if (!new File(tfaInstallProperties).exists()) {
				// No install properties in TFA home, so read them from the user home
				String userHome = Properties.getHomeDirectory();
				File userHomeInstallProperties = new File(userHome+File.separator+".tfa"+File.separator+"tfa.install.properties");
				if (userHomeInstallProperties.exists()) {
					isCloudDeployment = true;
					readTFAInstallProperties(userHomeInstallProperties);
				}
			}
			// For a service install the tfaHome file is read after the user-home copy, so its
			// values win.
			if (isTFAService) {
				readTFAInstallProperties(tfaHome);
			}
			// Depends on ahfHome having been set by one of the reads above.
			readAHFProperties(ahfHome);
			setTFADaemonDirectories(tfaHome,dataDir);
			// tfa_setup.txt under dataDir is required; without it initialization stops here.
			this.tfaPropertiesFile = dataDir+File.separator+"tfa_setup.txt";
			this.tfaDirectoriesFile = dataDir+File.separator+"tfa_directories.txt";
			if (!Files.exists(Paths.get(tfaPropertiesFile))) {
				Output.print("File tfa_setup.txt not found : "+ tfaPropertiesFile);
				throw new TFAInitException("File tfa_setup.txt not found");
			}
			String userName = getUserName();
			if (isWindows()) {
				userName = getEscapedUserName(userName);
			}
			// A service install whose user has a public key file under dataDir is treated as
			// non-cloud, which makes setResourceDir use the plain resource files.
			if (isTFAService && isCloudDeployment) {
				String myKeyPubFile = dataDir+File.separator+"."+userName+File.separator+userName+"_mykey.rsa.pub";
				File myKeyPub = new File(myKeyPubFile);
				if (myKeyPub.exists()) {
					isCloudDeployment = false;
				}
			}
			
			// ssl.properties supplies the store locations and passwords; without it the stores
			// default to public.jks and tfa.jks in tfaHome.
			File sslFile = new File(internalDir + File.separator + "ssl.properties");
			if (sslFile.exists()) {
				readSslConfig(internalDir + File.separator + "ssl.properties");
			}
			else {
				trustStore = tfaHome + File.separator + "public.jks";
				keyStore = tfaHome + File.separator + "tfa.jks";
			}
			// These three build file paths from the directories set by setTFADaemonDirectories, so
			// they must come after it.
			setResourceDir(resourcesDir,isCloudDeployment);
			setOutputDir(outputDir);
			setInternalDir(internalDir);
			this.tracefileRequestFile = inputDir + File.separator+"tracefileRequest.txt";
			this.mergeDbDir = dataDir + File.separator+"mergeDb"+File.separator+"BERKELEY_JE_DB"+File.separator;
			this.environment="";
			this.srOrBugNum="";
			this.diagcollectFile = logDir+File.separator+"diagcollect.log";
			// A first trace log name is set here; it is computed again below, once initalizeBDB
			// has fixed the timezone that getCurrentDate uses.
			this.logFile = logDir+File.separator+"tfa."+getCurrentDate()+".log";
			// Reads the build files from internalDir, whose path is already set at this point.
			setTFABuild();
			
			// Reads tfa_setup.txt, which fills crsHome, nodeType, clusterName and other values
			// that later steps rely on.
			readPropertiesFile();
			if(daemonOwner==null) {
				daemonOwner="root";
			}
			// The per-user ahf.properties is read before config.properties so its OSS values take
			// precedence; readConfigPropertiesFile fills OSS settings only while Global.ossUrl is
			// still empty.
			readUserAHFConfigPropFile();
			readConfigPropertiesFile();
			// Runs after config.properties so it sees any tfaClusterMode and publicIp values
			// there, and after tfa_setup.txt so crsHome is known.
			updatePublicIp();
			setAtpccAdminIP();
			
			// Sets the database location under dbDirectory, replacing any DBDIR value read from
			// tfa_setup.txt.
			this.dbHome = new File(dbDirectory+File.separator+"BERKELEY_JE_DB");
			// Records the host's short timezone name in tfa_setup.txt before the database timezone
			// is reconciled.
			setSystemTimeZone();
			initalizeBDB();
			// Computed again so the log file name uses the timezone settled by initalizeBDB.
			this.logFile = logDir+File.separator+"tfa."+getCurrentDate()+".log";
		    File bucketDir=new File(dataDir + File.separator + "diagnostics_to_collect");
			// Logging starts only now, after logFile has its final name; log levels from
			// config.properties are applied right after.
			TFACLogger.init();
			setLog4jLevels();
			
			// Only a run that is not offline redirects stdout and stderr into a syserrorout file.
			if (!Global.offlineMode) {
				String tfaSysLog =getSysLogFile();
				setSysLogFile(tfaSysLog);
				TFACLogger.logger.info("System Error Log is set to "+new File(sysLogFile).getName());
				SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS z]");
				System.out.println(sdf.format(new Date())+" [INFO] The TFA Log was started at this time.");
			}
			String perl = "";

			// The whole file is scanned, so the last PERL= line wins.
			if (new File(tfaPropertiesFile).exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(tfaPropertiesFile));
					String line;
					while( (line = br.readLine()) != null){
						if (line.startsWith("PERL=")) {
							perl=line.substring(5);
						}
					}
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// A bare perl value is resolved to the CRS home's perl if present, else /usr/bin/perl;
			// any other value is validated as given.
			if (perl.equals("perl")) {
				File perlExe  = new File(getCRSHome()+File.separator+"perl"+File.separator+"bin"+File.separator+"perl");
				File usrPerl = new File(File.separator+"usr"+File.separator+"bin"+File.separator+"perl");
				if (perlExe.exists()) {
					perl = perlExe.toString();
				} else if (usrPerl.exists()) {
					perl = usrPerl.toString();
				}
			}
			try {
				perlexe = Security.validate(perl, ValidateType.EXECUTABLE);
			} catch (TFAValidationException e) {
				TFACLogger.alertlogger.error("TFAValidationException while validating perl : "+e.getMessage(),e);
				throw new TFAInitException("Failed to validate perl");
			}
			TFACLogger.logger.info("PERL : "+perlexe);
			TFACLogger.logger.info("TFA_HOME : "+tfaHome);
			// tfactl gets a .bat suffix on Windows and must pass executable validation.
			tfactl = tfaHome+File.separator+"bin"+File.separator+"tfactl";
			if (isWindows()) {
				tfactl = tfactl+".bat";
			}
			try {
				tfactl = Security.validate(tfactl, ValidateType.EXECUTABLE);
			} catch (TFAValidationException e) {
				TFACLogger.alertlogger.error("TFAValidationException while validating tfactl : "+e.getMessage(),e);
				throw new TFAInitException("Failed to validate tfactl");
			}

			TFACLogger.logger.info("tfactl :"+tfactl);
			TFACLogger.logger.info("Timezone : " + timezone);
			TFACLogger.logger.info("System TZ : " + sysTimeZoneID);
			TFACLogger.logger.info("Install Type : " + installType);

			TFACLogger.logger.info("Creating bucket directory: "+bucketDir.toString());
			// The result of mkdir is ignored, so an existing directory does no harm.
			bucketDir.mkdir();
			
			// Stores the cluster entity once clusterName is known from tfa_setup.txt.
			if (clusterName != null) {
				Cluster cluster=new Cluster(clusterName);
				cluster.store();
			}
			// An offline run loads directories from tfa_directories.txt; a daemon run chooses its
			// listening port instead.
			if (Global.offlineMode) {
				readDirectoriesFile();
				TFACLogger.logger.info("SR Number : "+srOrBugNum);
			} else {
				TFACLogger.logger.info("Reading port file ....");
				readPortFile();
			}
			// Needs the database opened by initalizeBDB.
			getCookieFromBdb();
			DirectoryMappings.getInstance();
			UploadCollection.copyOldCollections();

			TFACLogger.logger.info("Node Type : "+nodeType);
			RepositoryManager.getInstance().printRepository();
			// Reads tfa_setup.txt again and needs clusterName; when clusterName is null it logs an
			// error and returns.
			setClusterMetadata();
			MaskStrings.getInstance();
			CollectAllDirectories.getInstance();
			this.isCloud = isCloudDeployment;
			if (Global.offlineMode) {
				new PurgeTFALogs().start();
			}
			createDirectoryList();
		} catch (TFAInitException | TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException Setting up properties : "+e.getMessage(),e);
			throw new TFAInitException("Failed to set up Properties");
		}
	}

	/**
	 * The first call builds the singleton; later calls return it and ignore the argument.
	 */
	public static Properties getInstance(String tfaHome) throws TFAInitException {
		if (instance == null) {
			instance = new Properties(tfaHome);
		}
		return instance;
	}

	/**
	 * Opens the database and reconciles the timezone. With none stored, the session timezone is
	 * stored and becomes the JVM default. With a stored value that differs from the session one,
	 * the value is looked up as a display name and rewritten as an ID. Global.invalidateBDB is set
	 * when the stored or adopted timezone does not match the current default or session one.
	 */
	private void initalizeBDB() {
		try {
			// If another process holds the environment lock, one retry is made after five seconds;
			// a second failure is only printed.
			DbManager.getInstance();
		} catch (EnvironmentLockedException ele) {
			try {Thread.sleep(5000);DbManager.getInstance();} catch (Exception ex){ex.printStackTrace();}
		}
		// Only the first stored Timezone entity is read.
		EntityCursor<Timezone> cursor = DbManager.getInstance().getAllEntities(Timezone.class).entities();
		try {
			Iterator <Timezone> iter = cursor.iterator();
			if(iter.hasNext()) {
				timezone = iter.next().getTimezone();
			} 
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed in finally, so an exception while reading does not leave it
			// open.
			cursor.close();
		}
		
		// No stored timezone: the session timezone is adopted, and the database is flagged for
		// invalidation when it differs from the JVM default ID.
		if(timezone == null) {
			timezone = TimeZoneUtil.getSessionTimeZone();
			if(timezone != null) {
				if(!timezone.equals(TimeZone.getDefault().getID())) {
					Global.invalidateBDB = true;
				}
				Timezone timem = new Timezone(timezone);
				timem.store();
				TimeZone.setDefault(TimeZone.getTimeZone(timezone));
			}		
		} else {
			String timezoneId = null;
			String sesTmzID = TimeZoneUtil.getSessionTimeZone();
			// When the stored value differs from the session ID, it is matched ignoring case
			// against the display name of each available ID, and the first match becomes the new
			// ID.
			if(sesTmzID != null && !sesTmzID.equals(timezone)) {
				boolean isFound =false;
				for (String availableID : TimeZone.getAvailableIDs()) {
					if(timezone.equalsIgnoreCase(TimeZone.getTimeZone(availableID).getDisplayName())) {
						isFound =true;
						timezoneId = availableID;
						break;
					} 
				}
				// When no ID matches, the stored value and the JVM default stay as they were.
				if(isFound) {
					if(!TimeZone.getTimeZone(timezone).getID().equals(sesTmzID)) {
						Global.invalidateBDB = true;
					}
					// The old entity is replaced only if deleting it succeeds, but timezone and
					// the JVM default switch to the matched ID either way.
					boolean isDeleted = Timezone.delete(timezone);
					if(isDeleted) {
						Timezone timem = new Timezone(timezoneId);
						timem.store();
					}
					timezone = timezoneId;
					TimeZone.setDefault(TimeZone.getTimeZone(timezone));
				}
			} else {
				// Reached when the stored value equals the session timezone or the session
				// timezone is unknown, so the stored one becomes the JVM default.
				TimeZone.setDefault(TimeZone.getTimeZone(timezone));
			}
		}
		
	}
	
	public static ZoneId getSystemTimeZone() {
		return sysTimeZoneID;
	}

	/**
	 * Writes SYS_TZ=<short name> into tfa_setup.txt, using the daylight-saving short name when the
	 * current instant falls in daylight time. An existing SYS_TZ line is rewritten when it lacks
	 * the current short name, a missing one is appended, and errors are only printed.
	 */
	public static void setSystemTimeZone() {
		try {
			sysTimeZoneID = ZoneId.systemDefault();
			ZonedDateTime now = ZonedDateTime.now(sysTimeZoneID);
			boolean isDaylight = sysTimeZoneID.getRules().isDaylightSavings(now.toInstant());
			String sysTimezoneID = TimeZone.getTimeZone(sysTimeZoneID.getId()).getDisplayName(isDaylight, TimeZone.SHORT);
			Path file = Paths.get(dataDir+File.separator+"tfa_setup.txt");
			Stream<String> stream = Files.lines(file);
			String systz = stream.filter(line -> line.contains("SYS_TZ=")).findAny().orElse(null);
			stream.close();
			// The file is streamed a second time because a Stream cannot be reused after its first
			// terminal operation.
			stream = Files.lines(file);
			if(systz != null && !systz.contains(sysTimezoneID)) {
				String finalSz = systz;
				// The existing SYS_TZ line is passed to replaceAll as a pattern, and any line
				// matching it is replaced by the new entry.
				List<String> list = stream.map(line -> line.replaceAll(finalSz, "SYS_TZ="+sysTimezoneID)).collect(Collectors.toList());
				Files.write(file, list);
			} else if(systz == null) {
				List<String> list = stream.collect(Collectors.toList());
				list.add("SYS_TZ="+sysTimezoneID);
				Files.write(file, list);
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getCurrentDate() {
		// The MM.dd.yyyy-HH.mm.ss layout is used in log file names; the configured timezone is
		// applied when set, otherwise the JVM default.
		DateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy-HH.mm.ss");
		String timezone = Properties.timezone;
		if (timezone != null) {
			dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
		}
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	public static String getLogTime() {
		// Same approach with a yyyy-MM-dd HH:mm:ss.SSS layout for log lines.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String timezone = Properties.timezone;
		if (timezone != null) {
			dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
		}
		Date date = new Date();
		return dateFormat.format(date);
	}

	
	public static Properties getInstance() {
		// Returns null before getInstance(String) has run.
		return instance;
	}

	public static void setSrFileId(String srFileId) {
		Properties.srFileId = srFileId;
	}

	public static void setScanFileListXml(String scanFileListXml) {
		Properties.scanFileListXml = scanFileListXml;
	}

	public static String getScanFileListXml() {
		return scanFileListXml;
	}
	
	public static boolean isDarwinFile() {
		if (darwinFile)
			return true;
		return false;
	}

	public static void setSearchStringsXml(String searchStringsXml) {
		Properties.searchStringsXml = searchStringsXml;
	}

	public static String getSearchStringsXml() {
		return searchStringsXml;
	}

	public static void setSearchStringsInternalXml(String searchStringsInternalXml) {
		Properties.searchStringsInternalXml = searchStringsInternalXml;
	}

	public static String getSearchStringsInternalXml() {
		return searchStringsInternalXml;
	}

	public static void setMaskStringsXml(String maskStringsXml) {
		Properties.maskStringsXml = maskStringsXml;
	}

	public static String getMaskStringsXml() {
		return maskStringsXml;
	}
	
	public void setEnvironment(String environment) {
		Properties.environment = environment;
	}

	public static String getEnvironment() {
		return environment;
	}

	public static void setDbZipName(String name) {
		Properties.dbZipName = name;
	}

	public static String getDbZipName() {
		return Properties.dbZipName;
	}

	public static String getTmpDir() {
		return Properties.tmpDir;
	}

	/**
	 * Offline path: passes each tfa_directories.txt line containing DIAGDEST to
	 * TFADirectoryManager.addFromFileLine. A read error is printed, and the lines added before it
	 * stay added.
	 */
	private static void readDirectoriesFile() {
		BufferedReader br = null;
		try {
			String line;
			TFACLogger.logger.debug("Reading File: "+tfaDirectoriesFile);
			br = new BufferedReader(new FileReader(tfaDirectoriesFile));
			while( (line=br.readLine()) != null){
				if(line.contains("DIAGDEST")) {
					TFADirectoryManager.addFromFileLine( line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(null != br ) {
					br.close();
				}
			} catch (IOException ioEx) {
				TFACLogger.logger.error("Properties : Exception in readDirectoriesFile while closing resources: " + ioEx.getMessage());
			}
		}
	}

	/**
	 * Parses tfa_setup.txt line by line, and the first matching branch in the chain wins. Some
	 * branches use contains rather than startsWith, so their order matters when keys share text.
	 * Validation failures for CRS_HOME, ORACLE_BASE, OUTPUTDIR, DAEMON_OWNER or TFA_ADMIN_USER
	 * stop initialization, while an IOException is only logged.
	 */
	private void readPropertiesFile() throws TFAInitException, TFAValidationException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(tfaPropertiesFile));
			String line;
			while( (line=br.readLine()) != null){
				if (line.startsWith("DBDIR=")) {
					// Each substring offset equals its prefix length; DBDIR= has 6 characters, so
					// DBDIR=/x yields /x.
					setDbHome(line.substring(6));
				} else if (line.startsWith("SAMPLING_DISABLED")) {
					setNoSampling();
				} else if (line.startsWith("DARWIN_FILE")) {
					setDarwinFile();
				} else if (line.startsWith("LOGFILE=")) {
					setLogFile(line.substring(8));
				} else if (line.startsWith("OUTPUTDIR=")) {
					setOutputDir(line.substring(10));
				} else if (line.startsWith("SR_FILE_ID=")) {
					setSrFileId(line.substring(11));
				} else if (line.startsWith("SCAN_HOME=")) {
					// SCAN_HOME points both the scan list file and the search strings file at
					// another directory.
					setScanFileListXml(line.substring(10)+File.separator+"scanFileList.xml");
					setSearchStringsXml(line.substring(10)+File.separator+"searchStrings.xml");
				} else if (line.startsWith("RESTART_SCAN=TRUE")) {
					Global.setSaveRestartPoint(true);
				} else if (line.startsWith("RESTART_SCAN=FALSE")) {
					Global.setSaveRestartPoint(false);
				} else if (line.startsWith("ENVIRONMENT=")) {
					setEnvironment(line.substring(12));
				} else if (line.startsWith("SUPPORT_MODE=TRUE")) {
					enableSupportMode();
				} else if (line.startsWith("SR=")) {
					enableSupportMode();
					setSrOrBugNum(line.substring(3));
				} else if (line.contains("CLUSTER_NAME")) {
					// Takes the text after the 13-character CLUSTER_NAME= prefix, trimmed.
					setClusterName(line.substring(13).trim());
				} else if (line.contains("CLUSTER_CLASS")) {
					setClusterClass(line.substring(14).trim());
				} else if (line.contains("CRS_HOME=") && line.length() > 9) {
					setCRSHome(line.substring(9));
				} else if (line.contains("CRS_ACTIVE_VERSION=") && line.length() > 19 ) {
					crsVersion = line.substring(19).trim();
				} else if (line.contains("CRS_RELEASE_PATCH=") && line.length() > 18  ) {
					crsPatchVersion = line.substring(18).trim();
				} else if (line.contains("ORACLE_BASE=") && line.length() > 12) {
					setOracleBase(line.substring(12));
				} else if (line.contains("NODE_TYPE=")) {
					nodeType = line.substring(10).trim();
				} else if (line.contains("INSTALL_TYPE=")) {
					installType = line.substring(13);
				} else if (line.contains("ADE_USER=")) {
					Properties.adeUser = line.substring(9).trim();
				} else if (line.startsWith("RUN_MODE=")) {
					setTFARunMode(line.substring(9).trim());
				} else if(line.startsWith("DAEMON_OWNER=")) {
					String daemonOwnerStr=line.substring(13).trim();
					
					// Outside Windows the owner must be an existing user; a failed validation
					// stops initialization.
					if(isWindows()) daemonOwner=line.substring(13).trim();
					else {
						try {
							if (daemonOwnerStr!=null) {
								daemonOwner = Security.validate(daemonOwnerStr, ValidateType.USEREXISTS);
							}
						} catch (TFAValidationException e) {
							throw new TFAInitException("Failed to validate TFA Daemon Owner");
						}
					}					
				} 
				else if(line.startsWith("TFA_ADMIN_USER=")) {
					// The admin user must exist, otherwise initialization stops.
					String tfaAdminStr=line.substring(15).trim();
					try {
						tfaAdminStr = Security.validate(tfaAdminStr, ValidateType.USEREXISTS);
					} catch (TFAValidationException e) {
						throw new TFAInitException("Failed to validate TFA Admin User");
					}
				} else if (line.startsWith("ENV_TYPE=")) {
					envType= line.substring(9).trim();
				} else if (line.startsWith("SIMATP=")) {
					simATP = line.substring(7).trim();
				} else if (line.startsWith("SIM_ENV_TYPE=")) {
					simEnvType= line.substring(13).trim();
				} 
			}
		} catch (IOException e) {
			TFACLogger.logger.error("Properties : IOException in readPropertiesFile: " + e.getMessage());
		} finally {
			try {
				if(null != br ) {
					br.close();
				}
			} catch (IOException ioEx) {
				TFACLogger.logger.error("Properties : Exception in readPropertiesFile while closing resources: " + ioEx.getMessage());
			}
		}
	}

	public static String getBrowserDir() {
		return browserDir;
	}

	public static void enableSupportMode() {
		isSupportMode = true;
	}
	
	public static boolean isSupportMode() {
		return isSupportMode;
	}

	public static String getSrContext() {
		return srContext;
	}

	public static void setSocketPort(String socketPort) {
		Properties.socketPort = socketPort;
	}

	public static String getSocketPort() {
		return socketPort;
	}

	public static void setSrOrBugNum(String srOrBugNum) {
		Properties.srOrBugNum = srOrBugNum;
	}

	public static String getSrOrBugNum() {
		return srOrBugNum;
	}

	public static void setTFAVersion(String version) {
		Properties.tfaVersion = version;
	}

	public static String getTFAVersion() {
		return tfaVersion;
	}

	public static void setTFACookie(String cookie) {
		Properties.tfaCookie = cookie;
	}

	public static String getTFACookie() {
		return tfaCookie;
	}	

	/**
	 * Loads this host's stored cookie from the database; when none is stored, tfaCookie keeps its
	 * current value.
	 */
	private void getCookieFromBdb() {
		TFACookieDA da = new TFACookieDA();
		// Primary index lookup keyed by this host's name.
		TFACookie cookieDo = da.pIdx.get(hostName);
		if (cookieDo == null) {
			TFACLogger.logger.debug("No cookie in Bdb");
		} else {
			tfaCookie = cookieDo.getCookie();
		}
	}

	

	/**
	 * Reads the store paths and encrypted passwords from ssl.properties; a missing path falls back
	 * to server.jks or client.jks in dataDir. The file may be rewritten twice: once to update
	 * password encryption and once to record sslKey. Errors are printed and leave the fields set
	 * so far as they are.
	 */
	public void readSslConfig(String sslConfigFile) {
		FileInputStream is = null;
		FileOutputStream op= null;
		try {
			java.util.Properties prop = new java.util.Properties(); 
			is = new FileInputStream(sslConfigFile);
			prop.load(is);
			is.close();
			is=null;
			if(prop.getProperty("serverCert") !=null){
				keyStore=prop.getProperty("serverCert").trim();
			} else {
				keyStore=dataDir+File.separator+"server.jks";
			}
			if(prop.getProperty("clientCert") !=null){
				trustStore=prop.getProperty("clientCert").trim();
			} else {
				trustStore=dataDir+File.separator+"client.jks";
			}
			if(prop.getProperty("encryptCipher")==null) {
				TFACLogger.logger.info("No Encrypt Cipher Set : Will re encrypt");
				// Without encryptCipher, the passwords are read with decryptAESECB, re-encrypted
				// with encrypt and written back with encryptCipher=AESCBC, so the next start takes
				// the else branch.
				serverKeyStorePassword=EncryptionUtil.decryptAESECB(prop.getProperty("serverKeyStorePass").trim());
				clientKeyStorePassword=EncryptionUtil.decryptAESECB(prop.getProperty("clientKeyStorePass").trim());
				serverTrustStorePassword=EncryptionUtil.decryptAESECB(prop.getProperty("serverTrustStorePass").trim());
				trustStorePassword=EncryptionUtil.decryptAESECB(prop.getProperty("clientTrustStorePass").trim());
				String serverKeyStorePasswordEnc=EncryptionUtil.encrypt(serverKeyStorePassword);
				String clientKeyStorePasswordEnc=EncryptionUtil.encrypt(clientKeyStorePassword);
				String serverTrustStorePasswordEnc=EncryptionUtil.encrypt(serverTrustStorePassword);
				String trustStorePasswordEnc=EncryptionUtil.encrypt(trustStorePassword);
				prop.setProperty("serverKeyStorePass", serverKeyStorePasswordEnc);
				prop.setProperty("serverTrustStorePass", serverTrustStorePasswordEnc);
				prop.setProperty("clientKeyStorePass", clientKeyStorePasswordEnc);
				prop.setProperty("clientTrustStorePass", trustStorePasswordEnc);
				prop.setProperty("encryptCipher","AESCBC");
				op= new FileOutputStream(sslConfigFile);
				prop.store(op, null);
				op.close();
				op=null;
			} else {
				// With encryptCipher present, the values are read with decrypt.
				serverKeyStorePassword=EncryptionUtil.decrypt(prop.getProperty("serverKeyStorePass").trim());
				clientKeyStorePassword=EncryptionUtil.decrypt(prop.getProperty("clientKeyStorePass").trim());
				serverTrustStorePassword=EncryptionUtil.decrypt(prop.getProperty("serverTrustStorePass").trim());
				trustStorePassword=EncryptionUtil.decrypt(prop.getProperty("clientTrustStorePass").trim());
			}
			// sslKey and userCert are parsed as integers; a non-numeric value throws
			// NumberFormatException, which the last catch prints.
			if (prop.getProperty("sslKey")!=null) {
				String sslKeyStr=prop.getProperty("sslKey").trim();
				sslSwitch = new Integer(sslKeyStr);
			}
			if (prop.getProperty("userCert")!=null) {
				String userCertStr=prop.getProperty("userCert").trim();
				userCert = new Integer(userCertStr);
			}
			// When neither flag is set, sslKey=1 is written back and sslSwitch becomes 1, so the
			// next read finds it set.
			if (sslSwitch==0 && userCert==0) {
				prop.setProperty("sslKey","1");
				op= new FileOutputStream(sslConfigFile);
				prop.store(op, null);
				op.close();
				sslSwitch=1;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(null != is ) {
					is.close();
				}
			} catch (IOException ioEx) {
				TFACLogger.logger.error("Properties : Exception in readSslConfig while closing resources: " + ioEx.getMessage());
			}
		}
	}

	/**
	 * For each logger name known to TFACLogger, applies a level when getTFAProperty returns one
	 * (the file value or a default) and records it in LoggerLevels. A missing config file changes
	 * nothing.
	 */
	private void setLog4jLevels() {
		File configFile = new File(configPropertiesFile);
		if (!configFile.exists()) {return;}
		try {
			java.util.Properties prop = new java.util.Properties(); 
			FileInputStream is = new FileInputStream(configPropertiesFile);
			prop.load(is);
			is.close();
			Collection<String> loggersName = TFACLogger.getLoggerMap().values();
			Iterator<String> loggers = loggersName.iterator();
			while(loggers.hasNext()) {
				String logger = loggers.next();
				if (getTFAProperty(prop,logger) != null) {
					String value = getTFAProperty(prop,logger);
					TFACLogger.updateLogLevel(logger, value);
					LoggerLevels.put(logger, value);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void readUserAHFConfigPropFile() {
		// Uses the current user name as returned by getUserName.
		String userName = getUserName();
		readUserAHFConfigPropFile(userName);
	}
	
	public void readUserAHFConfigPropFile(String userName) {
		// Reads config/user_<user>/ahf.properties under commonDataDir. A missing file is logged
		// and nothing changes. Once the file loads, the five OSS fields are cleared and then
		// refilled from the oss.https.* keys, and each value is published to Global under the
		// matching oss.* name.
		String userAHFConfigPropFile = commonDataDir + File.separator+"config"+File.separator+"user_"+userName+File.separator+"ahf.properties";
		
		Path configFilePath = Paths.get(userAHFConfigPropFile);
		if (!Files.exists(configFilePath)) {
			TFACLogger.logger.error("File not found to read OSS Properties : "+ userAHFConfigPropFile);
			return;
		}
		try {
			java.util.Properties prop = new java.util.Properties(); 
			FileInputStream is = new FileInputStream(userAHFConfigPropFile);
			prop.load(is);
			is.close();
			// Clearing first means a key removed from the file does not keep its old value.
			resetOSSProperties();
			TFACLogger.logger.info("Reloading OSS Properties in TFA");
			// delayusinginstanceprincipal is copied to Global only when present.
			String delayinstanceprinciple = getTFAProperty(prop,"delayusinginstanceprincipal");
			if (null != delayinstanceprinciple){
				Global.setProperty("delayusinginstanceprincipal", delayinstanceprinciple, "BOOLEAN");
			} 
			String ossType=getTFAProperty(prop,"oss.https.type");
			if (null != ossType) {
				Global.ossType = ossType;
				Global.setProperty("oss.type", ossType, "STRING");
			} 
			String ossUrl=getTFAProperty(prop,"oss.https.url");
			if (null != ossUrl) {
				Global.ossUrl = ossUrl;
				Global.setProperty("oss.url", ossUrl, "STRING");
			} 
			String ossUser=getTFAProperty(prop,"oss.https.user");
			if (null != ossUser) {
				Global.ossUser = ossUser;
				Global.setProperty("oss.user", ossUser, "STRING");
			} 
			String ossSecUpload=getTFAProperty(prop,"oss.https.secure.upload");
			if (null != ossSecUpload) {
				Global.ossSecUpload = ossSecUpload;
				Global.setProperty("oss.secure.upload", ossSecUpload, "STRING");
			} 
			String ossProxy=getTFAProperty(prop,"oss.https.proxy");
			if (null != ossProxy) {
				Global.ossProxy = ossProxy;
				Global.setProperty("oss.proxy", ossProxy, "STRING");
			} 	
		} catch (IOException e) {
			TFACLogger.logger.error("Failed to read user ahf config file for "+userName);
			e.printStackTrace();
		}
	}
	
	// Clears the OSS properties before they are reloaded
	private void resetOSSProperties(){
		TFACLogger.logger.info("Resetting OSS Properties in TFA");
		Global.ossType = "";
		Global.ossUrl = "";
		Global.ossUser = "";
		Global.ossSecUpload = "";
		Global.ossProxy = "";
	}

	/**
	 * Loads config.properties and pushes each setting into Global, mostly twice: through a typed
	 * setter and through Global.setProperty with a type tag. getTFAProperty substitutes defaults
	 * for missing or flagged values. A numeric key with neither a value nor a default makes new
	 * Integer or new Long throw NumberFormatException, which this method does not catch. A missing
	 * file returns before anything changes.
	 */
	public void readConfigPropertiesFile() {
		File configFile = new File(configPropertiesFile);
		if (!configFile.exists()) {return;}
		try {
			java.util.Properties prop = new java.util.Properties(); 
			FileInputStream is = new FileInputStream(configPropertiesFile);
			prop.load(is);
			is.close();
			Global.setProperty("unreachablenodeSleepTime",getTFAProperty(prop,"unreachablenodeSleepTime"),"INTEGER");
			Global.setProperty("unreachablenodeTimeOut",getTFAProperty(prop,"unreachablenodeTimeOut"),"INTEGER");
			Global.setProperty("discovery",getTFAProperty(prop,"discovery"),"BOOLEAN");
			Global.setProperty("inventory",getTFAProperty(prop,"inventory"),"BOOLEAN");
			Global.setProperty("scanacfslog",getTFAProperty(prop,"scanacfslog"),"BOOLEAN");
			Global.setProperty("scanacfseventlog",getTFAProperty(prop,"scanacfseventlog"),"BOOLEAN");
			Global.setProperty("scanvarlog",getTFAProperty(prop,"scanvarlog"),"BOOLEAN");
			Global.setProperty("queryAPI",getTFAProperty(prop,"queryAPI"),"BOOLEAN");
			Global.setProperty("scandiskmon",getTFAProperty(prop,"scandiskmon"),"BOOLEAN");
			Global.setProperty("collection.isa",getTFAProperty(prop,"collection.isa"),"BOOLEAN");
			Global.setProperty("clustereventmonitor",getTFAProperty(prop,"clustereventmonitor"),"BOOLEAN");
			Global.setProperty("publicIp",getTFAProperty(prop,"publicIp"),"BOOLEAN");
			Global.setProperty("autosynccertificates",getTFAProperty(prop,"autosynccertificates"),"BOOLEAN");
			// maxLogSize is given in megabytes and stored in bytes; 50 becomes 50*1024*1024 =
			// 52428800.
			Global.setMaxLogSize((new Long(getTFAProperty(prop,"maxLogSize")) * 1024 * 1024));
			Global.setProperty("maxLogSize",Long.toString(new Long(getTFAProperty(prop,"maxLogSize")) * 1024 * 1024),"LONG");
			Global.setMaxLogCount(new Integer(getTFAProperty(prop,"maxLogCount")));
			Global.setProperty("maxLogCount",getTFAProperty(prop,"maxLogCount"),"INTEGER");
			Global.setProperty("maxcompliancesize",getTFAProperty(prop,"maxcompliancesize"),"INTEGER");
			Global.setProperty("maxcomplianceruns",getTFAProperty(prop,"maxcomplianceruns"),"INTEGER");
			Global.setFileCountInventorySwitch(new Long(getTFAProperty(prop,"fileCountInventorySwitch")));
			Global.setProperty("fileCountInventorySwitch",getTFAProperty(prop,"fileCountInventorySwitch"),"LONG");
			// Offline and daemon runs read separate inventory thread pool keys.
			if (Global.offlineMode) {
				Global.setThreadPoolSizeForInventory(new Integer(getTFAProperty(prop,"inventoryThreadPoolSizeOffline")));
				Global.setProperty("inventoryThreadPoolSizeOffline",getTFAProperty(prop,"inventoryThreadPoolSizeOffline"),"INTEGER");
			} else {
				Global.setThreadPoolSizeForInventory(new Integer(getTFAProperty(prop,"inventoryThreadPoolSize")));
				Global.setProperty("inventoryThreadPoolSize",getTFAProperty(prop,"inventoryThreadPoolSize"),"INTEGER");
			}
			Global.setProperty("floodcontrol",getTFAProperty(prop,"floodcontrol"),"BOOLEAN");
			Global.setProperty("chmdataapi",getTFAProperty(prop,"chmdataapi"),"BOOLEAN");
			Global.setProperty("generateZipMetadataJson",getTFAProperty(prop,"generateZipMetadataJson"),"BOOLEAN");
			Global.setProperty("fc.limit",getTFAProperty(prop,"fc.limit"),"INTEGER");
			Global.setProperty("fc.limitTime",getTFAProperty(prop,"fc.limitTime"),"INTEGER");
			Global.setProperty("fc.pauseTime",getTFAProperty(prop,"fc.pauseTime"),"INTEGER");
			Global.setProperty("rtscan",getTFAProperty(prop,"rtscan"),"BOOLEAN");
			Global.setProperty("diskUsageMon",getTFAProperty(prop,"diskUsageMon"),"BOOLEAN");
			Global.setProperty("manageLogsAutoPurge",getTFAProperty(prop,"manageLogsAutoPurge"),"BOOLEAN");
			Global.setManageLogsAutoPurgeInterval(new Integer(getTFAProperty(prop,"manageLogsAutoPurgeInterval")));
			Global.setProperty("manageLogsAutoPurgeInterval",getTFAProperty(prop,"manageLogsAutoPurgeInterval"),"INTEGER");
			Global.setManageLogsAutoPurgePolicyAge(getTFAProperty(prop,"manageLogsAutoPurgePolicyAge"));
			Global.setProperty("manageLogsAutoPurgePolicyAge",getTFAProperty(prop,"manageLogsAutoPurgePolicyAge"),"STRING");
			Global.setProperty("odscan",getTFAProperty(prop,"odscan"),"BOOLEAN");
			Global.setTrimmingOn(Boolean.parseBoolean(getTFAProperty(prop,"trimfiles")));
			Global.setProperty("trimfiles",getTFAProperty(prop,"trimfiles"),"BOOLEAN");
			Global.setTrimsize(new Long(getTFAProperty(prop,"trimsize")));
			Global.setProperty("trimsize",getTFAProperty(prop,"trimsize"),"LONG");
			Global.setAllowZips(Boolean.parseBoolean(getTFAProperty(prop,"autodiagcollect")));
			Global.setProperty("autodiagcollect",getTFAProperty(prop,"autodiagcollect"),"BOOLEAN");
			Global.setMinTimeForAutoDiagCollection(new Long(getTFAProperty(prop,"minTimeForAutoDiagCollection")));
			Global.setProperty("minTimeForAutoDiagCollection",getTFAProperty(prop,"minTimeForAutoDiagCollection"),"LONG");
			Global.setArchBackupDelayMins(new Integer(getTFAProperty(prop,"archbackupdelaymins")));
			Global.setDbBackupDelayHours(new Integer(getTFAProperty(prop,"dbbackupdelayhours")));
			Global.setInventorytraceLevel(new Integer(getTFAProperty(prop,"inventorytraceLevel")));
			Global.setCollectiontraceLevel(new Integer(getTFAProperty(prop,"collectiontraceLevel")));
			Global.setScantraceLevel(new Integer(getTFAProperty(prop,"scantraceLevel")));
			Global.setOthertraceLevel(new Integer(getTFAProperty(prop,"othertraceLevel")));
			Global.setIsatraceLevel(new Integer(getTFAProperty(prop,"isatraceLevel")));
			Global.setHandlertraceLevel(new Integer(getTFAProperty(prop,"handlertraceLevel")));
			Global.setTraceLevel(new Integer(getTFAProperty(prop,"traceLevel")));
			Global.setCollectAllDirsByFile(Boolean.parseBoolean(getTFAProperty(prop,"collectAllDirsByFile")));
			Global.setProperty("collectAllDirsByFile",getTFAProperty(prop,"collectAllDirsByFile"),"BOOLEAN");
			Global.setInternalSearchString(Boolean.parseBoolean(getTFAProperty(prop,"internalSearchString")));
			Global.setProperty("internalSearchString",getTFAProperty(prop,"internalSearchString"),"BOOLEAN");
			Global.setMaxCoreFileSize(new Integer(getTFAProperty(prop,"maxCoreFileSize")));
			Global.setProperty("maxCoreFileSize",getTFAProperty(prop,"maxCoreFileSize"),"INTEGER");
			Global.setMaxCoreCollectionSize(new Integer(getTFAProperty(prop,"maxCoreCollectionSize")));
			Global.setProperty("maxCoreCollectionSize",getTFAProperty(prop,"maxCoreCollectionSize"),"INTEGER");
			Global.setMaxFileCollectionSize(new Integer(getTFAProperty(prop,"maxFileCollectionSize")));
			Global.setProperty("maxFileCollectionSize",getTFAProperty(prop,"maxFileCollectionSize"),"INTEGER");
			Global.setMaxZipSize(new Integer(getTFAProperty(prop, "maxZipSize")));
			Global.setProperty("maxZipSize",getTFAProperty(prop,"maxZipSize"),"INTEGER");
			Global.setAutoPurge(Boolean.parseBoolean(getTFAProperty(prop,"autoPurge")));
			Global.setProperty("autoPurge",getTFAProperty(prop,"autoPurge"),"BOOLEAN");
			Global.setPurgeFrequency(new Integer(getTFAProperty(prop,"purgeFrequency")));
			Global.setProperty("purgeFrequency",getTFAProperty(prop,"purgeFrequency"),"INTEGER");
			Global.setMinFileAgeToPurge(new Integer(getTFAProperty(prop,"minFileAgeToPurge")));
			Global.setProperty("minFileAgeToPurge",getTFAProperty(prop,"minFileAgeToPurge"),"INTEGER");
			Global.setMaxFileAgeToPurge(new Integer(getTFAProperty(prop,"maxFileAgeToPurge")));
			Global.setProperty("maxFileAgeToPurge",getTFAProperty(prop,"maxFileAgeToPurge"),"INTEGER");
			Global.setMinPossibleSpaceForPurge(new Integer(getTFAProperty(prop,"minPossibleSpaceForPurge")));
			Global.setProperty("minPossibleSpaceForPurge",getTFAProperty(prop,"minPossibleSpaceForPurge"),"INTEGER");
			Global.setMinSpaceForRTScan(new Integer(getTFAProperty(prop,"minSpaceForRTScan")));
			Global.setProperty("minSpaceForRTScan",getTFAProperty(prop,"minSpaceForRTScan"),"INTEGER");
			Global.setDiskUsageMonInterval(new Integer(getTFAProperty(prop,"diskUsageMonInterval")));
			Global.setProperty("diskUsageMonInterval",getTFAProperty(prop,"diskUsageMonInterval"),"INTEGER");
			Global.setLanguage(getTFAProperty(prop, "language"));
			Global.setProperty("language",getTFAProperty(prop,"language"),"STRING");
			Global.setEncoding(getTFAProperty(prop, "encoding"));
			Global.setProperty("encoding",getTFAProperty(prop,"encoding"),"STRING");
			Global.setCountry(getTFAProperty(prop, "country"));
			Global.setProperty("country",getTFAProperty(prop,"country"),"STRING");
			Global.setGranularTracing(Boolean.parseBoolean(getTFAProperty(prop,"granulartracing")));
			Global.setProperty("granulartracing",getTFAProperty(prop,"granulartracing"),"BOOLEAN");
			// debugmask is hexadecimal with an optional 0x; the prefix is stripped before parsing
			// in base 16, so 0x1F becomes 31.
			Global.setDebugMask(Long.parseLong(getTFAProperty(prop, "debugmask").replaceAll("0?[xX]", ""), 16));
			Global.setProperty("debugmask",getTFAProperty(prop,"debugmask"),"STRING");
			Global.setDebugIps(Boolean.parseBoolean(getTFAProperty(prop, "debugips")));
			Global.setProperty("debugips",getTFAProperty(prop,"debugips"),"BOOLEAN");
			Global.setTfaIpsPoolSize(new Integer(getTFAProperty(prop,"tfaIpsPoolSize")));
			Global.setProperty("tfaIpsPoolSize",getTFAProperty(prop,"tfaIpsPoolSize"),"INTEGER");
			Global.setTfaDbUtlPurgeMode((getTFAProperty(prop,"tfaDbUtlPurgeMode")));
			Global.setProperty("tfaDbUtlPurgeMode",getTFAProperty(prop,"tfaDbUtlPurgeMode"),"STRING");
			Global.setTfaDbUtlPurgeAge(new Integer(getTFAProperty(prop,"tfaDbUtlPurgeAge")));
			Global.setProperty("tfaDbUtlPurgeAge",getTFAProperty(prop,"tfaDbUtlPurgeAge"),"INTEGER");
			Global.setTfaDbUtlPurgeThreadDelay(new Integer(getTFAProperty(prop,"tfaDbUtlPurgeThreadDelay")));
			Global.setProperty("tfaDbUtlPurgeThreadDelay",getTFAProperty(prop,"tfaDbUtlPurgeThreadDelay"),"INTEGER");
			Global.setTfaDbUtlCrsProfileDelay(new Integer(getTFAProperty(prop,"tfaDbUtlCrsProfileDelay")));
			Global.setProperty("tfaDbUtlCrsProfileDelay",getTFAProperty(prop,"tfaDbUtlCrsProfileDelay"),"INTEGER");
			Global.setDiskThreshold(new Integer(getTFAProperty(prop,"disk.threshold")));
			Global.setProperty("disk.threshold",getTFAProperty(prop,"disk.threshold"),"INTEGER");
			Global.setDiskSamples(new Integer(getTFAProperty(prop,"disk.samples")));
			Global.setProperty("disk.samples",getTFAProperty(prop,"disk.samples"),"INTEGER");
			Global.setMemoryUtlThreshold(new Integer(getTFAProperty(prop,"mem.util")));
			Global.setProperty("mem.util",getTFAProperty(prop,"mem.util"),"INTEGER");
			Global.setMemoryUtlSamples(new Integer(getTFAProperty(prop,"mem.util.samples")));
			Global.setProperty("mem.util.samples",getTFAProperty(prop,"mem.util.samples"),"INTEGER");
			Global.setMemFreeThreshold(new Integer(getTFAProperty(prop,"mem.free")));
			Global.setProperty("mem.free",getTFAProperty(prop,"mem.free"),"INTEGER");
			Global.setMemFreeSamples(new Integer(getTFAProperty(prop,"mem.free.samples")));
			Global.setProperty("mem.free.samples",getTFAProperty(prop,"mem.free.samples"),"INTEGER");
			Global.setMemSwapTtlThreshold(new Integer(getTFAProperty(prop,"mem.swaptotal")));
			Global.setProperty("mem.swaptotal",getTFAProperty(prop,"mem.swaptotal"),"INTEGER");
			Global.setMemSwapTtlSamples(new Integer(getTFAProperty(prop,"mem.swaptotal.samples")));
			Global.setProperty("mem.swaptotal.samples",getTFAProperty(prop,"mem.swaptotal.samples"),"INTEGER");
			Global.setMemSwapFreeThreshold(new Integer(getTFAProperty(prop,"mem.swapfree")));
			Global.setProperty("mem.swapfree",getTFAProperty(prop,"mem.swapfree"),"INTEGER");
			Global.setMemSwapFreeSamples(new Integer(getTFAProperty(prop,"mem.swapfree.samples")));
			Global.setProperty("mem.swapfree.samples",getTFAProperty(prop,"mem.swapfree.samples"),"INTEGER");
			Global.setMemSwapUtlThreshold(new Integer(getTFAProperty(prop,"mem.swaputl")));
			Global.setProperty("mem.swaputl",getTFAProperty(prop,"mem.swaputl"),"INTEGER");
			Global.setMemSwapUtlSamples(new Integer(getTFAProperty(prop,"mem.swaputl.samples")));
			Global.setProperty("mem.swaputl.samples",getTFAProperty(prop,"mem.swaputl.samples"),"INTEGER");
			Global.setCpuUsrThreshold(new Integer(getTFAProperty(prop,"cpu.usr")));
			Global.setProperty("cpu.usr",getTFAProperty(prop,"cpu.usr"),"INTEGER");
			Global.setCpuUsrSamples(new Integer(getTFAProperty(prop,"cpu.usr.samples")));
			Global.setProperty("cpu.usr.samples",getTFAProperty(prop,"cpu.usr.samples"),"INTEGER");
			Global.setCpuSysThreshold(new Integer(getTFAProperty(prop,"cpu.sys")));
			Global.setProperty("cpu.sys",getTFAProperty(prop,"cpu.sys"),"INTEGER");
			Global.setCpuSysSamples(new Integer(getTFAProperty(prop,"cpu.sys.samples")));
			Global.setProperty("cpu.sys.samples",getTFAProperty(prop,"cpu.sys.samples"),"INTEGER");
			Global.setCpuIoThreshold(new Integer(getTFAProperty(prop,"cpu.io")));
			Global.setProperty("cpu.io",getTFAProperty(prop,"cpu.io"),"INTEGER");
			Global.setCpuIoSamples(new Integer(getTFAProperty(prop,"cpu.io.samples")));
			Global.setProperty("cpu.io.samples",getTFAProperty(prop,"cpu.io.samples"),"INTEGER");
			Global.setCpuIdleThreshold(new Integer(getTFAProperty(prop,"cpu.idle")));
			Global.setProperty("cpu.idle",getTFAProperty(prop,"cpu.idle"),"INTEGER");
			Global.setCpuIdleSamples(new Integer(getTFAProperty(prop,"cpu.idle.samples")));
			Global.setProperty("cpu.idle.samples",getTFAProperty(prop,"cpu.idle.samples"),"INTEGER");
			Global.setCpuUtlThreshold(new Integer(getTFAProperty(prop,"cpu.util")));
			Global.setProperty("cpu.util",getTFAProperty(prop,"cpu.util"),"INTEGER");
			Global.setCpuUtlSamples(new Integer(getTFAProperty(prop,"cpu.util.samples")));
			Global.setProperty("cpu.util.samples",getTFAProperty(prop,"cpu.util.samples"),"INTEGER");
			Global.setCdbBackupStatus(new Integer(getTFAProperty(prop,"cdb.backupstatus")));
			Global.setProperty("cdb.backupstatus",getTFAProperty(prop,"cdb.backupstatus"),"INTEGER");
			Global.setCdbBackupSamples(new Integer(getTFAProperty(prop,"cdb.backup.samples")));
			Global.setProperty("cdb.backup.samples",getTFAProperty(prop,"cdb.backup.samples"),"INTEGER");
			Global.setCdbBackupMissing(new Integer(getTFAProperty(prop,"cdb.backupmissing")));
			Global.setProperty("cdb.backupmissing",getTFAProperty(prop,"cdb.backupmissing"),"INTEGER");
			Global.setCdbBackupMissingSamples(new Integer(getTFAProperty(prop,"cdb.backupmissing.samples")));
			Global.setProperty("cdb.backupmissing.samples",getTFAProperty(prop,"cdb.backupmissing.samples"),"INTEGER");
			Global.setArcBackupStatus(new Integer(getTFAProperty(prop,"arc.backupstatus")));
			Global.setProperty("arc.backupstatus",getTFAProperty(prop,"arc.backupstatus"),"INTEGER");
			Global.setArcBackupSamples(new Integer(getTFAProperty(prop,"arc.backup.samples")));
			Global.setProperty("arc.backup.samples",getTFAProperty(prop,"arc.backup.samples"),"INTEGER");
			Global.setArcBackupMissing(new Integer(getTFAProperty(prop,"arc.backupmissing")));
			Global.setProperty("arc.backupmissing",getTFAProperty(prop,"arc.backupmissing"),"INTEGER");
			Global.setArcBackupMissingSamples(new Integer(getTFAProperty(prop,"arc.backupmissing.samples")));
			Global.setProperty("arc.backupmissing.samples",getTFAProperty(prop,"arc.backupmissing.samples"),"INTEGER");
			Global.setProperty("minSpaceToRunTFA",getTFAProperty(prop,"minSpaceToRunTFA"),"INTEGER");
			// Saas property and OIM entitlement name properties
			String sasPropertyNameValue = getTFAProperty(prop,"saas_property_name");
			if(null!= sasPropertyNameValue )
				Global.setProperty("saas_property_name",sasPropertyNameValue,"STRING");
			String oimEntitlementValue = getTFAProperty(prop,"saas_oim_entitlement");
			if(null!= oimEntitlementValue )
				Global.setProperty("saas_oim_entitlement",oimEntitlementValue,"STRING");
			String saasGenericEmailValue = getTFAProperty(prop,"saas_generic_email");
			if(null!= saasGenericEmailValue )
				Global.setProperty("saas_generic_email",saasGenericEmailValue,"STRING");
			String saasCloudRealmValue = getTFAProperty(prop,"saas_cloud_realm");
			if(null!= saasCloudRealmValue )
				Global.setProperty("saas_cloud_realm",saasCloudRealmValue,"STRING");
			Global.setProperty("telemetry",getTFAProperty(prop,"telemetry"),"BOOLEAN");
			
			Global.setProperty("minicollection",getTFAProperty(prop,"minicollection"),"BOOLEAN");
			Global.setProperty("isaMode",getTFAProperty(prop,"isaMode"),"STRING");
			Global.setProperty("sqlticker",getTFAProperty(prop,"sqlticker"),"BOOLEAN");
			Global.setProperty("sqltickerdelay",getTFAProperty(prop,"sqltickerdelay"),"INTEGER");
			
			Global.setProperty("floodcontrol_events",getTFAProperty(prop,"floodcontrol_events"),"BOOLEAN");
			Global.setProperty("consolidate_events",getTFAProperty(prop,"consolidate_events"),"BOOLEAN");

			// logstash configuration
			Global.logstashHost=getTFAProperty(prop,"logstash.host");
			Global.setProperty("logstash.host",getTFAProperty(prop,"logstash.host"),"STRING");
			Global.logstashPort=getTFAProperty(prop,"logstash.port");
			Global.setProperty("logstash.port",getTFAProperty(prop,"logstash.port"),"STRING");
			Global.tfawebType = getTFAProperty(prop,"tfaweb.type");
			Global.setProperty("tfaweb.type",getTFAProperty(prop,"tfaweb.type"),"STRING");
			Global.tfawebUrl=getTFAProperty(prop,"tfaweb.url");
			Global.setProperty("tfaweb.url",getTFAProperty(prop,"tfaweb.url"),"STRING");

			Global.setChaAutoCollect(Boolean.parseBoolean(getTFAProperty(prop,"chaautocollect")));
			Global.setProperty("chaautocollect",getTFAProperty(prop,"chaautocollect"),"BOOLEAN");
			Global.setChaNotification(Boolean.parseBoolean(getTFAProperty(prop,"chanotification")));
			Global.setProperty("chanotification",getTFAProperty(prop,"chanotification"),"BOOLEAN");

			Global.setProperty("collectonsystemstate",getTFAProperty(prop,"collectonsystemstate"),"BOOLEAN");
			Global.setProperty("chmretention",getTFAProperty(prop,"chmretention"),"BOOLEAN");
			// These oss.* keys are used only when the per-user ahf.properties did not set an OSS
			// URL.
			if(null== Global.ossUrl || Global.ossUrl.isEmpty()) {
				Global.ossType=getTFAProperty(prop,"oss.type");
				Global.setProperty("oss.type",getTFAProperty(prop,"oss.type"),"STRING");
				Global.ossUrl=getTFAProperty(prop,"oss.url");
				Global.setProperty("oss.url",getTFAProperty(prop,"oss.url"),"STRING");
				Global.ossUser=getTFAProperty(prop,"oss.user");
				Global.setProperty("oss.user",getTFAProperty(prop,"oss.user"),"STRING");
				Global.ossSecUpload=getTFAProperty(prop,"oss.secure.upload");
				Global.setProperty("oss.secure.upload",getTFAProperty(prop,"oss.secure.upload"),"STRING");
				Global.ossProxy=getTFAProperty(prop,"oss.proxy");
				Global.setProperty("oss.proxy",getTFAProperty(prop,"oss.proxy"),"STRING");
			}
			Global.walletLocation=getTFAProperty(prop,"wallet.location");
			Global.setProperty("wallet.location",getTFAProperty(prop,"wallet.location"),"STRING");
			// The interval is converted to minutes; a result of 0 falls back to 30, and a missing
			// key leaves Global unchanged.
			if (getTFAProperty(prop,"rediscoveryInterval") != null) 
			{
				String rediscoveryIntVal  = getTFAProperty(prop,"rediscoveryInterval");
				int rediscoveryMinutes = 30;
				if (rediscoveryIntVal != null ) {
					rediscoveryMinutes = Utilities.convertTimeIntervalToMinutes(rediscoveryIntVal);
					if (rediscoveryMinutes==0)
						rediscoveryMinutes=30;
				}
			
				Global.rediscoveryInterval=rediscoveryMinutes;
				Global.setProperty("rediscoveryInterval",String.valueOf(rediscoveryMinutes),"INTEGER");
			}
			// Same conversion, with 0 falling back to 720 minutes.
			if (getTFAProperty(prop,"inventoryPurgeThreadInterval") != null) 
			{
				String purgeIntervalVal  = getTFAProperty(prop,"inventoryPurgeThreadInterval");
				int purgeIntervalMinutes=720; //in minutes:default are 12 hours
				if (purgeIntervalVal != null ) {
					purgeIntervalMinutes = Utilities.convertTimeIntervalToMinutes(purgeIntervalVal);
					if (purgeIntervalMinutes==0)
						purgeIntervalMinutes=720;
				}
				Global.inventoryPurgeThreadInterval=purgeIntervalMinutes;
				Global.setProperty("inventoryPurgeThreadInterval",String.valueOf(purgeIntervalMinutes),"INTEGER");
			}
			// Fetch all the notification plugins configured and update the HashMap in Global
			Set <Object> keys = prop.keySet();
			Iterator<Object> keyLoop = keys.iterator();
			while(keyLoop.hasNext()) {
				String notifyKey = (String) keyLoop.next();
				if (notifyKey.contains("notification.")) {
					// The plugin name is the text after the first dot, so notification.email gives
					// email.
					String notifier = notifyKey.split("\\.")[1];
					String notifyConfig = getTFAProperty(prop,notifyKey);
					Global.notification_plugins.put(notifier, notifyConfig);
				}
			}
			Global.redact=getTFAProperty(prop,"redact");
			Global.setProperty("redact",getTFAProperty(prop,"redact"),"STRING");
			Global.indexInventory=Boolean.parseBoolean(getTFAProperty(prop,"indexInventory"));
			Global.setProperty("indexInventory",getTFAProperty(prop,"indexInventory"),"BOOLEAN");
			Global.setAlertLogLevel(getTFAProperty(prop,"AlertLogLevel"));
			Global.setProperty("AlertLogLevel",getTFAProperty(prop,"AlertLogLevel"),"STRING");
			Global.setAlertLogLevel(getTFAProperty(prop,"UserLogLevel"));
			Global.setProperty("UserLogLevel",getTFAProperty(prop,"UserLogLevel"),"STRING");
			Global.setAlertLogLevel(getTFAProperty(prop,"BaseLogPath"));
			Global.setProperty("BaseLogPath",getTFAProperty(prop,"BaseLogPath"),"STRING");
			Global.setAlertLogLevel(getTFAProperty(prop,"AlertLogLevel"));
			Global.analyze=Boolean.parseBoolean(getTFAProperty(prop,"analyze"));
			Global.setProperty("analyze",getTFAProperty(prop,"analyze"),"BOOLEAN");
			Global.actionRestartLimit=new Integer(getTFAProperty(prop,"actionrestartlimit"));
			Global.setProperty("actionrestartlimit",getTFAProperty(prop,"actionrestartlimit"),"INTEGER");
			Global.setFirstDiscovery(new Integer(getTFAProperty(prop,"firstDiscovery")));
			Global.setProperty("firstDiscovery",getTFAProperty(prop,"firstDiscovery"),"INTEGER");
			// ignoreEventsInADE is applied only when nodeType is ADE.
			if (nodeType.equals("ADE")) {
				Global.setIgnoreEventsInADE(Boolean.parseBoolean(getTFAProperty(prop,"ignoreEventsInADE")));
				Global.setProperty("ignoreEventsInADE",getTFAProperty(prop,"ignoreEventsInADE"),"BOOLEAN");
			}
			String restrictedProtocols=getTFAProperty(prop,"restrictedProtocols");
			if (restrictedProtocols!=null) {
				// Protocols are added to Global.restrictedProtocols without clearing it first.
				for (String protocol: restrictedProtocols.split(",")) {

					Global.restrictedProtocols.add(protocol);
				}
			}
			String protocolValue=getTFAProperty(prop,"protocol");
			if (protocolValue!=null) {
				Global.protocol=protocolValue;
				Global.setProperty("protocol",getTFAProperty(prop,"protocol"),"STRING");
			}
			String notificationAddressValue=getTFAProperty(prop,"notificationAddress");

			if (notificationAddressValue!=null) {
				Global.notificationAddress=notificationAddressValue;
				Global.setProperty("notificationAddress",getTFAProperty(prop,"notificationAddress"),"STRING");
			}
			//Cycle through props and look for NotificationAddress
			Set<Object> keySet = prop.keySet();
			Iterator<Object> itr = keySet.iterator();
			while (itr.hasNext()) {
				String key=(String) itr.next();
				if (key.contains("NotificationAddress")) {
					// The text before NotificationAddress names the user, so
					// dbaNotificationAddress maps dba to its value.
					String name=key.substring(0, key.indexOf("NotificationAddress"));
					String value=getTFAProperty(prop,key);
					Global.userAddresses.put(name, value);
				}
			}
			Global.collectTrm= Boolean.parseBoolean(getTFAProperty(prop,"collectTrm"));
			Global.setProperty("collectTrm",getTFAProperty(prop,"collectTrm"),"BOOLEAN");
			Global.setSkipScanThreshold(new Long(getTFAProperty(prop,"skipScanThreshold")));
			Global.setProperty("skipScanThreshold",getTFAProperty(prop,"skipScanThreshold"),"LONG");

			// These stay null when absent, so updatePublicIp can tell a missing setting from
			// false.
			String tfaClusterModeString = getTFAProperty(prop,"tfaClusterMode");
			if(tfaClusterModeString!=null) {
				tfaClusterMode=Boolean.parseBoolean(tfaClusterModeString);
			}
			
			String publicIpString = getTFAProperty(prop,"publicIp");
			if(publicIpString!=null) {
				publicIp=Boolean.parseBoolean(publicIpString);
			}

			String cipherSuites=getTFAProperty(prop,"cipherSuite");
			if(null!= cipherSuites ) {
				// A configured cipherSuite list replaces the default list.
				cipherList=Arrays.stream(cipherSuites.split(",")).collect(Collectors.toList());
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When the natvips JSON file exists, reads an array of objects and maps each clienthn to its
	 * adminip in Global.atpccAdminIpMap, then sets Global.atpccUseAdminIp. A missing file does
	 * nothing; calls to this method run one at a time because it is synchronized on the class.
	 */
	public synchronized static void setAtpccAdminIP() {
		File admin = new File(File.separator+"opt"+File.separator+"exacloud"+File.separator+"atpcc_natvips");
		try {
			if (admin.exists()) 
			{
				Output.printTrace("Reading : "+admin.getCanonicalPath()+" For Admin IPs",1);
				InputStream fr = null;
				JsonReader rdr=null;
				fr = new FileInputStream(admin);
				rdr = Json.createReader(fr);
				JsonArray ary = rdr.readArray();
				rdr.close();
				fr.close();
				for (int i=0;i<ary.size();i++)
				{
					JsonObject atpVms=ary.getJsonObject(i);
					Output.printTrace("Adding "+atpVms.getString("clienthn")+" : "+atpVms.getString("adminip")+" to atpccAdminIpMap",1);
					Global.atpccAdminIpMap.put(atpVms.getString("clienthn"),atpVms.getString("adminip"));
				}
				Global.atpccUseAdminIp=true;
			}
		} catch (FileNotFoundException e) {
			Output.printTrace("File Not Found : "+admin,3);
		} catch (IOException e) {
			Output.printTrace("IO Exception for file : "+admin,3);
		} 
	}
	/**
	 * Fills tfaClusterMode and publicIp when config.properties left them null, and writes each
	 * filled value back to config.properties. A missing mode follows whether crsHome is non-empty.
	 * A missing publicIp follows crsHome too when the mode was also missing, or follows the mode
	 * when the mode was already set. When both were set, cluster mode forces publicIp to true;
	 * with crsHome /u01/grid and neither value set, both become true.
	 */
	private void updatePublicIp() {
		
	   if(tfaClusterMode==null) {
			// True only when crsHome is non-null and non-empty.
			if(crsHome!=null && (crsHome==null || crsHome.length()!=0)) {
				tfaClusterMode=true;
			} else {
				//default to standalone
				tfaClusterMode=false;
			}
			Utilities.updateConfigPropertiesFile("tfaClusterMode", tfaClusterMode.toString());
			if(publicIp==null) {
			  if(crsHome!=null && (crsHome==null || crsHome.length()!=0)) {
					publicIp=true;
			   } else {
					//default to standalone
					publicIp=false;
			   }
			   Utilities.updateConfigPropertiesFile("publicIp", publicIp.toString());
		   }
		   return;
	   } else if (publicIp==null) {
			if(tfaClusterMode) {
				publicIp=true;
			} else {
				publicIp=false;
			}
			Utilities.updateConfigPropertiesFile("publicIp", publicIp.toString());
			return;
		}
		
	   // In cluster mode the public IP is always turned on
		if(tfaClusterMode && !publicIp) {
			publicIp=true;
			Utilities.updateConfigPropertiesFile("publicIp", publicIp.toString());
		}
	   
	}

	/**
	 * Rethrows a validation failure after logging it, which stops readPropertiesFile.
	 */
	public static void setCRSHome(String crsHomeValue) throws TFAValidationException {
		try {
			crsHome = Security.validate(crsHomeValue, ValidateType.DIRECTORY);
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException while validating CRSHOME : "+e.getMessage(),e);
			throw e;
		}
	}

	public static String getCRSHome() {
		return crsHome;
	}

	public static void setTFAHome(String tfaHome) throws TFAValidationException{
		try {
			Properties.tfaHome = Security.validate(tfaHome, ValidateType.DIRECTORY);
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException while validating TFAHOME : "+e.getMessage(),e);
			throw e;
		}
	}

	public static String getTFAHome() {
		return tfaHome;
	}

	public static void setAHFHome(String ahfHome) throws TFAValidationException {
		try {
			Properties.ahfHome = Security.validate(ahfHome, ValidateType.DIRECTORY);
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException while validating AHFHOME : "+e.getMessage(),e);
			throw e;
		}
	}

	public static String getAHFHome() {
		return ahfHome;
	}

	public static void setTFACtl(String xTFACTL) throws TFAValidationException {
		try {
			Properties.tfactl = Security.validate(xTFACTL, ValidateType.EXECUTABLE);
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException while validating TFACTL : "+e.getMessage(),e);
			throw e;
		}
	}

	public static String getTFACtl() {
		return tfactl;
	}

	public void setUsablePorts(List<Integer> ports) {
		usablePorts = ports;
	}
	
	public List<Integer> getUsablePorts() {
		return usablePorts;
	}

	/**
	 * Reads usableports.txt, one port per line. A non-numeric line stops reading and leaves
	 * usablePorts unchanged, because the list is stored only after the loop finishes.
	 */
	private void setUsablePorts() {
		List<Integer> ports = new ArrayList<Integer>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(usablePortsFile));
			String line;
			while( (line = br.readLine()) != null){
				line = line.trim();
				ports.add(new Integer(line));
			}
			TFACLogger.logger.debug("Setting usablePorts "+ports);
			setUsablePorts(ports);
		} catch (Exception e) {
			TFACLogger.logger.error("Properties : Exception in setUsablePorts: "+ e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if(null != br ) {
					br.close();
				}
			} catch (IOException ioEx) {
				TFACLogger.logger.error("Properties : Exception in setUsablePorts while closing resources: " + ioEx.getMessage());
			}
		}
	}

	/**
	 * Overwrites usableports.txt with one port per line.
	 */
	private static void writeUsablePortsToFile(List<Integer> ports) {
		try  {
			BufferedWriter bw = new BufferedWriter(new FileWriter(usablePortsFile));
			TFACLogger.logger.error("Writing ports "+ports+" to usableports.txt");
			for (Integer port:ports) {
				bw.write(Integer.toString(port.intValue())+"\n");
			}
			bw.close();
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while writing usable ports : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * A comma-separated string is taken as the exact port list; a single number expands to five
	 * consecutive ports, so 5000 gives 5000 to 5004. Any parse failure returns false without
	 * writing; a string that starts with a comma takes the single-number branch and fails to
	 * parse.
	 */
	public static boolean updateUsablePorts(String portsString) {
		boolean isUpdated = false;
		List<Integer> ports = new ArrayList<Integer>();
		TFACLogger.logger.error("Updating TFA port to : "+portsString);
		try {
			if ((portsString.indexOf(",")>0)) {
				for (String port:portsString.split(",")) {
					port = port.trim();
					ports.add(Integer.parseInt(port));
				}
			} else {
				//Get only 5 ports
				int portNum = Integer.parseInt(portsString);
				for (int i = portNum; i < (portNum + 5); i++) {
					ports.add(i);
				}
			}
			writeUsablePortsToFile(ports);
			isUpdated = true;
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while updating usable ports : "+e.getMessage());
			e.printStackTrace();
		}
		return isUpdated;
	}

	/**
	 * Overwrites port.txt with the single port number.
	 */
	public void writePortToFile(int port) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(portFile));
			TFACLogger.logger.debug("Writing port : "+port+ " to port.txt");
			bw.write(Integer.toString(port));
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

        /**
         * Same for NonRootport.txt, whose permission is set to rwxr-xr-x so users other than the
         * owner can read it.
         */
        public void writeNonRootPortToFile(int port) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(NonRootportFile));
			TFACLogger.logger.debug("Writing port : "+port+ " to NonRootport.txt");
			bw.write(Integer.toString(port));
			FileHelper.setPermission(NonRootportFile,"rwxr-xr-x");
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the trimmed last line of port.txt, or null when the file is empty or cannot be read.
	 */
	private String getPortFromFile() {
		String port = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(portFile));
			String line;
			while( (line=br.readLine()) != null){
				port=line.trim();
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return port;
	}

	/**
	 * Returns the first usable port that isPortAvailable accepts, or -1 when none is free.
	 */
	public int getAvailablePortToUse() {
		int portToReturn=-1;
		for (int port: usablePorts) {
			boolean isPortAvailable = isPortAvailable(port);
			TFACLogger.logger.debug("Checking if port "+port+" is available : "+isPortAvailable);
			if (isPortAvailable) {
				portToReturn = port;
				break;
			}
		}
		return portToReturn;
	}

	/**
	 * Chooses the listening port: the one in port.txt if it can still be bound, otherwise the
	 * first free usable port, which is then written to port.txt. It then reconciles
	 * portmapping.txt so this host's entry matches, and publishes the mapping to Global.
	 */
	public void readPortFile() {
		setUsablePorts();

		String portToUse = null;
		boolean portUpdated = false;
		if (new File(portFile).exists()) {
			portToUse = getPortFromFile();
			boolean available = isPortAvailable(new Integer(portToUse));
			// A recorded port that can no longer be bound triggers a new choice and sets
			// portUpdated, which forces the mapping entry to be rewritten below.
			if (!available) {
				portUpdated=true;
				TFACLogger.logger.warn("Previously used port "+portToUse+" is not available now. Getting a new available port ...");	
				int port = getAvailablePortToUse();
				portToUse = Integer.toString(port);
				TFACLogger.logger.info("New available port to use : "+portToUse);
				TFACLogger.logger.info("Updating port in port.txt...");
				writePortToFile(port);
			}
		} else {
			TFACLogger.logger.info("Getting available port to use from "+usablePorts);
			int port = getAvailablePortToUse();
			TFACLogger.logger.info("Available port : "+port);
			TFACLogger.logger.info("port file does not exist, so creating one...");
			writePortToFile(port);
			portToUse = Integer.toString(port);
		}
		TFACLogger.logger.info("Setting port in Global : "+portToUse);
		setSocketPort(portToUse);
		
		// Read the port mapping file and update the local host entry if its port changed
		Map<String,Integer> portMapping = new HashMap<String,Integer>();
		File portMappingFileObj = new File(portMappingFile);
		// Offline runs only rewrite the local file; daemon runs go through updatePortMapping,
		// which also informs the other hosts.
		if (Global.offlineMode) {
			if (portMappingFileObj.exists() && portMappingFileObj.length()!=0) {
				portMapping= createPortMappingFromFile();
				// The local entry is rewritten when the port changed or the file has a different
				// port for this host; a host missing from the file is not added on this path.
				if (portUpdated || (portMapping.containsKey(hostName) && !portMapping.get(hostName).equals(new Integer(portToUse))) ) {
					TFACLogger.logger.info("Updating port for localhost in portMapping...");
					portMapping.put(hostName, new Integer(portToUse));
					writePortMappingToFile(portMapping);
				}
			} else {
				portMapping.put(hostName, new Integer(portToUse));
				writePortMappingToFile(portMapping);
			}
		} else {
			if (portMappingFileObj.exists() && portMappingFileObj.length()!=0) {
				portMapping= createPortMappingFromFile();
				// Published before updatePortMapping, so that method finds a non-null mapping in
				// Global to update.
				Global.setPortMapping(portMapping);
				TFACLogger.logger.debug("portChanged: "+portUpdated);
				if (portUpdated || (portMapping.containsKey(hostName) && !portMapping.get(hostName).equals(new Integer(portToUse))) ) {
					TFACLogger.logger.info("Updating port for localhost in portMapping...");
					updatePortMapping(hostName,portToUse);
				}
			} else {
				portMapping.put(hostName, new Integer(portToUse));
				writePortMappingToFile(portMapping);
			}
		}
		Global.setPortMapping(portMapping);
	}

	/**
	 * Parses host:port lines. A line without a colon or with a non-numeric port ends parsing
	 * through the catch, and the entries read so far are returned.
	 */
	private static Map<String,Integer> createPortMappingFromFile() {
		Map<String, Integer> portMapping = new HashMap<String,Integer>();
		BufferedReader br = null;
		try {
			String line;
			br = new BufferedReader(new FileReader(portMappingFile));
			while( (line=br.readLine()) != null){
				String host_port[] = line.split(":");
				portMapping.put(host_port[0].trim(), new Integer(host_port[1].trim()));
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Properties : Exception in createPortMappingFromFile: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if(null != br ) {
					br.close();
				}
			} catch (IOException ioEx) {
				TFACLogger.logger.error("Properties : Exception in createPortMappingFromFile while closing resources: " + ioEx.getMessage());
			}
		}
		TFACLogger.logger.info("Created port mapping from file "+portMapping);
		return portMapping;
	}

	/**
	 * Rewrites portmapping.txt as host:port lines in map iteration order.
	 */
	public static void writePortMappingToFile(Map<String, Integer> portMapping) {
		TFACLogger.logger.info("Writing portMapping to file "+portMapping);
		BufferedWriter bw = null;
		try  {
			bw = new BufferedWriter(new FileWriter(portMappingFile));
			for (String host: portMapping.keySet()) {
				bw.write(host + ":"+Integer.toString(portMapping.get(host).intValue())+"\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(null != bw ) {
					bw.close();
				}
			} catch (IOException ioEx) {
				TFACLogger.logger.error("Properties : Exception in writePortMappingToFile while closing resources: " + ioEx.getMessage());
			}
		}
	}

	/**
	 * Sets the host's port in the Global mapping and rewrites portmapping.txt; when Global has no
	 * mapping yet, a new one holding only this host is written and published. When the host is
	 * this node, the change is sent to each other host from TFAHost.getHostsInTFA over SSL. A
	 * failure with one host is logged and does not stop the others.
	 */
	public static void updatePortMapping(String host, String port) {
		Map<String,Integer> portMapping = Global.getPortMapping();
		if (portMapping == null) {
			Map<String,Integer> pm = new HashMap<String,Integer>();
			pm.put(host, new Integer(port));
			writePortMappingToFile(pm);
			Global.setPortMapping(pm);
			return;
		}

		portMapping.put(host, new Integer(port));
		TFACLogger.logger.info("Writing portMapping to file "+portMapping);
		// try-with-resources closes the writer; an IOException is only printed, and the broadcast
		// below still runs.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(portMappingFile))) {
			for (String _host: portMapping.keySet()) {
				bw.write(_host + ":"+Integer.toString((portMapping.get(_host)).intValue())+"\n");
			}
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (host.equalsIgnoreCase(hostName)) {
			List<String> hosts = TFAHost.getHostsInTFA();
			// The command names this host first, then the host whose port changed, then the new
			// port.
			String cmd = hostName+":updateportmapping:"+host+":"+port;
			for (String _host: hosts) {
				if (!_host.equalsIgnoreCase(hostName)) {
					try {
						TFACLogger.logger.debug("Making Socket connection to :"+_host);
						SSLSocket sock = SocketManager.getSecureSocketConnection(_host.trim(),Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword);
						if (sock != null) {
							try (PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
									BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()))) {
								out.println(cmd);
								String line;
								while ((line = in.readLine()) != null) {
									// DONE marks the end of the peer's reply.
									if (line.equals("DONE")) {
										break;
									}
								}
								in.close();
								out.close();
							} catch (IOException e) {
								TFACLogger.logger.error("IOException in updatePortMapping : "+e.getMessage(),e);
							}
							// Closes the socket here if closing the streams did not already close
							// it.
							if (!sock.isClosed()) {sock.close();}
						} else {
							TFACLogger.logger.error("Could not update portmapping in "+_host);
						}
					} catch (IOException e) {
						TFACLogger.logger.error("Could not update portmapping in "+_host+" -"+e.getMessage(),e);
					}
				}
			}
		} else {
			Global.setPortMapping(portMapping);
		}
	}

	
	
	
	/**
	 * A port counts as available when a ServerSocket can bind it. The socket is closed in finally,
	 * so the check does not hold the port, and the answer can change as soon as this returns.
	 */
	public static boolean isPortAvailable(int port) {
		ServerSocket ss =null;
		try {
			ss = new ServerSocket(port);
			ss.setReuseAddress(true);
			return true;
		} catch (Exception e) {
			TFACLogger.logger.error("Port "+port+" : "+e.getMessage());
		}finally {
			if(ss != null) {
				try {
					ss.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Builds a metadata map from tfa_setup.txt and stores it on the cluster entity, creating the
	 * entity when the database has none. Lines containing % are skipped, as are CLUSTER_NAME and
	 * DIAGDEST keys. Other keys map to the text between the first and second = of their line.
	 */
	private void setClusterMetadata()
	{ 
		String clusterName = getClusterName();
		if (clusterName == null) {TFACLogger.logger.error("Could not determine clusterName. Cannot set cluster metadata");return;}
		ClusterDA clusterda=new ClusterDA();
		Cluster clusterdo=clusterda.pIdx.get(clusterName);
		if(clusterdo==null)
			clusterdo=new Cluster(clusterName);
		Map<String, Object> metadata = new HashMap<String,Object>();
		TFACLogger.logger.info("Reading cluster metadata from "+tfaPropertiesFile);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(tfaPropertiesFile));
			String line;
			while( (line=br.readLine()) != null){
				if (line.contains("%")) {continue;}
				String[] l = line.split("=");
				String key = null;
				if (l.length >= 1) { key = l[0].trim();}
				String value = "";
				if (l.length > 1) { value = l[1].trim();}
				if (key == null) { continue;}
				if (key.equalsIgnoreCase("CLUSTER_NAME")) { continue; }
				if(key.contains("DIAGDEST")) { continue; }
				if(key.equalsIgnoreCase("RDBMS_ORACLE_HOME")) {
					List<String> homes = new ArrayList<String>();
					// Repeated RDBMS_ORACLE_HOME lines accumulate, so two such lines give a
					// two-element list.
					if (metadata.containsKey(key)) {
						homes = (List<String>)metadata.get(key);
					}
					homes.add(value);
					metadata.put(key,homes);
					continue;
				}
				// Instance names are collected under the database key
				if(key.contains("INSTANCE_NAME")) {
					List<String> instances = new ArrayList<String>();
					if (metadata.containsKey("database")) {
						instances = (List)metadata.get("database");
					}
					// The second dot-separated part of the key is added, so a key
					// INSTANCE_NAME.db1 adds db1 under database.
					instances.add(key.split("\\.")[1].trim());
					metadata.put("database", instances);
					continue;
				}
				metadata.put(key, value);
			}
			// The entity is stored once, after the whole file has been read.
			clusterdo.setClusterMetadata(metadata);
			TFACLogger.logger.debug("Storing cluster entity...");
			clusterdo.store();
			TFACLogger.logger.debug("Metadata from cluster : ");
			for (String mkey : clusterdo.getClusterMetadata().keySet()) {
				TFACLogger.logger.debug(mkey +" : "+clusterdo.getClusterMetadata().get(mkey));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(null != br ) {
					br.close();
				}
			} catch (IOException ioEX) {
				TFACLogger.logger.error("Properties : Exception in setClusterMetadata while closing resources: " + ioEX.getMessage());
			}
		}
	}

	public static void setClusterName(String cName) {
		clusterName=cName;
	}

	public static String getClusterName() {
		return clusterName;
	}

	public static void setClusterClass(String cClass) {
		clusterClass=cClass;
	}

	public static String getClusterClass() {
		return clusterClass;
	}

	public static void setAutoPatchingEnabled(boolean autoPatchingEnabled) {
		Properties.autoPatchingEnabled = autoPatchingEnabled;
	}

	public static boolean isAutoPatchingEnabled() {
		return autoPatchingEnabled;
	}


	public static void setOracleBase(String xOracleBase) throws TFAValidationException {
		try {
			oracleBase = Security.validate(xOracleBase, ValidateType.DIRECTORY);
		} catch (TFAValidationException e) {
			TFACLogger.alertlogger.error("TFAValidationException while validating Oracle Base : "+e.getMessage(),e);
			throw e;
		}

	}

	public static String getOracleBase() {
		return oracleBase;
	}

	public static void setKeystoresUpdated(boolean valid) {
		keystoresUpdated = valid;
	}
	
	public static boolean isKeystoresUpdated() {
		return keystoresUpdated;
	}
	public static boolean isWindows() {
		// Substring tests on the lower-cased os.name, so any name containing windows, such as
		// windows 10, matches.
		return (platform.indexOf("windows") >= 0);
	}

	public static boolean isSolaris() {
		return (platform.indexOf("sunos") >= 0);
	}

	public static boolean isAIX() {
		return (platform.indexOf("aix") >= 0);
	}

	public static boolean isHPUX() {
		return (platform.indexOf("hp-ux") >= 0);
	}

	public static boolean isLinux() {
		return (platform.indexOf("linux") >= 0);
	}
			
	public static boolean isZlinux() 
   {
		// Checks os.arch rather than os.name and is true for s390 architectures.
		String zArch = System.getProperty("os.arch");
		return (zArch.toLowerCase().indexOf("s390") >=0);
   }

	public void setWalletPassword(String walletPassword) {
		walletPass=walletPassword;
	}

	public String getWalletPass() {
		return walletPass;
	}

	public String getNodeType() {
		return nodeType;
	}

	public static String getInstallType() {
		return installType;
	}
	
	/**
	 * Returns the first free usable port that differs from the socket port, or -1. socketPort
	 * stays -1 when no socket port is set, so then any free port qualifies.
	 */
	public int getPrivatePort() {
		int privatePort = -1;
		int socketPort = -1;
		if (getSocketPort() != null) {
			socketPort = new Integer(getSocketPort());
		}
		for (int port: getUsablePorts()) {
			boolean isPortAvailable = isPortAvailable(port);
			if (isPortAvailable && port != socketPort) {
				privatePort = port;
				break;
			}
		}
		return privatePort;
	}
	
	public static boolean isExadata() {
		// True when the cellip.ora cell network configuration file exists.
		File cellIP = new File("/etc/oracle/cell/network-config/cellip.ora");
		return cellIP.exists();
	}

	public static boolean isExadataConfigured() {
		// True once cellnames.txt exists in internalDir.
		File exaCellNames = new File(internalDir+File.separator+"cellnames.txt");
		return exaCellNames.exists();
	}

	public static boolean isWindowsAdminUser() {
		boolean isAdmin=false;
		try {
			// A zero exit code from querying this registry hive is taken as administrator rights;
			// any exception gives false.
			int exitValue = new ProcessBuilder("cmd.exe","/c","reg query \"HKU\\S-1-5-19\"").start().waitFor();
			if (0==exitValue) {
			    isAdmin = true;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAdmin;
	}
	
	public static String getUserName() {
		String userName = System.getProperty("user.name");
		if (isWindows()) {
			if (isWindowsAdminUser()) {
				userName = "root";
			} else {
				String domainStr = System.getenv("USERDOMAIN");
				if(null != domainStr && !"".equalsIgnoreCase(domainStr)) {
					domainStr += "\\";
					userName = domainStr + userName;
				}
			}
		}
		return userName;
	}

	/**
	 * Asks a remote host for its TFA home with <local>:printtfahome and concatenates the reply
	 * lines, without separators, until DONE or FAIL. Returns an empty string for the local host or
	 * on errors, and CONNECTION REFUSED when no socket could be opened.
	 */
	public String getRemoteTFAHome(String host) {
		String tfaHome="";
		String cmd=hostName+":printtfahome";
		TFACLogger.logger.debug("Making Socket connection to : "+host);
		if (!host.equalsIgnoreCase(hostName)) {
			try {
				SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword);
				if (sock != null) {
					try (PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
							BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()))) {
						out.println(cmd);
						String line;
						while ((line = in.readLine()) != null) {
							if (line.equals("DONE") || line.equals("FAIL") ) {
								break;
							}
							tfaHome+=line;
						}
						out.close();
						in.close();
						sock.close();
					} catch (IOException e) {
					}
					if (!sock.isClosed()) {sock.close();}
				} else {
					TFACLogger.logger.error("Connection refused by "+host);
					return "CONNECTION REFUSED";
				}
			} catch (UnknownHostException e) {
				TFACLogger.logger.error("Unknown host : " + host );
			} catch (IOException e) {
				TFACLogger.logger.error("IOException while getTFAHome" , e);
			}
		}
		TFACLogger.logger.debug("tfahome: "+tfaHome);
		return tfaHome;
	}
	
	/**
	 * This function encodes username in AHF way which is replacing all backslashes with double underscore
	 */
	public static String getEscapedUserName(String userName) {
		if (null != userName && userName.contains("\\")) {
			userName = userName.replace("\\", "__");
		}
		return userName;
	}

	/**
	 * Sends <host>:checkversion: to a remote host and takes the version from a line starting with
	 * TFA Version : . Reading stops at DONE or at the not-yet-secured message. The hard-coded
	 * default is returned for the local host or when no version line arrives.
	 */
	public static String getRemoteTFAVersion(String host) {
		String version = "12.2.0.1.0";
		String cmd=host+":checkversion:";
		TFACLogger.logger.debug("getRemoteTFAVersion : Request Command : "+cmd);
		if (!host.equals(hostName)) {
			TFACLogger.logger.debug("Making Socket connection to : "+host);
			try {
				SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword);
				if (sock != null) {
					try (PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
							BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()))) {
						out.println(cmd);
						String line;
						while ((line = in.readLine()) != null) {
							TFACLogger.logger.debug("getRemoteTFAVersion: From "+host+" : "+line);
							if (line.startsWith("TFA Version : ")) {
								version=line.replaceAll("TFA Version : ","");
							} else if (line.equals("DONE")){break;
							} else if (line.equals("TFA is not yet secured to run all commands")) {break;}
						}
						out.close();
						in.close();
						sock.close();
					} catch (IOException e) {
						TFACLogger.logger.error("IOException in getRemoteTFAVersion : "+host,e);
					}
					if (!sock.isClosed()) {sock.close();}
				} else {
					TFACLogger.logger.error("Connection refused! "+host);
				}
			} catch (UnknownHostException e) {
				TFACLogger.logger.error("Unknown Host : "+host);
			} catch (IOException e) {
				TFACLogger.logger.error("Unable to communicate with Host : " + host);
				TFACLogger.logger.error("IOException in getRemoteTFAVersion : "+host,e);
			}
		}
		TFACLogger.logger.debug("getRemoteTFAVersion : TFA Version : "+version);
		return version;
	}

	/**
	 * Returns the trimmed value, but falls back to DefaultValues.configPropertiesDefaults when the
	 * key is missing or the value contains ;, <, >, & or |. If no default exists, the flagged
	 * value is returned as it is. Keys containing password are kept out of the log lines.
	 */
	public static String getTFAProperty(java.util.Properties prop,String key) {
		String value = prop.getProperty(key);

		Boolean attack=false;
		if(value!=null) {
			value=value.trim();
			if (value.contains(";") || value.contains("<")
				|| value.contains(">") || value.contains("&")
				|| value.contains(">>") || value.contains("|")) {
				attack=true;
				if (key.indexOf("password")==-1)
					TFACLogger.logger.error("Unsecure Config Property [ key : " + key + " value : " + value + " ]");
			}
		}
		if ((value==null || attack) && DefaultValues.configPropertiesDefaults.containsKey(key)) {
			value = DefaultValues.configPropertiesDefaults.get(key);
		}
		if (key.indexOf("password")==-1)
			TFACLogger.logger.debug("TFA Config : "+ key + "=" + value);
		return value;
	}

	/**
	 * Returns the trimmed last line of the file, or an empty string for an empty or unreadable
	 * file.
	 */
	public static String getFileContents(String filePath) {
		String data = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(filePath));
			String line;
			while( (line=br.readLine()) != null){
				data= line.trim();
			}
			br.close();
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while reading data in getFileContents : "+ e.getMessage());
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Overwrites the file with data; the flag is set after write and before close.
	 */
	public static boolean writeDataToFile(String data, String file) {
		boolean isSuccess = false;
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			TFACLogger.logger.debug("Writing "+data+ " to "+file);
			bw.write(data);
			isSuccess=true;
			bw.close();
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while writing data in writeStringToFile : "+ e.getMessage());
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Loads the build id, version and label from internalDir, preferring each .bkp copy over the
	 * plain file. tfaVersion is then rebuilt from buildVersion by putting a dot between characters
	 * and dropping the first dot: 214000 becomes 2.1.4.0.0.0 and then 21.4.0.0.0. With no version
	 * file it becomes empty.
	 */
	public static void setTFABuild() {
		String buildIdFile = internalDir+File.separator+".buildid";
		File buildFile = new File(buildIdFile+".bkp");
		if (buildFile.exists()) {
			buildId = getFileContents(buildIdFile+".bkp");
		} else if(new File(buildIdFile).exists()) {
	    	buildId = getFileContents(buildIdFile);
		}

		String buildVersionFile = internalDir+File.separator+".buildversion";
	    buildFile = new File(buildVersionFile+".bkp");
		if (buildFile.exists()) {
			buildVersion = getFileContents(buildVersionFile+".bkp");
		} else if(new File(buildVersionFile).exists()) {
		    buildVersion = getFileContents(buildVersionFile);
		}
	    tfaVersion = String.join(".", buildVersion.split("")).replaceFirst("\\.", "");

		String buildLabelFile = internalDir+File.separator+".buildlabel";
		buildFile = new File(buildLabelFile+".bkp");
		if (buildFile.exists()) {
			buildLabel = getFileContents(buildLabelFile+".bkp");
		} else if(new File(buildLabelFile).exists()) {
		    buildLabel = getFileContents(buildLabelFile);
		}
	}

	/**
	 * For each .bkp that exists, writes the loaded value to the plain file and deletes the .bkp,
	 * so setTFABuild reads the plain files next time; a failed delete is logged.
	 */
	public static void removeBuildFiles() {
		TFACLogger.alertlogger.info("Cleaning up TFA Build Files");
		String buildIdFile = internalDir+File.separator+".buildid";
		File buildFile = new File(buildIdFile+".bkp");
		if (buildFile.exists()) {
			writeDataToFile(buildId, buildIdFile);
			if (!new File(buildIdFile+".bkp").delete()) {
				TFACLogger.logger.error("Failed to remove .buildid.bkp file");
			}
		}

		String buildVersionFile = internalDir+File.separator+".buildversion";
		buildFile = new File(buildVersionFile+".bkp");
		if (buildFile.exists()) {
			writeDataToFile(buildVersion, buildVersionFile);
			if (!new File(buildVersionFile+".bkp").delete()) {
				TFACLogger.logger.error("Failed to remove .buildversion.bkp file");
			}
		}

		String buildLabelFile = internalDir+File.separator+".buildlabel";
		buildFile = new File(buildLabelFile+".bkp");
		if (buildFile.exists()) {
			writeDataToFile(buildLabel, buildLabelFile);
			if (!new File(buildLabelFile+".bkp").delete()) {
				TFACLogger.logger.error("Failed to remove .buildlabel.bkp file");
			}
		}
	}

	/**
	 * Replaces any existing target; on failure the error is logged and false is returned.
	 */
	public static boolean moveFile(String source, String target) {
		boolean isSuccess = false;
		try {
			Files.move(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
			isSuccess = true;
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while moving file : "+source);
			e.printStackTrace();
		}
		return isSuccess;
	}
	/**
	 * buildVersion followed directly by buildId.
	 */
	public static String getTFABuildID() {
		return buildVersion+buildId;
	}

	/**
	 * Falls back to /usr/bin/perl when perlexe does not exist as a file.
	 */
	public static String getPerlPath() {
		String perlPath= "";
		if (new File(perlexe).exists()) {
			perlPath = perlexe;
		} else {
			perlPath = File.separator + "usr"+File.separator+"bin"+File.separator+"perl";
		}
		return perlPath;
	}

	/**
	 * Returns the text between the first and second = of the first line starting with property=,
	 * so KEY=a=b gives a. A missing file or key gives an empty string. KEY= with nothing after it
	 * makes split return one element; the index error is caught and printed, and the empty string
	 * is returned.
	 */
	public static String getPropertyValue (String property, String fileName) {
		String value = "";
		if (new File(fileName).exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(fileName));
				String line;
				while( (line = br.readLine()) != null){
					if (line.startsWith(property+"=")) {
						value = (line.split("="))[1];
						break;
					}
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public static boolean isGridInfrastructure() {
		// True only when crsHome is set, non-empty and an existing directory.
		if (null == crsHome || crsHome.isEmpty()) {
			return false;
		} else {
			if (!new File(crsHome).isDirectory())
				return false;
		}
		return true;
	}
	
	/**
	 * For orachk or exachk, prefers diagDir/orachk and then diagDir/exachk, whichever exists as a
	 * directory, whichever of the two tools asked. Other tools, or neither directory existing,
	 * give diagDir itself.
	 */
	public static String getComplianceDiagDir(String toolName) {
		String retPath = diagDir;
		if (toolName.equalsIgnoreCase("orachk") || toolName.equalsIgnoreCase("exachk")) {
			Path diagDirPath = Paths.get(retPath + File.separator + "orachk");
			if (Files.exists(diagDirPath) && Files.isDirectory(diagDirPath)) {
				retPath = retPath + File.separator + "orachk";
			} else {
				diagDirPath = Paths.get(retPath + File.separator + "exachk");
				if (Files.exists(diagDirPath) && Files.isDirectory(diagDirPath)) {
					retPath = retPath + File.separator + "exachk";
				}
			}
		}
		return retPath;
	}
	
}
