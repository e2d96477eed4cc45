/*
 * Supervises rediscovery. After an initial 5-minute wait it may run one blocking first
 * rediscovery. It then starts a new RediscoveryThread every rediscoveryInterval minutes: lite
 * normally, full once every 72 cycles. Before each start it waits for the previous thread, asks it
 * to stop after repeated checks, and then launches the new one. All waits are on the thread's own
 * monitor, so stopThread's notifyAll ends them early. The discovery feature flag is checked at
 * each launch, and the thread returns once it is off.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class PeriodicChecker extends Thread {

  private boolean stopThread = false;
  /**
   * True while no rediscovery thread needs to be waited on. Each launch sets it to false.
   */
  private boolean stopOldThread = true;
  private Date lastRediscoveryRun = null;

  public PeriodicChecker() {
  	HsJvmHeapDumper.installDumper(this);
  }

  public void run() {

    Thread.currentThread().setName("PeriodicChecker");
    RediscoveryThread rediscovery = null;
    // Despite the name, the value is 60,000 ms, which is one minute.
    long thirtySecondsTimeout = 1 * 60 * 1000;
    int counter = 1;

    TFACLogger.logger.info("PeriodicChecker : Waiting for 5 minutes before starting first rediscovery");
    try {
      //Initially we wait for 5 mins for TFA to complete initialization and then start the first rediscovery
      synchronized (this) {
        // stopThread's notifyAll can end this wait early. The stop flag is checked right after.
        this.wait(5 * 60 * 1000);
      }

      if (stopThread || !Global.kvBool.get("discovery")) {
        TFACLogger.logger.info("Not Starting Rediscovery Thread since discovery feature flag is disabled");
        return;
      }

      TFACLogger.logger.info("Starting first rediscovery...");
      TFACLogger.logger.info("SSL Switch : " + Properties.sslSwitch + ", User Cert : " + Properties.userCert +
        " First Disccovery : " + Global.firstDiscovery);
      // The first rediscovery runs only when SSL or user certs are enabled and firstDiscovery is
      // still 0. It is lite in support mode and full otherwise.
      if ((Properties.sslSwitch != 0 || Properties.userCert != 0) && Global.firstDiscovery == 0) {
        TFACLogger.alertlogger.info("Starting first rediscovery...");
        lastRediscoveryRun = new Date();
        if (!Properties.isSupportMode())
          rediscovery = new RediscoveryThread("full");
        else
          rediscovery = new RediscoveryThread("lite");
        rediscovery.start();
        stopOldThread = false;

        // Blocks until the first run ends. The flag is then persisted so a restart does not repeat
        // it.
        rediscovery.join();
        //writing firstDiscovery flag
        try {
          Utilities.writeToConfigPropertiesFile("firstDiscovery", "1");
          Global.setFirstDiscovery(1);
        } catch (Exception e) {
          TFACLogger.logger.error("Exception while updating config file " + e.getMessage());
          e.printStackTrace();
        }
      }

    }
    catch (InterruptedException ie) {
      TFACLogger.logger.debug("Caught Interrupt Signal in PeriodicChecker");
      stopThread = true;
      stopOldThread = true;
    }
    catch (Exception ex) {
      TFACLogger.logger.error("Exception in PeriodicChecker" + ex.getMessage());
      ex.printStackTrace();
    }
    int interval = 0;
    while (!stopThread) {
      try {
        int defaultChecktime = 30;
        // Waits in one-minute steps and re-reads rediscoveryInterval each time, so a change
        // applies mid-wait. With interval 5 there are five one-minute waits per cycle.
        while (interval < defaultChecktime) {
          TFACLogger.logger.debug("periodicChecker wait begins");
          defaultChecktime = Global.rediscoveryInterval;

          synchronized (this) {
            this.wait(thirtySecondsTimeout); //wait for 1 minute
          }
          interval++;
          if (stopThread) {
            return;
          }
          TFACLogger.logger.debug("periodicChecker wait ends");
        }
        if (interval >= defaultChecktime)
          interval = 0;
        // counter starts at 1. After the launch that makes it 72, the next cycle resets it to 0
        // and starts a full run. Full runs therefore come every 72 cycles, about 6 hours at a
        // 5-minute interval.
        if (counter == 72)
          counter = 0;

        // Each still-alive check is a 1-minute join plus a wait of (interval - 1) minutes, and
        // diff rises by one. At interval 5 that is about 5 minutes per check, so stopRediscovery
        // is called after 11 checks, roughly 55 minutes.
        int diff = 1;
        //big while loop used to check if old rediscoverythread is still running 
        while (!stopOldThread) {
          TFACLogger.logger.debug("Checking if rediscovery thread is alive : " + rediscovery);
          if (rediscovery != null)
            TFACLogger.logger.debug("isAlive : " + rediscovery.isAlive());
          if (rediscovery != null && rediscovery.isAlive()) {
            rediscovery.join(thirtySecondsTimeout);
            if (rediscovery.isAlive()) {
              TFACLogger.logger.debug("Rediscovery thread is still alive. So waiting for " + (defaultChecktime - 1) + " more minutes for " + diff + " times...");
              synchronized (this) {
                this.wait((defaultChecktime - 1) * 60 * 1000);
                diff++;
              }
            }
            if (!stopThread && Global.kvBool.get("discovery")) {
              if (diff >= 12) {
                TFACLogger.logger.debug("Limit reached : " + diff + " times. So stopping Rediscovery thread");
                rediscovery.stopRediscovery();
                TFACLogger.logger.debug("Last leg wait of " + (defaultChecktime - 1) + " more minutes waiting for rediscovery to stop");
                synchronized (this) {
                  this.wait((defaultChecktime - 1) * 60 * 1000);
                }
                // After the last wait, the old thread is treated as finished whether or not it has
                // ended.
                stopOldThread = true;
              }
            }
            else {
              TFACLogger.logger.debug("Not Starting Rediscovery Thread since discovery feature flag is disabled");
              return;
            }
          }
          else {
            // A thread that is null or already finished needs no waiting.
            stopOldThread = true;
          }
        }
        if (!stopThread && Global.kvBool.get("discovery")) {
          if (counter == 0) {
            lastRediscoveryRun = new Date();
            TFACLogger.logger.info("PeriodicChecker : New full rediscovery thread started");
            rediscovery = new RediscoveryThread("full");
            rediscovery.start();
            stopOldThread = false;
            counter++;
            // continue skips the lite launch below, so a full run replaces that cycle's lite run.
            continue;
          }
          else if (counter % 12 == 0) {
            // The message assumes 12 cycles make an hour, which holds only at a 5-minute interval.
            TFACLogger.logger.info("PeriodicChecker : Lite rediscovery ran 12 times in last hour");
          }
          rediscovery = new RediscoveryThread("lite");
          rediscovery.start();
          stopOldThread = false;
          counter++;
          continue;
        }
        TFACLogger.alertlogger.debug("Not Starting Rediscovery Thread since discovery feature is disabled");
        return;
      } //end try block
      catch (InterruptedException ie) {
        TFACLogger.logger.debug("Caught Interrupt Signal in PeriodicChecker");
        stopThread = true;
        stopOldThread = true;
      }
      catch (Exception ex) {
        TFACLogger.logger.error("Exception in PeriodicChecker : " + ex.getMessage());
        ex.printStackTrace();
      }
    } //end of whileloop
    TFACLogger.alertlogger.info("Thread Completed");
  }

  public synchronized void stopThread() {
    stopThread = true;
    stopOldThread = true;
    // Wakes any monitor wait. A rediscovery.join in progress is not woken by this and runs to its
    // one-minute timeout.
    this.notifyAll();
  }

  /**
   * Null until the first rediscovery starts. Only the first run and full periodic runs update it,
   * not lite ones.
   */
  public Date getLastRediscoveryRun() {
    return lastRediscoveryRun;
  }

  public void setLastRediscoveryRun(Date date) {
    lastRediscoveryRun = date;
  }
}
