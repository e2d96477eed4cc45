/*
 * Turns JSON records into Lucene documents and hands each one, with its JSON, to a per-folder
 * queue that a TFAIndexerThread drains; it also owns the shared data, metadata and compliance
 * indexers held in IndexGlobals. An instance writes either to a RAMDirectory or to a file index at
 * indexLoc, with a taxonomy index beside it at indexLoc plus "_t". The static set*Instance methods
 * create the shared indexers, and when Global.fixIndexCorruption is set they restore the index and
 * replay its redo-log backup first. indexRecord walks parser events, builds dotted field names
 * from a stack of enclosing keys, and picks Lucene field kinds from schema flags cached per data
 * type. It then stamps itimestamp and timestamp and queues the document. indexElement and
 * indexFileData parse command-style arguments, route each record to the compliance or data index,
 * and commit.
 */
package oracle.rat.tfa.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParser.Event;
import javax.json.stream.JsonParsingException;

import oracle.rat.tfa.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFAPluginNotification;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.handlers.DBRecoveryArea;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Pair;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SqlTickerUtilities;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.RAMDirectory;

/*
 * This class is used to write the records of TFA.
 * This class creates the IndexWriter for the specified directory and add records to the index.
 * It accepts records as a String in JSON format.
 */
public class TFAIndexer {
	/**
	 * Selects how a closed or missing writer is rebuilt in getWriter and setWriter(boolean). Both
	 * in-memory kinds reopen on the existing RAMDirectory; FILEINDEX reopens from indexLoc.
	 */
	enum IndexType {
		IMINDEX, IMINDEXSS, FILEINDEX
	}

	/**
	 * Backing store for the two in-memory modes. It stays null in FILEINDEX mode and is set to
	 * null when opening its writer fails.
	 */
	private RAMDirectory IMIndex = null;
	private IndexType indexType = null;


	/**
	 * Path of the file index. Its last path element names the queue and indexer thread in
	 * indexRecord, and names the index restored by TFAIndexManager. The in-memory constructors
	 * leave it null.
	 */
	private String indexLoc = null;
	private String tfa_home = null;
	/**
	 * Defaults to indexLoc plus "_t", so an index at ".../index" keeps its facet taxonomy in
	 * ".../index_t".
	 */
	private String taxonomyIndexLoc = null;
	private IndexWriter writer = null;
	private FacetsConfig facetConfig = null;
	private DirectoryTaxonomyWriter taxonomyWriter = null;
	/**
	 * Only file indexes keep this true, because setIMIndexWriter clears it. When it is false,
	 * indexRecord queues the document without passing it through FacetsConfig.build.
	 */
	public boolean createFacets = true;

	/**
	 * Cache of getFlags results keyed by data_type and then by dotted field name. The schema is
	 * consulted once per pair for the life of this instance, and indexRecord and indexMDRecord
	 * share it.
	 */
	private HashMap<String, HashMap<String,String>> flagHash = new HashMap<String,HashMap<String,String>>();


	/**
	 * Default Constructor
	 * Creates in memory index
	 * 
	 */
	public TFAIndexer() {
		// This constructor does not load indexSchema. Unless another constructor has already
		// filled IndexGlobals.indexSchema, getFlags returns "Z" for every field, and every string
		// goes down the plain StringField path.
		this.IMIndex = new RAMDirectory();
		this.indexType = IndexType.IMINDEX;
		this.setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
	}

	/**
	 * In Memory single signal index
	 * 
	 * @param tfa_home TFA home location
	 * 
	 */
	public TFAIndexer(String tfa_home) {
		this.tfa_home = tfa_home;
		this.indexType = IndexType.IMINDEXSS;
		this.IMIndex = new RAMDirectory();
		this.setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());

