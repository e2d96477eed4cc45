/*
 * Composite primary key for EventMapEntity made of timestamp, search string, file name and the
 * matched line. All four fields take part in equals and hashCode, so the same line found at
 * another time or by another search string gets a separate record.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;
import java.util.Objects;

/**
 * Primary key of an EventMapEntity: event time, file, search string and the
 * matched line.
 */
@Persistent
public class EventMapKey
{
    private Date   timestamp;
    private String searchString;
    private String fileName;
    private String str;

    private EventMapKey() { }

    /**
     * The parameter order is timestamp, fileName, searchString, str, which differs from the field
     * order. Passing fileName and searchString swapped would still compile but create a different
     * key.
     */
    public EventMapKey(Date timestamp, String fileName, String searchString, String str)
    {
        this.timestamp = timestamp;
        this.searchString = searchString;
        this.fileName = fileName;
        this.str = str;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public String getSearchString()
    {
        return searchString;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getStr()
    {
        return str;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof EventMapKey))
            return false;
        EventMapKey k = (EventMapKey) obj;
        // Equality requires all four fields to match, with nulls equal only to nulls.
        return Objects.equals(timestamp, k.timestamp) && Objects.equals(searchString, k.searchString)
            && Objects.equals(fileName, k.fileName) && Objects.equals(str, k.str);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four fields as equals, keeping the hashCode contract.
        return Objects.hash(timestamp, searchString, fileName, str);
    }
}
