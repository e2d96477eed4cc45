package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Flood control state of one event (key "component:event[:arg]").
 * count events have been let through since startDate, the last one at
 * lastDate; skipCount events were held back since, the last at lastSkipDate.
 * FloodControlManager lets an event through while count stays within the
 * limit, holds it back during the limit time from startDate and the pause
 * time from lastDate, and resets the event after that.
 */
@Entity
public class FCEventEntity
{
    @PrimaryKey
    private String  event;
    @SecondaryKey(relate = Relationship.MANY_TO_ONE)
    private String  component;
    private Date    startDate;
    private Date    lastDate;
    private int     count;
    private int     skipCount;
    private Date    lastSkipDate;
    /* Limits of this event when override is set, else the configured fc.* values apply */
    private boolean override;
    private int     limit;
    private int     limitTimeMin;
    private int     pauseTimeMin;

    private FCEventEntity() { }

    public FCEventEntity(String event, String component, Date eventDate)
    {
        this.event = event;
        this.component = component;
        resetEvent(eventDate);
    }

    public String getEvent()
    {
        return event;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getLastDate()
    {
        return lastDate;
    }

    public int getCount()
    {
        return count;
    }

    /** Counts an event let through. */
    public void processEvent(Date eventDate)
    {
        if (startDate == null)
        {
            startDate = eventDate;
        }
        count++;
        lastDate = eventDate;
    }

    /** Counts an event held back by flood control. */
    public void skipEvent(Date eventDate)
    {
        skipCount++;
        lastSkipDate = eventDate;
    }

    /** Starts counting afresh with this event as the first one let through. */
    public void resetEvent(Date eventDate)
    {
        count = 1;
        startDate = eventDate;
        lastDate = eventDate;
        skipCount = 0;
        lastSkipDate = null;
    }

    /** Forgets the events seen so far; the next one is let through. */
    public void clearEvent()
    {
        count = 0;
        startDate = null;
        lastDate = null;
        skipCount = 0;
        lastSkipDate = null;
    }

    public boolean isOverride()
    {
        return override;
    }

    public int getLimit()
    {
        return limit;
    }

    public int getLimitTimeMin()
    {
        return limitTimeMin;
    }

    public int getPauseTimeMin()
    {
        return pauseTimeMin;
    }

    public void setLimit(int limit)
    {
        startOverride();
        this.limit = limit;
    }

    public void setLimitTimeMin(int limitTimeMin)
    {
        startOverride();
        this.limitTimeMin = limitTimeMin;
    }

    public void setPauseTimeMin(int pauseTimeMin)
    {
        startOverride();
        this.pauseTimeMin = pauseTimeMin;
    }

    /* The limits not set for this event keep the configured values. */
    private void startOverride()
    {
        if (!override)
        {
            limit = Global.getFCLimit();
            limitTimeMin = Global.getFCLimitTime();
            pauseTimeMin = Global.getFCPauseTime();
            override = true;
        }
    }

    @Override
    public String toString()
    {
        String s = "Event : " + event + ", Component : " + component + ", Count : " + count
                   + ", Start Date : " + startDate + ", Last Date : " + lastDate
                   + ", Skipped : " + skipCount + ", Last Skipped Date : " + lastSkipDate;
        if (override)
        {
            s += ", Limit : " + limit + ", Limit Time : " + limitTimeMin + " Min, Pause Time : " + pauseTimeMin + " Min";
        }
        return s;
    }
}
