/*
 * Loads external-tool definitions from the XML file at extPath into a map keyed by the tool's name
 * attribute. A tool is kept only when it has a non-empty frequency and its envtype covers the
 * environment type in Properties.envType. That value is loaded lazily from the ENV_TYPE entry of
 * tfa_setup.txt under the TFA home. getTagDetails returns "" rather than null for absent tags,
 * which lets processXML compare results with equals directly. main prints every kept tool,
 * formatting its frequency timestamps through convertDateToString and the shared formatter.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.TFAExt;
import oracle.rat.tfa.type.TFAExtFrequencyMap;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TFAExtXMLReader {
  /**
   * Formats to fourteen digits, from the four-digit year down to the seconds, with no separators.
   */
  private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
  
  /**
   * A later tool with the same name replaces the earlier one through put, and tools that fail the
   * frequency or envtype test are left out of the map.
   */
  public static void processXML(String extPath, HashMap<String, TFAExt> toolMap) {
    Document doc = null;
    try {
      TFACLogger.logger.debug("Starting TFAExtXMLReader: " + extPath);
      File file = new File(extPath);
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      docFactory.setValidating(false);
      docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      doc = docBuilder.parse(file);
      doc.getDocumentElement().normalize();
      TFACLogger.logger.debug("Root element " + doc.getDocumentElement().getNodeName());
      NodeList toolElementList = doc.getElementsByTagName("tool");
      TFACLogger.logger.debug("toolElementList Length: " + toolElementList.getLength());
      for (int i = 0; i < toolElementList.getLength(); i++) {
        TFAExt tool = new TFAExt();
        Element toolElement = (Element)toolElementList.item(i);
        // DOM getAttribute returns "" for an absent attribute, so missing name, version, buildid
        // or platforms come through as empty strings.
        String toolName = toolElement.getAttribute("name");
        TFACLogger.logger.debug("Tool name : " + toolName);
        tool.setExtToolName(toolName);
        String extToolVersion = toolElement.getAttribute("version");
        String extToolBuildId = toolElement.getAttribute("buildid");
        String extToolPlatform = toolElement.getAttribute("platforms");
        tool.setExtToolVersion(extToolVersion);
        tool.setExtToolBuildID(extToolBuildId);
        tool.setExtToolPlatform(extToolPlatform);
        
        Node node = toolElementList.item(i);
        if (node.getNodeType() == 1) {
          Element element = (Element)node;
          // Because of the null check, the setup file is read at most once: on the first tool
          // element when envType was not already set.
          if (Properties.envType == null) {
            Properties.envType = Utilities.getSetupValue("ENV_TYPE", Properties.getTFAHome() + File.separator + "tfa_setup.txt");
          }
          String frequency = getTagDetails(element, "frequency");
          String envType = getTagDetails(element, "envtype");
          // A missing or empty envtype is treated as applying to every environment.
          if(envType.equals("")){
            envType = "ALL";
          }
          if(!frequency.equals("")) 
          {
            // The condition matches on a substring, not an exact name. For example, envtype "A,B"
            // with ENV_TYPE "B" is kept, but so is envtype "AB" with ENV_TYPE "A". An empty
            // ENV_TYPE matches only tools whose envtype is "all".
            if(envType.equalsIgnoreCase("all") || (!Properties.envType.equals("")) && envType.contains(Properties.envType))
            {
              tool.setFrequency(frequency);
              // The same raw frequency text is handed both to setFrequency and to
              // setFrequencyList.
              tool.setFrequencyList(frequency);
              tool.setEnvType(envType);
              String runScope = getTagDetails(element, "runscope");
              // A tool without a runscope element defaults to MASTER.
              if(runScope.equals("")){
                  runScope = "MASTER";
              }
              tool.setRunScope(runScope);
              toolMap.put(toolName, tool);
            }
          }
        }
      }
    } catch (Exception e) {
      TFACLogger.logger.debug("Failed to parse indexSchema.xml");
      e.printStackTrace();
    }
  }
  
  /**
   * Returns "" when the tag is absent or has no child node, or otherwise the value of the first
   * child node of the first descendant with that name.
   */
  public static String getTagDetails(Element element, String tag) {
    String tagVal = "";
    NodeList nodes = element.getElementsByTagName(tag);
    if (nodes.getLength() > 0) {
      NodeList fstNmElmntLst = ((Element)nodes.item(0)).getChildNodes();
      if ((null != fstNmElmntLst) && (null != fstNmElmntLst.item(0)))
        tagVal = fstNmElmntLst.item(0).getNodeValue();
    }
    TFACLogger.logger.debug("Value of tag " + tag + " - " + tagVal); 
    return tagVal;
  }
  
  /**
   * Passes through a Calendar only to reformat the same instant with the static pattern.
   */
  public static String convertDateToString(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return df.format(cal.getTime());
  }

  /**
   * Expects the XML path as the first argument. HashMap iteration gives the tools in no particular
   * order.
   */
  public static void main(String[] args) {
    HashMap<String, TFAExt> toolMap = new HashMap<String, TFAExt>();
    processXML(args[0], toolMap);
    System.out.println("Printing " + args[0] + " ...\n");
    Set<String> keySet = toolMap.keySet();
    Iterator<String> it = keySet.iterator();
    while(it.hasNext())
    {
      String key = it.next();
      TFAExt tool = toolMap.get(key);
      System.out.println("Tool: " + tool.getExtToolName());
      System.out.println("Version: " + tool.getExtToolVersion());
      System.out.println("Build ID: " + tool.getExtToolBuildID());
      System.out.println("Platforms: " + tool.getExtToolPlatform());
      System.out.println("Description: " + tool.getExtToolDescription());
      System.out.println("Run As: " + tool.getRunAs());
      System.out.println("Is Daemon: " + tool.getIsDaemon());
      System.out.println("Is Clusterwide: " + tool.getIsClusterwide());
      System.out.println("Need Inventory: " + tool.getNeedInventory());
      System.out.println("Tool Type: " + tool.getType());
      if(tool.getRunScope() != null)
        System.out.println("Run Scope: " + tool.getRunScope());
      System.out.println("Frequency: " + tool.getFrequency());
      ArrayList<TFAExtFrequencyMap> freqMap = tool.getFrequencyList();
      // Prints one interval and one timestamp per entry of the frequency list built from the
      // tool's frequency text.
      for(int i = 0; i < freqMap.size(); i++)
      {
        System.out.println("Frequency: " +freqMap.get(i).getFrequencyInterval());
        System.out.println("Frequency Timestamp: " + convertDateToString(freqMap.get(i).getTimestamp()));
      }
      System.out.println();
    }
  }
}
