/*
 * Scans one log file on its own thread: it finds timestamped lines, matches them against the
 * search strings registered for the file's type, and turns matches into index records and, in
 * real-time mode, critical events that can start collections. run() picks a starting checkpoint,
 * then runRTScan() positions a RandomAccessFile by byte offset and loops line by line through
 * readNextLine(), which advances currPos and a line counter. The scan loop and the interrupt
 * methods share lastTimestamp, currPos and keepReading; the interrupt methods save these as the
 * restart point on the file entity and clear keepReading to end the loop. Helper methods check
 * database flood control through an external incident query, confirm cell evictions from a trace
 * file, test event dependencies against the index, and update the pluggable-database
 * configuration.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DiskLimitException;
import com.sleepycat.je.ThreadInterruptedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.rat.tfa.InstanceMonitor;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.managers.FloodControlManager;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.OracleVersionType;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Grepper;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.lucene.index.CorruptIndexException;

/**
 * One instance scans the single file held by its FileEntity; start() runs run() on the new thread,
 * and another thread may call interruptRTScan or interruptODScan to save the checkpoint and stop
 * the loop.
 */
public class DriverClassMT extends Thread {
    private FileEntity fileEntity;
    private MatchDates dateMatcher;
    /**
     * Scan mode given to the constructor; the code compares it with "RT", which tails the file and
     * waits at end of file, and with "OD", which stops at end of file.
     */
    private String RTFlag;

    // My local Copy.
    private Map<String, SearchString> mySearchStrings;
    /**
     * Built in run() only for RT mode when internal search strings are enabled, so it stays null
     * for other scans; runRTScan checks for null and emptiness before using it.
     */
    private Vector<InternalSearchString> internalSearchStrings;
    /**
     * Timestamp of the most recent dated line, or the starting checkpoint before any line is read.
     * Matched events are dated with it, and it is saved as the restart point.
     */
    private Instant lastTimestamp;
    /**
     * Condition of the read loop in runRTScan. It is cleared at end of file in OD mode, after an
     * instance shutdown, on thread interruption, and by both interrupt methods, which may run on
     * another thread.
     */
    private boolean keepReading = true;
    private String printfac = "SCAN";
    /**
     * File type with CR and LF removed; it selects the search strings in createPrivateCopy and is
     * compared case-insensitively with each internal search string's file.
     */
    private String type = null;
    /**
     * Comma-separated cell address list taken from cell-eviction or unhealthy-disk lines. It is
     * kept across lines, and addCriticalEvent attaches it to every event it creates while the
     * value is non-null.
     */
    private String cellIps = null;

    /**
     * Local-time formatter for write_meta_to_file; a SimpleDateFormat shared by all instances of
     * this class.
     */
    private final static DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Byte position just after the last line read. readNextLine updates it, and so do the seeks in
     * runRTScan; it is saved as the file entity's offset so a later scan can resume there.
     */
    private long currPos = 0;

    /**
     * Number of lines read since the last periodic checkpoint; readNextLine increments it, and
     * runRTScan saves the restart point and resets it once it reaches 200.
     */
    private int numLineOffset = 0;
    /**
     * Caps index hits: run() asks for at most 5 rows only to learn whether any search string
     * exists for the type, and runRTScan checks at most the first 5 candidates against the line.
     */
    private final static int MAX_HITS = 5;

    // DB intelligent flood control
    private String adrbase = null;
    private String adrhome = null;
    private String ohome = null;
    /**
     * Set true for "rdbms" or "asm" files on Linux, AIX or Solaris before the process lookup, so
     * flood control may be enabled while the three paths above stay null; databaseFloodControl
     * needs all four to be set.
     */
    private boolean checkDbFloodControl = false;

    /**
     * Order matters here: type must be assigned before createPrivateCopy, which filters by it, and
     * setADRVariables reads the file's component, name and scan instance. The date matcher used is
     * the shared MatchDates instance.
     */
    public DriverClassMT(FileEntity fileEntity, Vector<SearchString> searchStrings, MatchDates dateMatcher,
            String mode) {
        this.fileEntity = fileEntity;
        // CR and LF are stripped so that the equalsIgnoreCase comparisons with configured search
        // files match a type read with a trailing line break.
        type = fileEntity.getType().replaceAll("(\\r|\\n)", "");
        this.dateMatcher = MatchDates.getInstance();
        RTFlag = mode;
        setADRVariables();
        createPrivateCopy(searchStrings);
        // The heap dumper is installed for this thread object once the scan state above is ready.
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Chooses where analysis starts, records that start on the file entity, and hands the work to
     * runRTScan. Afterwards it saves lastTimestamp and currPos as the restart point, unless the
     * store ran out of disk.
     */
    @Override
    public void run() {
        // Stays true for a file that has never been analysed; runRTScan uses it to decide whether
        // a large file must skip lines older than the saved checkpoint.
        boolean checkpointNotSet = true;
        boolean rtscan = RTFlag.contentEquals("RT");
        String fName = fileEntity.getFileName();

        Map<String, String> searchParameters = new HashMap<String, String>();

        // Real-time tailing needs both the "RT" mode and the global rtscan flag; the log message
        // reports on-demand for every other case.
        if (rtscan && Global.kvBool.get("rtscan")) {
            TFACLogger.scanlogger.info("Running in Real Time Tail Mode for :" + fName);
        } else {
            TFACLogger.scanlogger.info("Running in On Demand Mode for :" + fName);
        }

        try {
            if (type == null) {
                TFACLogger.scanlogger.debug("File type not found for " + fName);
                // BogusException is used only to jump to its catch block for logging.
                // lastTimestamp is still null at this point, so the restart-point save after the
                // try does nothing.
                throw new BogusException("");
            }
            TFACLogger.scanlogger.debug("Scannig file " + fName + " of type " + type);

            // Spaces are removed from the type to match the filetype form that runRTScan queries
            // with.
            searchParameters.put("filetype", type.replace(" ", ""));
            // Only need to know whether any search strings exist for this type,
            // so limit the hits to 5
            IndexGlobals.ssSearcher.setMaxRows(MAX_HITS);
            // No search strings for this type means no line could match, so the file is not read
            // at all.
            if (IndexGlobals.ssSearcher.IMSearch(searchParameters, "id").size() == 0) {
                // If no search strings are present for this type then no need to scan the file
                TFACLogger.scanlogger.debug("Not scanning file " + fName + " as no search strings found for type " + type);
                throw new BogusException();
            }
            // Resuming: the saved analysis timestamp becomes the checkpoint, and runRTScan later
            // finds its position in the file from it.
            if (fileEntity.getAnalysisStarted()) {
                TFACLogger.scanlogger.info("Analysis already started for the file" + fName);
                lastTimestamp = fileEntity.getAnalysisTimestamp().toInstant();
                TFACLogger.scanlogger.info("Previous check point - : " + lastTimestamp);
                checkpointNotSet = false;
            } else {
                TFACLogger.scanlogger.info("Scanning file " + fName + " for the first time");
                if (fileEntity.getFirstTime() != null) {
                    // First scan: start at the file's first recorded timestamp, clamped to 168
                    // hours back. For example, a file whose first entry is ten days old starts
                    // seven days ago, while one from two days ago starts at its first entry.
                    lastTimestamp = fileEntity.getFirstTime().toInstant();
                    Calendar defaultCheckpoint = Calendar.getInstance();
                    // For the first time analysis start there is no use in looking
                    // beyond 7 days in the past
                    defaultCheckpoint.add(Calendar.HOUR, -168);
                    if (lastTimestamp.isBefore(defaultCheckpoint.getTime().toInstant()))
                        lastTimestamp = defaultCheckpoint.getTime().toInstant();
                    TFACLogger.scanlogger.info("Starting check point - : " + lastTimestamp);
                    fileEntity.setAnalysisTimestamp(Date.from(lastTimestamp));
                    fileEntity.setAnalysisStarted();
                } else {
                    // With no first timestamp known yet, the checkpoint is now, so older content
                    // is passed over when runRTScan searches for this date.
                    lastTimestamp = Calendar.getInstance().toInstant();
                    fileEntity.setAnalysisTimestamp(Date.from(lastTimestamp));
                    fileEntity.setAnalysisStarted();
                }
            }

            // The internal-script cache is filled only on this path; the on-demand branch below
            // leaves internalSearchStrings null, so scripts run only in real-time scans.
            if (rtscan && Global.kvBool.get("rtscan")) {
                boolean isScriptPreset = true;

                if (Global.isInternalSearchString()) {
                    internalSearchStrings = new Vector<InternalSearchString>();

                    /* Creating local cache for iSearch */
                    for (InternalSearchString internalSearchString : AllSearchStrings.getInstance().getInternalSearchStrings()) {
                        if (internalSearchString.getSearchFile() != null
                                && internalSearchString.getSearchFile().equalsIgnoreCase(type)) {
                            TFACLogger.scanlogger.debug("type " + type
                                    + " searchString.getSearchFile() " + internalSearchString.getSearchFile());
                            internalSearchStrings.add(internalSearchString);
                        }
                    }
                }

                runRTScan(isScriptPreset, checkpointNotSet);
            } else if (Global.kvBool.get("rtscan")) {
                runRTScan(true, checkpointNotSet);
            }

        } catch (DiskLimitException de) {
            TFACLogger.logger.error("DriverClassMT : DiskLimitException - Full disk, exiting thread ...");
            return;
        } catch (BogusException ex) {
            TFACLogger.scanlogger.error("File Type is Null or No Search strings specified for file type", ex);
        } catch (ThreadInterruptedException ex) {
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Exception in Driver class thread", e);
        }

        // Reached after a normal end and after the caught exceptions other than the disk limit; it
        // persists the last timestamp and byte offset so the next scan can resume.
        if (Global.getSaveRestartPoint() && lastTimestamp != null && fileEntity != null) {
            TFACLogger.scanlogger.debug("Saving the restart point for this file : " + lastTimestamp);
            fileEntity.setAnalysisStarted();
            fileEntity.setAnalysisTimestamp(Date.from(lastTimestamp));
            fileEntity.setOffset(currPos);
            fileEntity.store(new FileEntityDA());
        }

        TFACLogger.scanlogger.info("DriverMT: Completed : " + Utilities.getDateTime());
    }

    /**
     * Saves the restart point and then clears keepReading so the read loop stops at its next
     * check. readNextLine also calls it when the file shrinks. An interruption during the save
     * still clears the flag.
     */
    public void interruptRTScan() {
        try {
            if (saveRestartPoint())
                TFACLogger.scanlogger.info("interruptRTScan, Saving the restart point: " + lastTimestamp
                        + " for file: " + fileEntity.getFileName());
        } catch (ThreadInterruptedException t) {
            keepReading = false;
            return;
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                TFACLogger.scanlogger.error("DriverClassMT : Exception while interrupting RT Scan: " + ex.getMessage());
            }
        }
        keepReading = false;
    }

