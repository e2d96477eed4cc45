/*
 * Runs database-utility profile members and shell cron commands on a pool of reusable worker
 * threads. The static runHandler overloads, all locked on the class, either hand work to an idle
 * thread taken from freeList by rewriting its fields, or build, start and record a new thread in
 * runningList. A request that arrives when poolSize threads are active is appended to waitingList
 * instead. Each thread loops in run(): it waits out its wait time, dispatches on mode and
 * language, and always ends an assignment in releaseThread(), which clears the fields and puts the
 * thread back on freeList. stopThread() sets a flag and wakes the wait so the loop exits.
 */
package oracle.rat.tfa;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.Cstate;
import oracle.rat.tfa.handlers.TFAHandlerFactory;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFADbUtlRunnerThread extends Thread {

    /**
     * Cap on activeThreads checked in runHandler; once 50 threads are assigned at the same time,
     * further requests go to waitingList.
     */
    public static final int poolSize = 50;
    /**
     * Count of thread objects created by runHandler. It is reset to runningList.size() when a null
     * entry is purged from the pool.
     */
    public static volatile int threadCount = 0;
    /**
     * Number of threads that currently hold an assignment. It is raised in runHandler and lowered
     * in releaseThread, both under the class lock.
     */
    public static volatile int activeThreads = 0;
    /**
     * Idle threads that are still looping in run(). releaseThread appends to the end and
     * runHandler takes from index 0, so the thread released earliest is reused first.
     */
    public static volatile List<TFADbUtlRunnerThread> freeList = new ArrayList<TFADbUtlRunnerThread>();
    /**
     * Every thread runHandler has started, mapped to "running" when created or "halted" after its
     * latest release. Entries are never removed except a null key, so stopAllThreads can reach
     * idle threads too.
     */
    public static volatile HashMap<TFADbUtlRunnerThread, String> runningList = new HashMap<TFADbUtlRunnerThread, String>();
    /**
     * Requests refused because the pool was full, each stored as "id|command". For example,
     * runHandler("telemetry") at 50 active threads adds "telemetry|".
     */
    public static volatile List<String> waitingList = new ArrayList<String>();
    private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    private final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);

    /**
     * Holds "cron", "Assigned to <id>" or "FREE". It is only logged.
     */
    private String threadStatus = "";
    private String profMemberCommandId = "";
    private String profMemberCmdMode = "";
    private String profMemberCmdLanguage = "";
    private String profMemberCmdMapping = "";
    private String profMemberCmdIndexUnique = "";
    private String tfactlCommand = "";
    /**
     * Gate checked by the run loop after each wait. It is false for a released thread, so the
     * thread just keeps waiting until an init method sets it again.
     */
    private boolean startRunner = false;
    /**
     * Delay before the next run, read together with timeUnit. releaseThread sets it to 2 seconds,
     * which makes an idle thread wake every 2 seconds to check for new work.
     */
    private long waitTime = 0;
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * Volatile because stopThread() sets it from another thread while run() reads it between
     * waits.
     */
    private volatile boolean stopThread = false;

    /**
     * Nothing in run() updates this; it changes only through setLastRun.
     */
    private Date lastRun = null;

    /**
     * Cron constructor: blank profile fields and mode "cron", so run() takes the shell branch.
     * waitTime is 0, so the first pass of the loop does not wait.
     */
    public TFADbUtlRunnerThread(String tfactlCommand) {
        threadStatus = "cron";
        profMemberCommandId = "";
        profMemberCmdMode = "cron";
        profMemberCmdLanguage = "";
        profMemberCmdMapping = "";
        profMemberCmdIndexUnique = "";
        this.tfactlCommand = tfactlCommand;
        waitTime = 0;
        timeUnit = TimeUnit.SECONDS;
        startRunner = true;
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Reads mode, language, mapping and indexunique from Global.dbUtlProfAllMembersHash under the
     * given id, so the id must already be a key there. waitTime is fixed at 0 here, so a newly
     * created thread ignores the wait that runHandler was given.
     */
    public TFADbUtlRunnerThread(String profMemberCommandId, String tfactlCommand) {
        threadStatus = "Assigned to " + profMemberCommandId;
        this.profMemberCommandId = profMemberCommandId;
        this.profMemberCmdMode = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("mode");
        this.profMemberCmdLanguage = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("language");
        this.profMemberCmdMapping = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("mapping");
        this.profMemberCmdIndexUnique = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("indexunique");
        this.tfactlCommand = tfactlCommand;
        waitTime = 0;
        timeUnit = TimeUnit.SECONDS;
        startRunner = true;
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Used when an idle thread is reused. The wait is set before delegating, and the delegate
     * leaves waitTime alone, so the new value is what the run loop compares against its snapshot.
     */
    private void initTFADbUtlRunnerThread(String profMemberCommandId, String tfactlCommand, long waitTime, TimeUnit timeUnit) {
        this.waitTime = waitTime;
        this.timeUnit = timeUnit;
        initTFADbUtlRunnerThread(profMemberCommandId, tfactlCommand);
    }

    /**
     * Same field lookups as the two-argument constructor. startRunner is written after the other
     * fields, and the run loop checks it before it reads them.
     */
    private void initTFADbUtlRunnerThread(String profMemberCommandId, String tfactlCommand) {
        threadStatus = "Assigned to " + profMemberCommandId;
        this.profMemberCommandId = profMemberCommandId;
        this.profMemberCmdMode = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("mode");
        this.profMemberCmdLanguage = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("language");
        this.profMemberCmdMapping = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("mapping");
        this.profMemberCmdIndexUnique = Global.dbUtlProfAllMembersHash.get(profMemberCommandId).get("indexunique");
        this.tfactlCommand = tfactlCommand;
        startRunner = true;
    }

    /**
     * Reuse path for cron work. Setting waitTime back to 0 means the change check in run() gives 0
     * - 2 seconds, so no extra wait is added and the command runs at the thread's next 2-second
     * wakeup.
     */
    public void initTFADbUtlRunnerThread(String tfactlCommand) {
        threadStatus = "cron";
        profMemberCommandId = "";
        profMemberCmdMode = "cron";
        profMemberCmdLanguage = "";
        profMemberCmdMapping = "";
        profMemberCmdIndexUnique = "";
        this.tfactlCommand = tfactlCommand;
        waitTime = 0;
        timeUnit = TimeUnit.SECONDS;
        startRunner = true;
    }

    /**
     * Each pass of the loop waits, checks the stop flag and the startRunner gate, then dispatches.
     * Cron mode runs through sh -c. Manual mode calls generateJson by reflection for java members
     * and execs the command for others. Other java members call a factory-chosen execute(String).
     * Everything else is exec'd and its JSON output indexed. Every path that got past the gate
     * ends in releaseThread(), so the thread is back on freeList before it waits again.
     */
    @Override
    public void run() {
    	
    	// Keep the current wait time
    	long oldWaitTime = waitTime;
    	// These first values are overwritten at the top of each loop pass. They only keep the
    	// variables defined for the whole method.
    	TimeUnit oldTimeUnit = timeUnit;
    	
    	// Set the wait time on thread handled
    	long startAfterSec = 5;
    	
        // The loop ends only through the stop flag, which is set by stopThread() or by an
        // interrupt during a wait.
        while (true) {
        	if ( stopThread ) {
        	    break;
        	}
          
        	// Save the current wait time in case it changes below
        	oldWaitTime = waitTime;
        	// Snapshot taken before waiting. If runHandler reassigns this thread during the wait,
        	// waitTime differs afterwards and the change is caught below.
        	oldTimeUnit = timeUnit;
        	startAfterSec = 5;
        	
            // convert truncates toward zero: 2 SECONDS gives 2 and a 2000 ms wait, while 500
            // MILLISECONDS gives 0 and no wait at all. The wait is on this object's monitor, so
            // stopThread()'s notifyAll ends it early.
            try {
            	oldWaitTime = waitTime;
            	oldTimeUnit = timeUnit;
                // waiting if there is any wait time
                startAfterSec = TimeUnit.SECONDS.convert(waitTime, timeUnit);
                
                if (startAfterSec > 0) {
                    synchronized (this) {
                        this.wait(startAfterSec * 1000);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is treated the same as a stop request.
                stopThread = true;
            }
            
            if (stopThread) {
                break;
            }
          
            // Unassigned idle thread: nothing to do, so it goes back to the 2-second wait without
            // calling releaseThread.
            if (!startRunner) {
                continue;
            }
            
            // Check the wait time hasn't changed
            if ( oldWaitTime != waitTime || oldTimeUnit != timeUnit ) {
            	// Extra wait when the thread was reassigned during its wait. Example: an idle
            	// thread was in a 2-second wait and runHandler set 10 seconds, so it now waits 10
            	// - 2 = 8 more seconds. A shorter or zero new wait gives a negative or zero
            	// difference, and the work runs at once.
            	long newWaitTime = TimeUnit.SECONDS.convert(waitTime, timeUnit);
            	long oldStartAfter = TimeUnit.SECONDS.convert(oldWaitTime, oldTimeUnit);
            	
            	// Find the difference in time and wait for it, if more than 0 seconds
            	startAfterSec = newWaitTime - oldStartAfter;
            	if ( startAfterSec > 0 ) {
            		try {
            			TFACLogger.isalogger.info("TFADbUtlRunnerThread will start thread for " + profMemberCommandId + " after wait " + startAfterSec + " seconds.");
            			synchronized (this) {
            				this.wait(startAfterSec * 1000);
            			}
            		}
            		catch (InterruptedException e) {
            			stopThread = true;
            		}
            	}
            }
            
            if ( stopThread ) {
            	break;
            }

            // some variable used for the thread to run
            File jsonFile = null;
            boolean isJsonValid = false;
            String handler = "";
            String retVal = "none";
            // Renames whichever thread executes run(). For a started thread that is this worker.
            Thread.currentThread().setName("TFADbUtlRunnerThread");
            TFACLogger.isalogger.debug("TFADbUtlRunnerThread started thread for " + profMemberCommandId + ".threadStatus=" + this.threadStatus);

            // Skips the work when Global.dbUtlHandlerHash reports this id as "running".
            // releaseThread() is still needed so activeThreads goes back down and the thread
            // returns to freeList.
            if (Global.dbUtlHandlerHash.containsKey(profMemberCommandId) && 
                    Global.dbUtlHandlerHash.get(profMemberCommandId).equalsIgnoreCase("running")) {
                TFACLogger.isalogger.debug("TFADbUtlRunnerThread not running " + profMemberCommandId + " as it is already running.");
                releaseThread();
                continue;
            }
            
            // Runs nothing when all four command fields are null or when the "collection.isa" flag
            // is off. The assignment is still released.
            if (((profMemberCommandId == null) &&
                (profMemberCmdMode == null) &&
                (tfactlCommand == null) && (profMemberCmdLanguage == null)) ||
                (!Global.kvBool.get("collection.isa")) ) {
            	TFACLogger.isalogger.debug("Not Starting TFADbUtlRunner Thread");
                releaseThread();
                continue;
            }
            
            // Cron branch: the command is handed to a shell as one string, and the thread is
            // released without reaching the manual, java or indexing code below.
            if (profMemberCmdMode != null && 
                    profMemberCmdMode.equalsIgnoreCase("cron")) 
            {

                // generic logic to run a shell command with optional background run
                String background = " ";
                HashMap<String, Object> inMap = new HashMap<String, Object>();
                String cmdFinal = this.tfactlCommand;
                // Case-insensitive match. For "tfactl upgrade -nomos" the shell gets "nohup tfactl
                // upgrade -nomos >> <logDir>/../ahf/ahfctl.log 2>&1 &", so output is appended to
                // ahfctl.log and the trailing & returns control while the command carries on.
                if ( this.tfactlCommand.toLowerCase().contains("upgrade -nomos") ) {
                    String logLocation = Properties.logDir + File.separator + ".." + File.separator + "ahf" + File.separator + "ahfctl.log";
                    background = " >> " + logLocation + " 2>&1 &";
                    cmdFinal = "nohup " + this.tfactlCommand + background;
                }
                // The "out" key names this command in the request map, and the output is read back
                // under the same key.
                inMap.put("out", new String[] { HandlersUtil.getCommandLocation("sh"),"-c", cmdFinal });               
                HashMap<String, String> outBuf = HandlersUtil.exec2Cmds(inMap, true,true);
                if ((outBuf != null) && (outBuf.get("out") != null)) {
                    TFACLogger.isalogger.debug("TFADbUtlRunnerThread cron retVal=" + outBuf.get("out"));
                }
                TFACLogger.isalogger.info("TFADbUtlRunnerThread completed for cron task " + this.tfactlCommand + ".threadStatus=" + this.threadStatus);
                releaseThread();
                continue;
                
            } else {
                    TFACLogger.isalogger.debug("TFADbUtlRunnerThread about to execute the command: " + this.tfactlCommand);
                    TFACLogger.isalogger.debug("TFADbUtlRunnerThread profMemberCommandId=" + profMemberCommandId + ", profMemberCmdMode=" + profMemberCmdMode + ", profMemberCmdLanguage=" + profMemberCmdLanguage + " profMemberCmdMapping=" + profMemberCmdMapping);
            }

            // start the module
            if (profMemberCmdMode.equalsIgnoreCase("manual")) {
                if (profMemberCmdLanguage.equalsIgnoreCase("java")) {
                        TFACLogger.isalogger.debug("TFADbUtlRunnerThread Global.dbUtlCrsResourceHash keyset : " + Global.dbUtlCrsResourceHash.keySet());

                        // Telemetry is gated on which resource keys Global.dbUtlCrsResourceHash
                        // has gathered. Grid Infrastructure needs nine keys and other setups need
                        // six. If all are present while a fresh restart is in progress, and both
                        // the CRS profile and runtime have run, the restart flag is cleared.
                        if (profMemberCommandId.equalsIgnoreCase("telemetry")) {
                            boolean executeTelemetry = true;
                            if (Properties.isGridInfrastructure()) {
                                if (Global.dbUtlCrsResourceHash.containsKey("crs_resource") && 
                                        Global.dbUtlCrsResourceHash.containsKey("asm_instance") &&
                                        Global.dbUtlCrsResourceHash.containsKey("db_instance") &&
                                        Global.dbUtlCrsResourceHash.containsKey("db_tablespace") &&
                                        Global.dbUtlCrsResourceHash.containsKey("asm_diskgroup") &&
                                        Global.dbUtlCrsResourceHash.containsKey("pdb") &&
                                        Global.dbUtlCrsResourceHash.containsKey("server_memory") &&
                                        Global.dbUtlCrsResourceHash.containsKey("server_cpu") &&
                                        Global.dbUtlCrsResourceHash.containsKey("server_disk")) {
                                    executeTelemetry = true;
                                    if (Global.isTfaDbUtlFreshRestartInProgress() && 
                                            Global.getTfaDbUtlCrsProfileRan() &&
                                            Global.getTfaDbUtlCrsRuntimeRan()) {
                                        Global.setTfaDbUtlFreshRestartInProgress(false);
                                    }
                                } else {
                                    executeTelemetry = false;
                                }
                                
                                // conditions to run Telemetry
                                if (!Global.isTfaDbUtlFreshRestartInProgress() &&
                                        !executeTelemetry) {
                                    releaseThread();
                                    continue;
                                }
                            } else {
                                if (Global.dbUtlCrsResourceHash.containsKey("si_database") &&
                                        Global.dbUtlCrsResourceHash.containsKey("pdb") &&
                                        Global.dbUtlCrsResourceHash.containsKey("db_tablespace") &&
                                        Global.dbUtlCrsResourceHash.containsKey("server_memory") &&
                                        Global.dbUtlCrsResourceHash.containsKey("server_cpu") &&
                                        Global.dbUtlCrsResourceHash.containsKey("server_disk")) {
                                    executeTelemetry = true;
                                    if (Global.isTfaDbUtlFreshRestartInProgress() &&
                                            Global.getTfaDbUtlCrsProfileRan() &&
                                            Global.getTfaDbUtlCrsRuntimeRan()) {
                                        Global.setTfaDbUtlFreshRestartInProgress(false);
                                    }
                                } else {
                                    executeTelemetry = false;
                                }
                                
                                // conditions to run Telemetry
                                if (!Global.isTfaDbUtlFreshRestartInProgress() &&
                                        !executeTelemetry) {
                                    releaseThread();
                                    continue;
                                }
                            }
                        }
                        
                        if ( profMemberCommandId.equalsIgnoreCase("telemetry") ) {
                            // Unboxes the "telemetry" flag from Global.kvBool. When it is off, the
                            // member is skipped even though its resource keys passed.
                            boolean isTelemetryON = ((Boolean) Global.kvBool.get("telemetry")).booleanValue();
                            if ( !isTelemetryON ) {
                                TFACLogger.isalogger.debug("Not running telemetry as is set OFF");
                                releaseThread();
                                continue;
                            }
                        }
                        
                    try {
                        // Builds the handler class name from the id: first letter upper case, the
                        // rest lower case, then "Handler". For example, "telemetry" gives
                        // oracle.rat.tfa.handlers.TelemetryHandler. An empty id makes substring(0,
                        // 1) throw, which the generic catch below logs before releasing the
                        // thread.
                        Class handlerClass = Class.forName("oracle.rat.tfa.handlers." + profMemberCommandId.substring(0, 1).toUpperCase() + profMemberCommandId.substring(1).toLowerCase() + "Handler");
                        
                        try {
                            Method meth = handlerClass.getDeclaredMethod("generateJson");
                            TFACLogger.isalogger.debug("TFADbUtlRunnerThread before calling Telemetry generateJson.");
                            // Calls generateJson as a static method with no receiver and casts its
                            // result to String. The text is then searched for the generated JSON
                            // path.
                            retVal = (String) meth.invoke(null);
                            TFACLogger.isalogger.debug("TFADbUtlRunnerThread after calling Telemetry generateJson.");
                        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
                            TFACLogger.isalogger.error("Exception in TFADbUtlRunnerThread : " + e.getMessage(), e);
                            releaseThread();
                            continue;
                        }
                    } catch (ClassNotFoundException | IllegalAccessException e) {
                        TFACLogger.isalogger.error("Exception in TFADbUtlRunnerThread : " + e.getMessage(), e);
                        releaseThread();
                        continue;
                    } catch (Exception e) {
                        TFACLogger.isalogger.error("Exception in TFADbUtlRunnerThread : " + e.getMessage(), e);
                        releaseThread();
                        continue;
                    }
                } else {
                    // Manual members in other languages are exec'd with a 30-second limit. The
                    // output takes the same telemetry path check below.
                    retVal = ExecUtil.execCommand(this.tfactlCommand, 30, TimeUnit.SECONDS);
                }

                // log the result and handle the generated telemetry JSON file
                TFACLogger.isalogger.debug("TFADbUtlRunnerThread retVal=" + retVal);
                if ( profMemberCommandId.equalsIgnoreCase("telemetry")) 
                {
                    // Upload the file to OSS, if upload path is set
                    String jsonFile1 = TFADbUtlHelper.getFirstGroup("JsonFile to generate (.*)", retVal);
                    File jsonFile2 = new File(jsonFile1);
                    if ( 
    						(jsonFile2 == null) || 
    						(jsonFile2.exists() == false) || 
    						(jsonFile2.isDirectory() == true)
    				   ) 
    				{
    					jsonFile1 = "null";
    				}
                    
                    if ( jsonFile1 != null && !jsonFile1.equals("null") ) {
                        // An OSS URL that is set, non-empty and not the text "null" selects
                        // upload. Otherwise the file goes to the telemetry adapter.
                        if ( Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null") ) {
    						TFACLogger.logger.info("TFADbUtlRunnerThread trying to upload jsonFile " + jsonFile1);
	    					String retValue = "" + Utilities.upload_to_OSS(jsonFile1);
	    					TFACLogger.logger.info("TFADbUtlRunnerThread Utilities.upload_to_OSS() exit status : " + retValue);
		    	        	// Status -2 is handled as a proxy problem. The host's
		    	        	// TFATelemetryHealthData row in the in-memory "tfa_health" table gets
		    	        	// proxy_configured set to "0" and is written back. Nothing is written
		    	        	// if the row is missing or empty.
		    	        	if ( retValue.equals("-2") ) {
                        		
                        		HashMap<String, String> healthRecord = new HashMap<String, String>();
        						String rowName = Global.myhostname + "TFATelemetryHealthData";
                        		healthRecord = TelemetryHandler.getInMem("tfa_health", rowName); 
                            	if (healthRecord != null && healthRecord.size() > 0) {
    								TFACLogger.logger.debug("TFADbUtlRunnerThread health record = " + healthRecord.entrySet());
	                                healthRecord.put("proxy_configured", "0");
			                        TFACLogger.logger.warn("TFADbUtlRunnerThread raising a PROXY_CONFIGURED alert while trying to upload file " + jsonFile1);
			                        TFACLogger.logger.debug("TFADbUtlRunnerThread health record after = " + healthRecord.entrySet());
			                        TelemetryHandler.upsertInMem("tfa_health", rowName, healthRecord);
			                    }
		                	}
        				} else {
                            // The adapter is called only when send_dynamic_event.sh exists under
                            // <AHF home>/common/telemetry_adapter/oracle.
                            String send_dynamic_event_script = Properties.getAHFHome() + File.separator + "common" + File.separator + "telemetry_adapter" + File.separator + "oracle" + File.separator + "send_dynamic_event.sh";
                            File a_script_file = new File(send_dynamic_event_script);
                            if (a_script_file.exists()) {
                                Utilities.send_to_telemetry_adapter(jsonFile1);
                            }
                        }
                    }
                }
            } else if (profMemberCmdLanguage.equalsIgnoreCase("java")) {
                String classInstanceName = "";
                // Non-manual java members: the factory maps id and mapping to a class name. A null
                // result runs nothing, and the pass falls through to the normal release at the
                // end.
                handler = TFAHandlerFactory.getHandler(profMemberCommandId, profMemberCmdMapping);
                if (handler != null) {
                    try {
                        Class handlerClass = Class.forName(handler);

                        try {
                            // execute(String) is invoked with a null receiver and the id as its
                            // argument. If execute is an instance method, Method.invoke throws
                            // NullPointerException, which the first catch handles.
                            Method meth = handlerClass.getDeclaredMethod("execute", new Class[] { String.class });
                            meth.invoke(null, profMemberCommandId);
                        } catch (NullPointerException e) {
                            TFACLogger.isalogger.error("TFADbUtlRunnerThread NullPointerException, handler " + profMemberCommandId + 
                                    " does not implements the execute() method.", e);
                            releaseThread();
                            continue;
                        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException |
                                InvocationTargetException e) {
                            TFACLogger.isalogger.error("TFADbUtlRunnerThread " + e.getMessage() + 
                                    " exception during execution of execute() method in handler " + profMemberCommandId, e);
                            releaseThread();
                            continue;
                        }
                    } catch (ClassNotFoundException | IllegalAccessException e) {
                        TFACLogger.isalogger.error("TFADbUtlRunnerThread " + e.getMessage() + 
                                " exception during execution of execute() method in handler " + profMemberCommandId);
                        releaseThread();
                        continue;
                    } catch (Exception e) {
                        TFACLogger.isalogger.error("Exception in TFADbUtlRunnerThread : " + e.getMessage(), e);
                        releaseThread();
                        continue;
                    }
                }
            } else {
                // send the tfactl command to local exec
                try {
                    // Default path: the command is exec'd with a 60-second limit and its output is
                    // scanned for a generated JSON path.
                    retVal = ExecUtil.execCommand(this.tfactlCommand, 60, TimeUnit.SECONDS);
                    TFACLogger.isalogger.debug("TFADbUtlRunnerThread callable retVal( " + profMemberCommandId + ") : " + retVal);
                    String jsonFile1 = TFADbUtlHelper.getFirstGroup("JsonFile to generate (.*)", retVal);
                    // A path of "none" means no JSON file. Any other path counts as valid only if
                    // the file exists and can be read.
                    if (jsonFile1.equalsIgnoreCase("none")) {
                        isJsonValid = false;
                    } else {
                        try {
                            jsonFile = new File(jsonFile1);
                            isJsonValid = (jsonFile.exists() && jsonFile.canRead());
                        } catch (Exception e) {
                            isJsonValid = false;
                        }
                    }
                    if (isJsonValid) {
                        // Members with indexunique "true" are indexed with "timestamp" as the
                        // unique key. All other members use the plain indexJSON call.
                        if (profMemberCmdIndexUnique.equalsIgnoreCase("true")) {
                            List<String> uniqueKeys = new ArrayList<String>();
                            uniqueKeys.add("timestamp");
                            if (TFADbUtlIndexer.indexJSON(jsonFile1, true, uniqueKeys, true)) {
                                TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile uniquely indexed.");
                            } else {
                                TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile not uniquely indexed.");
                            }
                        } else if (TFADbUtlIndexer.indexJSON(jsonFile1)) {
                            TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile indexed.");
                        } else {
                            TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile not indexed.");
                        }
                    } else {
                        TFACLogger.isalogger.debug("TFADbUtlRunnerThread JsonFile " + jsonFile1 + " is not a valid JSON file. Not indexed.");
                    }
                    
                    // A valid JSON file is deleted whether or not indexing succeeded, and a failed
                    // delete is ignored. A file that was not readable is left in place.
                    if (isJsonValid) {
                        // delete json files after indexing
                        try {
                            Files.deleteIfExists(jsonFile.toPath());
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                } catch (Exception e) {
                    // An exception anywhere in exec, parsing or indexing ends this assignment
                    // early. It still releases the thread so activeThreads stays balanced.
                    TFACLogger.isalogger.error("Exception in TFADbUtlRunnerThread : " + e.getMessage(), e);
                    releaseThread();
                    continue;
                }
            }

            TFACLogger.isalogger.debug("TFADbUtlRunnerThread completed thread for " + profMemberCommandId + ".threadStatus=" + this.threadStatus);
            // Release the thread
            releaseThread();
        }
        
        // Reached only after the stop flag breaks the loop.
        TFACLogger.alertlogger.info("Thread Completed");
    }

    /**
     * Ends the current assignment: clears the profile fields, sets a 2-second idle wait and drops
     * the startRunner gate. The pool bookkeeping uses the class lock, the same monitor as the
     * static synchronized runHandler, so a thread cannot be added to freeList while runHandler is
     * taking one from it.
     */
    private synchronized void releaseThread() {
        this.threadStatus = "FREE";
        this.profMemberCommandId = "";
        this.profMemberCmdMode = "";
        this.profMemberCmdLanguage = "";
        this.profMemberCmdMapping = "";
        this.profMemberCmdIndexUnique = "";
        this.tfactlCommand = "";
        this.waitTime = 2;
        this.timeUnit = TimeUnit.SECONDS;
        this.startRunner = false;
        
        synchronized (TFADbUtlRunnerThread.class) {
            runningList.put(this, "halted");
            freeList.add(this);
        }
        // Each assignment counts once. runHandler raised activeThreads when it handed out this
        // thread, and this lowers it again.
        TFADbUtlRunnerThread.decreaseActiveThreads();
        TFACLogger.isalogger.debug("TFADbUtlRunnerThread activeThreads " + activeThreads + ", threadCound " + threadCount);
    }

    /**
     * Calls stopThread() on every thread in runningList, busy or idle. An exception during the
     * iteration is logged and ends the loop.
     */
    public static void stopAllThreads() {
        TFACLogger.alertlogger.info("Active Thread Count : " + activeThreads + " and Thread Count : " + threadCount);
        TFACLogger.alertlogger.info("Stopping TFADbUtlRunner Child Threads : " + runningList.size());
        
        try {
            if (!runningList.isEmpty()) {
                TFADbUtlRunnerThread t = null;
                for (Map.Entry<TFADbUtlRunnerThread, String> dbUtlRunnerThreadPair : runningList.entrySet()) {
                    if (null != dbUtlRunnerThreadPair.getKey()) {
                        TFACLogger.alertlogger.info("Stopping dbUtlRunnerThread with status "
                                + (String) dbUtlRunnerThreadPair.getValue());
                        // Signal the thread to stop and wake it if waiting
                        t = (TFADbUtlRunnerThread) dbUtlRunnerThreadPair.getKey();
                        // Sets the flag and wakes the thread's wait, so it exits without sleeping
                        // out the rest of its timeout.
                        t.stopThread();
                    }
                }
            }
        } catch (Exception e) {
            TFACLogger.alertlogger.error("Failed to stop TFADbUtlRunner Thread", e);
        }
    }

    /**
     * Locked on the class because volatile alone does not make the read-add-write atomic.
     */
    public static synchronized void increaseActiveThreads() {
        activeThreads = activeThreads + 1;
    }

    public static synchronized void decreaseActiveThreads() {
        activeThreads = activeThreads - 1;
    }

    /**
     * Launch a thread to run the given command as a cron task
     * 
     * @param tfactlCommand command for exec
     */
    public static synchronized void runCronHandler(String tfactlCommand) {
        // A cron run uses an empty id, zero wait and isCron true. The empty id means the thread
        // reads no profile fields.
        TFADbUtlRunnerThread.runHandler("", tfactlCommand, 0, TimeUnit.SECONDS, true);
    }

    /**
     * Launch the thread to run the command once at the start with output JSON parsed
     * 
     * @param profMemberCommandId - key in Global.dbUtlProfAllMembers
     * @param tfactlCommand command for exec, isCron will be set to false by default
     * @param waitTime time to wait before executing the tfactlCommand
     * @param timeUnit Time unit
     */
    public static synchronized void runHandler(String profMemberCommandId, String tfactlCommand, long waitTime, TimeUnit timeUnit) {
        // Non-cron shortcut. On the reuse path the wait time is applied; a newly constructed
        // thread starts with waitTime 0.
        TFADbUtlRunnerThread.runHandler(profMemberCommandId, tfactlCommand, waitTime, timeUnit, false);
    }

    /**
     * Launch the thread to run the command once at the start with output JSON parsed
     * 
     * @param profMemberCommandId - key in Global.dbUtlProfAllMembers
     * @param tfactlCommand command for exec
     * @param waitTime time to wait before executing the tfactlCommand
     * @param timeUnit Time unit
     * @param isCron true or false
     */
    public static synchronized void runHandler(String profMemberCommandId, String tfactlCommand, long waitTime, TimeUnit timeUnit, boolean isCron) {

        // Refuses to start anything when Global.dbUtlHandlerHash already marks this id as
        // "running". The run loop repeats this check before executing.
        if (Global.dbUtlHandlerHash.containsKey(profMemberCommandId) && Global.dbUtlHandlerHash.get(profMemberCommandId).equalsIgnoreCase("running")) {
            return;
        }
        
        // Pool rule: below poolSize, reuse the oldest idle thread or create a new one. At poolSize
        // or above, only queue the request.
        if (activeThreads < TFADbUtlRunnerThread.poolSize) {
            TFADbUtlRunnerThread tran = null;
            boolean freeListChecked = false;
            if (freeList.size() > 0) {
                freeListChecked = true;
                tran = freeList.get(0);
                freeList.remove(0);
            }
            // A reused thread is already running its loop. Rewriting its fields and setting
            // startRunner is enough; it picks the work up at its next wakeup.
            if (tran != null) {
                TFADbUtlRunnerThread.increaseActiveThreads();
                if (!isCron) {
                    tran.initTFADbUtlRunnerThread(profMemberCommandId, tfactlCommand, waitTime, timeUnit);
                    TFACLogger.isalogger.debug("TFADbUtlRunnerThread reusing thread for " + profMemberCommandId + ".threadStatus=" + tran.threadStatus);
                } else {
                    tran.initTFADbUtlRunnerThread(tfactlCommand);
                    TFACLogger.isalogger.debug("TFADbUtlRunnerThread reusing thread for cron task " + tfactlCommand + ". threadStatus=" + tran.threadStatus);
                }
            } else {
                // a null thread was taken from the free list:
                // remove the null entry from the running list and resync the thread count
                if (freeListChecked) {
                    // freeList held a null entry. remove(null) clears any null key from
                    // runningList, and threadCount is resynced to the number of recorded threads
                    // before a new one is created.
                    TFACLogger.isalogger.info("runHandler attempt to reuse a null thread. Before runningList purge, size: " + 
                            runningList.size() + " threadCount: " + TFADbUtlRunnerThread.threadCount);
                    runningList.remove(tran);
                    TFADbUtlRunnerThread.threadCount = runningList.size();
                    TFACLogger.isalogger.info("runHandler attempt to reuse a null thread. After runningList purge, runningList size: " + 
                        runningList.size() + " threadCount: " + TFADbUtlRunnerThread.threadCount + " activeThreads: " + activeThreads + 
                        " freeList size: " + freeList.size());
                }
                String info = "";
                TFADbUtlRunnerThread.threadCount = (TFADbUtlRunnerThread.threadCount + 1);
                TFADbUtlRunnerThread.increaseActiveThreads();
                if (!isCron) {
                    info = profMemberCommandId;
                    // A new thread is started before being recorded as "running". Both steps
                    // happen under the class lock, so a concurrent releaseThread from that thread
                    // cannot run between them.
                    tran = new TFADbUtlRunnerThread(profMemberCommandId, tfactlCommand);
                } else {
                    info = "for cron task " + tfactlCommand;
                    tran = new TFADbUtlRunnerThread(tfactlCommand);
                }
                tran.start();
                runningList.put(tran, "running");
                TFACLogger.isalogger.debug("TFADbUtlRunnerThread starting new thread for " + info + ". threadStatus=" + tran.threadStatus);
            }
        } else {
            // The request is stored as "id|command". For example, id "cstate" with an empty
            // command gives "cstate|".
            waitingList.add(profMemberCommandId + "|" + tfactlCommand);
            TFACLogger.isalogger.info("TFADbUtlRunnerThread pool exhausted. Queueing " + profMemberCommandId);
        }

        TFACLogger.isalogger.debug("TFADbUtlRunnerThread activeThreads " + TFADbUtlRunnerThread.activeThreads 
                + ", freeThreads: " + freeList.size() 
                + ", threadCound " + TFADbUtlRunnerThread.threadCount 
                + ", runningList: " + runningList.size());
    }

    /**
     * Launch the thread to run the command once at the start with output JSON parsed
     * 
     * @param profMemberCommandId - key in Global.dbUtlProfAllMembers
     */
    public static void runHandler(String profMemberCommandId) {
        // Uses an empty command and a 1-second wait. Java handlers need no command string.
        TFADbUtlRunnerThread.runHandler(profMemberCommandId, 1, TimeUnit.SECONDS);
    }

    /**
     * Launch the thread to run the command once at the start with output JSON parsed
     * 
     * @param profMemberCommandId - key in Global.dbUtlProfAllMembers
     * @param tfactlCommand command for exec
     */
    public static void runHandler(String profMemberCommandId, String tfactlCommand) {
        // Fixed 1-second wait on the reuse path; a newly created thread ignores it.
        TFADbUtlRunnerThread.runHandler(profMemberCommandId, tfactlCommand, 1, TimeUnit.SECONDS);
    }

    /**
     * Launch the thread to run the command once at the start with output JSON parsed
     * 
     * @param profMemberCommandId - key in Global.dbUtlProfAllMembers
     * @param waitTime time to wait before executing the tfactlCommand
     * @param timeUnit Time unit
     */
    public static void runHandler(String profMemberCommandId, long waitTime, TimeUnit timeUnit) {
        // The empty command is passed through unchanged. Members that exec a command would then
        // exec an empty string.
        TFADbUtlRunnerThread.runHandler(profMemberCommandId, "", waitTime, timeUnit);
    }

    /**
     * Synchronized because notifyAll() needs this object's monitor; without it the call throws
     * IllegalMonitorStateException. Stopping a thread assigned to "cstate" also stops Cstate's own
     * threads.
     */
    public synchronized void stopThread() {
        this.stopThread = true;

        // stop cstate threads
        if (this.profMemberCommandId.equals("cstate")) {
            Cstate.stopThread();
        }

        // force all the waiting to die
        this.notifyAll();
    }

    /**
     * No code in this class calls this; lastRun changes only through this setter.
     */
    public void setLastRun(Date d) {
        this.lastRun = d;
    }

    public Date getLastRun() {
        return this.lastRun;
    }
    
    // to be used if the class is been called independently from the command line
    public static void main(String[] args) {
        // Starts one runner outside the pool: it is not put in runningList and is not counted in
        // activeThreads or threadCount.
        TFADbUtlRunnerThread t = new TFADbUtlRunnerThread(null, null);
        t.start();
    }

}
