/*
 * Background thread that triggers log auto-purge with the configured policy age, then sleeps for
 * the configured interval, and repeats until stopped. All sleeps are waits on the thread's own
 * monitor, so stopThread's notifyAll can end a wait early. An interrupt either restarts the cycle,
 * when the interval-update flag was set first, or ends the thread.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class ManageLogsAutoPurge extends Thread {

    private boolean stopThread = false;
    private boolean interruptForIntervalUpdate = false;

    public ManageLogsAutoPurge() {
    	HsJvmHeapDumper.installDumper(this);
    }

    public void run() {
        try {
            //wait 30 seconds for TFA to complete startup
            synchronized (this) {
                // Startup delay of 30000 ms. An interrupt here is only logged, and the loop below
                // still starts.
                this.wait(30000);
            }
        }
        catch (Exception e) {
            TFACLogger.logger.error("Exception in run() : " + e.getMessage());
            e.printStackTrace();
        }

        while (stopThread != true) {
            try {
              // Purge runs at the top of each cycle, so the first purge follows the startup delay
              // directly.
              Utilities.triggerAutoPurge(Global.getManageLogsAutoPurgePolicyAge());
              TFACLogger.logger.debug("ManageLogsAutoPurge wait begins");
              synchronized (this) {
                  // Minutes to milliseconds, e.g. 60 gives 60 * 60 * 1000 = 3,600,000 ms.
                  this.wait(Global.getManageLogsAutoPurgeInterval() * 60 * 1000); // interval is in minutes
              }
              TFACLogger.logger.debug("ManageLogsAutoPurge wait ends");
            }
            catch (InterruptedException e) {
                // A caller wanting a new interval to apply now sets the flag and then interrupts.
                // The flag is cleared and the next cycle purges again and waits with the re-read
                // interval.
                if (getInterruptForIntervalUpdate()) {
                    setInterruptForIntervalUpdate(false);
                    continue;
                }
                else {
                   stopThread = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        TFACLogger.alertlogger.info("Thread Completed");

    }

    public synchronized void stopThread() {
        // The loop sees this flag after notifyAll wakes the wait, so it exits without another
        // purge.
        stopThread = true;
        this.notifyAll();
        setInterruptForIntervalUpdate(false);
        TFACLogger.logger.debug("ManageLogsAutoPurge set to true");
    }

    public void setInterruptForIntervalUpdate(boolean interruptForIntervalUpdate) {
        this.interruptForIntervalUpdate = interruptForIntervalUpdate;
        TFACLogger.logger.debug("Setting ManageLogsAutoPurge interruptForIntervalUpdate set to " + interruptForIntervalUpdate);
    }

    public boolean getInterruptForIntervalUpdate() {
        return interruptForIntervalUpdate;
    }
}
