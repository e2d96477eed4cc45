package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/**
 * The entity class for the IPS Collection and the corresponding 
 * methods to store and modify IPSCollections
 */

@Entity(version=1)
public class TFAIps 
{
    //The PK of IPS Collection
    @PrimaryKey
    private String collectionId;
    //The timestamp corresponding to the collection
    private Date timestamp;
    //The cmd args for this collection
    private String cmdArgs;
    
    /**
     * collectionId is the primary key, so a collection stored under an existing id replaces the
     * old one.
     */
    public TFAIps (String cid, Date ts,String cargs)
    {
        this.collectionId = cid;
        this.timestamp = ts;
        this.cmdArgs = cargs;
    }
    
    /**
     * Needed by the persistence layer to rebuild stored instances.
     */
    public TFAIps ()
    {
    }
    
    public String getCollectionId()
    {
    	return collectionId;
    }
    
    public Date getTimestamp()
    {
    	return timestamp;
    }
    
    public String getCmdArgs()
    {
    	return cmdArgs;
    }
}
