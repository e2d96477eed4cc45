package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class TFADbUtlIndexer {

	TFADbUtlIndexer() {

	}

	/*
	 * Indexes a single record given as a field name to field value map.
	 * Server, package, parameter and product records that already exist in
	 * the index are skipped; disk and network resources are recorded in
	 * discoveredResList and registered as server resources.
	 */

	public static boolean indexFields(HashMap<String, String> fields, boolean uniquerec_flag, List<String> columns,
			boolean asc_flag, boolean process_data, HashMap<String, HashMap<String, String>> discoveredResList) {

		try {

			String last_data_type = "";
			String last_hostname = "";
			String last_timestamp = "";

			boolean process = true;

			if (discoveredResList == null)
				discoveredResList = new HashMap<String, HashMap<String, String>>();

			if (process_data) {
				last_data_type = fields.get("data_type");
				last_hostname = fields.get("hostname");
				last_timestamp = fields.get("timestamp");

			}

			for (String name : fields.keySet()) {
				TFACLogger.isalogger.debug("TFADbUtlIndexer entry : " + name + " " + fields.get(name));
			}

			if (fields.containsValue("server") || fields.containsValue("server_ospackages")
					|| fields.containsValue("server_osparameter") || fields.containsValue("product_patch")
					|| fields.containsValue("product")) {
				String datatype = "";
				String keyvalue = "";
				HashMap tempfields = new HashMap();

				if (fields.containsValue("server")) {
					datatype = "server";
					keyvalue = fields.get("hostname");
					tempfields.put("domainname", fields.get("domainname"));
					tempfields.put("osname", fields.get("osname"));
					tempfields.put("osversion", fields.get("osversion"));
				}

				else if (fields.containsValue("server_ospackages")) {
					datatype = "server_ospackages";
					keyvalue = fields.get("package");
					tempfields.put("package", keyvalue);
				}

				else if (fields.containsValue("server_osparameter")) {
					datatype = "server_osparameter";
					keyvalue = fields.get("name");
					tempfields.put("name", keyvalue);
					tempfields.put("value", fields.get("value").trim());
				}

				else if (fields.containsValue("product_patch")) {
					datatype = "product_patch";
					keyvalue = fields.get("patch_number").trim();
					tempfields.put("patch_number", keyvalue);
				}

				else if (fields.containsValue("product")) {
					datatype = "product";
					keyvalue = fields.get("product_name");
					tempfields.put("product_name", fields.get("product_name"));
					tempfields.put("central_inventory", fields.get("central_inventory"));
					tempfields.put("home_path", fields.get("home_path"));
					tempfields.put("owner", fields.get("owner"));
					tempfields.put("base", fields.get("base"));
					tempfields.put("opatch_version", fields.get("opatch_version"));
				}

				tempfields.put("data_type", datatype);
				tempfields.put("hostname", fields.get("hostname"));

				if (TFADbUtlHelper.existsIndexEntry(tempfields)) {
					process = false;
					TFACLogger.isalogger.debug("TFADbUtlIndexer index entry found for " + datatype + " : " + keyvalue);
					if (fields.containsValue("server_osparameter")) {
						fields.put("previous_value", fields.get("value").trim());
					}
				} else {
					if (fields.containsValue("server_osparameter")) {
						tempfields.put("value", "");
						List listvalues = TFADbUtlHelper.getIndexEntry(tempfields, true, 1);
						if (listvalues != null) {
							try
							{
								fields.put("previous_value", ((String) ((HashMap) listvalues.get(0)).get("value")).trim());
							}
							catch (Exception e)
							{
								fields.put("previous_value", "null");
							}
						} 
						else
						{
							fields.put("previous_value", "null");
						}
					}
				}
			}

			if (fields.containsValue("server_disk") || fields.containsValue("server_network")) {
				String keyname = "";
				String keyvalue = "";
				String res_type = "server_resource";
				String datatype = fields.get("data_type");
				String hostname = fields.get("hostname");

				if (fields.containsValue("server_disk")) {
					keyname = "filesystem";
					keyvalue = fields.get(keyname);
				}

				else if (fields.containsValue("server_network")) {
					keyname = "interface";
					keyvalue = fields.get(keyname);
				}

				if (hostname == null)
					hostname = "";

				HashMap hdiscores = new HashMap();

				if (!discoveredResList.containsKey(datatype)) {
					hdiscores = new HashMap();
				} else {
					hdiscores = discoveredResList.get(datatype);
				}
				hdiscores.put(keyname + "_SEP_" + keyvalue + "_SEP_hostname_SEP_" + hostname, "T");
				discoveredResList.put(datatype, hdiscores);

				if (updateServerResource(fields, keyname, keyvalue)) {
					TFACLogger.isalogger.debug("TFADbUtlIndexer, updateServerResource() succeeded.");
				}

				else {
					TFACLogger.isalogger.error("TFADbUtlIndexer, updateServerResource() failed. EntrySet : "
							+ fields.entrySet() + ", keyname: " + keyname + ", keyvalue: " + keyvalue);
				}
			}

			if (process) {

				if (IndexGlobals.dataIndexer == null) {
					String idxDir = Properties.outputDir + File.separator + "index";
					IndexGlobals.dataIndexer = new TFAIndexer(idxDir);
				}

				if (IndexGlobals.dataIndexer.getWriter() != null && !IndexGlobals.dataIndexer.getWriter().isOpen())
					IndexGlobals.dataIndexer.setIndexWriter();

				if (uniquerec_flag) {
					if (TFADbUtlHelper.indexUniqueFields(fields, columns, asc_flag)) {
						TFACLogger.isalogger
								.debug("TFADbUtlIndexer, uniquely indexed record : " + fields.entrySet());
						LuceneCache.indexUniqueFields(fields, columns, asc_flag);
						TFACLogger.isalogger
								.debug("TFADbUtlIndexer, uniquely indexed record in de LuceneCache.");
					} else {
						TFACLogger.isalogger.debug(
								"TFADbUtlIndexer, record not uniquely indexed: " + fields.entrySet());
						return false;
					}
				} else {
					if (TFADbUtlHelper.indexFields(fields))
						TFACLogger.isalogger.debug("TFADbUtlIndexer, indexed record : " + fields.entrySet());
					else {
						TFACLogger.isalogger.debug("TFADbUtlIndexer, record not indexed: " + fields.entrySet());
						return false;
					}
				}

				if (process_data) {
					HashMap<String, String> column_values = new HashMap<String, String>();
					column_values.put("data_type", "processed_data_type");
					column_values.put("data_type_proc", last_data_type);
					column_values.put("hostname", last_hostname);

					if (TFADbUtlHelper.existsIndexEntry(column_values))
						TFADbUtlHelper.deleteDocument(column_values);

					column_values.put("timestamp", last_timestamp);

					if (uniquerec_flag) {
						if (TFADbUtlHelper.indexUniqueFields(column_values, columns, asc_flag))
							TFACLogger.isalogger.debug(
									"TFADbUtlIndexer, category record uniquely indexed: " + fields.entrySet());
						else
							TFACLogger.isalogger.debug("TFADbUtlIndexer, category record not uniquely indexed: "
									+ fields.entrySet());
					} else {
						if (TFADbUtlHelper.indexFields(column_values))
							TFACLogger.isalogger
									.debug("TFADbUtlIndexer, category record indexed: " + fields.entrySet());
						else
							TFACLogger.isalogger.debug(
									"TFADbUtlIndexer, category record not indexed: " + fields.entrySet());
					}
				}

			} else
				TFACLogger.isalogger.debug("TFADbUtlIndexer, record already exists : " + fields.entrySet());

		} catch (Exception e) {

			if (e.getMessage() != null) {
				TFACLogger.isalogger.error("Exception in TFADbUtlIndexer : " + e.getMessage());
				TFACLogger.isalogger.error("during indexing of record : " + fields.entrySet());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String stacktrace = errors.toString();
				TFACLogger.isalogger.debug("TFADbUtlIndexer stacktrace " + stacktrace);
			}

			return false;
		}

		return true;

	}

	public static boolean indexJSON(String jsonFile) {
		return indexJSON(jsonFile, false, null, false);

	};

	public static boolean indexJSON(String jsonFile, boolean uniquerec_flag, List<String> columns, boolean asc_flag) {

		String last_data_type = "";
		String last_hostname = "";
		String last_timestamp = "";
		boolean process_data = false;

		TFACLogger.isalogger.debug("TFADbUtlIndexer about to index the json file : " + jsonFile);

		try {

			HashMap fields = null;
			File file = new File(jsonFile);
			HashMap discoveredResList = new HashMap();

			if (file != null && file.exists() && !file.isDirectory()) {

				List records = JSONUtil.jsonFileToList(jsonFile);

				for (int i = 0; i < records.size(); i++) {
					String record = (String) records.get(i);
					record = record.replaceAll("\" ", "\"");

					boolean valid = JSONUtil.isJSONValid(record);

					if (valid) {
						fields = JSONUtil.getJSONFields(record);
					} else {
						TFACLogger.isalogger
								.debug("TFADbUtlIndexer, not a valid json record : " + record);
						return false;
					}

					// the last record also marks its data type as processed
					if (i == records.size() - 1) {

						String data_type = (String) fields.get("data_type");
						String hostname = (String) fields.get("hostname");
						String timestamp = (String) fields.get("timestamp");

						if (data_type != null && data_type.length() > 0 && hostname != null && hostname.length() > 0
								&& timestamp != null && timestamp.length() > 0) {
							process_data = true;
						}
					}

					if (!indexFields(fields, uniquerec_flag, columns, asc_flag, process_data, discoveredResList)) {
						return false;
					}
				}

				if (purgeDeletedResources(discoveredResList)) {
					TFACLogger.isalogger.debug("TFADbUtlIndexer, purgeDeletedResources() succeeded.");
				}

				else {
					TFACLogger.isalogger
							.error("TFADbUtlIndexer, purgeDeletedResources() failed. discoveredResList keys : "
									+ discoveredResList.keySet());
				}

				TFACLogger.isalogger.debug("TFADbUtlIndexer, jsonFile : " + jsonFile);

			} else
				return false;

		} catch (Exception e) {

			if (e.getMessage() != null) {
				TFACLogger.isalogger.error("Exception in TFADbUtlIndexer : " + e.getMessage());

				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String stacktrace = errors.toString();
				TFACLogger.isalogger.debug("TFADbUtlIndexer stacktrace " + stacktrace, 3);
			}

			return false;
		}
		return true;

	}

	public static boolean updateServerResource(HashMap<String, String> fields, String keyname, String keyvalue) {
		String keyname_str = "";
		String res_type = "server_resource";
		String datatype = fields.get("data_type");

		HashMap tempfields = new HashMap();
		HashMap<String, String> resmap = new HashMap<String, String>();

		try {
			tempfields.put("data_type", res_type);
			tempfields.put("resource_data_type", datatype);
			tempfields.put("hostname", fields.get("hostname"));
			tempfields.put("keyname", keyname);
			tempfields.put("keyvalue", keyvalue);

			TFACLogger.isalogger.debug(
					"TFADbUtlIndexer updateServerResource queryFields : " + tempfields.entrySet());

			boolean index_exists = false;
			boolean unavail_exists = false;

			tempfields.put("status", "enabled");

			if (TFADbUtlHelper.existsIndexEntry(tempfields)) {
				index_exists = true;
			}

			// a disabled entry also counts as an existing resource
			tempfields.put("status", "disabled");
			if (TFADbUtlHelper.existsIndexEntry(tempfields)) {
				index_exists = true;
			}

			// an unavailable entry is deleted, the resource is back again
			tempfields.put("status", "unavailable");
			if (TFADbUtlHelper.existsIndexEntry(tempfields)) {
				unavail_exists = true;
				TFADbUtlHelper.deleteDocument(tempfields);
				TFACLogger.isalogger.debug(
						"TFADbUtlIndexer deleted unavailable entry as resource is now re enabled, keyname: "
								+ fields.get(keyname));
			}

			if (index_exists) {
				TFACLogger.isalogger.debug("TFADbUtlIndexer index entry found for " + fields.get(keyname));
				return true;
			} else
				TFACLogger.isalogger
						.debug("TFADbUtlIndexer index entry does not exists for " + fields.get(keyname));

			resmap.put("data_type", res_type);
			resmap.put("resource_data_type", datatype);
			resmap.put("hostname", fields.get("hostname"));
			resmap.put("keyname", keyname);
			resmap.put("keyvalue", keyvalue);
			resmap.put("status", "enabled");

			TFACLogger.isalogger.debug(
					"TFADbUtlIndexer updateServerResource, insertFields entrySet : " + resmap.entrySet());

			if (TFADbUtlHelper.indexFields(resmap)) {
				TFACLogger.isalogger.debug("TFADbUtlIndexer, resource indexed successfully.");

				// update the server's scores when the indexed data is a resource

				HashMap typemap = new HashMap();
				typemap.put("server_disk", "T");
				typemap.put("server_network", "T");
				typemap.put("db_instance", "T");
				typemap.put("asm_instance", "T");
				typemap.put("mgmtdb_instance", "T");

				if (typemap.containsKey(datatype)) {
					String type = datatype;
					int timescore = 0;
					String currkey = "";
					String action = "insert";
					String asmdb = "";

					if (unavail_exists)
						action = "insert_re";

					if (datatype.equalsIgnoreCase("server_disk")) {
						timescore = 10;
						currkey = type + "_currscore";
					}

					else if (datatype.equalsIgnoreCase("server_network")) {
						timescore = 20;
						currkey = type + "_currscore";
					}

					else if (datatype.equalsIgnoreCase("db_instance") || datatype.equalsIgnoreCase("mgmtdb_instance")) {
						timescore = 50;
						currkey = type + "_currscore";
					}

					else if (datatype.equalsIgnoreCase("asm_instance")) {
						timescore = 70;
						currkey = type + "_currscore";
					}

					String host_name = fields.get("hostname");

					// follow the chain of score keys until "done"
					while (!currkey.equalsIgnoreCase("done")) {
						TFADbUtlHelper.updateCurrScore(host_name, action, timescore, currkey, asmdb);
						currkey = (String) Global.dbUtlScoreHash.getOrDefault(currkey, "done");
					}
				}

				return true;
			}

			else {
				TFACLogger.isalogger.debug("TFADbUtlIndexer, resource not indexed.");
				return false;
			}

		} catch (Exception e) {
			TFACLogger.isalogger.error("TFADbUtlIndexer exception in main Thread " + e.getMessage());
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String stacktrace = errors.toString();
			TFACLogger.isalogger.error("TFADbUtlIndexer stacktrace " + stacktrace);

			return false;

		}
	}

	public static boolean purgeDeletedResources(HashMap<String, HashMap<String, String>> discoveredResList) {

		HashMap query = new HashMap();
		for (String resourceType : discoveredResList.keySet()) {

			HashMap currentResList = discoveredResList.get(resourceType);

			query.put("data_type", "server_resource");
			query.put("resource_data_type", resourceType);
			query.put("hostname", "");
			query.put("keyname", "");
			query.put("keyvalue", "");

			try {
				List listvalues = TFADbUtlHelper.getIndexEntry(query, false, 1000);
				HashMap recmap = new HashMap();

				TFACLogger.isalogger.debug("TFADbUtlIndexer purgeDeletedResources checking resources for category "
						+ resourceType + ".");

				for (int ii = 0; ii < listvalues.size(); ii++) {
					recmap = (HashMap) listvalues.get(ii);
					String categoryResourceType = (String) recmap.get("resource_data_type");
					String hostname = (String) recmap.get("hostname");
					String keyname = (String) recmap.get("keyname");
					String keyvalue = (String) recmap.get("keyvalue");
					String resourceId = keyname + "_SEP_" + keyvalue + "_SEP_hostname_SEP_" + hostname;

					if (currentResList.containsKey(resourceId)) {
						TFACLogger.isalogger.debug("TFADbUtlIndexer purgeDeletedResources resource " + resourceId
								+ " is still valid.");
					}

					else {
						HashMap deletequery = new HashMap();
						deletequery.put("data_type", categoryResourceType);
						deletequery.put("hostname", hostname);

						String[] ks = keyname.split("_INT_");
						String[] ks2 = keyvalue.split("_INT_");

						for (int k = 0; k < ks.length; k++) {
							deletequery.put(ks[k], ks2[k]);
						}

						TFACLogger.isalogger.info("TFADbUtlIndexer purgeDeletedResources, deleted record (from "
								+ categoryResourceType + ") : " + deletequery.entrySet());

						if (TFADbUtlHelper.existsIndexEntry(deletequery)) {

							HashMap dependencyTemp = new HashMap();
							List dependencylist = TFADbUtlHelper.getIndexEntry(deletequery, false, 1, null, null,
									true, false);

							if (dependencylist != null && dependencylist.size() > 0)
								dependencyTemp = (HashMap) dependencylist.get(0);

							TFADbUtlHelper.deleteDocument(deletequery);
							// delete the resource also from the LuceneCache
							LuceneCache.deleteRecord(deletequery);
							deletequery.clear();
							deletequery.put("data_type", "server_resource");
							deletequery.put("hostname", hostname);
							deletequery.put("keyname", keyname);
							deletequery.put("keyvalue", keyvalue);
							TFADbUtlHelper.deleteDocument(deletequery);
							TFACLogger.isalogger.info(
									"TFADbUtlIndexer purgeDeletedResources, deleted resource (from server_resource) : "
											+ resourceId + " query: " + deletequery.entrySet());
							
							// delete dependency records if applicable
							deleteDependencyRecords(categoryResourceType,  hostname, dependencyTemp) ;
						}

						TFACLogger.isalogger.debug("TFADbUtlIndexer resource " + resourceId + " is not valid.");
					}
				}

			} catch (Exception e) {
				TFACLogger.isalogger.error("TFADbUtlIndexer exception in main Thread " + e.getMessage());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				String stacktrace = errors.toString();
				TFACLogger.isalogger.error("TFADbUtlIndexer stacktrace " + stacktrace);

				return false;

			}
		}
		return true;
	}
	
	public static boolean deleteDependencyRecords(String resource_type, String hostname, HashMap<String, String> dependencyTemp)
	{
		HashMap deletequery = new HashMap();
		
		try
		{

			if (!Global.dbUtlDataTypeDependencies.containsKey(resource_type))
			{
				return false;
			}

			TFACLogger.isalogger.debug("TFADbUtlIndexer looping through dbUtlDataTypeDependencies ...");

			// each definition is "datatype:attr1,mappedAttr1,attr2,mappedAttr2,..."
			for (String data_resource : Global.dbUtlDataTypeDependencies.get(resource_type))
			{
				String dependencyType = null;
				String actualMappins[] = null;
				boolean validDef = false;

				try
				{
					Pattern p = Pattern.compile("(.*?):(.*)");
					Matcher m = p.matcher(data_resource);

					if (m.find())
					{
						dependencyType = m.group(1);
						String dataMappins = m.group(2);
						actualMappins = dataMappins.split(",");
						TFACLogger.isalogger.debug("TFADbUtlIndexer dependency datatype,attribmappings : " + dependencyType + "(" + Arrays.asList(actualMappins) + ")");

						if (actualMappins.length % 2 == 0)
						{
							validDef = true;
						}
					}
				}
				
				catch (Exception e)
				{
					validDef = false;
				}

				if (validDef)
				{
					deletequery.clear();
					deletequery.put("data_type", dependencyType);
					deletequery.put("hostname", hostname);
					for (int i = 0; i < actualMappins.length; i++)
					{
						deletequery.put(actualMappins[i], dependencyTemp.get(actualMappins[++i]));
					}

					TFADbUtlHelper.deleteDocument(deletequery);
					// delete the record also from the LuceneCache
					LuceneCache.deleteRecord(deletequery);
					TFACLogger.isalogger.debug("TFADbUtlIndexer purgeDeletedResources, deleted dependency record " + dependencyType + "(" + deletequery.entrySet() + ") for resource " + resource_type + ".");
				}
			}
		}
		
		catch(Exception e)
		{
			TFACLogger.isalogger.error("TFADbUtlIndexer exception in deleteDependencyRecords() " + e.getMessage());
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String stacktrace = errors.toString();
			TFACLogger.isalogger.error("TFADbUtlIndexer stacktrace " + stacktrace);

			return false;			
		}
		
		return true;
	}

	public static void main(String[] args) {
	}

}
