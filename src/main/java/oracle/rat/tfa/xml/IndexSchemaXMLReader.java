/*
 * Reads index schema definitions from an XML file into a caller-supplied map keyed by schema name.
 * For every schema element, processXML builds an IndexSchema from several sources: the schema's
 * name attribute, the field elements under its first fields element, and the text of its
 * default_output_fields, purge_policy and capture_changes tags. getTagDetails extracts that tag
 * text. The map is filled in place, so entries added before a failure stay in it. Any exception is
 * logged and printed rather than thrown.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.index.IndexSchema;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexSchemaXMLReader {

  /**
   * This will parse the xml and add the extracted values to "schema" instance.
   * The call {@link #processXML(String, HashMap) processXML(...)} extracts and adds values to
   * "schemas" object
   * 
   * @param xmlPath
   * @param schemas
   */
  public static void processXML(String xmlPath, HashMap<String, IndexSchema> schemas) {

    File xmlFile = null;

    try {

      TFACLogger.logger.debug("Starting IndexSchemaXMLReader: " + xmlPath);
      xmlFile = new File(xmlPath);

      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      docBuilderFactory.setValidating(false);
      // A DOCTYPE declaration anywhere in the file makes parse throw, which lands in the catch
      // below.
      docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.parse(xmlFile);

      // optional, but recommended
      doc.getDocumentElement().normalize();
      TFACLogger.logger.debug("Root element " + doc.getDocumentElement().getNodeName());

      // Matches schema elements at any depth, in document order.
      NodeList schemaElementList = doc.getElementsByTagName("schema");

      TFACLogger.logger.debug("schemaElementList Length: " + schemaElementList.getLength());

      for (int i = 0; i < schemaElementList.getLength(); ++i) {

        IndexSchema schema = new IndexSchema();
        Element schemaElement = (Element) schemaElementList.item(i);
        // A missing name attribute yields the empty string, which then serves as the map key.
        String schemaName = schemaElement.getAttribute("name");
        TFACLogger.logger.debug("Schema name : " + schemaName);
        schema.setSchemaName(schemaName);

        Node nNode = schemaElementList.item(i);

        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

          Element eElement = (Element) nNode;
          // Only the first fields element is used. If there is none, item(0) is null and setFields
          // is never called for this schema.
          NodeList fieldListNode = eElement.getElementsByTagName("fields");
          HashMap<String, SchemaFields> fieldLists = new HashMap<String, SchemaFields>();
          
          if (fieldListNode != null) {
        	  Element fieldListElement = (Element) fieldListNode.item(0);
        	  
        	  if (fieldListElement != null) {
        	  
	              // Field elements are collected at any depth under that fields element.
	              NodeList fieldNodeList = fieldListElement.getElementsByTagName("field");
	
	              TFACLogger.logger.debug("fieldNodeList Length: " + fieldNodeList.getLength());
	              if (fieldNodeList != null) {
	                for (int j = 0; j < fieldNodeList.getLength(); ++j) {
	                  SchemaFields schemaField = new SchemaFields();
	                  Element fieldElement = (Element) fieldNodeList.item(j);
	                  String name = fieldElement.getAttribute("name");
	                  String type = fieldElement.getAttribute("type");
	                  // Boolean.parseBoolean returns true only for a case-insensitive "true", so
	                  // an absent or other value gives false. Absent text attributes such as type
	                  // or class come back as empty strings.
	                  boolean isIndexed =
	                                      Boolean.parseBoolean(fieldElement.getAttribute("index"));
	                  boolean isStored =
	                                     Boolean.parseBoolean(fieldElement.getAttribute("store"));
	                  boolean isFaceted =
	                                      Boolean.parseBoolean(fieldElement.getAttribute("facet"));
	                  String fieldClass = fieldElement.getAttribute("class");
	                  schemaField.setFieldName(name);
	                  schemaField.setFieldType(type);
	                  schemaField.setIsIndexed(isIndexed);
	                  schemaField.setIsStored(isStored);
	                  schemaField.setIsFaceted(isFaceted);
	                  schemaField.setFieldClass(fieldClass);
	                  // Fields are keyed by name, so a later field with the same name replaces the
	                  // earlier one.
	                  fieldLists.put(name, schemaField);
	                  TFACLogger.logger.debug("fieldname: " + name + ", type: " + type
	                                          + ", indexed: " + isIndexed + ", stored: "
	                                          + isStored + ", faceted: " + isFaceted + ", Class: "
	                                          + fieldClass);
	                }
	                schema.setFields(fieldLists);
	              }
	          }
          }

          schema.setdefaultOutputFields(getTagDetails(eElement, "default_output_fields"));

          schema.setPurgePolicy(getTagDetails(eElement, "purge_policy"));

          // getTagDetails returns null for a missing or empty tag, and parseBoolean turns that
          // into false.
          schema.setCaptureChanges(Boolean.parseBoolean(getTagDetails(eElement, "capture_changes")));

          // A schema whose name is already in the map replaces the earlier entry.
          schemas.put(schemaName, schema);
        }
      }
    } catch (Exception e) {
      // Any exception, including one from a single malformed schema, stops processing of the
      // remaining schemas.
      TFACLogger.logger.debug("Failed to parse indexSchema.xml");
      e.printStackTrace();
    }
  }

  /**
   * Takes the first tagName element under eElement and returns the node value of its first child,
   * so <purge_policy>x</purge_policy> gives "x". It returns null when no such element exists, when
   * the element is empty, or when its first child is an element rather than text.
   */
  public static String getTagDetails(Element eElement, String tagName) {
    String details = null;
    NodeList elementList = eElement.getElementsByTagName(tagName);

    if (elementList.getLength() > 0) {
      NodeList nList = elementList.item(0).getChildNodes();
      if (null != nList && null != nList.item(0)) {
        // There are tags whose values are missing. Hence this check.
        details = nList.item(0).getNodeValue();
      }
    }

    TFACLogger.logger.debug("Value of tag " + tagName + " - " + details);
    return details;
  }

  /**
   * Parses the file named by the first argument and prints each schema with its fields. HashMap
   * iteration leaves the print order unspecified.
   */
  public static void main(String argv[]) {

    HashMap<String, IndexSchema> schemas = new HashMap<String, IndexSchema>();
    IndexSchemaXMLReader.processXML(argv[0], schemas);
    System.out.println("Printing " + argv[0] + " ...\n");
    for (String schemasKey : schemas.keySet()) {
      IndexSchema s = schemas.get(schemasKey);
      System.out.println("Schema: " + s.getSchemaName());
      System.out.println("Output Fields: " + s.getdefaultOutputFields());
      System.out.println("Purge policy: " + s.getPurgePolicy());
      System.out.println("Capture Changes: " + s.getCaptureChanges());
      HashMap<String, SchemaFields> fields = s.getFields();
      for (String fieldKey : fields.keySet()) {
        System.out.println("FieldName: " + fields.get(fieldKey).getFieldName());
        System.out.println("FieldType: " + fields.get(fieldKey).getFieldType());
        System.out.println("Is Indexed: " + fields.get(fieldKey).getIsIndexed());
        System.out.println("Is Stored: " + fields.get(fieldKey).getIsStored());
        System.out.println("Is Faceted: " + fields.get(fieldKey).getIsFaceted());
        System.out.println("Field Class: " + fields.get(fieldKey).getFieldClass());
      }
      System.out.println();
    }
  }
}
