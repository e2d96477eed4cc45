package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Thread that triggers a disk snapshot and then waits diskUsageMonInterval minutes, until
 * stopThread() is called or it is interrupted.
 */
public class DiskUsageMonitor extends Thread
{
  // Flag will be used to tell the thread it is time to stop
  private boolean stopThread = false;

  // Flag will be used to interrupt When a change is made to
  // diskusage mon interval
  private boolean interruptForIntervalUpdate = false;

  public DiskUsageMonitor()
  {
      HsJvmHeapDumper.installDumper(this);
  }

  // Takes a disk snapshot every interval until stopped
  public void run()
  {
    try
    {
      synchronized (this)
      {
        // Waits 30 s before the first snapshot. stopThread() wakes this wait, and the loop then
        // exits without taking a snapshot.
        this.wait(30*1000);
      }
    }
    catch (Exception e)
    {
    }
    while (!stopThread)
    {
      try
      {
        Utilities.triggerDiskSnapshot();
        TFACLogger.logger.debug("DiskUsageMonitor wait begins");
        synchronized (this)
        {
          // The interval is in minutes: 60 gives 60*60*1000 = 3,600,000 ms. It is read again on
          // every pass. An interval of 0 waits until notified.
          this.wait((Global.getDiskUsageMonInterval()
                     *60*1000));
        }
        TFACLogger.logger.debug("DiskUsageMonitor wait ends");
      }
      catch (InterruptedException ie)
      {
        // An interrupt that follows setInterruptForIntervalUpdate(true) restarts the wait with the
        // current interval. The flag is cleared, so the next plain interrupt stops the thread.
        if (getInterruptForIntervalUpdate())
        {
          setInterruptForIntervalUpdate(false);
          continue;
        }
        stopThread = true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    TFACLogger.alertlogger.info("Thread Completed");
  }

  public synchronized void stopThread()
  {
    // notifyAll needs this method to be synchronized. It wakes either wait, so the thread sees the
    // flag without sitting out the whole interval.
    stopThread = true;
    notifyAll();
    setInterruptForIntervalUpdate(false);
    TFACLogger.logger.debug("DiskUsageMonitor set to true");
  }

  // When a change is made to diskusagemonitor interval
  public void setInterruptForIntervalUpdate(boolean interruptForIntervalUpdate)
  {
    this.interruptForIntervalUpdate = interruptForIntervalUpdate;
    TFACLogger.logger.debug("Setting interruptForIntervalUpdate set to " +
                            interruptForIntervalUpdate);
  }

  public boolean getInterruptForIntervalUpdate()
  {
    return interruptForIntervalUpdate;
  }
}
