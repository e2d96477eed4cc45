/*
 * Coordinates searching and writing on a shared in-memory index through one monitor-guarded state
 * in writeStatus. getCacheSearcher moves it from ready to query and opens a searcher;
 * endCacheSearcher moves it back and closes that searcher's reader. beginWrite and endWrite move
 * it from ready to begin and back. Each method tries three times, waiting up to 100 ms between
 * tries, then returns false or null.
 */
package oracle.rat.tfa.singletons;

import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

public abstract class BaseIMCache extends BaseCache{

	/**
	 * Only these three values are ever set, so a search and a write never hold the state at once.
	 */
	private String writeStatus = "ready"; // ready, query, begin
	private IndexWriter indexWriter;
	private IndexReader indexReader;
	private TFAIndexSearcher cacheSearcher;
	private TFAIndexer cacheIndexer;
	public static String setupStatus = "";
	
	public synchronized boolean endCacheSearcher() {
		int i=0;
		try {
			for(i=0; i<3; i++) {
				if(writeStatus.equalsIgnoreCase("query")) {
					writeStatus = "ready";
					notifyAll();
					// If close throws, the method returns false even though the state is already
					// ready.
					indexReader.close();
					return true;
				} else {
					wait(100);
				}
			}
			return false;
		} catch(Exception e) { return false; }
	}

	public synchronized TFAIndexSearcher getCacheSearcher() {
		int i=0;
		try {
			for(i=0; i<3; i++) {
				if(writeStatus.equalsIgnoreCase("ready")) {
					writeStatus = "query";
					notifyAll();
					// The state stays query even when null is returned here.
					if(getCacheIndexer().getIMIndex() != null) {
						cacheSearcher = new TFAIndexSearcher(getCacheIndexer().getIMIndex());
						cacheSearcher.setMaxRows(1000);
						indexReader = cacheSearcher.getReader();
						return cacheSearcher;
					} else {
						return null;
					}
				} else {
					wait(100);
				}
			}
			return null;
		} catch(Exception e) { return null; }
	}

	public synchronized boolean beginWrite() { 
		int i=0;
		try {
			for(i=0; i<3; i++) {
				if(writeStatus.equalsIgnoreCase("ready")) {
					writeStatus = "begin";
					notifyAll();
					return true;
				} else {
					wait(100);
				}
			}
			return false;
		} catch(Exception e) { return false; }
		}
	
	public synchronized boolean endWrite() { 
		int i=0;
		try {
			for(i=0; i<3; i++) {
				if(writeStatus.equalsIgnoreCase("begin")) {
					writeStatus = "ready";
					notifyAll();
					return true;
				} else {
					wait(100);
				}
			}
			return false;
		} catch(Exception e) { return false; }
		}

	public void setCacheIndexer(TFAIndexer indexer) {
		this.cacheIndexer = indexer;
	}
	
	public TFAIndexer getCacheIndexer() {
		return cacheIndexer;
	}
	
	public void setIndexWriter(IndexWriter writer) {
		this.indexWriter = writer;
	}
	
	public IndexWriter getIndexWriter() {
		return indexWriter;
	}

}
