/*
 * Composite key, persisted by Berkeley DB's persistence layer, that names one shutdown record by
 * its file name and shutdown time; equals and hashCode use just these two fields.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;
import java.util.Objects;

/**
 * Primary key of an InstanceShutdown: alert log file and shutdown time.
 */
@Persistent
public class InstanceShutdownKey
{
    private String fileName;
    private Date shutdownTime;

    /**
     * The persistence layer creates keys through this no-argument constructor when reading stored
     * records.
     */
    private InstanceShutdownKey() { }

    public InstanceShutdownKey(String fileName, Date shutdownTime)
    {
        this.fileName = fileName;
        this.shutdownTime = shutdownTime;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Date getShutdownTime()
    {
        return shutdownTime;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof InstanceShutdownKey))
            return false;
        InstanceShutdownKey k = (InstanceShutdownKey) obj;
        // Date equality compares milliseconds, so separate Date objects for one instant still
        // match, and two null fields also match.
        return Objects.equals(fileName, k.fileName) && Objects.equals(shutdownTime, k.shutdownTime);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(fileName, shutdownTime);
    }
}
