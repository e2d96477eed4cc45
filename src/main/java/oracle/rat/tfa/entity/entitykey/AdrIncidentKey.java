/*
 * Composite primary key for AdrIncident records: a trace file name plus the incident time.
 * Equality and hashing cover both fields, so one trace file can hold many incidents that differ
 * only in time.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;
import java.util.Objects;

/**
 * Primary key of an AdrIncident: trace file and incident time.
 */
@Persistent
public class AdrIncidentKey
{
    private String traceFileName;
    private Date incidentTime;

    /**
     * The persistence layer needs a no-argument constructor to create keys when reading records
     * back.
     */
    private AdrIncidentKey() { }

    public AdrIncidentKey(String traceFileName, Date incidentTime)
    {
        this.traceFileName = traceFileName;
        this.incidentTime = incidentTime;
    }

    public String getTraceFileName()
    {
        return traceFileName;
    }

    public Date getIncidentTime()
    {
        return incidentTime;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof AdrIncidentKey))
            return false;
        AdrIncidentKey k = (AdrIncidentKey) obj;
        // Both fields are compared null-safely, and the time is compared to the millisecond
        // through Date.equals.
        return Objects.equals(traceFileName, k.traceFileName) && Objects.equals(incidentTime, k.incidentTime);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields as equals, keeping equal keys in the same hash bucket.
        return Objects.hash(traceFileName, incidentTime);
    }
}
