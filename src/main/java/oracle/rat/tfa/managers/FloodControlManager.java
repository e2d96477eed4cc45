/*
 * Decides whether an event found in a log line should be reported or suppressed. It keeps one
 * record per event in a transactional Berkeley DB store, keyed by component, event name and an
 * optional argument. checkFCEvent builds that key and reads the record. The record's count, first
 * time and last time are then compared with a limit, a limit window and a pause window. The
 * updated record is written back through putFCEvent. The limits come from global settings unless
 * the record is marked as overridden. updateFCEvent, clearFCEvent and the print methods read or
 * change a record by its full key.
 */
package oracle.rat.tfa.managers;

import com.sleepycat.je.Environment;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FCEventEntityDA;
import oracle.rat.tfa.entity.FCEventEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.TFACLogger;

public class FloodControlManager {

	/**
	 * Joins the parts with colons and drops the argument when it is null or empty. Component
	 * "CRS", name "ORA-600" and argument "x" give "CRS:ORA-600:x". This string is the record's
	 * primary key, so every lookup and write builds it here.
	 */
	private static synchronized String getFCEventKey(String component, String eventName, String eventArg) {

		String eventKey = component + ":" + eventName;

		if (eventArg != null && eventArg.length() > 0) {
			eventKey += ":" + eventArg;
		}

		return eventKey;
	}

	private static FCEventEntity getFCEvent(String component, String eventName, String eventArg) {

		String eventKey = getFCEventKey(component, eventName, eventArg);

		TFACLogger.logger.debug("Checking Event Key : " + eventKey + " in FCEventEntity");

		// Check if Event is present
		FCEventEntity ee = getFCEvent(eventKey);

		return ee;
	}

	/**
	 * Reads the primary index outside any transaction. An absent key yields null, which callers
	 * treat as a first occurrence or as not found.
	 */
	private static FCEventEntity getFCEvent(String eventKey) {

		FCEventEntityDA fcEventEntityDA = new FCEventEntityDA();

		return fcEventEntityDA.pIdx.get(eventKey);
	}

	/**
	 * Inserts or replaces the record by key in its own committed transaction. Exceptions are
	 * logged and not passed to the caller.
	 */
	private static void putFCEvent(FCEventEntity ee) {

		Transaction txn = null;

		try {

			Environment env = DbManager.getInstance().getEnvironment();

			txn = env.beginTransaction(null, null);

			FCEventEntityDA fcEventEntityDA = new FCEventEntityDA();

			fcEventEntityDA.pIdx.put(txn, ee);

			txn.commit();

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in putFCEvent : " + e.getMessage());
			e.printStackTrace();
		}
	}

