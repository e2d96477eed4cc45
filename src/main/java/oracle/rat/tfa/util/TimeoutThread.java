package oracle.rat.tfa.util;

import java.util.concurrent.TimeUnit;

/**
 * This class handles the Timeout func in case of commands which takes more time.
 * It implements the Thread class.
 */
public class TimeoutThread extends Thread {
   private String command;
   private Process process;
   private long timeout;
   /**
    * Written only by run(). It is a plain field, so read it after join() to be sure of seeing the
    * final value.
    */
   private boolean isTimeout = false;
   private TimeUnit timeUnit;

   /**
    * Constructor for the TimeoutThread
    * @param: command: Command which needs to be executed
    * process: Process
    * timeout:  command should run for this amount before Timeout
    * timeUnit: timeUnit value.
    */
   TimeoutThread(String command, Process process, long timeout, TimeUnit timeUnit) {
      this.command = command;
      this.process = process;
      this.timeout = timeout;
      this.timeUnit = timeUnit;

   }

   /**
    * Begin control flow of a thread
    */
   @Override
   public void run() {
      try {
         // On timeout the shutdown escalates: destroy, wait up to 3 s, then destroyForcibly and
         // wait another 3 s. The process may still be alive after that, and an exit code is logged
         // only if it ended.
         boolean finished = process.waitFor(timeout, timeUnit);
         if(finished) {
            isTimeout = false;
         } else {
            isTimeout = true;
            TFACLogger.logger.info("TimeoutThread, timed out when executing the command " + command);
            process.destroy();
            if(process.waitFor(3, TimeUnit.SECONDS)) {
             TFACLogger.logger.debug("TimeoutThread Destruction exit code: " + process.exitValue());
            } else {
               TFACLogger.logger.debug("TimeoutThread Attempting forcible destruction ...");
               process.destroyForcibly();
               if(process.waitFor(3, TimeUnit.SECONDS)) {
                  TFACLogger.logger.debug("TimeoutThread Process forcibly destroyed ... exit code: " + process.exitValue());
               }
            }
         }
      } catch(InterruptedException e) {
         // If the interrupt arrives during the first wait, the process is left running and
         // isTimeout stays false.
         TFACLogger.logger.error("TimeoutThread interrupted " + e.getMessage(),e);
      }
   }

   /**
    * This return value of timeout
    * @return timeoutstatus:boolean
    */
   public boolean isTimeout() {
      return isTimeout;
   }


}
