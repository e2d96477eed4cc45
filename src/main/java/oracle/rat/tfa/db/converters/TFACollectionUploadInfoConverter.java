/*
 * Rewrites old upload-info records during store evolution, swapping the list under collections for
 * a hash set of its files; the store calls initialize, then convert per record.
 */
package oracle.rat.tfa.db.converters;

import com.sleepycat.persist.evolve.Conversion;
import com.sleepycat.persist.model.EntityModel;
import com.sleepycat.persist.raw.RawObject;
import com.sleepycat.persist.raw.RawType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rat.tfa.entity.CollectionUploadFile;

public class TFACollectionUploadInfoConverter implements Conversion {

	private transient RawType newSetType;

	public void initialize(EntityModel model) {
        newSetType = model.getRawType(Set.class.getName());
	}

	@SuppressWarnings("unchecked")
	public Object convert(Object v) {
        RawObject oldupinfo = (RawObject) v;
        
        Map<String, Object> oldvalues = oldupinfo.getValues();
        // Removing first lets the set take the same field name; equal files in the list become one
        // set element.
        List<CollectionUploadFile> oldfiles =
        	(List) oldvalues.remove("collections");
	Set<CollectionUploadFile> newcollections =
	    new HashSet<CollectionUploadFile>();
        try {
            for (CollectionUploadFile oldfile : oldfiles) {
                newcollections.add(oldfile);
            }
	} catch (Exception e) {
	    // a missing or unreadable old list keeps whatever was copied so far
	}
        oldvalues.put("collections", newcollections);
        // Old type and superclass part are kept, so only collections changes.
        return new RawObject(oldupinfo.getType(), oldvalues, oldupinfo.getSuper());
    }

    /**
     * Every instance equals every other, whatever its fields hold.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TFACollectionUploadInfoConverter;
    }
}
