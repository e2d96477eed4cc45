/*
 * Persistent target-type level of the blackout tree, pairing a target-type string with a
 * string-keyed map of BlackoutTarget objects; it is stored embedded inside BlackoutEntity.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Map;

@Persistent
public class BlackoutTargetType
{
    private String targetType;

    /**
     * Map values are the next level down; the map keys are not checked against each target's own
     * name.
     */
    private Map<String, BlackoutTarget> targets;

    public BlackoutTargetType()
    { }

    public BlackoutTargetType(String targetType, Map<String, BlackoutTarget> targets)
    {
        this.targetType = targetType;
        this.targets = targets;
    }

    public void setTargetType(String targetType)
    {
        this.targetType = targetType;
    }

    public String getTargetType()
    {
        return this.targetType;
    }

    public void setTargets(Map<String, BlackoutTarget> targets)
    {
        this.targets = targets;
    }

    public Map<String, BlackoutTarget> getTargets()
    {
        return this.targets;
    }
}
