package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * A blacked out event of a BlackoutTarget: the period, the reason and
 * whether diagnostic collection still runs for it.
 */
@Persistent
public class BlackoutEvent
{
    private String  event;
    private Date    startDate;
    private Date    endDate;
    private String  reason;
    private boolean docollection;

    private BlackoutEvent() { }

    public BlackoutEvent(String event, Date startDate, Date endDate, String reason, boolean docollection)
    {
        this.event = event;
        this.startDate = startDate;
        this.endDate = endDate;
        this.reason = reason;
        this.docollection = docollection;
    }

    public String getEvent()
    {
        return event;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public String getReason()
    {
        return reason;
    }

    public boolean doCollection()
    {
        return docollection;
    }

    /**
     * @return true once the end date of the blackout has passed
     */
    public boolean isExpired()
    {
        return new Date().after(endDate);
    }
}
