/*
 * Composite primary key for Generic events: event type id, event time, file name and a sequence
 * number. The sequence number separates events that share the first three fields, and all four
 * fields drive equals and hashCode.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;
import java.util.Objects;

/**
 * Primary key of a Generic event: event type, event time, file and the
 * sequence number of the event.
 */
@Persistent
public class GenericKey
{
    private String  eventTypeId;
    private Date    eventTime;
    private String  fileName;
    /**
     * Being an Integer, the count may be null; Objects.equals and Objects.hash accept that.
     */
    private Integer eventCount;

    private GenericKey() { }

    public GenericKey(String eventTypeId, Date eventTime, String fileName, Integer eventCount)
    {
        this.eventTypeId = eventTypeId;
        this.eventTime = eventTime;
        this.fileName = fileName;
        this.eventCount = eventCount;
    }

    public String getEventTypeId()
    {
        return eventTypeId;
    }

    public Date getEventTime()
    {
        return eventTime;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Integer getEventCount()
    {
        return eventCount;
    }

    /**
     * Changing the count changes equality and the hash. A key already placed in a hash-based
     * collection would then no longer be found under its new value, so this should be set before
     * the key is used, for example when stepping to the next free count for the same type, time
     * and file.
     */
    public void setEventCount(Integer eventCount)
    {
        this.eventCount = eventCount;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof GenericKey))
            return false;
        GenericKey k = (GenericKey) obj;
        // For example, two keys alike except for counts 1 and 2 are unequal and address separate
        // records.
        return Objects.equals(eventTypeId, k.eventTypeId) && Objects.equals(eventTime, k.eventTime)
            && Objects.equals(fileName, k.fileName) && Objects.equals(eventCount, k.eventCount);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(eventTypeId, eventTime, fileName, eventCount);
    }
}
