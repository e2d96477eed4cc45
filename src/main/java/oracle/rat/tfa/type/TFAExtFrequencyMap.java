/*
 * Pairs an interval in minutes with the next time it falls due. updateTimestamp moves that time
 * forward by the interval and truncates it to whole seconds through a format-and-parse round trip.
 */
package oracle.rat.tfa.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import oracle.rat.tfa.util.TFACLogger;

public class TFAExtFrequencyMap {
    private long frequencyInterval;
    private Date timestamp;
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

    public void setFrequencyInterval(long interval) {
        this.frequencyInterval = interval;
    }

    public long getFrequencyInterval() {
        return this.frequencyInterval;
    }

    public void setTimestamp(Date date) {
        this.timestamp = date;
    }
    public void setTimestamp() {
        this.timestamp = new Date();
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    /**
     * Adds interval minutes, cast to int, to the current timestamp. The round trip through
     * yyyyMMddHHmmss drops milliseconds, so 10:00:00.750 plus 5 becomes 10:05:00.000. On any
     * exception, including a null timestamp, the timestamp is left unchanged.
     */
    public void updateTimestamp(long interval) {
        Date date = this.timestamp;
        try {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date);
            cal1.add(Calendar.MINUTE, (int) interval);
            String dateStr = df.format(cal1.getTime());
            this.timestamp = df.parse(dateStr);
        } catch (ParseException pe) {
            TFACLogger.logger.error("ParseException: Failed to parse tfaext.xml");
            pe.printStackTrace();
        } catch (Exception e) {
            TFACLogger.logger.error("Exception: Failed to parse tfaext.xml");
            e.printStackTrace();
        }
    }
}