	private static void deleteFCEvent(FCEventEntity ee) {

		Transaction txn = null;

		try {

			Environment env = DbManager.getInstance().getEnvironment();

			txn = env.beginTransaction(null, null);

			FCEventEntityDA fcEventEntityDA = new FCEventEntityDA();

			fcEventEntityDA.pIdx.delete(txn, ee.getEvent());

			txn.commit();

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in putFCEvent : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Stores the first record for a key, seeded with the component and the event date. It returns
	 * false only if building the key or the record throws.
	 */
	private static boolean processNewFCEvent(String component, String eventName, String eventArg, Date eventDate) {

		boolean retVal = false;

		try {

			String eventKey = getFCEventKey(component, eventName, eventArg);

			FCEventEntity ee = new FCEventEntity(eventKey, component, eventDate);

			putFCEvent(ee);

			retVal = true;

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in processNewFCEvent() : " + e.getMessage());
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * The entity records one more occurrence at the given date and is then stored. A null entity
	 * leaves the store untouched and returns false.
	 */
	private static boolean processFCEvent(FCEventEntity ee, Date eventDate) {

		boolean retVal = false;

		try {
			if (ee != null) {
				ee.processEvent(eventDate);

				FloodControlManager.putFCEvent(ee);

				retVal = true;
			}

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in processFCEvent() : " + e.getMessage());
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Used once the pause window has passed. The entity restarts its tracking from the given date,
	 * and the new state is stored.
	 */
	private static void resetFCEvent(FCEventEntity ee, Date eventDate) {
		boolean retVal = false;

		try {

			if (ee != null) {

				ee.resetEvent(eventDate);

				FloodControlManager.putFCEvent(ee);

				retVal = true;
			}

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in resetFCEvent() : " + e.getMessage());
			e.printStackTrace();
		}
	}

	private static void clearFCEvent(FCEventEntity ee) {
		boolean retVal = false;

		try {

			if (ee != null) {

				ee.clearEvent();

				FloodControlManager.putFCEvent(ee);

				retVal = true;
			}

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in resetFCEvent() : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The entity records a suppressed occurrence and is stored. The caller has already checked
	 * that it is not null.
	 */
	private static boolean skipFCEvent(FCEventEntity ee, Date eventDate) {

		boolean retVal = false;

		try {

			ee.skipEvent(eventDate);

			FloodControlManager.putFCEvent(ee);

			retVal = true;

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in skipFCEvent() : " + e.getMessage());
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Takes the component from the file and the name from the search string, with any error code
	 * filled in. The argument comes from the first matching argument regex, when any are
	 * configured. A file with no component returns false before flood control is consulted.
	 */
	public static synchronized boolean checkFCEvent(SearchString ss, Date eventDate, String strLine, FileEntity fe) {

		String eventComp = getEventComponent(fe);

		if (eventComp == null || eventComp.length() == 0) {
			TFACLogger.logger
					.error("Not Processing Event as Component is NULL for File Entity : " + fe.getShortName() + " Line : " + strLine);
			return false;
		}

		String eventName = getEventName(ss, strLine);

		String eventArg = null;

		if (ss.eventArgPatterns != null) {

			eventArg = getEventArg(ss.eventArgPatterns, strLine);
		}

		return checkFCEvent(eventDate, strLine, eventName, eventArg, eventComp);
	}

	/**
	 * Returns true when the event should be reported and false when it is flood-controlled. Both
	 * overloads synchronize on the class, so concurrent checks don't interleave the read, update
	 * and write of a record.
	 */
	public static synchronized boolean checkFCEvent(Date eventDate, String strLine, String eventName, String eventArg, String eventComp) {

		// With flood control off, every event is reported and nothing is stored.
		if (Global.isFloodControl() == false) {
			TFACLogger.logger.info("Flood Control is Disabled : " + strLine);
			return true;
		}

		TFACLogger.logger.info("Checking FC Event : " + eventName + ", Component : " + eventComp + ", Arg : " + eventArg + ", Event Date : "
				+ eventDate);

		// A missing date falls back to now. The windows below are measured from the current time,
		// not from this date.
		if (eventDate == null) {
			eventDate = new Date();
		}

		// Check if Event is present
		FCEventEntity ee = getFCEvent(eventComp, eventName, eventArg);

		if (ee == null) {
			// No entry in DB
			processNewFCEvent(eventComp, eventName, eventArg, eventDate);
			return true;
		}

		long diffInMinutes = -1;

		// Event Limit
		int eventLimit = Global.getFCLimit();
		int eventLimitTime = Global.getFCLimitTime();
		int eventPauseTime = Global.getFCPauseTime();

		// A record marked as overridden supplies its own limit and windows in place of the global
		// ones.
		if (ee.isOverride()) {
			eventLimit = ee.getLimit();
			eventLimitTime = ee.getLimitTimeMin();
			eventPauseTime = ee.getPauseTimeMin();
		}

		TFACLogger.logger.debug("Event Count : " + ee.getCount() + ", Event Limit : " + eventLimit);

		// Check Event Count
		if ((ee.getCount() + 1) <= eventLimit) {
			processFCEvent(ee, eventDate);
			return true;
		}

		// Check Event Start Date/time
		try {
			if (ee.getStartDate() == null) {
				TFACLogger.logger.error("Event Start Date is NULL for Event : " + ee.getEvent());
			} else {
				// These are whole minutes since the first counted occurrence, truncated by integer
				// division. With a 60-minute window, a start 30 minutes ago is suppressed. A start
				// 90 minutes ago falls through to the pause check.
				diffInMinutes = ((new Date()).getTime() - ee.getStartDate().getTime()) / (60 * 1000);

				TFACLogger.logger.debug("Event Limit Time : " + eventLimitTime + " Minutes");
				TFACLogger.logger.debug("Difference between Event Start Time and Current Time : " + diffInMinutes + " Minutes");

				if (diffInMinutes < eventLimitTime) {
					TFACLogger.logger.info("Event Start Time Diff : " + diffInMinutes + " Min and Limit Time : " + eventLimitTime + " Min");
					TFACLogger.logger.info("Flood Controlled for Event : " + ee.getEvent() + ", Event Arg : " + eventArg + ", Event Date : "
							+ eventDate);
					skipFCEvent(ee, eventDate);
					return false;
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while checking Start Time and Limit Time : " + e.getMessage());
			e.printStackTrace();
		}

		// Check Event Last Date/time
		try {
			if (ee.getLastDate() == null) {
				TFACLogger.logger.error("Event Last Date is NULL for Event : " + ee.getEvent());
			} else {
				// Past the limit window, the pause decides. With a 30-minute pause, a last
				// occurrence 10 minutes ago is suppressed. One 45 minutes ago resets the record
				// and is reported.
				diffInMinutes = ((new Date()).getTime() - ee.getLastDate().getTime()) / (60 * 1000);

				TFACLogger.logger.debug("Event Pause Time : " + eventPauseTime + " Minutes");
				TFACLogger.logger.debug("Difference between Event Last Time and Current Time : " + diffInMinutes + " Minutes");

				if (diffInMinutes < eventPauseTime) {
					TFACLogger.logger.info("Event Last Time Difference : " + diffInMinutes + " and Pause Time : " + eventPauseTime);
					TFACLogger.logger.info("Flood Controlled for Event : " + ee.getEvent() + ", Event Arg : " + eventArg + ", Event Date : "
							+ eventDate);
					skipFCEvent(ee, eventDate);
					return false;
				} else {
					// Event Pause time has passed
					resetFCEvent(ee, eventDate);
					return true;
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while checking Last Time and Pause Time : " + e.getMessage());
			e.printStackTrace();
		}

		// If we come here, something is wrong, uncontrolled event generation
		TFACLogger.logger.error("Something is wrong in checkFCEvent() for Event : " + ee.getEvent());
		processFCEvent(ee, eventDate);

		return true;
	}

	/**
	 * Events from RDBMS files are grouped by database name rather than by component, so each
	 * database keeps its own records.
	 */
	private static String getEventComponent(FileEntity fe) {
		String eventComp = fe.getComponent();

		if (eventComp != null && eventComp.equals("RDBMS")) {
			// Use the database as component for RDBMS files
			eventComp = fe.getDatabase();
		}

		TFACLogger.logger.debug("Event Component in getEventComponent() : " + eventComp);

		return eventComp;
	}

	private static String getEventName(SearchString ss, String strLine) {
		String eventName = ss.eventName;

		TFACLogger.logger.debug("Event Name before in getEventName : " + eventName);

		// ERRORCODE stands for digits. The name, with ERRORCODE turned into (\d+), is used as a
		// regex on the line. "ORA-ERRORCODE" on "ORA-00600: internal error" gives "ORA-00600".
		// When there is no match, the placeholder stays in the name.
		if (eventName.contains("ERRORCODE")) {
			String numRegex = eventName.replace("ERRORCODE", "(\\d+)");
			Pattern numPattern = Pattern.compile(numRegex);
			Matcher m = numPattern.matcher(strLine);
			if (m.find()) {
				eventName = eventName.replace("ERRORCODE", m.group(1));
			}
		}

		TFACLogger.logger.debug("Event Name in getEventName : " + eventName);
		return eventName;
	}

	/**
	 * Tries the regexes in list order and returns the first non-null argument. It returns null for
	 * an empty list or when nothing matches.
	 */
	public static String getEventArg(List<String> argRegexList, String strLine) {
		String eventArg = null;

		TFACLogger.logger.debug("String Line in getEventArg : " + strLine);

		for (String argRegex : argRegexList) {
			// Run till non-null Event Arg is obtained
			eventArg = getEventArg(argRegex, strLine);

			if (eventArg != null) {
				break;
			}
		}

		TFACLogger.logger.debug("Event Arg in getEventArg : " + eventArg);

		return eventArg;
	}

	private static String getEventArg(String argRegex, String strLine) {
		String eventArg = null;
		Pattern eventArgPattern;

		try {
			eventArgPattern = Pattern.compile(argRegex);
			Matcher m = eventArgPattern.matcher(strLine);
			if (m.find()) {
				// Takes the last capturing group of the first match, or the whole match when the
				// regex has no groups. The group may be null if it did not take part, so the
				// caller tries the next regex. An invalid regex is logged and gives null.
				eventArg = m.group(m.groupCount());
				TFACLogger.logger.info("Match found for Regex : " + argRegex + ", Event Arg : " + eventArg);
			} else {
				TFACLogger.logger.debug("Match not found for Regex : " + argRegex);
			}

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in getEventArg : " + e.getMessage());
			e.printStackTrace();
		}

		return eventArg;
	}

	/**
	 * Prints each record in primary key order through its toString, then closes the cursor.
	 */
	public static void printFCEvents(PrintWriter pw) {
		try {
			FCEventEntityDA fcEventEntityDA = new FCEventEntityDA();

			EntityCursor<FCEventEntity> feCursor = fcEventEntityDA.pIdx.entities();

			Iterator<FCEventEntity> iter = feCursor.iterator();

			while (iter.hasNext()) {
				FCEventEntity fce = iter.next();
				pw.println(fce);
			}
			feCursor.close();
			feCursor = null;

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in printFCEvents : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The argument is a full key as built by getFCEventKey. An unknown key prints "null".
	 */
	public static void printFCEvent(PrintWriter pw, String event) {

		try {
			FCEventEntity ee = getFCEvent(event);

			pw.println(ee);

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in printFCEvent : " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Returns false when no record exists for the full key or the update throws.
	 */
	public static boolean clearFCEvent(String event) {
		boolean retVal = false;

		try {
			FCEventEntity ee = getFCEvent(event);

			if (ee != null) {
				TFACLogger.logger.info("Clearing Flood Control Event : " + ee.getEvent());

				clearFCEvent(ee);

				retVal = true;
			}

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in clearFCEvent() : " + e.getMessage());
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Only positive values are applied, so -1 or 0 keeps the stored value. Returns false when the
	 * key has no record.
	 */
	private static boolean updateFCEvent(String eventName, int limit, int limitTimeMin, int pauseTimeMin) {

		boolean retVal = false;

		try {

			TFACLogger.logger.debug("Args in updateFCEvent() - Event : " + eventName + ", Limit : " + limit + ", Limit Time : " + limitTimeMin
					+ ", Pause Time : " + pauseTimeMin);

			FCEventEntity ee = getFCEvent(eventName);

			if (ee != null) {
				TFACLogger.logger.debug("Before Update : " + ee);

				if (limit > 0) {
					ee.setLimit(limit);
				}

				if (limitTimeMin > 0) {
					ee.setLimitTimeMin(limitTimeMin);
				}

				if (pauseTimeMin > 0) {
					ee.setPauseTimeMin(pauseTimeMin);
				}

				TFACLogger.logger.debug("After Update : " + ee);

				putFCEvent(ee);
				retVal = true;
			}

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in updateFCEvent() : " + e.getMessage());
			e.printStackTrace();
		}

		return retVal;

	}

	/**
	 * Expects the form key~~limit~~limitTimeMin~~pauseTimeMin. A wrong field count, an empty key
	 * or a non-number returns false.
	 */
	public static boolean updateFCEvent(String fcString) {

		boolean retVal = false;

		try {
			// Values are set with "~~" separated string
			TFACLogger.logger.debug("Args in updateFCEvent() : " + fcString);

			// The -1 limit keeps trailing empty fields, so four fields are always counted.
			// "CRS:ORA-600~~10~~~~30" sets limit 10 and pause 30 and keeps the limit window.
			String[] fcArray = fcString.split("~~", -1);

			if (fcArray.length == 4) {

				String eventName = null;
				int limit = -1;
				int limitTimeMin = -1;
				int pauseTimeMin = -1;

				if (fcArray[0] != null && fcArray[0].length() > 0) {
					eventName = fcArray[0];
				}

				if (fcArray[1] != null && fcArray[1].length() > 0) {
					limit = Integer.parseInt(fcArray[1]);
				}

				if (fcArray[2] != null && fcArray[2].length() > 0) {
					limitTimeMin = Integer.parseInt(fcArray[2]);
				}

				if (fcArray[3] != null && fcArray[3].length() > 0) {
					pauseTimeMin = Integer.parseInt(fcArray[3]);
				}

				if (eventName != null) {
					retVal = updateFCEvent(eventName, limit, limitTimeMin, pauseTimeMin);
				} else {
					TFACLogger.logger.error("Event Key is NULL in updateFCEvent() : " + fcString);
				}
			}

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in updateFCEvent() : " + e.getMessage());
			e.printStackTrace();
		}

		return retVal;

	}
}
