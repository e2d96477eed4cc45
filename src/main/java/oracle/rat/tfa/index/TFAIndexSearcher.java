/*
 * Runs searches against a Lucene data index and its companion taxonomy index, and returns matching
 * documents as JSON text or as Java maps. get_query turns a JSON query string into a BooleanQuery
 * whose clauses must all match. documentSearch, fetchLatestRecord, search_PrevRecord,
 * getSingleIndexEntry and getSearchHits then run that query through the shared IndexSearcher,
 * capped at maxRows hits. documentSearch records each data_type it returns in queried_data_types,
 * and facetSearch reads that map afterwards to decide which facet dimensions to report, so
 * search_JSONObj calls them in that order. indexSearch parses command-line flags, answers some
 * data types from the telemetry cache, and otherwise builds a searcher and runs one query.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.range.LongRange;
import org.apache.lucene.facet.range.LongRangeFacetCounts;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * An instance stays bound to the reader and searcher it opened unless the setters replace them.
 * maxRows and queried_data_types are mutable state shared by successive searches on the same
 * instance.
 */
public class TFAIndexSearcher  {
		
	/**
	 * Kept for reference only; reader and searcher are opened from it once, in the constructor.
	 */
	private RAMDirectory IMIndex = null;
	/**
	 * Paths of the data index and its taxonomy index; the path constructor derives the second by
	 * appending "_t" to the first.
	 */
	private String indexLoc = null, taxonomyIndexLoc = null;
	private IndexReader reader = null ;
	private IndexSearcher searcher = null ;
	/**
	 * Used for the "name" facet counts; the no-argument and RAMDirectory constructors leave it
	 * null, so faceting on such an instance relies on setTaxonomyReader.
	 */
	private TaxonomyReader taxonomyReader = null;
	public boolean debug=false;
	/**
	 * Passed to FastTaxonomyFacetCounts; the path constructor creates a default configuration.
	 */
	public FacetsConfig fconfig=null;
	/**
	 * When true, search_JSONObj adds a "Facets" object next to "Result".
	 */
	public boolean includeFacets=false;
	/**
	 * Limit handed to searcher.search by the search methods; getOneHit overwrites it with 10, and
	 * that value then applies to later searches on this instance as well.
	 */
	public int maxRows = 10000;
	/**
	 * Holds the last data_type value read by get_query.
	 */
	private String queryDataType = null;
	/**
	 * When non-null, documentSearch and search_PrevRecord emit only fields whose names occur in
	 * this string, or every field if it contains "all"; when null, documentSearch falls back to
	 * the schema default output fields.
	 */
	public String showFields=null;
	public String tfaHome=null;
	public String indexloc=null;
	/**
	 * Decides whether documentSearch keeps the itimestamp field; indexSearch ties it to the -debug
	 * flag.
	 */
	public boolean show_index_time=false;
	/**
	 * Works as a set of the data types met by documentSearch (every value is "1"). facetSearch
	 * reads its keys, and nothing in this class removes entries, so it grows across searches.
	 */
	public Map<String, String> queried_data_types = new HashMap<String, String>();
		
	public TFAIndexSearcher() {
		
	}
	
