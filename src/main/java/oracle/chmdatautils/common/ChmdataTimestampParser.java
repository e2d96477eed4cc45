/*
 * Parses, validates, formats and compares timestamps laid out as YYYY-MM-DD HH.mm.ss, the layout
 * named by TIMESTAMP_FORMAT. An instance holds six numeric fields cut from a string at the fixed
 * ChmdataConstants positions. The static methods build such strings from numbers, check separator
 * positions, compare or shift parsed dates, and build a gzip log file name from an instance and
 * the local node name. Each call creates its own SimpleDateFormat, so no formatter state is shared
 * between calls.
 */
package oracle.chmdatautils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChmdataTimestampParser {
    private static final Logger LOGGER = Logger.getLogger(ChmdataTimestampParser.class.getName());
    
    public int YYYY = 0;
    public int MM    = 0;
    public int DD    = 0;
    public int HH = 0;
    public int MI   = 0;
    public int SE  = 0;
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH.mm.ss";
    
    public ChmdataTimestampParser() {
    }

    /**
     * Only the digits at the fixed positions are parsed; the separator characters are never
     * checked.
     */
    public ChmdataTimestampParser(String sTimestamp) throws ChmdataException {
        try {
            YYYY  = Integer.parseInt(sTimestamp.substring(ChmdataConstants.START_INDEX_YYYY, ChmdataConstants.END_INDEX_YYYY));
            MM      = Integer.parseInt(sTimestamp.substring(ChmdataConstants.START_INDEX_MM, ChmdataConstants.END_INDEX_MM));
            DD      = Integer.parseInt(sTimestamp.substring(ChmdataConstants.START_INDEX_DD, ChmdataConstants.END_INDEX_DD));
            
            // Time fields are read only for lengths 11 to 19. A 10-character date-only string, as
            // well as any string of 20 or more characters, keeps HH, MI and SE at 0.
            if (sTimestamp.length() > 10 && sTimestamp.length() < 20) {
                HH       = Integer.parseInt(sTimestamp.substring(ChmdataConstants.START_INDEX_HH, ChmdataConstants.END_INDEX_HH));
                MI  = Integer.parseInt(sTimestamp.substring(ChmdataConstants.START_INDEX_MI, ChmdataConstants.END_INDEX_MI));
                SE = Integer.parseInt(sTimestamp.substring(ChmdataConstants.START_INDEX_SE, ChmdataConstants.END_INDEX_SE));
            }
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.FINEST," TimestampParser failed to parse  " + sTimestamp);
            throw new ChmdataException("chmdataTimestampparser() " + nfe.getMessage(), new NumberFormatException());            
        }
    }

    /**
     * Replaces every dot with a colon and cuts the result to 19 characters, so YYYY-MM-DD HH.mm.ss
     * becomes YYYY-MM-DD HH:mm:ss. Input shorter than 19 characters makes substring throw.
     */
    public static String setFormat(String strTS) {
        strTS = strTS.replace('.', ':').substring(0, 19);

      return (strTS);
    }

    /**
     * Never returns 0. Returns 1 when ts1 is equal to or later than ts2, and -1 when it is
     * earlier.
     */
    public static int TsCompare(String ts1, String ts2) throws ChmdataException {
        Date date1 = null, date2 = null;

        SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT);
        try {
            date1 = df.parse(ts1);
            date2 = df.parse(ts2);
        } catch (ParseException pe) {
            throw new ChmdataException("TSCompate() " + pe.getMessage());
        }
        if (!date1.before(date2)) {
            return 1;
        } 
        return -1;
    }

    /**
     * SimpleDateFormat.parse(String) stops after the hour field. For example, YYYY-MM-DD 13.45.00
     * yields 13:00 on that day, and the minutes and seconds are dropped.
     */
    public static Date getDate(String str) throws ChmdataException {
        Date date1 = null;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH");
        try {
            date1 = df.parse(str);
        } catch (ParseException pe) {
            throw new ChmdataException("getDate()" + pe.getMessage());
        }

        return date1;
    }
    
    /**
     * Every check runs even after an earlier one fails, and any single failure makes the result
     * false. The string must be at least 19 characters, with dashes at 4 and 7 and dots at 13 and
     * 16. Digits and the space are not checked.
     */
    public static boolean validTimeFormat (String sTimestamp) throws ChmdataException {
        int firstDot    = 0;
        int secondDot = 0;
            boolean bResult = true;
        if (sTimestamp == null) {
            return false;
        }
        try {
            if (sTimestamp.length() < 19) {
                bResult = false;
            }
            firstDot = sTimestamp.indexOf('-');
            if(firstDot != ChmdataConstants.FIRST_DASH_POS) {
                bResult = false;
            }
              
            firstDot = sTimestamp.indexOf('-',firstDot + 1);
            if(firstDot != ChmdataConstants.SECOND_DASH_POS) {
                bResult = false;
            }
            firstDot = sTimestamp.indexOf('.');
            if(firstDot != ChmdataConstants.FIRST_DOT_POS) {
                bResult = false;
            }
            secondDot = sTimestamp.indexOf('.', firstDot + 1);
            if(secondDot != ChmdataConstants.SECOND_DOT_POS) {
                bResult = false;
            }
        } catch (Exception ex) {
            throw new ChmdataException("ValidTimeFormat() " + ex.getMessage());
        }
        return bResult;
    }
    
    /**
     * Pads month, day, hour, minute and second below 10 with one leading zero; the year is written
     * as is. For example, month 3, day 7, hour 9, minute 5, second 0 gives YYYY-03-07 09.05.00,
     * the layout validTimeFormat accepts.
     */
    public static String setTimestampFormat(int year, int month, int day, int hour, int minute, int second)
            throws ChmdataException {
        StringBuilder sTimestamp = null;
        String sMonth = null, sDay = null, sHour = null, sMinute = null, sSecond = null;
        
        try {
            sMonth = "0";
            if (month < 10) {
                sMonth += String.valueOf(month);
            } else {
                sMonth = String.valueOf(month);
            }
            
            sDay = "0";
            if (day < 10) {
                sDay += String.valueOf(day);
            } else {
                sDay = String.valueOf(day);
            }
            
            sHour = "0";
            if (hour < 10) {
                sHour += String.valueOf(hour);
            } else {
                sHour = String.valueOf(hour);
            }
            
            sMinute = "0";
            if (minute < 10) {
                sMinute += String.valueOf(minute);
            } else {
                sMinute = String.valueOf(minute);
            }

            sSecond = "0";
            if (second < 10) {
                sSecond += String.valueOf(second);
            } else {
                sSecond = String.valueOf(second);
            }

            sTimestamp =
                    new StringBuilder(String.valueOf(year)).append("-").append(sMonth).append("-").append(sDay).append(" ")
                                                           .append(sHour).append(".").append(sMinute).append(".")
                                                           .append(sSecond);
        } catch (NumberFormatException nfe) {
            throw new ChmdataException("setTimestampformat() " + nfe.getMessage(), new NumberFormatException());
        }
        
        return sTimestamp.toString();
    }
    
    /**
     * Builds chmosdata_<node>_YYYY-MM-DD-HH00.log.gz, ignoring minutes and seconds. For example,
     * node node1 with month 3, day 7 and hour 9 gives chmosdata_node1_<year>-03-07-0900.log.gz. A
     * failing node-name lookup propagates as ChmdataException.
     */
    public static String setZipFormatFileName(ChmdataTimestampParser timestamp) throws ChmdataException {
        String sTimestamp = null;
        String sMonth = null, sDay = null, sHour = null;
        String sNodeName = null;
        try {
            sNodeName = ChmdataHelper.getNodeName();
            sMonth = "0";
            if (timestamp.MM < 10) {
                sMonth += String.valueOf(timestamp.MM);
            } else {
                sMonth = String.valueOf(timestamp.MM);
            }
            
            sDay = "0";
            if (timestamp.DD < 10) {
                sDay += String.valueOf(timestamp.DD);
            } else {
                sDay = String.valueOf(timestamp.DD);
            }
            
            sHour = "0";
            if (timestamp.HH < 10) {
                sHour += String.valueOf(timestamp.HH);
            } else {
                sHour = String.valueOf(timestamp.HH);
            }

            sTimestamp =
                    new StringBuilder("chmosdata_").append(sNodeName).append("_").append(String.valueOf(timestamp.YYYY))
                                                   .append("-").append(sMonth).append("-").append(sDay).append("-")
                                                   .append(sHour).append("00").append(".log.gz").toString();
        } catch (NumberFormatException nfe) {
            throw new ChmdataException("setZipFormatFilename() " + nfe.getMessage(), new NumberFormatException());
        }
        
        return (sTimestamp);
    }
    
    public static Date nextHour(String timestamp) throws ChmdataException{
    	Date date = null;
    	Calendar cal = Calendar.getInstance();
    	SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
        try {
				date = format.parse(timestamp);
				cal.setTime(date);
				// Calendar carries the extra hour into the day, month and year in the default time
				// zone, so 23.30.00 becomes 00.30.00 on the following day.
				cal.add(Calendar.HOUR_OF_DAY, 1);
		} catch (ParseException e) {
			throw new ChmdataException("nextHour() " + e.getMessage());
		}
    	return cal.getTime();
    }
}
