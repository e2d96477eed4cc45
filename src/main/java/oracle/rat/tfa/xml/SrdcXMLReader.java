/*
 * Parses an SRDC definition file with DOM into an SrdcCollection through one lazily created
 * singleton. processXML reads the first collection element: its description, alias, duration and
 * clusterwide texts, then every event, user_input, component and script element below it, and the
 * first filter_files element. A missing single tag becomes an empty string, and any parse or
 * construction error is logged and gives null instead of an exception.
 */
package oracle.rat.tfa.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.autosrdcs.SrdcFilterFiles;
import oracle.rat.tfa.autosrdcs.SrdcOnEvent;
import oracle.rat.tfa.autosrdcs.SrdcScript;
import oracle.rat.tfa.autosrdcs.SrdcUserInput;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an SRDC definition file (the format SrdcCollection.toString() writes)
 * into an SrdcCollection.
 */
public class SrdcXMLReader {

    private static SrdcXMLReader instance = null;

    public static synchronized SrdcXMLReader getInstance() {
        if (instance == null) {
            instance = new SrdcXMLReader();
        }
        return instance;
    }

    private SrdcXMLReader() {
    }

    /**
     * @param xmlPath SRDC xml file
     * @return the first collection of the file, null if it cannot be read
     */
    public SrdcCollection processXML(String xmlPath) {
        try {
            TFACLogger.collectionlogger.debug("Starting SrdcXMLReader: " + xmlPath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setValidating(false);
            // Any file that contains a DOCTYPE fails to parse and returns null. If the parser does
            // not support this feature, the call throws, so every file gives null.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File(xmlPath));
            // Merges adjacent text nodes so that getTextContent reads each value whole.
            doc.getDocumentElement().normalize();

            // Only the first collection is read; getElementsByTagName searches at any depth, so a
            // nested collection element would also count.
            Element colEl = (Element) doc.getElementsByTagName("collection").item(0);
            if (colEl == null) {
                TFACLogger.collectionlogger.error("No collection in " + xmlPath);
                return null;
            }
            SrdcCollection col = new SrdcCollection(colEl.getAttribute("id"));
            col.setDescription(getText(colEl, "description"));
            col.setAlias(getText(colEl, "alias"));
            col.setDuration(getText(colEl, "duration"));
            col.setClusterwide(getText(colEl, "clusterwide"));

            // These lists match tags at any depth under the collection, not only direct children,
            // so an element with one of these names nested inside another child is taken too.
            NodeList nl = colEl.getElementsByTagName("event");
            for (int i = 0; i < nl.getLength(); i++) {
                col.addOnEvent(new SrdcOnEvent(nl.item(i).getChildNodes()));
            }
            nl = colEl.getElementsByTagName("user_input");
            for (int i = 0; i < nl.getLength(); i++) {
                col.addUserInput(new SrdcUserInput((Element) nl.item(i)));
            }
            nl = colEl.getElementsByTagName("component");
            for (int i = 0; i < nl.getLength(); i++) {
                col.addComponent(nl.item(i).getTextContent().trim());
            }
            nl = colEl.getElementsByTagName("script");
            for (int i = 0; i < nl.getLength(); i++) {
                col.addCommand(new SrdcScript((Element) nl.item(i)));
            }
            // an empty filter when the file has none: merge and toString use it
            Node ff = colEl.getElementsByTagName("filter_files").item(0);
            // Builds the filter from an empty, detached element when the file has none, so the
            // collection never holds a null filter.
            col.setFilterFiles(new SrdcFilterFiles(ff != null ? ff.getChildNodes()
                    : doc.createElement("filter_files").getChildNodes()));
            return col;
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("Failed to read SRDC file " + xmlPath + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * Takes the first match in document order at any depth, so a tag of that name inside an
     * earlier child element wins over a later direct child.
     */
    private static String getText(Element parent, String tag) {
        Node n = parent.getElementsByTagName(tag).item(0);
        return n == null ? "" : n.getTextContent().trim();
    }
}
