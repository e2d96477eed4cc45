/*
 * Loads generic event records from an XML file into a list of Generic entities, and does all of it
 * inside the constructor. setup builds a DOM parser, parses the file and passes the document, with
 * one shared date format, to createGenericEntities. That method appends one entity per child
 * element of the first genericevents element. Parser and I/O errors are printed and leave the list
 * empty, while runtime errors from a malformed entry escape the constructor.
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

import oracle.rat.tfa.entity.Generic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenericEventXMLReader {

  /**
   * Assigned before parsing starts, so a constructor that returns leaves it non-null, and empty if
   * parsing failed.
   */
  private List<Generic> genericEntities;
  
  public GenericEventXMLReader(String xmlfilepath) {
    
    this.setup(xmlfilepath);
    
  }
  
  private void setup(String xmlfilepath) {
    
    try {
      
      // The pattern matches the text java.util.Date.toString produces; the English locale lets
      // weekday and month abbreviations parse whatever the default locale is.
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
      genericEntities = new ArrayList<Generic>();
      
      File filexml = new File(xmlfilepath);
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setValidating(false);
      // With this Xerces feature on, a file containing any DOCTYPE declaration fails with a
      // SAXException, which is printed below.
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(filexml);
      // Normalizing merges adjacent text nodes, so each value below can be read from the first
      // child node alone.
      doc.getDocumentElement().normalize();

      this.createGenericEntities(doc, dateFormat);
      
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
  }
  
  /**
   * Only element children of the first genericevents element count, so whitespace text between
   * them is skipped. Each must contain eventid, eventtypeid, filename, eventtime, eventlasttime,
   * eventseq and lines, and all but lines must hold text, or the lookup throws.
   */
  private void createGenericEntities(Document doc, DateFormat dateFormat) {
    
    Element element = (Element) doc.getElementsByTagName("genericevents").item(0);
    NodeList nodes = element.getChildNodes();
    
    for (int i = 0; i < nodes.getLength(); i++) {
      
      Node node = nodes.item(i);
      
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        
        Element genericEvent = (Element) node;
        
        // getElementsByTagName searches all descendants, so the first match at any depth supplies
        // the value.
        Node eventItem = (Element) genericEvent.getElementsByTagName("eventid").item(0);
        String eventId = eventItem.getChildNodes().item(0).getNodeValue();
        
        eventItem = (Element) genericEvent.getElementsByTagName("eventtypeid").item(0);
        String eventTypeId = eventItem.getChildNodes().item(0).getNodeValue();
        
        eventItem = (Element) genericEvent.getElementsByTagName("filename").item(0);
        String filename = eventItem.getChildNodes().item(0).getNodeValue();
        
        eventItem = (Element) genericEvent.getElementsByTagName("eventtime").item(0);
        String eventTimeString = eventItem.getChildNodes().item(0).getNodeValue();
        Date eventTime = null;
        try {
          // The literal text "null" marks an absent time and leaves the Date null; unparseable
          // text is printed and also leaves it null.
          if (!eventTimeString.equals("null")) {
            eventTime = dateFormat.parse(eventTimeString);
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
        
        eventItem = (Element) genericEvent.getElementsByTagName("eventlasttime").item(0);
        String eventLastTimeString = eventItem.getChildNodes().item(0).getNodeValue();
        Date eventLastTime = null;
        try {
          if (!eventLastTimeString.equals("null")) {
            eventLastTime = dateFormat.parse(eventLastTimeString);
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
        
        eventItem = (Element) genericEvent.getElementsByTagName("eventseq").item(0);
        String eventSeq = eventItem.getChildNodes().item(0).getNodeValue();
        
        eventItem = (Element) genericEvent.getElementsByTagName("lines").item(0);
        NodeList lineNodes = eventItem.getChildNodes();
        
        ArrayList<String> lines = new ArrayList<String>();
        
        // Each element child of lines contributes the text of its own first child node.
        for (int j = 0; j < lineNodes.getLength(); j++) {
          Node lineNode = lineNodes.item(j);
          if (lineNode.getNodeType() == Node.ELEMENT_NODE) {
            lines.add(((Element) lineNode).getChildNodes().item(0).getNodeValue());
          }
        }
        
        // The line count is the size of the collected list, and eventSeq must be a decimal integer
        // or parseInt throws NumberFormatException.
        Generic ge = new Generic(filename, eventLastTime, lines, eventTypeId, lines.size(), 
                                 Integer.parseInt(eventSeq),eventId);
        genericEntities.add(ge);
        
      }
      
    }
    
  }
  
  public List<Generic> getGenericEntities() {
    return this.genericEntities;
  }
  
  /**
   * Reads a fixed local file and prints every entity it produced.
   */
  public static void main(String[] args) {
    GenericEventXMLReader reader = null;
    reader = new GenericEventXMLReader("C:\\Users\\jdoe.EXAMPLE\\TFA\\host01_GenericEvent.xml");
    for (Generic g: reader.getGenericEntities()) {
      g.print();
    }
  }

}
