/*
 * Persistent target within a blackout target type, holding a string-keyed map of events and stored
 * embedded in its owning entity. Equality and hashing use the target string alone.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Map;

@Persistent
public class BlackoutTarget
{
    private String target;

    private Map<String, BlackoutEvent> events;

    public BlackoutTarget()
    { }

    public BlackoutTarget(String target, Map<String, BlackoutEvent> events)
    {
        this.target = target;
        this.events = events;
    }
    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getTarget()
    {
        return this.target;
    }

    public void setEvents(Map<String, BlackoutEvent> events)
    {
        this.events = events;
    }

    public Map<String, BlackoutEvent> getEvents()
    {
        return this.events;
    }
    
    /**
     * Two targets with the same target string are equal even when their event maps differ; a null
     * target string makes equals and hashCode throw NullPointerException.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        
        if ( obj instanceof BlackoutTarget)
        {
            BlackoutTarget blackoutTarget = (BlackoutTarget) obj;
            return getTarget().equals(blackoutTarget.getTarget());
        }
        else
            return false;
    }
    
    @Override
    public int hashCode()
    {
        return getTarget().hashCode();
    }
}
