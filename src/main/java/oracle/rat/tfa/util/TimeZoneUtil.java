package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @focuses - This class handles all the functionality around session Timezone of GI and TFA.
 */
public class TimeZoneUtil {


    /**
     * getCRSTimeZone - get timezone of GI
     * 
     * @return String: TimeZone.
     */
    public static String getCRSTimeZone() {
        // Returns null when crsHome is unset or neither file has a TZ= line. getSessionTimeZone
        // then falls back to its other sources.
        String timezone = null;
        String fileName = null;

        if (Properties.crsHome != null) {
            // first check s_crsconfig_<NODE>_env.txt file
            fileName = Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator + "s_" + "crsconfig_" + Properties.getHostName() +
                "_env.txt";
            // The per-host env file is read first and wins over crsconfig_params. The host name
            // goes into the path verbatim: host n1 reads s_crsconfig_n1_env.txt.
            timezone = getProperty(fileName, "TZ");

            // if TZ not found in above file then check crsconfig_params file.
            if (null == timezone) {
                fileName = Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator + "crsconfig_params";
                timezone = getProperty(fileName, "TZ");
            }
        }

        // A value with at least two commas is looked up in the mapping file. Any other value is
        // returned as is.
        if (null != timezone) {
            // convert any olson TZ string to standard timezone.
            timezone = getOlsonTimeZone(timezone);
        }

        return timezone;
    }

    /**
     * getTZInEnvironment - get TZ value from Env or TFA Properties.
     * 
     * @return String: TZ value
     */
    public static String getTZInEnvironment() {
        // Same order as getSessionTimeZone, but without the GI lookup and without the JVM default,
        // so this can return null.
        String timezone = System.getenv("TZ");
        if (timezone == null) {
            timezone = getProperty(Properties.tfaPropertiesFile, "TZ");
        }
        return timezone;
    }

    /**
     * getSessionTimeZone - main function for finding the session timezone, this function is called internally to get session time zone value.
     * 
     * @return String: SessionTZ
     */
    public static String getSessionTimeZone() {
        String timezone = null;

        // Precedence is GI config, then the TZ environment variable, then TFA properties, then the
        // JVM default. The first non-null value wins.
        timezone = getCRSTimeZone();

        if (null == timezone) {
            timezone = System.getenv("TZ");
        }

        if (timezone == null) {
            // check timezone property of TFA
            timezone = getProperty(Properties.tfaPropertiesFile, "TZ");
        }

        if (timezone == null) {
            // return default timezone
            timezone = TimeZone.getDefault().getID();
        }

        // convert localtime to default timezone
        if (timezone != null) {
            // The literal "localtime" is never returned; it is replaced by the JVM default zone
            // ID.
            if (timezone.equals("localtime")) {
                timezone = TimeZone.getDefault().getID();
            }
        }

        return timezone;
    }

    /**
     * getDifferenceBetweenDefaultAndSessionTZ - get hour difference between default and session timezone
     * 
     * @return int: difference in hours
     */
    public static int getDifferenceBetweenDefaultAndSessionTZ() {
        int diff = 0;
        GregorianCalendar cal = new GregorianCalendar();
        TimeZone defaultZone = TimeZone.getDefault();
        // Returns 0 when no session zone is set. An ID that TimeZone.getTimeZone does not
        // recognise yields GMT.
        if (Properties.timezone == null)
            return diff;
        TimeZone sessionZone = TimeZone.getTimeZone(Properties.timezone);
        cal.setTimeZone(defaultZone);
        int hrDefault = cal.get(Calendar.HOUR_OF_DAY);
        cal.setTimeZone(sessionZone);
        int hrSession = cal.get(Calendar.HOUR_OF_DAY);
        // Both offsets are taken at the current instant, so daylight saving is included. Positive
        // means the default zone is ahead of the session zone. Integer division truncates toward
        // zero: default +5:30 against session UTC gives 19800000 / 3600000 = 5.
        diff = (defaultZone.getOffset(cal.getTimeInMillis()) - sessionZone.getOffset(cal.getTimeInMillis())) / 3600000;
        return diff;
    }

    /**
     * getDifferenceBetweenLocalAndRemoteTZ - Difference between remote and session timezone
     * 
     * @param remoteTZ
     *            -remote timezone value
     * 
     * @return int: difference in hours
     */

    public static int getDifferenceBetweenLocalAndRemoteTZ(String remoteTZ) {
        int diff = 0;
        if (Properties.timezone == null)
            return diff;
        TimeZone localZone = TimeZone.getTimeZone(Properties.timezone);
        TimeZone remoteZone = TimeZone.getTimeZone(remoteTZ);
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeZone(localZone);
        int hrDefault = cal.get(Calendar.HOUR_OF_DAY);
        cal.setTimeZone(remoteZone);
        int hrSession = cal.get(Calendar.HOUR_OF_DAY);
        // Positive means the session zone is ahead of remoteTZ. Half-hour parts are dropped as
        // above, and an unrecognised remoteTZ is treated as GMT.
        diff = (localZone.getOffset(cal.getTimeInMillis()) - remoteZone.getOffset(cal.getTimeInMillis())) / 3600000;
        return diff;
    }




    /**
     * getProperty - This returns property value fetch from property file corresponding to passed key
     * 
     * @param - propertyFile: property file, key: property key
     * 
     * @return String: Property value
     */
    public static String getProperty(final String propertyFile, final String key) {
        // Only the first line that starts exactly with key= counts. Nothing is trimmed, so " TZ="
        // or "TZ =" do not match, and the value keeps any quotes and trailing spaces. A missing
        // file or a read error gives null.
        String value = null;
        File propFile = new File(propertyFile);
        TFACLogger.logger.debug("Reading " + propertyFile + " for " + key);
        if (!propFile.exists()) {
            return value;
        }
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new FileReader(propFile.getAbsolutePath()));
            String line;
            while ((line = rd.readLine()) != null) {
                if (line.startsWith(key + "=")) {
                    value = line.substring(key.length() + 1);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != rd) {
                    rd.close();
                }
            } catch (IOException e) {
                TFACLogger.logger.error("TimeZoneUtil : Exception while closing resources: " + e.getMessage());
            }
        }
        TFACLogger.logger.debug(key + " value - " + value);
        return value;
    }


    /**
     * getOlsonTimeZone - This is the function call to convert TZ in OLSON format to standard format
     * 
     * @param - String: OLSON format string
     * 
     * @return String: Standard format TZ value
     */
    public static String getOlsonTimeZone(final String OlsonTZ) {
        String timezone = null;
        String timeZonesPropFile = null;

        // The groups are greedy, so group 1 is everything before the second-to-last comma. "A,B,C"
        // gives key A, and "A,B,C,D" gives key A,B.
        String patternString = "(.*),(.*),(.*)";
        Pattern pat = null;

        try {
            pat = Pattern.compile(patternString);
            Matcher m = pat.matcher(OlsonTZ);
            String key = null;
            if (m.find()) {
                key = m.group(1);
                timeZonesPropFile = Properties.internalDir + File.separator + "timezones_mapping";
                // Without the mapping file no lookup happens, and the input is returned unchanged.
                if ((new File(timeZonesPropFile)).exists()) {
                    timezone = getProperty(timeZonesPropFile, key);
                }
            }
        } catch (Exception e) {
            TFACLogger.logger.debug("Exception while getting OLSON timezone for " + OlsonTZ);
        }

        if (null == timezone) {
            // Return same value if timezone value not found in mapping file.
            timezone = OlsonTZ;
        }
        return timezone;
    }
}
