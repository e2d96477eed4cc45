/*
 * Turns a plugin request into a TFA command and runs it through CommandLine.processTFARequest.
 * processRequest picks the port file by comparing the daemon owner in the TFA properties file with
 * the current user. It then uses parseRequestConfig to copy the JSON config into a string map and
 * builds a command from hostname, action, the request JSON and optional flags. The command is
 * masked and passed with the TFA home and port as arguments. The plugin named "cnsmon" reads and
 * sends three extra settings.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.HashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class TFAPlugin {

	public String pluginName = null;
	public String tfaHome = null;

	public TFAPlugin(String name, String tfaHome) {
		this.pluginName = name;
		this.tfaHome = tfaHome;
	}

	/**
	 * Copies config fields into map as strings. hostname, action and clusterwide are read for
	 * every plugin, so a config without them makes getString or getBoolean throw.
	 */
	public void parseRequestConfig(String config, HashMap<String, String> map) {
		JsonReader jsonReader = Json.createReader(new StringReader(config));
		JsonObject cfg = null;
		cfg = jsonReader.readObject();
		jsonReader.close();

		map.put("hostname", cfg.getString("hostname"));
		map.put("action", cfg.getString("action"));
		// Stored as "true" or "false" so processRequest can compare it as text.
		map.put("clusterwide", String.valueOf(cfg.getBoolean("clusterwide")));
		if (pluginName.equalsIgnoreCase("cnsmon")) {
			map.put("indexChanges",
					String.valueOf(cfg.getBoolean("indexChanges")));
			map.put("keyList", cfg.getString("keyList"));
			map.put("notifyLevel", cfg.getString("notifyLevel"));
		}
	}

	public String processRequest(String json, String config) {

		String rootuser = Utilities.getSetupValue("DAEMON_OWNER",
				Properties.tfaPropertiesFile);
		String crsowner = Properties.getUserName();

		boolean isRoot = false;
		String tfaport = "";

		// isRoot is true only when the daemon owner equals the current user; a missing owner
		// selects NonRootport.txt.
		if (rootuser != null && rootuser.equals(crsowner)) {
			isRoot = true;
		}

		tfaport = get_TFA_port(isRoot);

		String command = "";
		String output = "";

		HashMap maps = new HashMap<String, String>();
		maps.put("json", json);
		parseRequestConfig(config, maps);

		// With hostname "h1" and action "act" this gives "h1:act:-json_TFAARGSEP_<json>"; each
		// later option is joined with the same _TFAARGSEP_ marker.
		command = (String) maps.get("hostname") + ":"
				+ (String) maps.get("action") + ":" + "-json_TFAARGSEP_" + json;
		if (((String) maps.get("clusterwide")).equalsIgnoreCase("true")) {
			command = command + "_TFAARGSEP_" + "-c";
		}
		if (pluginName.equalsIgnoreCase("cnsmon")) {
			if (((String) maps.get("indexChanges")).equalsIgnoreCase("true")) {
				command = command + "_TFAARGSEP_" + "-indexChanges";
				// An empty key list is sent as the literal "null" so the argument after
				// -indexChanges is always present.
				if (((String) maps.get("keyList")).equalsIgnoreCase("")) {
					command = command + "_TFAARGSEP_" + "null";
				} else {
					command = command + "_TFAARGSEP_"
							+ (String) maps.get("keyList");
				}
			}
			// notifyLevel is appended for every cnsmon request, whether or not indexChanges is
			// true.
			command = command + "_TFAARGSEP_" + "-notifyLevel"
					+ "_TFAARGSEP_" + (String) maps.get("notifyLevel");
		}

		TFACLogger.clientlogger.debug("TFAPlugin: tfaHome - " + tfaHome);
		TFACLogger.clientlogger.debug("TFAPlugin: port - " + tfaport);
		TFACLogger.clientlogger.debug("TFAPlugin: command - " + command);
		String maskedCmd = Utilities.maskSplChars(command);
		TFACLogger.clientlogger.debug("TFAPlugin: command - " + maskedCmd);

		// Only the masked command goes to processTFARequest; the unmasked form appears only in the
		// debug log above.
		String[] args = { "-tfaHome", tfaHome, "-port", tfaport, maskedCmd };

		output = CommandLine.processTFARequest(args);
		TFACLogger.clientlogger.debug("TFAPlugin: processTFARequest output - "
				+ output);

		return output;

	}

	/**
	 * Returns the trimmed last line of internal/port.txt or internal/NonRootport.txt under
	 * tfaHome; a missing, unreadable or empty file is logged and yields an empty string.
	 */
	public String get_TFA_port(boolean isRoot) {
		String filename = "";
		if (isRoot) {
			filename = tfaHome + File.separator + "internal" + File.separator
					+ "port.txt";
		} else {
			filename = tfaHome + File.separator + "internal" + File.separator
					+ "NonRootport.txt";
		}

		File file = new File(filename);
		BufferedReader b;
		String whole_data = "";

		try {
			b = new BufferedReader(new FileReader(file));
			String readLine = "";

			// Each line overwrites the previous one, so lines "a" then "b " give "b".
			while ((readLine = b.readLine()) != null) {
				whole_data = readLine;
			}
		} catch (Exception ex) {

			TFACLogger.clientlogger.error("Exception encountered - "
					+ ex.getMessage());
		}
		return whole_data.trim();
	}
}
