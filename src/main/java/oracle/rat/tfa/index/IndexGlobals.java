package oracle.rat.tfa.index;

import java.util.HashMap;

/**
 * Shared state of the Lucene index code: the indexers and searchers in use and the index schema.
 */
public class IndexGlobals {

	public static volatile TFAIndexer dataIndexer;
	public static volatile TFAIndexer metadataIndexer;
	public static volatile TFAIndexer complianceIndexer;
	/** In-memory index of the search strings, and its searcher. */
	public static volatile TFAIndexer ssIndexer;
	public static volatile TFAIndexSearcher ssSearcher;
	/** Data type -> schema, read from resources/indexSchema.xml on first use. */
	public static volatile HashMap<String, IndexSchema> indexSchema;
}
