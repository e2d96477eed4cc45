package oracle.rat.tfa;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.TFACLogger;

/**
 * Splits a five-field cron expression into one map per field. Each matching value is stored as a
 * two-digit key mapped to "true", e.g. "05". Every map also holds the key "name", which
 * decomposeExpr uses to pick the bounds.
 */
public class CronObject {

	private HashMap<String,String> minHash = new HashMap<String, String>();
	private HashMap<String,String> hourHash = new HashMap<String, String>();
	private HashMap<String,String> dayHash = new HashMap<String, String>();
	private HashMap<String,String> monthHash = new HashMap<String, String>();
	private HashMap<String,String> dowHash = new HashMap<String, String>();

	public CronObject (final String input) {
		minHash.put("name","minHash");
		hourHash.put("name","hourHash");
		dayHash.put("name","dayHash");
		monthHash.put("name","monthHash");
		dowHash.put("name","dowHash");
		TFACLogger.logger.debug("CronObject input cronExpr " + input);
		String cronExpr = input;
		// Fields are split on single spaces, and the fifth group takes the rest of the line. With
		// fewer than five fields nothing matches, and every map holds only "name".
		Pattern p = Pattern.compile("(.*?) (.*?) (.*?) (.*?) (.*)");
		Matcher m = p.matcher(cronExpr);
		String minExpr = "";
		String hourExpr = "";
		String dayExpr = "";
		String monthExpr = "";
		String dowExpr = "";
		if (m.find()) {
			minExpr = m.group(1);
			decomposeExpr(minExpr,minHash);
			hourExpr = m.group(2);
			decomposeExpr(hourExpr,hourHash);
			dayExpr = m.group(3);
			decomposeExpr(dayExpr,dayHash);
			monthExpr = m.group(4);
			decomposeExpr(monthExpr,monthHash);
			dowExpr = m.group(5);
			decomposeExpr(dowExpr,dowHash);
		}
	}

	/**
	 * Returns false only when there is more than one '/' and no "/<digits>" part; otherwise it
	 * returns true. The constructor ignores the result.
	 */
	private boolean decomposeExpr(final String expr, final HashMap<String,String> map) {
		String refName = map.get("name");
		int minStartValue = 0;
		int maxStopValue = 0;
		if (refName.equals("minHash")) {
			minStartValue = 0;
			maxStopValue = 59;
		} else if (refName.equals("hourHash")) {
			minStartValue = 0;
			maxStopValue = 23;
		} else if (refName.equals("dayHash")) {
			minStartValue = 1;
			maxStopValue = 31;
		} else if (refName.equals("monthHash")) {
			minStartValue = 1;
			maxStopValue = 12;
		} else if (refName.equals("dowHash")) {
			minStartValue = 0;
			// Day of week accepts both 0 and 7.
			maxStopValue = 7;
		}
		TFACLogger.logger.debug("CronObject decomposeExpr  ref Name : " + refName);
		TFACLogger.logger.debug("CronObject decomposeExpr  minStartValue/maxStopValue : " + minStartValue + "/" + maxStopValue);
		// handle the special case like */5 where a "stepping" value is provided
		int step = 1;
		Pattern ps = Pattern.compile("(.*?)\\/([0-9]+)");
		String eValue = expr;
		Matcher ms = ps.matcher(expr);
		if (ms.find()) {
			// this is a case of a stepping
			eValue = ms.group(1);
			step = Integer.valueOf(ms.group(2));
		} else {
			if (expr.chars().filter(ch -> ch == '/').count() > 1) {
				// not accepted , there is more than one / separator , sign of an erroneous value
				return false;
			}
		}
		TFACLogger.logger.debug("CronObject decomposeExpr expr = (" + eValue + "), step = " + step);
		String[] items = eValue.split(",");
		class Filler {
			void populateValues(final int start , final int stop, final int minStart, final int maxStop, final HashMap<String,String> map,
					final int step) {
				TFACLogger.logger.debug("CronObject decomposeExpr Filler.populateValues() item start/stop : " + start + "/" + stop);
				int vstart = start;
				int vstop = stop;
				// This check runs before the bounds are applied. So a "0" in the day or month
				// field stores "00" instead of being replaced by the minimum 1. Items without
				// digits also arrive here as 0-0.
				if (start == 0 && stop == 0) {
					// a 0-0 item only records the value 00
					map.put(String.format("%02d",start),"true");
					return;
				}
				if (vstart == vstop) {
					// protect from a single erroneous value
					if (vstart < minStart || vstart > maxStop ) {
						// Replace an out of bounds value by the minimum
						vstart = minStart;
						vstop = minStart;
					}
				} else {
					// protect agains start value not as expected
					if (vstart < minStart) {
						vstart = minStart;
					}
					// protect against stop value greater than expected maxValue
					if (vstop > maxStop) {
						vstop = maxStop;
					}
				}
				// Here vstart is the value of the first entry and vstop is the upper bound value as x-y i.e. y
				for (int jf=vstart; jf<=vstop; jf+=step)
					map.put(String.format("%02d",jf),"true");
			}
		}
		// in case there is more than one item to process between commas
		if ( items.length != 1 ) {
			for (String item : items) {
				TFACLogger.logger.debug("CronObject decomposeExpr loop item : " + item);
				int vstart = 0;
				int vstop = 0;
				// A plain number is read first, and a matching start-stop range then overrides it.
				Pattern p1 = Pattern.compile("([0-9]+)");
				Matcher m1 = p1.matcher(item);
				if (m1.find()) { // single value
					vstart = Integer.valueOf(m1.group(1));
					vstop = vstart;
				}
				Pattern p2 = Pattern.compile("([0-9]+)-([0-9]+)");
				Matcher m2 = p2.matcher(item);
				if (m2.find()) {
					// This is a start-stop range to process
					vstart = Integer.valueOf(m2.group(1));
					vstop = Integer.valueOf(m2.group(2));
				}

				Filler f = new Filler();
				f.populateValues(vstart,vstop,minStartValue,maxStopValue,map,step);
			}	
			return true;
		}
		// If we have a single value
		int vstop = 0;
		int vstart = 0;
		Pattern p1 = Pattern.compile("([0-9]+)");
		Matcher m1 = p1.matcher(items[0]);
		if (m1.find()) { // single value
			vstart = Integer.valueOf(m1.group(1));
			vstop = vstart;
			Matcher m2 = Pattern.compile("([0-9]+)-([0-9]+)").matcher(items[0]);
			if (m2.find()) {
				// This is a start-stop range to process
				vstart = Integer.valueOf(m2.group(1));
				vstop = Integer.valueOf(m2.group(2));
			}
			new Filler().populateValues(vstart,vstop,minStartValue,maxStopValue,map,step);
		} else if (items[0].chars().filter(ch -> ch == '*').count() == 1) {
			// entry is a * value
			new Filler().populateValues(minStartValue,maxStopValue , minStartValue, maxStopValue , map, step);
		}
		return true;
	}

	/**
	 * @return the minHash
	 */
	public HashMap<String, String> getMinHash() {
		return minHash;
	}

	/**
	 * @return the hourHash
	 */
	public HashMap<String, String> getHourHash() {
		return hourHash;
	}

	/**
	 * @return the dayHash
	 */
	public HashMap<String, String> getDayHash() {
		return dayHash;
	}

	/**
	 * @return the monthHash
	 */
	public HashMap<String, String> getMonthHash() {
		return monthHash;
	}

	/**
	 * @return the dowHash
	 */
	public HashMap<String, String> getDowHash() {
		return dowHash;
	}
	
}
