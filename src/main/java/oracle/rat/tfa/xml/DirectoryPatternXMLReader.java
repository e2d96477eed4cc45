/*
 * Reads the directory-pattern XML file named by Properties.directoryPatternsXML and appends one
 * DirectoryPattern per mapping element to the caller's vector. Each mapping's directory-pattern
 * text is expanded in a fixed order: GRID_HOME becomes the CRS home, HOSTNAME becomes the host
 * name, then each PROP_<key> path segment becomes that key's value from the config properties
 * file. The optional collectall flag and the optional components block are attached to the same
 * DirectoryPattern. Each component carries inventory patterns, a subcomponent-to-regex-id map and
 * a file pattern. Any exception ends parsing and only prints a stack trace, so mappings already
 * added stay in the vector.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.DirectoryPattern;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectoryPatternXMLReader {
    
    
    /**
     * The vector is only appended to, never cleared, so calling this twice with the same vector
     * duplicates entries; entries follow the document order of the mapping elements.
     */
    public static void processXML(Vector<DirectoryPattern> dirPathPatterns) {
        try {

            TFACLogger.logger.debug("Starting DirectoryPatternXMLReader");
            File file = new File(Properties.directoryPatternsXML);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setValidating(false);
            // Reject DOCTYPE declarations so no external DTDs or entities are loaded
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            Document doc = builder.parse( file );
            
            Element root = doc.getDocumentElement();
            // Normalizing merges adjacent text nodes, which matters because every value below is
            // read only from an element's first child node.
            root.normalize();
            
            TFACLogger.logger.debug("Root element " + doc.getDocumentElement().getNodeName());
            // getElementsByTagName searches the whole document at any depth, so mapping elements
            // are found wherever they are nested.
            NodeList mappings = doc.getElementsByTagName("mapping");
            
            String dirPathValue = null;
            DirectoryPattern dirPattern = null;
            // The CRS home is read once and shared by every mapping in the loop.
            String crshome = Properties.getCRSHome();
            
            TFACLogger.logger.debug("Length: " + mappings.getLength());
            for (int mapping = 0; mapping < mappings.getLength() ; mapping++) {
                // A fresh DirectoryPattern is built for each item, but it reaches the vector only
                // at the end of the element branch.
                dirPattern = new DirectoryPattern();
                Node mappingNode = mappings.item(mapping);
                if (mappingNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element mapEl = (Element) mappingNode;
                    // Directory pattern
                    Element dirPathEl = (Element) mapEl.getElementsByTagName("directory-pattern").item(0);
                    // Only the first directory-pattern element counts, and only its first child
                    // node; a mapping without one throws, and the outer catch then drops this
                    // mapping and all later ones.
                    Node dirNode = dirPathEl.getChildNodes().item(0);
                    dirPathValue = dirNode.getNodeValue();

                    TFACLogger.logger.debug("Directory Pattern : " + dirPathValue);

                    // Substitution happens only for a non-empty CRS home; otherwise the literal
                    // GRID_HOME token stays in the pattern.
                    if ((dirPathValue.contains("GRID_HOME")) && (crshome != null) && (crshome.length() > 0)) {
                        if (Properties.isWindows()) {
                            // String.replace is literal, so the doubling is explicit: for a home
                            // of C:\app\grid, GRID_HOME\log becomes C:\\app\\grid\log.
                            dirPathValue = dirPathValue.replace("GRID_HOME", (crshome.replace("\\", "\\\\")));
                        } else {
                            dirPathValue = dirPathValue.replace("GRID_HOME", crshome);
                        }
                        TFACLogger.logger.debug("Directory Pattern : " + dirPathValue);
                    }
                    
                    if (dirPathValue.contains("HOSTNAME")) {
                        // Every HOSTNAME occurrence is replaced, not just the first.
                        dirPathValue = dirPathValue.replace("HOSTNAME", Properties.getHostName());
                        TFACLogger.logger.debug("Directory Pattern : " + dirPathValue);
                    }
                    
                    // The config properties are reloaded for each mapping; a missing or unreadable
                    // file only prints a stack trace and leaves prop empty.
                    java.util.Properties prop = new java.util.Properties();
                    try {
                        FileInputStream propStream = new FileInputStream(Properties.configPropertiesFile);
                        prop.load(propStream);
                        propStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    // Replace PROP_<key> path segments with values from the config properties
                    while (dirPathValue.contains("PROP_")) {
                        // The key runs from PROP_ up to the next '/' or to the end of the string,
                        // e.g. PROP_LOGDIR/trace with LOGDIR=/var/log gives propStr PROP_LOGDIR,
                        // key LOGDIR, and result /var/log/trace.
                        int propStart = dirPathValue.indexOf("PROP_");
                        int propEnd = dirPathValue.indexOf("/", propStart);
                        // A negative propEnd means no '/' follows, so the segment extends to the
                        // end of the string.
                        String propStr = dirPathValue.substring(propStart, propEnd < 0 ? dirPathValue.length() : propEnd);
                        String keyStr = propStr.replace("PROP_", "");
                        TFACLogger.logger.debug("PROP :" + propStr + " Key : " + keyStr);
                        if (Properties.getTFAProperty(prop, keyStr) != null) {
                            dirPathValue = dirPathValue.replace(propStr, Properties.getTFAProperty(prop, keyStr));
                            TFACLogger.logger.debug("Directory Pattern After PROP_SUBS : " + dirPathValue);
                        } else {
                            // An unknown key stops the loop, since the same PROP_ would otherwise
                            // be found forever; any later PROP_ segments are then left
                            // unsubstituted too.
                            break;
                        }
                    }
                    
                    // The stored pattern is the fully expanded one, so reusing dirPathValue for
                    // collectall below does not change it.
                    dirPattern.setDirPathPattern(dirPathValue);
                    
                    // Collect all
                    NodeList collectallNodes = mapEl.getElementsByTagName("collectall");
                    if (collectallNodes != null) {
                        // Only the first collectall element is read.
                        Element collectallEl = (Element) collectallNodes.item(0);
                        if (collectallEl != null) {
                            dirNode = collectallEl.getChildNodes().item(0);
                            dirPathValue = dirNode.getNodeValue();
                            TFACLogger.logger.debug("collectall : " + dirPathValue);

                            // Only the text "true", in any case, sets the flag; any other value
                            // leaves it untouched.
                            if(dirPathValue != null && dirPathValue.equalsIgnoreCase("true")) {
                                dirPattern.setCollectAll(true);
                            }
                        }
                    }

                    
                    NodeList nodes = mapEl.getElementsByTagName("components");
                    
                    // Only the first components element is used; a mapping without one gets no
                    // component list set.
                    Element element = (Element) nodes.item(0);
                    if (element != null) {
                        // Component elements are matched at any depth below components.
                        nodes = element.getElementsByTagName("component");
                        
                        Component component = null;
                        List<Component> componentList = null;
                        String invPattValue = null;
                        Node invPattValueNode = null;
                        if (nodes != null) {

                            componentList = new ArrayList();
                            for (int comp = 0; comp < nodes.getLength() ; comp++) {
                                component = new Component();

                                element = (Element)nodes.item(comp);
                                // getAttribute returns an empty string when the name attribute is
                                // absent, so such a component gets an empty name.
                                String componentValue = element.getAttribute("name");
                                TFACLogger.logger.debug("componentValue : " + componentValue);
                                component.setComponentName(componentValue);


                                // Inventory pattern
                                NodeList invPatternsNodes =  element.getElementsByTagName("inventory-patterns");

                                if (invPatternsNodes != null) {
                                    // Only the first inventory-patterns block is read; its pattern
                                    // values are kept in document order, duplicates included.
                                    Element invPatternEl = (Element) invPatternsNodes.item(0);
                                    if (invPatternEl != null) {
                                        NodeList invPatternNodes =  invPatternEl.getElementsByTagName("pattern");


                                        if (invPatternNodes != null) {
                                            List<String> invPatterns = new ArrayList<String>();
                                            for (int invPattIndx = 0; invPattIndx < invPatternNodes.getLength() ; invPattIndx++) {
                                                Element invPattEl = (Element)invPatternNodes.item(invPattIndx);
                                                invPattValueNode = invPattEl.getChildNodes().item(0);
                                                invPattValue = invPattValueNode.getNodeValue();
                                                TFACLogger.logger.debug("Inventory Pattern Value : " + invPattValue);
                                                invPatterns.add(invPattValue);

                                            }
                                            component.setInventoryPattern(invPatterns);
                                        }
                                    }
                                }
                                
                                // Sub component

                                NodeList subCompNodes =  element.getElementsByTagName("sub-components");

                                if (subCompNodes != null) {
                                    Element subCompEl = (Element) subCompNodes.item(0);
                                    if (subCompEl != null) {
                                        subCompNodes =  subCompEl.getElementsByTagName("subcomponent");
                                        
                                        Node subCompValueNode = null;

                                        if (subCompNodes != null) {
                                            // LinkedHashMap keeps document order; a repeated
                                            // subcomponent text overwrites its id but keeps its
                                            // first position.
                                            Map<String, Integer> subCompHashMap = new LinkedHashMap<String, Integer>();
                                            for (int subindex = 0; subindex < subCompNodes.getLength() ; subindex++) {
                                                Element subCompItemEl = (Element)subCompNodes.item(subindex);
                                                // The id attribute must parse as an integer;
                                                // otherwise NumberFormatException reaches the outer
                                                // catch and ends the whole parse.
                                                int regexid = Integer.parseInt(subCompItemEl.getAttribute("id"));
                                                subCompValueNode = subCompItemEl.getChildNodes().item(0);
                                                String subCompValue = subCompValueNode.getNodeValue();
                                                TFACLogger.logger.debug("Sub componentValue : " + subCompValue + " regex id: " + regexid);
                                                subCompHashMap.put(subCompValue, regexid);
                                            }
                                            component.setSubCompRegex(subCompHashMap);
                                        }
                                    }
                                }
                                
                                
                                
                                // File pattern
                                NodeList filePatternNodes = element.getElementsByTagName("file-pattern");
                                if (filePatternNodes != null) {
                                    // Only the first file-pattern element is used.
                                    Element patternElement = (Element)filePatternNodes.item(0);
                                    if (patternElement != null) {
                                        Node filePattValueNode = patternElement.getChildNodes().item(0);
                                        String filePattValue = filePattValueNode.getNodeValue();
                                        TFACLogger.logger.debug("file-pattern : " + filePattValue);
                                        component.setFilePattern(filePattValue);
                                    }
                                }
                                
                                
                                // A component is added even when it has none of the optional
                                // parts.
                                componentList.add(component);

                            }
                            dirPattern.setComponents(componentList);
                        }
                    }
                    dirPathPatterns.add(dirPattern);
                }
            }
            
            

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {

    }
}
