package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLReader for InternalSearchString vector
 */
public class InternalSearchStringXMLReader {

  /**
   * Appends to the caller's vector. A missing file returns with nothing added. Any other failure
   * is printed, and entries already added are kept.
   */
  public static void processXML(Vector<InternalSearchString> internalSearchStrings) {

    File xmlFile = null;

    try {

      TFACLogger.logger.debug("Starting Internal Search String XML Reader");
      // The file location comes from Properties.searchStringsInternalXml, not from a parameter.
      xmlFile = new File(Properties.searchStringsInternalXml);
      if ( !xmlFile.exists()) {
        return;
      }
      
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      docBuilderFactory.setValidating(false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.parse(xmlFile);

      // optional, but recommended
      doc.getDocumentElement().normalize();
      TFACLogger.logger.debug("Root element " + doc.getDocumentElement().getNodeName());

      // search_string elements are matched at any depth in the document.
      NodeList searchStringSchemas = doc.getElementsByTagName("search_string");
      TFACLogger.logger.debug("Information of all Search Strings");

      TFACLogger.logger.debug("Length: " + searchStringSchemas.getLength());

      for (int index = 0; index < searchStringSchemas.getLength(); index++) {

        InternalSearchString searchString = new InternalSearchString();

        Node ssNode = searchStringSchemas.item(index);
        TFACLogger.logger.debug("---------------------------------------");
        if (ssNode.getNodeType() == Node.ELEMENT_NODE) {

          Element ssElement = (Element) ssNode;

          // search is required and must hold text. Its absence throws inside the try and stops the
          // whole loop, so later search strings are not read.
          NodeList nlist = ((Element) ssElement.getElementsByTagName("search").item(0))
                                           .getChildNodes();
          String search = nlist.item(0).getNodeValue();
          TFACLogger.logger.debug("Search : " + search);
          searchString.setSearchString(search);

          // file_type is optional. When it is absent or empty, setSearchFile is not called.
          NodeList fileTypeNList = ssElement.getElementsByTagName("file_type");

          if (fileTypeNList != null && fileTypeNList.getLength() > 0) {
            Element fileTypeElement = (Element) fileTypeNList.item(0);
            if (fileTypeElement != null) {
              NodeList fileTypeList = fileTypeElement.getChildNodes();
              if (fileTypeList != null && fileTypeList.getLength() > 0) {
                String fileType = fileTypeList.item(0).getNodeValue();
                TFACLogger.logger.debug("FileType : " + fileType);
                searchString.setSearchFile(fileType);
              }
            }
          }

          // script is optional in the same way. When it is absent or empty, setScript is not
          // called.
          NodeList scriptNList = ssElement.getElementsByTagName("script");

          if (scriptNList != null && scriptNList.getLength() > 0) {
            Element scriptElement = (Element) scriptNList.item(0);
            if (scriptElement != null) {
              NodeList scriptList = scriptElement.getChildNodes();
              if (scriptList != null && scriptList.getLength() > 0) {
                String script = scriptList.item(0).getNodeValue();
                TFACLogger.logger.debug("Script : " + script);
                searchString.setScript(script);
              }
            }
          }
          TFACLogger.logger.debug("Added Search String Pattern");
        }
        TFACLogger.logger.debug("This Internal Search String is : " + searchString);
        // Every search_string element adds an entry, in document order.
        internalSearchStrings.add(searchString);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * List the search strings from the vector
   * 
   * @param searchStrings : Vector storing the search strings
   */
  public static void listSearchStrings(Vector<InternalSearchString> searchStrings) {
    for (InternalSearchString search: searchStrings) {
      TFACLogger.logger.debug("-------------------------------------");
      TFACLogger.logger.debug("SEARCH: " + search.getSearchString());
      TFACLogger.logger.debug("Search File: " + search.getSearchFile());
      TFACLogger.logger.debug("Script: " + search.getScript());
    }
  }

  public static void main(String argv[]) {
    Vector<InternalSearchString> searchStrings = new Vector<InternalSearchString>();
    InternalSearchStringXMLReader.processXML(searchStrings);
    InternalSearchStringXMLReader.listSearchStrings(searchStrings);
  }
}
