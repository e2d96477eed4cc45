/*
 * Reads, reports and manages diagnostic collection records kept in a persistent entity store. The
 * print methods either write one "!"-separated line per collection to a PrintWriter or log every
 * field. The filtered variant can also limit output by request user and age, and appends a start
 * timestamp and event metadata taken from the ZipEntity stored under "tag + separator + zip name".
 * updateCellCollection turns a properties file inside the repository directory into a stored
 * Collection and then deletes that file. stopCollection stops the local threads registered for an
 * id in Global.collectThreads, sends a stop request to the other nodes over SSL sockets, deletes
 * the collection directories and clears Global.remoteColMessages.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.lang.TFAThread;
import oracle.rat.tfa.nls.Omsg;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.ThreadUtilities;

import org.apache.commons.io.FileUtils;

/**
 * Every member is static and the class keeps no fields of its own; the only state it touches is
 * the database and the shared maps in Global.
 */
public class CollectionManager {

  /**
   * This method prints the history of collections.
   * @param pWriter
   * @return String - SUCCESS or NO COLLECTIONS TO PRINT
   */
  public static String printCollections(PrintWriter pWriter) {
    // The result changes only when nothing was printed, so a cursor that cannot be opened also
    // yields "NO COLLECTIONS TO PRINT".
    String retVal = "SUCCESS";
    int collCount = 0;
    EntityCursor<Collection> collCur = null;
    try {
      // The cursor holds database resources until it is closed, which is why it is declared
      // outside the try and closed in the finally block.
      collCur = DbManager.getInstance().getAllEntities(Collection.class).entities();
      for (Iterator<Collection> collListitr = collCur.iterator(); collListitr.hasNext();) {
        Collection coll = collListitr.next();
        collCount++;
        String manCol = "Manual Collection";
        if (!coll.isManual()) {
          manCol = "Auto Collection";
        }
        TFACLogger.collectionlogger.debug("CollectionId:" + coll.getCollectionId());
        // Field order is id, Manual/Auto, user, nodes, master host, start, end, tag, zip name,
        // components, zip size, collection time; a reader splitting on "!" depends on this order,
        // and the events list is added as a thirteenth field only when it is non-empty.
        String collInfo = coll.getCollectionId() + "!" + manCol + "!" + coll.getRequestUser() + "!"
            + coll.getNodeList() + "!" + coll.getMasterHost() + "!" + coll.getStartTime()
            + "!" + coll.getEndTime() + "!" + coll.getTag() + "!" + coll.getZipFileName() + "!"
            + coll.getComponentList() + "!" + coll.getZipFileSize() + "!" + coll.getCollectionTime();
        if (coll.getEvents() != null && coll.getEvents().size() > 0) {
          collInfo = collInfo + "!" + coll.getEvents();

        }
        pWriter.println(collInfo);
      }
    } catch (Exception e) {
      TFACLogger.collectionlogger.error("Exception: in print collections");
    } finally {
      if (collCur != null) {
        collCur.close();
      }
    }
    if (collCount == 0) {
      retVal = "NO COLLECTIONS TO PRINT";
    }
    return retVal;
  }

  /**
   * Prints one collection in the same "!" format as the list methods, or a COLLECTION_ID_NOT_FOUND
   * line when the primary index has no record for the id; exceptions are logged and not rethrown.
   */
  public static void printCollection(PrintWriter pWriter, String collId) {
    try {
      Collection coll = null;
      // A primary index lookup returns null for an unknown key, which selects the not-found branch
      // below.
      coll = new CollectionDA().pIdx.get(collId);
      if (coll != null) {
        String manCol = "Manual Collection";
        if (!coll.isManual()) {
          manCol = "Auto Collection";
        }
        String collInfo = coll.getCollectionId() + "!" + manCol + "!" + coll.getRequestUser() + "!"
            + coll.getNodeList() + "!" + coll.getMasterHost() + "!" + coll.getStartTime()
            + "!" + coll.getEndTime() + "!" + coll.getTag() + "!" + coll.getZipFileName() + "!"
            + coll.getComponentList() + "!" + coll.getZipFileSize() + "!" + coll.getCollectionTime();
        if (coll.getEvents() != null && coll.getEvents().size() > 0) {
          collInfo = collInfo + "!" + coll.getEvents();

        }
        pWriter.println(collInfo);
      } else {
        pWriter.println("COLLECTION_ID_NOT_FOUND : " + collId);
      }
    } catch (Exception e) {
      TFACLogger.collectionlogger.error("Exception in printCollection : " + e.getMessage());
      e.printStackTrace();
    }

  }

