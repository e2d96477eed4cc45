/*
 * Builds a list of InstanceStartup entities from an XML file while the object is constructed.
 * setup parses the file and passes the document with a shared date format to
 * createInstanceStartupEntities. That method walks each element child of the first startups
 * element and takes its name attribute as the instance name. It then creates one entity per
 * startup element found beneath it. Parser and I/O errors are printed and leave the list empty.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.entity.InstanceStartup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InstanceStartupXMLReader {

  /**
   * Set before parsing, so it is non-null whenever the constructor returns.
   */
  private List<InstanceStartup> instanceStartupEntities;
  
  public InstanceStartupXMLReader(String xmlfilepath) {
    
    this.setup(xmlfilepath);
    
  }
  
  private void setup(String xmlfilepath) {
    
    try {
      
      // Parses text in the java.util.Date.toString layout, with English month and weekday names.
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
      instanceStartupEntities = new ArrayList<InstanceStartup>();
      
      File filexml = new File(xmlfilepath);
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setValidating(false);
      // A document with a DOCTYPE declaration is rejected with a SAXException.
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(filexml);
      // Merging adjacent text nodes lets each value be read from a single first child.
      doc.getDocumentElement().normalize();

      this.createInstanceStartupEntities(doc, dateFormat);
      
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
  }
  
  private void createInstanceStartupEntities(Document doc, DateFormat dateFormat) {
    
    Element element = (Element) doc.getElementsByTagName("startups").item(0);
    NodeList nodes = element.getChildNodes();
    
    for (int i = 0; i < nodes.getLength(); i++) {
      
      Node node = nodes.item(i);
      
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        
        Element instanceStartup = (Element) node;
        
        String instanceName = instanceStartup.getAttribute("name");
        // Descendant search, so startup elements at any depth under the instance element are
        // taken.
        NodeList startupNodes = instanceStartup.getElementsByTagName("startup");
        
        for (int j = 0; j < startupNodes.getLength(); j++) {
          
          Node startupNode = startupNodes.item(j);
          
          if (startupNode.getNodeType() == Node.ELEMENT_NODE) {

            Element startup = (Element) startupNode;

            // eventid, startuptime and dummy must each exist and contain text, or these reads
            // throw out of the constructor.
            Node eventItem = (Element) startup.getElementsByTagName("eventid").item(0);
            String eventId = eventItem.getChildNodes().item(0).getNodeValue();
            
            eventItem = (Element) startup.getElementsByTagName("startuptime").item(0);
            String startupTimeString = eventItem.getChildNodes().item(0).getNodeValue();
            Date startupTime = null;
            try {
              // The literal text "null" leaves startupTime null, as does unparseable text after it
              // is printed.
              if (!startupTimeString.equals("null")) {
                startupTime = dateFormat.parse(startupTimeString);
              }
            } catch (ParseException e) {
              e.printStackTrace();
            }
            
            eventItem = (Element) startup.getElementsByTagName("dummy").item(0);
            String dummy = eventItem.getChildNodes().item(0).getNodeValue();
            
            InstanceStartup is = new InstanceStartup(instanceName, startupTime, dummy, eventId);
            instanceStartupEntities.add(is);
            
          }
          
        }
        
      }
      
    }
    
  }
  
  public List<InstanceStartup> getInstanceStartupEntities() {
    return this.instanceStartupEntities;
  }
  
  /**
   * Reads a fixed local file and prints each parsed startup record.
   */
  public static void main(String[] args) {
    InstanceStartupXMLReader reader = null;
    reader = new InstanceStartupXMLReader("C:\\Users\\jdoe.EXAMPLE\\TFA\\host01_InstanceStartup.xml");
    for (InstanceStartup is: reader.getInstanceStartupEntities()) {
      is.print();
    }
  }

}
