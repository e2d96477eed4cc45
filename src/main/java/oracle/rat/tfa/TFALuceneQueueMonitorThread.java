/*
 * Runs a background thread that logs the size of each index document queue kept in
 * Global.indexDocumentsQueue. It waits 60 seconds at startup, then logs the size for every folder
 * type and sleeps for frequency seconds (3600 by default). It repeats until stopThread() sets the
 * flag and wakes it, or until it is interrupted.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * class which monitors the size of index Documents Queue
 */
public class TFALuceneQueueMonitorThread extends Thread {

  private int frequency = 3600;

  private Date lastRun = null;

  private boolean stopThread = false;

  /**
   * Constructor
   * 
   */
  public TFALuceneQueueMonitorThread() {
    HsJvmHeapDumper.installDumper(this);
  }

  /**
   * Setter for Frequency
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
    stopThread = true;
    notifyAll();
  }

  /**
   * @see Thread.run()
   */
  public void run() {

    Thread.currentThread().setName("TFALuceneQueueMonitorThread");
    TFACLogger.logger.debug("Starting TFALuceneQueueMonitorThread...");

    try {
      synchronized (this) {
        // Exceptions during the startup delay, including interruption, are ignored, so the loop
        // still starts.
        this.wait(60000L);
      }
    } catch (Exception e) {

    }

    while (!stopThread) {
      try {
        for(String indexFolderType: Global.indexDocumentsQueue.keySet())
          TFACLogger.logger.debug("TFALuceneQueueMonitorThread queue size for indexFolderType " + indexFolderType + " : " + Global.indexDocumentsQueue.get(indexFolderType).size());
        
          synchronized (this) {
            // Frequency is in seconds, so 3600 waits 3,600,000 ms.
            this.wait(frequency * 1000);
          }

      } catch (InterruptedException ie) {
        TFACLogger.logger.debug("InterruptedException in TFALuceneQueueMonitorThread");
        // Interruption sets the flag, so the loop ends after this pass.
        stopThread = true;
      } catch (Exception e) {
        // Any other error is logged and the loop continues.
        TFACLogger.logger.error("Exception in TFALuceneQueueMonitorThread " + e.getMessage());
        e.printStackTrace();
      }
    }
    TFACLogger.alertlogger.info("Thread Completed");
  }
}
