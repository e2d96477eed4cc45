package oracle.rat.tfa;

import java.io.File;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.PurgeTFALogs;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * class which purges the Log files whenever the TFA log file grows beyond the
 * configured maximum size.
 */
public class TFALogMonitorThread extends Thread {

  private int frequency = 30;

  private Date lastRun = null;

  private boolean stopThread = false;
  
  private PurgeTFALogs purgeTFALogs = null;

  /**
   * Constructor
   * 
   */
  public TFALogMonitorThread() {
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
    // Also stops the purge that is running, but only the one most recently started, because the
    // field holds only the latest.
    if ( purgeTFALogs != null && purgeTFALogs.isAlive()) {
      purgeTFALogs.stopThread();
    }
  }

  /**
   * @see Thread.run()
   */
  public void run() {

    Thread.currentThread().setName("TFALogMonitorThread");

    TFACLogger.logger.debug("Starting TFALogMonitorThread...");

    try {
      synchronized (this) {
        // Waits 60 s before the first check. stopThread() ends this wait early, and any exception
        // here is ignored.
        this.wait(60000L);
      }
    } catch (Exception e) {

    }

    while (!stopThread) {
      try {
        boolean dopurge = false;
        lastRun = new Date();
        // The size check is off when the maximum is 0 or less, or when no log file is set.
        if(Global.getMaxLogSize() > 0L && Properties.logFile != null) {
          File f = new File(Properties.logFile);
          if( f.exists() && f.length() > Global.getMaxLogSize()) {
            Properties.setTraceLogFile();
            dopurge = true;
          }
        }
        if (dopurge) {
          // A new purge thread is started on every check that finds the file over its limit.
          purgeTFALogs = new PurgeTFALogs();
          purgeTFALogs.start();
        }
        synchronized (this) {
          // frequency is in seconds, so the default 30 gives a 30,000 ms wait. A value of 0 waits
          // until stopThread() notifies.
          this.wait(frequency * 1000);
        }

      } catch (InterruptedException ie) {
        TFACLogger.logger.debug("InterruptedException in TFALogMonitorThread");
        // An interrupt ends the loop, which the stop flag alone would not do while the thread is
        // waiting.
        stopThread = true;
      } catch (Exception e) {
        TFACLogger.logger.error("Exception in TFALogMonitorThread " + e.getMessage());
        e.printStackTrace();
      }
    }
    TFACLogger.alertlogger.info("Thread Completed");
  }
}
