/*
 * Persistent record keyed by a collection ID that holds the list of CollectionUploadFile entries
 * for that collection. The no-argument constructor lets the persistence layer rebuild it, and the
 * constructor, setter and getter pass the list by reference, so callers share the same list
 * object.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.List;

@Entity
public class TFACollectionUploadInfo
{
    @PrimaryKey
    private String collectionID;
    private List<CollectionUploadFile> collections;
    
    public TFACollectionUploadInfo(){}

    public TFACollectionUploadInfo(String collectionID, List<CollectionUploadFile> collections)
    {
        this.collectionID = collectionID;
        this.collections = collections;
    }
    
    public void setCollectionID(String collectionID)
    {
        this.collectionID = collectionID;
    }
    
    public String getCollectionID()
    {
        return collectionID;
    }
    
    public void setCollections(List<CollectionUploadFile> collections)
    {
        this.collections = collections;
    }
    
    public List<CollectionUploadFile> getCollections()
    {
        return collections;
    }

}
