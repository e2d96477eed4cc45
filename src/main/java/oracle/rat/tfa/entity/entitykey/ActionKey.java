/*
 * Composite primary key for Action records, made of name, requesting host, requesting client and
 * request time. Equality and hashing use all four fields, so every field must match for two keys
 * to be equal.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;
import java.util.Objects;

/**
 * Primary key of an Action: name, requesting host and client, and the time
 * the request was made (set when the key is created).
 */
@Persistent
public class ActionKey
{
    private String actionName;
    private String actionRequestHost;
    private String actionRequestClient;
    private Date   actionRequestTime;

    /**
     * Lets the persistence layer instantiate keys when reading stored Actions.
     */
    private ActionKey() { }

    public ActionKey(String actionName, String actionRequestHost, String actionRequestClient)
    {
        this.actionName = actionName;
        this.actionRequestHost = actionRequestHost;
        this.actionRequestClient = actionRequestClient;
        // The time is taken at construction, so two keys built with identical strings a
        // millisecond apart are unequal. A freshly built key therefore will not match an already
        // stored Action unless its time happens to coincide.
        this.actionRequestTime = new Date();
    }

    public String getActionName()
    {
        return actionName;
    }

    public String getActionRequestHost()
    {
        return actionRequestHost;
    }

    public String getActionRequestClient()
    {
        return actionRequestClient;
    }

    public Date getActionRequestTime()
    {
        return actionRequestTime;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof ActionKey))
            return false;
        ActionKey k = (ActionKey) obj;
        // Objects.equals treats two null fields as equal, so keys with null host or client still
        // compare safely.
        return Objects.equals(actionName, k.actionName) && Objects.equals(actionRequestHost, k.actionRequestHost)
            && Objects.equals(actionRequestClient, k.actionRequestClient)
            && Objects.equals(actionRequestTime, k.actionRequestTime);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four fields that equals compares, so equal keys always produce equal
        // hash codes.
        return Objects.hash(actionName, actionRequestHost, actionRequestClient, actionRequestTime);
    }
}