  /**
   * This method prints the history of collections, optionally limited to a time
   * window (e.g. "4h", "2d", "30m") and to a request user.
   * @param pWriter
   * @param timeInString
   * @param requestUser
   * @return String - SUCCESS, FAILED or NO COLLECTIONS TO PRINT
   */
  public static String printCollections(PrintWriter pWriter, String timeInString,
      String requestUser) {
    String retVal = "SUCCESS";
    int collCount = 0;
    long diffInSecs = 0;
    long timeDiffSecs = 0;
    EntityCursor<Collection> collCur = null;
    // The window is the number before the first occurrence of the suffix letter: "4h" gives
    // 4*60*60 = 14400, "2d" gives 172800 and "30m" gives 1800 seconds. A null string or any other
    // suffix leaves diffInSecs at 0, which turns the age filter off.
    if (null != timeInString) {
      if (timeInString.endsWith("h")) {
        String timeInHours = timeInString.substring(0, timeInString.indexOf("h"));
        if (null != timeInHours) {
          // A non-numeric prefix such as "xh" throws NumberFormatException here, before the try
          // block, so the exception reaches the caller instead of producing FAILED.
          int diffInHours = new Integer(timeInHours);
          diffInSecs = diffInHours * 60 * 60;
          TFACLogger.collectionlogger
              .debug("timeInHours " + diffInHours + " diffInSecs " + diffInSecs);
        }
      } else if (timeInString.endsWith("d")) {
        String timeInDays = timeInString.substring(0, timeInString.indexOf("d"));
        if (null != timeInDays) {
          int diffInDays = new Integer(timeInDays);
          diffInSecs = diffInDays * 24 * 60 * 60;
          TFACLogger.collectionlogger
              .debug("timeInDays " + diffInDays + " diffInSecs " + diffInSecs);
        }
      } else if (timeInString.endsWith("m")) {
        String timeInMins = timeInString.substring(0, timeInString.indexOf("m"));
        if (null != timeInMins) {
          int diffInMins = new Integer(timeInMins);
          diffInSecs = diffInMins * 60;
          TFACLogger.collectionlogger
              .debug("timeInMinutes " + diffInMins + " diffInSecs " + diffInSecs);
        }
      }
    }
    TFACLogger.collectionlogger
        .debug("Print collections: Time diff in secs - " + diffInSecs);
    try {
      collCur = DbManager.getInstance().getAllEntities(Collection.class).entities();
      for (Iterator<Collection> collListitr = collCur.iterator(); collListitr.hasNext();) {
        Collection coll = collListitr.next();
        // A null user matches every collection; otherwise the comparison ignores case, so "ROOT"
        // matches "root".
        if (null != requestUser && !requestUser.equalsIgnoreCase(coll.getRequestUser())) {
          continue;
        }
        // Age is measured from the end time, or from the date in the id when there is no end time.
        // With "4h", a collection that ended 5 hours ago has 18000 > 14400 seconds of age and is
        // skipped. An id that cannot be parsed yields 0, so its age is the whole epoch time and it
        // falls outside any window.
        if (diffInSecs > 0) {
          long collTime = 0;
          if (null != coll.getEndTime()) {
            collTime = coll.getEndTime().getTime();
          } else {
            collTime = getTimeUsingCollectionId(coll.getCollectionId());
          }
          timeDiffSecs = (Calendar.getInstance().getTimeInMillis() - collTime) / 1000;
          TFACLogger.collectionlogger
              .debug("Collections diffrence in Seconds " + String.valueOf(timeDiffSecs));
          if (timeDiffSecs > diffInSecs) {
            TFACLogger.collectionlogger
                .debug("Not including the collection " + coll.getCollectionId());
            continue;
          }
        }

        collCount++;
        // Holds the last event timestamp that parsed, so when there are several events the last
        // one in the list wins.
        Date metaDataCollTime = null;
        String manCol = "Manual Collection";
        if (!coll.isManual()) {
          manCol = "Auto Collection";
        }
        String collInfo = coll.getCollectionId() + "!" + manCol + "!" + coll.getRequestUser() + "!"
            + coll.getNodeList() + "!" + coll.getMasterHost() + "!" + coll.getStartTime()
            + "!" + coll.getEndTime() + "!" + coll.getTag() + "!" + coll.getZipFileName() + "!"
            + coll.getComponentList() + "!" + coll.getZipFileSize() + "!" + coll.getCollectionTime();
        TFACLogger.collectionlogger.debug("collection id : " + coll.getCollectionId());
        TFACLogger.collectionlogger.debug("Collection Info:" + collInfo);
        // Extra fields are added only for collections whose own event list is non-empty; the event
        // text itself comes from the ZipEntity, not from the Collection.
        String metaData = "";
        if (null != coll.getEvents() && coll.getEvents().size() > 0) {
          // ZipEntity records are keyed by the tag, a file separator and the zip file name, the
          // same key getEventfromNode builds.
          ZipEntity zipEnty = getZipInfo(coll.getTag() + File.separator + coll.getZipFileName());
          TFACLogger.collectionlogger.debug("zip name " + coll.getZipFileName());
          List<?> zipEvents = null;
          if (null != zipEnty) {
            zipEvents = zipEnty.getEvents();
          }
          if (null != zipEvents) {
            TFACLogger.collectionlogger.debug("metadata : " + zipEvents);
            // Each event becomes "searchString~timestamp~fileName#", and a missing value leaves
            // its slot empty. For example, two events give "err~T1~a.log#~~b.log#" when the second
            // has only a file name.
            for (Map<?, ?> zipData : (List<Map<?, ?>>) zipEvents) {
              if (zipData.containsKey("searchString") && null != zipData.get("searchString")) {
                metaData = metaData + zipData.get("searchString").toString();
              }
              metaData = metaData + "~";
              if (zipData.containsKey("timestamp") && null != zipData.get("timestamp")) {
                metaData = metaData + zipData.get("timestamp").toString();
                // The pattern matches the text that Date.toString() produces. A timestamp in
                // another form throws ParseException, which is caught outside the loop, so no
                // further collections are printed and the return value is not set to FAILED.
                SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
                metaDataCollTime = df.parse(zipData.get("timestamp").toString());
              }
              metaData = metaData + "~";
              if (zipData.containsKey("fileName") && null != zipData.get("fileName")) {
                metaData = metaData + zipData.get("fileName").toString();
              }
              metaData = metaData + "#";
            }
          } else {
            TFACLogger.collectionlogger.info("metadata is null ");
          }
          // Start time preference is the parsed event timestamp, then the stored start time, then
          // the date taken from the collection id, all as epoch milliseconds.
          String collTStart = null;
          if (null != metaDataCollTime) {
            collTStart = String.valueOf(metaDataCollTime.getTime());
          } else {
            if (null != coll.getStartTime()) {
              collTStart = String.valueOf(coll.getStartTime().getTime());
            } else {
              collTStart = String.valueOf(getTimeUsingCollectionId(coll.getCollectionId()));
            }
          }
          TFACLogger.collectionlogger.debug("event info " + metaData);
          // With events the line gains two fields (start millis and event metadata); without
          // events only the start millis is added, so readers must allow 13 or 14 fields.
          collInfo = collInfo + "!" + collTStart + "!" + metaData;
        } else {
          String collTStart = null;
          if (null != coll.getStartTime()) {
            collTStart = String.valueOf(coll.getStartTime().getTime());
          } else {
            collTStart = String.valueOf(getTimeUsingCollectionId(coll.getCollectionId()));
          }
          collInfo = collInfo + "!" + collTStart;
        }
        pWriter.println(collInfo);
      }
    } catch (ParseException e) {
      TFACLogger.collectionlogger.error("Exception: in parsing date" + e.toString());
    } catch (Exception e) {
      // FAILED is overwritten below by "NO COLLECTIONS TO PRINT" when the failure happened before
      // any line was written.
      TFACLogger.collectionlogger.error("Exception: in print collections: " + e.getMessage(), e);
      retVal = "FAILED";
    } finally {
      if (collCur != null) {
        collCur.close();
      }
    }
    if (collCount == 0) {
      retVal = "NO COLLECTIONS TO PRINT";
    }
    return retVal;
  }

