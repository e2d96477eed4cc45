/*
 * Runs a background scheduler for DBA utility jobs. It first waits until the
 * "readtfactldbutlschedule" action reports COMPLETE, creating or re-requesting that action as
 * needed. It then ticks every 30 seconds: it re-requests the action once actionCompleteTimeCheck
 * passes, fires Global.cronList entries during the first half of a minute, and launches tfactl.pl
 * for every profile member whose schedule record is due. All waits use this object's monitor, so
 * stopThread() can wake them. An invalid BDB environment, database errors or an interrupt end the
 * thread.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.DiskLimitException;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFADbUtlThread extends Thread
{

  /**
   * Set by stopThread() or by any fatal error below. Each loop tests it, and notifyAll in
   * stopThread() ends any wait that is in progress.
   */
  private boolean  stopThread   = false;
  /**
   * Stamped at the start of every main-loop tick, before any work, so it shows when the last tick
   * began, not when it finished.
   */
  private Date     lastRun      = null;
  /**
   * Seconds between polls while the thread waits for the schedule action; the default 30 becomes
   * wait(30000).
   */
  private int      freq         = 30;
  /**
   * When true, the next tick runs the matching schedule records whether or not they are due. That
   * tick then clears the flag and the Global category and command values.
   */
  private boolean  genJsonNow   = false;

  public TFADbUtlThread()
  {
    HsJvmHeapDumper.installDumper(this);
  }

  public void run()
  {
    Thread.currentThread().setName("TFADbUtlThread");

    // checkInitialTimeInterval is the one-off pause before the main loop, and checkTimeInterval is
    // the pause after each tick. Both are 30000 ms.
    long checkInitialTimeInterval = 30000;
    long checkTimeInterval = 30000;

    boolean runOnce = true;
    boolean isListReady = false;
    // Starting as true, this makes the first COMPLETE action seen be set back to REQUESTED once.
    // The list is therefore read again at startup even if a completion is already stored.
    boolean rerunListCheck = true;
    String numberFormat = null;
    Date actionCompleteTime = null;
    Date actionCompleteTimeCheck = null;
    String cmdTmpDir = null;

    String timeZoneName = null;

    // The zone ID taken from this default calendar is passed as the last argument of every
    // tfactl.pl command built below.
    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();

    // for system default time zone
    String osTimeZoneName = tz.getID();

    // seconds of the current minute, used to decide when cron entries are checked
    DateFormat cronFormatter = new SimpleDateFormat("ss");
    int tmpCounter = 0;

    TFACLogger.logger.info("initial setup ...");
    TFACLogger.logger.debug(
        "timezone displayName:" + tz.getDisplayName() + ", ID:" + tz.getID() + ",short:" + tz.getDisplayName(false, TimeZone.SHORT));

    if (!DbManager.getInstance().isEnvironmentValid())
    {
      TFACLogger.logger.error("BDB Environment is invalid, exiting thread [1]");
      return;
    }

    // wait until the schedule list has been read
    while (!isListReady && !stopThread)
    {
      List<Action> l1 = Action.getAction("readtfactldbutlschedule", "REQUESTED", false);

      List<Action> l3 = Action.getAction("readtfactldbutlschedule", "COMPLETE", false); 

      List<Action> lfailed = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false);

      TFACLogger.logger.debug("Actions requested " + l1.size());
      TFACLogger.logger.debug("Actions completed " + l3.size());
      TFACLogger.logger.debug("Actions failed " + lfailed.size());

      // A new request is stored only when there is neither a REQUESTED nor a COMPLETE action.
      // Failed actions are checked only after that, so with failed ones alone a new request is
      // still created. On later passes the new action counts as REQUESTED, so no second one is
      // stored.
      if (l1.size() == 0 && l3.size() == 0)
      {
        Action dAction = new Action("readtfactldbutlschedule", "localhost", "TFADbUtlThread", "");
        dAction.store();
        TFACLogger.logger.debug("Creating new action readtfactldbutlschedule, waiting for completion...");
      }
      else if(lfailed.size() >= 1)
      {
        TFACLogger.logger.error("Error when reading isa catalogs, exiting thread");
        return;
      }
      else if (l3.size() >= 1)
      {
        Action daction = (Action) l3.get(0);
        actionCompleteTime = daction.getActionCompleteTime();

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(actionCompleteTime);
        // The completion time plus ten years is compared with now below, so the completed list is
        // accepted unless that completion is more than ten years old.
        cal1.add(Calendar.YEAR, 10);

        actionCompleteTimeCheck = cal1.getTime();

        Date currentTime = new Date();

        TFACLogger.logger.debug("current time " + currentTime.toString());
        TFACLogger.logger.debug("actionCompleteTime " + actionCompleteTime.toString());
        TFACLogger.logger.debug("actionCompleteTimeCheck " + actionCompleteTimeCheck.toString());

        // First COMPLETE pass: rerunListCheck is true, so the else branch re-requests and clears
        // the flag. Next COMPLETE pass: this branch sets isListReady and logs the records.
        if (actionCompleteTimeCheck.compareTo(currentTime) > 0 && rerunListCheck == false)
        {
          if (actionCompleteTimeCheck.compareTo(currentTime) > 0)
          {
            isListReady = true;
            TFACLogger.logger.info("Action readtfactldbutlschedule completed (initial task).");

            getTFADbUtlScheduleList();
            // continue skips the wait, and the loop then exits because isListReady is now true.
            continue;
          }

        }
        else
        {
          // refresh the schedule list once at startup
          TFACLogger.logger.info("Action readtfactldbutlschedule needs to be refreshed (initial task).");
          daction.setActionStatus("REQUESTED");
          daction.store();
          rerunListCheck = false;
        }
      }

      // sleep
      try
      {
        synchronized (this)
        {
          // wait needs the monitor of this object, hence the synchronized block; it ends after
          // freq seconds or earlier through notifyAll in stopThread().
          wait(freq * 1000);
        }
      }
      catch (InterruptedException ex)
      {
        if (ex.getMessage() != null)
          TFACLogger.logger.error("InterruptedException " + ex.getMessage());

        TFACLogger.logger.error("caught interrupt signal", ex);
        this.stopThread = true;
      }
    }

    if (stopThread)
    {
      return;
    }

    TFACLogger.logger.info("Action readtfactldbutlschedule completed.");

    Date now = new Date();

    Calendar cal2 = Calendar.getInstance();
    cal2.setTime(now);
    cal2.add(Calendar.YEAR, 10);

    // The refresh in the main loop only becomes due when now passes this value, ten years after
    // the list was first read.
    actionCompleteTimeCheck = cal2.getTime();

    TFACLogger.logger.info("Sleeping for 60 seconds before starting TFA DBA Utilities Checker.");

    TFACLogger.logger.debug("TFADbUtlThread sleep begin");
    String uuid = null;
    try
    {
      synchronized (this)
      {
       // An interrupt here sets stopThread, so the main loop below is never entered.
       wait(checkInitialTimeInterval);
      }
    }
    catch (InterruptedException ex)
    {
      if (ex.getMessage() != null)
        TFACLogger.logger.error("InterruptedException " + ex.getMessage());

      TFACLogger.logger.error("caught interrupt signal", ex);
      this.stopThread = true;
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("exception " + e.getMessage(), e);
      this.stopThread = true;
    }

    TFACLogger.logger.debug("TFADbUtlThread sleep end");

    while (!stopThread)
    {
      Date currentTime = new Date();
      // Seconds of the current minute, for example 17 at 12:00:17. Cron entries are checked only
      // when this value is between 0 and 30.
      int timeSeconds = Integer.parseInt(cronFormatter.format(currentTime));

      try
      {
        this.lastRun = new Date();
        TFACLogger.logger.debug("TFADbUtlThread Ticker begin");

        try
        {

          // refresh the schedule list once its check time has passed
          if (actionCompleteTimeCheck.compareTo(currentTime) <= 0)
          {
            // refresh TFADDbUtlScheduleList
            boolean isCheckOnRefreshList = false;

            // Only the first COMPLETE action is set back to REQUESTED. The loop below then polls
            // until some action is COMPLETE again and re-reads the list.
            List<Action> l1 = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
            if (l1 != null && l1.size() >= 1)
            {
              TFACLogger.logger.info("tfaDbUtlScheduleList needs to be refreshed (main loop).");

              Action daction = (Action) l1.get(0);

              daction.setActionStatus("REQUESTED");
              daction.store();
            }

            // Each pass waits freq seconds even after the refresh is found, so the refresh always
            // adds at least one freq delay to this tick.
            while (!isCheckOnRefreshList && !stopThread)
            {
              List<Action> l3 = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
              TFACLogger.logger.debug("Actions completed " + l3.size());

              if (l3.size() >= 1)
              {
                isCheckOnRefreshList = true;
                TFACLogger.logger.info("Action readtfactldbutlschedule completed refresh (main loop).");
                getTFADbUtlScheduleList();
              }

              try
              {
                synchronized (this)
                {
                  wait(freq * 1000);
                }
              }
              catch (InterruptedException ex)
              {
                if (ex.getMessage() != null)
                  TFACLogger.logger.error("InterruptedException " + ex.getMessage());

                TFACLogger.logger.error("caught interrupt signal", ex);
                this.stopThread = true;
              }

            }

            if (stopThread)
            {
              return;
            }

            // get new date
            now = new Date();

            cal2 = Calendar.getInstance();
            cal2.setTime(now);
            cal2.add(Calendar.YEAR, 10);

            actionCompleteTimeCheck = cal2.getTime();
          }

          if (timeSeconds >= 0 && timeSeconds <= 30)
          {
            if (Global.cronList != null && Global.cronList.size() > 0)
            {
              for (String cronStrStr[] : Global.cronList)
              {

                // An entry is used only when it has exactly four non-empty fields. Field 0 is
                // logged as the id, field 1 goes to HandlersUtil.isTriggeringCron with the current
                // time, field 3 is the command given to runCronHandler, and field 2 is only
                // logged.
                if (cronStrStr.length == 4 && cronStrStr[0] != null && cronStrStr[0].length() > 0 && cronStrStr[1] != null
                    && cronStrStr[1].length() > 0 && cronStrStr[2] != null && cronStrStr[2].length() > 0 && cronStrStr[3] != null
                    && cronStrStr[3].length() > 0)
                {
                  TFACLogger.logger.debug("Global.cronList item => " + cronStrStr[0] + " : " + cronStrStr[1] + " : " + cronStrStr[2] + " : "
                      + cronStrStr[3]);

                  boolean triggerCron = HandlersUtil.isTriggeringCron(cronStrStr[1], currentTime);
                  if (triggerCron)
                  {
                    TFACLogger.logger.info("scheduler before cron runner, date => " + new Date() + " , id => " + cronStrStr[0]
                        + " , command => " + cronStrStr[3]);

                    TFADbUtlRunnerThread.runCronHandler(cronStrStr[3]);

                    TFACLogger.logger.info("scheduler after cron runner, date => " + new Date());
                  }
                }
              }
            }
          }

          // The environment is checked again before the schedule store is read, because the cron
          // handlers run just before this point.
          if (!DbManager.getInstance().isEnvironmentValid())
          {
            TFACLogger.logger.error("BDB Environment is invalid, exiting thread [2]");
            return;
          }

          // all TFADbUtlSchedule records
          List<TFADbUtlSchedule> scheduleList = TFADbUtlScheduleManager.getAllTFADbUtlSchedule();

          if (isGenJsonNow())
          {
            TFACLogger.logger.debug("genJsonNow mode enabled.");
          }

          for (int freqIdx = 0; freqIdx < scheduleList.size(); freqIdx++)
          {
            TFADbUtlSchedule scheduleElem = (TFADbUtlSchedule) scheduleList.get(freqIdx);
            String type = scheduleElem.getType();
            String profile = scheduleElem.getCategoryId();
            String metric= scheduleElem.getCommandId();
            String timeCategory = scheduleElem.getTimeCategory();
            String purgeTime = scheduleElem.getPurgeTimeCategory();

            TFACLogger.logger.debug("schedule entity " + type + ":" + profile + ":" + metric + ":" + timeCategory + ":" + purgeTime);

            // In genJsonNow mode a record is skipped only when both its category and its command
            // differ from the Global values. With category "A" and command "x", record (A, y)
            // still runs, while (B, y) is skipped.
            if (isGenJsonNow() && !Global.getTfaDbUtlThreadCat().equalsIgnoreCase(profile)
                && !Global.getTfaDbUtlThreadCmd().equalsIgnoreCase(metric))
            {
              TFACLogger.logger.debug("genJsonNow mode enabled. Generating JSON records for (" + Global.getTfaDbUtlThreadCat() + ","
                  + Global.getTfaDbUtlThreadCmd() + "). Skipping (" + profile + "," + metric + ").");
              continue;
            }
            else
            {
              // look for other elements inside dbUtlSchedList

              TFADbUtlTimeList<Double, String, Integer> timeList = Global.dbUtlSchedList.get(timeCategory);

              // The timeCategory must have an entry in Global.dbUtlSchedList; its seconds value is
              // the interval added to the record's last run.
              double frequency = timeList.getFrequency();
              String freqUnits = timeList.getFreqUnits();
              Integer seconds = timeList.getSeconds();

              Date scheduleLastRunCheck = null;
              Date scheduleLastRun = scheduleElem.getLastRun();

              // A record that has never run gets now stored as its last run, so it first becomes
              // due one interval later, not at once.
              if (scheduleLastRun == null)
              {
                scheduleLastRun = new Date();

                // initial setup
                if (!DbManager.getInstance().isEnvironmentValid())
                {
                  TFACLogger.logger.error("BDB Environment is invalid, exiting thread [3]");
                  return;
                }

                TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(type, profile, metric, timeCategory, purgeTime,
                    scheduleLastRun);
              }

              // work out next run time
              Calendar cal3 = Calendar.getInstance();
              cal3.setTime(scheduleLastRun);
              // Next run = last run + seconds: with a last run of 10:00:05 and 300 seconds, the
              // record is due once the current time is strictly after 10:05:05.
              cal3.add(Calendar.SECOND, seconds);

              scheduleLastRunCheck = cal3.getTime();

              TFACLogger.logger.debug(
                  "scheduler record : " + profile + " " + metric + " " + frequency + " " + freqUnits + " " + scheduleLastRun.toString());
              TFACLogger.logger.debug("scheduler scheduleLastRunCheck       : " + scheduleLastRunCheck.toString());
              TFACLogger.logger.debug("scheduler currentTime               : " + currentTime.toString());

              if (currentTime.compareTo(scheduleLastRunCheck) > 0 || isGenJsonNow())
              {
                String hostname = "";
                String perlPath = Properties.getPerlPath();

                Date resetSeconds = null;
                Calendar cal4 = Calendar.getInstance();
                // The last run is stored with seconds set to 5 in the current minute, so a tick at
                // 10:07:41 stores 10:07:05. Each member launch below rewrites it with seconds 0;
                // if there are no members, the :05 value stays.
                cal4.set(Calendar.SECOND, 5);
                cal4.set(Calendar.MILLISECOND, 0);

                resetSeconds = cal4.getTime();

                // seconds set to 5
                TFACLogger.logger.debug("scheduler setting scheduleLastRun : " + resetSeconds.toString());

                if (!DbManager.getInstance().isEnvironmentValid())
                {
                  TFACLogger.logger.error("BDB Environment is invalid, exiting thread [4]");
                  return;
                }

                TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(type, profile, metric, timeCategory, purgeTime, resetSeconds);

                // A "profile" record expands to the member list stored under "profile:metric". Any
                // other type runs its metric alone. A missing list yields null, and the record is
                // skipped after its last run has already been updated.
                List<String> profMembers = new ArrayList<String>();
                if (type.equalsIgnoreCase("profile"))
                {
                  profMembers = Global.dbUtlProfilesList.get(profile+":"+metric);
                }
                else
                {
                  profMembers.add(metric);
                }

                if (profMembers != null)
                {

                  for (String member : profMembers)
                  {
                    TFACLogger.logger.debug("profile for loop " + member);

                    // The command is the Perl path, then tfactl.pl under the TFA home bin
                    // directory, then the profile, the member and the OS time zone ID, all joined
                    // by spaces.
                    String command1 = perlPath + " " + Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfactl.pl " + profile
                        + " " + member + " " + osTimeZoneName + "";

                    TFACLogger.logger.debug("tfactlCommand : " + command1);

                    TFACLogger.logger.debug("Record " + profile + " " + metric + " needs to be refreshed ");

                    if (!DbManager.getInstance().isEnvironmentValid())
                    {
                      TFACLogger.logger.error("BDB Environment is invalid, exiting thread [5]");
                      return;
                    }

                    // Before each member is launched, the last run is rewritten to the current
                    // minute with seconds 0, so the last member's time is the one kept.
                    Calendar cal5 = Calendar.getInstance();
                    cal5.setTime(new Date());
                    cal5.set(Calendar.SECOND, 0);
                    cal5.set(Calendar.MILLISECOND, 0);

                    Date scheduleLastRunDate = cal5.getTime();

                    TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(type, profile, metric, timeCategory, purgeTime, scheduleLastRunDate);

                    TFACLogger.logger.debug("scheduler before runner (" + member + ") " + new Date());

                    // Every member needs an entry in dbUtlProfAllMembersHash even for this debug
                    // line, because the string is built and get(member) is dereferenced. Without
                    // an entry, the NullPointerException reaches the outer Exception catch and
                    // stops the thread.
                    TFACLogger.logger.debug("scheduler before runner " + member + " ("
                        + Global.dbUtlProfAllMembersHash.get(member).get("mode") + ","
                        + Global.dbUtlProfAllMembersHash.get(member).get("language") + ","
                        + Global.dbUtlProfAllMembersHash.get(member).get("mapping") + ","
                        + Global.dbUtlProfAllMembersHash.get(member).get("indexunique") + ") " + command1);

                    // A member is launched unless dbUtlHandlerHash marks it "running"; if it is
                    // absent or has any other status, it runs.
                    if (!Global.dbUtlHandlerHash.containsKey(member)
                        || !Global.dbUtlHandlerHash.get(member).equalsIgnoreCase("running"))
                    {

                      TFADbUtlRunnerThread.runHandler(member, command1);

                      TFACLogger.logger.debug("scheduler after runner (" + member + ") " + new Date());

                    }
                    else
                    {
                      TFACLogger.logger.debug("scheduler skipping  (" + member + ") " + new Date() + " -> Already running.");
                    }
                  }
                }
                else
                {
                  TFACLogger.logger.debug("Trying next tfaDbUtlScheduleList element as there are no profMembers for (" + profile + ":"
                      + metric + ")");

                  continue;
                }

              }

            }
          }

          // The forced run covers one tick only: after a full pass over the records, the flag and
          // both Global values are cleared.
          if (isGenJsonNow())
          {
            // once we put all task of current gennow run
            setGenJsonNow(false);

            // cleared variables, so that next time main loop can use it again
            Global.setTfaDbUtlThreadCat("");
            Global.setTfaDbUtlThreadCmd("");

            TFACLogger.logger.debug("disable genJsonNow, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat());
            TFACLogger.logger.debug("disable genJsonNow, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd());
            TFACLogger.logger.debug("disable genJsonNow, genJsonNow = " + isGenJsonNow());

            TFACLogger.logger.debug(
                "genJsonNow disabling the generation of JSON records for (" + Global.getTfaDbUtlThreadCat() + "," + Global.getTfaDbUtlThreadCmd() + ").");
          }

        }
        catch (DiskLimitException ex)
        {
          TFACLogger.logger.error("DiskLimitException - Full disk, exiting thread ...");
          this.stopThread = true;
        }
        catch (DatabaseException ex)
        {
          // These catches only set stopThread; the tick still waits checkTimeInterval below before
          // the loop ends.
          TFACLogger.logger.error("DatabaseException " + ex.getMessage(), ex);
          this.stopThread = true;
        }

        // sleep
        synchronized (this)
        {
          // This wait is outside the inner try, so an interrupt here reaches the outer
          // InterruptedException catch and stops the thread.
          wait(checkTimeInterval);
        }

        TFACLogger.logger.debug("TFADbUtlThread Ticker end");
      }
      catch (InterruptedException ex)
      {
        TFACLogger.logger.error("caught interrupt signal", ex);

        TFACLogger.logger.error("InterruptedException, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat());
        TFACLogger.logger.error("InterruptedException, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd());
        TFACLogger.logger.error("InterruptedException, genJsonNow = " + isGenJsonNow());

        this.stopThread = true;
      }
      catch (Exception ex)
      {
        TFACLogger.logger.error("Exception " + ex.getMessage(), ex);
        this.stopThread = true;
      }
    }

    // This line is reached only when the loop ends through stopThread; the early returns above
    // skip it.
    TFACLogger.alertlogger.info("Thread Completed");
  }

  /**
   * Synchronized because notifyAll must hold the monitor that every wait in run() uses; the thread
   * then wakes and exits without waiting out its interval.
   */
  public synchronized void stopThread()
  {
    this.stopThread = true;
    notifyAll();
  }

  /**
   * The new value applies to the next wait in the polling loops; a wait already in progress keeps
   * its old length.
   */
  public void setFreq(int freq)
  {
    this.freq = freq;
  }

  public void setGenJsonNow(boolean genJsonNow)
  {
    this.genJsonNow = genJsonNow;
  }

  public boolean isGenJsonNow()
  {
    return genJsonNow;
  }

  public int getFreq()
  {
    return freq;
  }

  public void setLastRun(Date lastRun)
  {
    this.lastRun = lastRun;
  }

  public Date getLastRun()
  {
    return lastRun;
  }

  /**
   * Reads all schedule records and only logs each one; nothing is kept, and the main loop reads
   * the records again on every tick.
   */
  private void getTFADbUtlScheduleList()
  {
    List<TFADbUtlSchedule> tfaDbUtlScheduleListHelper = null;

    tfaDbUtlScheduleListHelper = TFADbUtlScheduleManager.getAllTFADbUtlSchedule();

    TFACLogger.logger.debug("TFADbUtlSchedule, complete list: ");

    for (int freqIdx = 0; freqIdx < tfaDbUtlScheduleListHelper.size(); freqIdx++)
    {
      TFADbUtlSchedule scheduleElem = (TFADbUtlSchedule) tfaDbUtlScheduleListHelper.get(freqIdx);
      String type = scheduleElem.getType();
      String profile = scheduleElem.getCategoryId();
      String metric= scheduleElem.getCommandId();
      String timeCategory = scheduleElem.getTimeCategory();
      String purgeTime = scheduleElem.getPurgeTimeCategory();

      TFACLogger.logger.debug("TFADbUtlSchedule, schedule entity " + type + ":" + profile + ":" + metric + ":" + timeCategory + ":" + purgeTime);
    }
  }

  /**
   * Starts the thread and returns; the thread is not made a daemon, so the JVM keeps running until
   * run() ends.
   */
  public static void main(String args[])
  {
    TFADbUtlThread object = new TFADbUtlThread();
    // This will call run() function
    object.start();
  }
}
