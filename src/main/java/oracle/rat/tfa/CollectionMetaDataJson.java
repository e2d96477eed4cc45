/*
 * Builds a JSON metadata document for one diagnostic collection and writes it to a file that must
 * not already exist. The constructor copies its inputs into static fields, and generateFile then
 * calls a fixed series of static add methods, each appending one top-level section to a shared
 * JsonObjectBuilder. The sections come from the collection entity, the zip entity's event maps,
 * event index queries, the TFA configuration file, the database config file and the host. Most
 * sections catch their own exceptions and either write a failure string under their key or leave
 * the key out, so one bad section does not stop the file being written.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.exceptions.TFAException;
import oracle.rat.tfa.handlers.ObjectBuilder;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;

/**
 * Nearly all state is static and the constructor overwrites it, so any two instances share
 * whatever inputs the most recent constructor call supplied; generateFile always reads those.
 */
public class CollectionMetaDataJson {
	private File						 metaFile			   = null;

	private JsonObject					 metadataObject		   = null;

	/**
	 * Used for every timestamp in the output; its time zone is changed in addCollectionData, and
	 * because it is static the change persists into later sections and later instances.
	 */
	private static DateFormat			 customFormat		   = new SimpleDateFormat(
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * Compact form used both to bound the event index query and to parse the timestamps that query
	 * returns.
	 */
	private static DateFormat			 dateFormat		  = new SimpleDateFormat(
		"yyyyMMddHHmmssSSS");
	/**
	 * Pattern expected for the SRDC event time passed to the constructor; a value in any other
	 * shape makes the initiating-events parse throw.
	 */
	private static DateFormat			 dateFormatSrdcEvent  = new SimpleDateFormat(
		"MMM/dd/yyyy HH:mm:ss");

	/**
	 * Pattern expected for the "timestamp" entries in the zip entity's event maps.
	 */
	private static DateFormat			 customEEEFormat	  = new SimpleDateFormat(
		"EEE MMM d hh:mm:ss zzz yyyy");

	/**
	 * Refreshed in the constructor, so the document timestamp reflects construction time, not the
	 * moment generateFile runs.
	 */
	private static OffsetDateTime		 utc				  = OffsetDateTime.now(ZoneOffset.UTC);

	private static Date					 currTime			  = Date.from(utc.toInstant());
	private static ZipEntity			 ze					  = null;
	private static Collection			 collectionEntity	  = null;
	private static JsonBuilderFactory	 factory			  = null;
	/**
	 * Always ends in ".xml" after construction, because the constructor appends that suffix to the
	 * config path.
	 */
	private static String				 srdcNames			  = "";

	private static String				 srdcEventTime		  = "";

	private static String				 hostName			  = "";

	/**
	 * Component name to subcomponent list; a null or empty list yields a component entry with no
	 * SubComponent array.
	 */
	private static Map<String, List<String>> components		  = null;

	private static Map<String, List<String>> actions			  = null;

	/**
	 * Written into the NodeCollection section; reset in each constructor call so a previous
	 * instance's value does not carry over.
	 */
	private static String				 redaction			  = "NONE";
	private static Set<String>			 nodes				  = null;

	/**
	 * Stores every argument in static fields; nothing is read from disk here, and the metadata
	 * file is only checked and written by generateFile.
	 */
	public CollectionMetaDataJson(String metaFileName,
		ZipEntity collectionMetaData, Collection collectionEntity,
		String configDirFullPath, String srdcTime,
		Map<String, List<String>> componentMap,
		Map<String, List<String>> actionsMap, Set<String> collectionNodes,
		boolean regexRedaction, boolean patternRedaction) {

		metaFile = new File(metaFileName);
		ze = collectionMetaData;
		CollectionMetaDataJson.collectionEntity = collectionEntity;
		factory = Json.createBuilderFactory(null);
		// A null configDirFullPath still gives a non-null value here, because string concatenation
		// turns null into the text "null".
		srdcNames = configDirFullPath + ".xml";
		srdcEventTime = srdcTime;
		hostName = Properties.getHostName();
		components = componentMap;
		actions = actionsMap;
		nodes = collectionNodes;
		utc = OffsetDateTime.now(ZoneOffset.UTC);
		currTime = Date.from(utc.toInstant());
		// Pattern redaction is checked last, so when both flags are true the result is SANITIZE,
		// not MASK.
		redaction = "NONE";
		if (regexRedaction) {
			redaction = "MASK";
		}
		if (patternRedaction) {
			redaction = "SANITIZE";
		}
	}

	/**
	 * Returns the text after the first underscore, for example "dir/srdc_x.xml" gives "x.xml";
	 * with no underscore indexOf returns -1, so the substring starts at 0 and the whole string is
	 * returned.
	 */
	private static String getShortSRDCName() {
		if (srdcNames == (null)) {
			return "NONE";
		} else {
			return srdcNames.substring(srdcNames.indexOf("_") + 1);
		}
	}

	/**
	 * Delegates to the index helper, passing true and a cap of 1000; each returned map holds one
	 * event's fields keyed as in the search pairs.
	 */
	private static List<HashMap<String, String>> getEvents(String[][] ss) {
		return TFADbUtlHelper.getIndexEntry(ss, true, 1000);
	}

	/**
	 * Throws before building anything if the target file exists, so an earlier metadata file is
	 * never overwritten.
	 */
	public void generateFile() throws TFAException {
		if (Files.exists(metaFile.toPath())) {
			TFACLogger.collectionlogger
				.error("Metadata Json File Exists :" + metaFile.toString());
			TFACLogger.collectionlogger.error("New File will not be created");
			throw new TFAException("Metadata Json File Already Exists");
		} else {
			TFACLogger.collectionlogger
				.info("Metadata Json File :" + metaFile.toString());
		}
		// Order matters: addBasicData formats its timestamp before addCollectionData changes
		// customFormat's time zone, so that timestamp uses whatever zone the formatter already
		// had, while every later section uses the configured zone.
		JsonObjectBuilder base = createJsonObject();
		addBasicData(base);
		addCollectionData(base);
		addNodeCollectionData(base);
		addInitiatingEvents(base);
		addTFAConfigData(base);
		addEventsInPeriodData(base);
		// Node membership history and grid data are added only on Grid Infrastructure hosts;
		// otherwise their keys are absent from the output.
		if (Properties.isGridInfrastructure()) {
			addNodeMemberShipHistoryData(base);
			addGridInfrastructureData(base);
		} else {
			TFACLogger.collectionlogger.info("No Grid Infrastructure Installed");
		}
		addSRDCData(base);
		addMachineData(base);
		addDatabaseData(base);
		// Written only after every section has run, so a failing section still produces a file,
		// with a failure string or a missing key in its place.
		JSONUtil.writeJson(base.build(), metaFile.toString());
	}

	private static JsonObjectBuilder createJsonObject() {
		return factory.createObjectBuilder();
	}

	private static JsonArrayBuilder createJsonArray() {
		return factory.createArrayBuilder();
	}

	/**
	 * Emits one array element per component key, then one per action key not already present as a
	 * component, so a key found in both maps appears only once, with the component's
	 * subcomponents.
	 */
	private static JsonArrayBuilder buildComponentListArray() {
		JsonArrayBuilder jsonAryBuilder = createJsonArray();
		JsonArrayBuilder subcomponentJsonAryBuilder = createJsonArray();
		JsonObjectBuilder componentJsonObjectBuilder = createJsonObject();
		for (String key : components.keySet()) {
			// Null and empty lists are treated alike and produce only the upper-cased Component
			// field.
			if (components.get(key) != null && components.get(key).size() > 0) {
				ObjectBuilder.add(componentJsonObjectBuilder, "Component",
					key.toUpperCase());
				JsonArrayBuilder subComponentArray = factory.createArrayBuilder();
				for (String subcomponent : components.get(key)) {
					subComponentArray.add(subcomponent);
				}
				ObjectBuilder.add(componentJsonObjectBuilder, "SubComponent",
					subComponentArray);
				subComponentArray = null;
			} else {
				ObjectBuilder.add(componentJsonObjectBuilder, "Component",
					key.toUpperCase());
			}
			jsonAryBuilder.add(componentJsonObjectBuilder);
		}
		// Action keys are matched against components case-sensitively, before upper-casing, so
		// "db" and "DB" in the two maps would give two entries.
		for (String key : actions.keySet()) {
			if (!components.containsKey(key)) {
				// add to array
				if (actions.get(key) != null && actions.get(key).size() > 0) {
					ObjectBuilder.add(componentJsonObjectBuilder, "Component",
						key.toUpperCase());
					JsonArrayBuilder subComponentArray = factory.createArrayBuilder();
					for (String subcomponent : actions.get(key)) {
						subComponentArray.add(subcomponent);
					}
					ObjectBuilder.add(componentJsonObjectBuilder, "SubComponent",
						subComponentArray);
					subComponentArray = null;
				} else {
					ObjectBuilder.add(componentJsonObjectBuilder, "Component",
						key.toUpperCase());
				}
				jsonAryBuilder.add(componentJsonObjectBuilder);

			}

		}

		return jsonAryBuilder;
	}

	/**
	 * Copies the collection node set into a JSON array in the set's iteration order; the host name
	 * check only affects logging.
	 */
	private static JsonArrayBuilder buildNodeList() {
		JsonArrayBuilder nodeList = createJsonArray();
		if (!nodes.contains(hostName)) {
			TFACLogger.collectionlogger
				.info("Node list does not contain : " + hostName + " Adding to Set");
		}
		for (String node : nodes) {
			nodeList.add(node);
		}
		TFACLogger.collectionlogger.info("Node List Set : " + nodes.toString());
		return nodeList;
	}

	private static void addBasicData(JsonObjectBuilder base)
											 throws TFAException {
		ObjectBuilder.add(base, "hostname", hostName);
		// Uses currTime, captured in the constructor, rather than the current time.
		ObjectBuilder.add(base, "timestamp", customFormat.format(currTime));
	}

	/**
	 * Any exception after the try starts is only logged, so the fields added before the failure
	 * stay in the output and the rest of this section is simply missing.
	 */
	private static void addCollectionData(JsonObjectBuilder base)
													 throws TFAException {
		ze.getEvents();
		String tz = Properties.timezone;
		String collectionType = "Auto Collection";
		TFACLogger.collectionlogger.info("Adding Collection Data");
		try {
			// Applies the configured time zone to the shared formatter; with a null zone the
			// formatter keeps its previous zone.
			if (tz != null) {
				customFormat.setTimeZone(TimeZone.getTimeZone(tz));
			}
			ObjectBuilder.add(base, "CollectionId",
				collectionEntity.getCollectionId());
			ObjectBuilder.add(base, "StartTime",
				customFormat.format(collectionEntity.getStartTime()));
			ObjectBuilder.add(base, "EndTime",
				customFormat.format(collectionEntity.getEndTime()));
			ObjectBuilder.add(base, "TimeofExecution",
				customFormat.format(collectionEntity.getCollectionDate()));
			ObjectBuilder.add(base, "ComponentList", buildComponentListArray());
			ObjectBuilder.add(base, "RequestUser", collectionEntity.getRequestUser());
			ObjectBuilder.add(base, "InitiatingNode", collectionEntity.getMasterHost());
			// Node list and collection type come after the component list, so an exception there
			// drops only these trailing fields.
			ObjectBuilder.add(base, "CollectionNodeList", buildNodeList());
			if ((collectionEntity.isManual())) {
				collectionType = "Manual Collection";
			}
			ObjectBuilder.add(base, "CollectionType", collectionType);
			TFACLogger.collectionlogger.info("Completed : Adding Collection Data");
		} catch (Exception e) {
			TFACLogger.collectionlogger.error("Exception Raised Gathering Collection Data");
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Picks one of three outcomes: automatic collections list every event map from the zip entity;
	 * a null event list yields a single user-initiated SRDC entry; a non-null list that is empty
	 * or not marked auto yields an empty array.
	 */
	private static void addInitiatingEvents(JsonObjectBuilder base)
														throws TFAException {
		JsonArrayBuilder eventArray = createJsonArray();
		JsonObjectBuilder eventObject = createJsonObject();
		String eventSearchString = "";
		String eventComponent = "";
		TFACLogger.collectionlogger.info("Adding Initiating Events Data");
		try {
			List<Map<String, String>> events = ze.getEvents();
			TFACLogger.collectionlogger.info("Initiating Events metadata : " + events);
			if (events != null) {
				// Only the first map's collectionType decides whether the whole list is treated as
				// an automatic collection.
				if ((events.size() > 0)
					&& events.get(0).containsKey("collectionType")
					&& events.get(0).get("collectionType").equals("auto")) {
					TFACLogger.collectionlogger.info("Initiating Events : Auto Collection");
					for (Map<String, String> map : events) {
						eventSearchString = map.get("searchString");
						String eventString = map.get("str");
						eventComponent = map.get("component");
						TFACLogger.collectionlogger
							.info("Event metadata SS: " + eventSearchString);
						TFACLogger.collectionlogger
							.info("Event metadata ST: " + eventString);
						TFACLogger.collectionlogger
							.info("Event metadata CO: " + eventComponent);
						ObjectBuilder.add(eventObject, "EventName",
							map.get("eventName") == null ? ""
								: map.get("eventName").toString());
						ObjectBuilder.add(eventObject, "EventSearchString",
							map.get("searchString") == null ? ""
								: map.get("searchString").toString());
						ObjectBuilder.add(eventObject, "EventString",
							map.get("str") == null ? "" : map.get("str").toString());
						ObjectBuilder.add(eventObject, "EventComponent",
							map.get("component") == null ? ""
								: map.get("component").toString());
						ObjectBuilder.add(eventObject, "EventDatabase",
							map.get("database") == null ? ""
								: map.get("database").toString());
						ObjectBuilder.add(eventObject, "EventSourceFile",
							map.get("fileName") == null ? ""
								: map.get("fileName").toString());
						// The stored timestamp is reparsed with the EEE pattern and re-emitted in
						// the ISO-like pattern; a parse failure skips to the catch and replaces
						// the whole section with a failure string.
						ObjectBuilder.add(eventObject, "EventTime",
							map.get("timestamp") == null ? "" : customFormat
								.format(customEEEFormat.parse(map.get("timestamp"))));
						eventArray.add(eventObject);
					}
				}
			} else {
				// User-initiated branch: the SRDC time must match MMM/dd/yyyy HH:mm:ss, or parse
				// throws and the section falls back to the failure text.
				ObjectBuilder.add(eventObject, "EventName", "User Initiated");
				ObjectBuilder.add(eventObject, "SRDC", getShortSRDCName());
				ObjectBuilder.add(eventObject, "EventTime", Optional.ofNullable(
					customFormat.format(dateFormatSrdcEvent.parse(srdcEventTime)))
					.orElse("NONE"));
				eventArray.add(eventObject);
			}
			TFACLogger.collectionlogger.info("DATA" + eventArray.toString());
			ObjectBuilder.add(base, "InitiatingEvents", eventArray);
			TFACLogger.collectionlogger
				.info("Completed : Adding Initiating Events Data");
		} catch (Exception e) {
			TFACLogger.collectionlogger
				.error("Exception Raised Gathering Initiating Events Data");
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
			ObjectBuilder.add(base, "InitiatingEvents",
				"Failed to Gather Initiating Events Data");
		}
	}

	/**
	 * Always produces a one-element array describing the local node's zip; CollectionTime is fixed
	 * at 0.
	 */
	private static void addNodeCollectionData(JsonObjectBuilder base)
														 throws TFAException {
		JsonArrayBuilder eventArray = createJsonArray();
		JsonObjectBuilder eventObject = createJsonObject();
		ObjectBuilder.add(eventObject, "CollectionTime", 0);
		ObjectBuilder.add(eventObject, "Host", collectionEntity.getHostname());
		ObjectBuilder.add(eventObject, "Tag", collectionEntity.getTag());
		ObjectBuilder.add(eventObject, "ZipFileName",
			collectionEntity.getZipFileName());
		ObjectBuilder.add(eventObject, "ZipFileSize",
			collectionEntity.getZipFileSize());
		ObjectBuilder.add(eventObject, "Redaction", redaction);
		eventArray.add(eventObject);
		ObjectBuilder.add(base, "NodeCollection", eventArray);
	}

	/**
	 * Queries the event index for all events between the collection start and end times and copies
	 * selected fields of each into an EventsInPeriod array.
	 */
	private static void addEventsInPeriodData(JsonObjectBuilder base) throws TFAException {
		JsonObjectBuilder eventObject = createJsonObject();
		JsonArrayBuilder eventArray = createJsonArray();
		String eventName = "";
		String eventString = "";
		String eventComponent = "";
		String eventDatabase = "";

		String eventInstance = "";
		String eventPDB = "";
		String eventSourceFile = "";
		String eventTime = "";

		String eventChainIncidentState = "";

		String eventTraceFile = "";
		TFACLogger.collectionlogger.info("Gathering Events in Period Data");
		try {
			String from = dateFormat.format(collectionEntity.getStartTime());
			String to = dateFormat.format(collectionEntity.getEndTime());
			// Each pair is a field name and a filter value; an empty value appears to leave that
			// field unconstrained, and only data_type, from and to carry values here.
			String[][] searchvalues = new String[][]{{"data_type", "event"}, {"hostname", ""}, {"component", ""}, {"from", from},
				{"to", to}, {"name", ""}, {"content", ""}, {"source", ""}, {"timestamp", ""}, {"source_path", ""}, {"source_type", ""}, {"database", ""},
				{"instance", ""}, {"pdbname", ""}, {"tracefile", ""}, {"collectionid", ""}};
			TFACLogger.collectionlogger.info("Querying for Events: From : " + from + " To : " + to);
			List<HashMap<String, String>> events = getEvents(searchvalues);
			for (HashMap<String, String> fields : events) {
				TFACLogger.collectionlogger.info("Processing returned event Fields: " + fields);
				// A returned event without a name makes toUpperCase throw, which discards the
				// whole section in favour of the failure string.
				eventName = fields.get("name").toUpperCase();
				eventComponent = fields.get("component");
				eventString = fields.get("content");
				String eventHostName = fields.get("hostname");
				eventDatabase = fields.get("database");
				eventInstance = fields.get("instance");
				eventPDB = fields.get("pdbname");
				eventSourceFile = fields.get("source_path");
				String eventSourceType = fields.get("source_type");
				String eventSource = fields.get("source");
				eventTime = fields.get("timestamp");
				String eventID = fields.get("collectionid");
				eventChainIncidentState = fields.get("chaincidentstate");
				eventTraceFile = fields.get("tracefile");
				ObjectBuilder.add(eventObject, "EventName", eventName == null ? "" : eventName);
				ObjectBuilder.add(eventObject, "EventString",
					eventString == null ? "" : eventString);
				ObjectBuilder.add(eventObject, "EventComponent",
					eventComponent == null ? "" : eventComponent);
				ObjectBuilder.add(eventObject, "EventDatabase",
					eventDatabase == null ? "" : eventDatabase);
				ObjectBuilder.add(eventObject, "EventInstance",
					eventInstance == null ? "" : eventInstance);
				ObjectBuilder.add(eventObject, "EventPDB",
					eventPDB == null ? "" : eventPDB);
				ObjectBuilder.add(eventObject, "EventSourceFile",
					eventSourceFile == null ? ""
						: eventSourceFile);
				// Index timestamps are in the compact yyyyMMddHHmmssSSS form and are converted to
				// the output pattern in the zone set by addCollectionData.
				ObjectBuilder.add(eventObject, "EventTime",
					eventTime == null ? ""
						: customFormat.format(dateFormat.parse(eventTime)));
				ObjectBuilder.add(eventObject, "EventTraceFile",
					eventTraceFile == null ? ""
						: eventTraceFile);
				eventArray.add(eventObject);
			}
			ObjectBuilder.add(base, "EventsInPeriod", eventArray);
			TFACLogger.collectionlogger.info("Completed : Gathering Events in Period Data");
		} catch (Exception e) {
			TFACLogger.collectionlogger
				.error("Exception Raised Gathering Events in  Period Data");
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
			ObjectBuilder.add(base, "EventsInPeriod",
				"Exception Gathering Events in  Period Data");
		}
	}

	/**
	 * For each automatic event with a searchString, queries the event index by name across all
	 * time and collects the matches into a SimilarEvents array.
	 */
	private static void addSimilarEventsData(JsonObjectBuilder base)
														 throws TFAException {
		JsonObjectBuilder eventObject = createJsonObject();
		JsonArrayBuilder eventArray = createJsonArray();
		String eventName = "";
		String eventString = "";
		String eventComponent = "";
		String eventDatabase = "";
		String eventInstance = "";
		String eventPDB = "";
		String eventSourceFile = "";
		String eventTime = "";
		String eventChainIncidentState = "";
		String eventTraceFile = "";
		String eventSearchString = "";
		TFACLogger.collectionlogger.info("Gathering Similar Events Data");
		try {
			List<Map<String, String>> events = ze.getEvents();
			if (events != null) {
				TFACLogger.collectionlogger.info("metadata : " + events);
				if ((events.size() > 0)
					&& events.get(0).containsKey("collectionType")
					&& events.get(0).get("collectionType").equals("auto")) {
					for (Map<String, String> event : events) {
						if (event.containsKey("searchString")) {
							// Removes every ".*" wildcard so the pattern becomes a plain name, for
							// example "ORA-.*600" becomes "ORA-600".
							eventSearchString = event.get("searchString").toString()
								.replaceAll("\\.\\*", "");
							String from = "";
							String to = "";
							// Empty from and to values leave the query unbounded in time, unlike
							// the period query.
							String[][] searchvalues = new String[][]{{"data_type", "event"}, {"hostname", ""}, {"component", ""}, {"from", from},
								{"to", to}, {"name", eventSearchString}, {"content", ""}, {"source", ""}, {"timestamp", ""}, {"source_path", ""}, {"source_type", ""}, {"database", ""},
								{"instance", ""}, {"pdbname", ""}, {"tracefile", ""}, {"collectionid", ""}};
							TFACLogger.collectionlogger
								.info("Querying for Events: " + eventSearchString);
							List<HashMap<String, String>> results = getEvents(searchvalues);
							for (HashMap<String, String> fields : results) {
								TFACLogger.collectionlogger
									.info("Processing returned event Fields: " + fields);
								eventName = fields.get("name").toUpperCase();
								eventComponent = fields.get("component");
								eventString = fields.get("content");
								String eventHostName = fields.get("hostname");
								eventDatabase = fields.get("database");
								eventInstance = fields.get("instance");
								eventPDB = fields.get("pdbname");
								eventSourceFile = fields.get("source_path");
								String eventSourceType = fields.get("source_type");
								String eventSource = fields.get("source");
								eventTime = fields.get("timestamp");
								String eventID = fields.get("collectionid");
								eventChainIncidentState = fields.get("chaincidentstate");
								eventTraceFile = fields.get("tracefile");
								ObjectBuilder.add(eventObject, "EventName", eventName == null ? "" : eventName);
								ObjectBuilder.add(eventObject, "EventString", eventString == null ? "" : eventString);
								ObjectBuilder.add(eventObject, "EventComponent", eventComponent == null ? "" : eventComponent);
								ObjectBuilder.add(eventObject, "EventDatabase", eventDatabase == null ? "" : eventDatabase);
								ObjectBuilder.add(eventObject, "EventInstance",
									eventInstance == null ? "" : eventInstance);
								ObjectBuilder.add(eventObject, "EventPDB",
									eventPDB == null ? "" : eventPDB);
								ObjectBuilder.add(eventObject, "EventSourceFile", eventSourceFile == null ? "" : eventSourceFile);
								ObjectBuilder.add(eventObject, "EventTime",
									eventTime == null ? ""
										: customFormat.format(dateFormat.parse(eventTime)));
								ObjectBuilder.add(eventObject, "EventTraceFile",
									eventTraceFile == null ? ""
										: eventTraceFile);
								eventArray.add(eventObject);
							}
						} else {
							TFACLogger.collectionlogger.info("No SearchString to Query");
						}
					}
				}
			} else {
				TFACLogger.collectionlogger.info("Metadata is Null");
			}
			ObjectBuilder.add(base, "SimilarEvents", eventArray);
		} catch (Exception e) {
			TFACLogger.collectionlogger
				.error("Exception Raised generating Similar Events Data");
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);

		}
		TFACLogger.collectionlogger.info("Completed : Gathering Similar Events Data");
	}

	/**
	 * Reads <oracle base>/crsdata/<host>/crf/db/events/events.log line by line, treating each line
	 * as a flat JSON object and copying its fields into one array element.
	 */
	private static void addNodeMemberShipHistoryData(JsonObjectBuilder base) throws TFAException {
		JsonObjectBuilder nodeHistoryObject = createJsonObject();
		JsonArrayBuilder jsonArray = createJsonArray();
		TFACLogger.collectionlogger.info("Gathering Node Membership History Data");
		String eventFile = Properties.getOracleBase() + File.separator
			+ "crsdata" + File.separator + hostName + File.separator + "crf"
			+ File.separator + "db" + File.separator + "events"
			+ File.separator + "events.log";
		// An unreadable or missing file adds no NodeMembershipHistory key at all; only read or
		// parse errors add the failure string.
		if (new File(eventFile).canRead()) {
			try (BufferedReader br = new BufferedReader(
				new FileReader(eventFile))) {
				String sCurrentLine = "";
				while ((sCurrentLine = br.readLine()) != null) {
					// Each line is parsed independently, so the file is expected to hold one JSON
					// record per line.
					Map<String, String> event = JSONUtil
						.getJSONFields(sCurrentLine);
					for (Map.Entry<String, String> entry : event.entrySet()) {
						ObjectBuilder.add(nodeHistoryObject, entry.getKey(),
							entry.getValue());
					}
					jsonArray.add(nodeHistoryObject);
				}
				ObjectBuilder.add(base, "NodeMembershipHistory", jsonArray);
			} catch (Exception e) {
				TFACLogger.collectionlogger
					.error("Exception Raised generating Node Membership History Data");
				TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
				ObjectBuilder.add(base, "NodeMembershipHistory",
					"Failed to Add Node Membership History Data");
			}
			TFACLogger.collectionlogger
				.info("Completed : Gathering Node Membership History Data");

		} else {
			TFACLogger.collectionlogger.info(
				"Unable to read events file : " + eventFile);
		}

	}

	/**
	 * Writes the short SRDC name and the raw, unparsed SRDC event time as given to the
	 * constructor.
	 */
	private static void addSRDCData(JsonObjectBuilder base) throws TFAException {
		JsonObjectBuilder srdcObject = createJsonObject();
		try {
			if (srdcNames.length() > 0) {
				TFACLogger.collectionlogger.info("Gathering SRDC Data For : " + srdcNames);
				ObjectBuilder.add(srdcObject, "SRDC_NAME", getShortSRDCName());
				ObjectBuilder.add(srdcObject, "SRDC_EVENT_TIME", srdcEventTime);
				ObjectBuilder.add(base, "SRDC", srdcObject);
			} else {
				TFACLogger.collectionlogger.info("No SRDC Data to Add");
			}
		} catch (Exception e) {
			TFACLogger.collectionlogger.error("Exception Raised generating SRDC Data");
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
			ObjectBuilder.add(base, "SRDC", "Failed to Add SRDC Data");
		}
		TFACLogger.collectionlogger.info("Completed : Gathering SRDC Data For : " + srdcNames);
	}

	/**
	 * OS_KERNEL comes from the JVM's os.version property and OS_PLATFORM from the shared
	 * Properties class.
	 */
	private static void addMachineData(JsonObjectBuilder base)
													 throws TFAException {
		JsonObjectBuilder machineObject = createJsonObject();
		TFACLogger.collectionlogger.info("Adding Machine Data");
		try {
			ObjectBuilder.add(machineObject, "OS_PLATFORM", Properties.platform);
			ObjectBuilder.add(machineObject, "OS_KERNEL",
				System.getProperty("os.version"));
			ObjectBuilder.add(machineObject, "OS_VERSION", System.getProperty("UNKNOWN"));
			ObjectBuilder.add(base, "MACHINE", machineObject);
		} catch (Exception e) {
			TFACLogger.collectionlogger
				.error("Exception Raised generating Machine Data");
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
			ObjectBuilder.add(base, "MACHINE", "Failed to Add Machine Data");
		}
	}

	/**
	 * Each field falls back to "UNKNOWN" when its source returns null, so the GRID object always
	 * has all seven keys unless a source throws.
	 */
	private static void addGridInfrastructureData(JsonObjectBuilder base) throws TFAException {
		JsonObjectBuilder gridObject = createJsonObject();
		TFACLogger.collectionlogger.info("Gathering Grid Data");
		try {
			ObjectBuilder.add(gridObject, "CRS_ACTIVE_VERSION", Optional.ofNullable(Properties.crsVersion).orElse("UNKNOWN"));
			ObjectBuilder.add(gridObject, "CRS_PATCH_VERSION", Optional.ofNullable(Properties.crsPatchVersion).orElse("UNKNOWN"));
			ObjectBuilder.add(gridObject, "CRS_SOFTWARE_VERSION", Optional.ofNullable(null).orElse("UNKNOWN"));
			ObjectBuilder.add(gridObject, "CRS_HOME", Optional.ofNullable(Properties.getCRSHome()).orElse("UNKNOWN"));
			ObjectBuilder.add(gridObject, "CLUSTER_NAME", Optional.ofNullable(Properties.getClusterName()).orElse("UNKNOWN"));
			ObjectBuilder.add(gridObject, "CLUSTER_CLASS", Optional.ofNullable(Properties.getClusterClass()).orElse("UNKNOWN"));
			ObjectBuilder.add(gridObject, "TIMEZONE", Optional.ofNullable(TimeZoneUtil.getCRSTimeZone()).orElse("UNKNOWN"));
			ObjectBuilder.add(base, "GRID", gridObject);
		} catch (Exception e) {
			TFACLogger.collectionlogger.error("Exception Raised generating GI Data");
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
			ObjectBuilder.add(base, "GRID", "Failed to Add GRID Data");
		}
		TFACLogger.collectionlogger.info("Completed : Gathering Grid Data");
	}

	/**
	 * Parses tfa_database_configs.txt into DB_NAME lines and keyed settings, then emits one
	 * DATABASE element per DB_NAME with its settings and instances looked up by "<db>%<SETTING>"
	 * keys.
	 */
	private static void addDatabaseData(JsonObjectBuilder base)
													throws TFAException {
		JsonObjectBuilder dbObject = createJsonObject();
		JsonArrayBuilder dbArray = createJsonArray();
		JsonObjectBuilder instanceObject = createJsonObject();
		JsonArrayBuilder instanceArray = createJsonArray();
		TFACLogger.collectionlogger.info("Gathering Database Data");
		// The try-with-resources closes the reader on every path; a missing file throws and the
		// section becomes the failure string.
		try (BufferedReader br = new BufferedReader(
			new FileReader(Properties.internalDir + File.separator
				+ "tfa_database_configs.txt"));) {
			String sCurrentLine;
			List<String> configList = new ArrayList<String>();
			Map<String, String> configMap = new HashMap<String, String>();
			while ((sCurrentLine = br.readLine()) != null) {
				// Lines whose trimmed text ends in "=" carry no value and would give no second
				// element after split, so they are skipped.
				if (sCurrentLine.trim().endsWith("=")){
					TFACLogger.collectionlogger.info("Skipping Line with no value : " + sCurrentLine);
					continue;
				}

				// Only the text between the first and second "=" is kept, so a value that contains
				// "=" is cut short; a line with no "=" throws and fails the whole section.
				if (sCurrentLine.startsWith("DB_NAME")) {
					configList.add(sCurrentLine.split("=")[1]);
				} else {
					// Settings from all databases share one map, and a repeated key keeps the last
					// value read.
					configMap.put(sCurrentLine.split("=")[0], sCurrentLine.split("=")[1]);
				}
			}
			for (String db : configList) {
				ObjectBuilder.add(dbObject, "NAME", db);
				ObjectBuilder.add(dbObject, "DB_HOME",Optional.ofNullable(configMap.get(db + "%ORACLE_HOME")).orElse("UNKNOWN"));
				ObjectBuilder.add(dbObject, "DB_UNIQUE_NAME", Optional.ofNullable(configMap.get(db + "%DB_UNIQUE_NAME")).orElse("UNKNOWN"));
				ObjectBuilder.add(dbObject, "DB_ROLE", Optional.ofNullable(configMap.get(db + "%DATABASE_ROLE")).orElse("UNKNOWN"));
				ObjectBuilder.add(dbObject, "DB_VERSION", Optional.ofNullable(configMap.get(db + "%ORACLE_VERSION")).orElse("UNKNOWN"));
				ObjectBuilder.add(dbObject, "TIMEZONE", Optional.ofNullable(null).orElse("UNKNOWN"));
				ObjectBuilder.add(dbObject, "IN_COLLECTION", Optional.ofNullable(null).orElse("UNKNOWN"));

				// INSTANCE_NAMES is a comma-separated list of name|host pairs, for example
				// "a1|h1,a2|h2" gives two instance entries.
				if (configMap.get(db + "%INSTANCE_NAMES") != null) {
					for (String instance : configMap.get(db + "%INSTANCE_NAMES").split(",")) {
						// An entry without "|" makes index 1 out of range, which fails the whole
						// DATABASE section.
						ObjectBuilder.add(instanceObject, "NAME", Optional.ofNullable(instance.split("\\|")[0]).orElse("UNKNOWN"));
						ObjectBuilder.add(instanceObject, "INSTANCE_HOSTNAME", Optional.ofNullable(instance.split("\\|")[1]).orElse("UNKNOWN"));
						instanceArray.add(instanceObject);
					}

				}
				ObjectBuilder.add(dbObject, "INSTANCE", instanceArray);
				dbArray.add(dbObject);
			}
			ObjectBuilder.add(base, "DATABASE", dbArray);

		} catch (Exception e) {
			TFACLogger.collectionlogger.error("Exception Raised generating Database Data");
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
			ObjectBuilder.add(base, "DATABASE", "Failed to Add Database Data");
		}
		TFACLogger.collectionlogger.info("Completed : Gathering Database Data");

	}

	/**
	 * Copies every property from the TFA config properties file into TFA_CONFIG, alongside the
	 * build version and build id.
	 */
	private static void addTFAConfigData(JsonObjectBuilder base)
												 throws TFAException {
		TFACLogger.collectionlogger.info("Gathering TFA Config Data");
		try (FileInputStream in = new FileInputStream(
			Properties.configPropertiesFile);) {
			java.util.Properties cfgProps = new java.util.Properties();
			// Standard Properties parsing: later duplicate keys win, and the enumeration order is
			// not the file order.
			cfgProps.load(in);
			Enumeration<?> e = cfgProps.propertyNames();
			String key = "";
			JsonObjectBuilder propsBuilder = createJsonObject();
			JsonObjectBuilder tfaObject = createJsonObject();
			ObjectBuilder.add(tfaObject, "tfa_version", Properties.buildVersion);
			ObjectBuilder.add(tfaObject, "tfa_buildid", Properties.buildId);
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				ObjectBuilder.add(propsBuilder, key, cfgProps.getProperty(key));
			}
			ObjectBuilder.add(tfaObject, "TFA_CONFIG_PROPERTIES", propsBuilder);
			ObjectBuilder.add(base, "TFA_CONFIG", tfaObject);
		} catch (IOException e) {
			TFACLogger.collectionlogger
				.error("IOException Raised for " + Properties.configPropertiesFile);
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
		} catch (Exception e) {
			TFACLogger.collectionlogger.error("Exception Gatherind TFA_CONFIG Data ");
			TFACLogger.collectionlogger.error("Exception: " + e.getMessage(), e);
			ObjectBuilder.add(base, "TFA_CONFIG", "Failed to Add TFA Config Data");
		}
		TFACLogger.collectionlogger.info("Completed : Gathering TFA Config Data");
	}
}
