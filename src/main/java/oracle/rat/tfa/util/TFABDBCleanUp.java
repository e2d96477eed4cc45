/*
 * Purges aged records from a Berkeley DB Java Edition entity store, driven by the
 * bdbcleanup.properties file under the home directory's internal folder. main resolves and
 * validates the home path, then cleanTFABDB loads the properties, turns the purge period from
 * hours into seconds and reads one boolean flag per record type. It then calls the purge routine
 * of each enabled type in a fixed order. Each routine opens its own transaction, walks the type's
 * primary index with a read-uncommitted cursor, and compares a per-record timestamp with the
 * current time. Matching records are counted and, unless in test-run mode, deleted inside that
 * transaction, which is committed at the end or aborted on error.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.db.DataAccessor.AdrIncidentDA;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.db.DataAccessor.InstanceShutdownDA;
import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.singletons.DbManager;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Holds no fields; every member is static, and the routines share only the process-wide settings
 * made in cleanTFABDB and the DbManager singleton.
 */
public class TFABDBCleanUp {
  
  /**
   * Clean entries in TFA DB
   *
   */
  public static void cleanTFABDB(String tfaHome) {
    System.out.println("TFA Berkely DB Cleanup Started...");
    System.out.println("\nTFA_HOME : " + tfaHome);
    // The path is <tfaHome>/internal/bdbcleanup.properties; if the file is absent, FileInputStream
    // throws, the outer catch prints the trace, and nothing is purged.
    String bdbCleanupPropFile =
      tfaHome + File.separator + "internal" + File.separator + "bdbcleanup.properties";
   
    try {
      java.util.Properties prop = new java.util.Properties();
      InputStream input = new FileInputStream(bdbCleanupPropFile);
      // load a properties file
      prop.load(input);
      input.close();
      
      // These three steps run before any purge routine, so the offline flag and the Properties
      // singleton for this home are in place before the first DbManager.getInstance call below.
      Global.offlineMode = true;
      Properties.getInstance(tfaHome);
      HsJvmHeapDumper.installDumper();
      // purgePeriod stays null only on the branch that exits the JVM, so every routine below
      // receives a non-null value.
      Integer purgePeriod = null;
      Boolean testrun = false;
      if (getTFAProperty(prop, "purgePeriod") != null) {
        // Hours become seconds, e.g. 24 gives 86400; a non-numeric value throws
        // NumberFormatException and the outer catch ends the run with nothing purged.
        purgePeriod = Integer.valueOf(getTFAProperty(prop, "purgePeriod")) * 60 * 60; //Convert hours to seconds
        // A negative input such as -5 gives -18000 and is replaced by 604800 (168 hours); zero is
        // kept, so every record with a timestamp qualifies.
        if (purgePeriod < 0) {
          purgePeriod = 604800; //7 days default purge period in case assigned value is invalid
        }
        
        // testrun is read only when purgePeriod is present; Boolean.valueOf yields true only for
        // "true" in any letter case.
        if(getTFAProperty(prop, "testrun") != null){
          testrun = Boolean.valueOf(getTFAProperty(prop, "testrun"));
        }
      } else {
        System.out.println("TFABDBCleanUp : Please provide appropriate purgePeriod. Exiting");
        System.exit(1);
      }

      // Boolean.valueOf(null) is false, so a missing key disables that record type; the ZipEntity
      // flag is read from the key "zipEntity", with a lowercase first letter.
      Boolean InstanceShutdown = Boolean.valueOf(getTFAProperty(prop, "InstanceShutdown"));
      Boolean InstanceStartup = Boolean.valueOf(getTFAProperty(prop, "InstanceStartup"));
      Boolean AdrIncident = Boolean.valueOf(getTFAProperty(prop, "AdrIncident"));
      Boolean Generic = Boolean.valueOf(getTFAProperty(prop, "Generic"));
      Boolean Action = Boolean.valueOf(getTFAProperty(prop, "Action"));
      Boolean Collection = Boolean.valueOf(getTFAProperty(prop, "Collection"));
      Boolean FileEntity = Boolean.valueOf(getTFAProperty(prop, "FileEntity"));
      Boolean CollectionUploadFile = Boolean.valueOf(getTFAProperty(prop, "CollectionUploadFile"));
      Boolean ScanFileEntity = Boolean.valueOf(getTFAProperty(prop, "ScanFileEntity"));
      Boolean ZipEntity = Boolean.valueOf(getTFAProperty(prop, "zipEntity"));

      System.out.println("InstanceShutdown :            " + InstanceShutdown);
      System.out.println("InstanceStartup :             " + InstanceStartup);
      System.out.println("AdrIncident :                 " + AdrIncident);
      System.out.println("Generic :                     " + Generic);
      System.out.println("Action :                      " + Action);
      System.out.println("Collection :                  " + Collection);
      System.out.println("FileEntity :                  " + FileEntity);
      System.out.println("CollectionUploadFile :        " + CollectionUploadFile);
      System.out.println("ScanFileEntity :              " + ScanFileEntity);
      System.out.println("ZipEntity :                   " + ZipEntity);
      // Integer division prints the effective period, e.g. 168 hours after the negative-value
      // default is applied.
      System.out.println("PurgePeriod :                 " + purgePeriod / 3600 + " hours");
      System.out.println("TestRun :                     " + testrun);
      System.out.println();

      // Each routine commits or aborts its own transaction, so a failure in a later type never
      // undoes deletions already committed for an earlier one.
      if (InstanceShutdown) {
        executeInstanceShutdown(purgePeriod, testrun);
      }

      if (InstanceStartup) {
        executeInstanceStartup(purgePeriod, testrun);
      }

      if (AdrIncident) {
        executeAdrIncident(purgePeriod, testrun);
      }

      if (Generic) {
        executeGeneric(purgePeriod, testrun);
      }

      if (Action) {
        executeAction(purgePeriod, testrun);
      }

      if (Collection) {
        purgeCollectionEntity(purgePeriod, testrun);
      }

      if (FileEntity) {
        purgeFileEntity(purgePeriod, testrun);
      }

      if (CollectionUploadFile) {
        purgeUploadInfo(purgePeriod, testrun);
      }

      if (ScanFileEntity) {
        purgeScanFileEntity(purgePeriod, testrun);
      }

      if (ZipEntity) {
        purgeZipEntity(purgePeriod, testrun);
      }

      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes Action records whose completion time is at least purgePeriod seconds old; records
   * without a completion time are always kept.
   */
  private static void executeAction(Integer purgePeriod, boolean testrun) {
    Transaction txn = null;
    long totalEntities = 0;

    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      ActionDA actDA = new ActionDA();
      EntityCursor<Action> ec = actDA.pIdx.entities();

      // READ_UNCOMMITTED lets the cursor read without read locks while deletes go through txn.
      Iterator<Action> itr = ec.iterator(LockMode.READ_UNCOMMITTED);
      while (itr.hasNext()) {
        Action act = itr.next();
        if (act.getActionCompleteTime() == null) {
          continue;
        }

        Long jsonDate = act.getActionCompleteTime().getTime();
        // The current time is re-read for every record; a record completed 2 days ago gives about
        // 172800 seconds, which meets a 24-hour period of 86400, while a future timestamp gives a
        // negative difference and is kept.
        long differenceSeconds =
          (Calendar.getInstance().getTimeInMillis() - jsonDate) / 1000;

        if (differenceSeconds >= purgePeriod) {
          totalEntities += 1;
          // In a test run, records are only counted, so the printed total is the number that would
          // be deleted.
          if (!testrun) {
            actDA.pIdx.delete(txn, act.getKey());
          }
        }
      }
      System.out.println("TFABDBCleanUp : Total Action Purged : " + totalEntities);
      txn.commit();
      txn = null;
    } catch (Exception e) {
      System.out.println("TFABDBCleanUp : Exception while puging TFA Actions : " + e.getMessage());
      e.printStackTrace();
      // txn is still null when beginTransaction itself failed, so there is nothing to abort.
      if (txn != null) {
        txn.abort();
      }
      txn = null;
    }
  }

  /**
   * Same scan-and-delete loop as executeAction, but age is measured from each Generic record's
   * last event time, and records without one are kept.
   */
  private static void executeGeneric(Integer purgePeriod, boolean testrun) {
    Transaction txn = null;
    long totalEntities = 0;

    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      GenericDA disDA = new GenericDA();
      EntityCursor<Generic> ec = disDA.pIdx.entities();

      Iterator<Generic> itr = ec.iterator(LockMode.READ_UNCOMMITTED);
      while (itr.hasNext()) {
        Generic actEntity = itr.next();
        if (actEntity.getEventlastTime() == null) {
          continue;
        }
        Long jsonDate = actEntity.getEventlastTime().getTime();
        long differenceSeconds =
          (Calendar.getInstance().getTimeInMillis() - jsonDate) / 1000;
        if (differenceSeconds >= purgePeriod) {
          totalEntities += 1;
          if (!testrun) {
            disDA.pIdx.delete(txn, actEntity.getKey());
          }
        }
      }
      System.out.println("TFABDBCleanUp : Total Generic Purged : " + totalEntities);
      txn.commit();
      txn = null;
    } catch (Exception e) {
      System.out.println("TFABDBCleanUp : Exception while purging Generic : " + e.getMessage());
      e.printStackTrace();
      if (txn != null) {
        txn.abort();
      }
      txn = null;
    }
  }

