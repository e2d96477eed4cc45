/*
 * Disk-based cache. The constructor picks an index directory under Properties.outputDir from the
 * concrete subclass and builds an indexer and a writer there. getIndexReader opens a fresh reader
 * on that same directory at each call.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.nio.file.Paths;

import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.Properties;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public abstract class BaseFSCache extends BaseCache{

	public BaseFSCache() {
		String prefix="";
		// For example, a ProfileFSCache uses "<outputDir>/profileindex". Any subclass not listed
		// gets an empty prefix and uses "<outputDir>/index".
		if(this instanceof ProfileFSCache) { prefix = "profile"; }
		else if(this instanceof RuntimeFSCache) { prefix = "runtime"; }
		else if(this instanceof FSCache || this instanceof IMCache) { prefix = "cache"; }
		String indexDir = Properties.outputDir + File.separator + prefix + "index";
		this.setCacheIndexer(new TFAIndexer(Properties.getTFAHome(),indexDir));
		// The writer comes from the indexer just created, so both point at the same directory.
		this.setIndexWriter(this.getCacheIndexer().getWriter());
	}

	public IndexReader getIndexReader() {
		DirectoryReader indexReader = null;
		String prefix = "";
		if(this instanceof ProfileFSCache) { prefix = "profile"; }
		else if(this instanceof RuntimeFSCache) { prefix = "runtime"; }
		else if(this instanceof FSCache || this instanceof IMCache) { prefix = "cache"; }
		String indexDir = Properties.outputDir + File.separator + prefix + "index";
		try { 
			// Any failure is swallowed and null is returned, so callers must check the result.
			// Each successful call opens a new reader that the caller must close.
			indexReader = DirectoryReader.open(FSDirectory.open(Paths.get(indexDir)));
		}
		catch(Exception e) {}
		return indexReader;
	}

	public IndexSearcher getCacheSearcher(IndexReader ir) {
		return new IndexSearcher(ir);
	}
	
	/**
	 * The filesystem cache does no bracketing; all three methods return true at once.
	 */
	public synchronized boolean beginWrite() { return true; }
	public synchronized boolean endWrite() { return true; }
	public synchronized boolean endCacheSearcher() { return true; }

}
