/*
 * Holds the blackout settings for one node, with the node string as primary key. Its target-type
 * map, together with BlackoutTargetType, BlackoutTarget and their own maps, forms a node to target
 * type to target to event tree saved as a single entity.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Map;

@Entity(version = 1)
public class BlackoutEntity
{
    @PrimaryKey
    private String node;

    /**
     * Nested persistent objects are stored inside this entity's record, so replacing any part of
     * the tree means storing the whole entity again.
     */
    private Map<String, BlackoutTargetType> targetTypes;

    public BlackoutEntity()
    { }

    public BlackoutEntity(String node, Map<String, BlackoutTargetType> targetTypes)
    {
        this.node = node;
        this.targetTypes = targetTypes;
    }

    public void setNode(String node)
    {
        this.node = node;
    }

    public String getNode()
    {
        return this.node;
    }

    public void setTargetTypes(Map<String, BlackoutTargetType> targetTypes)
    {
        this.targetTypes = targetTypes;
    }

    public Map<String, BlackoutTargetType> getTargetTypes()
    {
        return this.targetTypes;
    }
}