	public TFAIndexSearcher(RAMDirectory IMIndex) {
		this.IMIndex=IMIndex;
		try {
			// A failure to open is only printed, which leaves reader and searcher null.
			reader = DirectoryReader.open(IMIndex);
			searcher = new IndexSearcher(reader);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public TFAIndexSearcher(String tfaHome, String indexLoc) throws IndexNotFoundException {
		
		// One trailing slash is stripped so that the "_t" suffix joins the directory name instead
		// of following the separator; e.g. "idx/" becomes "idx" with the taxonomy at "idx_t".
		if(indexLoc.endsWith("/")) {
			indexLoc = indexLoc.substring(0, indexLoc.length()-1);
		}
        
		this.indexLoc = indexLoc;
		this.taxonomyIndexLoc = indexLoc+"_t";
		
		try {
			reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexLoc)));
			searcher = new IndexSearcher(reader);
			taxonomyReader = new DirectoryTaxonomyReader(FSDirectory.open(Paths.get(taxonomyIndexLoc)));
			fconfig = new FacetsConfig();
			
			// The schema is process-wide and loaded only when no earlier instance has filled it;
			// getDefOutputFields and facetSearch read it.
			if(null==IndexGlobals.indexSchema){
				String XMLFile=tfaHome+File.separator+"resources"+File.separator+"indexSchema.xml";
				IndexGlobals.indexSchema=new HashMap<>();
				IndexSchemaXMLReader.processXML(XMLFile, IndexGlobals.indexSchema);
			}
		} catch(IndexNotFoundException ie) {
			// Rethrown with its own message so that indexSearch can report an empty index as an
			// empty result; any other failure is only printed and leaves the remaining fields
			// unset.
			throw new IndexNotFoundException("Empty Index Directory");			
		} catch(Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * set index location
	 * @param indexLoc
	 */
	public void setIndexLoc(String indexLoc) {
		// Only the stored path changes; reader, searcher and taxonomy reader stay bound to the
		// index they were opened on.
		this.indexLoc = indexLoc;
	}
	
	/**
	 * get index location
	 * @return
	 */
	public String getIndexLoc() {		
		return indexLoc;
	}
	
	/**
	 * set taxonomy index location
	 * @param taxonomyIndexLoc
	 */
	public void setTaxonomyIndexLoc(String taxonomyIndexLoc) {
		// Only the path is recorded; the taxonomy reader is not reopened.
		this.taxonomyIndexLoc = taxonomyIndexLoc;
	}
	
	/**
	 * get taxonomy index location 
	 * @return
	 */
	public String getTaxonomyIndexLoc() {		
		return taxonomyIndexLoc;
	}
	
	/**
	 * set searcher reader 
	 * @param reader
	 */
	public void setReader(IndexReader reader) {
		// The searcher is not rebuilt, so it keeps reading from the reader it was created with.
		this.reader = reader;
	}
	
	/**
	 * get searcher reader
	 * @return
	 */
	public IndexReader getReader() {
		return reader;
	}
	
	/**
	 *set searcher
	 * @param searcher
	 */
	public void setSearcher(IndexSearcher searcher) {
		// Every search goes through this field, so a searcher over another reader takes effect
		// without changing reader.
		this.searcher = searcher;
	}
	
	/**
	 * get searcher
	 * @return
	 */
	public IndexSearcher getSearcher() {		
		return searcher;
	}
	

	/**
	 * set taxonomy reader
	 * @param taxonomyReader
	 */
	public void setTaxonomyReader(TaxonomyReader taxonomyReader) {
		this.taxonomyReader = taxonomyReader;
	}
	
	/**
	 * get taxonomy reader
	 * @return
	 */
	public TaxonomyReader getTaxonomyReader() {		
		return taxonomyReader;
	}
		
	/**
	 * set maximum rows returned by the search result
	 * @param maxRows
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
	
	/**
	 * Search In-Memory index. Returns a single field
	 * @param qStrings
	 * @param retField
	 * @return
	 */
	public ArrayList<String> IMSearch(Map<String, String> qStrings, String  retField) {
		// Delegates to the multi-field IMSearch with a one-element list and keeps that field from
		// each row, in hit order; a document lacking the field contributes null.
		ArrayList<String> output = new ArrayList<String>();
		List<HashMap<String, String>> retRows = IMSearch(qStrings, Arrays.asList(retField));		
		for(HashMap<String, String> rowHash : retRows) {
			output.add(rowHash.get(retField));
		}		
		return output;
	}
	
	/**
	 * Search In-Memory index. Returns multiple fields
	 * @param qStrings
	 * @param retFields
	 * @return
	 */
	public ArrayList<HashMap<String, String>> IMSearch(Map<String, String> qStrings, List<String> retFields) {
		// Returns one map per hit in score order, holding every requested field, with null where a
		// document lacks it. On failure it returns the rows already gathered, which is an empty
		// list when the query itself fails to build.
		ArrayList<HashMap<String, String>> output = new ArrayList<HashMap<String, String>>();		
		CaseInsensitiveWhitespaceAnalyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();	
		// Each map entry becomes a MUST clause, so a row must satisfy every pair; an empty map
		// yields a BooleanQuery with no clauses, which matches no documents.
		BooleanQuery.Builder qBuilder = new BooleanQuery.Builder();
		TopDocs topDocs = null;
		Query q = null;

		try {			
			Iterator<Map.Entry<String, String>> entrySetIterator = qStrings.entrySet().iterator();			
			TFACLogger.indexlogger.debug("IMSearch qStrings = " + qStrings.entrySet());
			while(entrySetIterator.hasNext()) {
				Map.Entry<String, String> entry = entrySetIterator.next();
				String hashKey = entry.getKey();
				String hashValue = entry.getValue();
				// Escaping keeps characters such as *, : or ( in the value literal instead of
				// being read as query syntax.
				q = new QueryParser(hashKey, analyzer).parse(QueryParser.escape(hashValue));
				qBuilder.add(q, BooleanClause.Occur.MUST);
			}
			
			Query query = qBuilder.build();
			TFACLogger.indexlogger.debug("Query - " + query.toString());
			
			topDocs=searcher.search(query,maxRows);
			int numTotalHits=(int)topDocs.totalHits.value;
			ScoreDoc[] hits=topDocs.scoreDocs;
			
			// totalHits counts all matches, while scoreDocs holds at most maxRows entries, so the
			// count is capped before indexing hits; e.g. 25000 matches with maxRows 10000 reads
			// hits[0] through hits[9999].
			if(numTotalHits>maxRows)
				numTotalHits=maxRows;
			
			for(int scoreId=0;scoreId<numTotalHits;scoreId++){
				HashMap<String, String> retFieldsHash = new HashMap<String, String>();
				Document doc=searcher.doc(hits[scoreId].doc);				
				for(String retField : retFields) {
					retFieldsHash.put(retField, doc.get(retField));
				}
				
				TFACLogger.indexlogger.debug("IMSearch retFieldsHash = " + retFieldsHash.entrySet());
				output.add(retFieldsHash);
			}
			
		} catch (ParseException pe) {
			// A malformed value is logged only at debug level and produces an empty result.
			StringWriter sw = new StringWriter();
			pe.printStackTrace(new PrintWriter(sw));
			String aStacktrace = sw.toString();
			TFACLogger.indexlogger.debug("TFAIndexSearcher stacktrace "+aStacktrace);
		} catch(Exception e) {
			TFACLogger.indexlogger.error("IM index search failed");
			e.printStackTrace();
		}
		
		return output;
	}
	
	public String getFieldsForDatatype(String data_type) {
		// The argument goes straight to get_query, so it has to be a JSON query string such as
		// {"data_type":"x"}; the result is the field names of the first match, one per line.
		String output = getSingleIndexEntry(data_type, false);
		if(output.equals(""))
			output = "No fields found.\n";
		return output;
	}
	
	public String getSingleIndexEntry(String qString, boolean printWithDelim) {
		// Only the top hit is examined (search limit 1). Without printWithDelim it returns that
		// document's field names separated by newlines, or "" when nothing matches. With
		// printWithDelim it returns {"Result":[{field:value,...}]}, with an empty Result array
		// when there is no hit.
		Query query = null;
		TopDocs hits = null;
		ScoreDoc[] scoreDoc = null;
		List fields = null;
		Document doc = null;
		JsonObject json1 = null;
		JsonArrayBuilder resultArr = null;
		JsonObjectBuilder result = null;
		JsonWriter jsWriter = null;
		String fieldName = null, fieldValue = null;
		String output = "";
		try {
			query  = get_query(qString);
			hits = searcher.search(query,1);
			resultArr = Json.createArrayBuilder();
			scoreDoc=hits.scoreDocs;
			
			for (ScoreDoc sd : scoreDoc) {
				doc=searcher.doc(sd.doc);
				result = Json.createObjectBuilder();
				
				fields = doc.getFields();
				for(Object aField : fields) {
					fieldName=((IndexableField) aField).name();
					// doc.get returns the first stored value for the name, so a name stored twice
					// is listed twice in output.
					fieldValue=doc.get(fieldName);
					result.add(fieldName, fieldValue);
					output += fieldName+"\n";
				}
			}
			
			if(printWithDelim == true) {				
				// result is still null when there was no hit, so the Result array stays empty.
				if(null != result)
					resultArr.add(result);
				JsonObjectBuilder response = Json.createObjectBuilder();
			    response.add("Result", resultArr.build());  
			    json1 = response.build();
			} else {
				return output;
			}
		} catch(Exception e) {
			TFACLogger.indexlogger.error("Exception while searching for - " + qString);
			e.printStackTrace();
		}
		
		// json1 is null here only after an exception. The plain form then returns the names
		// gathered so far, and the JSON form an empty Result array.
		if(null == json1) {
			if(printWithDelim == false)
				return output;
			json1 = Json.createObjectBuilder().add("Result", Json.createArrayBuilder()).build();
		}
		StringWriter strWrtr = new StringWriter();
		jsWriter = Json.createWriter(strWrtr);
		jsWriter.writeObject(json1);
		jsWriter.close();
		return strWrtr.toString();
	}
	
	/**
	 * search previous record for the given field value
	 * @param qString
	 * @param fld
	 * @param fld_value
	 * @return
	 */
	public String search_PrevRecord(String qString, String fld, String fld_value) {
		// Among up to maxRows hits of qString, visited in score order, finalDoc ends on the last
		// document whose fld value is not greater than fld_value. Only fld "timestamp" supplies a
		// numeric bound; for any other field no document is chosen and the answer is "{}". The
		// chosen document's fields pass the showFields filter, without the timestamp conversion or
		// schema defaults of documentSearch.
		Query query = null;
		TopDocs hits=null;
		ScoreDoc[] scoreDoc=null;
		Document doc=null, finalDoc = null;
		String fieldName=null, fieldValue=null;
		List fields = null;
		int i=0;
		Long filter_stat = null, fld_stat = null;
		JsonObject json1 = null;
		JsonObjectBuilder result = null;
		String output = null;
		
		try {
			TFACLogger.indexlogger.debug("Searching previous record for - " + fld + ":" + fld_value);
			if(fld.equals("timestamp")) {
				fld_stat = Long.parseLong(fld_value);		
			}
			
			query  = get_query(qString);
			hits = searcher.search(query,maxRows);
			
			TFACLogger.indexlogger.debug("Total Hits - " + hits.totalHits);
			
			scoreDoc=hits.scoreDocs;
			for (ScoreDoc sd : scoreDoc) {
				doc=searcher.doc(sd.doc);
				
				fields = doc.getFields();
				for(Object aField : fields) {
					fieldName=((IndexableField) aField).name();
					
					// Only the requested field matters; every other field of the hit is skipped.
					if(!fieldName.equals(fld))
					{
						continue;
					}
					
					fieldValue = doc.get(fieldName);
					TFACLogger.indexlogger.debug("Field value - " + fieldValue);
					
					if(null==fld_stat)
					{
						break;
					}
					
					filter_stat = Long.parseLong(fieldValue);
					// The break leaves finalDoc on the previous candidate; e.g. with fld_value 250
					// and hits valued 100, 300, 200 in that order, finalDoc ends on the 200
					// document.
					if(filter_stat > fld_stat) 
						break;
										
					finalDoc = doc;
				}
			}
			
			TFACLogger.indexlogger.debug("Previous document found - " + finalDoc);
			
			result = Json.createObjectBuilder();
			// With no qualifying document the builder stays empty, giving "{}".
			if(null != finalDoc) {
				fields = finalDoc.getFields();
				for(Object aField : fields) {
					fieldName=((IndexableField) aField).name();
					fieldValue=finalDoc.get(fieldName);
					
					if(null!=showFields){
						if(showFields.contains("all") || showFields.contains(fieldName)){
							result.add(fieldName, fieldValue);
						}
					}else{
						result.add(fieldName, fieldValue);
					}
				}
			}
			
			json1 = result.build();
			
		} catch(Exception e) {
			TFACLogger.indexlogger.error("Exception while searching for previous record");
			e.printStackTrace();
		}
		
		output = JsonToString(json1);
		
		TFACLogger.indexlogger.debug("Previous record found - " + output);
		
		return output;
	}
		
	public String search(String qString) {
		// Serializes the object from search_JSONObj as compact JSON text.
		JsonObject json1=search_JSONObj(qString);
		return JsonToString(json1);
	}
	
	public static String JsonToString(JsonObject json){
		StringWriter strWrtr = new StringWriter();
		JsonWriter jsWriter = Json.createWriter(strWrtr);		
		jsWriter.writeObject(json);
		// Closing the writer flushes it before the buffered text is read.
		jsWriter.close();
		return strWrtr.toString();
	}

	/**
	 * search index for a given query using query string
	 * @param qString
	 * @return
	 */
	public JsonObject search_JSONObj(String qString) {
		// The query is built once and reused for documents and facets. documentSearch must run
		// first because it fills queried_data_types, which facetSearch uses to filter dimensions.
		// With facets enabled the answer is {"Facets":{...},"Result":[...]}; an exception leaves
		// json1 at the value it last held.
		Query query = null;
		JsonObject json1 = null;
		
		try {
			query  = get_query(qString);
			JsonObject docsJson = documentSearch(query);
			
			json1 = docsJson;
			
			if(includeFacets) {
				JsonObject facetsJson = facetSearch(query);
				JsonObjectBuilder response = Json.createObjectBuilder();
			    response.add("Facets", facetsJson);  
			    response.add("Result", docsJson.getJsonArray("Result"));
			    
			    json1 = response.build();
			}
			
		} catch(Exception e) {
			TFACLogger.indexlogger.debug("Exception while searching for - " + qString);
			e.printStackTrace();
		}
		
		return json1;
	}
	
	public int getOneHit(String dataType) {
		// This sticks: later searches on the instance are also limited to 10 rows.
		maxRows = 10;
		int numHits = -1;

		TFACLogger.indexlogger.debug("Checking for one hit for Doc :: "+dataType);

		numHits = getSearchHits(dataType);
		TFACLogger.indexlogger.debug("Found "+numHits+" (Max 10) for Doc :: "+dataType);
		return numHits;
	}

	/**
	 * Returns Lucene's totalHits value for the query, not the number of documents fetched, or -1
	 * when the search fails.
	 */
	public int getSearchHits(String qString) {
		Query query = null;
		TopDocs hits = null;
		int numHits = -1;
		
		try {
			query  = get_query(qString);
			hits = searcher.search(query, maxRows); 
			numHits = (int) hits.totalHits.value;
			
			TFACLogger.indexlogger.debug("Total Hits :: " + numHits);
		     
		} catch(CorruptIndexException ce) {
			// A corrupt index raises Global.fixIndexCorruption and clears IndexGlobals.dataIndexer
			// before logging.
			Global.fixIndexCorruption = true;
			IndexGlobals.dataIndexer = null;
			TFACLogger.indexlogger.error("CorruptIndexException: Failed to add document to the index");
			ce.printStackTrace();
		} catch(IndexNotFoundException inf) {
			TFACLogger.indexlogger.error("IndexNotFoundException: No documents in the index");
		} catch (Exception e) {
			TFACLogger.indexlogger.error("Data index search failed");
			TFACLogger.indexlogger.error("Exception while searching index");
			e.printStackTrace();
		}
		
		return numHits;
	}
	
	
	/**
	 * Search records in data index using Lucene Document search
	 * @param query Lucene's Query object
	 * @return JsonObject 
	 */
	public JsonObject documentSearch(Query query) {
		// Turns up to maxRows hits into {"Result":[{field:value,...},...]} in score order.
		// itimestamp is dropped unless show_index_time is set, data_type is recorded in
		// queried_data_types, and timestamp is converted from UTC to local time. With showFields
		// null, a field is emitted when the current data type has no default-output list or that
		// list names it.
		TopDocs hits=null;
		ScoreDoc[] scoreDoc=null;
		Document doc=null;
		String fieldName=null, fieldValue=null;
		List fields = null;
		JsonObject json1 = null;
		// One formatter serves every timestamp; its zone alternates between UTC for parsing and
		// local time for formatting, which is why it is reset before each parse.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// Declared outside the document loop, so the value carries over: fields that come before a
		// document's own data_type field are filtered by the type seen last, and it stays null
		// until the first data_type field.
		String data_type=null;
		
		try {
			hits = searcher.search(query, maxRows);
			HashMap<String, HashMap<String, String>> defOutFields=getDefOutputFields();			
			TFACLogger.indexlogger.debug("Total Hits :: " + hits.totalHits);
			JsonArrayBuilder resultArr = Json.createArrayBuilder();
			
			scoreDoc=hits.scoreDocs;
			for (ScoreDoc sd : scoreDoc) {
				doc=searcher.doc(sd.doc);				
				
				JsonObjectBuilder result = Json.createObjectBuilder();				
				fields = doc.getFields();
				for(Object aField : fields) {
					fieldName=((IndexableField) aField).name();
					fieldValue=doc.get(fieldName);
					
					
					if (fieldName.equals("itimestamp") && !show_index_time) {
						continue;
					}
					
					TFACLogger.indexlogger.debug("TFAIndexSearcher: documentSearch: key: " + fieldName+"value: " + fieldValue);
					if(fieldName.equals("data_type")){
						data_type=fieldValue;
						if(!queried_data_types.containsKey(data_type)){
							queried_data_types.put(data_type, "1");
						}	
					}else if(fieldName.equals("timestamp")) {
						// Stored timestamp is UTC; convert it to the local time zone
						fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
						// The 17-digit layout is kept; e.g. a value stored as 10:00 UTC is written
						// back as 12:00 under a zone two hours ahead.
						Date d = fmt.parse(fieldValue);
						
						if(Properties.isWindows()) {
							fmt.setTimeZone(TimeZone.getDefault());
							fieldValue = fmt.format(d);
						} else {
							// Outside Windows, the zone id from Properties.getSystemTimeZone is
							// preferred, with the JVM default used when it is null.
							fmt.setTimeZone(null == Properties.getSystemTimeZone() ? TimeZone.getDefault() : TimeZone.getTimeZone(Properties.getSystemTimeZone()));
							fieldValue = fmt.format(d);
						}
					}
						
					if(null != showFields) {
						// contains tests for a substring of the whole string, so "source_file"
						// also admits a field named "source".
						if(showFields.contains("all") || showFields.contains(fieldName)) {
							result.add(fieldName, fieldValue);
						}
					} else {						
							
						// A data type missing from the defaults map, including null, shows every
						// field.
						if (!(defOutFields).containsKey(data_type)){
							result.add(fieldName, fieldValue);
							continue;
						}
						
						if(defOutFields.get(data_type).containsKey(fieldName)){
							result.add(fieldName, fieldValue);
						}
					}
				}
					
				resultArr.add(result);
			}	
			
			JsonObjectBuilder response = Json.createObjectBuilder();
		    response.add("Result", resultArr.build());  
		    
		    json1 = response.build();
		} catch (CorruptIndexException ce) {
			// Same corruption handling as getSearchHits; json1 stays null.
			Global.fixIndexCorruption = true;
			IndexGlobals.dataIndexer = null;
			TFACLogger.indexlogger.error("CorruptIndexException: Failed to add document to the index");
			ce.printStackTrace();
		} catch(Exception e) {
			TFACLogger.indexlogger.error("Data index search failed");
			TFACLogger.indexlogger.error("Exception while searching index");
			e.printStackTrace();
		}
			
		return json1;		
	}

	public String fetchLatestRecord(String qString) {
		// Uses timestamp as the column to maximise.
		return fetchLatestRecord(qString, "timestamp");
	}
	
	public String fetchLatestRecord(String qString, String col) {
		// Keeps the hit whose col value is greatest by String.compareTo and answers
		// {"Result":[row]}. The comparison is lexicographic, so it follows numeric order only for
		// values of equal length, such as 17-digit timestamps ("0456" beats "0123"). On a tie the
		// earlier hit stays. With no hit carrying col, Result holds one empty object. Every field
		// is emitted, with no filtering or conversion.
		Query query = null;
		TopDocs hits=null;
		ScoreDoc[] scoreDoc=null;
		Document doc=null;
		String fieldName=null, fieldValue=null;
		List fields = null;
		JsonObject json1 = null;
		
		try {
			query  = get_query(qString);
			hits = searcher.search(query,maxRows);
			
			TFACLogger.indexlogger.debug("Total Hits - " + hits.totalHits);
			JsonArrayBuilder resultArr = Json.createArrayBuilder();
			
			JsonObjectBuilder finalRow = Json.createObjectBuilder();
			JsonObjectBuilder result = null;
			String filter_stat = null;
			
			scoreDoc=hits.scoreDocs;
			for (ScoreDoc sd : scoreDoc) {
				doc=searcher.doc(sd.doc);
				
				result = Json.createObjectBuilder();
				// stat marks that this document raised the maximum, so its row replaces finalRow
				// only after all of its fields have been added.
				boolean stat = false;
				
				fields = doc.getFields();
				for(Object aField : fields) {
					fieldName=((IndexableField) aField).name();
					fieldValue=doc.get(fieldName);
					
					if(fieldName.equals(col)) {
						TFACLogger.indexlogger.debug("Fetch latest record - key: " + fieldName + " value: " + fieldValue);
						if(null == filter_stat) {
							filter_stat = fieldValue;
							stat = true;
						} else {
							if(fieldValue.compareTo(filter_stat) > 0) {
								filter_stat = fieldValue;
								stat = true;
							}
						}
					}
					
					result.add(fieldName, fieldValue);
				}
				
				if(stat) {
					finalRow = result;
				}
			}	
			
			resultArr.add(finalRow);
			
			JsonObjectBuilder response = Json.createObjectBuilder();
		    response.add("Result", resultArr.build());  
		    
		    json1 = response.build();
		    
		} catch(Exception e) {
			TFACLogger.indexlogger.error("Data index search failed");
			TFACLogger.indexlogger.error("Exception while searching index");
			e.printStackTrace();
		}
		
		return JsonToString(json1);
	}
	
	public HashMap<String, HashMap<String, String>> getDefOutputFields() {
		// For each schema data type that has a defaultOutputFields string, builds a lookup of its
		// comma-separated names; e.g. "timestamp,name" becomes {timestamp=1, name=1}. Names are
		// not trimmed, and types without the string are left out, which documentSearch treats as
		// showing every field.
		HashMap<String, HashMap<String, String>> output = new HashMap<String, HashMap<String, String>>();
		String aDataType = null, aStr = null;
		String[] aStrArray = null;
		
		for(String  data_type : IndexGlobals.indexSchema.keySet()) {
			aDataType = data_type;
			
			aStr =  IndexGlobals.indexSchema.get(data_type).getdefaultOutputFields();
			
			TFACLogger.indexlogger.debug("TFAIndexSearcher: getDefOutputFields: data_type: " + aDataType+" Fields: " + aStr);
			if(null!=aStr){
				HashMap<String, String> defaultOutputFields = new HashMap<String, String>();
				aStrArray = aStr.split(",");
				for(int j=0;j<aStrArray.length;j++){
					defaultOutputFields.put(aStrArray[j], "1");
				}
				output.put(aDataType, defaultOutputFields);
			}
		}
		
		return output;
	}
		
	/**
	 * Builds a Lucene query from a JSON query string
	 * @param JsonStr
	 * @return
	 */
	public Query get_query(String JsonStr) {
		// Streams the JSON with JsonParser and adds one MUST clause per recognised key and value.
		// Keys with special handling consume their own value through parser.next(); any other
		// key's string value reaches the VALUE_STRING case. Numbers, booleans and nulls add no
		// clause. Key order matters: data_type must come first for other keys' flags to be looked
		// up, and rdbms expects the database key right after component.
		Query query=null, subQuery = null;
		CaseInsensitiveWhitespaceAnalyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();	
		BooleanQuery.Builder qBuilder = new BooleanQuery.Builder();
		Long filter_stat = null, fld_stat = null;
		String fld = "";
		Date startTimestamp = new Date();
		Date endTimestamp = new Date();
		// from and to are read in the JVM default zone and rewritten by formatter as a 17-digit
		// UTC number, the stored timestamp layout, so that they can bound a LongPoint range.
		SimpleDateFormat dateFmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.of("UTC"));
		boolean is_start_time = false, is_end_time = false;	
		boolean is_event_handler = false, anyQueries = false;
		String dataType = null;

		// Every backslash becomes a forward slash before parsing, including one that would begin a
		// JSON escape sequence.
		JsonStr = JsonStr.replace("\\", "/");

		JsonParser parser = Json.createParser(new StringReader(JsonStr));
		
		TFACLogger.indexlogger.debug("get_query: JSON Query String - " +  JsonStr);
		try {
			while (parser.hasNext()) {
				JsonParser.Event event = parser.next();
				switch(event){
				case KEY_NAME:
					fld=parser.getString();
					TFACLogger.indexlogger.debug("Field Name - " + fld);
					
					// matches is a whole-string regex test, so these work as equality checks. Each
					// whitespace-separated word becomes a lowercase prefix wildcard; e.g. "Disk
					// Full" gives content:disk* and content:full*.
					if(fld.matches("content") || fld.matches("name") || fld.matches("Name")) {
						parser.next();
						String[] tmpStr = parser.getString().split("\\s");
						anyQueries=true;
						for(String aStr : tmpStr) {
							subQuery = new WildcardQuery(new Term(fld,aStr.toLowerCase()+"*"));
							qBuilder.add(subQuery, BooleanClause.Occur.MUST);
						}
						continue;
					}else if(fld.matches("source_file") || fld.matches("source_path")) {
						parser.next();
						String[] tmpStr = parser.getString().split("\\s");
						anyQueries=true;
						for(String aStr : tmpStr) {
							if(aStr.contains("*"))
								subQuery = new WildcardQuery(new Term(fld,aStr.toLowerCase()));
							else
								subQuery = new WildcardQuery(new Term(fld,"*"+aStr.toLowerCase()+"*"));
							qBuilder.add(subQuery, BooleanClause.Occur.MUST);
						}
						continue;
					}else if(fld.matches("component")) {
						anyQueries = true;
						parser.next();
						String str = parser.getString();
						// For rdbms the following key is skipped and its value read as the
						// database name; e.g. {"component":"rdbms","database":"db1"} requires
						// component RDBMS and database db1, while "all" leaves the database
						// unrestricted.
						if(str.equalsIgnoreCase("rdbms")) {
							parser.next();
							parser.next();
							String db = parser.getString();							
							
							subQuery = new QueryParser("component", analyzer).parse(QueryParser.escape("RDBMS"));
							qBuilder.add(subQuery, BooleanClause.Occur.MUST);
							
							if(!db.matches("all")) {
								subQuery = new QueryParser("database", analyzer).parse(QueryParser.escape(db));
								qBuilder.add(subQuery, BooleanClause.Occur.MUST);
							}
						} else if(str.equalsIgnoreCase("cha")) {
							subQuery = new QueryParser("component", analyzer).parse(QueryParser.escape("CHA"));
							qBuilder.add(subQuery, BooleanClause.Occur.MUST);
						} else if(str.equalsIgnoreCase("crs")) {
							subQuery = new QueryParser("component", analyzer).parse(QueryParser.escape("CRS"));
							qBuilder.add(subQuery, BooleanClause.Occur.MUST);
						} else if(str.equalsIgnoreCase("asm")) {
							subQuery = new QueryParser( "component", analyzer).parse(QueryParser.escape("ASM"));
							qBuilder.add(subQuery, BooleanClause.Occur.MUST);
						} else if(str.equalsIgnoreCase("apx")) {
							subQuery = new QueryParser("component", analyzer).parse(QueryParser.escape("APX"));
							qBuilder.add(subQuery, BooleanClause.Occur.MUST);
						} else if(str.equalsIgnoreCase("ios")) {
							subQuery = new QueryParser("component", analyzer).parse(QueryParser.escape("IOS"));
							qBuilder.add(subQuery, BooleanClause.Occur.MUST);
						} else if(str.matches("ALL")) {
							continue;
						} else if(str.contains(" ")) {
							TFACLogger.indexlogger.info("Multiple Components:"+str);							
							subQuery  = new QueryParser("component", analyzer).parse(QueryParser.escape(str.toUpperCase()));
							qBuilder.add(subQuery, BooleanClause.Occur.MUST);
						} else {
							// Any other component value stops parsing and returns the last
							// sub-query built so far, or null if none was built, in place of the
							// combined query.
							TFACLogger.indexlogger.info("Invalid Category type: " + str + "\n");
							return subQuery;
						}
					}
					else if(fld.matches("source")) {
						anyQueries = true;
							
						parser.next();
						String str = parser.getString();
						subQuery = new QueryParser("source", analyzer).parse(QueryParser.escape(str));
						qBuilder.add(subQuery, BooleanClause.Occur.MUST);
					}else if(fld.matches("from")){
						anyQueries = true;
						parser.next();
						String str = parser.getString().replaceAll("\"", "");
						
						// e.g. 10:00 local in a zone one hour ahead of UTC becomes a number whose
						// hour digits read 09, with milliseconds 000.
						startTimestamp = dateFmt.parse(str);
						
						str = formatter.format(startTimestamp.toInstant());
						
						filter_stat = Long.parseLong(str);
						is_start_time = true;
						
						continue;

					}else if(fld.matches("to")){
						anyQueries = true;
						parser.next();
						String str = parser.getString().replaceAll("\"", "");

						endTimestamp = dateFmt.parse(str);
						
						str = formatter.format(endTimestamp.toInstant());
						fld_stat = Long.parseLong(str);
						is_end_time = true;
						
						continue;
					} else if(fld.matches("data_type")) {
						anyQueries = true;
						
						parser.next();
						String str = parser.getString();
						
						// Besides adding its own clause, data_type sets dataType for the flag
						// lookups of later keys and stores queryDataType on the instance; the
						// value "event" sets is_event_handler.
						if (str.matches("event")) {
							is_event_handler = true;
						}

						queryDataType = str;
						dataType = str;
						subQuery = new QueryParser(fld, analyzer).parse(QueryParser.escape(str));
						qBuilder.add(subQuery, BooleanClause.Occur.MUST);
					} else if(fld.matches("source_type")) {
						anyQueries = true;
						
						parser.next();
						String str = parser.getString();
						
						subQuery = new QueryParser(fld, analyzer).parse(QueryParser.escape(str));
						qBuilder.add(subQuery, BooleanClause.Occur.MUST);
					} else if(fld.matches("instance")) {
						anyQueries = true;
						
						parser.next();
						String str = parser.getString();
						
						subQuery = new QueryParser(fld, analyzer).parse(QueryParser.escape(str));
						qBuilder.add(subQuery, BooleanClause.Occur.MUST);
					}
					break;
				case VALUE_FALSE:
					TFACLogger.indexlogger.debug("BOOLEANT:Value of Field " + fld + " - FALSE");
					break;
				case VALUE_NULL:
					TFACLogger.indexlogger.debug("NULL:Value of Field " + fld + " - NULL");
					break;
				case VALUE_TRUE:
					TFACLogger.indexlogger.debug("BOOLEANF:Value of Field " + fld + " - TRUE");
					break;
				case VALUE_NUMBER:
					Long number=parser.getLong();
					TFACLogger.indexlogger.debug("NUMBER:Value of Field "+fld+" - "+number);
					break;
				case VALUE_STRING:
					String str = parser.getString();
					
					// A key that merely contains data_type also updates dataType here.
					if(fld.contains("data_type")) {
						dataType = str;
					}
					
					// An empty value is searched as the literal string NULL.
					if(str.isEmpty()) {
						str = "NULL";
					}
					TFACLogger.indexlogger.debug("STRING: Value of Field " + fld + " - " + str);
					
					String flags = ""; 
					// Flags come from the shared indexer for the current data type; with no known
					// data type or indexer they stay empty and the plain term path below is taken.
					if(null != dataType && null != IndexGlobals.dataIndexer) { 
						flags = IndexGlobals.dataIndexer.getFlags(dataType, fld);
					} 
					
					TFACLogger.indexlogger.debug("get_query: Field Flags: " + fld + " - " + flags);
															
					// A T flag sends the value through QueryParser and the analyzer; otherwise the
					// lowercased value forms one exact term, or a wildcard when it holds * or ?.
					if(flags.contains("T")) {
						subQuery = new QueryParser(fld, analyzer).parse(QueryParser.escape(str));
					} else {
						Term term = new Term(fld, str.toLowerCase());
						
						if(str.contains("*") || str.contains("?")) {
							TFACLogger.indexlogger.debug("Make a wildcard query");
							subQuery = new WildcardQuery(term);
						} else {
							subQuery = new TermQuery(term);	
						}
					}
					
					qBuilder.add(subQuery, BooleanClause.Occur.MUST);
					
					break;
				default :
					TFACLogger.indexlogger.debug("Field value is not standard - " + fld);
				}
			}
			
			// The range includes both ends and needs both from and to; with only one of them a
			// message is printed and the last sub-query built is returned instead of the full
			// query.
			if(is_start_time && is_end_time) {
				subQuery = LongPoint.newRangeQuery("timestamp", filter_stat, fld_stat);
				qBuilder.add(subQuery, BooleanClause.Occur.MUST);
			} else if (is_start_time || is_end_time) {
				System.out.println("Invalid Flag combination.\nPlease provide both -from and -to flags.\n");
				return subQuery;
			}
			
			if(is_event_handler == true && !anyQueries) {
				subQuery = new MatchAllDocsQuery();
				qBuilder.add(subQuery, BooleanClause.Occur.MUST);
			}
			
			query = qBuilder.build();
			TFACLogger.indexlogger.debug("Query - " + query.toString());
		} catch(Exception e) {
			TFACLogger.indexlogger.error("Exception while constructing query");
			TFACLogger.indexlogger.error("Exception while constructing query");
			e.printStackTrace();
		}
		
		// if building failed, the last sub-query built is returned
		return (null != query) ? query : subQuery;
	}
	
	
	/**
	 * 
	 * @param query
	 * @return JsonObject
	 * @throws IOException
	 */
	public JsonObject facetSearch(Query query) throws IOException {
		// A facet dimension is reported only when every data type in queried_data_types marks it
		// as faceted in the schema; when the map is empty, every non-null result passes. Each kept
		// dimension appears as dim: [{label: "count"}], with the counts written as strings.
		JsonObject facets = null ;
		int count = 1;
				
		JsonObjectBuilder response = Json.createObjectBuilder();
		
		List<FacetResult> facetResults = facetSearchResult(query);
		
		for (FacetResult facetResult : facetResults) {
			// facetSearchResult can add a null result when the taxonomy holds no counts for the
			// dimension.
			if(null == facetResult) {
				continue;
			}
			
			boolean flag = true;
			
			for(String aDataType : queried_data_types.keySet()) {
				HashMap<String, SchemaFields> xmlSchema = IndexGlobals.indexSchema.get(aDataType).getFields();
			
				if(!xmlSchema.containsKey(facetResult.dim) || ((SchemaFields)xmlSchema.get(facetResult.dim)).getIsFaceted() != true) {
					flag = false;
					break;
				}
			}
			
			if(flag) {
				JsonObjectBuilder facetObj = Json.createObjectBuilder();
				LabelAndValue[] lv = facetResult.labelValues;
				
				for(int i = 0; i < lv.length; i++) {
				      facetObj.add(lv[i].label, lv[i].value.toString());
				}
				
				JsonArrayBuilder arrayObject = Json.createArrayBuilder();
				arrayObject.add(facetObj);
				
				response.add(facetResult.dim, arrayObject);
				
				count++;
			}
		}
				
		facets = response.build();
		
		return facets;
	}
			
