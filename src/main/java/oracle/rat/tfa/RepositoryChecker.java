/*
 * Checks every five seconds whether the repository is open. The open or full-and-closed state is
 * logged at debug on each check but at info or error only when it changes. stopThread sets the
 * flag and wakes the wait so the loop exits at once; an interrupt also ends it.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class RepositoryChecker extends Thread {

	private boolean stopThread = false;

	public RepositoryChecker() {
		HsJvmHeapDumper.installDumper(this);
	}
	
	public synchronized void stopThread() {
		stopThread = true;
		notifyAll();
	}

	/**
	 * Time of the latest check, set before the repository is queried. It is null until the first
	 * five-second wait ends.
	 */
	private Date lastRepositoryThreadRun = null;
	
	public Date getLastRepositoryThreadRun() {
		return lastRepositoryThreadRun;
	}

	public void run() {
		Thread.currentThread().setName("RepositoryChecker");

		// Both flags start true, so the first check logs whichever state it finds, and each branch
		// re-arms the other state's flag.
		boolean loggedOpen = true;
		boolean loggedFull = true;
		while (!stopThread) {
			try {
				synchronized (this) {
					wait(5000);
				}
				if (stopThread) {
					break;
				}
				TFACLogger.logger.debug("RepositoryChecker Started...");
				lastRepositoryThreadRun = new Date();
				if (RepositoryManager.getInstance()
						.checkRepositoryIsOpen()) {
					TFACLogger.logger.debug("Repository is Open");
					if (loggedOpen) {
						TFACLogger.logger.info("Repository is Open");
						loggedOpen = false;
						loggedFull = true;
					}

				} else {
					TFACLogger.logger.debug("Repository is Full and Closed");
					if (loggedFull) {
												
						TFACLogger.logger.error("Repository is Full and Closed");
						RepositoryManager.getInstance().printRepositoryStatus();
						loggedOpen = true;
						loggedFull = false;
					}
				}
			} catch (InterruptedException ie) {
				TFACLogger.logger.debug("Caught Interrupt Signal in RepositoryChecker");
				stopThread = true;
			} catch (Exception e) {
				TFACLogger.logger.error("Exception in RepositoryChecker : " + e.getMessage());
				e.printStackTrace();
			}
		}
		TFACLogger.alertlogger.info("Thread Completed");
	}
}
