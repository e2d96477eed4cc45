/*
 * Builds a map from component name to MiniCollection settings read from minicollections.xml in the
 * resources directory. The map is filled by a field initializer when getInstance first creates the
 * single instance, and getMiniCollections hands back that same map afterwards, so the file is read
 * only once per run. A missing file or a parse error is logged to the isa logger and leaves the
 * map empty or partly filled.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.type.MiniCollection;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MiniCollectionXMLReader {

	private static MiniCollectionXMLReader instance = null;

	/**
	 * Field initializers run in declaration order, so xmlFile must stay above minicollections;
	 * otherwise processXML would see it as null.
	 */
	private final String xmlFile = Properties.resourcesDir + File.separator + "minicollections.xml";

	private HashMap<String, MiniCollection> minicollections = processXML();

	/* Private constructor */
	private MiniCollectionXMLReader() {
	}

	/* Singleton getInstance method */
	public static MiniCollectionXMLReader getInstance() {

		// The first call creates the instance, which parses the file; later calls return the
		// stored instance.
		if (instance == null)
			instance = new MiniCollectionXMLReader();

		return instance;
	}

	public HashMap<String, MiniCollection> getMiniCollections() {

		return minicollections;
	}

	private HashMap<String, MiniCollection> processXML() {

		HashMap<String, MiniCollection> mcs = new HashMap<String, MiniCollection>();
		File file = new File(xmlFile);
		if (file.exists() == true) {
			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setValidating(false);
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(file);

				doc.getDocumentElement().normalize();

				// The root is taken as the document's last child, and only its direct children
				// named minicollection, in any case, are read.
				Node rootNode = doc.getLastChild();
				NodeList nodeList = rootNode.getChildNodes();

				for (int i = 0; i < nodeList.getLength(); i++) {
					Node mc;
					if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE
							&& nodeList.item(i).getNodeName().equalsIgnoreCase("minicollection")) {
						mc = nodeList.item(i);
						Element e = (Element) mc;
						MiniCollection mini = new MiniCollection();
						String comp = e.getAttribute("component");
						String size = e.getAttribute("max_log_size");
						String time = e.getAttribute("time");
						String lines = e.getAttribute("lines");
						String configurable = e.getAttribute("configurable");

						mini.setComponent(comp);

						// getAttribute gives an empty string for an absent attribute, so missing
						// numbers default to 0; e.g. max_log_size="50" sets 50. A non-numeric
						// value throws NumberFormatException, which is not among the caught
						// exceptions and leaves this method.
						if (size != null && !size.equals(""))
							mini.setMaxLogSize(Integer.parseInt(size));
						else
							mini.setMaxLogSize(0);

						if (lines != null && !lines.equals(""))
							mini.setLines(Integer.parseInt(e.getAttribute("lines")));
						else
							mini.setLines(0);

						if (time != null && !time.equals(""))
							mini.setTime(Integer.parseInt(e.getAttribute("time")));
						else
							mini.setTime(0);

						// parseBoolean yields true only for "true" in any case; "yes" gives false.
						if (configurable != null && !configurable.equals(""))
							mini.setIsConfig(Boolean.parseBoolean(e.getAttribute("configurable")));
						else
							mini.setIsConfig(false);

						// A later entry with the same component replaces the earlier one in the
						// map.
						mcs.put(mini.getComponent(), mini);
					}
				}

			} catch (ParserConfigurationException e) {
				TFACLogger.isalogger.error(e.toString());
			} catch (SAXException e) {
				TFACLogger.isalogger.error(e.toString());
			} catch (IOException e) {
				TFACLogger.isalogger.error(e.toString());
			}
		} else
			TFACLogger.isalogger.error("File " + xmlFile + " does not exist!");

		return mcs;

	}
}
