/*
 * Composite key, persisted through Berkeley DB's persistence layer, that identifies a schedule by
 * type, category id and command id; all three fields feed equals and hashCode, and setters let
 * each be changed after construction.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.Persistent;

import java.util.Objects;

/**
 * Primary key of a TFADbUtlSchedule: schedule type, category (profile) id
 * and command (metric) id.
 */
@Persistent
public class TFADbUtlScheduleKey
{
    private String type;
    private String categoryId;
    private String commandId;

    /**
     * The persistence layer builds keys with this constructor and then fills the three fields from
     * storage.
     */
    private TFADbUtlScheduleKey() { }

    public TFADbUtlScheduleKey(String type, String categoryId, String commandId)
    {
        this.type = type;
        this.categoryId = categoryId;
        this.commandId = commandId;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Changing any field changes the hash code, so set a key's fields before it goes into a hashed
     * collection or store, not while it sits there.
     */
    public void setType(String type)
    {
        this.type = type;
    }

    public String getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId(String categoryId)
    {
        this.categoryId = categoryId;
    }

    public String getCommandId()
    {
        return commandId;
    }

    public void setCommandId(String commandId)
    {
        this.commandId = commandId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof TFADbUtlScheduleKey))
            return false;
        TFADbUtlScheduleKey k = (TFADbUtlScheduleKey) obj;
        return Objects.equals(type, k.type) && Objects.equals(categoryId, k.categoryId)
            && Objects.equals(commandId, k.commandId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, categoryId, commandId);
    }
}
