/*
 * Holds a map from string keys to sets of string values and persists it as JSON, an object of
 * string arrays under a top-level "metaData" member. Callers load a file, change entries with add
 * and remove, then write it back with store. Each change sets a dirty flag that a successful load
 * or store clears, so unchanged data need not be written.
 */
package oracle.tfa.lcm.archive;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonWriter;

import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;

public class ArchiveMetadata
{
	private Map<String, Set<String>> m_metadata = null;
	private boolean                  m_storeNeeded = false;

	protected ArchiveMetadata()
	{
		m_metadata = new HashMap<String, Set<String>>();
	}

	public void load(Path metafile, boolean ignoreErrors) throws LCMException
	{
		// The map is replaced before reading. When errors are ignored, a missing or unreadable
		// file therefore leaves an empty or partly filled map rather than the previous contents,
		// and the dirty flag keeps its old value.
		m_metadata = new HashMap<String, Set<String>>();

		try (FileReader fileReader = new FileReader(metafile.toString());
			 JsonReader reader = Json.createReader(fileReader))
		{
			JsonObject mainObj = reader.readObject().getJsonObject("metaData");

			mainObj.forEach((key, value) ->{
				Set<String> valueSet = new HashSet<String>();
				// Each member must be an array of JSON strings; any other shape throws a
				// ClassCastException, which the catch below handles like an I/O error.
				JsonArray valueArray = (JsonArray)value;
				valueArray.forEach((e)->{ valueSet.add(((JsonString)e).getString()); });

				m_metadata.put(key.toString(), valueSet);
			});

			m_storeNeeded = false;
		}
		catch (Exception e)
		{
			if (!ignoreErrors)
			{
				Output.printTrace("Exception while loading metadat from file " + metafile + ". message:" + e.getMessage(), 1);
				e.printStackTrace();
				throw new LCMException("Exception while loading metadat from file " + metafile);
			}
			else
			{
				Output.printTrace("Ignoring IOException while loading metadat from file " + metafile + ". message:" + e.getMessage(), 2);
			}
		}
	}
	public void store(Path metafile) throws LCMException
	{
		try (FileWriter fileWriter = new FileWriter(metafile.toString()); 
			 JsonWriter writer = Json.createWriter(fileWriter))
		{
			JsonObjectBuilder mainBuilder = Json.createObjectBuilder();
			// Values are written in set iteration order, so array order in the file is not stable
			// between writes.
			m_metadata.forEach((k,s)->{
				JsonArrayBuilder builder = Json.createArrayBuilder();
				s.forEach((e)->{ builder.add(e); });
				mainBuilder.add(k, builder);
			});
			writer.write(Json.createObjectBuilder().add("metaData", mainBuilder).build());
			m_storeNeeded = false;
		}
		catch (Exception e)
		{
			Output.printTrace("Exception while saving metadat to file " + metafile + ". message:" + e.getMessage(), 1);
			e.printStackTrace();
			throw new LCMException("Exception while saving metadat to file " + metafile);
		}
	}
	public void add(String subKey, String value)
	{
		Set<String> valueSet = m_metadata.get(subKey);
		if (valueSet == null)
		{
			valueSet = new HashSet<String>();
			m_metadata.put(subKey, valueSet);
		}

		valueSet.add(value);

		m_storeNeeded = true;
	}
	public void remove(String subKey, String value)
	{
		Set<String> valueSet = m_metadata.get(subKey);
		if (valueSet == null)
		{
			return;
		}

		valueSet.remove(value);
		// A key whose set becomes empty is dropped, so getAll then returns an empty array for it.
		if (valueSet.size() == 0)
		{
			m_metadata.remove(subKey);
		}

		m_storeNeeded = true;
	}

	public void remove(String subKey)
	{
		m_metadata.remove(subKey);

		m_storeNeeded = true;
	}

	public String[] getAll(String subKey)
	{
		Set<String> valueSet = m_metadata.get(subKey);
		String[] a = new String[0];
		if (valueSet == null)
		{
			return a;
		}

		return valueSet.toArray(a);
	}

	public String[] getAll()
	{
		return getAllExcludeKeys(new String[0]);
	}

	/**
	 * Unions the values of every key not listed, collapsing duplicates; e.g. {a:[1,2], b:[2,3],
	 * c:[9]} excluding c gives 1, 2 and 3, in no fixed order.
	 */
	public String[] getAllExcludeKeys(String[] keys)
	{
		List<String> keyList = Arrays.asList(keys);
		Set<String> values = new HashSet<String>();
		for (String k : m_metadata.keySet())
		{
			if (keyList.contains(k))
			{
				continue;
			}
			values.addAll(m_metadata.get(k));
		}
		return values.toArray(new String[0]);
	}

	public boolean storeNeeded()
	{
		return m_storeNeeded;
	}

	/**
	 * args[0] is the metadata file; args[1] and args[2] are the key and value added before the
	 * file is written back.
	 */
	public static void main(String[] args) throws Exception
	{
		ArchiveMetadata  meta = new ArchiveMetadata();
		Path metaPath = Paths.get(args[0]);
		meta.load(metaPath, true);
		System.out.println("loaded json" + meta.m_metadata);
		meta.add(args[1], args[2]);
		System.out.println("updated json" + meta.m_metadata);
		meta.store(metaPath);
	}
}
