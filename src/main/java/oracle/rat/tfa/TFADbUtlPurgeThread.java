/*
 * Purges aged stored utility data for the local host, but only after a schedule-reading action has
 * finished. run first polls Action.getAction until the readtfactldbutlschedule action reports
 * COMPLETE or a catalog read failure. It then waits, writes a purgethread_ping pulse record and
 * enters a loop that deletes aged records for each data type and stamps each affected schedule
 * with the time of the pass. stopThread() sets the shared flag and notifies the monitor, so a
 * pending wait in run returns early and the phase ends. The pulse record is then deleted on the
 * way out.
 */
package oracle.rat.tfa;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFADbUtlPurgeThread extends Thread {

	private boolean stopThread = false;
	private boolean purgeNow = false;
	/**
	 * Set to the start time of each purge pass; null until the first pass begins.
	 */
	private Date lastRun = null;
	/**
	 * Poll interval in seconds while the schedule action is pending; it is read on every poll, so
	 * setFreq takes effect at the next wait.
	 */
	private int freq = 30; //seconds

	public TFADbUtlPurgeThread()
	{
		// Registers this thread with HsJvmHeapDumper when it is constructed, before start() is
		// called.
		HsJvmHeapDumper.installDumper(this);
	}

	public void run()
	{
		Thread.currentThread().setName("TFADbUtlPurgeThread");

		// A fixed 30,000 ms pause, taken once between the schedule check and the first purge pass.
		long sleepTime = 30 * 1000;
		long threadDelay = Global.getTfaDbUtlPurgeThreadDelay();

		boolean actcompl = false;
		boolean parseinvclevel = false;

		String rtError = null;
		String rtCompleted = null;

		// Host name and timestamp are captured once, so the pulse record deleted at the end
		// carries the same keys as the one inserted.
		final String exsintPulseHostName = Properties.getHostName();
		final String exsintPulseTimeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());

		TFACLogger.isalogger.info("TFADbUtlPurgeThread : initial setup ...");

		// basic initial setup
		DbManager dbManager = DbManager.getInstance();
		// An invalid environment ends the thread before any polling, record insertion or purge.
		if ( !dbManager.isEnvironmentValid() )
		{
			TFACLogger.isalogger.info("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
			return;
		}

		// Exits when a COMPLETE action is found and returns at once on a FAILED catalog-read
		// action; otherwise it waits freq seconds (30 by default) and asks again. COMPLETE is
		// checked first, so when both lists are non-empty the thread proceeds.
		while(!actcompl && !stopThread)
		{
			List rtCommand = Action.getAction("readtfactldbutlschedule", "COMPLETE", parseinvclevel);
			List rtErrorCommand = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", parseinvclevel);

			TFACLogger.isalogger.debug ("TFADbUtlPurgeThread : Actions completed " + rtCommand.size());
			TFACLogger.isalogger.debug ("TFADbUtlThread : Actions failed " + rtErrorCommand.size());

			if (rtCommand.size() >= 1)
			{
				actcompl = true;
				TFACLogger.isalogger.debug("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.");
			}
			else
			if (rtErrorCommand.size() >= 1)
			{
				TFACLogger.isalogger.info("TFADbUtlPurgeThread : Error when reading isa catalogs, exiting thread ...");
				return;
			}
			else
			{
				try {
					// Waiting on this monitor instead of sleeping lets stopThread()'s notifyAll
					// cut the interval short; an interrupt also sets stopThread.
					synchronized(this) { wait(freq*1000); }
				} catch (InterruptedException iex) {
					TFACLogger.isalogger.debug("Caught Interrupt Signal in TFADbUtlPurgeThread");
					stopThread = true;
				}
			}
		}

		TFACLogger.isalogger.info("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.");

		// Reached after a COMPLETE action or a stop request; only a stop request returns here,
		// before any pulse record exists.
		if (stopThread) return;

		TFACLogger.isalogger.info("TFADbUtlPurgeThread : Sleeping for 60 seconds before starting TFA DBA Utilities Purge Checker.");

		TFACLogger.isalogger.debug("TFADbUtlPurgeThread sleep begin");

		try {
			synchronized(this) { wait(sleepTime); }
		} catch (InterruptedException iex) {
			TFACLogger.isalogger.debug("Caught Interrupt Signal in TFADbUtlPurgeThread");
			stopThread = true;
		} catch ( Exception e ) {			
        	if (e.getMessage() != null) {
        		TFACLogger.isalogger.error("Exception in TFADbUtlPurgeThread"+e.getMessage());
				e.printStackTrace(); 
			}
            stopThread = true;
		}

		TFACLogger.isalogger.debug("TFADbUtlPurgeThread sleep end");

		if (stopThread) return;

		//
		// Insert purge thread pulse record
		//

		try {
			HashMap indexFields = new HashMap();
			indexFields.put("data_type", "purgethread_ping");
			indexFields.put("hostname", exsintPulseHostName);
			indexFields.put("timestamp", exsintPulseTimeStamp);
			// A failure here sets stopThread, so the purge loop is skipped, but the deletion of
			// the pulse record below is still attempted.
			TFADbUtlHelper.indexFields(indexFields);
		} catch (Exception ex) {
			TFACLogger.isalogger.info ("TFADbUtlPurgeThread exception raised " + ex.getMessage() + " when inserting purgethread_ping record");
			stopThread = true;
		}

		////////////////
		// PURGE LOOP //
		////////////////

		while(!stopThread)
		{
			try
			{
				//
				// Init
				//
				lastRun = new Date();
				DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				// cal is the single reference instant for the pass: each purgeTo is computed from
				// it, and it is also the value stored as the last purge time.
				Date cal = Calendar.getInstance().getTime();
				String purgeTo = "";
				HashMap purgeFromToResource = new HashMap();

				String tfaDbUtlPurgeMode = Global.tfaDbUtlPurgeMode;
				int tfaDbUtlPurgeAge = Global.tfaDbUtlPurgeAge;				

				TFACLogger.isalogger.debug("TFADbUtlPurgeThread Ticker begin");
				TFACLogger.isalogger.debug("TFADbUtlPurgeThread tfaDbUtlPurgeMode:" + tfaDbUtlPurgeMode + ", tfaDbUtlPurgeAge:" + tfaDbUtlPurgeAge);

				Calendar tfacal = Calendar.getInstance();
				tfacal.setTime(new Date());
				// The lower bound of every purge window is six months before now, the same for all
				// data types.
				tfacal.add(Calendar.MONTH, -6);
				String from = dateFormatter.format(tfacal.getTime());

				String dataType = null;
				String fullFileName = null;

				TFACLogger.isalogger.debug("TFADbUtlPurgeThread running in " + tfaDbUtlPurgeMode + " mode.");

				for ( Iterator<String> iterator=Global.tfaDbUtlDataTypesList.iterator(); iterator.hasNext(); )
				{
					dataType = iterator.next();

					// In resource mode, data types absent from dbUtlResourcesList are left
					// untouched; other modes visit every listed type. A null mode would throw and
					// end the loop through the generic catch.
					if ((tfaDbUtlPurgeMode.equalsIgnoreCase("resource")) && (!Global.dbUtlResourcesList.contains( dataType )))				
						continue;

					TFACLogger.isalogger.debug("TFADbUtlPurgeThread : data_type " + dataType);

					TFADbUtlResourceList dtrestmstmp = Global.dbUtlResTimeCatHash.get(dataType);

					// Simple mode, or a type with no resource entry, uses the global age: with
					// tfaDbUtlPurgeAge 86400, purgeTo is one day before cal.
					if ((tfaDbUtlPurgeMode.equalsIgnoreCase("simple")) || (dtrestmstmp  == null))
					{
						Calendar cal1 = Calendar.getInstance();
						cal1.setTime(cal);
						cal1.add(Calendar.SECOND, tfaDbUtlPurgeAge*(-1));
						purgeTo = dateFormatter.format(cal1.getTime());
					}
					else
					{
						String pType = (String) dtrestmstmp.getPType();
						String categoryId = (String) dtrestmstmp.getCategoryId();
						String commandId = (String) dtrestmstmp.getCommandId();
						// Unboxing these values throws if the entry holds null seconds or
						// purgeSeconds, which ends the loop through the generic catch.
						int seconds = (Integer) dtrestmstmp.getSeconds();
						int purgeSeconds = (Integer) dtrestmstmp.getPurgeSeconds();

						Calendar cal1 = Calendar.getInstance();
						cal1.setTime(cal);
						// Uses the per-resource age instead: purgeSeconds 3600 puts purgeTo one
						// hour before cal.
						cal1.add(Calendar.SECOND, purgeSeconds*(-1));

						purgeTo = dateFormatter.format(cal1.getTime());

						// Keyed by pType:categoryId:commandId, so several data types that share
						// one resource lead to a single schedule update after the loop.
						if (!purgeFromToResource.containsKey( pType + ":" + categoryId + ":" + commandId ))
							purgeFromToResource.put(pType + ":" + categoryId + ":" + commandId, new TFADbUtlResourceList(pType,categoryId,commandId,seconds,purgeSeconds));
						
						TFACLogger.isalogger.debug ("TFADbUtlPurgeThread : pType:" + pType + " categoryId:" + categoryId + " commandId:" + commandId +  " seconds:" + seconds +  " purgeSeconds:" + purgeSeconds);
					}

					TFACLogger.isalogger.debug("TFADbUtlPurgeThread trying to drop data_type " + dataType + "." );

					HashMap fieldsMap = new HashMap();
					fieldsMap.put("data_type", dataType);
					fieldsMap.put("hostname", exsintPulseHostName);
					fieldsMap.put("from", from);
					fieldsMap.put("to", purgeTo);
					TFACLogger.isalogger.debug ("TFADbUtlPurgeThread queryFields : " +  fieldsMap.entrySet());
					TFACLogger.isalogger.debug("TFADbUtlPurgeThread, trying to purge [" + dataType + "] period from-to: " + from + " - " + purgeTo);

					// A delete is issued only when existsIndexEntry reports a match for this data
					// type, host and from-to window; otherwise the type is only logged.
					if ( TFADbUtlHelper.existsIndexEntry(fieldsMap) )
					{
						TFACLogger.isalogger.debug("TFADbUtlPurgeThread existsIndexEntry() succeeded [" + dataType + "] for purge period " + from + " - " + purgeTo);

						TFADbUtlHelper.deleteDocument(fieldsMap);

						TFACLogger.isalogger.debug("TFADbUtlPurgeThread deleteDocument() succeeded [" + dataType + "] for purge period " + from + " - " + purgeTo);
					}
					else
					{
						TFACLogger.isalogger.debug("TFADbUtlPurgeThread no records were found [" + dataType + "] for purge period " + from + " - " + purgeTo);
					}

				}

				//////////////////////////////////
				// update scheduleLastPurge set //
				//////////////////////////////////

				TFACLogger.isalogger.debug("TFADbUtlPurgeThread setting new scheduleLastPurge");

				// The environment is checked again before schedules are touched; if it is invalid,
				// the thread returns at once and skips the pulse-record deletion at the end of
				// run.
				if ( DbManager.getInstance().isEnvironmentValid() )
				{
					for ( Iterator it=purgeFromToResource.values().iterator(); it.hasNext(); )
					{
						TFADbUtlResourceList rsc = (TFADbUtlResourceList) it.next();

						String pType = (String) rsc.getPType();
						String categoryId = (String) rsc.getCategoryId();
						String commandId = (String) rsc.getCommandId();

						TFADbUtlSchedule schedule = TFADbUtlScheduleManager.getSchedule(pType, categoryId, commandId);

						// A null schedule from getSchedule would throw here and stop the loop
						// through the generic catch.
						String timeCategory = schedule.getTimeCategory();
						String purgeTimeCategory = schedule.getPurgeTimeCategory();

						// Records cal, the reference instant of the pass, as the resource's last
						// purge time and keeps its existing time and purge-time categories.
						TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory(pType, categoryId, commandId,
																					 timeCategory,purgeTimeCategory,
																					 cal);

						TFACLogger.isalogger.debug("TFADbUtlPurgeThread, set new scheduleLastPurge to " + cal + " (" + pType + "," + categoryId + "," + commandId + "," + timeCategory + "," + purgeTimeCategory + ")" );							

					}
				}
				else
				{
					TFACLogger.isalogger.info("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
					return;
				}

				////////////////////////////////////
				// wait until the next sample job //
				////////////////////////////////////
				synchronized (this)
				{
					// The delay is read from Global on each pass and counted in minutes, so a
					// value of 60 gives a 3,600,000 ms wait. stopThread() wakes it early, and the
					// loop condition then ends the loop.
					wait(Global.getTfaDbUtlPurgeThreadDelay()*60L*1000L);
				}

				TFACLogger.isalogger.debug("TFADbUtlPurgeThread Ticker end");

			}
			catch (InterruptedException iex)
			{
				// Any interrupt or other exception ends the purge loop; there is no retry.
				TFACLogger.isalogger.debug("Caught Interrupt Signal in TFADbUtlPurgeThread");
				TFACLogger.isalogger.debug("TFADbUtlPurgeThread InterruptedException, stopThread:" + stopThread);
				TFACLogger.isalogger.debug("TFADbUtlPurgeThread InterruptedException, sampleNow:" + isPurgeNow());
				stopThread = true;
			}
			catch (Exception e)
			{
				// Exceptions with a null message end the loop without being logged.
				if (e.getMessage() != null) {
					TFACLogger.isalogger.error("Exception in TFADbUtlPurgeThread : "+ e.getMessage());
					e.printStackTrace(); 
				}
				stopThread = true;
			}
		}

		//
		// Delete purge thread pulse record
		//

		try {
			HashMap indexFields = new HashMap();
			indexFields.put("data_type", "purgethread_ping");
			indexFields.put("hostname", exsintPulseHostName);
			indexFields.put("timestamp", exsintPulseTimeStamp);
			// Removes the pulse record inserted before the loop, matched by the same host name and
			// start timestamp.
			TFADbUtlHelper.deleteDocument(indexFields);
		} catch (Exception ex) {
			TFACLogger.isalogger.info ("TFADbUtlPurgeThread exception raised " + ex.getMessage() + " when deleting purgethread_ping record");
			stopThread = true;
		}
		TFACLogger.alertlogger.info("Thread Completed");
	}

	public void purgeNow() {
		purgeNow = true;
	}

	public void cancelPurgeNow() {
		purgeNow = false;
	}

	public boolean isPurgeNow() {
		return purgeNow;
	}

	/**
	 * Synchronized so notifyAll runs while holding the monitor that run waits on, which wakes
	 * whichever of the three waits is pending.
	 */
	public synchronized void stopThread() {
		stopThread = true;
		notifyAll();
	}

	public void setFreq(int freq) {
		this.freq = freq;
	}

	public int getFreq() {
		return freq;
	}

	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	public Date getLastRun () {
		return lastRun;
	}

	/**
	 * Starts a standalone purge thread; with no caller of stopThread, it ends only on failure, an
	 * interrupt or an invalid environment.
	 */
	public static void main(String[] args) {
		TFADbUtlPurgeThread st = new TFADbUtlPurgeThread();
		st.start();
	}
}
