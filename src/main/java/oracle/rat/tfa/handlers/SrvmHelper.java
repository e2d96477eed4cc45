/*
 * Refreshes cached CRS resource profile and runtime data while CRS is up, and resets the related
 * global flags while it is down. ranOneTime is set after both queries succeed and cleared whenever
 * CRS is found off or down, so the queries run once per up period. Work happens only when a call
 * lands in seconds 0–30 of a minute. After a CRS shutdown, the refresh waits for a blackout to
 * end, or sleeps for the configured delay unless the blackout was just released. It then clears
 * the in-memory resource tables, runs the profile and runtime queries, and restarts the dependent
 * handlers.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.crs.SrvmHelperWrapper;
import oracle.tfa.crs.TfaCrsClientFactory;

public class SrvmHelper extends TFAQueryLucene implements TFAHandler {

	// keep track if the crs query already ran
	private static boolean ranOneTime = false;

	// status of CRS blackout
	public static boolean crsBlackedOut = false;
	// set when the CRS blackout was recently released, the profile refresh
	// then runs without delay
	public static boolean releasedCrsBlackout = false;
	// set when a profile refresh waits for the CRS blackout to end
	public static boolean isCrsBlackout = false;
	// message regarding the blackout reason
	private static String crsBlackoutComment = "";

	public static void execute(String dType) {

		TFACLogger.logger.debug("SrvmHelper crsmon running SrvmHelper ...");

		// The "ss" pattern yields the current second, 0–59; a call at second 45 does nothing,
		// while one at second 10 proceeds.
		DateFormat df = new SimpleDateFormat("ss");
		int dateInt = 0;
		Date d = new Date();
		String dateStr = df.format(d);
		dateInt = Integer.parseInt(dateStr);

		// CRS is off or down, queries have to run again once it is up
		if (Global.isTfaDbUtlCrsOff() || (Properties.getCRSHome() != null && !Utilities.isCRSRunning())) {
			// Clearing the flag makes the first call after CRS returns query again.
			ranOneTime = false;
		}

		// queries already ran
		if (ranOneTime)
			return;

		try {
			// run only within the first half of a minute
			if (dateInt >= 0 && dateInt <= 30) {
				// This status stays "running" until the finally block resets it to an empty
				// string.
				Global.dbUtlHandlerHash.put(dType, "running");

				// The same up-check as above, which sends a down CRS to the cleanup branch
				// instead.
				if (!Global.isTfaDbUtlCrsOff()
				&& Properties.getCRSHome() != null && Utilities.isCRSRunning()){
					SrvmHelperWrapper srvmHelper = TfaCrsClientFactory.srvmHelper(Properties.getCRSHome());

					// CRS came back after a shutdown, refresh the profiles
					if (Global.isTfaDbUtlCrsShutdown()) {
						// Returning here leaves ranOneTime false, so later calls retry until the
						// blackout flag clears; the finally block still resets the status.
						if (crsBlackedOut) {
							isCrsBlackout = true;
							TFACLogger.logger
									.info("SrvmHelper crsmon we will refresh when the blackout ends/is removed. Waiting ...");
							return;
						}
						if (releasedCrsBlackout) {
							TFACLogger.logger
									.info("SrvmHelper crsmon blackout was set, recently released. ");
							// Consuming the release flag makes a later shutdown go through the
							// delay again.
							releasedCrsBlackout = false;
						} else {
							TFACLogger.logger
									.info("SrvmHelper crsmon blackout is not set, will refresh after delay");
							TFACLogger.logger
									.info("SrvmHelper crsmon delaying for " + Global.tfaDbUtlCrsProfileDelay
											+ " minutes ...");
							try {
								// Blocks this handler thread for the configured number of minutes;
								// an interrupt ends the sleep early and the refresh continues.
								TimeUnit.MINUTES.sleep(Global.tfaDbUtlCrsProfileDelay);
							} catch (InterruptedException ie) {
							}
						}
						TFACLogger.logger
								.info("SrvmHelper crsmon will refresh profiles now.");
						// Each listed table is replaced with an empty map, so entries from before
						// the shutdown are not mixed with the new query results.
						for (String tabName : new ArrayList<String>(Arrays.asList("ora.service.type", "ora.listener.type", "ora.asm_listener.type", "ora.scan_listener.type", "ora.leaf_listener.type", "ora.database.type", "ora.asm.type", "ora.diskgroup.type", "asm_instance", "asm_diskgroup", "db_instance"))){
							TelemetryHandler.setCrsResHash(tabName,new HashMap<String,HashMap<String,String>>());
						}
						TFACLogger.logger
								.info("SrvmHelper crsmon cleaned inMem structures.");
					}
					TFACLogger.logger.debug("SrvmHelper querycrs crsmon, crsHome = " + Properties.getCRSHome());

					// The fresh-restart flag is set only on the recovery path, before the shutdown
					// flag is cleared after the queries.
					if (Global.isTfaDbUtlCrsShutdown()) {
						TFACLogger.logger
								.info("SrvmHelper Handler querycrs crsmon, tfaDbUtlFreshRestartInProgress=true");
						Global.setTfaDbUtlFreshRestartInProgress(true);
					}

					TFACLogger.logger.info("SrvmHelper Handler querycrs crsmon, setCrsRefreshPause=true");

					Global.clearCrsHandlers();

					Global.setPauseEventViewer(true);
					// profile query
					srvmHelper.queryCrs(Properties.getCRSHome(), "-f");
					// If queryCrs throws, this flag and ranOneTime stay unset, and the next call
					// in the time window retries.
					Global.setTfaDbUtlCrsProfileRan(true);
					TFACLogger.logger
							.info("SrvmHelper Handler querycrs crsmon, CRSCTL_PROFILE_FLAG");
					// runtime query
					srvmHelper.queryCrs(Properties.getCRSHome(), "-v");
					Global.setTfaDbUtlCrsRuntimeRan(true);
					TFACLogger.logger
							.info("SrvmHelper Handler querycrs crsmon, CRSCTL_RUNTIME_FLAG");

					// Set only after both queries complete, which stops further calls until CRS is
					// seen down again.
					ranOneTime = true;

					// done, clean up
					Global.setTfaDbUtlCrsShutdown(false);

					// remove the CRS handlers and run them again
					Global.removeDbUtlHandlerHash("crs_resource");
					Global.removeDbUtlHandlerHash("asm_instance");
					Global.removeDbUtlHandlerHash("db_instance");
					Global.removeDbUtlHandlerHash("asm_diskgroup");
					
					// The four handlers are started in the same order in which their hash entries
					// were removed above.
					TFADbUtlRunnerThread.runHandler("crs_resource");
					TFADbUtlRunnerThread.runHandler("asm_instance");
					TFADbUtlRunnerThread.runHandler("db_instance");
					TFADbUtlRunnerThread.runHandler("asm_diskgroup");

					TFACLogger.logger
							.info("SrvmHelper crsmon running CRS related handlers.");
					// finish
					TFACLogger.handlerlogger.info("SrvmHelper released srvmHelper");
					srvmHelper =null;
				} else {
					TFACLogger.handlerlogger
							.info("SrvmHelper crsmon completed, CRS is down.");
					TFACLogger.handlerlogger
							.info("SrvmHelper crsmon, crsoff="
									+ Global.isTfaDbUtlCrsOff());
					// Clearing both flags and marking a shutdown ensures the next up call takes
					// the full refresh path above.
					Global.setTfaDbUtlCrsProfileRan(false);
					Global.setTfaDbUtlCrsRuntimeRan(false);
					Global.removeDbUtlHandlerHash("crs_resource");
					Global.removeDbUtlHandlerHash("asm_instance");
					Global.removeDbUtlHandlerHash("db_instance");
					Global.removeDbUtlHandlerHash("asm_diskgroup");
					TFACLogger.handlerlogger
							.info("SrvmHelper crsmon, cleaned up Handler hash.");
					Global.setTfaDbUtlFreshRestartInProgress(false);
					Global.setTfaDbUtlCrsShutdown(true);

					// profile queries run again when CRS comes up
					Global.setTfaDbUtlCrsProfileCycle(0);
				}
			}
		} catch (Exception ex) {
			// A null message gets a short error plus a stack trace printed to standard error
			// instead of the log.
			if (ex.getMessage() != null) {
				TFACLogger.handlerlogger
						.error("Exception in SrvmHelper : " + ex.getMessage());
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				TFACLogger.handlerlogger
						.error("SrvmHelper stacktrace " + exceptionAsString);
			} else {
				TFACLogger.handlerlogger.error("Exception in SrvmHelper.");
				ex.printStackTrace();
			}
		} finally {
			// Runs on success, on the blackout return and on exceptions, so the status is always
			// reset after the try block is entered.
			Global.dbUtlHandlerHash.put(dType, "");

		}
	}

}
