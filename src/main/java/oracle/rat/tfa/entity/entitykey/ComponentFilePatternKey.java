/*
 * Composite primary key pairing a component with a directory. equals and hashCode use both fields,
 * so each pair maps to one ComponentFilePattern record.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.Persistent;

import java.util.Objects;

/**
 * Primary key of a ComponentFilePattern: component and directory.
 */
@Persistent
public class ComponentFilePatternKey
{
    private String component;
    private String directory;

    /**
     * Used by the persistence layer when it rebuilds keys from storage.
     */
    private ComponentFilePatternKey() { }

    public ComponentFilePatternKey(String component, String directory)
    {
        this.component = component;
        this.directory = directory;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof ComponentFilePatternKey))
            return false;
        ComponentFilePatternKey k = (ComponentFilePatternKey) obj;
        // Null fields compare equal to null, so a key with a null directory matches only another
        // key with a null directory.
        return Objects.equals(component, k.component) && Objects.equals(directory, k.directory);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(component, directory);
    }
}
