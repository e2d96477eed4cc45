/*
 * Builds Lucene facet time ranges over timestamps held as yyyyMMddHHmmssSSS numbers, and converts
 * between JSON text and flat string maps. The no-argument getTimeRanges gives fixed "last N"
 * windows ending now. The two-argument form picks a bucket size from the span length and hands off
 * to create_range, which takes the first aligned boundary from get_range_end, steps a Calendar
 * forward to the end and names each bucket with get_label. All range methods share one static
 * SimpleDateFormat for both formatting and parsing. parseJSONRecord and parseJSONToHash read JSON
 * into maps, and parseHashToJSON writes a map back as a flat JSON object.
 */
package oracle.rat.tfa.index;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.json.Json;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.facet.range.LongRange;

public class TFAIndexUtils
{
    /**
     * Formatting a Date with this pattern and parsing the text as a long gives a 17-digit number
     * whose numeric order follows time order, so ranges can be plain LongRange bounds; a time of
     * 13:05:00.000 ends in the digits 130500000.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Despite the names these are milliseconds: seconds is 1000, sec_per_hour 3,600,000 and
     * sec_per_day 86,400,000; month is a fixed 30 days and year a fixed 365 days.
     */
    public static long seconds  = 1000;
    public static long sec_per_min   = 60 * seconds;
    public static long sec_per_hour  = 60 * sec_per_min;
    public static long sec_per_day   = 24 * sec_per_hour;
    public static long sec_per_week  = 7 * sec_per_day;
    public static long sec_per_month = 30 * sec_per_day;
    public static long sec_per_year  = 365 * sec_per_day;

    public  
    void TFAIndexUtils() {
    }

    /**
     * Returns five nested ranges that all end at the same "now", with both bounds inclusive, so a
     * document from the last hour counts in every bucket; "Last 1m" is 30 days, not a calendar
     * month.
     */
    public static 
    LongRange[] getTimeRanges()
    {

	Date beginDate = null;
    	List<LongRange> rangeList = new ArrayList<LongRange>();
        Date endDate = null;
        // fromdate stays fixed at now and is the upper bound; todate is reused and moved back for
        // each label, so it actually holds the lower bound.
        Date fromdate = new Date();
        long time = fromdate.getTime();
        Date todate = new Date();

        String label;

        label = "Last 1h";	
        todate.setTime(time - sec_per_hour);
        // Both bounds go through sdf, so the indexed time field must use the same
        // yyyyMMddHHmmssSSS encoding for these ranges to match.
        rangeList.add( new LongRange(label, Long.parseLong(sdf.format(todate)), true, Long.parseLong(sdf.format(fromdate)), true));
        label = "Last 1d";	
        todate.setTime(time - sec_per_day);
        rangeList.add( new LongRange(label, Long.parseLong(sdf.format(todate)), true, Long.parseLong(sdf.format(fromdate)), true));
        label = "Last 1w";	
        todate.setTime(time - sec_per_week);
        rangeList.add( new LongRange(label, Long.parseLong(sdf.format(todate)), true, Long.parseLong(sdf.format(fromdate)), true));
        label = "Last 1m";	
        todate.setTime(time - sec_per_month);
        rangeList.add( new LongRange(label, Long.parseLong(sdf.format(todate)), true, Long.parseLong(sdf.format(fromdate)), true));
        label = "Last 1y";	
        todate.setTime(time - sec_per_year);
        rangeList.add( new LongRange(label, Long.parseLong(sdf.format(todate)), true, Long.parseLong(sdf.format(fromdate)), true));

        LongRange[] rangeArray = new LongRange[rangeList.size()];
        rangeList.toArray(rangeArray);
        return rangeArray;
    }

