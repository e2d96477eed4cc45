/*
 * Reads search-string definitions from the XML file named by Properties.searchStringsXml, turns
 * each search_string element into a SearchString and appends to the caller's vector those whose
 * file types match the requested component type. processXML reads every field through the two
 * getTagDetails overloads: one returns the text of the first matching element, the other collects
 * the texts of nested sub-elements. Entries that carry an eventid are also sent as JSON records to
 * the shared IndexGlobals.ssIndexer, and its index writer is closed once the loop completes. main
 * runs the whole path for one type and logs the result through listSearchStrings.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchStringPatternXMLReader {
  /**
   * Returns the first child node's value of the first descendant element named tag, or null when
   * no such element exists or it has no children. getElementsByTagName searches the whole subtree
   * in document order, so a deeper element with the same name can match.
   */
  public static String getTagDetails(Element element, String tag) {
    String tagVal = null;
    NodeList nodes = element.getElementsByTagName(tag);
    if (nodes != null && nodes.item(0) != null) {
      NodeList fstNmElmntLst = ((Element) nodes.item(0)).getChildNodes();
      if ((null != fstNmElmntLst) && (null != fstNmElmntLst.item(0)))
        tagVal = fstNmElmntLst.item(0).getNodeValue();
    } 
    TFACLogger.scanlogger.debug("Value of tag " + tag + " - " + tagVal);
    return tagVal;
  }
  
  public static ArrayList<String> getTagDetails(Element element, String tag, String subTag) {
    ArrayList<String> subTags = null;
    String tagVal = null;
    NodeList nodes = element.getElementsByTagName(tag);
    if (nodes != null && nodes.item(0) != null) {
      Element element2 = (Element)nodes.item(0);
      if (null != element2) {
        NodeList childNl = element2.getElementsByTagName(subTag);
        if (null != childNl) {
          subTags = new ArrayList<String>();
          for (int subLoop = 0; subLoop < childNl.getLength(); subLoop++) {
            NodeList fstNmElmntLst = ((Element)childNl.item(subLoop)).getChildNodes();
            if ((null != fstNmElmntLst) && (null != fstNmElmntLst.item(0))) {
              tagVal = fstNmElmntLst.item(0).getNodeValue();
              if (null != tagVal && !tagVal.equals("")) {
                TFACLogger.scanlogger.debug("Value of tag " + tag + "-" + subTag + " - " + tagVal);
                subTags.add(tagVal);
              } 
            } 
          } 
        } 
      } 
    } 
    return subTags;
  }
  
  public static void processXML(Vector<SearchString> searchStrings, String componentType) {
    Document doc = null;
    try {
      TFACLogger.scanlogger.debug("Starting Search String XML Reader");
      File file = new File(Properties.searchStringsXml);
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      docFactory.setValidating(false);
      // With DOCTYPE declarations disallowed, any file containing one fails to parse and lands in
      // the catch below, so no search strings are loaded.
      docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      
      doc = docBuilder.parse(file);
      // normalize merges adjacent text nodes, so the item(0) reads in getTagDetails see a tag's
      // whole text rather than a fragment.
      doc.getDocumentElement().normalize();
      TFACLogger.scanlogger.debug("Root element " + doc.getDocumentElement().getNodeName());
      NodeList nList = doc.getElementsByTagName("search_string");

      TFACLogger.scanlogger.debug("Information of all Search Strings");       
      TFACLogger.scanlogger.debug("Length: " + nList.getLength());
      for (int loop = 0; loop < nList.getLength(); loop++) {
        // The SearchString is created before the element check, so a node that is not an element
        // still reaches the type filter below with every field unset.
        SearchString ss = new SearchString();
        Node nNode = nList.item(loop);
        if (nNode.getNodeType() == 1) {
          Element element = (Element)nNode;
          ss.setSearchString(getTagDetails(element, "search"));
          ss.setSearchFiles(getTagDetails(element, "file_types", "file"));
          String eventId = getTagDetails(element, "eventid");
          ss.setEventId(eventId);
          ss.eventName = getTagDetails(element, "eventname");
          ss.setLinesToProcess(getTagDetails(element, "linestoprocess"));
          ss.setSearchEndString(getTagDetails(element, "searchend"));
          ss.autocollectionDependency = getTagDetails(element, "autocollection_dependency");
          
          String startBuffer = getTagDetails(element, "event_start_trim_buffer");
          if(null != startBuffer)
          {
              // Long.valueOf throws on non-numeric text, which ends the loop through the outer
              // catch: later entries are not read and closeIndexWriter is skipped.
              ss.setEventStartTrimBuffer(Long.valueOf(startBuffer));
          }
          String endBuffer = getTagDetails(element, "event_end_trim_buffer");
          if(null != endBuffer)
          {
              ss.setEventEndTrimBuffer(Long.valueOf(endBuffer));
          }
          String isGenerateTrim = getTagDetails(element, "generate_trim");
          // Only the exact text "1" turns the flag on; any other value or a missing tag gives
          // false. The same rule applies to clusterwide, notify and disableInADE.
          if(null != isGenerateTrim && isGenerateTrim.equals("1"))
          {
              ss.setGenerateTrim(true);
          }
          else
          {
              ss.setGenerateTrim(false);
          }
          String isClusterwide = getTagDetails(element, "clusterwide");
          if(null != isClusterwide && isClusterwide.equals("1"))
          {
              ss.setClusterwide(true);
          }
          else
          {
              ss.setClusterwide(false);
          }
          String impactScore = getTagDetails(element, "score");
          if(null != impactScore)
          {
              // A missing score defaults to 0, while non-numeric text aborts the whole read in the
              // same way as a bad trim buffer.
              ss.setScore(Integer.valueOf(impactScore));
          }
          else
          {
              ss.setScore(0);
          }
          String isNotify = getTagDetails(element, "notify");
          if(null != isNotify && isNotify.equals("1"))
          {
              ss.setNotify(true);
          }
          else
          {
              ss.setNotify(false);
          }
          
          ss.tags = getTagDetails(element, "tags");
          ss.entities = getTagDetails(element, "entities");
          
          // Stays null when the entry has no granularity element.
          ss.eventArgPatterns = getTagDetails(element,"granularity","regex");
          
          // the disableInADE flag is only read when events in ADE are to be ignored
          if(Global.isIgnoreEventsInADE())
          {
              // When the global flag is off, setDisableInADE is not called, so the SearchString
              // keeps whatever default it was constructed with.
              String disableInADE = getTagDetails(element, "disableInADE");
              if(null != disableInADE && disableInADE.equals("1"))
              {
                  ss.setDisableInADE(true);
              }
              else
              {
                  ss.setDisableInADE(false);
              }
          }
          
          ss.setExtraFilesToCollect(getTagDetails(element,"extra_files_to_collect","file_component"));
          
          // if the search string has eventid, add it to the index associated with
          // the whole search strings data
          if(null != eventId)
          {
              String file_type = getTagDetails(element, "index_filetype");
              String pattern = getTagDetails(element, "index_pattern");
              // A colon followed by whitespace, or a colon at the end, becomes ":#" before
              // upper-casing. For example, "ora-600: internal" becomes "ORA-600:#INTERNAL" and
              // "abc:" becomes "ABC:#".
              String upperCasePattern = (null == pattern) ? null : pattern.replaceAll("\\:\\s+|\\:$", ":#").toUpperCase();
              TFACLogger.scanlogger.debug("Indexing the event - " +eventId);
              // A missing filetype or pattern is concatenated as the literal text null inside the
              // quotes.
              String jsonString = "{\"data_type\": \"search_string\", \"id\":\"" + eventId + "\",\"filetype\":\"" + 
                  file_type +"\",\"pattern\":\"" + pattern + 
                  "\",\"upper_pattern\":\"" + upperCasePattern +"\"}";
              IndexGlobals.ssIndexer.indexMDRecord(jsonString);
              TFACLogger.scanlogger.debug("       jsonString  - " +jsonString);
          }
        } 
        TFACLogger.scanlogger.debug("Required TYPE is    : " + componentType);
        TFACLogger.scanlogger.debug("This String TYPE is : " + ss.getSearchFiles());
        // "ALL" in any case keeps every entry. Otherwise the entry is added once per matching file
        // type, so a list naming the type twice adds the same object twice, and a null list adds
        // nothing.
        if (!componentType.equalsIgnoreCase("ALL")) {
          java.util.List<String> searchTypes = ss.getSearchFiles();
          for (String t : (null != searchTypes ? searchTypes : new ArrayList<String>())) {
            if (t.equalsIgnoreCase(componentType)) {
              TFACLogger.scanlogger.debug("TYPE is : " + componentType);
              searchStrings.add(ss);
            } 
          } 
        } else {
          searchStrings.add(ss);
        } 
        TFACLogger.scanlogger.debug("Added Search String Pattern");
      } 
      // Reached only when every entry was read without an exception.
      IndexGlobals.ssIndexer.closeIndexWriter();      
    } catch (Exception e) {
      // On failure, the entries added before the error stay in the caller's vector.
      e.printStackTrace();
    } 
  }
  
  public static void listSearchStrings(Vector<SearchString> searchStrings) {
    for (SearchString ss : searchStrings) {
      TFACLogger.scanlogger.debug("-------------------------------------");
      TFACLogger.scanlogger.debug("SEARCH: " + ss.getSearchString());
      TFACLogger.scanlogger.debug("Search File: " + ss.getSearchFiles());
      ss.listClasses();
    } 
  }
  
  /**
   * Loads only the entries whose file types include CRSALERT and logs them.
   */
  public static void main(String[] args) {
    Vector<SearchString> searchStrings = new Vector<SearchString>();
    processXML(searchStrings, "CRSALERT");
    listSearchStrings(searchStrings);
  }
}
