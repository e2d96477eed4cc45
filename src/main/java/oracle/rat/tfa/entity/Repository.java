package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * The TFA repository: its directory and maximum size in megabytes.
 * Version 0 also held currentSizeMegabytes, currentSizeBytes and isOpen
 * (removed by the mutations in DbGet).
 */
@Entity(version = 1)
public class Repository
{
    @PrimaryKey
    private String directory;
    private long   maxSizeMegabytes;

    private Repository() { }

    public Repository(String directory, long maxSizeMegabytes)
    {
        this.directory = directory;
        this.maxSizeMegabytes = maxSizeMegabytes;
    }

    public String getDirectory()
    {
        return directory;
    }

    public void setDirectory(String directory)
    {
        this.directory = directory;
    }

    public long getMaxSizeMegabytes()
    {
        return maxSizeMegabytes;
    }

    public void setMaxSizeMegabytes(long maxSizeMegabytes)
    {
        this.maxSizeMegabytes = maxSizeMegabytes;
    }
}
