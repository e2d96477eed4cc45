package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.type.ProblemSet;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads problemsets.xml file which contains info about the defined problem set and processes and parses it so that different entities of the
 * problem sets are easily accessible
 * 
 *
 */
public class ProblemSetXMLReader {
	
	private static ProblemSetXMLReader instance = null;
	/**
	 * Shared by all static methods. Each setup call replaces it with a freshly parsed vector.
	 */
	private static Vector<ProblemSet> problemSets;
	
	private ProblemSetXMLReader() {
		setup();
	}
	

	/** Singleton getInstance method */
	public static ProblemSetXMLReader getInstance() {
		if(instance == null) {
			instance = new ProblemSetXMLReader();
		}
		return instance;
	}
	
	/** Method which calls the processXML method to prepare the problem sets */
	private static void setup() {
		problemSets = new Vector<ProblemSet>();
		processXML(problemSets);
	}
	

	/** 
	 *  Parses the problemsets.xml file and store the information in the passed Vector 
	 * 
	 * @param problemSets - vector of problem sets entity into which data is stored
	 *  
	 */
	public static void processXML(Vector<ProblemSet> problemSets) {
		Properties.getInstance();
		File file = new File(Properties.problemSetsXml);
		try {
    
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setValidating(false);
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);      
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(file);
      
      doc.getDocumentElement().normalize();
      
      NodeList nList = doc.getElementsByTagName("problemset");
      for(int i = 0; i < nList.getLength(); ++i) {
        Node nNode = nList.item(i);
        // Each problemset element must carry both an id and a description attribute, or
        // getNamedItem returns null here.
        NamedNodeMap attrMap = nNode.getAttributes();
        
        String id = attrMap.getNamedItem("id").getNodeValue();
        String description = attrMap.getNamedItem("description").getNodeValue();
        
        ProblemSet problemSet = new ProblemSet(id, description);
        
        List<String> taskIds = new ArrayList<String>();
        Element element = (Element) nList.item(i);
        // Reads the first child node of the first tasks element as the raw task list.
        String taskIdsString = ((Element) (element
                .getElementsByTagName("tasks").item(0))).getChildNodes().item(0).getNodeValue();
        
        // comma separated list of task ids, each one trimmed
        if(taskIdsString.contains(",")) {
          // Example: "1, 2 ,3" gives [1, 2, 3]. An empty item between commas, as in "1,,2", is
          // kept as an empty id.
          String[] tokens = taskIdsString.split(",");
          for(String str : tokens) {
            taskIds.add(str.trim());
          }
        }
        else {
          taskIds.add(taskIdsString.trim());
        }
        problemSet.setTaskIds(taskIds);
        problemSets.add(problemSet);
      }
		}
		catch (ParserConfigurationException e) {
			TFACLogger.logger.error("ProblemSetXMLReader : ParserConfigurationException in processing problem sets");
		} catch (SAXException e) {
			TFACLogger.logger.error("ProblemSetXMLReader : SAXException in processing problem sets");
		} catch (IOException e) {
			TFACLogger.logger.error("ProblemSetXMLReader : IOException in processing problem sets");
		}
		
	}
	
	/**
	 * Returns the number of problem sets present in TFA
	 * 
	 * @return num_of_problem_sets - number of problem sets
	 */
	public static int getNumberOfProblemSets() {
		// Re-parses on every call, so the count reflects the file as it is now.
		setup();
		return problemSets.size();
	}
	
	/**
	 * Return the list of task IDs for the given problem ID
	 * 
	 * @param problemId - String containing the problem ID
	 * @return List<String> - list of task IDs
	 */
	public static List<String> getTaskIdsForProblem(String problemId) {
		List<String> taskIds;
		if(problemId != null) {
			// problemId is a 1-based position in the vector, not the id attribute. For example,
			// "2" reads element 1. A non-numeric value throws NumberFormatException, and a
			// position out of range throws IndexOutOfBoundsException. No reparse happens here; the
			// vector comes from the last setup.
			int problemSetId = new Integer(problemId);
			taskIds = problemSets.get(problemSetId - 1).getTaskIds();
			return taskIds;
		}
		return null;
	}
	
	/**
	 * Lists the problem set information on the console based on the passed
	 * output stream.
	 * 
	 * @param out - output stream
	 */
	public static void listProblemSets(PrintWriter out) {
		setup();
		
		// Numbered from 1 to match the position that getTaskIdsForProblem expects.
		int i = 1;
		
		for(ProblemSet p : problemSets) {
			out.println(i + ". " + p.getDescription());
			++i;
		}
		
		out.println("What would you like to do? Choose an option between [1, " + problemSets.size()+ "] :");
	}
	
	/**
	 * Displays the problem set in TFA in the console
	 */
	public static void listProblemSets() {
		setup();
		for(ProblemSet p : problemSets) {
			System.out.println("-------------------------------------");
			System.out.println("Id : " + p.getId());
			System.out.println("Description : " + p.getDescription());
			System.out.println("Task Ids : " + p.getTaskIds());
			System.out.println("-------------------------------------");
		}
	}
	
	public static void main(String args[]) {
	}
}
