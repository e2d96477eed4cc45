package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.IgnoreExtensions;
import oracle.rat.tfa.singletons.IgnoreFilesList;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.singletons.SpecialFilePatterns;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RegexFilter;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.CanReadFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexNotFoundException;

/**
 * One instance serves one inventory request, and its fields hold that run's state: the stop flag,
 * the metrics and the worker bookkeeping. The statics let a later instance find and stop the run
 * that is currently active.
 */
public class TFAInventoryManager implements Runnable {

  // -------------- VARIABLES ---------------------------
  private Action callingAction = null;
  /**
   * When non-null, run() inventories only these paths through inventoryByDirectory, and component
   * selection and the full directory-mapping pass are skipped.
   */
  private Set<String> dirList = null;
  /**
   * Volatile so that a false value written by another manager's stopCurrentInventoryThread is seen
   * here. The file loops, the directory loops and the worker dispatch loop check it between items
   * and return early.
   */
  public volatile boolean keeprunning = true;
  /**
   * Set to true whenever addAsScanFileEntity registers a new real-time-tail file. This can come
   * from this thread or from FileProcessorThread workers. At the end of run() it decides whether
   * the real-time scanner is updated, and then it is reset.
   */
  private boolean isNewAlertLog = false;
  /**
   * Capacity 1, so offer() fails while a dump thread is still queued and a second dump is then not
   * started. A dump thread removes itself with poll() when it finishes. The metrics map filled
   * during a run (invMetrics) has two kinds of values: Strings for general figures and HashMaps
   * keyed by directory path for per-directory figures.
   */
  public static LinkedBlockingQueue<DumpInventoryXMLThread> dumpXmlQueue =
      new LinkedBlockingQueue<DumpInventoryXMLThread>(1);

  /**
   * 60,000 ms. Epoch milliseconds are divided by it to get whole minutes when the age window for
   * the parallel file list is computed.
   */
  public static final long MINUTE_MILLIS = 1000 * 60;
  // ----------------------------------------------------

  // Inventory metrics
  private Map<String, Object> invMetrics = new HashMap<String, Object>();

  // Set by the inventory thread
  private static Thread inventoryThread;
  /**
   * Set together with inventoryThread by setInventoryThread. stopCurrentInventoryThread reads both
   * to reach the run in progress, and the wait loop in run() reads both to tell whether that run
   * has ended.
   */
  private static TFAInventoryManager inventoryManager;

  // Directory filter that skips directories resolving to their own parent
  public TrueFileFilter dirFilter = new TrueFileFilter() {
    // Descent filter passed to FileUtils.iterateFiles. It rejects a directory whose real path,
    // with links resolved, is the same file as its own parent. Example: a link logs/self that
    // points back to logs would otherwise be walked again and again.
    public boolean accept(File file) {
      try {
        // toRealPath resolves symbolic links and throws if the target is missing. Such a throw
        // falls into the catch below, and the directory is accepted.
        Path realPath = file.toPath().toRealPath();
        Path parentPath = file.getParentFile().toPath();
        TFACLogger.inventorylogger.debug("Inv dir filter: Input  Dir - " + file);
        TFACLogger.inventorylogger.debug("Inv dir filter: Real   Dir - " + realPath);
        TFACLogger.inventorylogger.debug("Inv dir filter: Parent Dir - " + parentPath);
        // isSameFile compares file identity rather than path text, so the check still holds when
        // the parent path itself goes through a link.
        if (!Files.isSameFile(realPath, parentPath)) {
          return true;
        } else {
          return false;
        }
      } catch (Exception ie) {
        // Any failure here (a broken link, or a file with no parent) accepts the directory, so the
        // walk goes on and does not lose a whole subtree.
        TFACLogger.inventorylogger
            .debug("Inv dir filter: Exception found for " + file.toString());
        return true;
      }
    }
  };

  // -------------- CONSTRUCTORS ------------------------
  public TFAInventoryManager() {
  }

  public TFAInventoryManager(Action callingAction) {
    // run() reads the request arguments from this action and writes its RUNNING, COMPLETE and
    // failed states back to it.
    this.callingAction = callingAction;
  }

  public TFAInventoryManager(Action callingAction, Set<String> dirList) {
    this.callingAction = callingAction;
    // A non-null set sends run() down the per-directory branch, described at the field.
    this.dirList = dirList;
  }

  // ----------------------------------------------------

  public static Thread getInventoryThread() {
    // Returns null until some manager has called setInventoryThread.
    return inventoryThread;
  }

  public static TFAInventoryManager getInventoryManager() {
    // This is the manager that last claimed the run. stopCurrentInventoryThread clears it back to
    // null.
    return inventoryManager;
  }

  /**
   * Set the inventory thread
   */
  private void setInventoryThread() {
    // Always called while run() holds the TFAInventoryManager.class lock, so claiming the run and
    // checking InventoryRun availability happen as one step with respect to other managers.
    inventoryThread = Thread.currentThread();
    inventoryManager = this;
    TFACLogger.inventorylogger
        .info("Setting Inventory Thread : " + inventoryThread.getId());
  }

  /**
   * Update the InventoryRun table to indicate the current run as aborted or interrupted.
   * 
   * @param invrun Reference to the InventoryRun entity.
   */
  private void updateInvRunAsInterrupted(InventoryRun invrun) {
    // Accepts null and does nothing for it. Failures while storing are only logged, so callers can
    // go on to return normally. Global.inventoryAborted is set only after the record has been
    // stored.
    try {
      if (invrun != null) {
        invrun.setStatusFailed("INTERRUPTED");
        invrun.store();
        Global.inventoryAborted = true;
      }
    } catch (Exception e) {
      TFACLogger.inventorylogger
          .error("Exception in updateInvRunAsInterrupted() : " + e.getMessage(), e);
    }
  }

  /**
   * Stop the currently running inventory thread
   */
  private synchronized void stopCurrentInventoryThread() {
    // Synchronized on this instance, not on the class lock; run() calls it while already holding
    // the class lock. The earlier manager is told to stop through its keeprunning flag, and its
    // action is stored as failed with "Interrupted".
    try {
      TFACLogger.inventorylogger.info("Interrupting current Inventory Thread");
      // The reference is cleared after the flag is set. From then on, the wait loop in run() can
      // only see that the old run has ended through thread liveness or through isInvRunAvailable.
      if (inventoryManager != null) {
        TFACLogger.inventorylogger.debug(
            "Inventory Manager Thread Args : " + inventoryManager.callingAction.getActionRequestArgs());
        inventoryManager.keeprunning = false;
        inventoryManager.callingAction.setActionFailed("Interrupted");
        inventoryManager.callingAction.store();
        inventoryManager = null;
      }

      if (null != inventoryThread && inventoryThread.isAlive()) {
        int count = 0;
        // Waits at most 10 rounds of 1 second, about 10 seconds. The method then returns even if
        // the old thread is still alive, because that thread stops at its next keeprunning check.
        while (count < 10 && null != inventoryThread && inventoryThread.isAlive()) {
          count++;
          try {
            Thread.sleep(1000L);
          } catch (InterruptedException e) {
            TFACLogger.inventorylogger
                .error("Exception while waiting for Inv Thread : " + e.getMessage(), e);
          }
        }
      }

      // Set on every path that reaches here, whether or not a previous manager or thread was
      // found.
      Global.inventoryAborted = true;

    } catch (Exception e) {
      TFACLogger.inventorylogger
          .error("Exception in stopCurrentInventoryThread() : " + e.getMessage(), e);
    }
  }

  /**
   * Get formatted date
   * 
   * @return String containing date
   */
  private static String getDateTime() {
    // A new SimpleDateFormat is made on each call because that class is not thread-safe. The
    // result uses the default time zone and the 24-hour clock.
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    Date date = new Date();
    return dateFormat.format(date);
  }

  /**
   * Check if there's a currently running inventory
   * 
   * @return boolean
   */
  public static boolean isInventoryRunning() {
    // The InventoryRun record is keyed by host name. When no record exists yet, the result is
    // false.
    InventoryRunDA invRunDA = new InventoryRunDA();
    InventoryRun ir = invRunDA.pIdx.get(Properties.getHostName());
    if (ir != null && ir.isRunning()) {
      return true;
    }
    return false;
  }

