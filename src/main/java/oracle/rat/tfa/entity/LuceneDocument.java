/*
 * Pairs a Lucene Document with the JSON text of the same record, held in two fields that can each
 * be replaced.
 */
package oracle.rat.tfa.entity;

import org.apache.lucene.document.Document;

public class LuceneDocument
{
	private String	jsonRecord	= null;
	private Document	document	= null;

	public LuceneDocument ( String json, Document doc )
	{
		jsonRecord    = json;
		document      = doc;
	}
	public void setJSONRecord ( String rec )
	{
		jsonRecord = rec;
	}
	public String getJSONRecord ( )
	{
		return jsonRecord;
	}
	public void setDocument ( Document doc )
	{
		document = doc;
	}
	public Document getDocument ( )
	{
		return document;
	}
}
