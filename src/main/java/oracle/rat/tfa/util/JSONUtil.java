package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.analysis.Globals.Global;

public class JSONUtil {

	/** Parses text that holds a JSON object. */
	private static JsonObject parseObject(String json) {
		if (json == null) {
			throw new JsonException("No JSON text");
		}
		try (JsonParser parser = Json.createParser(new StringReader(json))) {
			if (!parser.hasNext() || parser.next() != JsonParser.Event.START_OBJECT) {
				throw new JsonException("Not a JSON object");
			}
			return parser.getObject();
		}
	}

	/** The text of a value: strings without quotes, everything else as JSON text. */
	private static String valueToString(JsonValue value) {
		if (value instanceof JsonString) {
			return ((JsonString) value).getString();
		}
		return value.toString();
	}

	public static boolean isJSONValid(String json) {
		try {
			parseObject(json);
			return true;
		} catch (JsonException e) {
			// an array of objects is valid too (queryEvent's event list)
			try (javax.json.JsonReader reader = Json.createReader(new StringReader(json == null ? "" : json))) {
				reader.readArray();
				return true;
			} catch (JsonException e1) {
				return false;
			}
		}
	}

	/** The top-level fields of a JSON object as text values, or null if the text is not a JSON object. */
	@SuppressWarnings("unchecked")
	public static <V> HashMap<String, V> getJSONFields(String json) {
		try {
			HashMap<String, V> fields = new HashMap<String, V>();
			for (Map.Entry<String, JsonValue> e : parseObject(json).entrySet()) {
				fields.put(e.getKey(), (V) valueToString(e.getValue()));
			}
			return fields;
		} catch (JsonException e) {
			TFACLogger.logger.debug("getJSONFields invalid JSON : " + e.getMessage());
			return null;
		}
	}

	/** Value of a top-level field, or null if absent; throws JsonException on invalid JSON. */
	public static String getFieldFromJsonString(String field, String json) {
		JsonValue value = parseObject(json).get(field);
		return value == null ? null : valueToString(value);
	}

	/** Fills the keys of fields with the values the JSON object has for them. */
	public static HashMap<String, String> populateFieldsFromJSONFields(String json, HashMap<String, String> fields) {
		JsonObject obj = parseObject(json);
		for (String key : fields.keySet()) {
			JsonValue value = obj.get(key);
			if (value != null) {
				fields.put(key, valueToString(value));
			}
		}
		return fields;
	}

	/** The non-empty lines of a file (one JSON record per line). */
	public static List<String> jsonFileToList(String fileName) {
		List<String> records = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					records.add(line.trim());
				}
			}
		} catch (IOException e) {
			TFACLogger.logger.error("Failed to read JSON file " + fileName + " : " + e.getMessage());
		}
		return records;
	}

	/** The content of a file, or null if it cannot be read. */
	public static String jsonFileToString(String fileName) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			TFACLogger.logger.error("Failed to read JSON file " + fileName + " : " + e.getMessage());
			return null;
		}
		return sb.toString().trim();
	}

	public static boolean writeJson(JsonObject json, String fileName) {
		try (JsonWriter writer = Json.createWriter(new FileWriter(fileName))) {
			writer.writeObject(json);
			return true;
		} catch (IOException | JsonException e) {
			TFACLogger.logger.error("Failed to write JSON file " + fileName + " : " + e.getMessage());
			return false;
		}
	}

	/**
	 * Turns one sqlticker payload (a JSON object) into in-memory records of dataType.
	 * Each array of objects in the payload is a list of records, which inherit the payload's
	 * scalar fields; a payload without such arrays is one record. Returns the db_unique_name
	 * the payload comes from and the records keyed by host_INT_db_INT_n.
	 */
	public static Pair<String, HashMap<String, HashMap<String, String>>> convertSqlTickerDataToInMemStruc(String dataType, String jsonText) {
		JsonObject payload = parseObject(jsonText);
		HashMap<String, String> common = new HashMap<String, String>();
		List<JsonObject> records = new ArrayList<JsonObject>();
		for (Map.Entry<String, JsonValue> e : payload.entrySet()) {
			JsonValue value = e.getValue();
			if (value instanceof JsonArray) {
				for (JsonValue item : (JsonArray) value) {
					if (item instanceof JsonObject) {
						records.add((JsonObject) item);
					}
				}
			} else if (!(value instanceof JsonObject)) {
				common.put(e.getKey(), valueToString(value));
			}
		}
		if (records.isEmpty()) {
			records.add(payload);
		}
		String sourceName = common.get("db_unique_name");
		for (int i = 0; sourceName == null && i < records.size(); i++) {
			JsonValue db = records.get(i).get("db_unique_name");
			sourceName = db == null ? null : valueToString(db);
		}
		if (sourceName == null) {
			sourceName = "";
		}
		HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
		int n = 0;
		for (JsonObject record : records) {
			HashMap<String, String> fields = new HashMap<String, String>(common);
			for (Map.Entry<String, JsonValue> e : record.entrySet()) {
				if (!(e.getValue() instanceof JsonArray) && !(e.getValue() instanceof JsonObject)) {
					fields.put(e.getKey(), valueToString(e.getValue()));
				}
			}
			fields.put("data_type", dataType);
			if (!fields.containsKey("hostname")) {
				fields.put("hostname", Global.myhostname);
			}
			result.put(Global.myhostname + "_INT_" + sourceName + "_INT_" + n++, fields);
		}
		return new Pair<String, HashMap<String, HashMap<String, String>>>(sourceName, result);
	}
}
