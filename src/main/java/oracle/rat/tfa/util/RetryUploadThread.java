/*
 * Background thread that calls UploadCollection.retryUpload, then waits 30 minutes, repeating
 * until stopThread is called or the thread is interrupted. It waits on its own monitor, so the
 * notifyAll in stopThread ends the wait early.
 */
package oracle.rat.tfa.util;

import oracle.tfa.common.HsJvmHeapDumper;

public class RetryUploadThread extends Thread
{
   private boolean stopThread = false;

  public RetryUploadThread()
  {
	HsJvmHeapDumper.installDumper(this);
  }

  @Override
  public void run()
  {
    Thread.currentThread().setName("RetryUploadThread");
    while (!stopThread)
    {
      TFACLogger.logger.debug("RetryUploadThread Started...");
      try
      {
    	UploadCollection.retryUpload();
        // wait 30 minutes or until stopThread() wakes us up
        synchronized (this)
        {
          // The flag is rechecked under the lock, so a stopThread call made during retryUpload is
          // not missed and the thread does not sleep the full period.
          if (!stopThread)
          {
            wait(1800 * 1000);
          }
        }

      }
      catch (InterruptedException ex)
      {
        stopThread = true;
      }
      catch (Exception ex)
      {
        TFACLogger.logger.error("Exception in RetryUploadThread : " + ex.getMessage());
        ex.printStackTrace();
      }

    }

    TFACLogger.alertlogger.info("Thread Completed");
  }

  public synchronized void stopThread()
  {
    stopThread = true;
    notifyAll();
  }

}