	public List<FacetResult> facetSearchResult(Query query) throws IOException {
		// Collects matches once, with a null query meaning all documents, and derives two results
		// from the same collector: the top 10 children of the taxonomy dimension "name", then
		// counts for each range from TFAIndexUtils.getTimeRanges on "timestamp". The 10 given to
		// FacetsCollector.search only sizes the top-hits list; facet counts cover every match.
		FacetsCollector fc = new FacetsCollector();
		
		List<FacetResult> ret = new ArrayList<FacetResult>();
		
		if(null == query) {
			FacetsCollector.search(searcher, new MatchAllDocsQuery(), 10, fc);
		} else {
			FacetsCollector.search(searcher, query, 10, fc);
		}

		Facets facets = new FastTaxonomyFacetCounts(taxonomyReader, fconfig, fc);
		FacetResult facetResult = facets.getTopChildren(10, "name");
		ret.add(facetResult);
		
		LongRange[] ranges = TFAIndexUtils.getTimeRanges();
		Facets facets2 = new LongRangeFacetCounts("timestamp", fc, ranges);		
		FacetResult facetResult2 = facets2.getTopChildren(10, "timestamp");
		ret.add(facetResult2);
		
		return ret;
	}
	
	public static String indexSearch(String[] args) {
		// Command-line entry. -indexloc, -json, -tfahome and -fields each take the following
		// argument, so a value must follow them; -facets and -debug are switches, and -debug also
		// reveals itimestamp. Unknown arguments and a missing -indexloc are only logged. The
		// answer is JSON text, {"Result":[]} for an empty index, or null when an exception reaches
		// the catch below.
		String indexLoc=null, JsonQString=null;
		int col=0,i=0;
		boolean debug=false;
		boolean includeFacets=false;
		String TFA_HOME=null;
		String showFields=null;
		
		for(i=0;i<args.length;i++){
			if(args[i].matches("-indexloc")) {
				indexLoc = args[++i];
				TFACLogger.indexlogger.debug("Index Location: " + indexLoc + "\n");
			} else if(args[i].matches("-json")) {
				JsonQString = args[++i];
				TFACLogger.indexlogger.debug("Json Query String: " + JsonQString + "\n");
			} else if(args[i].matches("-tfahome")){
				TFA_HOME=args[++i];
				TFACLogger.indexlogger.debug("TFA Home: " + TFA_HOME + "\n");
			} else if(args[i].matches("-facets")){
				includeFacets=true;
			} else if(args[i].matches("-debug")) {
				debug=true;
			} else if(args[i].matches("-fields")){
				showFields=args[++i];
			}else {
				TFACLogger.indexlogger.error("Invalid argument: " + args[i]);
			}
		}
		
		if(indexLoc == null) {
			TFACLogger.indexlogger.error("TFAIndexSearcher: Index Location is not provided.");
		}
		
		String result = null;
		TFAIndexSearcher trs=null;
		try {
			if (JSONUtil.isJSONValid(JsonQString)) {
				TFACLogger.indexlogger.debug("jsonQString " + JsonQString + " is Valid");
				HashMap<String, String> qstring_map = JSONUtil.getJSONFields(JsonQString);
				if (qstring_map.containsKey("data_type")) {
					String data_type = qstring_map.get("data_type");
					// These three data types come from TelemetryHandler.popLocalList rather than
					// from the index, keyed by the data type instead of "Result"; e.g.
					// {"data_type":"server_cpu"} yields {"server_cpu":[{...},...]}. Null column
					// values become "NULL", and an empty list yields {"Result":[]}.
					if (data_type.equalsIgnoreCase("server")
						 || data_type.equalsIgnoreCase("server_memory")
						 || data_type.equalsIgnoreCase("server_cpu")) {
						TFACLogger.indexlogger.debug("data_type "+data_type);
						JsonObjectBuilder response = Json.createObjectBuilder(); 	
						Object value = TelemetryHandler.popLocalList(data_type);
						List<HashMap<String, String>> value_list=null;
						if(value instanceof List) {
							value_list = (List<HashMap<String, String>>) value;
						}

						if (value_list.size() > 0) {

							// Response
							JsonArrayBuilder resultArr = Json.createArrayBuilder();
							// Construct Response
							value_list.forEach(value_hash_row -> {
								JsonObjectBuilder response_row = Json.createObjectBuilder();
								value_hash_row.entrySet().forEach(value_hash_col -> {
									String col_val = value_hash_col.getValue();
									if(col_val == null) col_val = "NULL";
									response_row.add(value_hash_col.getKey(), col_val);
								});
								resultArr.add(response_row);
							});

							response.add(data_type, resultArr);
							return response.build().toString(); 
						} else {
							TFACLogger.indexlogger.warn("Data type "+data_type+" not found on cache !");
							return "{\"Result\":[]}";
						}

					}
				}
			}


			// The indexes are opened in the constructor, so an IndexNotFoundException from there
			// reaches the catch below.
			trs=new TFAIndexSearcher(TFA_HOME, indexLoc);
			trs.debug = debug;
			trs.show_index_time=debug;
			trs.includeFacets=includeFacets;
			trs.showFields=showFields;
			trs.tfaHome=TFA_HOME;
			trs.indexloc=indexLoc;
			result = trs.search(JsonQString);
			}catch(IndexNotFoundException inf) {
				result = "{\"Result\":[]}";
				TFACLogger.indexlogger.error("Index location: " + indexLoc + " is empty. There are no documents to search in yet.");
			} catch(Exception e) {
				e.printStackTrace();
			}
			
		return result;
	}
	
	public static void main(String[] args) throws IOException {
		// Prints the JSON answer, or null, to standard output.
		String searchResult = indexSearch(args);
		System.out.println(searchResult);
	}
}
