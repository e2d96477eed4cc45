/*
 * Reads mask pairs, each an original string and its replacement, from the configured mask strings
 * XML file and appends them to a caller-supplied Vector. A missing file is a no-op and a
 * zero-length file is deleted before parsing. Entries whose original is dummy1 or dummy2, in any
 * case, are not added; if one was seen and the Vector is still empty afterwards, the file is
 * deleted. Errors are logged and printed, keeping the pairs added so far, and main prints every
 * pair read.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MaskStringsXMLReader {

	public static void processXML(Vector<MaskString> maskStrings) {
		// Set when a dummy entry is met; only used by the deletion check after the loop.
		boolean removeDummy = false;
		MaskString maskString = null;
		try {
			File file = new File(Properties.maskStringsXml);
			if (!file.exists())
				return;
			// A zero-length file would fail to parse, so it is removed and the Vector is left
			// unchanged.
			if (file.length() == 0){
				file.delete();
				return;
			}

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setValidating(false);
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);

			doc.getDocumentElement().normalize();
			TFACLogger.logger.debug("Root element " + doc.getDocumentElement().getNodeName());
			NodeList nList = doc.getElementsByTagName("mask_string");
			TFACLogger.logger.debug("Information of all Mask Strings");
			TFACLogger.logger.debug("Length: " + nList.getLength());
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				TFACLogger.logger.debug("---------------------------------------");

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) nNode;
					Element originalElement = (Element) (element.getElementsByTagName("original").item(0));
					// Both values are the first child node's value, so original and replacement
					// must be written as plain text inside their elements.
					String original = originalElement.getChildNodes().item(0).getNodeValue();
					Element replacementElement = (Element) (element.getElementsByTagName("replacement").item(0));
					String replacementVal = replacementElement.getChildNodes().item(0).getNodeValue();

					if (original.equalsIgnoreCase("dummy1") || original.equalsIgnoreCase("dummy2"))
						removeDummy = true;
					else {
						maskString = new MaskString();
						maskString.setOriginal(original);
						maskString.setReplacement(replacementVal);
						TFACLogger.logger.debug("Added Mask String");
						maskStrings.add(maskString);
					}
				}
			}
			// The size check covers the whole Vector, so a Vector passed in already holding
			// entries keeps the file even if only dummy entries were read.
			if ((removeDummy  == true) && (maskStrings.size() == 0)) {
				file.delete();
			}
}catch (Exception ex) {
		TFACLogger.logger
				.error("MaskStringsXMLReader : Exception in processing mask_strings.xml "+ ex.getMessage());
		TFACLogger.logger
		.error("MaskStringsXMLReader : Exception in processing mask_strings.xml "+ ex.getMessage());
	ex.printStackTrace();
}
	}

	public static void main(String[] args) {
		
		Vector<MaskString> maskStrings = new Vector<MaskString>();
		MaskStringsXMLReader.processXML(maskStrings);
		System.out.println(maskStrings);
		for (MaskString maskString : maskStrings ) {
			System.out.println("original : " + maskString.getOriginal());
			System.out.println("replacement : " + maskString.getReplacement());
		}

	}

}
