/*
 * Holds the descriptive settings of one external tool and turns a comma-separated frequency string
 * into a schedule of intervals, each with its own next-due time. setFrequencyList builds the
 * schedule, updateFrequencyList moves forward the entries whose time has come, and
 * getFrequencyList exposes the entries. updateFrequencyList needs setFrequencyList to have run
 * first, because the list starts as null. Due times are compared to the second through the shared
 * yyyyMMddHHmmss formatter.
 */
package oracle.rat.tfa.type;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import oracle.rat.tfa.util.TFACLogger;

public class TFAExt {

    private String extToolName;
    private String extToolVersion;
    private String extToolBuildID;
    private String extToolPlatform;
    private String extToolDescription;
    private String runAs;
    private boolean isDaemon;
    private boolean isClusterwide;
    private boolean needInventory;
    private String type;
    private String runScope = null;
    private String envType = null;
    private String frequency = null;
    private ArrayList<TFAExtFrequencyMap> list = null;
    /**
     * Second-precision pattern used by convertDateToString, so two dates within the same second
     * format to the same string.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

    public void setExtToolName(String extToolName) {
        this.extToolName = extToolName;
    }

    public String getExtToolName() {
        return this.extToolName;
    }

    public void setExtToolVersion(String extToolVersion) {
        this.extToolVersion = extToolVersion;
    }

    public String getExtToolVersion() {
        return this.extToolVersion;
    }

    public void setExtToolBuildID(String extToolBuildID) {
        this.extToolBuildID = extToolBuildID;
    }

    public String getExtToolBuildID() {
        return this.extToolBuildID;
    }

    public void setExtToolPlatform(String extToolPlatform) {
        this.extToolPlatform = extToolPlatform;
    }

    public String getExtToolPlatform() {
        return this.extToolPlatform;
    }

    public void setExtToolDescription(String extToolDescription) {
        this.extToolDescription = extToolDescription;
    }

    public String getExtToolDescription() {
        return this.extToolDescription;
    }

    public void setRunAs(String runAs) {
        this.runAs = runAs;
    }

    public String getRunAs() {
        return this.runAs;
    }

    public void setIsDaemon(boolean isDaemon) {
        this.isDaemon = isDaemon;
    }

    public boolean getIsDaemon() {
        return this.isDaemon;
    }

    public void setIsClusterwide(boolean isClusterwide) {
        this.isClusterwide = isClusterwide;
    }

    public boolean getIsClusterwide() {
        return this.isClusterwide;
    }

    public void setNeedInventory(boolean needInventory) {
        this.needInventory = needInventory;
    }

    public boolean getNeedInventory() {
        return this.needInventory;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setRunScope(String runScope) {
        this.runScope = runScope;
    }

    public String getRunScope() {
        return this.runScope;
    }

    public void setEnvType(String envType) {
        this.envType = envType;
    }

    public String getEnvType() {
        return this.envType;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getFrequency() {
        return this.frequency;
    }

    /**
     * Parses entries such as "15m", "2h" or "1d" into minutes, sorts them largest first and
     * creates one TFAExtFrequencyMap per entry, due one interval from now. Example: "30m,2h" gives
     * 30 and 120, stored as 120 then 30. An empty string leaves an empty list rather than null,
     * and a null argument throws at split.
     */
    public void setFrequencyList(String frequency) {
        this.list = new ArrayList<TFAExtFrequencyMap>();
        String values[] = frequency.split(",");
        long freq_interval = 0;
        if (!frequency.equals("")) {
            ArrayList<Long> freqList = new ArrayList<Long>();
            for (int i = 0; i < values.length; i++) {
                // Suffixes are tested with contains, in the order m, h, d; a non-numeric prefix
                // makes Long.parseLong throw NumberFormatException, which reaches the caller.
                if (values[i].contains("m")) {
                    String minutes[] = values[i].split("m");
                    freq_interval = Long.parseLong(minutes[0]);
                }
                else if (values[i].contains("h")) {
                    String hours[] = values[i].split("h");
                    // Hours become minutes: "2h" gives 2 * 60 = 120.
                    freq_interval = (Long.parseLong(hours[0])) * 60;
                }
                else if (values[i].contains("d")) {
                    String day[] = values[i].split("d");
                    // Days become minutes: "1d" gives 1 * 60 * 24 = 1440.
                    freq_interval = (Long.parseLong(day[0])) * 60 * 24;
                }
                freqList.add(freq_interval);
            }
            // Ascending sort followed by reverse leaves the longest interval first.
            Collections.sort(freqList);
            Collections.reverse(freqList);
            for (int i = 0; i < freqList.size(); i++) {
                TFAExtFrequencyMap t = new TFAExtFrequencyMap();
                t.setFrequencyInterval(freqList.get(i));
                // The timestamp is set to now and then pushed forward by the interval, so each
                // entry first falls due one interval after creation.
                t.setTimestamp();
                t.updateTimestamp(freqList.get(i));
                list.add(t);
            }
        }
    }

    public ArrayList<TFAExtFrequencyMap> getFrequencyList() {
        return this.list;
    }

    /**
     * For each entry that is due at date, moves its timestamp forward by one interval counted from
     * the old timestamp, not from date, so a late call advances it by a single step. Example:
     * interval 30, timestamp 10:00:00, date 10:00:00 gives 10:30:00. Throws NullPointerException
     * if setFrequencyList has not been called.
     */
    public void updateFrequencyList(Date date) {
        for (int i = 0; i < this.list.size(); i++) {
            long frequency = list.get(i).getFrequencyInterval();
            Date timestamp = list.get(i).getTimestamp();
            // The string comparison counts a date in the same second as the timestamp as due, even
            // when Date.after is false because of milliseconds.
            if (date.after(timestamp) || ((convertDateToString(date)).equals(convertDateToString(timestamp)))) {
                list.get(i).updateTimestamp(frequency);
            }
            // timestamp still refers to the Date read before the update, so the log shows the
            // previous due time.
            TFACLogger.logger.info("updateFrequencyList: Frequency: " + frequency + " -> Frequency Timestamp: " + convertDateToString(timestamp));
        }
    }

    /**
     * Goes through a Calendar in the default time zone and formats with the shared yyyyMMddHHmmss
     * pattern.
     */
    public String convertDateToString(Date date) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        return df.format(cal1.getTime());
    }
}