    /**
     * Takes both bounds as encoded yyyyMMddHHmmssSSS numbers; if parsing or range building throws,
     * the trace is printed and null is returned instead of an array.
     */
    public static LongRange[] getTimeRanges(long rangeStart, long rangeEnd)
    {
	Date beginDate = null;
	LongRange[] rangeArray = null;
    	List<LongRange> rangeList = new ArrayList<LongRange>();
        Date endDate = null;

        try {
            beginDate = sdf.parse(Long.toString(rangeStart));
            endDate = sdf.parse(Long.toString(rangeEnd));


            // Span in fractional days: a start and end twelve hours apart give 43,200,000 /
            // 86,400,000 = 0.5, which picks hourly buckets.
            double day_diff = (double)(endDate.getTime() - beginDate.getTime())/(sec_per_day);

            // Thresholds are checked from the largest down: exactly 365 days gives month, exactly
            // 7 gives day, and 0.10 day is 2.4 hours, so a two-hour span (about 0.083) or a
            // negative span falls through to minute.
            if ( day_diff > 365 ) 
            {
                /* Decide the range by year*/
                create_range(rangeList,  rangeStart, rangeEnd, "year");
            } else if ((day_diff <= 365) && (day_diff > 30))
            {
                /* Decide the range by month*/
                create_range(rangeList, rangeStart, rangeEnd, "month");
            } else if ((day_diff <= 30) && (day_diff > 7))
            {
                /* Decide the range by week*/
                create_range(rangeList, rangeStart, rangeEnd, "week");
            } else if ((day_diff <= 7) && (day_diff > 1))
            {
                /* Decide the range by day*/
                create_range(rangeList, rangeStart, rangeEnd, "day");
            } else if ((day_diff <= 1) && (day_diff > 0.10))
            {
                /* Decide the range by hour*/
                create_range(rangeList, rangeStart, rangeEnd, "hour");
            } else 
            {
                /* Decide the range by minute*/
                create_range(rangeList, rangeStart, rangeEnd, "minute");
            }
            // The list always holds at least two entries here, because create_range adds one range
            // before its loop and at least one inside it.
            rangeArray = new LongRange[rangeList.size()];
            rangeList.toArray(rangeArray);


        } catch(Exception e)
        {
            e.printStackTrace();
        }

	return rangeArray;
    }

    /**
     * Appends buckets that include their start and exclude their end. The first bucket runs from
     * rangeStart to the next aligned boundary; later steps are 1 year, 1 month, 14 days, 1 day, 2
     * hours or 2 minutes, and any other string steps by 2 seconds. The final bucket is cut off at
     * rangeEnd. Example for "hour" from 10:15 to 16:00: [10:15,11:00), [11:00,13:00),
     * [13:00,15:00), [15:00,16:00), because 17:00 passes the end. Parse failures propagate to the
     * caller.
     */
    public static void create_range(List<LongRange> LRlist, long rangeStart, long rangeEnd, String range)  throws Exception	
    {
        Calendar cal = Calendar.getInstance();
        Date rstartDate = sdf.parse(Long.toString(rangeStart));
        Date rendDate = sdf.parse(Long.toString(rangeEnd));

        long startMillis = rstartDate.getTime();
        long endMillis = rendDate.getTime();
        Date fromdate = rstartDate;
        // The first boundary comes from get_range_end and snaps to a calendar unit, while later
        // boundaries use the fixed step counts below.
        Date todate = get_range_end(startMillis, range);

        String label = get_label(fromdate, todate, range);

        LongRange new_range = new LongRange(label, Long.parseLong(sdf.format(fromdate)), true, Long.parseLong(sdf.format(todate)), false);
        LRlist.add(new_range);
        int count = 1;
        boolean flag = false;

        // Each pass rebuilds fromdate through format and parse, which gives it a separate Date
        // object; todate is changed in place below, and sharing one object would make start and
        // end move together.
        while(!flag){
            /* This daterange is [from, to) */

            fromdate =  sdf.parse(sdf.format(todate));
            // The Calendar starts from the previous bucket's end, so consecutive buckets touch
            // with no gap or overlap.
            cal.setTimeInMillis(fromdate.getTime());
            
            if (range.equals("year")){
                /* Add a year */
                count = 1;	
                cal.add( Calendar.YEAR, count);
            } else if (range.equals("month")){
                /* Add a month */
                count = 1;
                cal.add( Calendar.MONTH, count);
            } else if (range.equals("week")){
                /* Add two weeks */
                count = 14;
                cal.add( Calendar.DATE, count);
            } else if (range.equals("day")){
                /* Add a day */
                count = 1;
                cal.add( Calendar.DATE, count);
            } else if (range.equals("hour")){
                /* Add two hours */
                count = 2;
                cal.add( Calendar.HOUR_OF_DAY, count);
            } else if (range.equals("minute")){
                /* Add two minutes */
                count = 2;
                cal.add( Calendar.MINUTE, count);
            } else {
                /* Add two seconds */
                count = 2;
                cal.add( Calendar.SECOND, count);
            }


            // todate is updated in place; that is safe only because fromdate was rebuilt as a
            // separate object at the top of the pass.
            todate.setTime(cal.getTimeInMillis());
            // Reaching or passing the end replaces the boundary with the exact rangeEnd date, so
            // the last bucket is usually shorter than a full step, and the loop stops after adding
            // it.
            if (todate.getTime()>=endMillis){
                /* This is the last daterange so set to last date */
                todate = rendDate;
                // The flag makes the loop add this final bucket before returning, instead of
                // leaving without it.
                flag = true;
            } 

            label = get_label(fromdate, todate, range);
            LongRange range2 = new LongRange(label, Long.parseLong(sdf.format(fromdate)), true, Long.parseLong(sdf.format(todate)), false);
            LRlist.add(range2);

            if (flag)
            {
                return;
            }
        }
    }

