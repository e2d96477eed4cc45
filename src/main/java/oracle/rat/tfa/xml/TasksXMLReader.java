/*
 * Holds task sets parsed from the XML file at Properties.getInstance().taskSetsXml in a static
 * vector. The singleton's constructor replaces the vector and reparses the file, so getInstance
 * must run before runTasks or getTasksForID, or they will iterate a null vector. Each task element
 * gives an id, a type and optional comma-separated component and command lists. runTasks prints
 * what each requested task would do: for "collect" it builds collection arguments that are only
 * logged, and for "execute" it prints commands with %tfa_home% substituted. getTasksForID returns
 * those lists without printing.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.type.TaskSet;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TasksXMLReader {
  /**
   * Created by the first getInstance call and reused after that, so the file is parsed once unless
   * processXML is called again.
   */
  private static TasksXMLReader instance = null;
  
  /**
   * Null until setup runs, and shared by every static method below.
   */
  private static Vector<TaskSet> tasks;
  
  private TasksXMLReader() {
    setup();
  }
  
  public static TasksXMLReader getInstance() {
    if (instance == null)
      instance = new TasksXMLReader(); 
    return instance;
  }
  
  /**
   * A new vector is installed before parsing, whereas a direct call to the public processXML
   * appends to the existing vector and duplicates every task.
   */
  private static void setup() {
    tasks = new Vector<TaskSet>();
    processXML();
  }
  
  public static void processXML() {
    Document doc = null;
    File file = new File(Properties.getInstance().taskSetsXml);
    try {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      docFactory.setValidating(false);
      docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      doc = docBuilder.parse(file);
      doc.getDocumentElement().normalize();
      NodeList tasksNodeList = doc.getElementsByTagName("task");
      for (int loop = 0; loop < tasksNodeList.getLength(); loop++) {
        // A task without an id or type attribute makes getNamedItem return null, and the resulting
        // NullPointerException is not among the caught exceptions, so it reaches the caller.
        NamedNodeMap attr = tasksNodeList.item(loop).getAttributes();
        Node nodeAttr = attr.getNamedItem("id");
        String id = nodeAttr.getNodeValue();
        nodeAttr = attr.getNamedItem("type");
        String type = nodeAttr.getNodeValue();
        TaskSet taskSet = new TaskSet(id, type);
        List<String> components = new ArrayList<String>();
        Element elementTyp = (Element)((Element)tasksNodeList.item(loop)).getElementsByTagName("component").item(0);
        if (elementTyp != null && elementTyp.getFirstChild() != null) {
          String comps = elementTyp.getChildNodes().item(0).getNodeValue();
          // Components are split on commas and trimmed, so "CRS, OS" gives ["CRS","OS"]. When
          // there is no component element, setComponents is not called.
          if (comps.contains(",")) {
            String[] compsArr = comps.split(",");
            for (String comp : compsArr)
              components.add(comp.trim()); 
          } else {
            components.add(comps.trim());
          } 
          taskSet.setComponents(components);
        } 
        List<String> commands = new ArrayList<String>();
        Element commantyp = (Element)((Element)tasksNodeList.item(loop)).getElementsByTagName("command").item(0);
        if (commantyp != null && commantyp.getFirstChild() != null) {
          String comms = commantyp.getChildNodes().item(0).getNodeValue();
          if (comms.contains(",")) {
            // Split commands are not trimmed, unlike components, so "a, b" gives ["a"," b"]; a
            // single command without commas is trimmed.
            String[] commsArr = comms.split(",");
            for (String comp : commsArr)
              commands.add(comp); 
          } else {
            commands.add(comms.trim());
          } 
          taskSet.setCommands(commands);
        } 
        tasks.add(taskSet);
      } 
    } catch (ParserConfigurationException e) {
      TFACLogger.logger.error("Exception in parsing " + Properties.getInstance().taskSetsXml);
    } catch (SAXException e) {
      TFACLogger.logger.error("SAXException in " + Properties.getInstance().taskSetsXml);
    } catch (IOException ioException) {
      TFACLogger.logger.error("IOException in reading " + Properties.getInstance().taskSetsXml);
    } 
  }
  
  /**
   * Logs each task at error level.
   */
  public static void listTaskSets(Vector<TaskSet> tasks) {
    for (TaskSet task : tasks) {
      TFACLogger.logger.error("-------------------------------------");
      TFACLogger.logger.error("Id : " + task.getId());
      TFACLogger.logger.error("Description : " + task.getType());
      TFACLogger.logger.error("Task commands : " + task.getCommands());
      TFACLogger.logger.error("Task components : " + task.getComponents());
      TFACLogger.logger.error("-------------------------------------");
    } 
  }
  
  // collects the names enclosed in '%' pairs, e.g. "%tfa_home%" yields "tfa_home"
  private static List<String> extractVariables(String command) {
    // Each '%' toggles the capture state. The opening '%' is captured and then stripped, and the
    // closing one ends the name without being added. For example, "run %a% x %b" yields ["a"],
    // because an unclosed name is dropped.
    char[] chars = command.toCharArray();
    boolean scru = false;
    String scruVar = "";
    List<String> scruVars = new ArrayList<String>();
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == '%' && scru) {
        scru = false;
        scruVars.add(scruVar.replace("%", ""));
        scruVar = "";
      } else if (chars[i] == '%' && !scru) {
        scru = true;
      } 
      if (scru)
        scruVar = scruVar + chars[i]; 
    } 
    return scruVars;
  }
  
  /**
   * Only a variable named tfa_home triggers a replacement, and it uses Properties.tfaHome after
   * calling Properties.getInstance().
   */
  private static String replaceVariables(String command) {
    List<String> vars = extractVariables(command);
    for (String var : vars) {
      TFACLogger.logger.error("var : " + var);
      if (var.equalsIgnoreCase("tfa_home")) {
        Properties.getInstance();
        command = command.replace("%tfa_home%", Properties.tfaHome);
      } 
    } 
    return command;
  }
  
  /**
   * Builds arguments for a diagnostic collection from the current time, and the result is only
   * logged. For example, components [RDBMS, OS] append " -database all -os" after the zip, node
   * and tag options. Unrecognised components add nothing.
   */
  private static void collectComponents(List<String> components) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    Calendar calendar = Calendar.getInstance();
    Date date = calendar.getTime();
    // Both the zip name and the tag use the same Date, so they share one timestamp, with the
    // dashes of the date turned into underscores.
    String collectionZip = (sdf.format(date) + ".zip").replaceAll("-", "_");
    String collectionTag = "collection_" + sdf.format(date).replaceAll("-", "_") + "_node_all";
    String diagArgs = " -z " + collectionZip + " -node local -tag " + collectionTag;
    for (String component : components) {
      if (component.equalsIgnoreCase("RDBMS")) {
        diagArgs = diagArgs + " -database all";
        continue;
      } 
      if (component.equalsIgnoreCase("ASM")) {
        diagArgs = diagArgs + " -asm";
        continue;
      } 
      if (component.equalsIgnoreCase("CRS")) {
        diagArgs = diagArgs + " -crs";
        continue;
      } 
      if (component.equalsIgnoreCase("INSTALL")) {
        diagArgs = diagArgs + " -install";
        continue;
      } 
      if (component.equalsIgnoreCase("OS")) {
        diagArgs = diagArgs + " -os";
        continue;
      } 
      if (component.equalsIgnoreCase("ALL"))
        diagArgs = diagArgs + " -all"; 
    } 
    TFACLogger.logger.error("Args for diag collect : " + diagArgs);
  }
  
  /**
   * Every tag in taskIds is matched against every task, so a repeated id runs twice, and several
   * tasks with the same id all run. Type names are compared case-sensitively here, unlike in
   * getTasksForID.
   */
  public static void runTasks(List<String> taskIds, PrintWriter out) {
    for (String taskId : taskIds) {
      for (TaskSet task : tasks) {
        if (task.getId().equals(taskId)) {
          out.println("Executing task with id = " + task.getId());
          out.println("Task type = " + task.getType());
          if (task.getType().equals("collect")) {
            out.println("The following components will be collected : " + task.getComponents());
            collectComponents(task.getComponents());
            continue;
          } 
          if (task.getType().equals("execute")) {
            out.println("The following commands will be executed : ");
            for (String command : task.getCommands()) {
              String newCommand = replaceVariables(command);
              out.println(newCommand);
            } 
          } 
        } 
      } 
    } 
  }
  
  /**
   * Gathers the components of "collect" tasks and the commands of "execute" tasks for all tasks
   * with this id, comparing types without regard to case. It returns an empty list when no task
   * matches.
   */
  public static List<String> getTasksForID(String id) {
    List<String> returnedTasks = new ArrayList<String>();
    for (TaskSet task : tasks) {
      if (task.getId().equals(id)) {
        String type = task.getType();
        if (type.equalsIgnoreCase("collect")) {
          returnedTasks.addAll(task.getComponents());
          continue;
        } 
        if (type.equalsIgnoreCase("execute"))
          returnedTasks.addAll(task.getCommands()); 
      } 
    } 
    return returnedTasks;
  }
}
