/*
 * Sets up Log4j 2 logging in code at run time rather than from a configuration file. Each init
 * method builds rolling random-access file appenders (init also builds a console appender) on the
 * current LoggerContext's Configuration. It attaches them to LoggerConfigs named like the static
 * loggers below, then calls updateLoggers so those loggers write through them. init covers the
 * main, alert, isa and stat files and routes several logger names into shared files. initClient
 * and initClusterEvent each add one logger with its own file and level. LoggerMap maps short
 * component keys to logger names, and updateLogLevel and updateLogCount change the running
 * configuration afterwards.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.analysis.Globals.Global;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingRandomAccessFileManager;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.status.StatusLogger;

public class TFACLogger {

	/**
	 * Obtained when the class loads; they reach the TFA files only after the init method that
	 * registers a LoggerConfig of the same name has run and called updateLoggers.
	 */
	public static final Logger logger = LogManager.getLogger("TFACDefaultLogger");
	public static final Logger console = LogManager.getLogger("TFACConsoleLogger");
	public static final Logger alertlogger = LogManager.getLogger("TFACAlertLogger");
	public static final Logger clientlogger = LogManager.getLogger("TFACClientLogger");
	public static final Logger clustereventlogger = LogManager.getLogger("TFACClusterEventLogger");
	public static final Logger scanlogger = LogManager.getLogger("TFACScanLogger");
	public static final Logger inventorylogger = LogManager.getLogger("TFACInventoryLogger");
	public static final Logger collectionlogger = LogManager.getLogger("TFACCollectionLogger");
	public static final Logger isalogger = LogManager.getLogger("TFACIsaLogger");
	public static final Logger handlerlogger = LogManager.getLogger("TFACHandlerLogger");

	public static final Logger indexlogger = LogManager.getLogger("TFACIndexLogger");

	public static final Logger statlogger = LogManager.getLogger("TFACStatLogger");
	
	/**
	 * POSIX permissions given to created log files on non-Windows hosts: owner read/write, group
	 * read, others none.
	 */
	private static final String posixPerms = "rw-r-----";
	
    /**
     * Component key to logger name, filled by the init methods; getLoggerMap hands out this same
     * map, so callers see and share later additions.
     */
    private static HashMap<String,String> LoggerMap = new HashMap<String,String>();
    /**
     * Ordered from least to most verbose; isValidLevel accepts only these exact uppercase strings.
     */
    private static String[] levels = {"FATAL","ERROR","WARN","INFO","DEBUG","TRACE"};
    /**
     * Set only by init, so getLogDirectory returns null until init has run.
     */
    private static String logDirectory;

    
    /**
     * Unknown level strings fall back to INFO through getLogLevel; the same level is applied to
     * Log4j's internal StatusLogger and to the client LoggerConfig.
     */
    public static void initClient(String logLevel ) {
    	Level level1 = getLogLevel(logLevel);
        LoggerMap.put("CLIENT", "TFACClientLogger");
    	StatusLogger.getLogger().setLevel(level1);

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%date{yyyy-MM-dd HH:mm:ss.SSS z}] [%-5level] [%pid-%tid] "+
	            "[%class{1}] %msg%n%throwable{25}").build();
	    // Global.maxLogSize is used directly as a megabyte count here (50 gives "50 MB"), whereas
	    // init divides getMaxLogSize() by 1024 twice.
	    TriggeringPolicy triggeringPolicy = SizeBasedTriggeringPolicy.createPolicy(Global.maxLogSize+" MB");
	
	    // The client trace goes straight into Properties.logDir, not into the per-user
	    // subdirectory that init picks for non-root users.
	    String logDir   = Properties.logDir;
	    String fileName = logDir + File.separator + "tfa_client.trc";
	    // A non-positive Global.maxLogCount falls back to 10: 0 gives "10", 7 gives "7".
	    String maxCount = String.valueOf(Global.maxLogCount>0?Global.maxLogCount:10);
	
	    // Keeps at most maxCount rolled files, numbered through %i in the file pattern.
	    DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withConfig(config).withMax(maxCount).build();
	    
	    RollingRandomAccessFileAppender tfaClientAppender;
	    // The Windows branch differs only in leaving out withFilePermissions, since POSIX
	    // permissions don't apply there.
	    if (Properties.isWindows()){
	    	 tfaClientAppender = RollingRandomAccessFileAppender.newBuilder()
	    			.setConfiguration(config)
	    			.withName("TFACClientFileAppender")
	    			.withLayout(layout)
	    			.withFileName(fileName)
	    			.withFilePattern(logDir + File.separator+ "tfa_client_%i.trc")
	    			.withPolicy(triggeringPolicy)
	    			.withStrategy(strategy).build();
	    }
	    else{
	    	 tfaClientAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACClientFileAppender")
		    			.withLayout(layout)
		    			.withFileName(fileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_client_%i.trc")
		    			.withPolicy(triggeringPolicy)
		    			.withStrategy(strategy)
		    			.withFilePermissions(posixPerms)
		    			.build();
	    }
	
	    // Started before registration so the appender can accept events as soon as loggers are
	    // rebound.
	    tfaClientAppender.start();
	    config.addAppender(tfaClientAppender);
	
	    // The ref name has to match the appender's withName value exactly.
	    AppenderRef ref_tfaClientAppender = AppenderRef.createAppenderRef("TFACClientFileAppender", null, null);
	    AppenderRef[] refs = new AppenderRef[] { ref_tfaClientAppender };
	
	    // Additivity false keeps these events from also flowing to parent or root appenders;
	    // "true" turns on location capture, which %class{1} in the layout uses.
	    LoggerConfig loggerConfig = LoggerConfig.createLogger(false, level1, "TFACClientLogger", "true", refs, null, config, null );
	    // The refs only record the appender's name; this call attaches the started appender object
	    // to the LoggerConfig itself.
	    loggerConfig.addAppender(tfaClientAppender, null, null);
	    config.addLogger("TFACClientLogger", loggerConfig);
	
	    // Rebinds existing Logger instances, including the static final fields, to the newly added
	    // LoggerConfig.
	    context.updateLoggers();
    }
 
    /**
     * Matching is exact and case-sensitive, so "debug" or any unknown text gives INFO; a null
     * argument throws NullPointerException from the String switch.
     */
    public static Level getLogLevel(String Value){
    	Level level;
        switch(Value){

        case "FATAL" : level = Level.FATAL;
        	break;
        case "ERROR" : level = Level.ERROR;
    		break;
        case "WARN" : level = Level.WARN;
    		break;
        case "INFO" : level = Level.INFO;
    		break;
        case "DEBUG" : level = Level.DEBUG;
    		break;
        case "TRACE" : level = Level.TRACE;
    		break;
        default : level = Level.INFO;
    	}
        return level;
    }
    
    /**
     * The logDirectory parameter shadows the static field, so this method doesn't change what
     * getLogDirectory returns. Rollover size is fixed at 10 MB whatever Global holds.
     */
    public static void initClusterEvent(String logLevel,String logDirectory) {
    	Level level1 = getLogLevel(logLevel);

        LoggerMap.put("CLUSTEREVENT", "TFACClusterEventLogger");
    	StatusLogger.getLogger().setLevel(level1);
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%date{yyyy-MM-dd HH:mm:ss.SSS z}] [%-5level] [%pid-%tid] "+
	            "[%class{1}] %msg%n%throwable{25}").build();
	    TriggeringPolicy triggeringPolicy = SizeBasedTriggeringPolicy.createPolicy("10"+" MB");
	
	    String logDir   = logDirectory;
	    String fileName = logDir + File.separator + "tfa_cluster_event.trc";
	    // Falls back to 5 rolled files, not 10 as elsewhere, when Global.maxLogCount is not
	    // positive.
	    String maxCount = String.valueOf(Global.maxLogCount>0?Global.maxLogCount:5);
	
	    DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withConfig(config).withMax(maxCount).build();
	    
	    RollingRandomAccessFileAppender tfaClusterEventAppender;
	    if (Properties.isWindows()){
	    	 tfaClusterEventAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACClusterEventFileAppender")
		    			.withLayout(layout)
		    			.withFileName(fileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_cluster_event_%i.trc")
		    			.withPolicy(triggeringPolicy)
		    			.withStrategy(strategy).build();
	    }
	    else{
	    	 // Rolled names differ by platform: index 1 gives tfa_cluster_event_1.trc on Windows
	    	 // but tfa_cluster_event1.trc here.
	    	 tfaClusterEventAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACClusterEventFileAppender")
		    			.withLayout(layout)
		    			.withFileName(fileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_cluster_event%i.trc")
		    			.withPolicy(triggeringPolicy)
		    			.withStrategy(strategy)
		    			.withFilePermissions(posixPerms)
		    			.build();
	    }
	
	    tfaClusterEventAppender.start();
	    config.addAppender(tfaClusterEventAppender);
	
	    AppenderRef ref_tfaClusterEventAppender = AppenderRef.createAppenderRef("TFACClusterEventFileAppender", null, null);
	    AppenderRef[] refs = new AppenderRef[] { ref_tfaClusterEventAppender };
	
	    // Same wiring as initClient: additivity off, the caller's level, the appender attached
	    // directly, then updateLoggers.
	    LoggerConfig loggerConfig = LoggerConfig.createLogger(false, level1, "TFACClusterEventLogger", "true", refs, null, config, null );
	    loggerConfig.addAppender(tfaClusterEventAppender, null, null);
	    config.addLogger("TFACClusterEventLogger", loggerConfig);
	
	    context.updateLoggers();
    }
    
    /**
     * Must run before the static loggers write to the TFA files. Every LoggerConfig it creates
     * starts at INFO; use updateLogLevel to change one afterwards.
     */
    public static void init() {

        // MAIN and OTHER both resolve to the default logger, so they share one level and one file.
        LoggerMap.put("MAIN", "TFACDefaultLogger");
        LoggerMap.put("OTHER", "TFACDefaultLogger");
        LoggerMap.put("CONSOLE", "TFACConsoleLogger");
        LoggerMap.put("ALERT", "TFACAlertLogger");
        LoggerMap.put("SCAN", "TFACScanLogger");
        LoggerMap.put("INVENTORY", "TFACInventoryLogger");
        LoggerMap.put("COLLECT", "TFACCollectionLogger");
        LoggerMap.put("ISA", "TFACIsaLogger");
        LoggerMap.put("HANDLER", "TFACHandlerLogger");
        LoggerMap.put("INDEX", "TFACIndexLogger");
        // ALL maps to itself rather than to a logger name created here.
        LoggerMap.put("ALL", "ALL");
        LoggerMap.put("STAT", "TFACStatLogger");
        // Registered here although its LoggerConfig is created only by initClient.
        LoggerMap.put("CLIENT", "TFACClientLogger");

    	StatusLogger.getLogger().setLevel(Level.INFO);

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%date{yyyy-MM-dd HH:mm:ss.SSS z}] [%-5level] [%pid-%tid] "+
        "[%class{1}] %msg%n%throwable{25}").build();
        // Integer division turns a byte count into whole megabytes: 52428800 gives "50", and any
        // value under 1048576 gives "0".
        String tmpStr = String.valueOf((Global.getMaxLogSize() / 1024 /1024));
        TriggeringPolicy triggeringPolicyforAlert = SizeBasedTriggeringPolicy.createPolicy((tmpStr) + " MB");
        TriggeringPolicy triggeringPolicyforMain = SizeBasedTriggeringPolicy.createPolicy((tmpStr)+"MB");
        TriggeringPolicy triggeringPolicyforIsa = SizeBasedTriggeringPolicy.createPolicy((tmpStr) + " MB");
        TriggeringPolicy triggeringPolicyforStat = SizeBasedTriggeringPolicy.createPolicy((tmpStr) + " MB");
        String maxCount = String.valueOf(Global.maxLogCount>0?Global.maxLogCount:10);

	    // One strategy instance is shared by the main, alert, isa and stat appenders, so all four
	    // keep the same number of rolled files.
	    DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withConfig(config).withMax(maxCount).build();

        // root and support mode write to the base log directory; any other user gets a private
        // subdirectory, for example logDir/tfactl/user_dbuser for a user named dbuser.
        String logDir = "";
        if(Properties.getUserName().equals("root") || Properties.isSupportMode()) {
			logDir = Properties.logDir;
		}
        else {
            logDir = Properties.logDir + File.separator + "tfactl" + File.separator + "user_" + Properties.getUserName();
        }
        String mainFileName   = logDir + File.separator +"tfa_main.trc";
		String alertFileName = logDir + File.separator +"tfa_alert.log";
		String isaFileName = logDir + File.separator +"tfa_isa.trc";
		String statFileName = logDir + File.separator + "tfa_stat.trc";
		// Recorded so other code can find where this run's logs went.
		logDirectory = logDir;
	    // Console output uses the same layout as the files; its LoggerConfig is TFACConsoleLogger
	    // only.
	    Appender console = ConsoleAppender.newBuilder()
	    		.setConfiguration(config)
	    		.withName("TFACConsoleAppender")
	    		.withLayout(layout).build();

	    console.start();

	    config.addAppender(console);
	    
	    RollingRandomAccessFileAppender tfaDefaultAppender;
	    if(Properties.isWindows()) {
	    	tfaDefaultAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACDefaultFileAppender")
		    			.withLayout(layout)
		    			.withFileName(mainFileName)
		    			.withFilePattern(logDir + File.separator + "tfa_main_%i.trc")
		    			.withPolicy(triggeringPolicyforMain)
		    			.withStrategy(strategy).build();
	    }
	    else{
	    	tfaDefaultAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACDefaultFileAppender")
		    			.withLayout(layout)
		    			.withFileName(mainFileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_main_%i.trc")
		    			.withPolicy(triggeringPolicyforMain)
		    			.withStrategy(strategy)
		    			.withFilePermissions(posixPerms)
		    			.build();
	    }

	    tfaDefaultAppender.start();
	    config.addAppender(tfaDefaultAppender);
	    
	    RollingRandomAccessFileAppender tfaAlertAppender;
	    if(Properties.isWindows()) {
	    	tfaAlertAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACAlertFileAppender")
		    			.withLayout(layout)
		    			.withFileName(alertFileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_alert_%i.log")
		    			.withPolicy(triggeringPolicyforAlert)
		    			.withStrategy(strategy).build();
	    }
	    else{
	    	tfaAlertAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACAlertFileAppender")
		    			.withLayout(layout)
		    			.withFileName(alertFileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_alert_%i.log")
		    			.withPolicy(triggeringPolicyforAlert)
		    			.withStrategy(strategy)
		    			.withFilePermissions(posixPerms)
		    			.build();
	    }
	    tfaAlertAppender.start();
	    config.addAppender(tfaAlertAppender);
	    
	    RollingRandomAccessFileAppender tfaIsaAppender;
	    if(Properties.isWindows()) {
	    	tfaIsaAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACIsaFileAppender")
		    			.withLayout(layout)
		    			.withFileName(isaFileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_isa_%i.trc")
		    			.withPolicy(triggeringPolicyforIsa)
		    			.withStrategy(strategy).build();
	    }
	    else{
	    	tfaIsaAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACIsaFileAppender")
		    			.withLayout(layout)
		    			.withFileName(isaFileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_isa_%i.trc")
		    			.withPolicy(triggeringPolicyforIsa)
		    			.withStrategy(strategy)
		    			.withFilePermissions(posixPerms)
		    			.build();
	    }
	    tfaIsaAppender.start();
	    config.addAppender(tfaIsaAppender);
	    
	    RollingRandomAccessFileAppender tfaStatAppender;
	    if(Properties.isWindows()) {
	    	tfaStatAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACStatFileAppender")
		    			.withLayout(layout)
		    			.withFileName(statFileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_stat_%i.trc")
		    			.withPolicy(triggeringPolicyforStat)
		    			.withStrategy(strategy).build();
	    }
	    else{
	    	tfaStatAppender = RollingRandomAccessFileAppender.newBuilder()
		    			.setConfiguration(config)
		    			.withName("TFACStatFileAppender")
		    			.withLayout(layout)
		    			.withFileName(statFileName)
		    			.withFilePattern(logDir + File.separator+ "tfa_stat_%i.trc")
		    			.withPolicy(triggeringPolicyforStat)
		    			.withStrategy(strategy)
		    			.withFilePermissions(posixPerms)
		    			.build();
	    }
	    tfaStatAppender.start();
	    config.addAppender(tfaStatAppender);
	    
	    
	    // Only five appenders exist, so these ref arrays are reused by several loggers below.
	    AppenderRef ref_tfaDefaultAppender = AppenderRef.createAppenderRef("TFACDefaultFileAppender", null, null);
	    AppenderRef[] mainrefs = new AppenderRef[] { ref_tfaDefaultAppender };

	    AppenderRef ref_tfaAlertAppender = AppenderRef.createAppenderRef("TFACAlertFileAppender", null, null);
	    AppenderRef[] alertrefs = new AppenderRef[] { ref_tfaAlertAppender };

	    AppenderRef ref_tfaIsaAppender = AppenderRef.createAppenderRef("TFACIsaFileAppender", null, null);
	    AppenderRef[] isarefs = new AppenderRef[] { ref_tfaIsaAppender };
	    
	    AppenderRef ref_tfaConsoleAppender = AppenderRef.createAppenderRef("TFACConsoleAppender", null, null);
	    AppenderRef[] conrefs = new AppenderRef[] { ref_tfaConsoleAppender };

	    AppenderRef ref_tfaStatAppender = AppenderRef.createAppenderRef("TFACStatFileAppender", null, null);
	    AppenderRef[] statrefs = new AppenderRef[] { ref_tfaStatAppender };

	    LoggerConfig loggerConfig = LoggerConfig.createLogger(false, Level.INFO, "TFACDefaultLogger", "true", mainrefs, null, config, null );
	    loggerConfig.addAppender(tfaDefaultAppender, null, null);

	    LoggerConfig loggerConfigforAlert = LoggerConfig.createLogger(false, Level.INFO, "TFACAlertLogger", "true", alertrefs, null, config, null );
	    loggerConfigforAlert.addAppender(tfaAlertAppender, null, null);
	    
	    // Scan, inventory and collection share mainrefs and the default appender, so their events
	    // interleave in tfa_main.trc with the default logger's.
	    LoggerConfig loggerConfigforScan = LoggerConfig.createLogger(false, Level.INFO, "TFACScanLogger", "true", mainrefs, null, config, null );
	    loggerConfigforScan.addAppender(tfaDefaultAppender, null, null);
	    
	    LoggerConfig loggerConfigforInventory = LoggerConfig.createLogger(false, Level.INFO, "TFACInventoryLogger", "true", mainrefs, null, config, null );
	    loggerConfigforInventory.addAppender(tfaDefaultAppender, null, null);
	    
	    LoggerConfig loggerConfigforCollection = LoggerConfig.createLogger(false, Level.INFO, "TFACCollectionLogger", "true", mainrefs, null, config, null );
	    loggerConfigforCollection.addAppender(tfaDefaultAppender, null, null);
	    
	    LoggerConfig loggerConfigforIsa = LoggerConfig.createLogger(false, Level.INFO, "TFACIsaLogger", "true", isarefs, null, config, null );
	    loggerConfigforIsa.addAppender(tfaIsaAppender, null, null);
	    
	    // Handler and index loggers share the isa appender and file with TFACIsaLogger.
	    LoggerConfig loggerConfigforhandler = LoggerConfig.createLogger(false, Level.INFO, "TFACHandlerLogger", "true", isarefs, null, config, null );
	    loggerConfigforhandler.addAppender(tfaIsaAppender, null, null);

	    LoggerConfig loggerConfigforIndex = LoggerConfig.createLogger(false, Level.INFO, "TFACIndexLogger", "true", isarefs, null, config, null );
	    loggerConfigforIndex.addAppender(tfaIsaAppender, null, null);

	    LoggerConfig loggerConfigforConsole = LoggerConfig.createLogger(false, Level.INFO, "TFACConsoleLogger", "true", conrefs, null, config, null );
	    loggerConfigforConsole.addAppender(console, null, null);
	    
	    LoggerConfig loggerConfigforStat = LoggerConfig.createLogger(false, Level.INFO, "TFACStatLogger", "true", statrefs, null, config, null );
	    loggerConfigforStat.addAppender(tfaStatAppender, null, null);
	    
	    // Nothing takes effect until updateLoggers runs below; until then the static loggers keep
	    // their earlier configuration.
	    config.addLogger("TFACDefaultLogger", loggerConfig);
	    config.addLogger("TFACAlertLogger", loggerConfigforAlert);
	    config.addLogger("TFACScanLogger", loggerConfigforScan);
	    config.addLogger("TFACInventoryLogger", loggerConfigforInventory);
	    config.addLogger("TFACCollectionLogger", loggerConfigforCollection);
	    config.addLogger("TFACIsaLogger", loggerConfigforIsa);
	    config.addLogger("TFACHandlerLogger", loggerConfigforhandler);
	    config.addLogger("TFACIndexLogger", loggerConfigforIndex);
	    config.addLogger("TFACConsoleLogger", loggerConfigforConsole);
		config.addLogger("TFACStatLogger", loggerConfigforStat);
	    context.updateLoggers();
    }
    
	/**
	 * Builds one strategy from the string and sets it on the manager of every
	 * RollingRandomAccessFileAppender in the live configuration, including client and
	 * cluster-event appenders if those were added. The console appender is skipped by the
	 * instanceof check.
	 */
	public static void updateLogCount(String maxLogCount) {

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        Map<String,Appender> appenders = config.getAppenders();
        // update log count ONLY for rolling file appenders
        DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withConfig(config).withMax(maxLogCount).build();
        for (Appender a : appenders.values()){
        	if (a instanceof RollingRandomAccessFileAppender){
        		RollingRandomAccessFileManager fileManager = (RollingRandomAccessFileManager) ((RollingRandomAccessFileAppender) a).getManager();
        		fileManager.setRolloverStrategy(strategy);
        	}
        }
	}

	public static void updateLogLevel(String component, String level) {
    	
		// Upper-casing lets "warn" work here, unlike getLogLevel; Level.getLevel returns null for
		// a name it doesn't know.
		Level logLevel = Level.getLevel(level.toUpperCase());
		
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();

        // component has to be a logger name such as "TFACIsaLogger", not a LoggerMap key.
        // getLoggerConfig returns the nearest configured ancestor for a name with no config of its
        // own, so the level change would land there.
        Logger logger = LogManager.getLogger(component);
        LoggerConfig lc = config.getLoggerConfig(logger.getName());
    	lc.setLevel(logLevel);
    	// Records the new level in Global.kvStr under the LoggerConfig's string form, then rebinds
    	// loggers so the change applies at once.
    	Global.kvStr.put(lc.toString(), logLevel.toString());
    	context.updateLoggers();
    }

    /**
     * Returns the internal map itself, so callers' changes alter the shared state.
     */
    public static HashMap<String, String> getLoggerMap() {
		return LoggerMap;
	}
    
    /**
     * Returns the internal array; writing into it changes what isValidLevel accepts.
     */
    public static String[] getLevels() {
		return levels;
	}
    
    /**
     * Case-sensitive exact match against levels: "WARN" passes, "warn" fails; a null value throws
     * when the method reference is created.
     */
    public static Boolean isValidLevel(String value) {
        return Arrays.stream(levels).anyMatch(value::equals);
    }

	public static String getLogDirectory() {
		return logDirectory;
	}
}