    /**
     * Same steps as interruptRTScan, kept as a separate entry point for on-demand scans.
     */
    public void interruptODScan() {
        try {
            if (saveRestartPoint())
                TFACLogger.scanlogger.info("interruptODScan, Saving the restart point: " + lastTimestamp
                        + " for file: " + fileEntity.getFileName());
        } catch (ThreadInterruptedException t) {
            keepReading = false;
            return;
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                TFACLogger.scanlogger.error("DriverClassMT : Exception while interrupting RT Scan: " + ex.getMessage());
            }
        }
        keepReading = false;
    }

    /**
     * Persists lastTimestamp and currPos only when restart points are enabled and a timestamp
     * exists; returns true only when something was stored, which the callers use to decide whether
     * to log.
     */
    private boolean saveRestartPoint() {
        if (Global.getSaveRestartPoint() && lastTimestamp != null && fileEntity != null) {
            fileEntity.setAnalysisStarted();
            fileEntity.setAnalysisTimestamp(Date.from(lastTimestamp));
            fileEntity.setOffset(currPos);
            fileEntity.store(new FileEntityDA());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The scan itself: choose a start offset, then read lines until keepReading or the global
     * rtscan flag turns false. Each non-blank line is dated, checked for shutdown, version and
     * trace-file markers, matched against the index and the private search strings, and on a match
     * may raise a critical event, update pluggable-database state, and index event or parameter
     * records. Every 200 lines read, the checkpoint is saved.
     */
    private void runRTScan(boolean isScriptPresent, boolean checkpointNotSet) {
        String currLine,
                str = null,
                previousLine = null;
        String fName = fileEntity.getFileName();
        String fileType = fileEntity.getType().replace(" ", "");
        // Characters read since the last dated line. A dated line resets it to 0, and it is saved
        // with the checkpoint so a restart at the same timestamp can jump past lines already
        // handled.
        int offsetFromTimeStamp = 0;
        // Date format learned from the first dated line and reused for cheaper parsing; it is
        // reset to null when a version banner changes the stored version, so the format is found
        // again.
        DateFormatType dft = null;
        DateSearchResult dateSrchResult = null;
        // Index timestamps are 17-digit UTC strings: year, month, day, hour, minute, second, then
        // three millisecond digits.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")
                .withZone(ZoneId.of("UTC"));
        String hostname = Properties.getHostName();
        Instant skipLineDate = null;
        // Set to 1 after a critical event so that the next indexed event record is logged at info
        // level; it is then reset to 0.
        int critEventAdded = 0;

        String alertinstance = "";
        String segDir = Properties.outputDir + File.separator + "index";

        boolean skipScan = false;
        boolean dateFound = true;
        // On-demand scans end at end of file instead of polling for new lines.
        boolean onDemand = RTFlag.contentEquals("OD");

        // Set when a shutdown or termination line is seen; at end of file it ends a real-time
        // scan, and any later line clears it because the instance is writing again.
        boolean instanceShutdown = false;
        String fileCollectionTraceFile = null;

        TFACLogger.scanlogger.info("Scanning started for - " + fName + ", In Mode : " + RTFlag);

        BufferedWriter bw = null;
        RandomAccessFile scanFile = null;
        try {
            scanFile = new RandomAccessFile(new File(fName), "r");
            long fileSize = new File(fName).length(); // Bytes
            long fileSizeMB = fileSize / (1024 * 1024);
            TFACLogger.scanlogger.debug("File size in MB " + fileSizeMB);
            // Large file: start 1,000,000 bytes before the end, so a 5,000,000-byte file is read
            // from byte 4,000,000. dateFound becomes false so the possibly partial first line and
            // other undated lines are skipped until a dated line appears.
            if (fileSizeMB > Global.getSkipScanThreshold()) {
                try {
                    dateFound = false;
                    long skipContent = fileSize - 1000000;
                    TFACLogger.scanlogger.debug("Scan file from : " + skipContent);
                    scanFile.seek(skipContent);
                    currPos = skipContent;

                    // If an earlier scan left a checkpoint, lines dated before it are skipped once
                    // dating starts (skipScan).
                    if (!checkpointNotSet) {
                        skipLineDate = fileEntity.getAnalysisTimestamp().toInstant();
                        TFACLogger.scanlogger.debug("Start scan from : " + skipLineDate);
                        skipScan = true;
                    }

                } catch (Exception e) {
                    TFACLogger.scanlogger.error("Exception while skipping content1");
                    e.printStackTrace();
                }
            } else {
                try {
                    // Small file: binary-search the file for the saved timestamp to get a byte
                    // position.
                    skipLineDate = fileEntity.getAnalysisTimestamp().toInstant();
                    RandomFileReader rfr = new RandomFileReader(fileEntity);
                    long skipContent = 0L;
                    if (skipLineDate != null) {
                        skipContent = rfr.binarySearch(Date.from(skipLineDate));
                    } else {
                        skipContent = -1L;
                        TFACLogger.logger.info(
                                "AnalysisTimestamp() is not set yet, No date to search for, file: " + fileEntity.getFileName());
                    }
                    TFACLogger.scanlogger.debug("Date Found Start Position : " + skipContent);
                    // A negative result (date not found or no date given) starts at byte 0.
                    // Otherwise a saved offset beyond the found position and within the file wins.
                    // Failing that, the found position plus the saved characters-after-timestamp
                    // is used; for example, 4,096 plus 120 gives byte 4,216.
                    if (skipContent < 0) {
                        skipContent = 0;
                    } else if ((fileEntity.getOffset() > skipContent) && (fileEntity.getOffset() <= fileSize)) {
                        TFACLogger.scanlogger.debug("Offset is : " + fileEntity.getOffset());
                        skipContent = fileEntity.getOffset();
                    } else {
                        TFACLogger.scanlogger.debug("Offset from last time stampt is : " + fileEntity.getOffsetFromTimeStamp());
                        skipContent = skipContent + fileEntity.getOffsetFromTimeStamp();
                        offsetFromTimeStamp = fileEntity.getOffsetFromTimeStamp();
                    }

                    scanFile.seek(skipContent);
                    currPos = skipContent;

                } catch (Exception e) {
                    TFACLogger.scanlogger.error("Exception while skipping content2");
                    e.printStackTrace();
                }
            }

            // The global rtscan flag is re-read on every line, so turning it off stops every
            // running scan after its current line.
            while (keepReading && Global.kvBool.get("rtscan")) {
                currLine = readNextLine(scanFile);

                // readNextLine returns null at end of file, on truncation and on read errors. OD
                // scans stop, RT scans stop after a shutdown was seen, and otherwise the thread
                // polls once a second for new data.
                if (currLine == null) {
                    // End of File
                    if (onDemand) {
                        keepReading = false;
                        TFACLogger.scanlogger.error("Reached End of File for OD Scan, file: " + fName);
                        continue;
                    } else if (instanceShutdown) {
                        // Stop the current scan
                        TFACLogger.scanlogger.info("Stop reading as instance has been shutdown");
                        keepReading = false;
                        continue;
                    } else {
                        try {
                            Thread.sleep(1000);
                            continue;
                        } catch (InterruptedException e) {
                            TFACLogger.scanlogger.debug("Thread Interrupted will break from Read loop and complete");
                            keepReading = false;
                            continue;
                        }
                    }
                } else if (instanceShutdown) {
                    // Instance started
                    instanceShutdown = false;
                }

                TFACLogger.scanlogger.debug("String from Logfile : " + currLine);
                // Counted before trimming, in characters of the line as returned without its
                // terminator.
                offsetFromTimeStamp = offsetFromTimeStamp + currLine.length();
                str = currLine.trim();

                // Blank lines skip all further handling, including the periodic checkpoint and
                // previousLine.
                if (str.length() == 0) {
                    // Empty string
                    continue;
                }

                TFACLogger.scanlogger.debug("Offset from timestamp : " + offsetFromTimeStamp);

                /* Adding Oracle Version */
                if (str.toLowerCase().matches(".*oracle database.*release.*")) {
                    TFACLogger.scanlogger.info("Line Contains Release Version:" + str);
                    OracleVersionType ext_oracle_ver = new OracleVersionType(str, true);
                    alertinstance = fileEntity.getInstance();
                    String fileEntityOracleVersion = fileEntity.getOracleVersion();
                    TFACLogger.scanlogger.info("FileEntity Oracle Version:" + fileEntityOracleVersion + ", Oracle Ver from str:"
                            + ext_oracle_ver.toString());
                    if (fileEntityOracleVersion == null && ext_oracle_ver.toString() != null) {
                        fileEntity.setOracleVersion(ext_oracle_ver.toString());
                        dft = null;
                        fileEntity.setDatePattern(null);
                        fileEntity.store();
                        TFACLogger.scanlogger.info("DriverClassMT oracleversion, reset date pattern orclver01.");
                    } else if (fileEntityOracleVersion != null) {
                        // Compare major and maintenance
                        OracleVersionType fileEntityOracleVersionO = new OracleVersionType(fileEntityOracleVersion, false);
                        if (fileEntityOracleVersionO.getMajorRelNum() <= 12 &&
                                fileEntityOracleVersionO.getMaintenanceRelNum() < 2 &&
                                ((ext_oracle_ver.getMajorRelNum() == 12 && ext_oracle_ver.getMaintenanceRelNum() >= 2) ||
                                        ext_oracle_ver.getMajorRelNum() > 12)) {
                            // If 11g, get version information again
                            // If oracle version in fileEntity is 12g and the oracle version from the log is still 12g, don't need
                            // to update.
                            fileEntity.setOracleVersion(ext_oracle_ver.toString());
                            dft = null;
                            fileEntity.setDatePattern(null);
                            fileEntity.store();
                            TFACLogger.scanlogger.info("DriverClassMT oracleversion, reset date pattern orclver02.");
                        } else if (fileEntityOracleVersionO.getMajorRelNum() != ext_oracle_ver.getMajorRelNum() ||
                                fileEntityOracleVersionO.getMaintenanceRelNum() != ext_oracle_ver.getMaintenanceRelNum()) {
                            fileEntity.setOracleVersion(ext_oracle_ver.toString());
                            fileEntity.store();
                            TFACLogger.scanlogger.info("DriverClassMT oracleversion updated.");
                        }
                        TFACLogger.scanlogger.info("DriverClassMT oracleversion from fileEntity = "
                                + "" + fileEntityOracleVersionO.getMajorRelNum()
                                + "." + fileEntityOracleVersionO.getMaintenanceRelNum()
                                + "." + fileEntityOracleVersionO.getFusionMwRelNum()
                                + "." + fileEntityOracleVersionO.getCompRelNum()
                                + "." + fileEntityOracleVersionO.getPlatRelNum());
                    }
                    TFACLogger.scanlogger.info("DriverClassMT oracleversion fileEntityOracleVersion : " + fileEntityOracleVersion
                            + ", fileEntityInstance : " + alertinstance);
                    TFACLogger.scanlogger.info("DriverClassMT oracleversion from alert log = "
                            + "" + ext_oracle_ver.getMajorRelNum()
                            + "." + ext_oracle_ver.getMaintenanceRelNum()
                            + "." + ext_oracle_ver.getFusionMwRelNum()
                            + "." + ext_oracle_ver.getCompRelNum()
                            + "." + ext_oracle_ver.getPlatRelNum());
                    TFACLogger.scanlogger.info("DriverClassMT oracleversion, database : " + fileEntity.getDatabase() + ", instance : "
                            + fileEntity.getInstance() + ", component : " + fileEntity.getComponent() + ", category : "
                            + fileEntity.getCategory() + ", type : " + fileEntity.getType() + ", oracleverion: "
                            + fileEntity.getOracleVersion());
                }

                if (!keepReading) {
                    break;
                }

                // With a known format the line is parsed with it directly; otherwise the full
                // search also returns the format, which is kept in dft for later lines.
                if (dft != null) {
                    // Here we can trust the record so we already know what dateformattype im getting
                    // So do a reuse search
                    dateSrchResult = dateMatcher.searchReuseFormat(str, dft);
                    TFACLogger.scanlogger.debug("DriverClassMT called dateMatcher.searchReuseFormat(str, dft)");
                } else {// Computationally expensive search that also finds the date pattern
                    dateSrchResult = dateMatcher.searchForDate(str, fileEntity);
                    TFACLogger.scanlogger.debug("DriverClassMT called dateMatcher.searchForDate(str, fileEntity)");
                    if (dateSrchResult != null)
                        dft = dateSrchResult.getDft();// Save it for future use
                }
                // Get the date from the search result
                Instant entryDate = null;
                if (dateSrchResult != null) {
                    entryDate = dateSrchResult.getInstant();
                    // The current line's length was already added above, so after this reset the
                    // counter measures only the lines that follow the dated line.
                    offsetFromTimeStamp = 0;
                }

                // dateFound is false only after the large-file seek; lines are ignored until the
                // first dated one, which guarantees the scan starts on a whole record.
                if (!dateFound) {
                    if (entryDate != null) {
                        // Continue
                        dateFound = true;
                    } else {
                        continue;
                    }
                }

                if (entryDate != null) {
                    lastTimestamp = entryDate;
                }
                // Skips lines dated before the checkpoint. On reaching a line with exactly the
                // checkpoint time, it seeks forward by the saved characters-after-timestamp so
                // lines already handled under that timestamp are not processed again.
                if (skipScan) {
                    TFACLogger.scanlogger.debug("Current date & skip date - " + lastTimestamp + " & " + skipLineDate);
                    if (skipLineDate.isAfter(lastTimestamp)) {

                        continue;
                    } else {
                        skipScan = false;
                        if (skipLineDate.equals(lastTimestamp)) {
                            currPos = currPos + fileEntity.getOffsetFromTimeStamp();
                            offsetFromTimeStamp = fileEntity.getOffsetFromTimeStamp();
                            scanFile.seek(currPos);
                        }
                    }
                }

                /* Instance Shutdown Check */
                if (str.contains("Instance shutdown complete") || str.contains("Instance terminated by")
                        || str.contains("CRS-5822")) {
                    TFACLogger.scanlogger.info("Instance termination/shutdown event received for the instance " + fileEntity.getInstance());
                    if (fileEntity.getComponent().equalsIgnoreCase("rdbms")) {
                        TFACLogger.scanlogger.debug("Db instance is :" + fileEntity.getInstance());
                        clearCHAEvents(fileEntity.getInstance());
                    }
                    instanceShutdown = true;
                }

                boolean scanText = false;

                if (entryDate != null) {
                    TFACLogger.scanlogger.debug("Date Found : " + entryDate.toString() + fName);
                    fileCollectionTraceFile = null;
                    // Start searching
                    // We need to perform the searches only if we have a valid timestamp
                    // So want to make sure that the time stamp we fish out is a valid timestamp.
                    // We do that by checking the lefts in the regex split of the search String
                    scanText = checkForValidString(str, dft);
                    // The first dated line ever seen becomes the file's first timestamp, which
                    // later scans use as their starting checkpoint.
                    if (fileEntity.getFirstTime() == null) {
                        fileEntity.setFirstTimestamp(Date.from(entryDate));
                        fileEntity.store();// Save it for the first time
                    }

                    if (TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ() != 0) {
                        // Do nothing for now
                    }
                } else {
                    TFACLogger.scanlogger.debug("No Date Found in String : " + str);
                }

                // The trace file named after "Errors in file" is kept until the next dated line or
                // until it is attached to an indexed event record. For example, "Errors in file
                // /x/y.trc (incident=5):" yields "/x/y.trc".
                if (str.startsWith("Errors in file")) {
                    Matcher m = Pattern.compile("^Errors in file (.*?)\\s+.*").matcher(str);
                    if (m.find()) {
                        fileCollectionTraceFile = m.group(1);
                        TFACLogger.scanlogger.debug("TraceFile : " + fileCollectionTraceFile);
                    }
                }

                if (!keepReading) {
                    break;
                }

                // Undated lines are matched too, since they may continue a dated record; dated
                // lines need text beyond the date.
                if (isScriptPresent && (entryDate == null || scanText)) {
                    if (Global.isInternalSearchString() && internalSearchStrings != null && internalSearchStrings.size() > 0) {
                        for (InternalSearchString internalSearchString : internalSearchStrings) {
                            if (internalSearchString.ismatch(str)) {
                                // Run Script
                                TFACLogger.scanlogger.debug("Match found " + str + " in file:" + fileEntity.getFileName());
                                // Scripts are looked up as dot-prefixed file names under
                                // internal/scripts in the home directory; a missing script skips
                                // the execution, the logging and the checkpoint update for that
                                // match.
                                String scriptName = Properties.getTFAHome() +
                                        File.separator + "internal" +
                                        File.separator + "scripts" +
                                        File.separator + "." + internalSearchString.getScript();
                                if (new File(scriptName).exists()) {
                                    TFACLogger.scanlogger.debug("Executing script " + scriptName);
                                    try {
                                        ExecUtil.execute(scriptName);
                                    } catch (TFAValidationException ex) {
                                        Output.print("Exception in running script  path" + scriptName + " " + ex.getMessage());
                                    }

                                    String log = Properties.getTFAHome() +
                                            File.separator + "internal" +
                                            File.separator + "scripts" +
                                            File.separator + "searchStrings_internal.log";
                                    File logf = new File(log);
                                    if (!logf.exists()) {
                                        logf.createNewFile();
                                    }
                                    long logSize = logf.length();
                                    // 10,485,760 bytes is 10 × 1024 × 1024; beyond that size the
                                    // log is truncated and restarted instead of appended to.
                                    long maxSize = 10485760;
                                    if (logSize > maxSize) {
                                        // Delete old files
                                        bw = new BufferedWriter(new FileWriter(log, false));
                                    } else {
                                        // append at the end of the existing old file
                                        bw = new BufferedWriter(new FileWriter(log, true));
                                    }
                                    bw.write(Properties.getLogTime() + "  Search String : "
                                            + internalSearchString.getSearchString() + " found"
                                            + " in file : " + fileEntity.getFileName()
                                            + " at line : " + lastTimestamp + str
                                            + ". Script executed : " + internalSearchString.getScript());
                                    bw.newLine();
                                    bw.close();
                                    bw = null;

                                    TFACLogger.scanlogger.info("Search String : " + internalSearchString.getSearchString()
                                            + " found"
                                            + " in file : " + fileEntity.getFileName()
                                            + " at line : " + lastTimestamp + str
                                            + ". Script executed : " + internalSearchString.getScript());

                                    // Records the match time as the analysis timestamp, so a
                                    // restart does not re-run the script for earlier lines.
                                    fileEntity.setAnalysisTimestamp(Date.from(lastTimestamp));
                                    fileEntity.store();
                                }
                            }
                        }
                    }

                    // Search params filetype plus the standardised line
                    Map<String, String> searchParams = new HashMap<String, String>();
                    searchParams.put("filetype", fileType);
                    // The index query uses the filetype plus the standardised line; the hits are
                    // only candidates, and each is confirmed below with the private search
                    // string's own matcher.
                    searchParams.put("pattern", standardise_log_string(str));
                    // Search will return two fields of interest namely pattern and id
                    ArrayList<HashMap<String, String>> id_list = IndexGlobals.ssSearcher.IMSearch(searchParams, Arrays.asList("id", "upper_pattern"));
                    String eventId = null;
                    String eventPattern = null;
                    boolean eventFound = false;
                    if (id_list.size() > 0) {
                        TFACLogger.scanlogger.debug("Event List : " + id_list.toString());
                    } else {
                        // No candidate in the index means this line holds no event, so processing
                        // moves to the next line.
                        continue;
                    }

                    // The first candidate whose search string matches the line wins; when none
                    // match, eventId and eventPattern are left at the last candidate tried and the
                    // line is dropped below.
                    for (int i1 = 0; i1 < id_list.size() && i1 < MAX_HITS; i1++) {
                        // Iterate through the result set looking for a match
                        HashMap<String, String> nextResult = id_list.get(i1);
                        eventId = nextResult.get("id");
                        eventPattern = nextResult.get("upper_pattern");

                        eventFound = mySearchStrings.get(eventId).ismatchString(str);
                        if (eventFound) {
                            break;
                        }
                    }
                    TFACLogger.scanlogger.debug("Results found in the index with id, str : " + eventId + "," + str);
                    TFACLogger.scanlogger.debug("Pattern : " + eventPattern);
                    TFACLogger.scanlogger.debug("Pattern Matched for str " + str + " - " + eventFound);

                    if (!eventFound) {
                        continue;
                    }

                    Boolean floodControlled = null;
                    // The stored upper-case pattern identifies pluggable-database create and drop
                    // lines. The name is the first non-space token after the phrase in the
                    // upper-cased line, so "Completed: create pluggable database sales ..." gives
                    // "SALES".
                    if (eventPattern != null && eventPattern.toUpperCase().contains("COMPLETED:#CREATE PLUGGABLE DATABASE")) {
                        TFACLogger.scanlogger.info("COMPLETED: CREATE PLUGGABLE DATABASE Detected in file " + fName
                                + "database : " + fileEntity.getDatabase());
                        Matcher pdbMatcher = Pattern.compile("COMPLETED: CREATE PLUGGABLE DATABASE\\s+([^\\s]+)\\s*.*")
                                .matcher(str.toUpperCase());
                        if (pdbMatcher.find()) {
                            String createdPdb = pdbMatcher.group(1);
                            updateDatabaseConfigFile("add", fileEntity.getDatabase(), createdPdb);
                        }
                    } else if (eventPattern != null && eventPattern.toUpperCase().contains("COMPLETED:#DROP PLUGGABLE DATABASE")) {
                        Matcher pdbMatcher = Pattern.compile("COMPLETED: DROP PLUGGABLE DATABASE\\s+([^\\s]+)\\s*.*")
                                .matcher(str.toUpperCase());
                        if (pdbMatcher.find()) {
                            String droppedPdb = pdbMatcher.group(1);
                            TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE " + droppedPdb
                                    + " DETECTED. eventPattern : " + eventPattern + ", str : " + str);
                            updateDatabaseConfigFile("remove", fileEntity.getDatabase(), droppedPdb);
                            // The telemetry record for the dropped name supplies the container
                            // name and the lowercased name used to find its services. Any failure,
                            // such as an empty result, falls back to the sentinel values, which
                            // then match no service.
                            HashMap pdbRecords = TelemetryHandler.getByPartialKeyInMem("pdb", droppedPdb);
                            String dbUniqueName;
                            String plugDbName;
                            try {
                                HashMap firstPdb = (HashMap) pdbRecords.get(pdbRecords.keySet().toArray()[0]);
                                String containerName = (String) firstPdb.get("container_name");
                                String name = (String) firstPdb.get("name");
                                dbUniqueName = containerName == null ? "invalidDbUniqueName" : containerName;
                                plugDbName = name == null ? "invalidPdbName" : name.toLowerCase();
                            } catch (Exception e) {
                                dbUniqueName = "invalidDbUniqueName";
                                plugDbName = "invalidPdbName";
                            }
                            TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE " + droppedPdb
                                    + " DETECTED. dbUniqueName : " + dbUniqueName + ", plugDbName : " + plugDbName);
                            HashMap serviceRecords = TelemetryHandler.getByPartialKeyInMem("ora.service.type", dbUniqueName);
                            if (serviceRecords.size() > 0) {
                                List<String> servicesToDelete = new ArrayList<String>();
                                for (String serviceKey : (Set<String>) serviceRecords.keySet()) {
                                    String servicePdb = (String) ((HashMap) serviceRecords.get(serviceKey))
                                            .get("pluggable_database");
                                    // A service with no pluggable_database is compared as an empty
                                    // string, so it is kept.
                                    if ((servicePdb != null ? servicePdb : "").equalsIgnoreCase(plugDbName)) {
                                        servicesToDelete.add(serviceKey);
                                    }
                                }
                                TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE " + droppedPdb
                                        + " DETECTED. Services to be deleted : " + Arrays.toString(servicesToDelete.toArray()));
                                // Each matching service key is removed from both the
                                // "ora.service.type" and the "crs_resource" in-memory tables; then
                                // tablespace, pdb and pdb_backup records are removed by partial
                                // key.
                                for (String serviceKey : servicesToDelete) {
                                    if (TelemetryHandler.deleteInMem("ora.service.type", serviceKey)) {
                                        TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted key for ora.service.type.key : "
                                                + serviceKey);
                                    }
                                    if (TelemetryHandler.deleteInMem("crs_resource", serviceKey)) {
                                        TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted key for crs_resource.key : "
                                                + serviceKey);
                                    }
                                }
                            }
                            if (TelemetryHandler.deleteByPartialKeyInMem("db_tablespace", droppedPdb)) {
                                TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted records by using  partial key from db_tablespace.Partial key : "
                                        + droppedPdb);
                            }
                            if (TelemetryHandler.deleteByPartialKeyInMem("pdb", droppedPdb)) {
                                TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted records by using  partial key from pdb.Partial key : "
                                        + droppedPdb);
                            }
                            if (TelemetryHandler.deleteByPartialKeyInMem("pdb_backup", droppedPdb)) {
                                TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE, successfully deleted records by using  partial key from pdb_backup.Partial key : "
                                        + droppedPdb);
                            }
                        } else {
                            TFACLogger.scanlogger.info("COMPLETED: DROP PLUGGABLE DATABASE pdbName NOT DETECTED. eventPattern : "
                                    + eventPattern + ", str : " + str);
                        }
                    } else if (eventPattern != null && eventPattern.toUpperCase().contains("COMPLETED:#DROP DATABASE")) {
                        TFACLogger.scanlogger.info("COMPLETED: DROP DATABASE. eventPattern : " + eventPattern + ", str : " + str);
                    }

                    SearchString searchStr = mySearchStrings.get(eventId);
                    boolean validExcuse = true;

                    // Strings disabled for ADE skip everything below, including indexing of the
                    // event.
                    if (searchStr.isDisableInADE())
                        continue;

                    // Cell eviction: the thread waits 10 seconds, presumably so the trace entries
                    // can be written, then validEviction checks them; an unconfirmed eviction
                    // drops the line. Group 1 of the search string's regex holds the addresses,
                    // and semicolons become commas, so "a;b;c" becomes "a,b,c".
                    if (str.contains("Exadata cell:") && str.contains("is no longer accessible")) {
                        TFACLogger.scanlogger.info("Checking for Valid Cell Eviction at date : " + Date.from(lastTimestamp));
                        Thread.sleep(10000);
                        validExcuse = validEviction(Date.from(lastTimestamp), 1, 0, 0);

                        if (!validExcuse) {
                            continue;
                        } else {
                            // Regex grep on given string to extract ips
                            Matcher m = Pattern.compile(searchStr.getSearchString()).matcher(str);
                            if (m.find()) {
                                cellIps = m.group(1);
                            }
                            if (cellIps != null && cellIps.contains(";")) {
                                String ips[] = cellIps.split(";");
                                StringBuffer lstIps = new StringBuffer();
                                for (String ip : ips) {
                                    lstIps.append(ip + ",");
                                }
                                cellIps = lstIps.deleteCharAt(lstIps.length() - 1).toString();
                            }
                            TFACLogger.scanlogger.debug("Cell IP list : " + cellIps);
                        }
                    }

                    // Unhealthy disk: group 1 is the disk; the cell name is the text after its
                    // last underscore, lowercased with ")" removed, so "DATA_CD_03_CELL07)" gives
                    // "cell07". The first cellips.txt line starting with that name supplies the
                    // addresses after its first semicolon, so "cell07;ipA;ipB" gives "ipA,ipB".
                    if (str.contains("I/Os to unhealthy ASM disk") && str.contains("in group")) {
                        String files = (Properties.internalDir + File.separator + "cellips.txt");
                        if (Files.exists(Paths.get(files))) {
                            Matcher m = Pattern.compile(searchStr.getSearchString()).matcher(str);
                            String disk = "";
                            if (m.find()) {
                                disk = m.group(1);
                                String cellname = disk.substring(disk.lastIndexOf("_") + 1).replaceAll("\\)", "").toLowerCase().trim();

                                TFACLogger.scanlogger.info("Getting cellips for cellname: " + cellname);
                                if (Files.exists(Paths.get(files))) {
                                    String result = null;
                                    try (Stream<String> lines = Files.lines(Paths.get(files))) {
                                        result = lines.filter(line -> line.toLowerCase().startsWith(cellname)).findFirst().orElse(null);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    if (result != null && result.contains(";")) {
                                        String ips[] = result.substring(result.indexOf(";") + 1).split(";");
                                        StringBuffer lstIps = new StringBuffer();
                                        for (String ip : ips) {
                                            lstIps.append(ip + ",");
                                        }
                                        cellIps = lstIps.deleteCharAt(lstIps.length() - 1).toString();
                                    }
                                    TFACLogger.scanlogger.info("ips: " + cellIps);
                                }
                            }

                        }

                    }

                    TFACLogger.scanlogger.debug("Results Boolean - " + Global.isAllowZips() + " -> " +
                            Global.isFireZipsInRT() + " -> " +
                            searchStr.getGenerateTrim());
                    String exCollId = "";
                    if (!keepReading) {
                        break;
                    }

                    boolean extraTimeoutCritEvent = false;
                    // If it is ADE Environment and Event time is less than TFA startTime skip it
                    if (Properties.isTFAOnADE() && lastTimestamp.isBefore(Properties.tfaStartTime.toInstant())) {
                        extraTimeoutCritEvent = true;
                        TFACLogger.scanlogger.info("Not adding to critical event since it's ADE environment and "
                                + "the event time is older than TFA start time");
                    }

                    // A search string may name prerequisite event ids; without a satisfied
                    // dependency no critical event is raised.
                    String triggeredDependency = searchStr.autocollectionDependency;
                    boolean depVerification = true;
                    if (null != triggeredDependency) {
                        TFACLogger.scanlogger.info("Dependency for autocollection is : " + searchStr.autocollectionDependency);
                        depVerification = eventDependecySatisfied(searchStr.autocollectionDependency, segDir, lastTimestamp.toEpochMilli());
                    }

                    // System state dump lines raise critical events only when the
                    // collectonsystemstate flag is on.
                    if (depVerification && str.contains("System State dumped")) {
                        // System State dump
                        if (!Global.kvBool.get("collectonsystemstate").booleanValue()) {
                            TFACLogger.scanlogger.info("Ignoring System State dump as flag is disabled ");
                            depVerification = false;
                        }
                    }
                    // A critical event needs zips allowed, trimming enabled for the string, RT
                    // mode, satisfied dependencies and no ADE exclusion, and it must be at most
                    // 1,800,000 ms (30 minutes) old. An event 20 minutes old (1,200,000 ms)
                    // qualifies; one 40 minutes old does not.
                    if ((Global.isAllowZips()) && searchStr.getGenerateTrim() && RTFlag.contentEquals("RT")
                            && depVerification && (Calendar.getInstance().toInstant().toEpochMilli()
                                    - lastTimestamp.toEpochMilli()) <= 1800000 && !extraTimeoutCritEvent) {
                        // Two flood-control stages apply: the manager's rule check, then the
                        // database incident query. floodControlled stays null when this block is
                        // not entered, so the record then has no flood_controlled field.
                        if (FloodControlManager.checkFCEvent(searchStr, Date.from(lastTimestamp), str, fileEntity)) {
                            if (!databaseFloodControl(searchStr.eventName, str, lastTimestamp)) {
                                TFACLogger.scanlogger.info("AddCriticalEvent : " + lastTimestamp + " : " + fileEntity.getFileName() + " : "
                                        + str);
                                exCollId = addCriticalEvent(lastTimestamp, str, searchStr);
                                critEventAdded = 1;
                                // The collection id carries the host so it can be routed
                                if (null != exCollId && exCollId.length() > 0) {
                                    // The host part is appended to the collection id so the id
                                    // shows which host raised the event.
                                    exCollId += StringUtil.getReplacementFor(hostname);
                                }
                                TFACLogger.scanlogger.info("Added CriticalEvent - Collection ID : " + exCollId);
                                floodControlled = false;
                            } else {
                                TFACLogger.scanlogger
                                        .info("Auto Collection Flood Controlled Database Perspective: " + str);
                                floodControlled = true;
                            }
                        } else {
                            TFACLogger.scanlogger.info("Auto Collection Flood Controlled : " + str);
                            TFACLogger.alertlogger.info("Auto Collection Flood Controlled : " + str);
                            floodControlled = true;
                        }
                    }
                    if (!keepReading) {
                        break;
                    }
                    TFACLogger.scanlogger.debug("We got a Match");
                    Instant now = Calendar.getInstance().toInstant();
                    // Only events dated before now are indexed, and only if younger than 604,800
                    // seconds (7 days); an 8-day-old event, at 691,200 seconds, is skipped.
                    if (now.isAfter(lastTimestamp)) {
                        if ((now.toEpochMilli() - lastTimestamp.toEpochMilli()) / 1000 >= 7 * 24 * 60 * 60) {
                            continue;
                        }

                        String formatDt = dtf.format(lastTimestamp);

                        String eventName = searchStr.eventName;
                        int alertLevel = searchStr.getScore();

                        // Replace with numeric values
                        if (eventName.contains("ERRORCODE")) {
                            Matcher m1 = Pattern.compile(eventName.replace("ERRORCODE", "(\\d+)")).matcher(str);
                            if (m1.find()) {
                                eventName = eventName.replace("ERRORCODE", m1.group(1));
                            }
                        }

                        if (null != IndexGlobals.dataIndexer &&
                                null != IndexGlobals.indexSchema) {
                            TFACLogger.scanlogger.debug("Indexing the event - " + str);
                            String indexeddata = str.replace("\"", "");

                            // A parameter listing: the following lines are read directly while
                            // they contain "= ", and each becomes a db_param record. These lines
                            // are not matched by the main loop. For example, "processes = 300"
                            // gives name "processes" and value "300", and an empty value becomes
                            // "NULL".
                            if (eventName.contains("System parameters with non-default values")) {
                                boolean capChanges = IndexGlobals.indexSchema.get("db_param").getCaptureChanges();
                                try {
                                    TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.getTFAHome(), segDir);
                                    String queryParam = "";

                                    while (keepReading) {
                                        str = readNextLine(scanFile);
                                        offsetFromTimeStamp = offsetFromTimeStamp + str.length();
                                        str.trim();

                                        if (!str.contains("= ")) {
                                            break;
                                        }
                                        String paramStr = str.replace("\"", "");
                                        String paramName = paramStr.substring(0, paramStr.indexOf("=")).trim();
                                        String paramValue = paramStr.substring(paramStr.indexOf("=") + 1).trim();
                                        if (paramValue.equals("")) {
                                            paramValue = "NULL";
                                        }
                                        String paramRecord = "";
                                        // With change capture on, the latest stored value for this
                                        // host, database, instance and name is fetched; an
                                        // unchanged value is not indexed again.
                                        if (capChanges) {
                                            queryParam = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostname + "\","
                                                    + "\"name\":\"" + paramName + "\","
                                                    + "\"database\":\"" + fileEntity.getDatabase() + "\","
                                                    + "\"instance\":\"" + fileEntity.getInstance() + "\"}";
                                            TFACLogger.scanlogger.debug("Query to fetch db_param - " + queryParam);
                                            String searchResult = searcher.fetchLatestRecord(queryParam);
                                            TFACLogger.scanlogger.debug("Search result - " + searchResult);
                                            List records = TFAIndexUtils.parseJSONToHash(searchResult);
                                            if (records.size() > 0) {
                                                HashMap previousRec = (HashMap) records.get(0);
                                                TFACLogger.scanlogger.debug("Previous record hash - " + previousRec);
                                                if (!previousRec.isEmpty()
                                                        && ((String) previousRec.get("value")).equals(paramValue)) {
                                                    // Exact match, so no need to add to records
                                                    continue;
                                                } else if (previousRec.isEmpty()) {
                                                    // paramRecord holds a fragment that closes the value
                                                    // string and opens previous_value. It is spliced
                                                    // after paramValue, so value 300 over a previous 200
                                                    // yields "value": "300","previous_value": "200".
                                                    paramRecord = paramRecord + "\",\"previous_value\": \"" + "null";
                                                } else {
                                                    paramRecord = paramRecord + "\",\"previous_value\": \"" +
                                                            (String) previousRec.get("value");
                                                }
                                            }
                                        }
                                        paramRecord = "{\"data_type\": \"db_param\"," +
                                                "\"hostname\": \"" + hostname + "\"," +
                                                "\"timestamp\": " + formatDt + "," + '"' +
                                                "name" + '"' + ": " + '"' + paramName + '"' + "," +
                                                "\"value\": \"" + paramValue + paramRecord + "\"," +
                                                "\"database\": \"" + fileEntity.getDatabase() + "\"," +
                                                "\"instance\": \"" + fileEntity.getInstance() + "\"}";
                                        TFACLogger.scanlogger.debug("Indexing db_param record - " + paramRecord);
                                        IndexGlobals.dataIndexer.indexRecord(paramRecord);
                                    }

                                } catch (Exception e) {
                                    TFACLogger.scanlogger.error("Exception while trying to search index : " + e.getMessage(), e);
                                }
                            } else if (indexeddata.contains("ALTER SYSTEM SET")) {
                                // Only ALTER SYSTEM SET lines with a scope other than SPFILE and
                                // not touching "_listener" are recorded. "ALTER SYSTEM SET
                                // open_cursors=500 SCOPE=BOTH" gives name "open_cursors" and value
                                // "500".
                                Pattern p = Pattern.compile("ALTER SYSTEM SET (.*) SCOPE=(\\w+)");
                                Matcher m = p.matcher(indexeddata);
                                if (m.find() && !m.group(2).equals("SPFILE") && !m.group(1).contains("_listener")) {
                                    String paramset = m.group(1);
                                    String paramName = paramset.substring(0, paramset.indexOf("=")).trim();
                                    String paramValue = paramset.substring(paramset.indexOf("=") + 1).trim();
                                    String paramRecord = "";
                                    if (IndexGlobals.indexSchema.get("db_param").getCaptureChanges()) {
                                        try {
                                            TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.getTFAHome(), segDir);
                                            String queryParam;
                                            queryParam = "{\"data_type\":\"db_param\",\"hostname\":\"" + hostname + "\","
                                                    + "\"name\":\"" + paramName + "\","
                                                    + "\"database\":\"" + fileEntity.getDatabase() + "\","
                                                    + "\"instance\":\"" + fileEntity.getInstance() + "\"}";
                                            TFACLogger.scanlogger.debug("Query to fetch db_param - " + queryParam);
                                            String searchResult = searcher.fetchLatestRecord(queryParam);
                                            TFACLogger.scanlogger.debug("Search result - " + searchResult);
                                            List records = TFAIndexUtils.parseJSONToHash(searchResult);
                                            if (records.size() > 0) {
                                                HashMap previousRec = (HashMap) records.get(0);
                                                if (!previousRec.isEmpty()
                                                        && ((String) previousRec.get("value")).equals(paramValue)) {
                                                    // Exact match, so no need to add to records
                                                    continue;
                                                } else if (previousRec.isEmpty()) {
                                                    paramRecord = paramRecord + "\",\"previous_value\": \"" + "null";
                                                } else {
                                                    paramRecord = paramRecord + "\",\"previous_value\": \"" +
                                                            (String) previousRec.get("value");
                                                }
                                            }

                                        } catch (Exception e) {
                                            TFACLogger.scanlogger.error("Exception while trying to search index : " + e.getMessage(), e);
                                        }
                                    }
                                    paramRecord = "{\"data_type\": \"db_param\"," +
                                            "\"hostname\": \"" + hostname + "\"," +
                                            "\"timestamp\": " + formatDt + "," + '"' +
                                            "name" + '"' + ": " + '"' + paramName + '"' + "," +
                                            "\"value\": \"" + paramValue + paramRecord + "\"," +
                                            "\"database\": \"" + fileEntity.getDatabase() + "\"," +
                                            "\"instance\": \"" + fileEntity.getInstance() + "\"}";
                                    TFACLogger.scanlogger.debug("Indexing db_param record - " + paramRecord);
                                    IndexGlobals.dataIndexer.indexRecord(paramRecord);
                                }
                            } else {
                                // The event record is built as text and left open after the
                                // instance value. Each optional field is appended with a leading
                                // quote and comma, and the record is closed by the alertlevel
                                // field.
                                String recordJSON = "{\"data_type\": \"event\"," +
                                        "\"hostname\": \"" + hostname + "\"," +
                                        "\"timestamp\": " + formatDt + "," + '"' +
                                        "event_id" + '"' + ": " + '"' + eventId + '"' + "," +
                                        "\"name\": \"" + eventName + "\",\"content\": \"" + indexeddata + "\"," +
                                        "\"collectionid\": \"" + exCollId + "\"," + '"' +
                                        "source" + '"' + ": " + '"' + fileEntity.getShortName().replace("\"", "\\\"") + '"' + "," +
                                        "\"source_path\": \"" + fileEntity.getFileName().replace("\"", "\\\"") + "\"," +
                                        "\"source_type\": \"" + fileEntity.getType() + "\"," +
                                        "\"component\": \"" + fileEntity.getComponent() + "\"," +
                                        "\"database\": \"" + fileEntity.getDatabase() + "\"," +
                                        "\"instance\": \"" + fileEntity.getInstance();

                                if (floodControlled != null) {
                                    recordJSON += ("\"," + "\"flood_controlled\": \"" + String.valueOf(floodControlled));
                                }
                                if (fileCollectionTraceFile != null) {
                                    recordJSON += ("\"," + "\"tracefile\": \"" + fileCollectionTraceFile);
                                    fileCollectionTraceFile = null;
                                }
                                // Key value pair from search string entity groups, if any.
                                // Also add pdb entity is specified explictly,
                                // if not specified check if pdbname mentioned in the message to be added as PDB entity
                                boolean pdbNameEntity = false;
                                // Entity names map in order to the regex capture groups of the
                                // search string, so entities "disk,group" take groups 1 and 2; a
                                // pdb_name entity stops the message-based pdb name from being
                                // added.
                                if (null != searchStr.entities) {
                                    String entities[] = searchStr.entities.split(",");
                                    Matcher m = Pattern.compile(searchStr.getSearchString()).matcher(str);
                                    if (m.find()) {
                                        for (int j = 0; j < entities.length; j++) {
                                            recordJSON += ("\"," + "\"" + entities[j] + "\": \"" + m.group(j + 1));
                                            if (entities[j].equals("pdb_name")) {
                                                pdbNameEntity = true;
                                            }
                                        }
                                    }
                                }
                                String pdbName = null;
                                // For error lines, a PDBNAME= token on this line or the previous
                                // one gives the name up to ")". For example, "...(PDBNAME=SALES)
                                // ..." gives "SALES". The seed container name is not recorded.
                                if (indexeddata.contains("ORA-")) {
                                    String pdbNameStr = null;
                                    TFACLogger.scanlogger.debug("PDBNAME STR: " + str);
                                    TFACLogger.scanlogger.debug("PDBNAME PREV STR: " + previousLine);
                                    if (str.contains("PDBNAME=")) {
                                        pdbNameStr = str.replaceAll("(.*)PDBNAME=", "PDBNAME=");
                                    } else if (previousLine != null && previousLine.contains("PDBNAME=")) {
                                        pdbNameStr = previousLine.replaceAll("(.*)PDBNAME=", "PDBNAME=");
                                    }
                                    if (pdbNameStr != null) {
                                        pdbName = pdbNameStr.replaceAll("\\)(.*)", "").split("=")[1];
                                    }
                                    TFACLogger.scanlogger.debug("PDBNAME: " + pdbName);
                                    // avoid cdb name entity creation
                                    if (pdbName != null && !pdbName.contains("CDB$SEED") && !pdbNameEntity) {
                                        recordJSON += ("\"," + "\"pdb_name\": \"" + pdbName);
                                    }
                                }
                                if (null != searchStr.tags) {
                                    recordJSON += ("\"," + "\"tags\": \"" + searchStr.tags);
                                }
                                recordJSON += "\"," +
                                        "\"alertlevel\": " + alertLevel + "}";

                                if (critEventAdded != 0) {
                                    TFACLogger.scanlogger.info("Indexing the record - " + recordJSON);
                                    critEventAdded = 0;
                                } else {
                                    TFACLogger.scanlogger.debug("Indexing the record - " + recordJSON);
                                }

                                // The record is indexed only if no matching entry exists, so lines
                                // read again after a restart do not create duplicates.
                                HashMap<String, String> jsonHash = JSONUtil.getJSONFields(recordJSON);
                                if (null != jsonHash) {
                                    if (!TFADbUtlHelper.existsIndexEntry(jsonHash)) {
                                        IndexGlobals.dataIndexer.indexRecord(recordJSON);
                                    } else {
                                        TFACLogger.scanlogger.debug("Record Already Exists in Index: " + recordJSON);
                                    }
                                } else {
                                    TFACLogger.scanlogger.debug("JsonHash was Null: " + recordJSON);
                                }
                            }
                            // Commitin each data to separate index to not loose datastore on crashes/kills
                            IndexGlobals.dataIndexer.commit();
                        } else {
                            TFACLogger.scanlogger.error("Index writer is not available");
                        }
                    }
                }

                // The counter rises on every line readNextLine returns, including blank and
                // parameter lines, so the checkpoint, including characters after the timestamp, is
                // saved about every 200 lines.
                if (numLineOffset >= 200) {
                    if (Global.getSaveRestartPoint() && lastTimestamp != null) {
                        fileEntity.setAnalysisTimestamp(Date.from(lastTimestamp));
                        fileEntity.setOffset(currPos);
                        fileEntity.setOffsetFromTimeStamp(offsetFromTimeStamp);
                        fileEntity.store();
                    }
                    numLineOffset = 0;
                }
                // Only lines that reach the end of the loop body become previousLine; lines that
                // skip ahead with continue do not.
                previousLine = str;
            }

            String instance = fileEntity.getScanInstance();
            TFACLogger.scanlogger.info("Removing  Instance " + instance + " File : "
                    + fileEntity.getFileName() + " from alerLogThreadMap");
            // The alert-log thread entry is keyed by scan instance and is removed only when the
            // loop ends normally.
            Global.alertLogThreadMap.remove(instance);

            // Save the offset incase asked to
            if (Global.getSaveRestartPoint()) {
                fileEntity.setOffsetFromTimeStamp(offsetFromTimeStamp);
            }
            scanFile.close();
            scanFile = null;
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            // On a failure the file's crash count is incremented and its scanner entry is set to
            // 0; the finally block below then removes that entry in every case.
            Global.rtScannerFileCrashCountHash.put(
                    fileEntity.getShortName(),
                    Global.rtScannerFileCrashCountHash.get(
                            fileEntity.getShortName()) + 1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);
        } catch (IOException ie) {
            ie.printStackTrace();
            Global.rtScannerFileCrashCountHash.put(
                    fileEntity.getShortName(),
                    Global.rtScannerFileCrashCountHash.get(
                            fileEntity.getShortName()) + 1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);

        } catch (Exception ex) {
            TFACLogger.scanlogger.error("Exception found while scanning the line - " + str);
            ex.printStackTrace();
            Global.rtScannerFileCrashCountHash.put(
                    fileEntity.getShortName(),
                    Global.rtScannerFileCrashCountHash.get(
                            fileEntity.getShortName()) + 1);
            Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);
        } finally {
            try {
                if (null != bw)
                    bw.close();

                if (null != scanFile)
                    scanFile.close();

                Global.rtScannerFileHash.remove(fileEntity.getShortName());
            } catch (IOException e) {
                e.printStackTrace();
                Global.rtScannerFileCrashCountHash.put(
                        fileEntity.getShortName(),
                        Global.rtScannerFileCrashCountHash.get(
                                fileEntity.getShortName()) + 1);
                Global.rtScannerFileHash.put(fileEntity.getShortName(), 0);

                TFACLogger.scanlogger.error("DriverClassMT : Exception in runRTScan while closing resources: " + e.getMessage());
            }
        }
    }

    /**
     * Indexes a cleared record for each telemetry state event whose instance matches
     * case-insensitively, with reason "DB instance down".
     */
    private void clearCHAEvents(String instance) {
        for (HashMap<String, String> map : Global.telemetryStateEvents) {
            if (map.get("instance").equalsIgnoreCase(instance)) {
                String reason = "DB instance down";
                TFACLogger.scanlogger.info("Indexing CLEARED Event for the event "
                        + map.toString() + " Reason: " + reason);
                indexClearedCHAEvent(map, reason);
            }
        }
    }

    /**
     * Builds a CLEARED event record from a stored raised event: the content up to "Raised on" is
     * kept, and the host, database and reason are appended. A corrupt index sets the repair flag
     * and nulls the shared indexer, which makes runRTScan skip indexing until it is replaced.
     */
    public static void indexClearedCHAEvent(HashMap<String, String> map, String reason) {
        String state = "CLEARED";
        Date record_time = Calendar.getInstance().getTime();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.of("UTC"));

        String contentPart = map.get("content").split("Raised on")[0];
        String content = contentPart + " Cleared on host " + map.get("hostname") + " database "
                + map.get("database") + " Reason : " + reason;

        String record = "{\"data_type\": \"event\"," +
                "\"hostname\": \"" + map.get("hostname") + "\"," +
                "\"timestamp\": " + dtf.format(record_time.toInstant()) + "," + '"' +
                "event_id" + '"' + ": " + '"' + "CHAEVT" + '"' + "," +
                "\"name\": \"" + map.get("name") + "\",\"content\": \"" + content + "\"," +
                "\"source\": \"" + "CHAEVT" + '"' + "," +
                "\"source_path\": \"" + "" + "\"," +
                "\"source_type\": \"" + "CHAEVT" + "\"," +
                "\"component\": \"" + "CHA" + "\"," +
                "\"chaincidentstate\": \"" + state + "\"," +
                "\"database\": \"" + map.get("database") + "\"," +
                "\"instance\": \"" + map.get("instance") + "\",\"reason\": \"" + reason + "\"," +
                "\"alertlevel\": 1 }";
        try {
            TFACLogger.scanlogger.info("Indexing the record - " + record);
            IndexGlobals.dataIndexer.indexRecord(record);
            IndexGlobals.dataIndexer.commit();
        } catch (CorruptIndexException corex) {
            Global.fixIndexCorruption = true;
            IndexGlobals.dataIndexer = null;
            TFACLogger.scanlogger.error("CorruptIndexException: " + "Failed to add document to the index " + corex.getMessage());
        }

    }

    /**
     * Confirms a cell eviction by searching a trace file minute by minute, up to four windows
     * starting two minutes before the event; for an event at 10:15 the windows are 10:13 through
     * 10:16. Counts carry through the recursion, so one SKGXP heartbeat failure in one minute and
     * one eviction in another still return true.
     */
    private boolean validEviction(Date lastTimeStamp, int iter, int skgxpCount, int evictionCount) {
        boolean diskmon = false;
        if (iter > 4) {
            TFACLogger.scanlogger.info("Attempted 4 times to find Diskmon String, returning back");
            return diskmon;
        }
        // Start looking two minutes before the event
        if (iter == 1) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastTimeStamp);
            cal.add(Calendar.MINUTE, -2);
            lastTimeStamp = cal.getTime();
        }
        TFACLogger.scanlogger.info("lastTimeStamp used to check Diskmon event: " + lastTimeStamp.toString());

        TFACLogger.scanlogger.info("Validating Diskmon Entries for Eviction");
        // Find diskmon.trc under the crs trace directory
        String diskmonPath = null;
        String file = "";
        // The trace directory comes from the configured base path and host name, or else from the
        // first mapped directory ending in "trace" whose path contains diag/crs.
        if (Properties.oracleBase != null) {
            file = Properties.oracleBase +
                    "/diag/crs/" +
                    Properties.getHostName() +
                    "/crs/trace";
            diskmonPath = file + File.separator + "diskmon.trc";
        } else {
            Vector<DirectoryMappingType> dirs = DirectoryMappings.getInstance().getDirectories();
            String REF = "trace";
            diskmonPath = dirs
                    .stream()
                    .filter(dir -> dir.directoryPath
                            .endsWith(REF)
                            && dir.directoryPath
                                    .contains("diag" +
                                            File.separator +
                                            "crs"))
                    .findFirst()
                    .get().directoryPath +
                    File.separator + "diskmon.trc";
        }
        SimpleDateFormat matchDate = null;
        if (new File(diskmonPath).exists()) {
            TFACLogger.scanlogger.info("DiskmonPath:" + diskmonPath);
            try {
                // Minute precision makes each grep match every line stamped within that minute.
                matchDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String grepTime = null;
                try {
                    grepTime = Security.validate(matchDate.format(lastTimeStamp), ValidateType.ARGUMENT);
                    diskmonPath = Security.validate(diskmonPath, ValidateType.FILE);
                } catch (TFAValidationException e1) {
                    TFACLogger.scanlogger.error("Failed to validate event time  and diskmonpath", e1);
                }

                String[] resultSkgxp = null;
                String[] resultEviction = null;
                String grepForString = "(.*)" + grepTime + "(.*)DISKMON(.*)SKGXP(.*)Failed " + "to receive heartbeat " +
                        "response(.*)HB_EXP_CHK(.*)";
                TFACLogger.scanlogger.info("Grep for SKGXP:" + grepForString);
                String grepForString1 = "(.*)" + grepTime + "(.*)DISKMON(.*)Cell Eviction done(.*)";
                TFACLogger.scanlogger.info("Grep for Cell Eviction:" + grepForString1);
                resultSkgxp = Grepper.fileGrep(grepForString, diskmonPath);
                if (resultSkgxp != null) {
                    TFACLogger.scanlogger.info("Found entry in diskmon for SKGXP:" + resultSkgxp.length);
                    skgxpCount = skgxpCount + resultSkgxp.length;
                    TFACLogger.scanlogger.info("Total Count for SKGXP:" + skgxpCount);
                }
                resultEviction = Grepper.fileGrep(grepForString1, diskmonPath);
                if (resultEviction != null) {
                    TFACLogger.scanlogger.info("Found entry in diskmon for Cell Eviction:" + resultEviction.length);
                    evictionCount = evictionCount + resultEviction.length;
                    TFACLogger.scanlogger.info("Total Count for Cell Eviction:" + evictionCount);
                }
                // Both kinds of entry are required; with only one, the next minute is tried with
                // the counts so far.
                if (skgxpCount >= 1 && evictionCount >= 1) {
                    TFACLogger.scanlogger.info("Cell Eviction for Crash validated");
                    return true;
                } else {
                    TFACLogger.scanlogger.info("retrying for next minute:");
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(lastTimeStamp);
                    cal1.add(Calendar.MINUTE, 1);
                    Date newMin = cal1.getTime();
                    diskmon = validEviction(newMin, iter + 1, skgxpCount, evictionCount);
                }
            } catch (Exception e) {
                TFACLogger.scanlogger.error("Exception in validating event:" + e);
                TFACLogger.scanlogger.info("Cell Normal Shutdown");
            }
        } else {
            TFACLogger.scanlogger.info("DiskmonPath:" + diskmonPath + "Does Not Exist");
            TFACLogger.scanlogger.info("Not completing cell collection");
        }
        return diskmon;
    }

    /**
     * Records a critical event keyed by time, file, search string and line, reusing an existing
     * entity with that key. Both paths refresh the notify and clusterwide flags, store the entity
     * for duplicate detection, and register it with the global critical events, which supplies the
     * collection id.
     */
    private String addCriticalEvent(Instant lastTimestamp, String str, SearchString rlogger) {
        Date eventTime = Date.from(lastTimestamp);
        String exCollId = "";

        EventMapKey eventMapKey = new EventMapKey(
                eventTime, fileEntity.getFileName().trim(),
                rlogger.getSearchString().trim(), str.trim());

        EventMapDA eventMapDA = new EventMapDA();
        EventMapEntity eventmEntity = eventMapDA.pIdx.get(eventMapKey);

        if (eventmEntity == null) {
            String eventName = rlogger.eventName;
            // Replace with numeric values
            if (eventName.contains("ERRORCODE")) {
                // Same ERRORCODE substitution as in runRTScan, so the stored event name carries
                // the actual error number.
                Matcher m1 = Pattern.compile(eventName.replace("ERRORCODE", "(\\d+)")).matcher(str);
                if (m1.find()) {
                    eventName = eventName.replace("ERRORCODE", m1.group(1));
                }
            }
            TFACLogger.scanlogger.debug(eventName);
            EventMapEntity eme = new EventMapEntity(
                    lastTimestamp.toEpochMilli(),
                    eventTime, str.trim(),
                    rlogger.getSearchString().trim(),
                    rlogger.getEventStartTrimBuffer(),
                    rlogger.getEventEndTrimBuffer(),
                    fileEntity.getFileName().trim(),
                    rlogger.getExtraFilesToCollect(),
                    eventName);
            if (cellIps != null) {
                eme.setCellIdentifier(cellIps);
                TFACLogger.scanlogger.debug("setting Cell IP's:" + eme.getCellIdentifier());
            }
            TFACLogger.scanlogger.debug("SearchString " + rlogger.getSearchString());
            TFACLogger.scanlogger.debug("Adding critical event to criticalEvents at : "
                    + eme.getInstantTime() + ":" + str + ":" + fileEntity.getFileName());

            TFACLogger.scanlogger.debug("Storing eventMapEntity");
            eme.setNotify(rlogger.isNotify());
            eme.setClusterwide(rlogger.isClusterwide());
            eme.store();// Store it so that it can be used to catch duplicate collections
            exCollId = Global.addToCriticalEvents(eme);

            // check if the event is an srdc event
            HashMap autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();
            // For events mapped to an SRDC, the collection id is replaced by the SRDC id for the
            // file's database, or for a database derived from the file when none is recorded.
            if (!autoSrdcs.isEmpty() && autoSrdcs.containsKey(eme.getEventName())) {
                String dbForSRDC = fileEntity.getDatabase();
                if (dbForSRDC == null || dbForSRDC.equals("")) {
                    dbForSRDC = Global.getDbForSRDC(fileEntity);
                }
                exCollId = Global.getSrdcCriticalEventsID(dbForSRDC);
            }
        } else {
            TFACLogger.scanlogger.debug("eventMapEntity already exists in BDB");
            TFACLogger.scanlogger.debug("SearchString " + rlogger.getSearchString());
            TFACLogger.scanlogger.debug("Adding critical event to criticalEvents at : "
                    + eventmEntity.getInstantTime() + ":" + str + ":" + fileEntity.getFileName());
            eventmEntity.setNotify(rlogger.isNotify());
            eventmEntity.setClusterwide(rlogger.isClusterwide());
            eventmEntity.store();// Store it so that it can be used to catch duplicate collections
            exCollId = Global.addToCriticalEvents(eventmEntity);
        }

        return exCollId;
    }

    /**
     * Keeps only the search strings whose search-file list holds this type, keyed by event id; a
     * later string with the same id replaces an earlier one.
     */
    private void createPrivateCopy(Vector<SearchString> searchStrings) {
        mySearchStrings = new HashMap<String, SearchString>();
        for (SearchString searchString : searchStrings) {
            if (searchString.getSearchFiles().size() > 0) {
                // Keep only the search strings for this file type
                for (String fileName : searchString.getSearchFiles()) {
                    if (fileName.equalsIgnoreCase(type)) {
                        mySearchStrings.put(searchString.getEventId(), searchString);
                        break; // No need to check the other files
                    }
                }
            }
        }
    }

    /**
     * Splits the line on the date pattern and reports whether any non-empty piece remains.
     * Trailing empty pieces are dropped by split, so a line holding only its timestamp returns
     * false.
     */
    private boolean checkForValidString(String str, DateFormatType dft) {
        boolean scanString = false;
        String[] syntax = str.split(dft.getDatePatternExpression());
        for (String string : syntax) {
            if (string != null && string.length() > 0) {
                scanString = true;
                TFACLogger.scanlogger.debug("Found a valid string " + string);
                break;
            }
        }
        return scanString;
    }

    /**
     * Returns true only when the incident query finished within 3 seconds and its output contained
     * neither "0 rows fetched" nor "error". All other cases return false: missing paths, disabled
     * checks, non-ORA events, timeouts and failures.
     */
    private boolean databaseFloodControl(String eventName, String str, Instant lastTimestamp) {
        if (null == ohome || null == adrbase || null == adrhome) {
            return false;
        }
        if (!checkDbFloodControl) {
            return false;
        }

        if (!eventName.contains("ORA-")) {
            return false;
        }

        // Replace with numeric values
        if (eventName.contains("ERRORCODE")) {
            // Here ERRORCODE is replaced by the number alone, so "ORA-ERRORCODE" on a line with
            // "ORA-00600" queries error_number 00600.
            Matcher m = Pattern.compile(eventName.replace("ERRORCODE", "(\\d+)")).matcher(str);
            if (m.find()) {
                eventName = m.group(1);
            }
        }

        boolean db_flood_controlled = false;
        // The query window runs from 1 second before to 2 seconds after the event in UTC; an event
        // at 12:00:05 searches 12:00:04 to 12:00:07.
        Instant SSMeventTime = lastTimestamp.minus(1, ChronoUnit.SECONDS);
        Instant EEMeventTime = lastTimestamp.plus(2, ChronoUnit.SECONDS);
        DateTimeFormatter shortFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC"));
        String stm_sstime = shortFormatter.format(SSMeventTime);
        String stime = shortFormatter.format(EEMeventTime);
        String argsSI = "show incidents -p \"error_number = " +
                eventName +
                " and create_time between '" +
                stm_sstime + ".000000 +00:00' and '" +
                stime + ".000000 +00:00' and flood_controlled = 1\" -mode brief";
        String ahfconf = Properties.getAHFHome() +
                File.separator + "ahf" + File.separator + "bin" + File.separator + "ahfctl";

        String[] commandline = { "adrci", "-ohome", ohome, "-adrbase", adrbase, "-adrhome", adrhome, "-execute", argsSI };

        TFACLogger.scanlogger.info("Check incidents cmd: " + ahfconf + " " + Arrays.toString(commandline));

        BufferedReader brI = null;

        try {
            String line = null;
            Process proc = ExecUtil.execute(ahfconf, commandline);
            // A query still running after 3 seconds is destroyed, and the event counts as not
            // flood controlled.
            boolean closed = proc.waitFor(3, TimeUnit.SECONDS);
            if (closed) {
                boolean result = false;
                brI = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                while ((line = brI.readLine()) != null) {
                    TFACLogger.scanlogger.debug(line);
                    if (line.contains("0 rows fetched") || line.contains("error")) {
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    db_flood_controlled = true;
                }
            } else {
                proc.destroy();
            }
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Exception querying incidents: " + e.getMessage(), e);
        } finally {
            try {
                if (brI != null) {
                    brI.close();
                }
            } catch (IOException ioe) {
            }
        }

        return db_flood_controlled;
    }

    /**
     * Finds the instance's home directory and the diagnostic base and home paths for the
     * flood-control query. The home comes from the process's exe link without "/bin/oracle", or
     * its cwd without "/dbs", or pwdx output; it is kept only if bin/adrci exists under it.
     */
    private void setADRVariables() {
        if (!(fileEntity.getComponent().equalsIgnoreCase("rdbms") ||
                fileEntity.getComponent().equalsIgnoreCase("asm"))
                || !(Properties.isLinux() || Properties.isAIX() ||
                        Properties.isSolaris())) {
            return;
        }
        checkDbFloodControl = true;

        Integer i = InstanceMonitor.instancesHash.get(fileEntity.getScanInstance());
        // A missing entry or -1 means no running process is known, so the paths stay null.
        if (i == null || i == -1) {
            return;
        }
        try {
            // Try to get oracle home from exe via pid
            File exePath = new File("/proc/" + i + "/exe");
            if (exePath.exists()) {
                String oracleHomeTemp = exePath.getCanonicalPath();
                int indx = oracleHomeTemp.lastIndexOf("/bin/oracle");
                if (indx != -1)
                    ohome = oracleHomeTemp.substring(0, indx);
                TFACLogger.scanlogger.info("Instance: " + fileEntity.getScanInstance() + " getting oracle home from exe");
            } else {
                // Try to get oracle home from cwd via pid
                exePath = new File("/proc/" + i + "/cwd");
                if (exePath.exists()) {
                    String oracleHomeTemp = exePath.getCanonicalPath();
                    int indx = oracleHomeTemp.lastIndexOf("/dbs");
                    if (indx != -1)
                        ohome = oracleHomeTemp.substring(0, indx);
                    TFACLogger.scanlogger.info("Instance: " + fileEntity.getScanInstance() + " getting oracle home from cwd");
                }
            }

            // A home without the diagnostic tool is discarded, so pwdx gets a chance on Linux and
            // Solaris.
            if (ohome == null || !(new File(ohome + File.separator + "bin" + File.separator + "adrci").exists())) {
                ohome = null;
                if (Properties.isLinux() || Properties.isSolaris()) {
                    BufferedReader pwdx = null;
                    try {
                        // Try to get oracle home via pwdx
                        String cmd = HandlersUtil.getCommandLocation("pwdx");
                        Process process = ExecUtil.execute(cmd, new String[] { String.valueOf(i) });
                        boolean closed = process.waitFor(3, TimeUnit.SECONDS);
                        if (closed) {
                            pwdx = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            // Spaces are removed and the part after ":" is taken, so "1234:
                            // /h/dbs" gives "/h/dbs" and then the home "/h".
                            String pwdxDir = pwdx.readLine().replace(" ", "").split(":")[1];

                            int indx = pwdxDir.lastIndexOf("/dbs");
                            if (indx != -1)
                                ohome = pwdxDir.substring(0, indx);
                            TFACLogger.scanlogger.info("Instance: " + fileEntity.getScanInstance() + " getting oracle home from pwdx");
                        } else {
                            process.destroy();
                        }
                    } catch (Exception e) {
                        TFACLogger.scanlogger.error("Could not find oracle home: " + e.getMessage());
                    } finally {
                        try {
                            if (pwdx != null) {
                                pwdx.close();
                            }
                        } catch (IOException ioe) {
                        }
                    }
                }
            }

            if (ohome != null && !(new File(ohome + File.separator + "bin" + File.separator + "adrci").exists())) {
                TFACLogger.scanlogger.info("Instance: " + fileEntity.getScanInstance() + " could not find oracle home");
                ohome = null;
            }

            if (ohome != null) {
                int jstart = -1;
                String compType = "";
                if (fileEntity.getComponent().equalsIgnoreCase("asm")) {
                    compType = "asm";
                } else {
                    compType = "rdbms";
                }
                // Both paths come from the log's own path: for
                // ".../base/diag/rdbms/db1/i1/trace/alert.log" the base is ".../base" and the home
                // is ".../base/diag/rdbms/db1/i1".
                jstart = fileEntity.getFileName()
                        .lastIndexOf(File.separator + "diag" + File.separator + compType);
                if (jstart != -1)
                    adrbase = fileEntity.getFileName().substring(0, jstart);
                jstart = fileEntity.getFileName()
                        .lastIndexOf(File.separator + "trace");
                if (jstart != -1)
                    adrhome = fileEntity.getFileName().substring(0, jstart);

                TFACLogger.scanlogger.info("Instance: " + fileEntity.getInstance() + " ohome: " + ohome + " adrbase: " + adrbase + " adrhome: " + adrhome);
            }
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Failed to set ohome/adrbase/adrhome: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the discovery script through perl to add or remove a pluggable database in the stored
     * configuration, waits for it to exit, then logs its non-blank output; nothing is run when the
     * database or name is null.
     */
    private void updateDatabaseConfigFile(String mode, String database, String pdbName) {
        try {
            if (null != pdbName && null != database) {
                String cmd = Properties.getTFAHome() + File.separator + "bin" +
                        File.separator + "discoverOraStack.pl";
                String[] arguments = new String[] { cmd, "-dbconfigeditmode", mode, "-dir", Properties.dataDir, "-database", database,
                        "-pdbname", pdbName };
                TFACLogger.scanlogger.info("Calling Discovery script : " + Arrays.toString(arguments));
                Process process = ExecUtil.execute(Properties.getPerlPath(), arguments);

                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line = null;
                    int exitStatus = process.waitFor();
                    while ((line = in.readLine()) != null) {
                        if (!line.trim().isEmpty()) {
                            TFACLogger.scanlogger.debug("discoverOraStack: " + line);
                        }
                    }
                    TFACLogger.scanlogger.info("Completed executing discoverOraStack.pl - Exist Status:" + exitStatus);
                } catch (Exception e) {
                    TFACLogger.scanlogger.error("Exception while print discoverOraStack Output" + e.getMessage(), e);
                }
            } else {
                TFACLogger.scanlogger.info("Not calling Discovery script : Database: " + database + " pdbName: " + pdbName);
            }
        } catch (TFAValidationException e) {
            TFACLogger.logger.error("Validation exception while executing discoverOraStack file: " + e.getMessage(), e);
        } catch (IOException e) {
            TFACLogger.logger.error("IO exception while executing discoverOraStack file: " + e.getMessage(), e);
        }

    }

    /**
     * Writes file, String and time as three key=value lines, replacing any existing content; the
     * time is formatted in local time to the second.
     */
    private void write_meta_to_file(String filename, String fname, String SearchString, Date then) {
        FileWriter writer = null;
        BufferedWriter outfile = null;
        String timeStr = sdf.format(then);
        try {
            String log = "file=" + fname + "\n" +
                    "String=" + SearchString + "\n" +
                    "time=" + timeStr + "\n";

            writer = new FileWriter(filename);
            outfile = new BufferedWriter(writer);
            outfile.write(log);
            outfile.close();
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every comma-separated event id must have an index record timestamped less than one minute
     * before gtimestamp. A record after it gives a negative difference and also counts. With
     * "A,B", A seen 30 seconds earlier and B only 5 minutes earlier, one of two is satisfied and
     * the result is false.
     */
    private Boolean eventDependecySatisfied(String deps, String segdir, Long gtimestamp) {
        List precondition = Arrays.asList(deps.split(","));

        boolean alert = false;
        Integer hits = 0;
        int cnt = 0;

        for (String precondition1 : (List<String>) precondition) {
            try {
                TFAIndexSearcher judister = new TFAIndexSearcher(Properties.getTFAHome(), segdir);
                String jsonQstring = "";
                // The precondition is an event id
                jsonQstring = "{\"data_type\": \"event\",\"event_id\": \"" + precondition1 + "\"}";

                TFACLogger.scanlogger.debug("jsonQstring is " + jsonQstring);
                hits = judister.getSearchHits(jsonQstring);
                TFACLogger.scanlogger.debug("Event id : " + precondition1 + " hits: " + hits);
                if (hits > 0) {
                    // The hit count only decides whether to search; the search results are then
                    // scanned until one record falls within the window.
                    List dataIndex = TFAIndexUtils.parseJSONToHash(judister.search(jsonQstring));

                    for (int p = 0; p < dataIndex.size(); p++) {
                        HashMap<String, String> nextResult = (HashMap<String, String>) dataIndex.get(p);
                        String timestamp = nextResult.get("timestamp");
                        SimpleDateFormat indexTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        indexTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date eventIndexTimestamp = indexTimestampFormat.parse(timestamp);
                        TFACLogger.scanlogger.debug("timestamp for event is " + eventIndexTimestamp);
                        long timeDiff = gtimestamp - eventIndexTimestamp.getTime();
                        if (timeDiff < 1 * 60 * 1000) { // Event is found in segment index within a minute
                            cnt++;
                            TFACLogger.scanlogger.debug("The dependency event with id : " + precondition1 + "is indexed within a minute");
                            break;
                        } else {
                            TFACLogger.scanlogger.debug("The dependency event with id : " + precondition1 + "is not indexed within a minute");
                        }
                    }
                }
            } catch (Exception e) {
                TFACLogger.scanlogger.error("Exception while trying to search index : " + e.getMessage());
                e.printStackTrace();
            }
        }
        TFACLogger.scanlogger.info("No of event dependencies : " + precondition.size() + " No of statisfied dependency: " + cnt);
        if (cnt == precondition.size()) {
            alert = true;
            TFACLogger.scanlogger.info("Proceeding with addToCriticalEvents since all dependecies are satisfied. ");
        } else {
            TFACLogger.scanlogger.info("Not proceeding with addToCriticalEvents since all dependecies are not satisfied. ");
        }
        return alert;
    }

    /**
     * Adds a space after each "]" and ":" and then halves runs of two spaces in one pass: "[a]x:y
     * z" becomes "[a] x: y z", while three spaces become two.
     */
    private String standardise_log_string(String strval) {
        // Insert spaces to ensure that any strings are clearly delineated by spaces for the standard indexer
        // Otherwise search results will be bad and wrong.
        String retstr = strval.replaceAll("]", "] ");
        // Put a space after any colons
        retstr = retstr.replaceAll(":", ": ");
        // Collapse double spaces
        retstr = retstr.replaceAll("  ", " ");

        return retstr;
    }

    /**
     * Synchronized because interrupt calls can reach the shared file state. The file length is
     * checked before each read: a shrunken file closes the stream and calls interruptRTScan, a
     * position at the end returns null, and otherwise one line is read. RandomAccessFile.readLine
     * maps each byte to one char, so the line length equals its byte count without the terminator.
     */
    private synchronized String readNextLine(RandomAccessFile scanFile) {
        String str = null;
        try {
            long fileSize = new File(fileEntity.getFileName()).length(); // Bytes
            TFACLogger.scanlogger.trace("FileSize: " + fileSize);
            TFACLogger.scanlogger.trace("Position " + currPos);
            // File is truncated then stop and reset point, invoke intteruptScan
            if (currPos > fileSize) {
                TFACLogger.scanlogger.warn("File: " + fileEntity.getFileName() + " has been truncated");
                // Moving the position back to the new length means the saved restart point falls
                // inside the truncated file.
                currPos = fileSize;
                scanFile.close();
                interruptRTScan();
            } else if (currPos < fileSize) {
                str = scanFile.readLine();

                // Update local pointer only if we have read lines
                currPos = scanFile.getFilePointer();
                numLineOffset++;
            }
        } catch (IOException ie) {
            TFACLogger.scanlogger.error("Exception while trying to read next line: " + ie.toString());
        }
        if (str != null)
            TFACLogger.scanlogger.debug("Line read - " + str);
        return str;
    }

    /**
     * @return the fileEntity
     */
    public FileEntity getFileEntity() {
        return fileEntity;
    }
}
