/*
 * Static entry points that index row maps into, or delete them from, the shared IMCache singleton
 * through TFADbUtlHelper. Each call builds a new CaseInsensitiveWhitespaceAnalyzer and hands it to
 * the helper. Null input is filtered here before the helper is reached.
 */
package oracle.rat.tfa;

import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.TFACLogger;

public abstract class LuceneCache {
    
	
    public static void addRecords(List<HashMap<String,String>> entityMapList, List<String> uniqueKeySet, 
    boolean isTimeStampRequired) {
        IMCache im = IMCache.getInstance();
        // A null list is skipped without any indexing or logging.
        if (entityMapList != null) {
            TFADbUtlHelper.indexUniqueData(entityMapList, uniqueKeySet, isTimeStampRequired, im, 
            new CaseInsensitiveWhitespaceAnalyzer());
        }
    }
    
    
    public static void deleteRecord(HashMap<String,String> row) {
        IMCache im = IMCache.getInstance();
        // An empty map is skipped as well as null. Delete failures are only logged and never reach
        // the caller.
        if(row != null && row.size() >0) {
            try {
                TFADbUtlHelper.deleteDocument(row, im, new CaseInsensitiveWhitespaceAnalyzer());
            }
            catch (Exception e) {
                TFACLogger.handlerlogger.error("Exception in LuceneCache during the execution of deleteRecord(), message: " +e.getMessage());
            }
        }
        
    }
    
    public static boolean indexUniqueFields(HashMap<String,String> row, 
    List<String> uniqueFields, boolean isTimeStampRequired) {
        IMCache im = IMCache.getInstance();
        // The result stays false when row is null; otherwise it is whatever the helper reports.
        boolean done = false;
        if (row != null) {
           done = TFADbUtlHelper.indexUniqueFields(row, uniqueFields,
           isTimeStampRequired, im, new CaseInsensitiveWhitespaceAnalyzer());
        }
        return done;
    }

}
