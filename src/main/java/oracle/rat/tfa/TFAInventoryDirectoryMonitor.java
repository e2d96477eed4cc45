/*
 * Runs a background thread that periodically removes file records from the FileEntity store, and
 * optionally from the metadata search index. Each pass wakes after
 * Global.inventoryPurgeThreadInterval minutes and walks every stored FileEntity through a
 * read-uncommitted cursor. It deletes a record when its file is gone, or when the file was last
 * modified more than seven days ago and is not exempt. stopThread() sets the shared flag and wakes
 * the waiting thread, so the loop ends without starting another pass.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class TFAInventoryDirectoryMonitor extends Thread {

  /**
   * Set under the object's lock by stopThread(); run() checks it before each wait and again right
   * after waking.
   */
  private boolean stopThread = false;

  /**
   * Records when the latest purge pass started; run() sets it each time it wakes for a pass.
   */
  private Date lastRun = null;

  private int frequency = 30;
  
  /**
   * Setter For Frequency
   * 
   * @param frequency
   */
  public void setFrequency(int frequency) {
    this.frequency = frequency;
  }

  /**
   * Getter for Frequency
   * 
   * @return
   */
  public int getFrequency() {
    return this.frequency;
  }

  /**
   * Setter for lastRun
   * 
   * @param lastRun
   */
  public void setLastRun(Date lastRun) {
    this.lastRun = lastRun;
  }

  /**
   * Getter for lastRun
   * 
   * @return
   */
  public Date getLastRun() {
    return lastRun;
  }

  /**
   * Stop Thread
   */
  public synchronized void stopThread() {
    // notifyAll is needed so that a run() blocked in its long wait returns at once and sees the
    // flag, instead of sleeping out the full interval.
    stopThread = true;
    notifyAll();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Thread#run()
   */
  @Override
  public void run() {
    try {
      Thread.currentThread().setName("TFAInventoryDirectoryMonitor");
      TFACLogger.alertlogger.info("Starting TFAInventoryDirectoryMonitor...");
      while (!stopThread) {
        TFACLogger.alertlogger.info("Waiting for " + Global.inventoryPurgeThreadInterval + " minutes...");
        synchronized (this) {
          // The interval is in minutes, so 30 gives 30 * 60 * 1000 = 1,800,000 ms; a notifyAll
          // from stopThread() ends the wait early.
          this.wait(Global.inventoryPurgeThreadInterval * 60 * 1000);
        }       
        // Re-checks the flag so that a stop request made during the wait skips the purge pass
        // entirely.
        if (stopThread)
          break;
            
        TFACLogger.alertlogger.info("Waking up to to remove Files from TFA not updated in the last 7 days...");
        lastRun = new Date();
        TFACLogger.logger.info("Check for the presence of TFA Inventory Files on the System started..");
        Environment env = DbManager.getInstance().getEnvironment();
        // The transaction only backs the cursor and is aborted in the finally block.
        Transaction txn = env.beginTransaction(null, null);
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        PrimaryIndex<String, FileEntity> fileEntity = DbManager.getInstance().getAllEntities(FileEntity.class);
        EntityCursor<FileEntity> cursor = fileEntity.entities(txn, cursorConfig);
        long totalFileCount=0, deletedFileCount=0;
        try {

          Iterator<FileEntity> it = cursor.iterator();

          while (it.hasNext()) {
            FileEntity fileEnt = it.next();
            totalFileCount++;
            /**
             * Get the last modified date for the file
             */
            Date fileLastModifiedDate = fileEnt.getLastModified();

            /**
             * The date to compare with, in this case seven days before now
             */
            Calendar cal = Calendar.getInstance();
            // The cutoff is recomputed for each entity as the current time minus seven days.
            cal.add(Calendar.DATE, -7);
            Date compareWithLastModifiedDate = cal.getTime();

            boolean needNotBeDeleted = false;

            // These three settings each exempt one kind of log (acfs.log, /var/log/messages,
            // acfs/event.log) from age-based removal, but only while the file still exists.
            if (Global.kvBool.get("scanacfslog") && fileEnt.getFileName().contains("acfs.log")) {
              needNotBeDeleted = true;
            }
            
            if (Global.kvBool.get("scanvarlog") && fileEnt.getFileName().equals(File.separator + "var" + File.separator + "log" + File.separator + "messages")) {
              needNotBeDeleted = true;
            }
            
            if (Global.kvBool.get("scanacfseventlog") && fileEnt.getFileName().contains("acfs" + File.separator + "event.log")) {
              needNotBeDeleted = true;
            }
            
            boolean fileExists = new File(fileEnt.getFileName()).exists();
            // A record is kept only if its file exists and is either an alert log, a diskmon.trc
            // file, exempt, or modified within seven days. For example, an existing file modified
            // ten days ago that is not an alert log is deleted. A missing file is deleted even if
            // it was modified yesterday.
            if( ((fileEnt.isAlertLog() 
            		|| fileEnt.getFileName().endsWith("diskmon.trc") 
            		|| needNotBeDeleted) && fileExists) 
                || (fileExists && fileLastModifiedDate.compareTo(compareWithLastModifiedDate) >= 0) )
              continue;
              
              	TFACLogger.logger.debug("Deleting File from BDB: " + fileEnt.getFileName());
                fileEntity.delete(fileEnt.getFileName());
                deletedFileCount++;
              
              if(Global.indexInventory) {
                // The index lookup and delete key on the file's full path as source_path with
                // data_type file.
                String query  = "{\"data_type\": \"file\",\"source_path\": \"" + fileEnt.getFileName() + "\"}";
                String inventoryIndexDirectory = Properties.outputDir + File.separator + "index_metadata";
                TFAIndexSearcher tfaIndexSearcher = new TFAIndexSearcher(Properties.getTFAHome(), inventoryIndexDirectory);
                if( tfaIndexSearcher.getSearchHits(query) > 0 ) {
                  TFACLogger.logger.debug("Purge JSON query - " + query);
                  // Creates the metadata indexer on first use, so that the delete below has an
                  // indexer to work with.
                  if(IndexGlobals.metadataIndexer == null)
                	  TFAIndexer.setMDInstance(Properties.getTFAHome(), inventoryIndexDirectory);
                
                  TFACLogger.logger.debug("Deleting File from Index: " + fileEnt.getFileName());
                  TFAIndexManager.delete(query, "metadata");
                }
              }
              
              // Runs only after a deletion, because kept records leave the loop body early through
              // continue.
              Thread.sleep(10);
            }
          TFACLogger.alertlogger.info("TFAInventoryDirectoryMonitor - Total Files: " + totalFileCount + 
              " Files Deleted: " + deletedFileCount);
        } catch (Exception ioe) {
          // An error ends only the current pass; the outer loop goes on to the next wait.
          TFACLogger.logger.error("Exception in accessing file entities from store: " + ioe.getMessage());
          ioe.printStackTrace();
        } finally {
          if (cursor != null) {
            cursor.close();
          }
          if (txn != null) {
            txn.abort();
            txn=null;    
          }
        }
      }
    } catch (InterruptedException e) {
      // Interruption while waiting or sleeping ends the thread for good instead of starting
      // another pass.
      TFACLogger.logger.error("TFAInventoryDirectoryMonitor thread interrupted");
      e.printStackTrace();
    } catch (Exception e) {
      TFACLogger.logger.error("TFAInventoryDirectoryMonitor thread interrupted due to Exception");
      e.printStackTrace();
    }
    TFACLogger.logger.info("TFAInventoryDirectoryMonitor run is over");
    TFACLogger.alertlogger.info("Thread Completed");
  }

}
