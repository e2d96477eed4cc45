package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.type.LogType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads inventory.xml file which contains info about the log files and processes and parses it so that different entities of the 
 * inventory are easily accessible
 * 
 *
 */
public class InventoryXMLReader {
	
	/** Singleton Instance of the Class */
	private static InventoryXMLReader instance = null;
	
	/** List of files of inventory.xml file */
	private List<String> fileNames;
	
	/**
	 * Set only by the public constructor, which copies the caller's list so later changes to that
	 * list do not reach this reader. Only the first element is ever read.
	 */
	private List<LogType> logTypes;
	
	/** Private Constructor */
	private InventoryXMLReader() {
		// Parses on construction, so getFileNames has data as soon as getInstance returns.
		setup();
	}
	
	/**
	 * Does not parse. getFilesOfRequestedType reads the file on each call.
	 */
	public InventoryXMLReader(List<LogType> logTypes){
		this.logTypes = new ArrayList<LogType>(logTypes);
	}
	
	/** Singleton getInstance method */
	public static InventoryXMLReader getInstance() {
		// The file is parsed once, on the first call. Later changes to inventory.xml are not seen
		// through this instance.
		if(instance == null) {
			instance = new InventoryXMLReader();
		}
		return instance;
	}
	
	/** Method which calls the processXML method to prepare the data for use */
	private void setup() {
		processXML();
	}
	
	/** Parses the info in the XML file to prepare the data types for the collections. 
	 * If file is not present, then error is logged 
	 */
	private void processXML() {
		File file = new File(Properties.inventoryXMLFile);
		// Created before parsing, so a parse or read failure, which is only logged, leaves an
		// empty list rather than null.
		fileNames = new ArrayList<String>();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setValidating(false);
			// Any DOCTYPE in the file makes parsing fail with SAXException, which leaves the list
			// empty.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			
			//optional, but recommended
			doc.getDocumentElement().normalize();
			
			// Matches "file" elements at any depth, in document order. The child tags file_name
			// and file_type are different names and are not matched.
			NodeList fileList = doc.getElementsByTagName("file");
			for(int fileIdx = 0; fileIdx < fileList.getLength(); ++fileIdx) {
				Node fileNode = fileList.item(fileIdx);
				if(fileNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fileElement = (Element)fileNode;
					Element fileNameElement = (Element)(fileElement.getElementsByTagName("file_name").item(0)); 
					// Takes the value of the first child node of the first file_name, so the name
					// must be its first text node.
					String fileName = (fileNameElement.getChildNodes().item(0)).getNodeValue();
					fileNames.add(fileName);
				}
			}
		} catch(ParserConfigurationException e) {
			TFACLogger.logger.error("InventoryXMLReader : ParserConfigurationException in processing inventory.xml");
		} catch(SAXException e) {
			TFACLogger.logger.error("InventoryXMLReader : SAXException in processing inventory.xml");
		} catch(IOException e) {
			e.printStackTrace(System.out);
			TFACLogger.logger.error("InventoryXMLReader : IOException in processing inventory.xml");
		}
	}
	
	/**
	 * Returns the list of files in the inventory.xml list
	 * @return - list of files in inventory.xml
	 */
	public List<String> getFileNames() {
		return fileNames;
	}
	
	/**
	 * Re-parses on every call and replaces fileNames, so getFileNames afterwards returns this
	 * filtered list.
	 */
	public List<String> getFilesOfRequestedType(){
		File file = new File(Properties.inventoryXMLFile);
		fileNames = new ArrayList<String>();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setValidating(false);
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			
			//optional, but recommended
			doc.getDocumentElement().normalize();
			NodeList fileList = doc.getElementsByTagName("file");
			for(int fileIdx = 0; fileIdx < fileList.getLength(); ++fileIdx) {
				Node fileNode = fileList.item(fileIdx);
				if(fileNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fileElement = (Element)fileNode;
					Element fileTypeElement = (Element)(fileElement.getElementsByTagName("file_type").item(0));
					// Exact, case-sensitive match of the file_type text against the first log
					// type. Entries whose type differs are skipped.
					if(logTypes.get(0).getLogType().equals(fileTypeElement.getTextContent())) {
						Element fileNameElement = (Element)(fileElement.getElementsByTagName("file_name").item(0)); 
						String fileName = (fileNameElement.getChildNodes().item(0)).getNodeValue();
						fileNames.add(fileName);
					}
				}
			}
		}catch(ParserConfigurationException e) {
			TFACLogger.logger.error("InventoryXMLReader : ParserConfigurationException in processing inventory.xml");
		} catch(SAXException e) {
			TFACLogger.logger.error("InventoryXMLReader : SAXException in processing inventory.xml");
		} catch(IOException e) {
			e.printStackTrace(System.out);
			TFACLogger.logger.error("InventoryXMLReader : IOException in processing inventory.xml");
		}
		return fileNames;
	}
	
	public static void main(String args[]){
		LogType logType = new LogType();
		InventoryXMLReader reader;
		List<LogType> logTypes = new ArrayList<LogType>();
		// With no arguments, lists every file. Otherwise args[0] is the log type and args[1] the
		// database name, so both must be given.
		if(args.length == 0){
			reader = InventoryXMLReader.getInstance();
			System.out.println(reader.getFileNames());
		}
		else{
			logType.setLogType(args[0]);
			logType.setDbName(args[1]);
			logTypes.add(logType);
			reader = new InventoryXMLReader(logTypes);
			System.out.println(reader.getFilesOfRequestedType());
		}
		
	}
	
}
