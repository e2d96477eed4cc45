/*
 * Same shape as TFACollectionUploadInfo, keyed by collection ID, but keeps the
 * CollectionUploadFile entries in a Set, so entries equal under that class's equality are held
 * once. Being a separate entity class, it is stored in its own primary index. The set is handed
 * over by reference in both directions.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Set;

@Entity
public class TFACollectionUploadInfoNew
{
    @PrimaryKey
    private String collectionID;
    private Set<CollectionUploadFile> collections;
    
    public TFACollectionUploadInfoNew(){}
    
    public TFACollectionUploadInfoNew(String collectionID,
                                   Set<CollectionUploadFile> collections)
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
    
    public void setCollections(Set<CollectionUploadFile> collections)
    {
        this.collections = collections;
    }
    
    public Set<CollectionUploadFile> getCollections()
    {
        return collections;
    }

}
