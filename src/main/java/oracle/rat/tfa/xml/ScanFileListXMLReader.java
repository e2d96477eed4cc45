/*
 * Reads the selective-scan file list XML and turns each listed file name into a FileEntity found
 * through FileEntityDA's pIdx index, appending found entities to a caller-supplied Vector. A file
 * entry reading ALL, in any case, is not looked up and instead makes the method return true; names
 * with no matching entity are only logged. Any exception is logged, and the ALL flag is returned
 * as set so far, with entities already added left in the Vector.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * File Entity list to do selective scanning
 *
 */
public class ScanFileListXMLReader {

	public static boolean processXML(Vector<FileEntity> fileList) {

		boolean doAllFiles = false;
		FileEntityDA fileDA = new FileEntityDA();
		try {
			File file = new File(Properties.scanFileListXml);

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setValidating(false);
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("files");

			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);

				TFACLogger.logger.debug("---------------------------------------");
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element element = (Element) nNode;
					// Searches all file descendants of this files element, not only its direct
					// children.
					NodeList nList2 = element.getElementsByTagName("file");

					TFACLogger.logger.debug("FileNames Length: " + nList2.getLength());
					for (int temp2 = 0; temp2 < nList2.getLength(); temp2++) {
						Element element2 = (Element) nList2.item(temp2);
						// The name is the value of the element's first child node, so it must be
						// plain text.
						String fileName = (element2.getChildNodes().item(0)).getNodeValue();
						if (fileName.equalsIgnoreCase("ALL")) {
							doAllFiles = true;
							TFACLogger.logger.debug("Found ALL record for files");
						}
						else {
							// The lookup uses the exact name string; a null result means no entity
							// is indexed under that name.
							FileEntity fileEntity = (FileEntity) fileDA.pIdx.get(fileName);
							if (fileEntity != null) {
								fileList.add(fileEntity);
								TFACLogger.logger.debug("After add for : " + fileEntity.getFileName());
								TFACLogger.logger.debug("File Name Added : " + fileName);
							}
							else
								TFACLogger.logger.debug("File Entity not found failed to ADD : " + fileName);
						}
					}
				}
			}
			TFACLogger.logger.debug("Files Total : " + fileList.size());

			if (doAllFiles)
				TFACLogger.logger.debug("Doing ALL files");
			else
				TFACLogger.logger.debug("Doing selected Files");

		} catch (Exception e) {
		TFACLogger.logger.error("ScanFileListXMLReader : Exception in processing list of files for scanning");
		}
		// True only if an ALL entry was read before any exception stopped the parse.
		return doAllFiles;
	}

	public static void main(String argv[]) {
		int x =1;
		Vector<FileEntity> files = new Vector<FileEntity>();
		ScanFileListXMLReader.processXML(files);
	}
}