    /**
     * Returns the next boundary after iiDate in local time: year gives January 1 of the next year
     * at 00:00:00, month the 1st of the next month, day the next midnight, hour the top of the
     * next hour, and minute the next whole minute. Week adds 7 days and keeps the time of day. Any
     * other string keeps the same time to the second. In every case milliseconds are zeroed.
     */
    public static Date get_range_end(long iiDate, String range)
    {
        /* This function returns the boundary that ends the daterange containing the given time */
        int month = 0;
        int year = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;

        Calendar cal = Calendar.getInstance(); 
        cal.setTimeInMillis(iiDate);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DATE);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);

        if (range.equals("year")){
            /* Add a year */
            year = year + 1;
            month=0;
            day = 1;
            hour = 0;
            minute = 0;
            second = 0;
        } else if (range.equals("month")){
            /* Add a month */
            month = month + 1;
            day = 1;
            hour = 0;
            minute = 0;
            second = 0;
        } else if (range.equals("week")){
            /* Add a week */
            day = day + 7;
        } else if (range.equals("day")){
            /* Add a day */
            day = day + 1;
            hour = 0;
            minute = 0;
            second = 0;
        } else if (range.equals("hour")){
            /* Add an hour */
            hour = hour + 1;
            minute = 0;
            second = 0;
        } else if (range.equals("minute")){
            /* Add a minute */
            minute = minute + 1;
            second = 0;
        }
        // Fields past their range, such as month 12 or day 35, are rolled into the next month or
        // year by the lenient default Calendar when getTime computes the result.
        Calendar cal2 = Calendar.getInstance(); 
        cal2.set(Calendar.YEAR, year);
        cal2.set(Calendar.MONTH, month);
        cal2.set(Calendar.DATE, day);
        cal2.set(Calendar.HOUR_OF_DAY, hour);
        cal2.set(Calendar.MINUTE, minute);
        cal2.set(Calendar.SECOND, second);
        cal2.set(Calendar.MILLISECOND, 0);

        return cal2.getTime();
    }



    /**
     * Only the start date is used, and the local sdf hides the static one. Year buckets show the
     * year, month buckets the abbreviated month and year, and day buckets day, month and year;
     * week and every finer size show the full timestamp.
     */
    public static String get_label(Date rstartDate, Date rendDate, String range)
    {
        SimpleDateFormat sdf = null;
        String out_label = "";
 
        
        if (range.equals("year")){
            sdf = new SimpleDateFormat("yyyy"); 
        } else if (range.equals("month")){
            sdf = new SimpleDateFormat("MMM yyyy"); 
        } else if (range.equals("week")){
            /* Weeks are labelled with the full timestamp */
            sdf = new SimpleDateFormat("yyyy MMM dd HH:mm:ss"); 
        } else if (range.equals("day")){
            sdf = new SimpleDateFormat("dd MMM yyyy"); 
        } else {
            sdf = new SimpleDateFormat("yyyy MMM dd HH:mm:ss"); 
        }

        out_label = sdf.format(rstartDate);

        return out_label;
    }

    /**
     * Flattens one JSON object into key-to-string pairs. Only string values are stored; numbers,
     * booleans and nulls go through the default branch and are only logged. Nested keys are not
     * prefixed, so a repeated key name anywhere overwrites the earlier value.
     */
    public static HashMap<String, String> parseJSONRecord(String jsonPayload)
    {
        JsonParser parser = Json.createParser(new StringReader(jsonPayload));
        String key = null;
        String value = null;
        HashMap<String, String> hash = new HashMap<String, String>();
        try
        {
            TFACLogger.indexlogger.debug("JSON Record for Parsing - " + jsonPayload);
            if (null == jsonPayload )
                return hash;
    
            while(parser.hasNext()) 
            {
                JsonParser.Event event = parser.next();
                switch(event) 
                {
                        case START_OBJECT:
                            break;
                        case END_OBJECT:
                            break;
                        case VALUE_STRING:
                            String string = parser.getString();
                            // Empty strings are stored as the text "NULL", so an empty value and a
                            // literal "NULL" look the same to callers.
                            if (string.isEmpty())
                                string = "NULL";

                            TFACLogger.indexlogger.debug("String value - " + string);
                            // The key is the most recent KEY_NAME, so strings inside an array all
                            // land under the array's key and the last one wins.
                            hash.put(key, string);
                            break;
                        case KEY_NAME:
                            key = parser.getString();
                            TFACLogger.indexlogger.debug("Field Name - " + key);
                            break;
                        default:
                            TFACLogger.indexlogger.debug("Not a standard event - " + event);
                            break;
                }
            }
        }
        catch (Exception ex)
        {
            // After an error, the method still returns whatever pairs were stored before the
            // failure.
            TFACLogger.indexlogger.error("parseJSONToHash: Failed to create hashmap from json string");
            ex.printStackTrace();
        }

        return hash;
    }

    /**
     * Turns each object found inside an array into its own map and returns them in order.
     * Enclosing object and array keys are kept on a stack and joined with dots to name each field.
     * For {"a":{"records":[{"x":"v"}]}} the stack is [null, a, records] when "x" is read, and
     * entries from index 2 onward give the single map {records.x=v}. Booleans and nulls are only
     * logged and never stored.
     */
    public static List<HashMap<String, String>> parseJSONToHash(String jsonPayload)
    {
        JsonParser parser = Json.createParser(new StringReader(jsonPayload));
        String key = null;
        String value = null;
        Stack<String> s = new Stack<String>();
        int nestingLevel = 0, insideArray = 0;
        String fullName = "";
        String arrayKey = null;
        HashMap<String, String> hash = null;
        List<HashMap<String, String>> hashlist = new ArrayList<HashMap<String, String>>();
        try
        {
            TFACLogger.indexlogger.debug("JSON string for parsing - " + jsonPayload);
            
            if (null == jsonPayload )
                return hashlist;
            
            while(parser.hasNext()) 
            {
                JsonParser.Event event = parser.next();
                switch(event) 
                {
                    case START_OBJECT:
                        // Outside an array an object only deepens the key path; inside an array it
                        // starts a new record map that is added to the list at its END_OBJECT.
                        if ( insideArray == 0 )
                        {
                            s.push(key);
                            nestingLevel++;
                        }
                        else
                            hash = new HashMap<String, String>();
                        break;
                    case END_OBJECT:
                        if ( insideArray == 0 )
                        {    
                            s.pop();
                            nestingLevel--;
                        }
                        else
                            hashlist.add(hash);
                        break;
                    case START_ARRAY:
                        // The array's own key is pushed as well, so it becomes the prefix of field
                        // names inside the array's objects.
                        s.push(key);
                        insideArray = 1;
                        break;
                    case END_ARRAY:
                        s.pop();
                        insideArray = 0;
                        break;
                    case KEY_NAME:
                        key = parser.getString();
                        TFACLogger.indexlogger.debug("Field Name - " + key);
                        if ( nestingLevel > 0 )
                        {
                            fullName = "";
                            // Skips the first two stack entries, the null pushed for the root
                            // object and the outermost key, and joins the rest with trailing dots.
                            for (int i= 2; i< s.toArray().length;i++)
                                fullName += s.toArray()[i] + ".";
                            TFACLogger.indexlogger.debug("Key Name - " + fullName+key);
                            fullName = fullName.replaceFirst("^\\.","");
                            fullName += key;
                        }
                        else
                            fullName = key;
                        break;
                    case VALUE_NUMBER:
                        Long longvalue = parser.getLong();
                        TFACLogger.indexlogger.debug("NUMBER:Value of Field " + fullName + " - " + longvalue);
                        // Numbers are stored as the decimal text of getLong's result, so callers
                        // see strings only.
                        hash.put(fullName, Long.toString(longvalue));
                            break;
                    case VALUE_STRING:
                        String string = parser.getString();
                        if (string.isEmpty())
                            string = "NULL";

                        TFACLogger.indexlogger.debug("STRING:Value of Field " + fullName + " - " + string);
                        hash.put(fullName, string);
                        break;
                    case VALUE_FALSE:
                        TFACLogger.indexlogger.debug("BOOLEANT:Value of Field " + fullName + " - " + "FALSE");
                        break;
                    case VALUE_TRUE:
                        TFACLogger.indexlogger.debug("BOOLEANF:Value of Field " + fullName + " - " + "TRUE");
                            break;
                    case VALUE_NULL:
                        TFACLogger.indexlogger.debug("NULL:Value of Field " + fullName + " - " + "NULL");
                        break;
                    default:
                        TFACLogger.indexlogger.debug("Field value is not standard - " + fullName);
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            TFACLogger.indexlogger.error("parseJSONToHash: Failed to create hashmap from json string");
            ex.printStackTrace();
        }

        return hashlist;
    }
    
    /**
     * With an empty field list, "".split(",") yields one empty name, so only a key equal to "" is
     * removed.
     */
    public static String parseHashToJSON(HashMap<String, String> hash) {
        return parseHashToJSON(hash, "", true);
    }

    /**
     * With excludeFields true, the listed keys are removed from the caller's own map. With false,
     * a new map keeps only the listed keys, and a key absent from the input maps to null. That
     * null becomes the quoted text "null" when written. Every value is written as a JSON string,
     * the order follows HashMap iteration, and field names are not trimmed, so "a, b" looks for "
     * b".
     */
    public static String parseHashToJSON(HashMap<String, String> hash, 
                                         String fields, 
                                         boolean excludeFields) {
       String json = "{";
           String[] fieldArray = fields.split(",");
           
       if(excludeFields==true) {
           //Remove the exclude fields from the hash
           for (int i = 0; i < fieldArray.length; i++) {
               hash.remove(fieldArray[i]);
           }
       } else {
           //Keep only the specified fields in the hash
           HashMap<String,String> temp = new HashMap<String, String>();
           for (int i = 0; i < fieldArray.length; i++) {
               temp.put(fieldArray[i], hash.get(fieldArray[i]));
           }
           //Reassign the temporary hashmap
           hash = temp;
       }
       
       //Check hash and parse it into JSON string
        for (Map.Entry<String, String> entry : hash.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            
           // Each pair ends with a comma that is removed after the loop; an empty map gives "{}".
           json += "\"" + escapeJson(key) + "\" : \"" + escapeJson(value) + "\",";
           TFACLogger.indexlogger.error("Key = " + key + ", Value = " + value);
        }
        
        //Remove the last ',' character
       if (json.endsWith(",")) {
           json = json.substring(0, json.length() - 1);
       }
       //Close the JSON string
       json += "}";
       TFACLogger.indexlogger.error("parseHashToJSON: RETURN JSON STRING: " + json);
  

       return json;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again; no other characters are escaped.
     */
    private static String escapeJson(String s) {
        if (s == null)
            return null;
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
}
