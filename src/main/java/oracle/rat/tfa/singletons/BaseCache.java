/*
 * Base for the index caches, holding an indexer and a writer. The default reader and searcher
 * accessors return null and the write and search bracketing methods always return true, so
 * subclasses override them to do real work.
 */
package oracle.rat.tfa.singletons;

import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;

public abstract class BaseCache {

	private TFAIndexer cacheIndexer;
	private IndexWriter indexWriter;
	private IndexReader indexReader;
	private TFAIndexSearcher cacheSearcher;
	/**
	 * Static and shared by every subclass, except that BaseIMCache declares its own setupStatus,
	 * which hides this one.
	 */
	public static String setupStatus = "";
	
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
	
	public IndexReader getIndexReader() {
		return null;
	}
	
	public IndexSearcher getCacheSearcher(IndexReader reader) {
		return null;
	}
	
	public synchronized boolean beginWrite() { return true; }
	public synchronized boolean endWrite() { return true; }
	public synchronized boolean endCacheSearcher() { return true; }
}
