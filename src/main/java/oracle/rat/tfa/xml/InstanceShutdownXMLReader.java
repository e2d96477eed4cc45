/*
 * Turns an XML file of instance shutdown records into a list of InstanceShutdown entities during
 * construction. setup parses the file and hands the document and a shared date format to
 * createInstanceShutdownEntities. That method reads the first shutdowns element, where each
 * element child names an instance through its name attribute and holds shutdown elements. Every
 * shutdown element becomes one entity tagged with that instance name. Parser and I/O errors are
 * printed and leave the list empty; runtime errors from malformed records escape the constructor.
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

import oracle.rat.tfa.entity.InstanceShutdown;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InstanceShutdownXMLReader {

  /**
   * Assigned before parsing begins, so after a normal return it is never null.
   */
  private List<InstanceShutdown> instanceShutdownEntities;
  
  public InstanceShutdownXMLReader(String xmlfilepath) {
    
    this.setup(xmlfilepath);
    
  }
  
  private void setup(String xmlfilepath) {
    
    try {
      
      // The pattern is the java.util.Date.toString layout; the English locale keeps month and
      // weekday names parseable regardless of the default locale.
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
      instanceShutdownEntities = new ArrayList<InstanceShutdown>();
      
      File filexml = new File(xmlfilepath);
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setValidating(false);
      // Rejects any document carrying a DOCTYPE declaration with a SAXException.
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(filexml);
      // Merges adjacent text nodes so that each child's text sits in a single first node.
      doc.getDocumentElement().normalize();

      this.createInstanceShutdownEntities(doc, dateFormat);
      
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
  }
  
  private void createInstanceShutdownEntities(Document doc, DateFormat dateFormat) {
    
    Element element = (Element) doc.getElementsByTagName("shutdowns").item(0);
    NodeList nodes = element.getChildNodes();
    
    for (int i = 0; i < nodes.getLength(); i++) {
      
      Node node = nodes.item(i);
      
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        
        Element instanceShutdown = (Element) node;
        
        String instanceName = instanceShutdown.getAttribute("name");
        // The search covers all descendants, so shutdown elements nested deeper under the instance
        // element are included too.
        NodeList shutdownNodes = instanceShutdown.getElementsByTagName("shutdown");
        
        for (int j = 0; j < shutdownNodes.getLength(); j++) {
          
          Node shutdownNode = shutdownNodes.item(j);
          
          if (shutdownNode.getNodeType() == Node.ELEMENT_NODE) {

            Element shutdown = (Element) shutdownNode;

            // eventid, startuptime, shutdowntime, type and processid must each exist and hold
            // text, or these reads throw.
            Node eventItem = (Element) shutdown.getElementsByTagName("eventid").item(0);
            String eventId = eventItem.getChildNodes().item(0).getNodeValue();
            
            eventItem = (Element) shutdown.getElementsByTagName("startuptime").item(0);
            String startupTimeString = eventItem.getChildNodes().item(0).getNodeValue();
            Date startupTime = null;
            try {
              // The text "null" means no recorded time; it and unparseable text both leave the
              // Date null, and the latter is also printed.
              if (!startupTimeString.equals("null")) {
                startupTime = dateFormat.parse(startupTimeString);
              }
            } catch (ParseException e) {
              e.printStackTrace();
            }
            
            eventItem = (Element) shutdown.getElementsByTagName("shutdowntime").item(0);
            String shutdownTimeString = eventItem.getChildNodes().item(0).getNodeValue();
            Date shutdownTime = null;
            try {
              if (!shutdownTimeString.equals("null")) {
                shutdownTime = dateFormat.parse(shutdownTimeString);
              }
            } catch (ParseException e) {
              e.printStackTrace();
            }
            
            eventItem = (Element) shutdown.getElementsByTagName("type").item(0);
            String type = eventItem.getChildNodes().item(0).getNodeValue();
            
            eventItem = (Element) shutdown.getElementsByTagName("processname").item(0);
            String processName = null;
            // processname is the one field allowed to be empty; an empty element leaves
            // processName null instead of throwing.
            NodeList tempNodes = eventItem.getChildNodes();
            if (tempNodes.item(0) != null) {
              processName = tempNodes.item(0).getNodeValue();
            }
            
            eventItem = (Element) shutdown.getElementsByTagName("processid").item(0);
            String processId = eventItem.getChildNodes().item(0).getNodeValue();
            
            // The shutdown time is passed ahead of the startup time, and processid must parse as a
            // decimal int or NumberFormatException is thrown.
            InstanceShutdown is = new InstanceShutdown(instanceName, shutdownTime, startupTime, 
                                                       type, processName, Integer.parseInt(processId), 
                                                       eventId);
            instanceShutdownEntities.add(is);
            
          }
          
        }
        
      }
      
    }
    
  }
  
  public List<InstanceShutdown> getInstanceShutdownEntities() {
    return this.instanceShutdownEntities;
  }
  
  /**
   * Reads a fixed local file and prints each parsed shutdown record.
   */
  public static void main(String[] args) {
    InstanceShutdownXMLReader reader = null;
    reader = new InstanceShutdownXMLReader("C:\\Users\\jdoe.EXAMPLE\\TFA\\host01_InstanceShutdown.xml");
    for (InstanceShutdown is: reader.getInstanceShutdownEntities()) {
      is.print();
    }
  }

}