  /**
   * Filter files and process a directory
   * 
   * @param dirPath Absolute path to the File Directory
   */
  private void processDir(String dirPath) {
    // Older sequential walk, which processDirectory extends. It lists every file under dirPath
    // recursively with an accept-all filter, so no age, ignore-list or special-file exclusion
    // applies here. Each file is created or refreshed, typed, line-counted, sampled or dated from
    // its name, and then stored.
    boolean samplingEnabled = true;
    long startTime = System.currentTimeMillis();

    // Builds a map from type name to FileType so each entity's type definition is found with one
    // lookup. processDirectory, processDirectoryFilesInParallel and reloadFileMetadata build the
    // same map.
    Vector fileTypes = MatchFileTypes.getInstance().getFileTypes();
    Map fileTypeMap = new HashMap();
    for (Object type : fileTypes) {
      FileType f_type = (FileType) type;
      fileTypeMap.put(f_type.getName(), f_type);
    }

    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return true;
      }
    };

    long listStartTime = System.currentTimeMillis();
    Collection<File> listFiles = FileList.listFiles(new File(dirPath), filter, true);
    long listEndTime = System.currentTimeMillis();
    TFACLogger.inventorylogger.error("Time taken to list files in milliseconds : "
        + (listEndTime - listStartTime) + " for : " + dirPath);
    TFACLogger.inventorylogger.debug("Got list of files to process : " + listFiles.size());
    FileEntity fileEntity = null;
    for (File file : listFiles) {
      long startTimeFile = System.currentTimeMillis();
      FileEntityDA fileEntityDA = new FileEntityDA();
      PrimaryIndex<String, FileEntity> allFilesPriIdx = fileEntityDA.pIdx;
      // The absolute path is the primary key of FileEntity. A null result means the file is new to
      // the store.
      fileEntity = allFilesPriIdx.get(file.getAbsolutePath());
      long endLookup = System.currentTimeMillis();
      TFACLogger.inventorylogger.error("Time taken to look up entity in milliseconds : "
          + (endLookup - startTimeFile) + " for : " + file.getAbsolutePath());
      // Checked after the lookup, so an interrupt leaves the remaining files unprocessed and
      // nothing is stored for the current one.
      if (Thread.currentThread().isInterrupted()) {
        TFACLogger.inventorylogger.info("InventoryThread interrupted while iterating files.");
        return;
      }

      if (fileEntity == null) {
        TFACLogger.inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
        fileEntity = new FileEntity(file);
      } else {
        TFACLogger.inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
        fileEntity.updateFromFile(file);
      }

      long fileTypeStartTime = System.currentTimeMillis();
      // A type already stored on the entity is kept. Only an untyped entity goes through type
      // matching.
      if (fileEntity.getType() == null) {
        fileEntity.setFileType();
      }
      long fileTypeEndTime = System.currentTimeMillis();
      TFACLogger.inventorylogger
          .error("Time taken to set file type in milliseconds : " + (fileTypeEndTime - fileTypeStartTime)
              + " for : " + file.getAbsolutePath());

      if (fileEntity.getType() != null) {

        // Sampling needs both the local switch and the global Properties.samplingEnabled setting.
        if ((samplingEnabled) && (Properties.samplingEnabled)) {
          boolean sample = false;
          FileType fT = (FileType) fileTypeMap.get(fileEntity.getType());

          // Only a type whose inventory action is SAMPLE, in any letter case, has its timestamps
          // found by reading the file.
          if ((fT.getInventoryAction() != null) && (fT.getInventoryAction().equalsIgnoreCase("SAMPLE"))) {
            sample = true;
          }

          // set number of lines
          try {
            // Lines are counted here for every typed file before sampling is decided, unlike
            // sampleFile, which reuses a count already stored.
            fileEntity.setNumberOfLines(FileList.countLines(file.getPath()));
          } catch (IOException e) {
            TFACLogger.inventorylogger.info("Cannot count lines for file " + file.getPath());
            e.printStackTrace();
          }

          // Special files get their timestamps from their names below, so sampling their content
          // is skipped.
          boolean isSpecialFile = isSpecialFile(fileEntity.getFileName());

          if ((sample) && (!isSpecialFile)) {
            TFACLogger.inventorylogger.debug("Sampling file : " + fileEntity.getFileName());
            long startLookingForFirstTimeStamp = System.currentTimeMillis();
            // The first pass uses false. Only when that finds nothing while a date pattern is
            // known is the more thorough true pass tried.
            fileEntity.lookForFirstTimestamp(false);
            long endLookingForFirstTimeStamp = System.currentTimeMillis();
            TFACLogger.inventorylogger.debug(
                "Done looking for first timestamp : " + fileEntity.getFirstTime());
            // check if we found first time stamp
            if ((fileEntity.getFirstTime() == null) && (fileEntity.getDatePattern() != null)) {
              TFACLogger.inventorylogger.info("Could not find first time stamp for "
                  + fileEntity.getFileName() + " with date pattern : " + fileEntity.getDatePattern());
              // Second attempt at the first timestamp. The last timestamp is only looked for once
              // a first one exists.
              fileEntity.lookForFirstTimestamp(true);
            }

            if (fileEntity.getFirstTime() != null) {
              long startLookingForLastTimeStamp;
              long endLookingForLastTimeStamp;

              TFACLogger.inventorylogger.debug(
                  "Started looking for lastTimestamp : " + System.currentTimeMillis() / 1000);
              startLookingForLastTimeStamp = System.currentTimeMillis();
              // Same two-pass rule as for the first timestamp: false first, then true only when a
              // date pattern is known.
              fileEntity.setLastTimestamp(false);
              endLookingForLastTimeStamp = System.currentTimeMillis();
              TFACLogger.inventorylogger
                  .debug("Done looking for lastTimestamp : " + fileEntity.getLastTime()
                      + " " + System.currentTimeMillis() / 1000);
              // check if we found last time stamp
              if ((fileEntity.getLastTime() == null) && (fileEntity.getDatePattern() != null)) {
                TFACLogger.inventorylogger.info("Could not find last time stamp for "
                    + fileEntity.getFileName() + " with date pattern : " + fileEntity.getDatePattern());
                // Second attempt at the last timestamp, made only when the first pass found
                // nothing while a date pattern is known.
                fileEntity.setLastTimestamp(true);
              }
              TFACLogger.inventorylogger
                  .info("Time taken to get firstTimestamp in milliseconds : "
                      + (endLookingForFirstTimeStamp - startLookingForFirstTimeStamp)
                      + " Time taken to get lastTimestamp in milliseconds : "
                      + (endLookingForLastTimeStamp - startLookingForLastTimeStamp)
                      + " for file : " + fileEntity.getFileName());
            } else {
              TFACLogger.inventorylogger.info("Could not find first time stamp for "
                  + fileEntity.getFileName() + " after bruteforce");
            }
          }

          if (isSpecialFile) {
            String fileName = fileEntity.getFileName();
            TFACLogger.inventorylogger.debug("Found special file : " + fileName);
            try {
              // Takes the text between the last "_" and the last ".dat", shaped like
              // name_yy.MM.dd.HHmm.dat. If the name does not contain ".dat" after the last "_",
              // substring throws and the outer catch logs it.
              String shortName = fileName.substring(fileName.lastIndexOf("_") + 1,
                  fileName.lastIndexOf(".dat"));
              DateFormat format = new SimpleDateFormat("yy.MM.dd.HHmm");
              Date date = null;
              try {
                // If parsing fails, date stays null. c.setTime(null) then throws, and the outer
                // catch logs it, after the first timestamp has already been set to null.
                date = format.parse(shortName);
              } catch (ParseException e) {
                e.printStackTrace();
              }
              fileEntity.setFirstTimestamp(date);
              Calendar c = Calendar.getInstance();
              c.setTime(date);
              // The covered span is taken as one hour after the time in the name.
              c.add(Calendar.HOUR_OF_DAY, 1);
              Date lastDate = c.getTime();
              fileEntity.setLastTimestamp(lastDate);
              TFACLogger.inventorylogger.debug("First timestamp : " + fileEntity.getFirstTime());
              TFACLogger.inventorylogger.debug("Last timestamp : " + fileEntity.getLastTime());
            } catch (Exception e) {
              TFACLogger.inventorylogger
                  .debug("Exception in getting dates from special file: " + fileName);
            }
          }

          TFACLogger.inventorylogger.debug("Storing Entity: " + fileEntity.getFileName());
        }
      }

      long startFileEntityTime = System.currentTimeMillis();
      // Stored whether or not a type was found, so untyped files stay in the inventory.
      fileEntity.store();

      long endFileEntityTime = System.currentTimeMillis();
      TFACLogger.inventorylogger
          .debug("Time taken to store file entity in milliseconds : "
              + (endFileEntityTime - startFileEntityTime) + " for : "
              + file.getAbsolutePath());
      long endTime = System.currentTimeMillis();
      TFACLogger.inventorylogger.debug("Time taken to process entity in milliseconds : "
          + (endTime - startTimeFile) + " for : " + file.getAbsolutePath());
    }

    long endTime = System.currentTimeMillis();
    TFACLogger.inventorylogger.debug("Time taken to process directory in seconds : "
        + (endTime - startTime) / 1000 + " for : " + dirPath);
  }

  /**
   * Filter files and process a directory
   * 
   * @param dirPath Absolute path to the File Directory
   * @param fileFilter Reference to IOFileFilter which is created for the directory.
   * @param consumer True if the collection policy of the directory is noexclusions, so files
   *        failing the ASCII test are still inventoried
   * @throws ThreadInterruptedException
   */
  private void processDirectory(String dirPath, IOFileFilter fileFilter, Boolean consumer) throws ThreadInterruptedException {
    // Walks one directory with the filter from createFilter. For files already in the store it
    // refreshes type-derived settings and checks scan registration. New files are admitted through
    // existence, size and ASCII checks. Each file is then typed, sampled and passed to
    // storeAndIndex. Files matching the special patterns are handled afterwards by
    // processSpecialFiles.
    boolean samplingEnabled = true;
    long startTime = System.currentTimeMillis();
    Map<String, Object> metrics = new HashMap<String, Object>();
    // The map is normally placed in invMetrics by the caller just before this call, so the figures
    // recorded here land in the same per-directory entry as the caller's Duration.
    if (invMetrics.containsKey(dirPath)) {
      metrics = (HashMap<String, Object>) invMetrics.get(dirPath);
    } else {
      metrics = new HashMap<String, Object>();
      invMetrics.put(dirPath, metrics);
    }

    Vector fileTypes = MatchFileTypes.getInstance().getFileTypes();
    Map fileTypeMap = new HashMap();
    for (Object type : fileTypes) {
      FileType f_type = (FileType) type;
      fileTypeMap.put(f_type.getName(), f_type);
    }

    // Check if thread is interrupted
    if (!keeprunning) {
      // An early stop leaves the metrics entry without file counts.
      TFACLogger.inventorylogger.info("keeprunning is false, return from processDirectory");
      return;
    }

    FileEntity fileEntity = null;
    try {
      long startListTimeDir = System.currentTimeMillis();
      Iterator iterFiles = null;

      // Skip the symbolic link directory filter for tfaml runs and chad trace directories
      if (Properties.tfamlRun
          || Pattern.compile(".*trace[/\\\\]chad.*", Pattern.CASE_INSENSITIVE).matcher(dirPath).find()) {
        // For tfaml runs, or paths containing trace/chad or trace\chad in any case, every file is
        // listed recursively with no file filter. That means no age limit, no ignore lists and no
        // self-link check on directories. Example: a path ending in /Trace/CHAD takes this branch.
        iterFiles = FileUtils.iterateFiles(new File(dirPath), null, true);
      } else {
        // fileFilter decides which files are returned, and dirFilter decides which subdirectories
        // are entered.
        iterFiles = FileUtils.iterateFiles(new File(dirPath), fileFilter, dirFilter);
      }

      long endListTimeDir = System.currentTimeMillis();
      TFACLogger.inventorylogger.debug("Time taken to get list of files in milliseconds : "
          + (endListTimeDir - startListTimeDir) + " for : " + dirPath);
      // Records only the time taken by the iterateFiles call above.
      metrics.put("Time taken to create filelist",
          Utilities.elapsedTimeMs(startListTimeDir) + "ms");

      long fileCount = 0;
      double fileSizesMb = 0.0;

      while (iterFiles.hasNext()) {
        File file = null;
        file = (File) iterFiles.next();

        // Counted before any skip, so stack files, zero-length files and rejected files are
        // included in the count and in the average size.
        fileCount++;
        // Bytes divided by 1,000,000 give decimal megabytes. Example: files of 2,000,000,
        // 1,000,000 and 0 bytes add up to 3.0, and after the division below they report an average
        // of 1.00MB.
        fileSizesMb += (double) file.length() / 1000000;
        boolean isNewFile = false;

        if (!keeprunning) {
          TFACLogger.inventorylogger
              .info("keeprunning is false, return from processDirectory");
          return;
        }
        // Do not add TFA stack files
        if (file.getName().matches("core_.*_stack")) {
          // String.matches needs the whole name to fit, so core_12_stack is ignored while
          // core_12_stack.txt is not.
          TFACLogger.inventorylogger
              .debug("Ignoring TFA Stack File : " + file.getAbsolutePath());
          continue;
        }

        // the absolute path is the key of the file to process
        // if this key is not found we create a new entity otherwise we update it.
        FileEntityDA fileEntityDA = new FileEntityDA();
        // A new data accessor is made for each file. The lookup is by absolute path, the primary
        // key.
        PrimaryIndex<String, FileEntity> allFilesPriIdx = fileEntityDA.pIdx;
        TFACLogger.inventorylogger.debug("Looking up file in BDb : " + file.getAbsolutePath());
        long startTimeFile = System.currentTimeMillis();
        fileEntity = allFilesPriIdx.get(file.getAbsolutePath());
        long lookupTimeFile = System.currentTimeMillis();
        TFACLogger.inventorylogger
            .debug("Time taken to look up file in bdb in milliseconds : "
                + (lookupTimeFile - startTimeFile) + " for : " + file.getAbsolutePath());

        if (fileEntity != null) {
          // Uses the size recorded on the stored entity, because updateFromFile has not run yet.
          if (fileEntity.getFileSize() == 0) {
            TFACLogger.inventorylogger
                .info("Ignoring Zero Length File : " + file.getAbsolutePath());
            continue;
          }

          // Registering here lets existing real-time-tail files that have no scan record yet start
          // being tailed, even when they were stored earlier.
          if (addAsScanFileEntity(fileEntity)) {
            isNewAlertLog = true;
          }
          if (fileEntity.getType() != null) {
            FileType f_type = (FileType) fileTypeMap.get(fileEntity.getType());
            if (f_type != null) {
              // These flags are copied from the current type definition each time, so changes to
              // file type settings reach entities that are already stored.
              fileEntity.setUseDfOnly(f_type.isUseDfOnly());
              fileEntity.setKeepHeaderLines(f_type.getKeepHeaderLines());
              TFACLogger.inventorylogger
                  .debug("Set New Attributes : " + fileEntity.getFileName() + " use_df_only: "
                      + fileEntity.isUseDfOnly() + " keep_header_lines: " + fileEntity.getKeepHeaderLines());

              // If the entity's date pattern is no longer one of its type's patterns, it is set to
              // null. The next log line shows whatever getDatePattern returns after that. When the
              // type lists no patterns, the stored pattern is kept.
              if ((fileEntity.getDatePattern() != null) && (f_type.getDatePatterns().size() > 0)) {
                if (!f_type.getDatePatterns().contains(fileEntity.getDatePattern())) {
                  String oldDTP = fileEntity.getDatePattern();
                  TFACLogger.inventorylogger
                      .debug("Old datepattern : " + fileEntity.getFileName() + oldDTP);
                  fileEntity.setDatePattern(null);
                  String newDTP = fileEntity.getDatePattern();

                  TFACLogger.inventorylogger.debug(
                      "Set New datepattern : " + fileEntity.getFileName() + newDTP);
                }
              }
            }
          } else {
            // Entities without a type get the literal component string "NULL".
            fileEntity.setComponent("NULL");
          }

          TFACLogger.inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
          // Refreshes the stored entity from the file on disk before typing and sampling.
          fileEntity.updateFromFile(file);
        }

        // Support for new files
        boolean asciiFailedFlag = false;
        if (fileEntity == null) {
          // New files that have vanished or are empty are skipped and never stored, unlike
          // existing entities, which are refreshed.
          if (!file.exists() || file.length() == 0) {
            TFACLogger.inventorylogger
                .info("Ignoring Non Existing or Zero Length File : " + file.getAbsolutePath());
            continue;
          }

          // Ignore non-ASCII test for trc.gz files
          if ((file.getName().endsWith(".trc.gz")) || (file.getName().endsWith(".evtx"))) {
            // Compressed traces and event logs are binary. They skip the ASCII test but are
            // flagged, so sampleFile neither counts their lines nor samples them.
            asciiFailedFlag = true;
          } else if (((Global.kvBool.get("scandiskmon"))
              && (file.getName().contains("diskmon.trc")))
              || (!file.getName().endsWith(".trc") && !file.getName().endsWith(".log")
              && !file.getName().endsWith(".trm") && !file.getName().endsWith(".trw"))) {
            // Skip the file if it is not an ASCII file, unless its directory has no exclusions
            try {
              // The ASCII test runs for diskmon.trc files when scandiskmon is on, and for any name
              // not ending in .trc, .log, .trm or .trw. Example: foo.xml is tested, alert.log is
              // not.
              if (!FileHelper.isAsciiText(file.getAbsolutePath())) {
                // consumer carries the noexclusions policy. Under it a non-ASCII file is kept but
                // flagged; otherwise it is skipped.
                if (consumer) {
                  asciiFailedFlag = true;

                  TFACLogger.inventorylogger.info("This file failed ASCII test : "
                      + file.getAbsolutePath() + " but will be inventoried because "
                      + "the collection policy of its parent directory is set to noexclusions");
                } else {
                  continue;
                }
              }
            } catch (IOException e) {
              e.printStackTrace();
              // A file whose content cannot be read for the test is skipped.
              continue;
            }
          }

          TFACLogger.inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
          fileEntity = new FileEntity(file);
          isNewFile = true;
        }

        // Checked after admission and before any type matching or storing, so an interrupt leaves
        // the new entity unstored.
        if (Thread.currentThread().isInterrupted()) {
          TFACLogger.inventorylogger.info("InventoryThread interrupted while iterating files.");
          return;
        }

        long startFileTypeTime = System.currentTimeMillis();

        // Type matching runs only for entities with no stored type, including every new one.
        if (fileEntity.getType() == null) {
          fileEntity.setFileType();
        }

        long endFileTypeTime = System.currentTimeMillis();
        TFACLogger.inventorylogger
            .debug("Time taken to set file type in milliseconds : "
                + (endFileTypeTime - startFileTypeTime) + " for : "
                + file.getAbsolutePath(), 4);

        TFACLogger.inventorylogger
            .debug("Done Setting file type for entry : " + file.getAbsolutePath());

        if ((fileEntity.getType() != null) && (samplingEnabled)) {
          // consumer is false, so the first timestamp is looked for first and the last only when
          // the first is found.
          sampleFile(fileEntity, fileTypeMap, asciiFailedFlag, file, false);
        }

        TFACLogger.inventorylogger.debug("Storing Entity: " + fileEntity.getFileName());

        long startTimeFileEntity = System.currentTimeMillis();
        // Stores only when the file maps to a base directory. Only new files are indexed in
        // Lucene.
        storeAndIndex(isNewFile, file, fileEntity);
        long endTimeFileEntity = System.currentTimeMillis();
        TFACLogger.inventorylogger
            .debug("Time taken to store file entity in BDb in milliseconds : "
                + (endTimeFileEntity - startTimeFileEntity) + " for : "
                + fileEntity.getFileName(), 4);
      } // end while

      metrics.put("Number of files checked", String.valueOf(fileCount));
      // Guards the average, because 0.0 / 0 would give NaN.
      if (fileCount != 0) {
        fileSizesMb /= fileCount;
      } else {
        fileSizesMb = 0.0;
      }
      metrics.put("Average size of files checked", String.format("%.2f", fileSizesMb) + "MB");
      // Process the files matching the special file patterns separately
      processSpecialFiles(dirPath);
      // Files matching the special patterns are left out by createFilter, so the
      // processSpecialFiles call above adds them in a separate pass.
      long endTime = System.currentTimeMillis();
      TFACLogger.inventorylogger.debug("Time taken to process directory in seconds : "
          + (endTime - startTime) / 1000 + " for : " + dirPath, 4);
    } catch (IllegalArgumentException e) {
      // FileUtils.iterateFiles throws IllegalArgumentException when dirPath is not an existing
      // directory. That case is logged at debug level only, and the metrics entry stays partly
      // filled.
      TFACLogger.inventorylogger.debug("Caught Exception " + e.getMessage()
          + " in processing directory : " + dirPath);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Decides whether to read the file for timestamps and does so. Lines are counted unless the file
   * failed the ASCII test. Sampling happens only when the type's action is SAMPLE, the line count
   * is not -1 and the file is not ASCII-failed. consumer picks the order: true looks for the last
   * timestamp and then the first, always both; false looks for the first and then the last only if
   * a first was found.
   */
  public void sampleFile(FileEntity fileEntity, Map<String, FileType> fileTypeMap, boolean asciiFailedFlag,
                         File file, boolean consumer) {
    boolean samplingEnabled = true;
    boolean sampleFileFlag = true;

    // With sampling turned off globally, neither lines nor timestamps are touched.
    if (Properties.samplingEnabled) {
      boolean sample = false;
      FileType f_type = fileTypeMap.get(fileEntity.getType());

      // An entity whose type name is missing from the map simply is not sampled.
      if ((f_type != null) && (f_type.getInventoryAction() != null)
          && (f_type.getInventoryAction().equalsIgnoreCase("SAMPLE"))) {
        sample = true;
      }


      // set number of lines
      try {
        if (!asciiFailedFlag)  {
          // A stored count of 0 is taken as not yet counted, so an empty or unreadable count is
          // worked out again on later runs.
          int numLines = fileEntity.getNumberOfLines();
          // Avoid computing number of lines if already present
          if (numLines == 0) {
            numLines = FileList.countLines(file.getPath());
            fileEntity.setNumberOfLines(numLines);

          }
          // countLines returns -1 for files it judges unsuitable. Such files keep their count but
          // are not sampled.
          if (numLines == -1) {
            TFACLogger.inventorylogger.info("File " + fileEntity.getFileName()
                + " is not fit for sampling");
            sampleFileFlag = false;
          }
        }

      } catch (IOException e) {
        TFACLogger.inventorylogger.info("Cannot count lines for file " + file.getPath());
        e.printStackTrace();
      }

      // Example: a SAMPLE type with 500 lines and ASCII passed samples; the same file with a count
      // of -1, or flagged ASCII-failed, does not.
      if ((!sample) || (!sampleFileFlag) || (asciiFailedFlag)) {
        samplingEnabled = false;
      }

      if (samplingEnabled) {
        if (!asciiFailedFlag) {
          TFACLogger.inventorylogger.debug("Sampling file : " + fileEntity.getFileName());
          if (consumer) {
            // Reload threads pass true, so the end of the file is read first.
            checkForLastTimeStamp(fileEntity);
            checkForFirstTimeStamp(fileEntity);
          } else {
            checkForFirstTimeStamp(fileEntity);
            // Without a first timestamp the last one is not searched for.
            if (fileEntity.getFirstTime() != null) {
              checkForLastTimeStamp(fileEntity);
            } else {
              TFACLogger.inventorylogger.info("Could not find first time stamp for "
                  + fileEntity.getFileName() + " after bruteforce");
            }
          }
        }
      }
    }
  }

  private void checkForLastTimeStamp(FileEntity fileEntity) {
    long startLookingForLastTimeStamp = System.currentTimeMillis();
    // The first pass uses false. The true pass below is tried only when nothing was found, a date
    // pattern is known and use_df_only is off.
    fileEntity.setLastTimestamp(false);
    TFACLogger.inventorylogger
        .debug("Done looking for lastTimestamp : " + fileEntity.getLastTime() + " "
            + System.currentTimeMillis() / 1000);
    // check if we found last time stamp
    if ((fileEntity.getLastTime() == null) && (fileEntity.getDatePattern() != null)
        && (!fileEntity.isUseDfOnly())) {
      TFACLogger.inventorylogger.info(
          "Could not find last time stamp for " + fileEntity.getFileName() + " with date pattern : "
              + fileEntity.getDatePattern());
      // With use_df_only on, the second pass is never made; the condition below only logs that
      // case.
      fileEntity.setLastTimestamp(true);
    }
    if ((fileEntity.getLastTime() == null) && (fileEntity.isUseDfOnly())
        && (fileEntity.getDatePattern() != null)) {
      TFACLogger.inventorylogger.info(
          "Could not find last time stamp for " + fileEntity.getFileName() + " with date pattern : "
              + fileEntity.getDatePattern() + "in file_type_patterns");
      TFACLogger.inventorylogger
          .info("use_df_only is set to true and hence will not set last time stamp");
    }
    long endLookingForLastTimeStamp = System.currentTimeMillis();
    TFACLogger.inventorylogger.debug(" Time taken to get lastTimestamp in milliseconds : "
        + (endLookingForLastTimeStamp - startLookingForLastTimeStamp) + " for file : "
        + fileEntity.getFileName(), 4);
  }

  private void checkForFirstTimeStamp(FileEntity fileEntity) {
    long startLookingForFirstTimeStamp = System.currentTimeMillis();
    // Same two-pass rule as checkForLastTimeStamp: false first, then true only when nothing was
    // found, a date pattern is known and use_df_only is off.
    fileEntity.lookForFirstTimestamp(false);
    TFACLogger.inventorylogger
        .debug("Done looking for first timestamp : " + fileEntity.getFirstTime());
    // check if we found first time stamp
    if ((fileEntity.getFirstTime() == null) && (fileEntity.getDatePattern() != null)
        && (!fileEntity.isUseDfOnly())) {
      TFACLogger.inventorylogger.info(
          "Could not find first time stamp for " + fileEntity.getFileName()
              + " with date pattern : " + fileEntity.getDatePattern());
      // The more thorough pass runs only in the case just tested.
      fileEntity.lookForFirstTimestamp(true);
    }
    if ((fileEntity.getFirstTime() == null) && (fileEntity.isUseDfOnly())
        && (fileEntity.getDatePattern() != null)) {
      TFACLogger.inventorylogger.info(
          "Could not find first time stamp for " + fileEntity.getFileName()
              + " with date pattern : " + fileEntity.getDatePattern() + "in file_type_patterns");
      TFACLogger.inventorylogger
          .info("use_df_only is set to true and hence will not set first time stamp");
    }
    long endLookingForFirstTimeStamp = System.currentTimeMillis();
    TFACLogger.inventorylogger.debug("Time taken to get firstTimestamp in milliseconds : "
        + (endLookingForFirstTimeStamp - startLookingForFirstTimeStamp) + " for file : "
        + fileEntity.getFileName(), 4);
  }

  /**
   * Each FileProcessorThread adds its own name when it finishes. The dispatch loop takes one name
   * per finished worker to free a slot.
   */
  private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
  /**
   * Read once when the manager is built. It caps how many workers run at the same time in
   * processDirectoryFilesInParallel.
   */
  int thread_pool_size = Global.getThreadPoolSizeForInventory();
  /**
   * Workers started but not yet taken off the queue. It goes back to 0 once the drain loop at the
   * end of a directory has taken every name.
   */
  int numWorkers = 0;
  /**
   * Grows across all directories of a run and is used in worker thread names, for example "Thr 7".
   */
  int count = 0;
  int numProcessedDirs = 0;

  /**
   * Used when a directory holds more files than the switch count. FileList.createFileList writes
   * the candidate paths to a temporary file, limited by elapsedAgeInMinutes. Each line that passes
   * the optional inventory patterns starts one FileProcessorThread, with at most thread_pool_size
   * running. Before returning, the method waits for every worker and then deletes the temporary
   * list.
   */
  private void processDirectoryFilesInParallel(TFADirectory dirToProcess, long elapsedAgeInMinutes)
      throws FileNotFoundException, IOException, InterruptedException {

    Map<String, Object> metrics = new HashMap<String, Object>();
    if (invMetrics.containsKey(dirToProcess.getDirectoryPath())) {
      metrics = (HashMap<String, Object>) invMetrics.get(dirToProcess.getDirectoryPath());
    } else {
      metrics = new HashMap<String, Object>();
      invMetrics.put(dirToProcess.getDirectoryPath(), metrics);
    }

    Vector fileTypes = MatchFileTypes.getInstance().getFileTypes();
    Map fileTypeMap = new HashMap();
    for (Object type : fileTypes) {
      FileType f_type = (FileType) type;
      fileTypeMap.put(f_type.getName(), f_type);
    }

    String dirPath = dirToProcess.getDirectoryPath();

    if (Global.offlineMode)
      TFACLogger.inventorylogger.error("Creating filelist for " + dirPath);
    // ----- Call createFileList -----
    long startTimeFileList = System.currentTimeMillis();
    // The list depends on elapsedAgeInMinutes. run() caps that age at 4320 minutes, so the listing
    // covers at most the last 72 hours.
    File fileList = FileList.createFileList(dirPath, elapsedAgeInMinutes);
    long endTimeFileList = System.currentTimeMillis();
    TFACLogger.inventorylogger.debug("Length of the FileList : " + fileList.length());

    if (Global.offlineMode)
      TFACLogger.inventorylogger
          .error("Time taken in seconds to create filelist for : " + dirPath + " is : "
          + ((endTimeFileList - startTimeFileList) / 1000));

    // Records only the time taken to build the list file.
    metrics.put("Time taken to create filelist",
        Utilities.elapsedTimeMs(startTimeFileList) + "ms");

    // check if policy of this directory is to avoid exclusions
    boolean ignoreChecks = false;
    if (null != dirToProcess.collectionPolicy) {
      // The noexclusions policy is passed to every worker as ignoreChecks. Workers then skip the
      // ignore-list checks and keep non-ASCII files.
      if (dirToProcess.collectionPolicy.equals("noexclusions")) {
        TFACLogger.inventorylogger.info("Not performing "
            + "ignoreFiles and ignoreExtensions checks " + "on this directory : " + dirPath
            + " because its collection policy is set to : "
            + dirToProcess.collectionPolicy);
        ignoreChecks = true;
      }
    }

    // These count only lines that were dispatched, so lines rejected by the patterns are not in
    // the metrics.
    long numFileProcessed = 0;
    double sumFileSizesMb = 0.0;

    try (BufferedReader br = new BufferedReader(new FileReader(fileList));) {
      String line;
      while ((line = br.readLine()) != null) {
        // Stops dispatching new lines. Workers already started are still waited for by the drain
        // loop below.
        if (keeprunning == false) {
          TFACLogger.inventorylogger
              .info("keeprunning is false, return from processDirectoryFilesInParallel");
          break;
        }

        boolean regex_invpattern_found = false;
        // The patterns are read and compiled again for every line.
        List<String> forcedPatterns = dirToProcess.getInvPatterns();
        if (forcedPatterns != null) {
          TFACLogger.inventorylogger.debug("Size of dirInvPatterns : " + forcedPatterns.size());
        } else {
          TFACLogger.inventorylogger.debug("dirInvPatterns is null");
        }

        if ((forcedPatterns != null) && (forcedPatterns.size() > 0)) {
          Pattern[] patterns = new Pattern[forcedPatterns.size()];
          int flags = Pattern.CASE_INSENSITIVE;
          int i = 0;
          for (String p : forcedPatterns) {
            // Patterns compare case-insensitively. matches() below needs the whole trimmed line to
            // fit.
            patterns[i++] = Pattern.compile(p, flags);

          }
          String vfile = line.trim();
          for (Pattern pattern : patterns) {
            // Example: with pattern .*\.trc, /d/a.trc is dispatched and /d/a.log is skipped.
            if (pattern.matcher(vfile).matches()) {
              regex_invpattern_found = true;
              break;
            }
          }
          // A line that fits no pattern starts no worker and does not change numWorkers.
          if (!regex_invpattern_found)
            continue;
        }
        // The wait below brings numWorkers back under the cap every time it reaches
        // thread_pool_size, so after this increment it is at most thread_pool_size and the check
        // below passes.
        numWorkers++;
        count++;
        if (numWorkers <= thread_pool_size) {
          File f = new File(line);
          numFileProcessed++;
          // Sizes are added when work is dispatched, not when it completes, so files a worker
          // later skips still count toward the average.
          sumFileSizesMb += (double) f.length() / 1000000;
          TFACLogger.inventorylogger.debug("Started new FileProcessorThread : " + line);
          FileProcessorThread t =
              new FileProcessorThread("Thr " + count, line, fileTypeMap, ignoreChecks);
          // The worker shares this manager's queue and fileTypeMap and reports back by adding its
          // name to queue.
          t.start();
        }

        if (numWorkers == thread_pool_size) {
          // Here we check if some thread is free to give us more work
          TFACLogger.inventorylogger.debug("Limit reached for files, waiting for threads to be free... ");
          String output = null;
          do {
            // Polls in 1-second steps until any worker's name arrives. keeprunning is not checked
            // during this wait, and a worker that never reports would keep it waiting.
            output = queue.poll(1, TimeUnit.SECONDS);
            TFACLogger.inventorylogger.debug("Output from queueForFiles : " + output);
          } while (output == null);
          numWorkers--;
        }
      }
      metrics.put("Number of files checked", String.valueOf(numFileProcessed));
      if (numFileProcessed != 0) {
        sumFileSizesMb /= numFileProcessed;
      } else {
        sumFileSizesMb = 0.0;
      }
      metrics.put("Average size of files checked", String.format("%.2f", sumFileSizesMb) + "MB");
      TFACLogger.inventorylogger.debug("numWorkers : " + numWorkers + " count : " + count);
      // Takes one name for each worker still running. After this every dispatched worker has
      // finished, so the temporary list can be deleted and numWorkers is 0 for the next directory.
      while (numWorkers > 0) {
        String output = null;
        do {
          output = queue.poll(1, TimeUnit.SECONDS);
          TFACLogger.inventorylogger.debug("Output from queueForFiles : " + output);
        } while (output == null);
        numWorkers--;
      }
    } catch (FileNotFoundException fnfe) {
      // The exceptions are rethrown. In run() they are not caught per directory, so they end the
      // directory loop there.
      TFACLogger.inventorylogger.error(
          "FileNotFoundException in processDirectoryFilesInParallel due to: " + fnfe);
      throw fnfe;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      // Whatever the outcome, the finally block below deletes the temporary list file.
      throw ioe;
    } catch (InterruptedException ie) {
      ie.printStackTrace();
      throw ie;
    } finally {
      // delete temporary file.
      if (null != fileList)
        fileList.delete();
    }
  }

  private void runRemote(String args) {
    // Sends a request of the form host:runinventory:args. Example: host node1 with args
    // <components>… gives node1:runinventory:<components>….
    RemoteUtil.sendRequest(Properties.getHostName() + ":runinventory:" + args);
  }

  /**
   * Thread body. It prepares the Lucene metadata index and parses arguments. It then claims or
   * waits for the host's run slot, inventories the chosen directories and writes the inventory XML
   * header. Finally it marks the action and run complete and may update the real-time scanner.
   * Failures go through the catches at the end, which set the InventoryRun status to INTERRUPTED
   * or EXCEPTION.
   */
  public void run() {
    // Leaves before any store access. In this case the action and the InventoryRun record keep
    // whatever state they had.
    if (!DbManager.getInstance().isEnvironmentValid()) {
      TFACLogger.inventorylogger.info("TFAInventoryManager : BDB Environment is invalid, exiting thread ...");
      TFACLogger.alertlogger.info("TFAInventoryManager : BDB Environment is invalid, exiting thread");
      return;
    }
    // Whole seconds, used for the total duration reported at the end.
    long invStartTime = System.currentTimeMillis() / 1000;
    invMetrics.put("Inventory start time", new Date().toString());
    String srNumber = Properties.getSrOrBugNum();

    try {
      String indexDir = Properties.outputDir + File.separator + "index_metadata";
      // The metadata indexer is created lazily, only when inventory indexing is on.
      if (IndexGlobals.metadataIndexer == null && Global.indexInventory) {
        TFAIndexer.setMDInstance(Properties.getTFAHome(), indexDir);
      }
      // CELL nodes skip this check and instead dump to Lucene after every run, further below.
      if (Global.indexInventory && !Properties.nodeType.equalsIgnoreCase("CELL")) {
        int numInvDocs = 0;
        String query = "{\"data_type\": \"file\"}";
        // A missing index directory, or an IndexNotFoundException, leaves numInvDocs at 0 and so
        // starts a full dump.
        if (new File(indexDir).exists()) {
          try {
            numInvDocs = new TFAIndexSearcher(Properties.getTFAHome(), indexDir).getOneHit(query);
          } catch (IndexNotFoundException e) {
            TFACLogger.inventorylogger.info("Index Not Found Exception: mdIndex.");
          }
        } else {
          TFACLogger.inventorylogger.info("Metadata index not found");
        }
        TFACLogger.inventorylogger.debug("Found " + numInvDocs + " inventory documents in Lucene Index");
        if (numInvDocs == 0) {
          TFACLogger.inventorylogger.info("Initial inventory dump to lucene started");
          DumpInventoryXMLThread dumpThread = new DumpInventoryXMLThread();
          // offer() fails while another dump is queued, and then no new dump is started. In
          // offline mode this thread waits for the dump to finish.
          if (dumpXmlQueue.offer(dumpThread)) {
            dumpThread.start();
            if (Global.offlineMode) {
              dumpThread.join();
            }
          }
        }
      }
    } catch (Exception e) {
      // Indexing problems are logged only, and the inventory itself still runs.
      TFACLogger.inventorylogger.error("Exception while indexing in Inventory Manager : " + e.getMessage(), e);
    }

    String invArgs = callingAction.getActionRequestArgs();
    TFACLogger.inventorylogger.debug("Inventory run arguments - " + invArgs);
    List<ComponentEntity> componentsList = new ArrayList<ComponentEntity>();
    if (null != invArgs) {
      TFACLogger.inventorylogger.debug("Arguments for Inventory manager thread : " + invArgs);
      // Scheduled runs stop here when the inventory flag is off, unless firstDiscovery is still 0.
      // Manual runs always go on.
      if (!invArgs.contains("manual") && !Global.kvBool.get("inventory")
          && Global.firstDiscovery != 0) {
        TFACLogger.inventorylogger.info("Not Starting Inventory Thread as since this is not manual inventory run and inventory flag is turned OFF");
        return;
      }
      if (Global.firstDiscovery == 0) {
        TFACLogger.inventorylogger.info("Starting Inventory Thread following First Discovery");
      }
      if (invArgs.contains("manual")) {
        // Removes the manual marker so the remaining text can be compared with the running
        // inventory's arguments and parsed as components.
        invArgs = invArgs.replace("-manual", "");
        TFACLogger.inventorylogger.debug("Removed manual flag from arguments. Arguments now :" + invArgs);
      }
      invArgs = invArgs.trim();
      // A -c or -c: prefix forwards the rest of the arguments to the remote request as well. The
      // local run then carries on with the stripped arguments.
      if (invArgs.startsWith("-c:") || invArgs.equals("-c")) {
        invArgs = invArgs.replace("-c:", "").replace("-c", "");
        TFACLogger.inventorylogger.info("Arguments to remote run - " + invArgs);
        runRemote(invArgs);
      }
      if (invArgs.startsWith("<components>")) {
        // Only arguments starting with <components> become a component list. Anything else leaves
        // the list empty, which means every mapped directory.
        componentsList = StringUtil.parseXmlString(invArgs);
      }
    }
    TFACLogger.inventorylogger.info("Components to Inventory : " + componentsList);

    boolean waitForPrevious = false;
    InventoryRunDA invRunDA;
    InventoryRun invRun;
    // The class lock makes sure that only one manager creates the host's InventoryRun record when
    // several start at once.
    synchronized (TFAInventoryManager.class) {
      invRunDA = new InventoryRunDA();
      invRun = invRunDA.pIdx.get(Properties.getHostName());
      if (invRun == null) {
        TFACLogger.inventorylogger.debug("Creating new inventory Run Object");
        invRun = new InventoryRun(Properties.getHostName());
        invRun.store();
      }
    }
    synchronized (TFAInventoryManager.class) {
      // If the run slot is available for these arguments, this manager becomes the current one
      // right away.
      if (invRun.isInvRunAvailable(invArgs)) {
        setInventoryThread();
      } else {
        boolean currentArgsEmpty = false;
        boolean runningArgsEmpty = false;
        // The stored arguments of the run in progress, read again from the store, decide between a
        // duplicate, taking over and waiting.
        String runningArgs = invRunDA.pIdx.get(Properties.getHostName()).getArguments();
        TFACLogger.inventorylogger.info("Inventory is already running with Components : "
            + StringUtil.parseXmlString(runningArgs));
        if (runningArgs == null || runningArgs.trim().equals("")) {
          runningArgsEmpty = true;
        }
        if (invArgs == null || invArgs.trim().equals("")) {
          currentArgsEmpty = true;
        }
        // Example: two full runs with empty arguments. The second fails its action as "Duplicate
        // run" and returns without waiting.
        if (runningArgsEmpty && currentArgsEmpty) {
          TFACLogger.inventorylogger.info("Duplicate Inventory run");
          callingAction.setActionFailed("Duplicate run");
          callingAction.store();
          return;
        }
        // A full run in progress is interrupted in favour of a component-specific request, and its
        // record is marked INTERRUPTED before waiting.
        if (runningArgsEmpty && !currentArgsEmpty) {
          stopCurrentInventoryThread();
          TFACLogger.inventorylogger.info("Interrupting Previous Inventory");
          invRun.setStatus("INTERRUPTED");
          invRun.store();
          waitForPrevious = true;
        } else {
          // When the run in progress has its own arguments, the new request waits for it instead
          // of interrupting it.
          TFACLogger.inventorylogger.info("Waiting for previous inventory to complete");
          waitForPrevious = true;
        }
      }
    }

    if (waitForPrevious) {
      boolean previousStopped = false;
      boolean canRun = false;
      TFACLogger.inventorylogger.info("Entering while loop, waiting for previous inventory to complete");
      // Every 5 seconds, under the class lock, the run is claimed either when the slot becomes
      // available or when the old thread is dead or its manager has stopped. An interrupt during
      // the sleep is only logged, so it does not end the wait.
      while (true) {
        synchronized (TFAInventoryManager.class) {
          if (invRun.isInvRunAvailable(invArgs)) {
            canRun = true;
          } else if (inventoryThread != null && !inventoryThread.isAlive()
              || inventoryManager != null && !inventoryManager.keeprunning) {
            TFACLogger.inventorylogger.info("InventoryThread is not alive or keeprunning is false.");
            previousStopped = true;
            canRun = true;
          }
          if (canRun) {
            setInventoryThread();
            if (previousStopped) {
              // When taking over from a stopped run, the record is rewritten with this run's
              // arguments and status RUNNING.
              invRun.setArguments(invArgs);
              invRun.setStatus("RUNNING");
              invRun.store();
            }
            break;
          }
        }
        try {
          TFACLogger.inventorylogger.debug("Waiting for previous inventory to complete");
          Thread.sleep(5000L);
        } catch (InterruptedException e) {
          TFACLogger.inventorylogger.debug("InterruptedException in sleep thread while waiting to check invrun status");
        }
      }
      TFACLogger.inventorylogger.info("Out of while loop, previous inventory run completed");
      boolean argsChanged = false;
      // After waiting, the components are parsed again from invArgs, unless this is a
      // directory-list run or the stored arguments are "dirSpecific". Empty arguments then count
      // as a duplicate of the full run that just finished: the action fails and the run record is
      // marked complete.
      if (dirList == null && !"dirSpecific".equals(invRun.getArguments())) {
        TFACLogger.inventorylogger.debug("Current Inventory Arguments changed to " + invArgs);
        if (invArgs != null && invArgs.length() > 0) {
          componentsList = StringUtil.parseXmlString(invArgs);
        }
        argsChanged = true;
      }
      if (argsChanged && (invArgs == null || invArgs.equals(""))) {
        callingAction.setActionFailed("Duplicate run");
        callingAction.store();
        invRun.setStatusComplete();
        invRun.store();
        return;
      }
    }

    // From here on the action shows RUNNING until the completion or failure steps below.
    callingAction.setActionStatus("RUNNING");
    callingAction.store();
    try {
      // The exception goes to the catch at the end, which fails the action and sets the run status
      // to EXCEPTION.
      if (Properties.isSupportMode() && srNumber == null) {
        throw new Exception("You must supply an SR Number when you're in Support Mode");
      }
      TFACLogger.inventorylogger.debug("dirList - " + dirList);
      TFADirectoryDA tfaDirDA = new TFADirectoryDA();
      if (dirList != null) {
        for (String dir : dirList) {
          if (!keeprunning) {
            TFACLogger.inventorylogger.info("keeprunning is false, exit from run()");
            return;
          }
          // Each listed path goes through inventoryByDirectory, and keeprunning is checked before
          // each one.
          inventoryByDirectory(dir, false);
        }
      } else {
        try {
          PrimaryIndex<String, TFADirectory> dirPriIdx = DbManager.getInstance().getAllEntities(TFADirectory.class);
          Set<TFADirectory> dirsToProcess = new HashSet<TFADirectory>();
          TFACLogger.inventorylogger.debug("Components count : " + componentsList.size());
          if (componentsList.size() != 0) {
            // Secondary index on the directories' components. It is looked up with the component
            // name in upper case, so requests match in any case.
            SecondaryIndex<String, String, TFADirectory> compSecIdx = DbManager.getInstance().getEntityStore()
                .getSecondaryIndex(dirPriIdx, String.class, "components");
            for (ComponentEntity compEntity : componentsList) {
              String component = compEntity.getComponent();
              TFACLogger.inventorylogger.debug("Component to Collect : " + component);
              EntityIndex<String, TFADirectory> compDirIdx = compSecIdx.subIndex(component.toUpperCase());
              EntityCursor<TFADirectory> cursor = compDirIdx.entities();
              TFACLogger.inventorylogger.debug("Directories count for " + component + " - "
                  + compDirIdx.count());
              List<TFADirectory> compDirs = new ArrayList<TFADirectory>();
              try {
                for (Iterator<TFADirectory> it = cursor.iterator(); it.hasNext();) {
                  TFADirectory directory = it.next();
                  TFACLogger.inventorylogger.debug("Adding Directory to list for INV : "
                      + directory.getDirectoryPath());
                  compDirs.add(directory);
                }
                // Closed and set to null here so the finally block only closes it again when
                // iteration failed part way.
                cursor.close();
                cursor = null;
              } catch (Exception e) {
                TFACLogger.inventorylogger.info("Exception while reading TFA Directories : " + e.getMessage());
                e.printStackTrace();
              } finally {
                if (cursor != null) {
                  cursor.close();
                }
              }
              // Directories are collected in a HashSet, so one reached through several components
              // is processed once, as far as TFADirectory equality allows.
              for (TFADirectory directory : compDirs) {
                boolean addDir = true;
                if (dirsToProcess.contains(directory)) {
                  addDir = false;
                }
                // The requested subcomponents narrow the directories of this component, as traced
                // below. A request with none keeps them all.
                Map subComponents = compEntity.getSubComponents();
                if (subComponents != null && subComponents.size() > 0 && addDir) {
                  Map dirSubComponents = directory.getSubComponentByComponent(component);
                  if (dirSubComponents != null && dirSubComponents.size() > 0) {
                    for (Object entryObj : dirSubComponents.entrySet()) {
                      Map.Entry entry = (Map.Entry) entryObj;
                      String key = (String) entry.getKey();
                      String value = (String) entry.getValue();
                      // A database entry matches on its own unless instance was also requested.
                      // Example: a request {database: db1} keeps a directory with {instance:
                      // db1_1, database: DB1} if the database entry is reached, because that match
                      // sets addDir and ends the loop.
                      if (key.equals("database") && !subComponents.containsKey("instance")) {
                        if (subComponents.containsKey(key)
                            && ((String) subComponents.get(key)).equalsIgnoreCase(value)) {
                          addDir = true;
                          break;
                        }
                      } else {
                        // Every other entry must be present in the request with the same value,
                        // ignoring case. Example: a request {database: db1, instance: i1} drops a
                        // directory with {database: db1, instance: i2}.
                        if (subComponents.containsKey(key)
                            && ((String) subComponents.get(key)).equalsIgnoreCase(value)) {
                          continue;
                        }
                        // A mismatch clears addDir but the loop goes on, so a database match later
                        // in the map's iteration order can still set it back to true.
                        addDir = false;
                      }
                    }
                  }
                }
                if (addDir) {
                  dirsToProcess.add(directory);
                }
              }
            }
            if (dirsToProcess.size() > 0) {
              // Directories are ordered by their last inventory time before nested ones are
              // removed. removeSubDirectories only drops a child that comes right after its parent
              // in that order.
              List<TFADirectory> sortedDirs =
                  TFADirectory.sortByLastInventoryTime(new ArrayList<TFADirectory>(dirsToProcess));
              for (TFADirectory directory : removeSubDirectories(sortedDirs.toArray(), sortedDirs)) {
                String dirPath = directory.getDirectoryPath();
                // Mapped directories that no longer exist are removed from the store and skipped.
                if (!new File(dirPath).exists()) {
                  String removeStatus = TFADirectoryManager.removeDirectory(dirPath, null, true);
                  TFACLogger.inventorylogger.debug("Deleting non existant directory " + dirPath
                      + " from store " + removeStatus);
                  continue;
                }
                // After an interrupt the loop breaks. The keeprunning check after the outer try
                // then marks the run interrupted and returns.
                if (Thread.currentThread().isInterrupted()) {
                  TFACLogger.inventorylogger.info("InventoryThread received an interrupt signal.");
                  keeprunning = false;
                  updateInvRunAsInterrupted(invRun);
                  break;
                }
                if (!keeprunning) {
                  TFACLogger.inventorylogger.info("keeprunning is false, exit from run()");
                  updateInvRunAsInterrupted(invRun);
                  return;
                }
                TFACLogger.inventorylogger.info("Directory to process: " + dirPath
                    + " with component : " + directory.getComponents() + " lastInventory : "
                    + directory.lastInventoryTime);
                try {
                  // The file count decides between workers, above
                  // Global.getFileCountInventorySwitch, and the sequential walk otherwise.
                  long fileCountInDirectory = FileList.countFilesInDirectory(directory.getDirectoryPath());
                  TFACLogger.inventorylogger.debug("Directory files count - " + fileCountInDirectory);
                  TFACLogger.inventorylogger.debug("FileCount limit to switch to parallel run - "
                      + Global.getFileCountInventorySwitch());
                  Map<String, Object> metrics = new HashMap<String, Object>();
                  // The fresh map is reused by processDirectory or processDirectoryFilesInParallel
                  // through invMetrics, so all figures for this path share one entry.
                  invMetrics.put(directory.getDirectoryPath(), metrics);
                  long startDirProcessTime = System.currentTimeMillis();
                  if (fileCountInDirectory > Global.getFileCountInventorySwitch()) {
                    Date last_inventory_time = directory.getLastInventoryTime();
                    // Minutes since the last inventory, with each timestamp cut to whole minutes,
                    // capped at 4320 (72 hours), and 4320 when the directory was never
                    // inventoried. Example: 90 minutes ago gives 90, and ten days ago gives 14400,
                    // which is capped to 4320.
                    long elapsedAgeInMinutes = 4320;
                    if (last_inventory_time != null) {
                      elapsedAgeInMinutes = (Calendar.getInstance().getTimeInMillis() / MINUTE_MILLIS)
                          - (last_inventory_time.getTime() / MINUTE_MILLIS);
                      if (elapsedAgeInMinutes > 4320)
                        elapsedAgeInMinutes = 4320;
                    }
                    TFACLogger.inventorylogger.info("Thread Pool Size: " + thread_pool_size);
                    processDirectoryFilesInParallel(directory, elapsedAgeInMinutes);
                  } else {
                    // filterAndProcess uses lastInventoryTime, or three days back when there is
                    // none, as the age cutoff.
                    filterAndProcess(directory);
                  }
                  metrics.put("Duration",
                      String.format("%.2f", Utilities.elapsedTime(startDirProcessTime)) + "s");
                  metrics.put("No of files in directory", String.valueOf(fileCountInDirectory));
                  // The new inventory time is stored only after processing returns normally.
                  directory.setLastInventoryTime();
                  directory.store();
                } catch (ThreadInterruptedException e) {
                  // The Berkeley DB library throws ThreadInterruptedException when the thread is
                  // interrupted during a store operation. This marks the run interrupted and
                  // leaves run().
                  TFACLogger.inventorylogger.debug("ThreadInterruptedException while trying to process directory.", e);
                  keeprunning = false;
                  updateInvRunAsInterrupted(invRun);
                  return;
                }
              }
            } else {
              TFACLogger.inventorylogger.error("Couldn't find directories to process");
            }
          } else {
            // Without components, every configured directory mapping is inventoried.
            for (DirectoryMappingType dirMapType : (Vector<DirectoryMappingType>) DirectoryMappings.getInstance()
                .getDirectories()) {
              TFADirectory directory = tfaDirDA.pIdx.get(dirMapType.directoryPath);
              List<String> components = directory.getComponents();
              // A directory stored without components has them rebuilt from its mapping keys
              // before processing, and it is stored again.
              if (components == null || components.size() == 0) {
                TFACLogger.inventorylogger.debug("Component is null for " + directory.getDirectoryPath());
                Map dirMapping = TFADirectoryManager.getDirectoryMapping(directory.getDirectoryPath());
                Map subComponents = new HashMap();
                for (String key : (Set<String>) dirMapping.keySet()) {
                  // For a comps key, the value is split on Properties.TFAARGSEP when it contains
                  // ":", otherwise taken whole. Each such key replaces the list built so far.
                  if (key.startsWith("comps")) {
                    components = new ArrayList<String>();
                    if (((String) dirMapping.get(key)).contains(":")) {
                      String[] comps = ((String) dirMapping.get(key)).split(Properties.TFAARGSEP);
                      for (String comp : comps) {
                        components.add(comp.trim());
                      }
                    } else {
                      components.add(((String) dirMapping.get(key)).trim());
                    }
                  }
                  // For a component value such as CRS%database|db1%instance|i1, the result is
                  // {CRS|database: db1, CRS|instance: i1}. Parts that do not split into exactly
                  // two are ignored.
                  if (key.startsWith("component") && ((String) dirMapping.get(key)).contains("%")) {
                    String[] parts = ((String) dirMapping.get(key)).split("%");
                    String compName = parts[0].trim();
                    if (parts.length > 1) {
                      for (int j = 1; j < parts.length; j++) {
                        String[] subComp = parts[j].trim().split("\\|");
                        if (subComp != null && subComp.length == 2) {
                          subComponents.put(compName + "|" + subComp[0], subComp[1]);
                        }
                      }
                    }
                  }
                  // A collectall key marks the directory to collect everything and sets the
                  // collectall policy.
                  if (key.startsWith("collectall")) {
                    directory.setCollectAll(true);
                    directory.setCollectionPolicy("collectall");
                  }
                }
                directory.setComponents(components);
                if (subComponents.size() > 0) {
                  directory.setSubcomponents(subComponents);
                }
                directory.store();
                TFACLogger.inventorylogger.debug("Updated directory : " + directory.getDirectoryPath());
                TFACLogger.inventorylogger.debug("Database : " + directory.database + " Instance : "
                    + directory.instance + " component : " + components + " subcomponent : " + subComponents
                    + " permission : " + directory.permission + " owner : " + directory.owner);
              }
              // Every mapped directory is added, whether or not its components had to be rebuilt.
              dirsToProcess.add(directory);
            }
            if (dirsToProcess.size() > 0) {
              List<TFADirectory> sortedDirs =
                  TFADirectory.sortByLastInventoryTime(new ArrayList<TFADirectory>(dirsToProcess));
              // Same per-directory steps as the component branch. Here the directory is stored
              // before its metrics are written.
              for (TFADirectory directory : removeSubDirectories(sortedDirs.toArray(), sortedDirs)) {
                String dirPath = directory.getDirectoryPath();
                if (!new File(dirPath).exists()) {
                  String removeStatus = TFADirectoryManager.removeDirectory(dirPath, null, true);
                  TFACLogger.inventorylogger.debug("Deleting directory " + dirPath
                      + " from TFA. " + removeStatus);
                  continue;
                }
                if (Thread.currentThread().isInterrupted()) {
                  TFACLogger.inventorylogger.info("InventoryThread received an interrupt signal.");
                  keeprunning = false;
                  updateInvRunAsInterrupted(invRun);
                  break;
                }
                if (!keeprunning) {
                  TFACLogger.inventorylogger.info("keeprunning is false, exit from run()");
                  updateInvRunAsInterrupted(invRun);
                  return;
                }
                TFACLogger.inventorylogger.info("Directory to process: " + dirPath
                    + " with component : " + directory.getComponents() + " lastInventory : "
                    + directory.lastInventoryTime);
                try {
                  long fileCountInDirectory = FileList.countFilesInDirectory(directory.getDirectoryPath());
                  Map<String, Object> metrics = new HashMap<String, Object>();
                  invMetrics.put(directory.getDirectoryPath(), metrics);
                  long startDirProcessTime = System.currentTimeMillis();
                  if (fileCountInDirectory > Global.getFileCountInventorySwitch()) {
                    Date last_inventory_time = directory.getLastInventoryTime();
                    long elapsedAgeInMinutes = 4320;
                    if (last_inventory_time != null) {
                      elapsedAgeInMinutes = (Calendar.getInstance().getTimeInMillis() / MINUTE_MILLIS)
                          - (last_inventory_time.getTime() / MINUTE_MILLIS);
                      if (elapsedAgeInMinutes > 4320)
                        elapsedAgeInMinutes = 4320;
                    }
                    TFACLogger.inventorylogger.info("Process directory files in parallel for "
                        + fileCountInDirectory + " files");
                    TFACLogger.inventorylogger.info("FileCount limit to switch Inventory: "
                        + Global.getFileCountInventorySwitch());
                    TFACLogger.inventorylogger.info("Thread Pool Size: " + thread_pool_size);
                    processDirectoryFilesInParallel(directory, elapsedAgeInMinutes);
                  } else {
                    filterAndProcess(directory);
                  }
                  directory.setLastInventoryTime();
                  directory.store();
                  metrics.put("Duration",
                      String.format("%.2f", Utilities.elapsedTime(startDirProcessTime)) + "s");
                  metrics.put("No of files in directory", String.valueOf(fileCountInDirectory));
                } catch (ThreadInterruptedException e) {
                  TFACLogger.inventorylogger.debug("ThreadInterruptException while trying to process directory.", e);
                  keeprunning = false;
                  updateInvRunAsInterrupted(invRun);
                  return;
                }
              }
            } else {
              TFACLogger.inventorylogger.error("Couldn't find directories to process");
            }
          }
        } catch (Exception e) {
          // Any other failure while selecting or processing directories is logged, and the rest of
          // run() still goes on.
          TFACLogger.inventorylogger.error("Exception in else block of dirList : " + e.getMessage(), e);
        }
        // Catches a stop requested during the directory loops, including the interrupt break, and
        // records it before returning.
        if (!keeprunning) {
          TFACLogger.inventorylogger.info("keeprunning is false, exit from run(2)");
          updateInvRunAsInterrupted(invRun);
          return;
        }
      }

      // CELL nodes dump the whole store to Lucene after each run, through the same single-slot
      // queue.
      if (Properties.nodeType.equalsIgnoreCase("CELL")) {
        TFACLogger.inventorylogger.info("Cell Inventory Dump Started...");
        DumpInventoryXMLThread dumpThread = new DumpInventoryXMLThread();
        if (dumpXmlQueue.offer(dumpThread)) {
          dumpThread.start();
          if (Global.offlineMode) {
            dumpThread.join();
          }
        }
      }

      File invXmlFile = new File(Properties.inventoryXMLFile);
      // The header file is written only when missing; an existing inventory XML is left as it is.
      if (!Properties.nodeType.equalsIgnoreCase("CELL") && !invXmlFile.exists()) {
        try {
          FileWriter fw = new FileWriter(Properties.inventoryXMLFile);
          BufferedWriter bw = new BufferedWriter(fw);
          bw.write("<files>\n");
          String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
          if (crsTimeZone != null) {
            bw.write("<CRS_TZ>" + crsTimeZone + "</CRS_TZ>\n");
          }
          String sessionTimeZone = Properties.timezone;
          if (sessionTimeZone != null) {
            bw.write("<session_TZ>" + sessionTimeZone + "</session_TZ>\n");
          }
          // The system time zone's display name is written; the CRS and session zones are written
          // only when known.
          bw.write("<system_TZ>" + TimeZone.getDefault().getDisplayName() + "</system_TZ>\n");
          if (Global.indexInventory) {
            bw.write("<store>Lucene</store>\n");
          } else {
            bw.write("<store>None</store>\n");
          }
          bw.write("</files>");
          bw.close();
          fw.close();
        } catch (IOException e) {
          TFACLogger.inventorylogger.error("IOException while creating inventory.xml : " + e.getMessage(), e);
        }
      }

      if (Global.offlineMode) {
        TFACLogger.inventorylogger.error("Dumping files to Oracle DB");
        // In offline mode, entities are copied to a database only when an environment is
        // configured.
        if (Properties.getEnvironment().length() != 0) {
          long dumpStartTime = System.currentTimeMillis();
          FileEntity.dumpFilestoOracle();
          long dumpEndTime = System.currentTimeMillis();
          TFACLogger.inventorylogger.error("Time taken in seconds to dump files to Oracle DB : "
              + (dumpEndTime - dumpStartTime) / 1000);
        }
      }
    } catch (ThreadInterruptedException e) {
      // An interrupt in store code marks the run interrupted. The action is not updated on this
      // path.
      TFACLogger.inventorylogger.error("InventoryThread received ThreadInterruptException.", e);
      updateInvRunAsInterrupted(invRun);
      return;
    } catch (Exception e) {
      // Any other failure fails both the action and the run record, with status EXCEPTION, and
      // skips the completion steps below.
      TFACLogger.inventorylogger.error("Exception in TFAInventory Thread : " + e.getMessage(), e);
      e.printStackTrace();
      callingAction.setActionFailed("Exception occurred");
      callingAction.store();
      invRun.setStatusFailed("EXCEPTION");
      invRun.store();
      return;
    }

    try {
      TFACLogger.inventorylogger.info("Updating Inventory Status to COMPLETE and Action to COMPLETED");
      // Completion is stored before the keeprunning check, so a run stopped at this point is still
      // recorded as COMPLETE.
      callingAction.setActionComplete();
      callingAction.store();
      invRun.setStatusComplete();
      invRun.store();
      if (!keeprunning) {
        TFACLogger.inventorylogger.info("keeprunning is false, exit before scan");
        return;
      }
      String requestClient = callingAction.getActionRequestClient();
      // The real-time scanner is updated only when this node is not ODADom0, the run is not
      // offline, the request did not come from a diagnostic collection thread, rtscan is on and a
      // new tail file was registered.
      if (!Properties.getInstance().getNodeType().equals("ODADom0") && !Global.offlineMode
          && !requestClient.equalsIgnoreCase("DiagCollectionThread")
          && !requestClient.equalsIgnoreCase("AutoDiagCollectionThread")
          && Global.kvBool.get("rtscan") && isNewAlertLog) {
        if (Global.isRtScanRunning()) {
          // A running scanner gets tailing threads for the new scan files. Otherwise a startrtscan
          // action is queued for it.
          Global.rtScanThread.addNewTailingThreads();
        } else {
          TFACLogger.inventorylogger.debug("Restarting RT Scanner due to new inventory completion");
          new Action("startrtscan", Properties.getHostName(), "InventoryManager", "").store();
        }
        isNewAlertLog = false;
      }
      long invEndTime = System.currentTimeMillis() / 1000;
      TFACLogger.inventorylogger.info("Time taken to run Inventory in seconds : " + (invEndTime - invStartTime));
      invMetrics.put("Inventory end time", new Date().toString());
      invMetrics.put("Time taken to run inventory", (invEndTime - invStartTime) + "s");
      printInventoryMetrics();
    } catch (ThreadInterruptedException e) {
      TFACLogger.inventorylogger.info("InventoryThread interrupted when trying to update action.", e);
    }

    // In offline mode the metadata indexer's queue thread is stopped once the inventory finishes.
    if (Global.offlineMode && !Global.queue_indexer_thread_hash.isEmpty()
        && Global.queue_indexer_thread_hash.get("index_metadata") != null
        && Global.queue_indexer_thread_hash.get("index_metadata").isAlive()) {
      TFACLogger.alertlogger.info("Stopping TFA Inventory Thread because TFA running in offline mode");
      Global.queue_indexer_thread_hash.get("index_metadata").stopThread();
    }
  }

  /**
   * Log the collected inventory metrics to the statistics log
   */
  private void printInventoryMetrics() {
    // Sorts the metric keys. String values go to the general section and HashMap values to the
    // directory section, each with sorted sub-keys. Values of any other type are left out.
    StringBuilder generalInfo = new StringBuilder("\nInventory General Information\n");
    StringBuilder dirInfo = new StringBuilder("Inventory Directories Information\n");
    String[] keys = invMetrics.keySet().toArray(new String[invMetrics.keySet().size()]);
    // Sorting makes the log order stable. Example: Inventory end time comes before Inventory start
    // time, and directory paths appear in lexical order.
    Arrays.sort(keys);
    String indent = "  ";
    for (String key : keys) {
      Object value = invMetrics.get(key);
      if (value instanceof String) {
        String strValue = (String) value;
        generalInfo.append(indent).append(key).append(" : ").append(strValue).append("\n");
      } else if (value instanceof HashMap) {
        // Directory maps hold only String values, as processDirectory,
        // processDirectoryFilesInParallel and the callers put them.
        HashMap dirMetrics = (HashMap) value;
        String[] dirKeys = (String[]) dirMetrics.keySet().toArray(new String[dirMetrics.keySet().size()]);
        Arrays.sort(dirKeys);
        dirInfo.append(indent).append("Directory : ").append(key).append("\n");
        String subIndent = indent + "  ";
        for (String dirKey : dirKeys) {
          String dirValue = (String) dirMetrics.get(dirKey);
          dirInfo.append(subIndent).append(dirKey).append(" : ").append(dirValue).append("\n");
        }
      }
    }
    // Both sections go to the statistics log as a single message, general section first.
    TFACLogger.statlogger.info(generalInfo.toString() + dirInfo.toString());
  }

  public static void printInventory(PrintWriter out) {
    // Walks every FileEntity in the store. The cursor is closed in the finally block even when
    // printing fails.
    EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
    String srContext = Properties.getSrContext();
    try {
      for (Iterator<FileEntity> it = cursor.iterator(); it.hasNext();) {
        FileEntity fileEntity = it.next();
        // The SR comparison and the fall-through lead to the same printFileDetails call, so every
        // entity is printed once.
        if (srContext != null && fileEntity.srNumber.equals(srContext)) {
          fileEntity.printFileDetails(out, null);
          continue;
        }
        fileEntity.printFileDetails(out, null);
      }
    } finally {
      cursor.close();
    }
  }

  public static FileEntity getFileEntity(String fileName) {
    // The whole store is scanned; the lookup is not by key. With several entities of the same file
    // name, the last one seen is returned, and null when there is none.
    String trimmedName = fileName.trim();
    FileEntity foundEntity = null;
    EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
    try {
      for (Iterator<FileEntity> it = cursor.iterator(); it.hasNext();) {
        FileEntity fileEntity = it.next();
        if (fileEntity.getFileName().equals(trimmedName)) {
          foundEntity = fileEntity;
        }
      }
    } finally {
      cursor.close();
    }
    return foundEntity;
  }

  public static void printInvFilesForMerge(PrintWriter out, String srNumber) {
    EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
    try {
      for (Iterator<FileEntity> it = cursor.iterator(); it.hasNext();) {
        FileEntity fileEntity = it.next();
        // Every entity's file name is printed once, whichever branch prints it.
        if (srNumber != null && fileEntity.srNumber.equals(srNumber) && fileEntity.isAlertLog()) {
          out.println(fileEntity.getFileName());
          continue;
        }
        out.println(fileEntity.getFileName());
      }
    } finally {
      cursor.close();
    }
  }

  private static void dumpFilesWithNoFileTypes() {
    FileWriter fw = null;
    BufferedWriter bw = null;
    FileEntityDA fileEntityDA = new FileEntityDA();
    EntityCursor<FileEntity> cursor = null;
    try {
      // Writes an XML list of the file names of entities that have no type.
      fw = new FileWriter(Properties.filesWithNoFileTypes);
      bw = new BufferedWriter(fw);
      bw.write("<?xml version=\"1.0\" ?>\n");
      bw.write("<files>\n");
      cursor = fileEntityDA.pIdx.entities();
      for (Iterator<FileEntity> it = cursor.iterator(); it.hasNext();) {
        FileEntity fileEntity = it.next();
        if (fileEntity.getType() == null) {
          bw.write("<file>\n");
          bw.write("<filename>" + fileEntity.getFileName() + "</filename>\n");
          bw.write("</file>\n");
        }
      }
      bw.write("</files>\n");
      cursor.close();
      // Set to null after a normal close so the finally block closes it only when an exception
      // came first.
      cursor = null;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Close failures are logged and not rethrown.
      try {
        if (null != bw) {
          bw.close();
        }
        if (null != fw) {
          fw.close();
        }
        if (null != cursor) {
          cursor.close();
        }
      } catch (DatabaseException e) {
        TFACLogger.inventorylogger.error("TFAInventoryManager : DatabaseException in dumpFilesWithNoFileTypes while closing resources: "
            + e.getMessage());
      } catch (IOException e) {
        TFACLogger.inventorylogger.error("TFAInventoryManager : IOException in dumpFilesWithNoFileTypes while closing resources: "
            + e.getMessage());
      }
    }
  }

  private static boolean isSpecialFile(String fileName) {
    // Each pattern and the name are upper-cased and trimmed, and the pattern must match the whole
    // name. The result depends on whether a short name or a full path is passed in.
    for (String pattern : SpecialFilePatterns.getInstance().getNamePatterns()) {
      String upperPattern = pattern.toUpperCase().trim();
      if (fileName.toUpperCase().trim().matches(upperPattern)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create the file filter used to inventory a directory
   * 
   * @param ignoreChecks If true, ignore files and ignore extensions are not excluded
   * @param lastInventoryTime Only files newer than this are accepted; defaults to three days ago
   * @param invPatterns Optional patterns the files must match
   * @param dirPath Absolute path to the File Directory
   * @return The combined file filter
   */
  private IOFileFilter createFilter(boolean ignoreChecks, Date lastInventoryTime, List<String> invPatterns,
      String dirPath) {
    // Builds the AND of all file conditions for processDirectory: newer than the cutoff, unless it
    // is one of the alert files below, and not a directory, hidden, unreadable, a filelist, a
    // rat_timings file or a special file. When ignoreChecks is false it must also not be on the
    // ignore lists, and when patterns are given it must match one of them.
    Date cutoffDate = lastInventoryTime;
    if (cutoffDate == null) {
      // With no previous inventory, the cutoff is three days back from now.
      Calendar c = Calendar.getInstance();
      c.add(Calendar.DAY_OF_YEAR, -3);
      cutoffDate = c.getTime();
    }
    // With false as the second argument, AgeFileFilter accepts files newer than the cutoff.
    IOFileFilter ageFilter = new AgeFileFilter(cutoffDate, false);
    // Path suffixes that mark directories whose alert-type files are accepted whatever their age.
    // Each one includes the local host name.
    String crsTraceDir = "crs" + File.separator + Global.myhostname + File.separator + "crs" + File.separator
        + "trace";
    String varLogDir = File.separator + "var" + File.separator + "log";
    String acfsDir = "crsdata" + File.separator + Global.myhostname + File.separator + "acfs";
    // Separators are changed to / in both the pattern and the path, so the same regex works on
    // either platform. group(1) captures the directory just before trace. Example:
    // .../asm/+asm/+ASM1/trace gives +ASM1.
    Matcher apxMatcher = Pattern.compile(("apx" + File.separator + ".*" + File.separator + "(.*)" + File.separator
        + "trace").replace(File.separator, "/"), Pattern.CASE_INSENSITIVE)
        .matcher(dirPath.replace(File.separator, "/"));
    Matcher asmMatcher = Pattern.compile(("asm" + File.separator + ".*" + File.separator + "(.*)" + File.separator
        + "trace").replace(File.separator, "/"), Pattern.CASE_INSENSITIVE)
        .matcher(dirPath.replace(File.separator, "/"));
    // Always accept the files scanned for alerts, regardless of their age
    try {
      if (dirPath.endsWith(crsTraceDir)) {
        // RegexFileFilter matches the whole name, so only the names alert.log and diskmon.trc are
        // added to the age condition.
        ageFilter = FileFilterUtils.orFileFilter(new RegexFileFilter("^alert\\.log|diskmon\\.trc$"), ageFilter);
      } else if (dirPath.endsWith(acfsDir)) {
        // Picks the most recently modified acfs.log* and event.log* files. Only those two bypass
        // the age cutoff.
        File[] logFiles = new File(dirPath)
            .listFiles((dir, name) -> name.startsWith("acfs.log") || name.startsWith("event.log"));
        String latestAcfsLog = "acfs.log.0";
        String latestEventLog = "event.log.0";
        long acfsModified = 0;
        long eventModified = 0;
        for (File logFile : logFiles) {
          if (logFile.getName().startsWith("acfs")) {
            if (acfsModified < logFile.lastModified()) {
              latestAcfsLog = logFile.getName();
              acfsModified = logFile.lastModified();
            }
          } else if (eventModified < logFile.lastModified()) {
            latestEventLog = logFile.getName();
            eventModified = logFile.lastModified();
          }
        }
        // Example: if acfs.log.3 is newer than acfs.log.0, the suffix is 3 and acfs.log.3 is
        // always accepted. With no such files the defaults keep suffix 0.
        String acfsSuffix = latestAcfsLog.replace("acfs.log.", "");
        String eventSuffix = latestEventLog.replace("event.log.", "");
        ageFilter = FileFilterUtils.orFileFilter(new RegexFileFilter("^acfs\\.log\\." + acfsSuffix
            + "|event\\.log\\." + eventSuffix + "$"), ageFilter);
      } else if (dirPath.endsWith(varLogDir)) {
        ageFilter = FileFilterUtils.orFileFilter(new RegexFileFilter("^messages$"), ageFilter);
      } else if (apxMatcher.find()) {
        // Pattern.quote keeps characters such as + in the captured name literal. Example: +ASM1
        // gives alert_\Q+ASM1\E\.log.
        ageFilter = FileFilterUtils.orFileFilter(new RegexFileFilter("^alert_" + Pattern.quote(apxMatcher.group(1))
            + "\\.log$"), ageFilter);
      } else if (asmMatcher.find()) {
        ageFilter = FileFilterUtils.orFileFilter(new RegexFileFilter("^alert_" + Pattern.quote(asmMatcher.group(1))
            + "\\.log$"), ageFilter);
      }
    } catch (Exception e) {
      // If building an alert exception fails, only the plain age condition is used.
      TFACLogger.inventorylogger.error("Exception when adding scan file regex", e);
    }
    RegexFilter ignoreFilesFilter = new RegexFilter(IgnoreFilesList.getInstance().getPatterns(), IOCase.INSENSITIVE);
    SuffixFileFilter ignoreExtensionsFilter = new SuffixFileFilter(IgnoreExtensions.getInstance().getExtensions(),
        IOCase.INSENSITIVE);
    SuffixFileFilter fileListFilter = new SuffixFileFilter("filelist");
    // Matches any name containing rat_timings.
    WildcardFileFilter ratTimingsFilter = new WildcardFileFilter("*rat_timings*");
    // Special files are excluded here because processSpecialFiles inventories them separately.
    RegexFilter specialFilesFilter = new RegexFilter(SpecialFilePatterns.getInstance().getNamePatterns(),
        IOCase.INSENSITIVE);
    List<IOFileFilter> filters = new ArrayList<IOFileFilter>();
    // Directories are excluded as results. Descent is controlled separately by dirFilter.
    filters.add(FileFilterUtils.notFileFilter(FileFilterUtils.directoryFileFilter()));
    filters.add(ageFilter);
    // The noexclusions policy leaves out both ignore lists.
    if (!ignoreChecks) {
      filters.add(FileFilterUtils.notFileFilter(ignoreFilesFilter));
      filters.add(FileFilterUtils.notFileFilter(ignoreExtensionsFilter));
    }
    filters.add(HiddenFileFilter.VISIBLE);
    filters.add(CanReadFileFilter.CAN_READ);
    filters.add(FileFilterUtils.notFileFilter(fileListFilter));
    filters.add(FileFilterUtils.notFileFilter(ratTimingsFilter));
    filters.add(FileFilterUtils.notFileFilter(specialFilesFilter));
    // The inventory patterns are matched case-insensitively.
    if (invPatterns != null) {
      filters.add(new RegexFilter(invPatterns, IOCase.INSENSITIVE));
    }
    // A file must pass every filter in the list to be accepted.
    return new AndFileFilter(filters);
  }

  /**
   * Remove directories from the list that are subdirectories of the directory preceding them
   * 
   * @param dirs Directories in the order of the list
   * @param dirList List the subdirectories are removed from
   * @return The given list
   */
  private List<TFADirectory> removeSubDirectories(Object[] dirs, List<TFADirectory> dirList) {
    // Scans the array while removing from dirList, so removals do not shift the array being read.
    // Each entry drops the following entries that are true children of it, and stops at the first
    // entry that does not start with its path.
    for (int i = 0; i < dirs.length; i++) {
      String parentPath = ((TFADirectory) dirs[i]).getDirectoryPath();
      for (int j = i + 1; j < dirs.length; j++) {
        String childPath = ((TFADirectory) dirs[j]).getDirectoryPath();
        // Because of this break, a child separated from its parent by an unrelated path is kept.
        // Example: in [/a, /d, /a/b] nothing is removed.
        if (!childPath.startsWith(parentPath)) {
          break;
        }
        // The remainder after the parent must start with a separator. Example: /a/logs removes
        // /a/logs/x but keeps /a/logs2, and the scan goes on past it.
        if (childPath.substring(parentPath.length()).startsWith(File.separator)) {
          dirList.remove((TFADirectory) dirs[j]);
        }
      }
    }
    return dirList;
  }

  private IOFileFilter filterAndProcess(TFADirectory dirToProcess) {
    // Applies the noexclusions policy, builds the filter and walks the directory in this thread.
    // The filter is returned so inventoryByDirectory can hand it back.
    String dirPath = dirToProcess.getDirectoryPath();
    // check if policy of this directory is to avoid exclusions
    boolean ignoreChecks = false;
    if (dirToProcess.collectionPolicy != null && dirToProcess.collectionPolicy.equals("noexclusions")) {
      TFACLogger.inventorylogger.info("Not performing ignoreFiles and ignoreExtensions checks on this directory : "
          + dirPath + " because its collection policy is set to : " + dirToProcess.collectionPolicy);
      ignoreChecks = true;
    }
    IOFileFilter fileFilter;
    // An empty pattern list is passed as null, so no pattern filter is added.
    if (dirToProcess.getInvPatterns() != null && dirToProcess.getInvPatterns().size() > 0) {
      fileFilter = createFilter(ignoreChecks, dirToProcess.lastInventoryTime, dirToProcess.getInvPatterns(), dirPath);
    } else {
      fileFilter = createFilter(ignoreChecks, dirToProcess.lastInventoryTime, null, dirPath);
    }
    long startTime = System.currentTimeMillis() / 1000;
    processDirectory(dirPath, fileFilter, ignoreChecks);
    long endTime = System.currentTimeMillis() / 1000;
    TFACLogger.inventorylogger.debug("Time taken to processDirectory " + dirPath + ": " + (endTime - startTime));
    // Sets the time only in memory. Callers store the directory afterwards.
    dirToProcess.setLastInventoryTime();
    return fileFilter;
  }

  /**
   * Inventory the files of a directory matching the special file patterns
   * 
   * @param dirPath Absolute path to the File Directory
   */
  private void processSpecialFiles(String dirPath) {
    // Walks dirPath recursively for files matching the special patterns. Subdirectories are
    // entered through TrueFileFilter, so the self-link check and the age limit do not apply here.
    RegexFilter specialFilesFilter = new RegexFilter(SpecialFilePatterns.getInstance().getNamePatterns(),
        IOCase.INSENSITIVE);
    try {
      Iterator iterFiles = FileUtils.iterateFiles(new File(dirPath), specialFilesFilter, TrueFileFilter.INSTANCE);
      while (iterFiles.hasNext()) {
        File file = (File) iterFiles.next();
        if (!keeprunning) {
          TFACLogger.inventorylogger.info("keeprunning is false, return from processSpecialFiles");
          return;
        }
        TFACLogger.inventorylogger.debug("Looking up file in BDb : " + file.getAbsolutePath());
        long startTimeFile = System.currentTimeMillis();
        // Looked up by absolute path, as in the main walk.
        FileEntity fileEntity = new FileEntityDA().pIdx.get(file.getAbsolutePath());
        long lookupTimeFile = System.currentTimeMillis();
        TFACLogger.inventorylogger.debug("Time taken to look up file in bdb in milliseconds : "
            + (lookupTimeFile - startTimeFile) + " for : " + file.getAbsolutePath());
        if (Thread.currentThread().isInterrupted()) {
          TFACLogger.inventorylogger.info("InventoryThread interrupted while iterating files.");
          return;
        }
        // Timestamps are worked out from the name only for new entities. Existing ones are just
        // refreshed from disk.
        if (fileEntity == null) {
          TFACLogger.inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
          fileEntity = new FileEntity(file);
          String fileName = fileEntity.getFileName();
          TFACLogger.inventorylogger.debug("Found special file : " + fileName);
          try {
            // A name holding six underscore-separated number groups of the form
            // yyyy_MM_dd_HH_mm_ss is parsed from that match with underscores turned into dots.
            // Other names use the text between the last _ and the last .dat as yy.MM.dd.HHmm.
            Matcher m = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}").matcher(fileName);
            String dateString;
            DateFormat format;
            if (m.find()) {
              TFACLogger.inventorylogger.debug("Found ExaWatcher file: " + fileName);
              dateString = m.group().replaceAll("_", ".");
              format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            } else {
              TFACLogger.inventorylogger.debug("Found OSW file: " + fileName);
              dateString = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf(".dat"));
              format = new SimpleDateFormat("yy.MM.dd.HHmm");
            }
            Date date = null;
            try {
              // A failed parse leaves date null. setTime(null) then throws, and the outer catch
              // logs it, leaving the first timestamp null.
              date = format.parse(dateString);
            } catch (ParseException e) {
              e.printStackTrace();
            }
            // set timestamps from filename, the last one an hour after the first
            fileEntity.setFirstTimestamp(date);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // The last timestamp is set one hour after the time in the name.
            c.add(Calendar.HOUR_OF_DAY, 1);
            fileEntity.setLastTimestamp(c.getTime());
            TFACLogger.inventorylogger.debug("First timestamp : " + fileEntity.getFirstTime());
            TFACLogger.inventorylogger.debug("Last timestamp : " + fileEntity.getLastTime());
          } catch (Exception e) {
            TFACLogger.inventorylogger.debug("Exception in getting dates from special file: " + fileName);
          }
        } else {
          TFACLogger.inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
          fileEntity.updateFromFile(file);
        }
        long startFileTypeTime = System.currentTimeMillis();
        if (fileEntity.getType() == null) {
          fileEntity.setFileType();
        }
        long endFileTypeTime = System.currentTimeMillis();
        TFACLogger.inventorylogger.debug("Time taken to set file type in milliseconds : "
            + (endFileTypeTime - startFileTypeTime) + " for : " + file.getAbsolutePath());
        TFACLogger.inventorylogger.debug("Done Setting file type for entry : " + file.getAbsolutePath());
        long startTimeFileEntity = System.currentTimeMillis();
        // Stored only when the file maps to a base directory. Special files are never indexed in
        // Lucene or registered for scanning here.
        if (fileEntity.getBaseDirectory() != null) {
          fileEntity.store();
        } else {
          TFACLogger.inventorylogger.info("Directory Mapping is null for file: " + fileEntity.getFileName()
              + ". Not adding to TFA");
        }
        long endTimeFileEntity = System.currentTimeMillis();
        TFACLogger.inventorylogger.debug("Time taken to store file entity in BDb in milliseconds : "
            + (endTimeFileEntity - startTimeFileEntity) + " for : " + fileEntity.getFileName(), 4);
      }
      return;
    } catch (IllegalArgumentException e) {
      // Thrown by iterateFiles when dirPath is not a directory; logged at debug level only.
      TFACLogger.inventorylogger.debug("Caught Exception " + e.getMessage() + " in processing directory : "
          + dirPath);
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Handles one file path from the parallel list. Every way out of run() adds the thread's name to
   * the outer queue, which the dispatch loop counts to free a worker slot.
   */
  private class FileProcessorThread extends Thread {
    private String filePath;
    private Map<String, FileType> fileTypeMap;
    private boolean ignoreChecks;
    /**
     * Passed to sampleFile as its consumer argument. When true, the last timestamp is read before
     * the first. Only reloadFileMetadata sets it.
     */
    private boolean readFromEnd = false;

    private FileProcessorThread(String threadName, String filePath,
        Map<String, FileType> fileTypeMap, boolean ignoreChecks) {
      super(threadName);
      this.filePath = filePath;
      this.fileTypeMap = fileTypeMap;
      this.ignoreChecks = ignoreChecks;
    }

    private FileProcessorThread(String threadName, String filePath,
        Map<String, FileType> fileTypeMap, boolean ignoreChecks, boolean readFromEnd) {
      super(threadName);
      this.filePath = filePath;
      this.fileTypeMap = fileTypeMap;
      this.ignoreChecks = ignoreChecks;
      this.readFromEnd = readFromEnd;
    }

    public void run() {
      Transaction tx = null;
      try {
      boolean samplingEnabled = true;
      FileEntity fileEntity = null;
      boolean isNewFile = false;

      File file = new File(this.filePath);
      TFACLogger.inventorylogger.debug("Processing file : " + file.getAbsolutePath());
      TFACLogger.inventorylogger.debug("Looking up file in BDb : " + file.getAbsolutePath());
      // A short transaction covers only the lookup and is committed at once. The later store calls
      // run outside it.
      tx = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      FileEntityDA fileEntityDA = new FileEntityDA();
      PrimaryIndex<String, FileEntity> allFilesPriIdx = fileEntityDA.pIdx;
      fileEntity = allFilesPriIdx.get(tx, file.getAbsolutePath(), null);
      tx.commit();
      // Set to null after commit so the catch below aborts only a transaction that is still open.
      tx = null;

      if (null != fileEntity) {
        // The recorded size is checked before any refresh, as in processDirectory.
        if (fileEntity.getFileSize() == 0) {
          queue.add(this.getName());
          return;
        }
        // Existing real-time-tail files get their scan record here if they lack one.
        if (addAsScanFileEntity(fileEntity)) {
          isNewAlertLog = true;
        }
        if (fileEntity.getType() != null) {
          FileType f_type = (FileType) fileTypeMap.get(fileEntity.getType());
          if (f_type != null) {
            // Copied from the current type definition, as in processDirectory.
            fileEntity.setUseDfOnly(f_type.isUseDfOnly());
            fileEntity.setKeepHeaderLines(f_type.getKeepHeaderLines());
            TFACLogger.inventorylogger
                .debug("Set New Attributes : " + fileEntity.getFileName() + " use_df_only: "
                    + fileEntity.isUseDfOnly() + " keep_header_lines: " + fileEntity.getKeepHeaderLines());

            if ((fileEntity.getDatePattern() != null) && (f_type.getDatePatterns().size() > 0)) {
              if (!f_type.getDatePatterns().contains(fileEntity.getDatePattern())) {
                String oldDTP = fileEntity.getDatePattern();
                TFACLogger.inventorylogger
                    .debug("Old datepattern : " + fileEntity.getFileName() + oldDTP);
                // A date pattern no longer listed for the type is set to null. Empty pattern lists
                // keep the stored one.
                fileEntity.setDatePattern(null);
                String newDTP = fileEntity.getDatePattern();

                TFACLogger.inventorylogger.debug("Set New datepattern : "
                    + fileEntity.getFileName() + newDTP, 3);
              }
            }
          }

        } else {
          // Untyped entities get the component string "NULL".
          fileEntity.setComponent("NULL");
        }
      }

      // FileList decides, from the file and its stored entity, whether anything needs doing. When
      // nothing does, the worker reports and leaves.
      if (!FileList.isFileWorthProcessing(file, fileEntity)) {
        queue.add(this.getName());
        return;
      }

      if (Thread.currentThread().isInterrupted()) {
        TFACLogger.inventorylogger.info("InventoryThread interrupted while iterating files.");
        queue.add(this.getName());
        return;
      }


      // Support for new files
      boolean asciiFailedFlag = false;
      // Uses the absolute path, so the special patterns are matched against the full path here.
      boolean isSpecialFile = isSpecialFile(file.getAbsolutePath());

      if (fileEntity == null) {
        // These checks stand in for parts of createFilter, which this path does not use: the file
        // must exist, be non-empty, visible, readable and not a directory, and must not be a
        // filelist or rat_timings file.
        if (!file.exists() || file.length() == 0 || file.isHidden() || file.isDirectory()
            || !file.canRead() || file.getName().endsWith("filelist")
            || file.getName().contains("rat_timings")) {
          queue.add(this.getName());
          return;
        }

        // check if the file is not in ignore files list
        if (!this.ignoreChecks) {
          // Both ignore lists apply unless the directory's policy is noexclusions. The extension
          // list is also skipped in cloud mode.
          if (IgnoreFilesList.getInstance().ignoreThisFile(file.getAbsolutePath())) {
            TFACLogger.inventorylogger.debug("Ignore Files : " + file.getAbsolutePath());
            queue.add(this.getName());
            return;

          }
          // check if the file is not in ignore extension list
          if (!Properties.isCloud) {
            if (IgnoreExtensions.getInstance().ignoreThisFile(file.getName())) {
              TFACLogger.inventorylogger.debug("Ignore Extensions : " + file.getAbsolutePath());
              queue.add(this.getName());
              return;
            }
          }
        }

        // Generic trace, log, text and properties files are stored without an ASCII test. Note
        // that .trc.gz does not end in .trc and is tested.
        if ((file.getName().endsWith(".trc")) || (file.getName().endsWith(".log"))
            || (file.getName().endsWith(".trm")) || (file.getName().endsWith(".trw"))
            || (file.getName().endsWith(".txt")) || (file.getName().endsWith(".properties"))) {
          // Ignore ASCII test for generic trace or log files
        } else {
          // Skip the file if it is not an ASCII file, unless checks are ignored or it is a trc.gz or evtx file
          try {
            if (!FileHelper.isAsciiText(file.getAbsolutePath())) {
              TFACLogger.inventorylogger.debug("Failed ASCII : " + file.getAbsolutePath());
              // A non-ASCII file is kept and flagged under noexclusions or when it is .trc.gz or
              // .evtx. Otherwise the worker reports and leaves.
              if ((ignoreChecks) || (file.getName().endsWith(".trc.gz"))
                  || (file.getName().endsWith(".evtx"))) {
                asciiFailedFlag = true;
              } else {
                queue.add(this.getName());
                return;
              }
            }
          } catch (IOException e) {
            e.printStackTrace();
            queue.add(this.getName());
            return;
          }
        }

        TFACLogger.inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
        // Only new files that passed every check become entities and are indexed later.
        fileEntity = new FileEntity(file);
        isNewFile = true;

        // Special files take their timestamps from the name, with the same two formats and
        // one-hour span as processSpecialFiles.
        if (isSpecialFile) {
          String fileName = fileEntity.getFileName();
          TFACLogger.inventorylogger.debug("Found special file : " + fileName);
          try {
            DateFormat format;
            String dateString;
            Matcher m = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}").matcher(fileName);
            if (m.find()) {
              TFACLogger.inventorylogger.debug("Found ExaWatcher file: " + fileName);
              dateString = m.group().replaceAll("_", ".");
              format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

            } else {
              TFACLogger.inventorylogger.debug("Found OSW file: " + fileName);
              dateString = fileName.substring(fileName.lastIndexOf("_") + 1,
                  fileName.lastIndexOf(".dat"));
              format = new SimpleDateFormat("yy.MM.dd.HHmm");
            }
            Date date = null;
            try {
              date = format.parse(dateString);
            } catch (ParseException e) {
              // The name is added to the queue here as well as at the end of run(), so this worker
              // reports twice.
              queue.add(this.getName());
              e.printStackTrace();
            }
            // set timestamps from filename
            fileEntity.setFirstTimestamp(date);
            // With a null date this throws. The catch below logs it and the entity is still
            // stored.
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // Assign one hour worth of last timestamp
            c.add(Calendar.HOUR_OF_DAY, 1);
            Date lastDate = c.getTime();
            fileEntity.setLastTimestamp(lastDate);
            TFACLogger.inventorylogger.debug("First timestamp : " + fileEntity.getFirstTime());
            TFACLogger.inventorylogger.debug("Last timestamp : " + fileEntity.getLastTime());

          } catch (Exception e) {
            TFACLogger.inventorylogger
                .debug("Exception in getting dates from special file: " + fileName);
          }
        }
      } else {
        TFACLogger.inventorylogger
            .debug("Updating file in TFA: " + file.getAbsolutePath());
        fileEntity.updateFromFile(file);
      }

      // Only entities that have no type yet are matched to one.
      if (fileEntity.getType() == null) {
        fileEntity.setFileType();
      }
      TFACLogger.inventorylogger
          .debug("Done Setting file type for entry : " + file.getAbsolutePath());

      // Special files are not sampled because their timestamps already come from the name.
      if ((fileEntity.getType() != null) && (samplingEnabled) && (!isSpecialFile)) {
        try {
          // A sampling failure adds the name to the queue and the entity is still stored, so this
          // worker reports twice.
          sampleFile(fileEntity, fileTypeMap, asciiFailedFlag, file, readFromEnd);
        } catch (Exception e) {
          queue.add(this.getName());
          TFACLogger.inventorylogger.info("Cannot sample file " + file.getPath());
          e.printStackTrace();
        }
      }

      TFACLogger.inventorylogger.debug("Storing Entity: " + fileEntity.getFileName());

      // This stores the entity and, for new trace-directory files, indexes it; the name is then
      // added to the queue after this line.
      storeAndIndex(isNewFile, file, fileEntity);
      // Once done we need to add this back to the queue
      queue.add(this.getName());
      } catch (RuntimeException e) {
        // Runtime failures still report to the queue so the dispatch loop is not left waiting for
        // this worker.
        TFACLogger.inventorylogger.error("Exception while processing file : " + filePath, e);
        queue.add(this.getName());
        // Only an open lookup transaction is aborted; entity state already stored is kept.
        if (tx != null) {
          tx.abort();
        }
      }
    }
  }

  /**
   * Delete given list of files and reload metadata
   * 
   * @param filesPaths List of file paths
   * @param delFromIdxOnly If true, delete only from index
   */
  public void deleteAndReloadFileMetadata(List<String> filesPaths, boolean delFromIdxOnly) {
    // Removes the entities from the store first. If that fails, the Lucene entries are left in
    // place and nothing is reloaded.
    TFACLogger.inventorylogger.info("Deleting files from BDB ");
    boolean delCode = FileEntity.deleteFileEntities(filesPaths);
    if (!delCode) {
      TFACLogger.inventorylogger.error("Unable to delete file from store" + ", status " + delCode);
      return;
    }
    TFACLogger.inventorylogger.debug("Deleting files from lucene");
    // open Lucene store
    String indexDir = Properties.outputDir + File.separator + "index_metadata";
    // The metadata indexer is created if needed before deleting by query.
    if (IndexGlobals.metadataIndexer == null)
      TFAIndexer.setMDInstance(Properties.getTFAHome(), indexDir);
    // delete from Lucene store
    for (String filePath : filesPaths) {
      // Each path is deleted by a JSON query on data_type file and source_path. Example: /d/a.trc
      // gives {"data_type": "file","source_path": "/d/a.trc"}.
      TFAIndexManager.delete("{\"data_type\": \"file\"," + "\"source_path\": \"" + filePath + "\"}",
          "metadata");
    }
    // reload metadata only if --delete-and-reload operation
    if (delFromIdxOnly) {
      return;
    }
    // Starts one reload worker per path and returns without waiting for them.
    reloadFileMetadata(filesPaths);
    return;
  }

  /**
   * Reload file inventory
   * 
   * @param filesPaths
   */
  private void reloadFileMetadata(List<String> filesPaths) {
    // For each path, finds its directory mapping and stored directory, applies the noexclusions
    // policy and starts a FileProcessorThread that reads from the end.
    TFADirectoryDA tfaDirDA = new TFADirectoryDA();
    Map fileTypeMap = new HashMap();
    Vector fileTypes = MatchFileTypes.getInstance().getFileTypes();
    for (Object type : fileTypes) {
      FileType f_type = (FileType) type;
      fileTypeMap.put(f_type.getName(), f_type);
    }
    int threadID = 0;
    for (String filePath : filesPaths) {
      TFACLogger.inventorylogger.info("Reloading data for file:" + filePath);
      // get directory mapping for this file
      boolean ignoreChecks = false;
      // The mapping and the directory record are expected to exist for each path given.
      DirectoryMappingType dmt = DirectoryMappings.getInstance().lookForDirectory(filePath);
      TFADirectory dirToProcess = tfaDirDA.pIdx.get(dmt.directoryPath);
      TFACLogger.inventorylogger
          .debug("Directory Path:" + dirToProcess.getDirectoryPath());

      // check if policy of this directory is to avoid exclusions
      if (null != dirToProcess.collectionPolicy) {
        if (dirToProcess.collectionPolicy.equals("noexclusions")) {
          TFACLogger.inventorylogger.debug("Not performing ignoreFiles and "
              + "ignoreExtensions checks on this directory : " + dirToProcess.getDirectoryPath()
              + " because its collection policy is set to : " + dirToProcess.collectionPolicy);
          ignoreChecks = true;
        }
      }
      // Named ReloadEntity0, ReloadEntity1 and so on. These workers also add their names to the
      // shared queue, but they are not counted in numWorkers.
      FileProcessorThread t = new FileProcessorThread("ReloadEntity" + threadID++,
          filePath, fileTypeMap, ignoreChecks, true);
      t.start();
    }
  }

  private static String escapeJson(String value) {
    // Only double quotes are escaped. Example: a"b becomes a\"b.
    return value.replace("\"", "\\\"");
  }

  /**
   * Stores entities that map to a base directory and indexes only new ones, then checks scan
   * registration. Entities with no mapping are logged and not stored.
   */
  private void storeAndIndex(boolean isNewFile, File file, FileEntity fileEntity) {
    // check we have a mapping for a new file
    if (fileEntity.getBaseDirectory() != null) {
      fileEntity.store();
      if ((isNewFile) && (Global.indexInventory)) {
        TFACLogger.inventorylogger.debug("Short file : " + fileEntity.getShortName());
        // Short names containing _ora_ are stored but never indexed.
        if (fileEntity.getShortName().contains("_ora_")) {
          TFACLogger.inventorylogger.debug("not indexing shadow file : " + fileEntity.getFileName());
        } else {
          // Indexed only when the path has a trace directory between separators. Example:
          // /u/diag/trace/x.trc is indexed, /u/tracefiles/x.trc is not.
          if (Pattern.matches(".*[/|\\\\]trace[/|\\\\].*$", fileEntity.getFileName())) {
            TFACLogger.inventorylogger.debug("Indexing new file " + file.getAbsolutePath());
            // The JSON document holds data_type, source_file (the short name), source_path (the
            // full name) and file_type, which is "NULL" when there is no type.
            String jsonDoc = "{\"data_type\": \"file\"," + "\"source_file\": \""
                + escapeJson(fileEntity.getShortName()) + "\"," + "\"source_path\": \""
                + escapeJson(fileEntity.getFileName());
            if (fileEntity.getType() != null) {
              jsonDoc += "\"," + "\"file_type\": \"" + fileEntity.getType() + "\"}";
            } else {
              jsonDoc += "\"," + "\"file_type\": \"NULL\"}";
            }
            try {
              // The index is committed after every document, so each indexed file can be searched
              // right away.
              IndexGlobals.metadataIndexer.indexRecord(jsonDoc);
              IndexGlobals.metadataIndexer.commit();
            } catch (CorruptIndexException cie) {
              // Corruption is flagged for repair elsewhere, and the indexer reference is cleared.
              Global.fixIndexCorruption = true;
              IndexGlobals.metadataIndexer = null;
              TFACLogger.inventorylogger
                  .error("CorruptIndexException: Failed to add document to the index");
              cie.printStackTrace();
            }
          } else {
            TFACLogger.inventorylogger.debug("not indexing file outside trace directory");
          }
        }
      }
      // Registers new real-time-tail files whether or not they were indexed.
      if (addAsScanFileEntity(fileEntity)) {
        isNewAlertLog = true;
      }
    } else {
      TFACLogger.inventorylogger.error("Directory Mapping is null for file: "
          + fileEntity.getFileName() + ". Not adding to TFA");
    }

  }

  /**
   * Queues ScanFileEntity for new Realtime Tailable files.
   * 
   * @param fileEntity FileEntity which needs to be added as ScanFileEntity
   * @return Return true if it was added to ScanFileEntity.
   */
  private boolean addAsScanFileEntity(FileEntity fileEntity) {
    // Creates a ScanFileEntity, keyed by file name, for a real-time-tail file that has none yet.
    // It returns true only when it creates one, so later calls for the same file return false.
    boolean newTailFile = false;
    ScanFileEntity scanFileEntity = null;
    ScanFileEntityDA scanFileEntityDA = new ScanFileEntityDA();
    // The stored scan record is looked up first, so a file already registered is left unchanged.
    if ((fileEntity.isRealTimeTail()) && ((scanFileEntityDA.pIdx.get(fileEntity.getFileName())) == null)) {
      scanFileEntity = new ScanFileEntity(fileEntity.getFileName());
      scanFileEntity.store(scanFileEntityDA);
      newTailFile = true;
    }
    return newTailFile;
  }

  /**
   * Dumps every stored file entity into Lucene. It coordinates with other dumps through
   * dumpXmlQueue and its own status of NOTRUNNING, RUNNING or COMPLETE.
   */
  private class DumpInventoryXMLThread extends Thread {

    /**
     * Other dump threads read this status when deciding whether to wait.
     */
    private String status = "NOTRUNNING";

    public void setStatus(String status) {
      this.status = status;
    }

    public String getStatus() {
      return status;
    }

    public void run() {

      // The starter offers this thread to the capacity-1 queue before starting it, so the head
      // seen here is normally this same thread, still NOTRUNNING, and no wait happens. An empty
      // queue means nothing is dumped.
      DumpInventoryXMLThread t = dumpXmlQueue.peek();
      if (t != null) {
        if (t.getStatus().equals("RUNNING")) {
          while (t.getStatus().equals("RUNNING")) {
            TFACLogger.inventorylogger.info("Waiting for previous dumping to complete");
            try {
              // Online it rechecks the head every 20 seconds. In offline mode it rechecks without
              // sleeping.
              if (!Global.offlineMode)
                Thread.sleep(20000);
              t = dumpXmlQueue.peek();
            } catch (InterruptedException e) {
              TFACLogger.inventorylogger
                  .error("DumpInventoryXmlManager: Interrupted while waiting for dump xml");
            }
          }
        }
        status = "RUNNING";
        long dump_startTime = System.currentTimeMillis();
        TFACLogger.inventorylogger.info("Dumping files from store to Lucene");
        // Copies all stored file entities into the Lucene store.
        FileEntity.dumpFilesFromStoreToLucene();
        long dump_endTime = System.currentTimeMillis();
        TFACLogger.inventorylogger.info("Time taken in seconds to dump files to Lucene : "
            + (dump_endTime - dump_startTime) / 1000);
        status = "COMPLETE";
        // Removes the queue head, which frees the slot for the next offer.
        dumpXmlQueue.poll();
      }
    }
  }

  /**
   * Inventory the mapped directories matching a directory path
   * 
   * @param dirPath Absolute path to the File Directory
   * @param ignoreInventoryOK If true, always process the files sequentially and return the created filter
   * @return The file filter created for the directory, or null
   */
  public IOFileFilter inventoryByDirectory(String dirPath, boolean ignoreInventoryOK) {
    // Returns the filter of the last directory processed sequentially when ignoreInventoryOK is
    // true, and null otherwise.
    IOFileFilter filter = null;
    TFADirectoryDA tfaDirectoryDA = new TFADirectoryDA();

    boolean breakLoop = false;

    // Goes through mappings in order. A mapping equal to dirPath is processed and ends the loop. A
    // mapping whose path contains dirPath anywhere is processed and the loop goes on. Example: for
    // /u01/app, both /u01/app/log and /x/u01/app qualify.
    for (DirectoryMappingType dirMapType : (Vector<DirectoryMappingType>) DirectoryMappings.getInstance()
        .getDirectories()) {
      String dirMappingPath = null;
      try {
        if (dirMapType.directoryPath.equals(dirPath)) {
          dirMappingPath = dirPath;
          breakLoop = true;
        } else if (dirMapType.directoryPath.contains(dirPath)) {
          dirMappingPath = dirMapType.directoryPath;
        }
        if (dirMappingPath == null)
          continue;
        // Mappings with no stored directory record are skipped.
        TFADirectory dirToProcess = tfaDirectoryDA.pIdx.get(dirMappingPath);
        if (dirToProcess != null) {
          TFACLogger.inventorylogger.info("Directory to process " + dirMappingPath);

          long fileCountInDirectory = FileList.countFilesInDirectory(dirToProcess.getDirectoryPath());
          Map<String, Object> metrics = new HashMap<String, Object>();
          invMetrics.put(dirToProcess.getDirectoryPath(), metrics);

          long startDirProcessTime = System.currentTimeMillis();
          // Workers are used only when sequential processing was not asked for and the count is
          // above the switch. The age window is worked out as in run(): whole minutes since the
          // last inventory, capped at 4320.
          if (!ignoreInventoryOK && fileCountInDirectory > Global.getFileCountInventorySwitch()) {
            Date last_inventory_time = dirToProcess.getLastInventoryTime();
            long elapsedAgeInMinutes = 4320;
            if (last_inventory_time != null) {
              elapsedAgeInMinutes = (Calendar.getInstance().getTimeInMillis() / MINUTE_MILLIS)
                  - (last_inventory_time.getTime() / MINUTE_MILLIS);
              if (elapsedAgeInMinutes > 4320)
                elapsedAgeInMinutes = 4320;

            }
            TFACLogger.inventorylogger.info("Process directory files in parallel for "
                + fileCountInDirectory + " files");
            TFACLogger.inventorylogger
                .info("FileCount limit to switch Inventory: " + Global.getFileCountInventorySwitch());
            TFACLogger.inventorylogger.info("Thread Pool Size: " + thread_pool_size);
            processDirectoryFilesInParallel(dirToProcess, elapsedAgeInMinutes);
          } else if (ignoreInventoryOK) {
            // Only this branch keeps the filter, for the caller.
            filter = filterAndProcess(dirToProcess);
          } else {
            filterAndProcess(dirToProcess);
          }
          metrics.put("Duration",
              String.format("%.2f", Utilities.elapsedTime(startDirProcessTime)) + "s");
          metrics.put("No of files in directory", String.valueOf(fileCountInDirectory));
          // The new inventory time is stored only after processing ends normally.
          dirToProcess.setLastInventoryTime();
          dirToProcess.store();
        }

        if (breakLoop)
          break;
      } catch (Exception e1) {
        // A failure on one mapping is logged, and the remaining mappings are still tried.
        TFACLogger.inventorylogger.error("Exception in process directory " + dirMapType.directoryPath);
      }
    }
    return filter;
  }
}