  /**
   * Ages AdrIncident records by incident time; records with no incident time are skipped, and
   * deletes use the record key inside the shared transaction.
   */
  private static void executeAdrIncident(Integer purgePeriod, boolean testrun) {
    Transaction txn = null;
    long totalEntities = 0;

    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      AdrIncidentDA disDA = new AdrIncidentDA();
      EntityCursor<AdrIncident> ec = disDA.pIdx.entities();

      Iterator<AdrIncident> itr = ec.iterator(LockMode.READ_UNCOMMITTED);
      while (itr.hasNext()) {
        AdrIncident actEntity = itr.next();
        if (actEntity.getIncidentTime() == null) {
          continue;
        }
        Long jsonDate = actEntity.getIncidentTime().getTime();
        long differenceSeconds =
          (Calendar.getInstance().getTimeInMillis() - jsonDate) / 1000;
        if (differenceSeconds >= purgePeriod) {
          totalEntities += 1;
          if (!testrun) {
            disDA.pIdx.delete(txn, actEntity.getKey());
          }
        }
      }
      System.out.println("TFABDBCleanUp : Total AdrIncident Purged : " + totalEntities);
      txn.commit();
      txn = null;
    } catch (Exception e) {
      System.out.println("TFABDBCleanUp : Exception while purging AdrIncident : " + e.getMessage());
      e.printStackTrace();
      if (txn != null) {
        txn.abort();
      }
      txn = null;
    }
  }

  /**
   * Ages InstanceStartup records by startup time; on failure this routine prints only the
   * exception message before aborting.
   */
  private static void executeInstanceStartup(Integer purgePeriod, boolean testrun) {
    Transaction txn = null;
    long totalEntities = 0;

    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      InstanceStartupDA disDA = new InstanceStartupDA();
      EntityCursor<InstanceStartup> ec = disDA.pIdx.entities();

      Iterator<InstanceStartup> itr = ec.iterator(LockMode.READ_UNCOMMITTED);
      while (itr.hasNext()) {
        InstanceStartup actEntity = itr.next();
        if (actEntity.getStartupTime() == null) {
          continue;
        }
        Long jsonDate = actEntity.getStartupTime().getTime();
        long differenceSeconds =
          (Calendar.getInstance().getTimeInMillis() - jsonDate) / 1000;
        if (differenceSeconds >= purgePeriod) {
          totalEntities += 1;
          if (!testrun) {
            disDA.pIdx.delete(txn, actEntity.getKey());
          }
        }
      }
      System.out.println("TFABDBCleanUp : Total InstanceStartup Purged : " + totalEntities);
      txn.commit();
      txn = null;
    } catch (Exception e) {
      System.out.println("TFABDBCleanUp : Exception while purging InstanceStartup : " + e.getMessage());
      if (txn != null) {
        txn.abort();
      }
      txn = null;
    }
  }

  /**
   * Ages InstanceShutdown records by shutdown time, keeping records that have none.
   */
  private static void executeInstanceShutdown(Integer purgePeriod, boolean testrun) {
    Transaction txn = null;
    long totalEntities = 0;

    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      InstanceShutdownDA disDA = new InstanceShutdownDA();
      EntityCursor<InstanceShutdown> ec = disDA.pIdx.entities();

      Iterator<InstanceShutdown> itr = ec.iterator(LockMode.READ_UNCOMMITTED);
      while (itr.hasNext()) {
        InstanceShutdown actEntity = itr.next();
        if (actEntity.getShutdownTime() == null) {
          continue;
        }
        Long jsonDate = actEntity.getShutdownTime().getTime();
        long differenceSeconds =
          (Calendar.getInstance().getTimeInMillis() - jsonDate) / 1000;
        if (differenceSeconds >= purgePeriod) {
          totalEntities += 1;
          if (!testrun) {
            disDA.pIdx.delete(txn, actEntity.getKey());
          }
        }
      }
      System.out.println("TFABDBCleanUp : Total InstanceShutdown Purged : " + totalEntities);
      txn.commit();
      txn = null;
    } catch (Exception e) {
      System.out.println("TFABDBCleanUp : Exception while purging InstanceShutdown : " + e.getMessage());
      e.printStackTrace();
      if (txn != null) {
        txn.abort();
      }
      txn = null;
    }
  }

  /**
   * Ages Collection records by collection date and deletes them by collection id rather than a
   * generic key.
   */
  private static void purgeCollectionEntity(Integer purgePeriod, boolean testrun) {

    Transaction txn = null;
    long totalEntities = 0;

    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      CollectionDA colDA = new CollectionDA();
      EntityCursor<Collection> ec = colDA.pIdx.entities();

      Iterator<Collection> itr = ec.iterator(LockMode.READ_UNCOMMITTED);
      while (itr.hasNext()) {
        Collection col = itr.next();
        if (col.getCollectionDate() == null) {
          continue;
        }

        Long jsonDate = col.getCollectionDate().getTime();
        long differenceSeconds =
          (Calendar.getInstance().getTimeInMillis() - jsonDate) / 1000;

        if (differenceSeconds >= purgePeriod) {
          totalEntities += 1;

          if (!testrun) {
            colDA.pIdx.delete(txn, col.getCollectionId());
          }
        }
      }
      // The total is printed only after a successful commit, so a commit failure reports the
      // exception instead of a count.
      txn.commit();
      System.out.println("TFABDBCleanUp : Total Collections Purged : " + totalEntities);
    } catch (Exception e) {
      System.out.println("TFABDBCleanUp : Exception while purging Collections : " + e.getMessage());
      e.printStackTrace();
      if (txn != null) {
        txn.abort();
      }
      txn = null;
    }
  }

  /**
   * Age comes from the last-modified time stored in each FileEntity record, not from the file on
   * disk; deletion is keyed by file name.
   */
  private static void purgeFileEntity(Integer purgePeriod, boolean testrun) {

    Transaction txn = null;
    long totalEntities = 0;

    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      FileEntityDA fileEntityDA = new FileEntityDA();
      EntityCursor<FileEntity> ec = fileEntityDA.pIdx.entities();

      Iterator<FileEntity> itr = ec.iterator(LockMode.READ_UNCOMMITTED);

      while (itr.hasNext()) {
        FileEntity file = itr.next();
        if (file.getLastModified() == null) {
          continue;
        }
        Long jsonDate = file.getLastModified().getTime();
        long differenceSeconds =
          (Calendar.getInstance().getTimeInMillis() - jsonDate) / 1000;
        if (differenceSeconds >= purgePeriod) {
          totalEntities += 1;
          if (!testrun) {
            fileEntityDA.pIdx.delete(txn, file.getFileName());
          }
        }
      }

      txn.commit();
      System.out.println("TFABDBCleanUp : Total FileEntities Purged : " + totalEntities);
    } catch (Exception e) {
      System.out.println("TFABDBCleanUp : Exception while purging FileEntities : " + e.getMessage());
      e.printStackTrace();
      if (txn != null) {
        txn.abort();
      }
      txn = null;
    }
  }

  /**
   * Passes the period in seconds to UploadCollection; in a test run nothing is called and no count
   * is printed, and this call is not wrapped in its own try block.
   */
  private static void purgeUploadInfo(Integer purgePeriod, boolean testrun) {

    if (!testrun) {
      UploadCollection.purgeTFAUploads(purgePeriod);
    }
    return;
  }

  /**
   * Unlike the other routines, age is taken from the file on disk named by each record, and
   * records without a file name are kept.
   */
  private static void purgeScanFileEntity(Integer purgePeriod, boolean testrun) {
    Transaction txn = null;
    long totalEntities = 0;

    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      ScanFileEntityDA scanFileEntityDA = new ScanFileEntityDA();
      EntityCursor<ScanFileEntity> ec = scanFileEntityDA.pIdx.entities();

      Iterator<ScanFileEntity> itr = ec.iterator(LockMode.READ_UNCOMMITTED);

      while (itr.hasNext()) {
        ScanFileEntity file = itr.next();
        if (file.getFileName() == null) {
          continue;
        }

        File zipFile = new File(file.getFileName());
        long zipFileDate = 0L;
        // File.lastModified returns 0 when the file does not exist or cannot be read, so the
        // difference becomes the seconds since the epoch and such records always qualify for
        // deletion.
        zipFileDate = zipFile.lastModified();

        long difference = (Calendar.getInstance().getTimeInMillis() - zipFileDate) / 1000;
        if (difference >= purgePeriod) {
          totalEntities += 1;
          if (!testrun) {
            scanFileEntityDA.pIdx.delete(txn, file.getFileName());
          }
        }
      }
      txn.commit();
      System.out.println("TFABDBCleanUp : Total ScanFileEntities Purged : " + totalEntities);
    } catch (Exception e) {
      System.out.println("TFABDBCleanUp : Exception while puging ScanFileEntity : " +
                         e.getMessage());
      e.printStackTrace();
      if (txn != null) {
        txn.abort();
      }
      txn = null;
    }
  }

  /**
   * Ages ZipEntity records by creation date and deletes them by full file name.
   */
  private static void purgeZipEntity(Integer purgePeriod, boolean testrun) {
    Transaction txn = null;
    long totalEntities = 0;


    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      ZipEntityDA zipEntityDA = new ZipEntityDA();
      EntityCursor<ZipEntity> ec = zipEntityDA.pIdx.entities();

      Iterator<ZipEntity> itr = ec.iterator(LockMode.READ_UNCOMMITTED);
      while (itr.hasNext()) {
        ZipEntity file = itr.next();

        if (file.getDateCreated() == null) {
          continue;
        }

        Long jsonDate = file.getDateCreated().getTime();
        long differenceSeconds =
          (Calendar.getInstance().getTimeInMillis() - jsonDate) / 1000;
        if (differenceSeconds >= purgePeriod) {
          totalEntities += 1;
          if (!testrun) {
            zipEntityDA.pIdx.delete(txn, file.getFileNameFull());
          }
        }
      }
      txn.commit();
      System.out.println("TFABDBCleanUp : Total ZipEntities Purged : " + totalEntities);
    } catch (Exception e) {
      System.out.println("TFABDBCleanUp : Exception while puging ZipEntities : " + e.getMessage());
      e.printStackTrace();
      if (txn != null) {
        txn.abort();
      }
      txn = null;
    }
  }

  /**
   * Returns the trimmed value, or null for an absent key; a value containing shell-style
   * characters such as ; or | is only reported on the console and is still returned unchanged.
   */
  public static String getTFAProperty(java.util.Properties prop, String name) {
    String we = prop.getProperty(name);
    if (null != we) {
      we = we.trim();
      if (we.contains(";") || we.contains("<") || we.contains(">") || we.contains("&") ||
          we.contains(">>") || we.contains("|")) {
        System.out.println("TFABDBCleanUp : Unsecure Config Property [ key : " + name + " value : " +
                           we + " ]");
      }
    }
    return we;
  }

  /**
   * A first command-line argument takes precedence over the TFA_HOME environment variable; either
   * value goes through Security.validate before use.
   */
  public static void main(String[] args) {
    String TFA_HOME = null;

    try {
      if (null != args && args.length > 0) {
        TFA_HOME = Security.validate(args[0], ValidateType.TFA_HOME);
      } else {
        TFA_HOME = Security.validate(System.getenv("TFA_HOME"), ValidateType.TFA_HOME);
      }

      // A null home produces a message and a normal return without calling cleanTFABDB.
      if (TFA_HOME == null) {
        System.out.println("TFABDBCleanUp : TFA_HOME is not set");
      } else {
        cleanTFABDB(TFA_HOME);
      }
    } catch (TFAValidationException e) {
      // A validation failure is logged as fatal and ends the process with status 1.
      TFACLogger.alertlogger.fatal("Failed to validate TFA HOME", e);
      System.exit(1);
    }

  }
}