  /**
   * Writes every stored field of each collection to the collection logger at info level, each
   * record headed by a line of "#" marks; nothing is returned and exceptions are only logged.
   */
  public static void printCollections() {
    EntityCursor<Collection> collCur = null;
    try {
      collCur = DbManager.getInstance().getAllEntities(Collection.class).entities();
      for (Iterator<Collection> collListitr = collCur.iterator(); collListitr.hasNext();) {
        Collection coll = collListitr.next();
        TFACLogger.collectionlogger.info("######################################");
        TFACLogger.collectionlogger.info("CollectionId: " + coll.getCollectionId());
        TFACLogger.collectionlogger.info("TFAVersion: " + coll.getTFAVersion());
        TFACLogger.collectionlogger.info("TFABuildId: " + coll.getTFABuildId());
        TFACLogger.collectionlogger.info("Manual Collection: " + coll.isManual());
        TFACLogger.collectionlogger.info("RequestUser: " + coll.getRequestUser());
        TFACLogger.collectionlogger.info("MasterHost: " + coll.getMasterHost());
        TFACLogger.collectionlogger.info("NodeList: " + coll.getNodeList());
        TFACLogger.collectionlogger.info("Collection Name: " + coll.getTag());
        TFACLogger.collectionlogger.info("Temp Dir: " + coll.getTempFile());
        TFACLogger.collectionlogger.info("ZipFileName: " + coll.getZipFileName());
        TFACLogger.collectionlogger.info("DiagcollectLog: " + coll.getDiagcollectLog());
        TFACLogger.collectionlogger.info("ComponentList: " + coll.getComponentList());
        TFACLogger.collectionlogger.info("StartTime: " + coll.getStartTime());
        TFACLogger.collectionlogger.info("EndTime: " + coll.getEndTime());
        TFACLogger.collectionlogger.info("FilesInRange: " + coll.getFilesInRange());
        TFACLogger.collectionlogger.info("SizeOfFilesInRange: " + coll.getSizeOfFilesInRange());
        TFACLogger.collectionlogger.info("SizeOfExtraFiles: " + coll.getSizeOfExtraFiles());
        TFACLogger.collectionlogger.info("SizeOfFilesBeforeZip: " + coll.getSizeOfFilesBeforeZip());
        TFACLogger.collectionlogger.info("ZipFileSize: " + coll.getZipFileSize());
        TFACLogger.collectionlogger.info("NumTrimmedFiles: " + coll.getNumTrimmedFiles());
        TFACLogger.collectionlogger.info("TrimSavings: " + coll.getTrimSavings());
        TFACLogger.collectionlogger.info("CollectionTime: " + coll.getCollectionTime());
        TFACLogger.collectionlogger.info("Collection Score: " + coll.getScore());
      }
    } catch (Exception e) {
      TFACLogger.collectionlogger.error("Exception: in print collections");
    } finally {
      if (collCur != null) {
        collCur.close();
      }
    }
  }

