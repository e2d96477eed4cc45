/*
 * Collects, from an XML file of command definitions, the text of the first file_type child of
 * every command element whose name attribute equals a given command name. Matches go into an
 * instance list that getFileTypes appends to and then returns, so one object keeps adding to the
 * same list across calls. main prints the types found for the command name given as the first
 * argument.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads log_view_commands.xml file containing the info about the logfiles for analysis
 * 
 *
 */
public class LogViewCommandsXMLReader {
	
	/**
	 * Shared result list, never cleared: a second call returns the earlier matches followed by the
	 * new ones.
	 */
	private List<String> fileTypes = new ArrayList<String>();
	
	public LogViewCommandsXMLReader() {
		
	}
	
	/**
	 * Returns the list of file types
	 * 
	 * @param commandName - name of the command
	 * @param xmlPath - path of this XML file
	 * @return List - list of file types for this command
	 */
	public List<String> getFileTypes(String commandName, String xmlPath) {
		
		File file = new File(xmlPath);
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setValidating(false);
			// With this feature set the parser rejects any DOCTYPE declaration, so such a file
			// ends in the SAXException branch below.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			
			//optional, but recommended
			doc.getDocumentElement().normalize();
			
			NodeList commandList = doc.getElementsByTagName("command");
			for(int cmdIdx = 0; cmdIdx < commandList.getLength(); ++cmdIdx) {
				Node commandNode = commandList.item(cmdIdx);
				if(commandNode.getNodeType() == Node.ELEMENT_NODE) {
					Element commandElement = (Element)commandNode;
					String cmdName = commandElement.getAttribute("name");
					// getAttribute returns an empty string when the name attribute is absent, so
					// such commands match only an empty commandName.
					if(cmdName.equals(commandName)) {
						NodeList nList = commandElement.getElementsByTagName("file_type");
						// Only the first file_type under a matching command is taken; two command
						// elements with the same name add two entries.
						Node node = nList.item(0);
						String fileType = node.getTextContent();
						fileTypes.add(fileType);
					}
				}
			}
		} catch(ParserConfigurationException e) {
			// On any parse failure the error is logged and the list is still returned, holding
			// whatever was added before.
			TFACLogger.logger.error("LogViewCommandsXMLReader: ParserConfigurationException in processing XML file");
		} catch(SAXException e) {
			TFACLogger.logger.error("LogViewCommandsXMLReader: SAXException in processing XML file");
		} catch(IOException e) {
			TFACLogger.logger.error("LogViewCommandsXMLReader: IOException in processing XML file");
		}
		return fileTypes;
	}
	
	public static void main(String[] args) {
		
		LogViewCommandsXMLReader obj = new LogViewCommandsXMLReader();
		List<String> fileTypes = new ArrayList<String>();
		fileTypes = obj.getFileTypes(args[0],"/scratch/jdoe/view_storage/jdoe_view/tfa/src/v2/tfa_home/resources/log_view_commands.xml");
		for(String fileType : fileTypes) {
			System.out.println("File Type: " + fileType);
		}
	}
}
