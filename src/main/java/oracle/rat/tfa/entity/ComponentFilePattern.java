/*
 * Persists a list of file patterns under a composite key of component and directory. The
 * constructor builds the key, and store() writes the whole object through a ComponentFilePatternDA
 * index.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.List;

import oracle.rat.tfa.db.DataAccessor.ComponentFilePatternDA;
import oracle.rat.tfa.entity.entitykey.ComponentFilePatternKey;

/**
 * The inventory file patterns of a component in a directory.
 */
@Entity
public class ComponentFilePattern
{
    @PrimaryKey
    private ComponentFilePatternKey key;
    private List<String>            filePatterns;

    private ComponentFilePattern() { }

    public ComponentFilePattern(String component, String directory, List<String> filePatterns)
    {
        // The key is derived here, so a second object built with the same component and directory
        // addresses the same record.
        this.key = new ComponentFilePatternKey(component, directory);
        this.filePatterns = filePatterns;
    }

    public List<String> getFilePatterns()
    {
        return filePatterns;
    }

    public void store()
    {
        // Each call constructs a fresh accessor, which asks the DbManager store for the index
        // again. Any DatabaseException from that propagates to the caller.
        ComponentFilePatternDA da = new ComponentFilePatternDA();
        // put inserts, or replaces any record with an equal key, so storing twice for one
        // component and directory leaves one record.
        da.pIdx.put(this);
    }
}