  public static boolean updateCellCollection(String filePath, PrintWriter out) {
    boolean collDone = false;
    // Both paths are resolved against the same repository directory so that isInsideDirectory can
    // compare them canonically.
    File repoDir = new File(RepositoryManager.getInstance().getDirectory() + File.separator);
    File cellCollFile = new File(
        RepositoryManager.getInstance().getDirectory() + File.separator + filePath.trim());
    TFACLogger.collectionlogger.debug("Cell Collection File : " + cellCollFile.getAbsolutePath());
    // Rejects names that resolve outside the repository, such as "../x" or a symlink target
    // elsewhere. These two early returns happen before the try, so the file is not deleted in
    // these cases.
    if (!isInsideDirectory(repoDir, cellCollFile)) {
      TFACLogger.collectionlogger
          .warn("Cell Collection File is outside the repository : " + cellCollFile.getAbsolutePath());
      return collDone;
    }
    if (!cellCollFile.exists()) {
      TFACLogger.collectionlogger
          .warn("Cell Collection File not found : " + cellCollFile.getAbsolutePath());
      return collDone;
    }
    try {
      FileInputStream fis = new FileInputStream(cellCollFile);
      Properties props = new Properties();
      // Properties.load reads key=value lines, so the file is expected to hold keys like ID, TAG,
      // LOG, START_TIME, END_TIME, COLL_FROM, COLL_DURATION, CELL_LIST and COMP_LIST.
      props.load(fis);
      fis.close();
      // Logging config properties
      props.forEach((k, v) -> {
        TFACLogger.collectionlogger.debug("Property " + k + " : " + v);
      });
      // Missing keys fall back to placeholder text, so a file without ID is still stored under the
      // id "NO_ID".
      String collId = props.getProperty("ID", "NO_ID");
      String collName = props.getProperty("TAG", "NO_TAG");
      String tfaLog = props.getProperty("LOG", "NO_LOG");
      TFACLogger.collectionlogger.debug("ID  : " + collId);
      TFACLogger.collectionlogger.debug("Tag : " + collName);
      TFACLogger.collectionlogger.debug("Log : " + tfaLog);

      // Times are epoch milliseconds and a missing key counts as 0; START_TIME 1000 and END_TIME
      // 61000 give a collection time of 60000 ms. A non-numeric value throws and is caught by the
      // outer handler, so nothing is stored.
      long collStartMillis = Long.parseLong(props.getProperty("START_TIME", "0"));
      long collEndMillis = Long.parseLong(props.getProperty("END_TIME", "0"));
      long totCollTime = collEndMillis - collStartMillis;
      TFACLogger.collectionlogger.debug("Start Time : " + new Date(collStartMillis).toString());
      TFACLogger.collectionlogger.debug("End Time : " + new Date(collEndMillis).toString());
      TFACLogger.collectionlogger.debug("Collection Time : " + totCollTime);

      Date collStartDate = null;
      try {
        // COLL_FROM overrides START_TIME as the logical start when it parses with "MMM/dd/yyyy
        // HH:mm:ss"; on a parse failure the trace is printed and START_TIME is used instead.
        if (props.containsKey("COLL_FROM")) {
          SimpleDateFormat sdformat = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
          collStartDate = sdformat.parse(props.getProperty("COLL_FROM"));
        }
      } catch (Exception dex) {
        dex.printStackTrace();
      }
      if (collStartDate == null) {
        collStartDate = new Date(collStartMillis);
      }

      // COLL_DURATION is in hours and defaults to 4. A start of 10:00 with duration 4 gives an end
      // of 14:00, while 0 or a negative value makes the end the current time.
      int collDuration = Integer.parseInt(props.getProperty("COLL_DURATION", "4"));
      Date collEndDate = null;
      if (collDuration > 0) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(collStartDate);
        cal.add(Calendar.HOUR_OF_DAY, collDuration);
        collEndDate = cal.getTime();
      } else {
        collEndDate = new Date();
      }

      TFACLogger.collectionlogger.debug("Collection Start Date : " + collStartDate.toString());
      TFACLogger.collectionlogger.debug("Collection End Date : " + collEndDate.toString());

      // Values are split on commas without trimming, and the HashSet drops duplicates. Because the
      // test is indexOf > 0, a string starting with a comma is kept as a single element, and a
      // missing key leaves the set null.
      String nodeString = props.getProperty("CELL_LIST");
      Set<String> nodeList = null;
      if (nodeString != null) {
        if (nodeString.indexOf(",") > 0) {
          nodeList = new HashSet<String>(Arrays.asList(nodeString.split(",")));
        } else {
          nodeList = new HashSet<String>();
          nodeList.add(nodeString);
        }
      }
      TFACLogger.collectionlogger.debug("Cell List : " + nodeList);

      String compString = props.getProperty("COMP_LIST");
      Set<String> compList = null;
      if (compString != null) {
        if (compString.indexOf(",") > 0) {
          compList = new HashSet<String>(Arrays.asList(compString.split(",")));
        } else {
          compList = new HashSet<String>();
          compList.add(compString);
        }
      }
      TFACLogger.collectionlogger.debug("Component List : " + compList);

      // The TAG names the collection directory, and it must also resolve inside the repository;
      // this return is inside the try, so the properties file is still deleted.
      File colFile = new File(RepositoryManager.getInstance().getDirectory() + File.separator + collName);
      if (!isInsideDirectory(repoDir, colFile)) {
        TFACLogger.collectionlogger
            .warn("Collection directory is outside the repository : " + colFile.getAbsolutePath());
        return collDone;
      }
      long fileSize = 0;
      String zipName = "cell_collection.zip";
      try {
        if (colFile.exists()) {
          // Takes the first entry ending in "tar.bz2" in whatever order listFiles returns. If
          // there is none, or the directory is missing, the name stays "cell_collection.zip" and
          // the size stays 0.
          File cellCollZipFile[] = colFile.listFiles(x -> x.getName().endsWith("tar.bz2"));
          if (cellCollZipFile.length > 0) {
            zipName = cellCollZipFile[0].getName();
            fileSize = cellCollZipFile[0].length();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      TFACLogger.collectionlogger.debug("Zip Name : " + zipName);

      // The local host name is passed twice to the constructor, and the record is stored only
      // after the node list, components, user, dates, time and size have been set.
      Collection col = new Collection(collId, new Date(collStartMillis),
          oracle.rat.tfa.util.Properties.getHostName(), oracle.rat.tfa.util.Properties.getHostName(),
          collName, zipName, tfaLog, oracle.rat.tfa.util.Properties.tfaVersion,
          oracle.rat.tfa.util.Properties.getTFABuildID(), true);
      col.setNodeList(nodeList);
      col.setComponentList(compList);
      col.setRequestUser("root");
      col.setStartTime(collStartDate);
      col.setEndTime(collEndDate);
      col.setCollectionTime(totCollTime);
      col.setZipFileSize(fileSize);
      col.store();
      collDone = true;
    } catch (Exception rex) {
      rex.printStackTrace();
    } finally {
      // The input file is removed whether the record was stored or an exception occurred, so a
      // failed file cannot be processed again.
      if (cellCollFile.exists()) {
        cellCollFile.delete();
      }
    }
    return collDone;
  }

  /**
   * Returns SUCCESS only when a DiagCollection was registered under the "Collection" key for this
   * id and was told to stop. Remote forwarding and directory cleanup run even when no local thread
   * group exists.
   */
  public static String stopCollection(String collId, PrintWriter pw, boolean fromAdmin) {
    String status = "FAILED";
    Omsg msg = new Omsg("en-US", "en", "UTF-8", "US");

    try {
      // The thread group named for the collection id is how running work is found; a null group
      // means nothing is running locally, and message TFA10362 is written instead.
      ThreadGroup threadGroup = ThreadUtilities.getThreadGroup(collId);
      if (threadGroup != null) {
        Map<String, Object> collThreadMap = Global.collectThreads.get(collId);
        TFACLogger.collectionlogger
            .info("Total Active Threads in current collection : " + collThreadMap.size());
        collThreadMap.forEach((k, v) -> {
          TFACLogger.collectionlogger.info("Active Threads - Name : " + k);
        });
        DiagCollection diagCollection = (DiagCollection) collThreadMap.get("Collection");
        if (null != diagCollection) {
          TFACLogger.collectionlogger.info("Stopping TFA DiagThread : " + collId);
          diagCollection.stopThread();
          status = "SUCCESS";
        }
        TFACLogger.collectionlogger.info("ThreadGroup : " + threadGroup.getName());
        int count = threadGroup.activeCount();
        TFACLogger.collectionlogger.info("ThreadGroup activeCount : " + count);

        // enumerate may fill fewer slots than the count it was sized with when threads end
        // meanwhile, which is why null entries are skipped below.
        Thread lst[] = new Thread[count];
        threadGroup.enumerate(lst);
        TFACLogger.collectionlogger.info("Active Threads in collection : " + collThreadMap);
        List<Thread> thrlst = new ArrayList<Thread>();
        for (Thread th : lst) {
          // enumerate may fill fewer slots than activeCount reported
          if (null == th) {
            continue;
          }
          TFACLogger.collectionlogger.info("Active Thread Name : " + th.getName());
          if (null != th && th.isAlive()) {
            TFACLogger.collectionlogger
                .info("Thread is still alive : " + th.getName());
            thrlst.add(th);
          } else {
            TFACLogger.collectionlogger.info("Thread is not alive : " + th.getName());
          }
        }
        // The five second pause gives the threads time to end after the DiagCollection stop; only
        // threads still alive afterwards are stopped, and only those that are TFAThread instances.
        if (thrlst.size() > 0) {
          Thread.sleep(5 * 1000);
          for (Thread th : thrlst) {
            if (th != null && th.isAlive()) {
              if (th instanceof TFAThread) {
                TFAThread trd = (TFAThread) th;
                TFACLogger.collectionlogger.info("Calling stopThread() of " + th.getName());
                trd.stopThread();
              } else {
                TFACLogger.collectionlogger
                    .info("Thread " + th.getName() + " is not of type TFAThread");
              }
            }
          }
        }
        TFACLogger.collectionlogger.info("Removing threads with Collection ID " + collId);
        // The registry entry is removed even when some threads could not be stopped, so
        // isCollectionRunning then depends only on the thread group.
        Global.collectThreads.remove(collId);
        if (status.equals("FAILED")) {
          msg.write(pw, "TFA12910", collId);
        }
      } else {
        msg.write(pw, "TFA10362", collId);
      }

      // find the other nodes of the collection and ask them to stop it too
      Collection collection = null;
      collection = new CollectionDA().pIdx.get(collId);
      Set<String> nodes = null;
      String tag = null;
      String tempDir = null;
      if (null != collection) {
        tag = collection.getTag();
        tempDir = collection.getTempFile();
        // Forwarding happens only when fromAdmin is true. Every listed node whose name differs
        // exactly from the local host name is sent one line of the form "host:stopcollection:id".
        if (fromAdmin) {
          nodes = collection.getNodeList();
          if (nodes != null) {
            SSLSocket socket = null;
            for (String node : nodes) {
              if (!node.equals(oracle.rat.tfa.util.Properties.getHostName())) {
                TFACLogger.collectionlogger.debug("Making Socket connection to : " + node);
                try {
                  // The socket is secured with the configured trust store. A null socket, an
                  // unknown host or an IO error each writes TFA10742 for that node, and the loop
                  // goes on to the next node.
                  socket = SocketManager.getSecureSocketConnection(node.trim(),
                      Global.getSocketPort(), oracle.rat.tfa.util.Properties.trustStore,
                      oracle.rat.tfa.util.Properties.trustStorePassword);
                  try {
                    if (null == socket) {
                      TFACLogger.collectionlogger.error(
                          "Unable to connect to " + node + " to stop collection: " + collId);
                      msg.write(pw, "TFA10742", new String[] {node, collId});
                    } else {
                      String request =
                          oracle.rat.tfa.util.Properties.getHostName() + ":stopcollection:" + collId;
                      TFACLogger.collectionlogger.debug("Remote Request : " + request);
                      // try-with-resources closes the writer, which also closes the socket stream;
                      // the socket is closed again in the finally block.
                      try (PrintWriter stream = new PrintWriter(socket.getOutputStream(), true)) {
                        msg.write(pw, "TFA10740", new String[] {node, collId});
                        stream.println(request);
                        stream.close();
                      } catch (IOException e) {
                        TFACLogger.logger
                            .error("IOException while writing to Socket Streams : "
                                + e.getMessage(), e);
                      }
                      if (null != socket && !socket.isClosed()) {
                        socket.close();
                      }
                    }
                  } finally {
                    if (socket != null) {
                      socket.close();
                    }
                  }
                } catch (UnknownHostException e) {

                  TFACLogger.collectionlogger
                      .error("UnknownHostException in sending diagcollect to remote host " + node);
                  msg.write(pw, "TFA10742", new String[] {node, collId});
                } catch (IOException e) {

                  TFACLogger.collectionlogger
                      .error("IOException in sending diagcollect to remote host " + node);
                  msg.write(pw, "TFA10742", new String[] {node, collId});
                }
              }
            }
          }
        }
      }
      // delete the collection directory
      try {
        // The tag and temp paths are used exactly as stored, so a relative tag is resolved against
        // the process working directory. A failure in either deletion writes TFA10352, and the
        // second deletion is skipped if the first throws.
        if (tag != null) {
          File collDir = new File(tag);
          if (collDir.exists()) {
            FileUtils.deleteDirectory(collDir);
          }
        }
        if (tempDir != null) {
          File tempCollDir = new File(tempDir);
          if (tempCollDir.exists()) {
            FileUtils.deleteDirectory(tempCollDir);
          }
        }
      } catch (Exception e) {
        msg.write(pw, "TFA10352", collId);
        TFACLogger.collectionlogger
            .error("Could not delete the collection directory for CollectionId: " + collId);
      }
      // Clears the queue of remote status messages kept for this collection id so that it does not
      // outlive the stopped collection.
      if (Global.remoteColMessages.containsKey(collId)) {
        TFACLogger.collectionlogger.debug("Removing remote collection status queue");
        Global.remoteColMessages.remove(collId);
      }
    } catch (Exception e1) {
      // Any other failure is only logged; the status computed so far is returned, so SUCCESS is
      // kept if the local stop already succeeded.
      TFACLogger.collectionlogger.error(
          "Exception in stop Collection for collectionId: " + collId + " : " + e1.getMessage());
    }

    return status;
  }

  /**
   * A collection counts as running while its thread group exists and reports at least one active
   * thread; activeCount is an estimate, so the answer can change right after it is read.
   */
  public static boolean isCollectionRunning(String collId) {
    ThreadGroup group = ThreadUtilities.getThreadGroup(collId);
    if (group != null) {
      TFACLogger.collectionlogger.debug("ThreadGroup:" + group.getName());
      int count = group.activeCount();
      TFACLogger.collectionlogger.debug("ThreadGroup activeCount" + count);
      if (count > 0) {
        return true;
      }
    }
    return false;
  }
  /**
   * Returns null when no collection is stored under the id.
   */
  public static Collection getCollection(String collId) {
    return new CollectionDA().pIdx.get(collId);
  }

  /**
   * Builds "searchString!timestamp!fileName!str#" for each stored event whose four values are all
   * present, with the strings also non-empty; events missing any of them are skipped. It returns
   * an empty string when the id, collection, tag, zip name or ZipEntity is missing.
   */
  public static String getEventfromNode(String collectionId) {
    List<?> zipEvents = null;
    String metaData = "";
    if (null != collectionId) {
      TFACLogger.logger.debug("CollectionID: " + collectionId.trim());
      Collection coll = getCollection(collectionId);
      if (null != coll) {
        TFACLogger.logger
            .debug("Tag and file name : " + coll.getTag() + File.separator + coll.getZipFileName());
        if (null != coll.getTag() && null != coll.getZipFileName()) {
          ZipEntity zipEnty =
              getZipInfo(coll.getTag() + File.separator + coll.getZipFileName());
          if (null != zipEnty) {
            zipEvents = zipEnty.getEvents();
          }
        }
      }
    }
    if (null != zipEvents) {
      for (Map<?, ?> zipData : (List<Map<?, ?>>) zipEvents) {
        // The string values are cast to String, so a map that stores a different type for these
        // keys throws ClassCastException here.
        if (zipData.get("searchString") != null && ((String) zipData.get("searchString")).length() > 0
            && zipData.get("timestamp") != null && zipData.get("fileName") != null
            && ((String) zipData.get("fileName")).length() > 0
            && zipData.get("str") != null && ((String) zipData.get("str")).length() > 0) {

          metaData = metaData + zipData.get("searchString") + "!" + zipData.get("timestamp") 
          + "!" + zipData.get("fileName") + "!" + zipData.get("str") + "#";
        }
      }
    }
    return metaData;
  }

  public static ZipEntity getZipInfo(String key) {
    // The key is trimmed before lookup, so stray spaces around the tag and zip name do not cause a
    // miss; a null key throws.
    return new ZipEntityDA().pIdx.get(key.trim());
  }

  /**
   * Compares canonical paths, which resolve ".." and symbolic links. Adding a separator to the
   * prefix keeps "/repo2/x" from matching base "/repo", while the equals test still accepts the
   * base itself; an unresolvable path counts as outside.
   */
  private static boolean isInsideDirectory(File base, File file) {
    try {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.equals(basePath) || filePath.startsWith(prefix);
    } catch (IOException e) {
      TFACLogger.collectionlogger.error("Unable to resolve path : " + file.getAbsolutePath());
      return false;
    }
  }

  public static long getTimeUsingCollectionId(String collId) {
    long time = 0l;
    // The first 14 characters of the id are read as a date, e.g. "20240101093000..." (year, month,
    // day, hour, minute, second); an id shorter than 14 characters throws here, before the try.
    String col = collId.substring(0, 14);
    // "hh" is the 12-hour field and the pattern has no AM/PM marker, so hour values are read
    // against that field.
    SimpleDateFormat dfTime = new SimpleDateFormat("yyyyMMddhhmmss");
    Date d = null;
    try {
      d = dfTime.parse(col);
      time = d.getTime();
    } catch (Exception ex) {
      TFACLogger.collectionlogger.error("Exception in getTimeUsingCollectionId : " + ex.getMessage(), ex);
    }
    return time;
  }
}
