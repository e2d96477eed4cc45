/*
 * Reads the XML file named by Properties.noExclusionsXML and appends one CollectAllDirectoryByFile
 * to the caller's vector for each collectall element. Each object takes the text of the first
 * component, base and directory elements under its collectall element. It also takes the text of
 * every exception-directory element inside the first exceptions element. Any exception, including
 * a parse error or a missing component, is printed and ends the whole pass, but objects already
 * added stay in the vector. The caller gets no return value or exception to tell a partial read
 * from a full one.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CollectAllDirectoryByFileXMLReader {

    /**
     * The vector is appended to and never cleared, so calling this twice with one vector
     * duplicates every entry.
     */
    public static void processXML(Vector<CollectAllDirectoryByFile> xd) {
        try {
            TFACLogger.collectionlogger.debug("Starting NoExclusionDirectory Reader");
            File inputFile = new File(Properties.noExclusionsXML);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setValidating(false);
            // With this feature on, a file containing any DOCTYPE declaration fails in parse and
            // lands in the catch below, so nothing is added.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputFile);
            // Normalizing merges adjacent text nodes, so the first child of each element read
            // below holds that element's whole text.
            doc.getDocumentElement().normalize();
            TFACLogger.collectionlogger.debug("Root element " + doc.getDocumentElement().getNodeName());

            //collectall info
            NodeList nList = doc.getElementsByTagName("collectall");

            TFACLogger.collectionlogger.debug("Information of all NoExclusion Directories");
            TFACLogger.collectionlogger.debug("Length: " + nList.getLength());

            //object data
            for (int temp = 0; temp < nList.getLength(); temp++) {
                // getElementsByTagName returns only elements, so each collectall node passes the
                // type check and yields one object. Its search also covers all descendants, so
                // nested collectall elements are read too.
                CollectAllDirectoryByFile obj = new CollectAllDirectoryByFile();
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    //get component
                    Element componentElement = (Element) eElement.getElementsByTagName("component").item(0);
                    // component is required: a missing or empty component element makes item(0)
                    // return null. The resulting NullPointerException stops the loop for all
                    // remaining entries.
                    String componentNameValue = componentElement.getChildNodes().item(0).getNodeValue();
                    TFACLogger.collectionlogger.debug("Component : " + componentNameValue);
                    obj.setComponent(componentNameValue);

                    //get base
                    NodeList baseNodeList = eElement.getElementsByTagName("base");
                    // The real guard here is the null check on item(0): a missing base leaves base
                    // unset. An empty <base/> still throws, because its first child is null.
                    if (baseNodeList != null) {
                        Element baseElement = (Element) baseNodeList.item(0);
                        if (baseElement != null) {
                            NodeList baseValueNodeList = baseElement.getChildNodes();
                            if (baseValueNodeList != null) {
                                String baseValue = baseValueNodeList.item(0).getNodeValue();
                                TFACLogger.collectionlogger.debug("baseValue Value : " + baseValue);
                                obj.setBase(baseValue);
                            }
                        }
                    }

                    //get directory
                    NodeList directoryNodeList = eElement.getElementsByTagName("directory");
                    // Same pattern as base: a missing directory leaves it unset, while an empty
                    // <directory/> throws and ends the pass.
                    if (directoryNodeList != null) {
                        Element directoryElement = (Element) directoryNodeList.item(0);
                        if (directoryElement != null) {
                            NodeList directoryValueNodeList = directoryElement.getChildNodes();
                            if (directoryValueNodeList != null) {
                                String directoryValue = directoryValueNodeList.item(0).getNodeValue();
                                TFACLogger.collectionlogger.debug("directoryValue : " + directoryValue);
                                obj.setDirectory(directoryValue);
                            }
                        }
                    }

                    //get exceptions
                    NodeList exceptionsNodeList = eElement.getElementsByTagName("exceptions");
                    if (exceptionsNodeList != null) {
                        Element exceptionsElement = (Element) exceptionsNodeList.item(0);
                        if (exceptionsElement != null) {
                            // Example: <exceptions> holding exception-directory elements "a" and
                            // "b" gives the vector ["a","b"]. An exceptions element with no
                            // entries sets an empty vector, while a missing exceptions element
                            // leaves exceptions unset.
                            NodeList exceptionDirectoryNodeList = exceptionsElement.getElementsByTagName("exception-directory");
                            if (exceptionDirectoryNodeList != null) {
                                Vector<String> exceptions = new Vector<String>();
                                for (int counter = 0; counter < exceptionDirectoryNodeList.getLength(); counter++) {
                                    Node exceptionDirectoryElement = exceptionDirectoryNodeList.item(counter);
                                    String exceptionDirValue = exceptionDirectoryElement.getChildNodes().item(0).getNodeValue();
                                    TFACLogger.collectionlogger.debug("exceptionDirValue : " + exceptionDirValue);
                                    exceptions.add(exceptionDirValue);
                                }
                                obj.setExceptions(exceptions);
                            }
                        }
                    }
                    // The object is added only after all its fields parse, so an entry that throws
                    // partway is never added.
                    xd.add(obj);
                }
            }
        } catch (Exception e) {
            // The trace is printed to standard error, not to the collection logger used elsewhere
            // in this method.
            e.printStackTrace();
        }
    }

    public static void main(String argv[]) {
    }
}
