/*
 * Loads mappingAutoSrdc.xml from the resources directory and fills a caller-supplied map keyed by
 * each srdc element's eventname attribute. Each srdc element becomes an AutoSRDCType built from
 * its name, filename and parameters attributes. Any exception, a missing file included, is logged
 * with the file path and a stack trace, and entries already put in the map stay there.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads mappingAutoSrdc.xml and maps each event name to its AutoSRDC definition
 *
 *
 */
public class MappingAutoSrdcXMLReader
{
  public static void processXML(HashMap<String, AutoSRDCType> MapAutoSRDC)
  {
    String filename = Properties.resourcesDir + File.separator + "mappingAutoSrdc.xml";

    try
    {
      TFACLogger.scanlogger.info("Starting MappingAutoSrdcXMLReader: " + filename );
      File fXmlFile = new File(filename);

      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setValidating(false);
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(fXmlFile);

      doc.getDocumentElement().normalize();

      TFACLogger.scanlogger.info("Root element :" + doc.getDocumentElement().getNodeName());

      Element eElement ;
      // getElementsByTagName searches the whole document, so srdc elements are found at any depth,
      // in document order.
      NodeList nList = doc.getElementsByTagName("srdc");
      
      TFACLogger.scanlogger.info("Node List size  :" + nList.getLength());

      for (int temp = 0; temp < nList.getLength(); temp++) {

        Node nNode = nList.item(temp);

        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

          eElement = (Element) nList.item(temp);
          
          TFACLogger.scanlogger.info("Adding AutoSRDC : " +
                                     "Name ->" + eElement.getAttribute("name") +
                                     "Filename -> " + eElement.getAttribute("filename") +
                                     "Parameters ->" + eElement.getAttribute("parameters"),3);

          // Absent attributes arrive as empty strings rather than null.
          AutoSRDCType autosrdc = new AutoSRDCType(eElement.getAttribute("name"),
                                                   eElement.getAttribute("filename"),
                                                   eElement.getAttribute("parameters"));

          // A later srdc with the same eventname replaces the earlier entry, and one without
          // eventname is stored under the empty-string key.
          MapAutoSRDC.put(eElement.getAttribute("eventname"),autosrdc);
        }
      }

    }
    catch ( Exception e) {
      TFACLogger.scanlogger.error("Failed to parse file :" + filename);
      e.printStackTrace();
    }
  }
}
