/*
 * Runs a background thread that, once a second, scans the shared Global.profileProperties table of
 * debug-level profiles and unsets any whose timeout has passed. For each expired profile it runs
 * the tfactl command with the arguments "dbglevel -unset <name>" and then removes the entry from
 * the table, whether or not the command succeeded. The loop only runs when the monitor was built
 * with type "DBGLevel"; for any other type, run logs that it stopped and returns. Callers
 * construct the monitor and then call start, and interrupting the thread ends the loop.
 */
package oracle.rat.tfa;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class DBGProfileMonitor implements Runnable {
        Thread mythread;
        public String type;

        DBGProfileMonitor(String s) {
            type = s;
            // The thread is only created here, under a fixed name that shows in logs; it does not
            // run until start is called.
            mythread = new Thread(this, "DBGProfileMonitor");
        }

        public void start() {
            TFACLogger.logger.info("DBGProfileMonitor started" + mythread);
            mythread.start();
        }

        public void run() {
            try {
                if (type.equals("DBGLevel")) {
                    Calendar calendar = Calendar.getInstance();
                    while (true) {
                        // The calendar is reset to the current time on each pass, so every profile
                        // in one pass is compared against the same moment.
                        calendar.setTime(new Date());
                        if (!Global.profileProperties.isEmpty()) {
                            Enumeration enumeration = Global.profileProperties.keys();
                            while (enumeration.hasMoreElements()) {
                                String profileName = (String) enumeration.nextElement();
                                Profile profile = (Profile) Global.profileProperties.get(profileName);
                                // A non-zero infinite-timeout flag means the profile is never
                                // unset here; with flag 0, a profile whose timeout is 10:00:00 is
                                // unset on the first pass at 10:00:01 or later.
                                if (profile.getInfiniteTimeoutFlag() == 0 && profile.getTimeout().before(calendar.getTime())) {
                                    String tfaCtl = Properties.getTFACtl();
                                    String args[] = { "dbglevel", "-unset", profileName };
                                    try {
                                        TFACLogger.logger.debug("Unsetting the profile...");
                                        ExecUtil.execute(tfaCtl, args);
                                    } catch (TFAValidationException e) {
                                        TFACLogger.logger.error("Validation failed while running debug level unseting profile : " + e.getMessage());
                                    } catch (Exception e) {
                                        TFACLogger.logger.error("Exception in unsetting dbg level :" + e.getMessage(), e);
                                    }
                                    TFACLogger.logger.debug("Processing the element " + profileName);
                                    // remove returns the Profile it took out of the table, which
                                    // is what this line logs; the entry is removed even when the
                                    // unset command failed.
                                    TFACLogger.logger.debug("Timeout reached " + Global.profileProperties.remove(profileName));
                                }
                            }
                            MessageHandler.printHash(Global.profileProperties);
                        }
                        TFACLogger.logger.debug("Time: " + calendar.getTime());
                        // The sleep is where an interrupt is delivered; its InterruptedException
                        // leaves the endless loop and ends the thread.
                        Thread.sleep(1000);
                    }
                }
            }
            catch (InterruptedException e) {
                TFACLogger.logger.warn("DBGProfileMonitor thread interrupted");
            }
            TFACLogger.logger.info("DBGProfileMonitor Stopped");
        }
    }
