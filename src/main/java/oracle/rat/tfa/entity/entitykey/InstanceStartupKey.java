/*
 * Composite key, persisted by Berkeley DB's persistence layer, that names one startup record by
 * file name and startup time; equals and hashCode rely on just these two fields, so they stay
 * consistent.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;
import java.util.Objects;

/**
 * Primary key of an InstanceStartup: alert log file and startup time.
 */
@Persistent
public class InstanceStartupKey
{
    private String fileName;
    private Date startupTime;

    /**
     * The persistence layer creates keys with this constructor before filling the fields from a
     * stored record.
     */
    private InstanceStartupKey() { }

    public InstanceStartupKey(String fileName, Date startupTime)
    {
        this.fileName = fileName;
        this.startupTime = startupTime;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Date getstartupTime()
    {
        return startupTime;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof InstanceStartupKey))
            return false;
        InstanceStartupKey k = (InstanceStartupKey) obj;
        return Objects.equals(fileName, k.fileName) && Objects.equals(startupTime, k.startupTime);
    }

    @Override
    public int hashCode()
    {
        // Objects.hash accepts null fields, so a key with a missing file name or time still
        // hashes.
        return Objects.hash(fileName, startupTime);
    }
}