		if ( null == IndexGlobals.indexSchema) {
			IndexGlobals.indexSchema = new HashMap<>();
			IndexSchemaXMLReader.processXML(tfa_home+File.separator+"resources"+File.separator+"indexSchema.xml", IndexGlobals.indexSchema);
		}
	}

	/**
	 * Constructor
	 * Opens IndexWriter for the specified lucene index
	 * 
	 * @param tfa_home TFA home location
	 * @param indexLoc Index directory location
	 */
	public TFAIndexer(String tfa_home, String indexLoc) {
		this.indexLoc = indexLoc;
		this.tfa_home = tfa_home;
		this.indexType = IndexType.FILEINDEX;
		// Same derivation as the field default, e.g. indexLoc ".../index" gives ".../index_t".
		this.taxonomyIndexLoc = indexLoc+"_t";

		if ( null == IndexGlobals.indexSchema) {
			IndexGlobals.indexSchema = new HashMap<>();
			IndexSchemaXMLReader.processXML(tfa_home+File.separator+"resources"+File.separator+"indexSchema.xml", IndexGlobals.indexSchema);
		}

		// setIndexWriter and setTaxonomyIndexWriter log failures instead of throwing. The
		// constructor can therefore return with a null writer or taxonomy writer, and getWriter
		// retries only the main writer.
		this.setIndexWriter();
		this.setTaxonomyIndexWriter();
	}

	/**
	 * Method to open IndexWriter for the compliance index
	 * 
	 * @param tfaHome TFA home location
	 * @param indexLoc Location of compliance index
	 */
	public static void setComplianceInstance(String tfaHome, String indexLoc) {
		try {
			// Double-checked creation: the unlocked test skips the lock once the indexer exists,
			// and the test inside the lock keeps two racing callers from building two writers. On
			// the recovery path the index named by the last path element is restored, then
			// reopened. The matching redo log is replayed, e.g. ".../complianceindex" replays
			// outputDir/backup/complianceindexRedo.log.bkp, and only then is the flag cleared.
			if (IndexGlobals.complianceIndexer == null) {
				synchronized (TFAIndexer.class) {
					if (IndexGlobals.complianceIndexer == null) {
						if (Global.fixIndexCorruption) {
							String indexName = Paths.get(indexLoc).getFileName().toString();
							TFAIndexManager.restoreIndex(indexName);
							IndexGlobals.complianceIndexer = new TFAIndexer(tfaHome, indexLoc);
							String backupPath = Properties.outputDir
									+ File.separator + "backup" + File.separator + indexName + "Redo.log.bkp";
							IndexGlobals.complianceIndexer.indexJSONFile(backupPath);
							Global.fixIndexCorruption = false;
						} else {
							IndexGlobals.complianceIndexer = new TFAIndexer(tfaHome, indexLoc);
						}
					}
				}
			}
		} catch ( CorruptIndexException e ) {
			// Any failure leaves the shared field null and raises fixIndexCorruption, so the next
			// call takes the restore-and-replay path. The flag is shared with setInstance and
			// setMDInstance, so whichever setter runs next restores its own index.
			Global.fixIndexCorruption = true;
			IndexGlobals.complianceIndexer = null;
			TFACLogger.indexlogger.error("CorruptIndexException: Failed to set instance for Compliance Events "+e.getMessage());
		} catch ( Exception e ) {
			Global.fixIndexCorruption = true;
			IndexGlobals.complianceIndexer = null;
			TFACLogger.indexlogger.error("Exception: Failed to set instance for Compliance Events "+e.getMessage());
		}
	}

	/**
	 * Method to open IndexWriter for the data index
	 * 
	 * @param tfaHome TFA home location
	 * @param indexLoc Location of data index
	 */
	synchronized public static void setInstance(String tfaHome, String indexLoc) {
		// Being static synchronized, this locks TFAIndexer.class, the same monitor the other two
		// setters lock, so the three never build indexers at once. The flow matches
		// setComplianceInstance: restore, reopen, replay outputDir/backup/<name>Redo.log.bkp,
		// clear the flag.
		try {
			if (IndexGlobals.dataIndexer == null) {
				if ( Global.fixIndexCorruption ) {
					String indexName = Paths.get(indexLoc).getFileName().toString();
					TFAIndexManager.restoreIndex(indexName);
					IndexGlobals.dataIndexer = new TFAIndexer(tfaHome, indexLoc);
					String backupPath = Properties.outputDir
							+ File.separator + "backup" + File.separator + indexName + "Redo.log.bkp";
					IndexGlobals.dataIndexer.indexJSONFile(backupPath);
					Global.fixIndexCorruption = false;
				} else {
					IndexGlobals.dataIndexer = new TFAIndexer(tfaHome, indexLoc);
				}
			}
		} catch (CorruptIndexException e) {
			// The constructor cannot throw this checked exception, so it reaches here from the
			// redo-log replay in indexJSONFile. Nulling the field forces a fresh attempt on the
			// next call.
			Global.fixIndexCorruption = true;
			IndexGlobals.dataIndexer = null;
			TFACLogger.indexlogger.error("CorruptIndexException: Failed to set instance for metadata index directory");
			e.printStackTrace();
		} catch (Exception e) {
			Global.fixIndexCorruption = true;
			IndexGlobals.dataIndexer = null;
			TFACLogger.indexlogger.error("Exception: Failed to set instance for metadata index directory");
			e.printStackTrace();
		}
	}

	/**
	 * Method to open IndexWriter for the metadata index
	 * 
	 * @param tfaHome TFA home location
	 * @param indexLoc Location of metadata index
	 */
	public static void setMDInstance(String tfaHome, String indexLoc) {
		try {
			// Same double-checked creation and recovery as setComplianceInstance, applied to
			// IndexGlobals.metadataIndexer.
			if (IndexGlobals.metadataIndexer == null) {
				synchronized (TFAIndexer.class) {
					if (IndexGlobals.metadataIndexer == null) {
						if (Global.fixIndexCorruption) {
							String indexName = Paths.get(indexLoc).getFileName().toString();
							TFAIndexManager.restoreIndex(indexName);
							IndexGlobals.metadataIndexer = new TFAIndexer(tfaHome, indexLoc);
							String backupPath =
									Properties.outputDir 
									+ File.separator + "backup" + File.separator + indexName + "Redo.log.bkp";
							IndexGlobals.metadataIndexer.indexJSONFile(backupPath);
							Global.fixIndexCorruption = false;
						} else {
							IndexGlobals.metadataIndexer = new TFAIndexer(tfaHome, indexLoc);
						}
					}
				}
			}
		} catch ( CorruptIndexException e ) {
			Global.fixIndexCorruption = true;
			IndexGlobals.metadataIndexer = null;
			TFACLogger.indexlogger.error("CorruptIndexException: Failed to set instance for index directory");
			e.printStackTrace();
		} catch ( Exception e ) {
			Global.fixIndexCorruption = true;
			IndexGlobals.metadataIndexer = null;
			TFACLogger.indexlogger.error("Exception: Failed to set instance for index directory");
			e.printStackTrace();
		}
	}

	/**
	 * Set Index location
	 * 
	 * @param indexLoc Index location
	 */
	public void setIndexLoc(String indexLoc) {
		// Only the stored path changes. An open writer stays on its old directory until
		// setIndexWriter runs again, while indexRecord's queue key and error messages follow the
		// new value at once.
		this.indexLoc = indexLoc;
	}

	/**
	 * Get Index location
	 * 
	 * @return Index location
	 */
	public String getIndexLoc() {
		return indexLoc;
	}

	/**
	 * Set taxonomy Index location
	 * 
	 * @param taxonomyIndexLoc Taxonomy Index location
	 */
	public void setTaxonomyIndexLoc(String taxonomyIndexLoc) {
		// Stores the path only; setTaxonomyIndexWriter must run again for the taxonomy writer to
		// use it.
		this.taxonomyIndexLoc = taxonomyIndexLoc;
	}

	/**
	 * Get Taxonomy Index Location
	 * 
	 * @return Taxonomy Index location
	 */
	public String getTaxonomyIndexLoc() {
		return this.taxonomyIndexLoc;
	}

	/**
	 * Set IndexWriter
	 * 
	 * @param writer IndexWriter
	 */
	public void setWriter(IndexWriter writer) {
		this.writer = writer;
	}

	/**
	 * Get IndexWriter
	 * 
	 * @return IndexWriter
	 */
	public IndexWriter getWriter() {
		// The writer is reopened lazily when it is null or was closed, for example by a rollback
		// in commit. Open failures are logged rather than thrown, so the result can still be null.
		// In FILEINDEX mode only the main writer is reopened, not the taxonomy writer.
		try {
			if (writer == null || !writer.isOpen()) {
				switch (indexType) {
				case IMINDEX:
					setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
					break;
				case IMINDEXSS:
					setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
					break;
				case FILEINDEX:
					setIndexWriter();
					break;
				}
			}
		} catch (NumberFormatException ne) {
			//Ignore this exception
		}
		return writer;
	}

	/**
	 * Set IndexWriter for InMemory index
	 * 
	 * @param analyzer Type of analyzer for IndexWriter
	 */
	public void setIMIndexWriter(Analyzer analyzer) {
		// CREATE_OR_APPEND keeps documents already in the RAMDirectory when the writer is rebuilt
		// after a close.
		IndexWriterConfig indexConfig = new IndexWriterConfig(analyzer);

		try {
			indexConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			this.writer = new IndexWriter(IMIndex, indexConfig);
			// In-memory indexes have no taxonomy writer or FacetsConfig, so facet building is
			// switched off for them.
			this.createFacets = false;
		} catch (Exception e) {
			// On failure the previous writer reference is left in place and the RAMDirectory is
			// dropped.
			this.IMIndex = null;
			TFACLogger.indexlogger.error("Exception while openning IM Index writer");
			e.printStackTrace();
		}
	}

	/**
	 * Get InMemory Index
	 * 
	 * @return InMemory Index
	 */
	public RAMDirectory getIMIndex() {
		return IMIndex;
	}

	/**
	 * Method to set IndexWriter for File Index
	 */
	public void setIndexWriter() {
		FSDirectory index = null;
		CaseInsensitiveWhitespaceAnalyzer analyzer = null;
		IndexWriterConfig indexConfig = null;

		try {
			index = FSDirectory.open(Paths.get(indexLoc));
			analyzer = new CaseInsensitiveWhitespaceAnalyzer();
			indexConfig = new IndexWriterConfig(analyzer);
			indexConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			// Buffers up to 16 MB of added documents in memory before flushing a segment, and
			// writes each segment as a compound file.
			indexConfig.setRAMBufferSizeMB(16.0);
			indexConfig.setUseCompoundFile(true);
			try {
				TFACLogger.indexlogger.debug("Deleting lock on index directory if exists");
				// Removes any write.lock in the directory before IndexWriter tries to take it.
				// NoSuchFileException only means no lock file existed; any other failure is logged
				// and the open is still attempted.
				index.deleteFile("write.lock");
			} catch (NoSuchFileException ne) {
				TFACLogger.indexlogger.debug("Index lock file does not exist");
			} catch (Exception e) {
				TFACLogger.indexlogger.error("Failed to delete lock file on index directory");
				e.printStackTrace();
			}

			writer = new IndexWriter(index, indexConfig);
		} catch (CorruptIndexException e) {
			// Only the data indexer (or no indexer yet) is marked for recovery here. A metadata or
			// compliance indexer that hits corruption leaves IndexGlobals.dataIndexer untouched.
			if (IndexGlobals.dataIndexer == null || IndexGlobals.dataIndexer == this) {
				Global.fixIndexCorruption = true;
				IndexGlobals.dataIndexer = null;
			}
			index = null;
			TFACLogger.indexlogger.error("CorruptIndexException: Unexpected file read error while reading index.");
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			TFACLogger.indexlogger.error("TFAIndexer setIndexWriter() stacktrace " + stacktrace);
		} catch (LockObtainFailedException e) {
			// When the lock is held, the writer field keeps whatever it held before.
			TFACLogger.indexlogger.error("TFAIndexer setIndexWriter() LockObtainFailedException, index already set.");
		} catch (Exception e) {
			index = null;
			TFACLogger.indexlogger.error("Exception while opening Index writer");
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			TFACLogger.indexlogger.error("TFAIndexer setIndexWriter() stacktrace " + stacktrace);
		}
	}

	/**
	 * Set IndexWriter on Taxonomy Index
	 */
	public void setTaxonomyIndexWriter() {
		FSDirectory index = null;

		try {
			// The taxonomy writer and a fresh FacetsConfig are created together. indexRecord needs
			// both to turn FacetFields into taxonomy ordinals.
			index = FSDirectory.open(Paths.get(this.taxonomyIndexLoc));
			this.taxonomyWriter = new DirectoryTaxonomyWriter(index);
			this.facetConfig = new FacetsConfig();
		} catch (Exception e) {
			index = null;
			TFACLogger.indexlogger.error("Exception while opening Taxonomy Index writer");
			e.printStackTrace();
		}
	}

	/**
	 * Make changes to the existing JSON stored in index
	 * 
	 * @param json Latest JSON Log Record
	 */
	public void indexChangedRecord(String json) throws CorruptIndexException {
		try {
			// An empty changedFields makes the three-argument form compare on "value" alone, and
			// notifyLevel "2" never notifies a plugin for an unchanged record.
			indexChangedRecord(json, "", "2");
		} catch (CorruptIndexException e) {
			TFACLogger.indexlogger.error("CorruptIndexException: " + indexLoc + " index data Corrupted.");
			throw new CorruptIndexException(indexLoc + " index data Corrupted.","1");
		}
	}

	/**
	 * Make changes to the existing JSON stored in index
	 * 
	 * @param json Latest JSON Log Record
	 * @param changedFields Fields used to look up the latest stored record
	 */
	public void indexChangedRecord(String json, String changedFields) throws CorruptIndexException {
		try {
			// Uses the default notify level "2", so an unchanged record within its timeout
			// notifies no plugin.
			indexChangedRecord(json, changedFields, "2");
		} catch (CorruptIndexException e) {
			TFACLogger.indexlogger.error("CorruptIndexException: " + indexLoc + " index data Corrupted.");
			throw new CorruptIndexException(indexLoc + " index data Corrupted.","1");
		}
	}

	/**
	 * Make changes to the existing JSON stored in index
	 * 
	 * @param json Latest JSON Log Record
	 * @param changedFields Fields used to look up the latest stored record
	 * @param notifyLevel Notification level, "1" notifies the plugin even before the event timeout
	 */
	public void indexChangedRecord(String json, String changedFields, String notifyLevel) throws CorruptIndexException {

		// Backslashes become forward slashes before parsing, and this converted text is also what
		// indexRecord receives at the end.
		String valueParsed = json.replace("\\", "/");

		// Wrapping the record as {"Result":[...]} lets parseJSONToHash return a list; only its
		// first entry, the record itself, is used.
		List<HashMap<String,String>> hashList = TFAIndexUtils.parseJSONToHash("{\"Result\":["+valueParsed+"]}");
		TFAIndexSearcher searcher = null;
		boolean flag = false;

		String prevRec = null;
		String value = null;

		// No lookup fields means the previous record is found by "value". The flag is passed to
		// parseHashToJSON along with the field list.
		if (changedFields.equals("")) {
			changedFields = "value";
			flag = true;
		}

		value = hashList.get(0).get("value");

		String indexFields = TFAIndexUtils.parseHashToJSON(hashList.get(0), changedFields, flag);

		try {
			searcher = new TFAIndexSearcher(tfa_home, indexLoc);
			// Looks up the newest stored record matching the lookup fields built above and parses
			// it the same way, so both sides compare as maps.
			prevRec = searcher.fetchLatestRecord(indexFields);
			List<HashMap<String, String>> hashList2 = TFAIndexUtils.parseJSONToHash(prevRec);
			TFACLogger.indexlogger.debug("indexChangedRecord: Comparing Values: "+hashList2.get(0).get("value")+" => "+value);

			// A record whose value equals the previous one, ignoring case, is normally skipped. It
			// is indexed again only once the previous record's timeout_interval has passed.
			if (!hashList2.get(0).isEmpty() && hashList2.get(0).get("value").equalsIgnoreCase(value)) {
				TFACLogger.indexlogger.debug("indexChangedRecord: Values are same.");

				// Check if timeout reached
				if ( hashList2.get(0).get("timeout_interval") != null && !hashList2.get(0).get("timeout_interval").equals("")) {
					String timeOut = hashList2.get(0).get("timeout_interval");
					long timeOutInMinutes = 0;

					if ( timeOut.contains("m") ) {
						String[] timeOutSplit = timeOut.split("m");
						timeOutInMinutes = Long.parseLong(timeOutSplit[0]);
					} else if ( timeOut.contains("h") ) {
						String[] timeOutSplit = timeOut.split("h");
						timeOutInMinutes = Long.parseLong(timeOutSplit[0])*60;
					} else if ( timeOut.contains("d") ) {
						String[] timeOutSplit = timeOut.split("d");
						timeOutInMinutes = Long.parseLong(timeOutSplit[0])*60*24;
					}

					// The stored timestamp is yyyyMMddHHmmssSSS digits read as UTC. Adding a "2h"
					// timeout gives a cutoff 120 minutes later, and while that cutoff is after now
					// the record is not re-indexed.
					String timeStr = String.valueOf(hashList2.get(0).get("timestamp"));
					DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date startDt = dateFormat.parse(timeStr);
					Calendar eventTimeOutCal = Calendar.getInstance();
					eventTimeOutCal.setTime(startDt);
					eventTimeOutCal.add(Calendar.MINUTE, (int) timeOutInMinutes);
					Date timeOutDt = dateFormat.parse(dateFormat.format(eventTimeOutCal.getTime()));
					Date now = new Date();

					if ( timeOutDt.after(now) ) {
						TFACLogger.indexlogger.debug("indexChangedRecord: Event timeout NOT reached!! Checking for notify level...");	
						// Code to check if plugin registered for notification
						if (notifyLevel.equalsIgnoreCase("1") && (hashList2.get(0).get("tags") != null && !hashList2.get(0).get("tags").equals("") && Global.notification_plugins.get(hashList2.get(0).get("tags")) != null)) {
							TFACLogger.indexlogger.debug("indexChangedRecord: STRICT (notifyLevel=1) notification selected. Notifying the plugin: "+hashList2.get(0).get("tags"));
							(new TFAPluginNotification(hashList2.get(0).get("tags"),prevRec)).start();
						}
						return;
					} else {
						TFACLogger.indexlogger.debug("indexChangedRecord: Event timeout reached!! Indexing the event JSON...");		
					}	
				} else {
					// Same value and no timeout configured: the record is never indexed again.
					return;
				}
			} else{
				TFACLogger.indexlogger.debug("indexChangedRecord: Indexing JSON: Different values or No value found");
			}

			// Reached when the value differs, no previous value exists, or the timeout has passed.
			indexRecord(valueParsed);

		} catch (CorruptIndexException e) {
			TFACLogger.indexlogger.error("CorruptIndexException: " + indexLoc + " index data Corrupted.");
			// Corruption is rethrown so indexElement can null the shared indexer and raise the
			// recovery flag. Parse and other failures are only logged and the record is dropped.
			throw new CorruptIndexException(indexLoc + " index data Corrupted.","1");
		} catch (ParseException e) {
			TFACLogger.indexlogger.error("indexChangedRecord: ParseException:Failed to add document to the index", Integer.valueOf(1));
			e.printStackTrace();
		} catch (IndexNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			TFACLogger.indexlogger.error("indexChangedRecord: Exception: Failed to add document to the index", Integer.valueOf(1));
			e.printStackTrace();
		}
	}

	/**
	 * Method to index the JSON record in metadata collections index
	 * 
	 * @param json JSON Record that needs to be indexed
	 */
	public void indexMDRecord(String json) {
		// A simpler form of indexRecord: it adds to the writer directly instead of queuing. It
		// stamps no itimestamp or timestamp, builds no facets and lowercases nothing. Booleans and
		// nulls are left out of the document.
		String valueParsed = json.replace("\\", "/");

		JsonParser indexParser = Json.createParser(new StringReader(valueParsed));
		String key = null;
		Event event = null;
		String flags = "Z";
		Store storeFlag = Store.YES;
		Document indexDoc = null;
		IndexableField storedField = null;
		String indexField = "";
		Stack<String> stack = new Stack<String>();
		int depth = 0;
		int skipCount = 0;
		String prefix = "";

		//Array check
		boolean inArray = false;
		String dataType = null;

		try {
			TFACLogger.indexlogger.debug("JSON MD Record for index - "+valueParsed);

			if ( null == valueParsed ) {
			
				return;
			}

			indexDoc = new Document();
			
			while (indexParser.hasNext()) {
				event = indexParser.next();

				switch (event) {
				// Objects inside an array push nothing, so their keys take the array's key as
				// prefix. For {"a":{"b":"x"}} the root pushes null, "a" is pushed, and "b" is
				// indexed as "a.b". For {"arr":[{"c":1}]}, "c" becomes "arr.c".
				case START_OBJECT:
					if(!inArray) {
						stack.push(key);
						depth++;
					}
					break;
				case END_OBJECT:
					if(!inArray) {
						stack.pop(); 
						depth--;
					}
					break;
				case START_ARRAY:
					stack.push(key);
					inArray = true;
					break;
				case END_ARRAY:
					stack.pop();
					inArray = false;
					break;
				case KEY_NAME:
					storeFlag = Store.YES;
					key = indexParser.getString();
					TFACLogger.indexlogger.debug("Field Name - "+key);

					// Skipping element 0 drops the null pushed for the root object, so top-level
					// keys keep their bare names. The regex removes a leading dot if the built
					// prefix starts with one.
					if ( depth > 0 ) {
						prefix = "";
						for ( int i=1; i<stack.toArray().length; i++) {
							prefix += stack.toArray()[i]+".";
						}
						indexField = prefix.replaceFirst("^\\.","")+key;
						TFACLogger.indexlogger.debug("Key Name - "+prefix+key);
					} else {
						indexField = key;
					}

					// Until a data_type value has been read, flags keep their last value, "Z" at
					// first, so fields before data_type are indexed as plain strings. Later fields
					// use the cached schema flags for that data type.
					if ( null != dataType ) {
						if ( flagHash.containsKey(dataType) ) {
							if (flagHash.get(dataType).containsKey(indexField)) {
								flags = flagHash.get(dataType).get(indexField);
							} else {
								flags = getFlags(dataType, indexField);
								flagHash.get(dataType).put(indexField,flags);
							}
						} else {
							flags = getFlags(dataType, indexField);	
							flagHash.put(dataType, new HashMap<String, String>());
							flagHash.get(dataType).put(indexField,flags);
						}

						TFACLogger.indexlogger.debug("Flags for field "+indexField+" - "+flags);
					}

					break;
				case VALUE_STRING:
					String value = indexParser.getString();

					// contains() matches any dotted name holding data_type, so a nested
					// "x.data_type" also switches the data type for the fields after it.
					if (indexField.contains("data_type")) {
						dataType = value;
					}

					// storeFlag is reset to YES at every key, so an indexed-only "I" flag affects
					// only the current value.
					if (flags.contains("I")) {
						storeFlag = Store.NO;
					}

					// Empty strings are indexed as the literal "NULL" so the field still exists
					// and can be searched.
					if ( value.isEmpty()) {
						value = "NULL";
					}

					TFACLogger.indexlogger.debug("STRING:Value of Field "+indexField+" - " +value);

					// "S" stores the value without indexing it. "T" tokenizes it with the
					// analyzer. Anything else indexes the whole value as one exact-match term.
					if ( flags.contains("S")) {
						storedField = new StoredField(indexField, value);
					} else if(flags.contains("T")) {
						storedField = new TextField(indexField, value, storeFlag);
					} else {
						storedField = new StringField(indexField, value, storeFlag);
					}
					indexDoc.add(storedField);
					break;
				case VALUE_NUMBER:
					// Numbers are read as long, so fractional parts are lost. Each number gets a
					// LongPoint for range queries and a StoredField so its value is returned in
					// results.
					Long valueInt = indexParser.getLong();
					TFACLogger.indexlogger.debug("NUMBER:Value of Field "+indexField+" - "+valueInt);
					LongPoint f = new LongPoint(indexField, valueInt);
					storedField = new StoredField(indexField, valueInt);
					indexDoc.add(f);
					indexDoc.add(storedField);
					break;
				case VALUE_FALSE:
					TFACLogger.indexlogger.debug("BOOLEANT:Value of Field "+indexField+" - FALSE");	
					break;
				case VALUE_TRUE:
					TFACLogger.indexlogger.debug("BOOLEANF:Value of Field "+indexField+" - TRUE");	
					break;
				case VALUE_NULL:
					TFACLogger.indexlogger.debug("NULL:Value of Field "+indexField+" - NULL");	
					break;
				default:
					TFACLogger.indexlogger.debug("Field value is not standard - "+indexField);	
				}
			}
			TFACLogger.indexlogger.debug("Document - "+indexDoc.toString());
			// indexMDRecord writes to the writer directly; it neither commits nor queues, so the
			// caller must call commit.
			writer.addDocument(indexDoc);
			indexDoc = null;
			
		} catch (Exception e) {
			TFACLogger.indexlogger.error("Failed to add document "+valueParsed+" to the index. Exception: "+ e.getMessage(), e);
		}
	}

	/**
	 * Method to index the JSON record
	 * 
	 * @param json JSON Record that needs to be indexed
	 */
	public void indexRecord(String json) throws CorruptIndexException {
		// In case user supplied json string has escaped double quotes, replace them globally with \' single quotes
		String newJson = json.contains("\\\"") ? json.replace("\\\"","\\'") : json;
		String valueParsed = newJson.replace("\\", "/");

		JsonParser indexParser = Json.createParser(new StringReader(valueParsed));
		String key = null;
		Event event = null;
		String flags = "Z";
		Store storeFlag = Store.YES;
		Document indexDoc = null;
		StoredField storedField = null;
		String indexField = "";
		Stack<String> stack = new Stack<String>();
		int depth = 0;
		int skipCount = 0;
		String prefix = "";

		//Array check
		boolean inArray = false;
		String dataType = null;
		String execTimestamp = null;
		// hasTimestamp is set by any key named "timestamp" at any depth, and jsonTimestamp only by
		// a numeric one. itimestamp and the injected timestamp are added only when the JSON has
		// none.
		boolean hasTimestamp = false;
		long jsonTimestamp = -1;
		String pluginName = null;
        String pluginTag = null;

		// Parses the final jsonTimestamp digits back into a Date for the plugin thread's start
		// date.
		DateFormat ctsdateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		try {
			TFACLogger.indexlogger.debug("JSON Record for index - "+valueParsed);

			if ( null == valueParsed ) {
				return;
			}
			
			indexDoc = new Document();



			while (indexParser.hasNext()) {
				event = indexParser.next();

				switch (event) {
				case START_OBJECT:
					if(!inArray) {
						stack.push(key);
						depth++;
					}
					break;
				case END_OBJECT:
					if(!inArray) {
						stack.pop(); 
						depth--;
					}
					break;
				case START_ARRAY:
					stack.push(key);
					inArray = true;
					break;
				case END_ARRAY:
					stack.pop();
					inArray = false;
					break;
				case KEY_NAME:
					storeFlag = Store.YES;
					key = indexParser.getString();
					TFACLogger.indexlogger.debug("Field Name - "+key);

					// The test is on the bare key, not the dotted name, so a nested "timestamp"
					// also stops the injection below.
					if ( key.equals("timestamp") ) {
						hasTimestamp = true;
					}

					if ( depth > 0 ) {
						prefix = "";
						for ( int i=1; i<stack.toArray().length; i++) {
							prefix += stack.toArray()[i]+".";
						}
						indexField = prefix.replaceFirst("^\\.","")+key;
						TFACLogger.indexlogger.debug("Key Name - "+prefix+key);
					} else {
						indexField = key;
					}

					// Same per-data-type flag caching as indexMDRecord. Fields read before
					// data_type reuse whatever flags the previous field left.
					if ( null != dataType ) {
						if ( flagHash.containsKey(dataType) ) {
							if (flagHash.get(dataType).containsKey(indexField)) {
								flags = flagHash.get(dataType).get(indexField);
							} else {
								flags = getFlags(dataType, indexField);
								flagHash.get(dataType).put(indexField,flags);
							}
						} else {
							flags = getFlags(dataType, indexField);	
							flagHash.put(dataType, new HashMap<String, String>());
							flagHash.get(dataType).put(indexField,flags);
						}

						TFACLogger.indexlogger.debug("Flags for field "+indexField+" - "+flags);
					}
					break;
				case VALUE_STRING:
					String value = indexParser.getString();
					storedField = null;

					if (indexField.contains("data_type")) {
						dataType = value;
					}

					// A tags value matching a registered notification plugin marks this record for
					// that plugin's notification thread, handled after parsing.
					if (indexField.equalsIgnoreCase("tags")) {
						TFACLogger.indexlogger.error("Index: Notification Plugin: "+value);
						if (Global.notification_plugins.get(value) != null) {
							pluginTag = value;
						}
					}

					if (flags.contains("I")) {
						storeFlag = Store.NO;
					}

					if ( value.isEmpty()) {
						value = "NULL";
					}

					TFACLogger.indexlogger.debug("STRING:Value of Field "+indexField+" - " +value);

					// The last exectimestamp or start_time value wins. It is used only when the
					// record has no timestamp key.
					if (  indexField.equalsIgnoreCase("exectimestamp") || indexField.equalsIgnoreCase("start_time") ) {
						execTimestamp = value;
					}

					if ( flags.contains("S")) {
						storedField = new StoredField(indexField, value);
					} else if(flags.contains("T")) {
						// The searchable copy is lowercased and not stored, so matching ignores
						// case. A separate StoredField keeps the original text unless the field is
						// flagged indexed-only ("I").
						indexDoc.add(new TextField(indexField, value.toLowerCase(), Store.NO));

						if (storeFlag!=Store.NO) {
							storedField = new StoredField(indexField, value);
						}	
					} else {
						indexDoc.add(new StringField(indexField, value.toLowerCase(), Store.NO));

						if (storeFlag!=Store.NO) {
							storedField = new StoredField(indexField, value);
						}
					}
					if (storedField != null) {
						indexDoc.add(storedField);
					}

					// "F" adds a FacetField with the original, un-lowercased value.
					// facetConfig.build later turns it into taxonomy entries.
					if ( flags.contains("F") ) {
						indexDoc.add(new FacetField(indexField, value));
					}

					break;
				case VALUE_NUMBER:
					Long valueInt = indexParser.getLong();
					TFACLogger.indexlogger.debug("NUMBER:Value of Field "+indexField+" - "+valueInt);
					
					// Only a top-level or nested field whose dotted name is exactly "timestamp"
					// feeds jsonTimestamp.
					if ( indexField.equalsIgnoreCase("timestamp") ) {
						jsonTimestamp = valueInt;
					}

					LongPoint f = new LongPoint(indexField, valueInt);
					storedField = new StoredField(indexField, valueInt);
					indexDoc.add(f);
					indexDoc.add(storedField);
					// Faceted numbers also get a NumericDocValuesField, giving per-document values
					// for sorting or aggregation.
					if ( flags.contains("F") ) {
						NumericDocValuesField doc = new NumericDocValuesField(indexField, valueInt);
						indexDoc.add(doc);
					}

					break;
				case VALUE_FALSE:
					TFACLogger.indexlogger.debug("BOOLEANT:Value of Field "+indexField+" - FALSE");	
					break;
				case VALUE_TRUE:
					TFACLogger.indexlogger.debug("BOOLEANF:Value of Field "+indexField+" - TRUE");	
					break;
				case VALUE_NULL:
					TFACLogger.indexlogger.debug("NULL:Value of Field "+indexField+" - NULL");	
					break;
				default:
					TFACLogger.indexlogger.debug("Field value is not standard - "+indexField);	
				}
			}

			// Current UTC time as digits, e.g. pattern yyyyMMddHHmmssSSS gives a 17-digit long.
			// Numeric order therefore matches time order, and range queries on LongPoint work on
			// these values.
			Long itimestamp = Long.parseLong((DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.of("UTC"))).format(Calendar.getInstance().getTime().toInstant()));
			LongPoint f = new LongPoint("itimestamp", itimestamp);
			storedField = new StoredField("itimestamp", itimestamp);
			indexDoc.add(f);
			indexDoc.add(storedField);

			// Without a timestamp key, the time comes from execTimestamp parsed as "yyyy-MM-dd
			// HH:mm:ss Z" and rewritten as UTC digits. Failing that, the record takes its own
			// itimestamp. A malformed execTimestamp throws ParseException and the record is
			// dropped.
			if ( !hasTimestamp ) {
				Long timeLong = null;

				if ( null != execTimestamp ) {
					timeLong = Long.parseLong((DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.of("UTC"))).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(execTimestamp).toInstant()));
					f = new LongPoint("timestamp", timeLong);
					storedField = new StoredField("timestamp", timeLong); 
				} else {
					timeLong = itimestamp;
					f = new LongPoint("timestamp", timeLong);
					storedField = new StoredField("timestamp", timeLong);
				}

				indexDoc.add(f);
				indexDoc.add(storedField);

				jsonTimestamp = timeLong;

				// Matches the final closing brace plus any trailing spaces or newlines. {"a":"b"}
				// becomes {"a":"b","timestamp":N}, so the queued JSON carries the same timestamp
				// as the document.
				String timestampInjection = "}(| +|\n+)$";
				valueParsed = valueParsed.replaceAll(timestampInjection, ",\"timestamp\":" + timeLong + "}");
			}

			// The first record for a plugin tag starts and registers its notification thread;
			// later records only reset that thread's poll date. pluginName is set only on the
			// first path, so the start date below is set only when a thread was just created.
			if (pluginTag != null && Global.notification_plugins_thread_hash.get(pluginTag) == null) {
				TFACLogger.indexlogger.info("Starting pluginNotificationThread", Integer.valueOf(2));
				pluginName = pluginTag; 
			    TFAPluginNotification pluginNotificationThread=new TFAPluginNotification(pluginTag);
			    Global.notification_plugins_thread_hash.put(pluginTag, pluginNotificationThread);
			    pluginNotificationThread.start();
			} else if (pluginTag != null) {
				TFACLogger.indexlogger.info("Modifying the running pluginNotificationThread", Integer.valueOf(2));
				Global.notification_plugins_thread_hash.get(pluginTag).resetPollDate();
			}
			if (jsonTimestamp > -1 && pluginName != null ) {
				Date ts = ctsdateFormat.parse(String.valueOf(jsonTimestamp));
				Global.notification_plugins_thread_hash.get(pluginName).setStartDate(ts);
			}
			TFACLogger.indexlogger.debug("DOCUMENT CONTENT: "+indexDoc.toString());

			// The queue key is the index folder's last path element, e.g. ".../complianceindex"
			// uses "complianceindex", so each index directory has its own queue and thread.
			String folder_type = Paths.get(indexLoc).getFileName().toString();

			// File indexes have the taxonomy writer turn FacetFields into facet ordinals before
			// queuing. In-memory documents are queued as built.
			if (!createFacets) {
				addToQueue(valueParsed, indexDoc, folder_type);
			} else {
				addToQueue(valueParsed, facetConfig.build(taxonomyWriter, indexDoc), folder_type);
			}

			//Forward events and cstate records to the telemetry events pool
			if (null != dataType) {
				// Events and cstate records also go to telemetry, in the timestamp-injected JSON
				// form.
				if (dataType.equals("event") || dataType.equals("cstate")) {
					TelemetryHandler.addEventToTelemetryEventsPool(valueParsed);
				}
			}

			indexDoc = null;

		} catch ( CorruptIndexException e ) {
			TFACLogger.indexlogger.error("CorruptIndexException: " + indexLoc + " index data Corrupted.");
			// Only corruption escapes; any other failure, including bad JSON, is logged with the
			// record and the record is dropped.
			throw new CorruptIndexException(indexLoc + " index data Corrupted.","1");
		} catch ( Exception e ) {
			TFACLogger.indexlogger.error("TFAIndexer indexRecord() Failed to add document to the index.");
			TFACLogger.indexlogger.error("Invalid JSON Record - "+valueParsed);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			TFACLogger.indexlogger.error("TFAIndexer indexRecord() stacktrace "+stacktrace);
		}
	}

	/**
	 * Method to index files.
	 *
	 * @param tfaHome TfaHome Location.
	 * @param metadata Arguments separated by _TFAARGSEP_
	 * @param pw Print Writer 
	 * @param fromHostName Host to index files from
	 * @param localHostname Local Host
	 * @param oss_user User added to the compliance results
	 */
	public static void indexFileData(String tfaHome, String metadata, PrintWriter pw, String fromHostName, String localHostname, String oss_user) {
		String[] indexArgs;
		// metadata is split on _TFAARGSEP_ and args[3] names the JSON array file. indexArgs keeps
		// four leading slots for -tfahome, home, -indexloc and the index path, and copies the
		// split arguments after them, shifted by four.
		String [] args = metadata.split("_TFAARGSEP_");
		String status="DONE";
		String output = "";
		JsonReader jsonReader = null;
		boolean cFlag=false;
		Date startDate = new Date(System.currentTimeMillis());
		String filename = args[3];
		indexArgs = new String[args.length+4];
		indexArgs[0]="-tfahome";
		indexArgs[1]=tfaHome;
		indexArgs[2]="-indexloc";
		TFACLogger.logger.info("indexFile: TFAHOME - "+indexArgs[1]);
		try (InputStream fis = new FileInputStream(filename)){
			jsonReader = Json.createReader(fis);
			JsonArray jsonArray = jsonReader.readArray();
			jsonReader.close();
			boolean deleteComplianceOld = false;

			for(JsonValue jsonVal: jsonArray) {
				JsonObject eventObj = (JsonObject)jsonVal;
				String eventStr = eventObj.toString();

				// A modelVersion key or a compliance_metadata data_type sends the element to
				// complianceindex; all others go to the data index.
				if ((eventObj.containsKey("modelVersion")) || (eventObj.containsKey("data_type") && eventObj.getString("data_type").contains("compliance_metadata"))) {
					indexArgs[3] = Properties.outputDir+File.separator+"complianceindex";
					
					// Old compliance records are cleared once per call, when the first
					// modelVersion object is met, before any new result is indexed.
					if ( !deleteComplianceOld && eventObj.containsKey("modelVersion") ) {
						TFAIndexManager.checkAndDeleteRecords(tfaHome, false, oss_user);
						deleteComplianceOld = true;
					}
					
					if (eventObj.containsKey("modelVersion")) {
						// Inserts data_type compliance_result and the user before the modelVersion
						// key. It also strips an exachk or orachk prefix that follows a quote, so
						// "exachkX" becomes "X".
						eventStr = eventStr.replaceAll("\"modelVersion", "\"data_type\":\"compliance_result\",\"user\":\""+oss_user+"\",\"modelVersion");
						eventStr = eventStr.replaceAll("\"exachk", "\"");
						eventStr = eventStr.replaceAll("\"orachk", "\"");
					}
				} else {
					indexArgs[3] = Properties.outputDir+File.separator+"index";
				}

				TFACLogger.logger.info("Json string to be indexed : " + eventStr + "at INDEXLOC : " + indexArgs[3]);
				
				// indexArgs is rebuilt for every element. For args ["a","b","-jsonfile","/f.json"]
				// the loop fills slots 4..7 with "a", "b", "-json" and the element's JSON; the i++
				// skips the file name. "-c" is replaced by "-l" and marks the call for forwarding.
				for(int i=0;i<args.length;i++) {

					if(args[i].equals("-c")) {
						cFlag=true;
						indexArgs[4+i] ="-l";
					}
					else if(args[i].equals("-jsonfile")) {
						indexArgs[4+i]="-json";
						indexArgs[5+i]=Utilities.unMaskSplChars(eventStr);
						i++;
					} else {
						indexArgs[4+i]=Utilities.unMaskSplChars(args[i]);
					}
				}
				indexElement(indexArgs);

			}

			// Only the node where the request started forwards the same metadata to remote nodes,
			// which keeps the remote nodes from forwarding it again.
			if ( cFlag==true && fromHostName.equals(localHostname)) {
				RemoteUtil.performActionsInRemoteNodes(metadata,pw,"indexFile","DONE","FAIL",true);
			}
		}
		catch (IOException fe) {
			TFACLogger.logger.error("File not found: "+filename);
			pw.println("File not found: "+filename);
			status="FAIL";
		}
		catch (JsonParsingException je) {
			TFACLogger.logger.error("Json Parsing Exception: "+filename);
			pw.println("Invalid JSON Format");
			status="FAIL";
		}
		catch (Exception e) {
			TFACLogger.logger.error("Exception while indexing : "+filename+", "+e.getMessage());
			status="FAIL";
			e.printStackTrace();
		}
		TFACLogger.logger.info("Time taken to index file : "+Utilities.elapsedTime(startDate.getTime()));
		// The caller's writer always ends with DONE or FAIL. Any failure on one element stops the
		// remaining elements.
		pw.println(status);
		return;
	}

	/**
	 * Method to add lucene document and associated JSON to queue or create a new thread if not initialized
	 * 
	 * @param json JSON Record For metadata.
	 * @param doc lucene document to be added
	 * @param folder_type Index folder name
	 */
	public static void addToQueue(String json, Document doc, String folder_type) {
		try {
			// The first record for a folder creates its queue and starts the TFAIndexerThread that
			// drains it, registering both in Global maps. LinkedBlockingQueue created without a
			// capacity is bounded only by Integer.MAX_VALUE, so put does not wait in practice.
			if ( !Global.indexDocumentsQueue.containsKey(folder_type) ) {

				LinkedBlockingQueue<LuceneDocument> queue = new LinkedBlockingQueue<LuceneDocument>();
				Global.indexDocumentsQueue.put(folder_type, queue);
				TFACLogger.indexlogger.info("TFAIndexer: addToQueue: Starting a new Indexer Thread for Folder Type: "+folder_type);
				TFAIndexerThread indexerThread = new TFAIndexerThread(folder_type);
				indexerThread.start();
				Global.queue_indexer_thread_hash.put(folder_type, indexerThread);
			}

			TFACLogger.indexlogger.debug("TFAIndexer: addToQueue: "+folder_type+": Adding JSON String: "+json+"to bloccking queue");
			LuceneDocument ldoc = new LuceneDocument(json,doc);
			Global.indexDocumentsQueue.get(folder_type).put(ldoc);

		} catch (InterruptedException e) {
			TFACLogger.indexlogger.error("InterruptedException: Failed to add lucene document to the global blockingqueue");
			e.printStackTrace();
		} catch (Exception e) {
			TFACLogger.indexlogger.error("Exception: Failed to add lucene document to the global blockingqueue");
			e.printStackTrace();
		}
	}

	/**
	 * Method to get flags for a field
	 * 
	 * @param dataType Data type of the JSON Record
	 * @param field Field for which flags are required
	 * 
	 * @return Flags for the field
	 */
	public String getFlags(String dataType, String field) {
		String flags = "Z";

		if ( null != IndexGlobals.indexSchema && IndexGlobals.indexSchema.containsKey(dataType) ) {
			HashMap<String, SchemaFields> fields = IndexGlobals.indexSchema.get(dataType).getFields();
			SchemaFields fInfo  = null;
			if ( fields.containsKey(field)) {
				fInfo = fields.get(field);
				if (fInfo.getFieldType().equals("TextField")) {
					flags = flags+"T";
				} else if (fInfo.getFieldType().equals("LongPoint")) {
					flags = flags+"L";
				}

				if ( fInfo.getIsIndexed() && !fInfo.getIsStored()) {
					flags = flags+"I";
				} else if ( !fInfo.getIsIndexed() && fInfo.getIsStored()) {
					flags = flags+"S";
				}

				if ( fInfo.getIsFaceted() ) {
					flags = flags+"F";
				}
			} else {
				fInfo = fields.get("*");
			}
		}

		return flags;
	}

	/**
	 * Method to get TaxonomyIndex Writer
	 * 
	 * @return Taxonomy Index Writer
	 */
	public DirectoryTaxonomyWriter getTaxonomyIndexWriter() {
		return taxonomyWriter;
	}

	/**
	 * Method to commit changes to the index, rolling back on failure
	 */
	public synchronized void commit() {
		try {
			if ( null != writer) {
				// Pending deletions are merged away before committing so the reclaimed space is
				// part of the committed index.
				if ( writer.hasDeletions() ) {
					writer.forceMergeDeletes();
				}
				try {
					// A closed writer is rebuilt but this commit is not retried. Changes made
					// through the old writer are not committed by this call.
					writer.commit();
				} catch ( AlreadyClosedException ae ) {
					setWriter(false);
				}				
			}

			if ( null != taxonomyWriter) {
				try {
					taxonomyWriter.commit();
				} catch ( AlreadyClosedException ae ) {
					setWriter(true);
				}				
			}
		} catch (Exception e) {
			TFACLogger.indexlogger.error("Failed to commit changes to index. Trying to rollback the latest changes");
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			TFACLogger.indexlogger.debug("TFAIndexer stacktrace " + stacktrace);
			try {
				// The rollback goes through Lucene's IndexWriter.rollback, which discards
				// uncommitted changes and closes the writer; getWriter reopens it on next use.
				if ( null != writer && writer.isOpen()) {
					writer.rollback();
				}
				if ( null != taxonomyWriter) {
					taxonomyWriter.rollback();
				}
			} catch (AlreadyClosedException ae) {
				TFACLogger.indexlogger.error("AlreadyClosedException: Index already closed, calling setWriter().");
				setWriter(true);
			} catch (IOException ie) {
				TFACLogger.indexlogger.error("IOException: Failed to rollback changes to index.");
				StringWriter sw2 = new StringWriter();
				ie.printStackTrace(new PrintWriter(sw2));
				String stacktrace2 = sw2.toString();
				TFACLogger.indexlogger.debug("TFAIndexer stacktrace " + stacktrace2);
			} catch (Exception e2) {
				TFACLogger.indexlogger.error("Exception: Failed to rollback changes to index.");
				StringWriter sw2 = new StringWriter();
				e2.printStackTrace(new PrintWriter(sw2));
				String stacktrace2 = sw2.toString();
				TFACLogger.indexlogger.debug("TFAIndexer stacktrace " + stacktrace2);
			}
		}
	}

	/**
	 * Method to set writer after it has been closed
	 * @param isTaxonomy
	 */
	public void setWriter(boolean isTaxonomy) {
		// The flag matters only for FILEINDEX; both in-memory kinds always rebuild the main
		// writer.
		switch (indexType) {
		case IMINDEX:
			setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
			break;
		case IMINDEXSS:
			setIMIndexWriter(new CaseInsensitiveWhitespaceAnalyzer());
			break;
		case FILEINDEX:
			if ( !isTaxonomy ) {
				setIndexWriter();
			} else {
				setTaxonomyIndexWriter();
			}
			break;
		}
	}

	/**
	 * Method to close the index writer
	 */
	public synchronized void closeIndexWriter() {
		try {
			// Both closes share one try, so if closing the main writer throws, the taxonomy writer
			// is left open.
			if ( null != writer) {
				writer.close();
			}
			if ( null != taxonomyWriter) {
				taxonomyWriter.close();
			}
		} catch (Exception e) {
			TFACLogger.indexlogger.error("TFAIndexer Failed to close index writer");
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			TFACLogger.indexlogger.error("TFAIndexer setIndexWriter() stacktrace " + stacktrace);
		}		
	}

	/**
	 * Method to index JSON records stored to file
	 * 
	 * @param filePath Path to file location
	 */
	public void indexJSONFile(String filePath) throws CorruptIndexException {
		File jsonFile = new File(filePath);
		// A missing file is only logged, so recovery from a missing redo log still continues with
		// an empty replay.
		if (jsonFile.exists()) {
			try {
				indexJSONFile(filePath, false, null);
			} catch (CorruptIndexException e) {
				TFACLogger.indexlogger.error("CorruptIndexException: " + indexLoc + " index data Corrupted");
				throw new CorruptIndexException(indexLoc + " index data Corrupted.","1");
			}
		} else {
			TFACLogger.indexlogger.error("TFAIndexer: indexJSONFile: File "+filePath+" does not exist.");
		}
	}

	/**
	 * Method to index JSON records stored to file
	 * 
	 * @param filePath Path to file location
	 * @param gatherKeys True/False
	 * @param additionFields Fields whose distinct combinations are required
	 */
	public void indexJSONFile(String filePath, boolean gatherKeys, List<String> additionFields) throws CorruptIndexException {
		String line = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(filePath));
			String jsonString = "";
			String jsonObject = null;
			List<HashMap<String,String>> jsonData = new ArrayList<HashMap<String,String>>();
			// The first non-empty line fixes the format for the whole file. If it is valid JSON,
			// every line is one record; otherwise all lines are joined and parsed at the end, e.g.
			// a pretty-printed array spread over many lines.
			int contentType = 0; //0-None 1-JSON 2-RAT raw

			try {
				while ((line=reader.readLine()) != null) {
					if(line.length()==0) {
						continue;
					}

					if(contentType==0) {
						if(JSONUtil.isJSONValid(line)) {
							contentType = 1;
						} else {
							contentType = 2;
						}
						TFACLogger.indexlogger.debug("File Content type - "+contentType);
					}

					if(contentType==1) { //Valid JSON
						// With gatherKeys, records are collected as field maps for indexUniqueData
						// instead of being indexed.
						if(gatherKeys) {
							jsonData.add(JSONUtil.getJSONFields(line));
						} else {
							indexRecord(line);
						}
					} else if(contentType==2) { //Raw RAT Format
						jsonString+=line;
					}
				}

				//Index the remaining records
				if(!jsonString.equals("")) {
					TFACLogger.indexlogger.error("json string not null");

					boolean indexedAsArray = false;

					JsonReader rdr = null;
					try {
						// The joined text is tried first as an array of objects; if that fails, it
						// is handled as one record.
						rdr = Json.createReader(new StringReader(jsonString));
						JsonArray jsonArray = rdr.readArray();
						rdr.close();

						for (int i = 0; i < jsonArray.size(); i++) {
							JsonObject obj = jsonArray.getJsonObject(i);
							if(gatherKeys) {
								jsonData.add(JSONUtil.getJSONFields(obj.toString()));
							} else {
								indexRecord(obj.toString());
							}
						}
						indexedAsArray = true;
					}catch(JsonException e) {
						TFACLogger.indexlogger.error("Exception while parsing array of jsonObjects "+e.toString());
						indexedAsArray = false;
					}

					if(!indexedAsArray) { //Was not parsed as an array
						if(gatherKeys) {
							jsonData.add(JSONUtil.getJSONFields(jsonString));
						} else {
							indexRecord(jsonString);
						}
					}
				}

				if(gatherKeys) {
					TFADbUtlHelper.indexUniqueData(jsonData, additionFields, false);
				}
				// Commits once after the whole file, including in gatherKeys mode. On failure the
				// reader is still closed by the finally block.
				commit();
			} finally {
				reader.close();
			}
		} catch ( CorruptIndexException e ) {
			TFACLogger.indexlogger.error("CorruptIndexException: " + indexLoc + " index data Corrupted.");
			throw new CorruptIndexException(indexLoc + " index data Corrupted.","1");
		} catch(Exception e) {
			TFACLogger.indexlogger.error("Exception while indexing file - "+filePath);
			e.printStackTrace();
		}
	}
	
	/**
	 * Never touches Lucene. It converts the SQL ticker JSON to per-resource maps, records a
	 * heartbeat for the named database, upserts the maps into telemetry, and marks the data type
	 * as seen.
	 */
	public static void indexSqlTickerElement(String dataType, String jsonFile, String jsonText) {
        try {
            long startTime = System.currentTimeMillis();
            Pair<String, HashMap<String, HashMap<String, String>>> odDBUtlCrsOutput = JSONUtil.convertSqlTickerDataToInMemStruc(dataType, jsonText);
            String sourceName = odDBUtlCrsOutput.getFirst();
            HashMap <String, HashMap<String, String>> dbUtlCrsResourceHashMap = odDBUtlCrsOutput.getSecond();
            //update db heartbeat
            if (sourceName != null && sourceName.length() > 0) {
                Date db_heartbeat = new Date ();
                SqlTickerUtilities.putSqlTickerHeartbeat(sourceName, db_heartbeat);
                TFACLogger.isalogger.debug("Register sqlticker heartbeat for db: "+sourceName+" time: "+db_heartbeat);
            }
            TelemetryHandler.upsertDbRecordsInMem(dataType, Global.myhostname, sourceName, dbUtlCrsResourceHashMap);
            Global.dbUtlCrsResourceHash.put(dataType, "true");
            TFACLogger.isalogger.debug("indexSqlTickerElement data type: "+dataType+" resources: "+dbUtlCrsResourceHashMap.toString());
            TFACLogger.isalogger.info("indexSqlTickerElement data type: "+dataType+" db_unique_name: "+sourceName+" jsonFile: " + jsonFile  + " number of records: "+ dbUtlCrsResourceHashMap.size() + " time taken: " +  Utilities.elapsedTime(startTime) + "s");
            
            // Recovery-area data also yields fra_used records computed from the same maps,
            // upserted under their own data type.
            if (dataType.equalsIgnoreCase("db_recovery_area")) {
                //send db recovery attributes for fra_used threshold monitoring
                startTime = System.currentTimeMillis();
                HashMap <String, HashMap<String, String>> fraResourceHashMap = DBRecoveryArea.calculateFRA(dbUtlCrsResourceHashMap);
                TelemetryHandler.upsertDbRecordsInMem("fra_used", Global.myhostname, sourceName, fraResourceHashMap);
                TFACLogger.isalogger.debug("indexSqlTickerElement data type: fra_used resources: "+fraResourceHashMap.toString());
                TFACLogger.isalogger.info("indexSqlTickerElement data type: fra_used jsonFile: " + jsonFile  + " number of records: "+ fraResourceHashMap.size() + " time taken: " +  Utilities.elapsedTime(startTime) + "s");
            }
        }
        catch (Exception e) {
            TFACLogger.isalogger.error("indexSqlTickerElement failed to process json: "+jsonText + " msg: " + e.getMessage(), e);
        }
    }
	/**
	 * Arguments are read as flag/value pairs; matches() treats each flag as a regex, which for
	 * these plain names means an exact match. Unknown arguments are skipped one at a time, and
	 * empty ones are skipped without a log line.
	 */
	public static void indexElement(String args[]) {
		String jsonFile = null;
		String jsonText = null;
		String indexLoc = null;
		String tfaHome = null;
		boolean onlyNewFields = false;
		String changedFields = "";
		String notifyLevel = "2";
		TFACLogger.indexlogger.debug("Args Length: "+args.length);
		for(int i=0;i<args.length;) {
			if(args[i].matches("-indexloc")) {
				indexLoc = args[i+1];
				TFACLogger.indexlogger.debug("Index Location: "+indexLoc);
				i+=2;
			} else if(args[i].matches("-tfahome")) {
				tfaHome = args[i+1];
				TFACLogger.indexlogger.debug("TFAHome Location: "+tfaHome);
				i+=2;
			} else if(args[i].matches("-jsonFile")) {
				jsonFile = args[i+1];
				TFACLogger.indexlogger.debug("Json File Location: "+jsonFile);
				i+=2;
			} else if(args[i].matches("-indexChanges")) {
				onlyNewFields = true;
				// An "-indexChanges null" pair leaves changedFields empty, so indexChangedRecord
				// compares on "value".
				if(!args[i+1].equals("null"))
					changedFields = args[i+1];
				TFACLogger.indexlogger.debug("Index Only Changes: "+onlyNewFields+ " with fields: "+changedFields);
				i+=2;
			} else if(args[i].matches("-json")) {
				jsonText = args[i+1];
				TFACLogger.indexlogger.debug("Json String: "+jsonText);
				i+=2;
			} else if(args[i].matches("-notifyLevel")) {
				notifyLevel = args[i+1];
				TFACLogger.indexlogger.debug("notifyLevel: "+notifyLevel);
				i+=2;
			} else {
				if(args[i].length()>0) {
					TFACLogger.indexlogger.error("All args: "+Arrays.toString(args));
					TFACLogger.indexlogger.error("Invalid argument: "+args[i]);
				}
				i++;
			}
		}

		if(null!=indexLoc && null!=tfaHome) {
			// Paths ending in complianceindex go to the compliance indexer, which takes only
			// inline JSON. Everything else goes to the data indexer, where a JSON file is
			// preferred over inline JSON.
			if (indexLoc.endsWith("complianceindex")) {
				setComplianceInstance(tfaHome,indexLoc);
				try {
					if ( jsonText != null ) {
						IndexGlobals.complianceIndexer.indexRecord(jsonText);
						IndexGlobals.complianceIndexer.commit();
					}
				} catch (CorruptIndexException e) {
					Global.fixIndexCorruption = true;
					IndexGlobals.complianceIndexer = null;
					TFACLogger.indexlogger.error("CorruptIndexException: Failed to add document to complianceindex");
					e.printStackTrace();
				}
			} else {
				setInstance(tfaHome,indexLoc);
				try {
					if ( jsonFile != null ) {
						// indexJSONFile commits on its own, so only the inline paths commit here.
						IndexGlobals.dataIndexer.indexJSONFile(jsonFile);
					} else if(jsonText != null) {
						if(onlyNewFields) {
							IndexGlobals.dataIndexer.indexChangedRecord(jsonText, changedFields, notifyLevel);
							IndexGlobals.dataIndexer.commit();
						} else {
							IndexGlobals.dataIndexer.indexRecord(jsonText);
							IndexGlobals.dataIndexer.commit();
						}
					}
				} catch (CorruptIndexException e) {
					// Nulling the shared indexer and raising the flag makes the next setInstance
					// restore the index and replay its redo log.
					Global.fixIndexCorruption = true;
					IndexGlobals.dataIndexer = null;
					TFACLogger.indexlogger.error("CorruptIndexException: Failed to add document to the index");
					e.printStackTrace();
				}
			}

		}
		else {
			System.out.println("Please enter proper values for indexloc & jsonFile");
		}
	}
	public static void main(String args[]) throws IOException, InterruptedException {
		indexElement(args);
		//Stop threads after processing: in offline mode they end once their queue is written
		Global.offlineMode = true;
		// Waits for each queue's indexer thread to finish, so queued documents reach the index
		// before the JVM exits.
		if (!Global.queue_indexer_thread_hash.isEmpty()) {
			for (String key: Global.queue_indexer_thread_hash.keySet()) {
				if (Global.queue_indexer_thread_hash.get(key) != null && Global.queue_indexer_thread_hash.get(key).isAlive()) {
					System.out.println("Stopping TFA Indexer Threads for "+key);
					Global.queue_indexer_thread_hash.get(key).join();
				}
			}
		}
	}
}
