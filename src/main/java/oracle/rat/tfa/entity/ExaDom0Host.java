/*
 * Persists a single host name as its own primary key. store() writes the object through an
 * ExaDom0HostDA index, replacing any record with the same name.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.ExaDom0HostDA;

/**
 * The Exadata dom0 host this node is registered with.
 */
@Entity
public class ExaDom0Host
{
    @PrimaryKey
    private String exaDom0Host;

    /**
     * The persistence layer needs a no-argument constructor to create instances when reading
     * records back.
     */
    private ExaDom0Host() { }

    public ExaDom0Host(String exaDom0Host)
    {
        this.exaDom0Host = exaDom0Host;
    }

    public String getExaDom0Host()
    {
        return exaDom0Host;
    }

    public void store()
    {
        ExaDom0HostDA da = new ExaDom0HostDA();
        da.pIdx.put(this);
    }
}
