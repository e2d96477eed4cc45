/*
 * Loads state-change rules from an XML file once, when the class is first used, and uses them to
 * add anomaly and state-change entries to JSON builders for monitored components. Rules are keyed
 * by component and then by error name, and each rule lists thresholds with a severity at the same
 * index. An anomaly is added whenever a threshold's value is not in a successful state. A state
 * change is added only when that per-threshold result differs from the one recorded in the
 * previous iteration. Results go to currentState and become previousState when startNewIteration
 * is called, and both kinds of output are withheld for CRS-dependent components while
 * SrvmHelper.isCrsBlackout is set.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObjectBuilder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.handlers.ObjectBuilder;
import oracle.rat.tfa.handlers.SrvmHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TelemetryStateChange {
  /**
   * Maps component to error name to rule and is filled only by readStateChangeXml. A later rule
   * with the same component and error replaces the earlier one.
   */
  private static HashMap<String, HashMap<String, StateChange>> stateChangesHash = new HashMap<String, HashMap<String, StateChange>>();
  /**
   * Maps component to state key ($resourceKey_$error_$threshold) to whether that key was in a
   * successful state in the last iteration.
   */
  private static HashMap<String, HashMap<String, Boolean>> previousState   = new HashMap<String, HashMap<String, Boolean>>();
  /**
   * Same shape as previousState, filled during the running iteration by setCurrentState.
   */
  private static HashMap<String, HashMap<String, Boolean>> currentState    = new HashMap<String, HashMap<String, Boolean>>();
  private static JsonBuilderFactory factory = Json.createBuilderFactory(null);
  /**
   * Holds lower-case names, matching the lowercasing in isComponentCrsDependent.
   */
  private static Set<String>     crsDependentComponents;
  
  static {
    String[] crsComponents = {"asm_instance", "asm_diskgroup", "listener", "db_instance", "db_tablespace", "pdb_tablespace", "db_backup", "fra", "service"};
    crsDependentComponents = new HashSet<String>(Arrays.asList(crsComponents));
    // If loading fails, the map stays empty or partial, and describe calls for components without
    // rules add nothing.
    TelemetryStateChange.readStateChangeXml();
    TFACLogger.isalogger.debug("State Changes object from tfactldbutlstatechange: " + stateChangesHash.toString());
  }
  
  private static void readStateChangeXml() {
    try {
      String configFileName = "tfactldbutlstatechange.xml";
      // Example: envType "Prod" selects resources/tfactldbutlstatechange_prod.xml. A null envType
      // yields tfactldbutlstatechange_.xml, which normally falls back to the generic file.
      String envType = (Properties.envType == null ? "" : Properties.envType.toLowerCase());
      File xmlFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactldbutlstatechange_" + envType + ".xml");
      if(!xmlFile.exists()) {
        TFACLogger.isalogger.warn("readStateChangeXml Can't load environment-specific state change config file for: " + envType);
        xmlFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + configFileName);
        if(!xmlFile.exists()) {
          TFACLogger.isalogger.error("readStateChangeXml Can't load state change config file: " + xmlFile.getName());
          return;
        } else {
          TFACLogger.isalogger.info("readStateChangeXml Loading state change config file: " + xmlFile.getName());
        }
      }
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // Rejecting DOCTYPE declarations stops the parser from processing DTDs and external entities
      // in the config file.
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(xmlFile);
      doc.getDocumentElement().normalize();
      NodeList nList = doc.getElementsByTagName("state_change");
      for(int temp = 0; temp < nList.getLength(); temp++) {
        Node nNode = nList.item(temp);
        if(nNode.getNodeType() == Node.ELEMENT_NODE) {
          Element eElement = (Element)nNode;
          StateChange stateChange = new StateChange();
          // DOM getAttribute returns an empty string, not null, for an attribute an element lacks.
          stateChange.setComponent(Security.validate(eElement.getAttribute("component"), ValidateType.ARGUMENT));
          stateChange.setError(Security.validate(eElement.getAttribute("error"), ValidateType.ARGUMENT));
          stateChange.setMetric(Security.validate(eElement.getAttribute("metric"), ValidateType.ARGUMENT));
          stateChange.setSeverity(Security.validate(eElement.getAttribute("severity"), ValidateType.ARGUMENT));
          stateChange.setErrorMsg(Security.validate(eElement.getAttribute("error_msg"), ValidateType.ARGUMENT));
          stateChange.setSuccessMsg(Security.validate(eElement.getAttribute("success_msg"), ValidateType.ARGUMENT));
          stateChange.setMsgAttrs(Security.validate(eElement.getAttribute("msg_attrs"), ValidateType.ARGUMENT));
          stateChange.setThresholds(Security.validate(eElement.getAttribute("thresholds"), ValidateType.ARGUMENT));
          stateChange.setThresholdAttr(Security.validate(eElement.getAttribute("threshold_attr"), ValidateType.ARGUMENT));
          stateChange.setCheck(Security.validate(eElement.getAttribute("check"), ValidateType.ARGUMENT));
          if(stateChangesHash.containsKey(stateChange.getComponent())) {
            stateChangesHash.get(stateChange.getComponent()).put(stateChange.getError(), stateChange);
          } else {
            HashMap<String, StateChange> tempHash = new HashMap<String, StateChange>();
            tempHash.put(stateChange.getError(), stateChange);
            stateChangesHash.put(stateChange.getComponent(), tempHash);
          }
        }
      }
    }catch (Exception e) {
      TFACLogger.isalogger.error("readStateChangeXml failed: " + e.getMessage(),e);  
    }  
  }
  
  /**
   * 
   * @param component
   * @param error name
   * @param attributeVal pairs
   * @param builder
   */
  public static void getAnomalyDescription(String component, String error, String[][] attributeVal, JsonObjectBuilder builder) {
    // Each pair is {name, value}, and a repeated name keeps its last value.
    HashMap<String, String> attrValMap = new HashMap<String, String>();
    for(String[] pair : attributeVal) {
      attrValMap.put(pair[0], pair[1]);
    }
    getAnomalyDescription(component, error, attrValMap, builder);
  }
  
  /**
   * 
   * @param component
   * @param error
   * @param attrValMap
   * @param builder
   */
  public static void getAnomalyDescription(String component, String error, HashMap<String, String> attrValMap, JsonObjectBuilder builder) {
    StateChange stateChange = getStateChange(component, error);
    getAnomalyDescription(stateChange, attrValMap, builder);
  }
  
  /**
   * 
   * @param stateChange
   * @param attrValMap
   * @param builder
   */
  public static void getAnomalyDescription(StateChange stateChange, HashMap<String, String> attrValMap, JsonObjectBuilder builder) {
    if(stateChange == null) {
      // No state_change described for this event
      return;
    }
    // i advances with the thresholds, so getSeverity().get(i) picks the severity at the same
    // position as the threshold.
    int i = 0;
    boolean isAnomalyAllowed = true;
    // do not fire anomaly event if the component is crs_dependent and a CRS blackout is set
    if(isComponentCrsDependent(stateChange.getComponent()) && SrvmHelper.isCrsBlackout) {
      isAnomalyAllowed = false;
    }
    JsonObjectBuilder thresholdBuilder = factory.createObjectBuilder();
    for(String threshold : stateChange.getThresholds()) {
      // Translates the rule's attribute to the key the component's data uses. For example, status
      // on db_instance reads attrValMap["state"].
      String attrVal = getMappedAttribute(stateChange.getComponent(), stateChange.getThresholdAttr());
      // Passes an empty resource key, whereas getStateChangeDescription passes resourceKey.
      if(stateChange.isInSuccessfulState("", attrValMap.get(attrVal), threshold) == false) {
        // During a CRS blackout the check still runs, but nothing is added.
        if (isAnomalyAllowed) {
          ObjectBuilder.add(thresholdBuilder, "ANOMALY", stateChange.getFormattedErrorMsg(attrValMap, threshold));
          ObjectBuilder.add(thresholdBuilder, "METRIC", stateChange.getMetric());
          ObjectBuilder.add(thresholdBuilder, "SEVERITY", stateChange.getSeverity().get(i));
          ObjectBuilder.add(builder, stateChange.getThresholdAttr().toUpperCase(), thresholdBuilder);
        }
      }
      i++;
    }
  }
  
  /**
   * 
   * @param component
   * @param error name
   * @param attributeVal pairs
   * @param resourceKey prefix of the per-threshold state key
   * @param builder
   */
  public static void getStateChangeDescription(String component, String error, String[][] attributeVal, String resourceKey, JsonObjectBuilder builder) {
    HashMap<String, String> attrValMap = new HashMap<String, String>();
    for(String[] pair : attributeVal) {
      attrValMap.put(pair[0], pair[1]);
    }
    getStateChangeDescription(component, error, attrValMap, resourceKey, builder);
  }
  
  /**
   * 
   * @param component
   * @param error
   * @param attrValMap
   * @param resourceKey prefix of the per-threshold state key
   * @param builder
   */
  public static void getStateChangeDescription(String component, String error, HashMap<String, String> attrValMap, String resourceKey, JsonObjectBuilder builder) {
    StateChange stateChange = getStateChange(component, error);
    getStateChangeDescription(stateChange, attrValMap, resourceKey, builder);
    
  }
  
  /**
   * 
   * @param stateChange
   * @param attrValMap
   * @param resourceKey prefix of the state key, which is $resourceKey_$error_$threshold
   * @param builder to be updated
   */
  public static void getStateChangeDescription(StateChange stateChange, HashMap<String, String> attrValMap, String resourceKey, JsonObjectBuilder builder) {
    if(stateChange == null) {
      // No state_change described for this event
      return;
    }
    int i = 0;
    JsonObjectBuilder thresholdBuilder = factory.createObjectBuilder();
    boolean isStateChangeAllowed = true;
    // do not fire state change event if the component is crs_dependent and a CRS blackout is set
    if (isComponentCrsDependent(stateChange.getComponent()) && SrvmHelper.isCrsBlackout) {
      isStateChangeAllowed = false;
    }
    for(String threshold : stateChange.getThresholds()) {
      // Example: resourceKey "db1", error "down" and threshold "90" give the key db1_down_90.
      String componentName = resourceKey + "_" + stateChange.getError() + "_" + threshold;
      String attrVal = getMappedAttribute(stateChange.getComponent(), stateChange.getThresholdAttr());
      boolean currentState = stateChange.isInSuccessfulState(resourceKey, attrValMap.get(attrVal), threshold);
      // only report a change when a previous state was recorded for this key
      if (previousStateContains(stateChange.getComponent(), componentName)
          && getPreviousState(stateChange.getComponent(), componentName).booleanValue() != currentState && isStateChangeAllowed) {
        // The first result for a key is only recorded, since previousState has nothing to compare
        // it with, so no change is reported then.
        TFACLogger.isalogger.info("resourceKey: "+ componentName +" getPreviousState: "+getPreviousState(stateChange.getComponent(), componentName)+" currState: "+currentState+" threshold: "+ threshold +" currValue: "+attrValMap.get(stateChange.getThresholdAttr()));
        // A move to success reports the success message, and a move to failure reports the error
        // message.
        if(currentState == true)
          ObjectBuilder.add(thresholdBuilder, "STATE_CHANGE", stateChange.getFormattedSuccessMsg(attrValMap, threshold));
        else
          ObjectBuilder.add(thresholdBuilder, "STATE_CHANGE", stateChange.getFormattedErrorMsg(attrValMap, threshold));
        ObjectBuilder.add(thresholdBuilder, "METRIC", stateChange.getMetric());
        ObjectBuilder.add(thresholdBuilder, "SEVERITY", stateChange.getSeverity().get(i));
        ObjectBuilder.add(builder, stateChange.getThresholdAttr().toUpperCase(), thresholdBuilder);
      }
      // Recorded even when nothing is reported, including during a blackout, so the next iteration
      // compares against this result.
      setCurrentState(stateChange.getComponent(), componentName, currentState);
      i++;
    }
  }
  
  /**
   * Renames only status and used_percent, and only for the listed components, compared
   * case-insensitively. Any other pair returns attrName unchanged; for example, ("asm_diskgroup",
   * "status") gives crsstate.
   */
  private static String getMappedAttribute(String component, String attrName) {
    String componentAttrName = attrName;
    if(component.equalsIgnoreCase("asm_diskgroup")) {
      if (attrName.equalsIgnoreCase("status"))
        componentAttrName = "crsstate";
    } else if(component.equalsIgnoreCase("asm_instance")) {
      if (attrName.equalsIgnoreCase("status"))
        componentAttrName = "target";
    } else if(component.equalsIgnoreCase("db_instance")) {
      if (attrName.equalsIgnoreCase("status"))
        componentAttrName = "state";
    } else if(component.equalsIgnoreCase("listener")) {
      if (attrName.equalsIgnoreCase("status"))
        componentAttrName = "state";
    } else if(component.equalsIgnoreCase("acfs")) {
      if (attrName.equalsIgnoreCase("status"))
        componentAttrName = "state";
    } else if(component.equalsIgnoreCase("db_tablespace")) {
      if(attrName.equalsIgnoreCase("used_percent"))
        componentAttrName = "used_pct";
    } else if(component.equalsIgnoreCase("pdb_tablespace")) {
      if(attrName.equalsIgnoreCase("used_percent"))
        componentAttrName = "used_pct";
    }
    return componentAttrName;
  }
  
  /**
   * Runs every rule of the component through both describers, with componentName serving as the
   * resourceKey prefix of the state keys. A component without rules adds nothing.
   */
  public static void getAnomalyAndStateChangeDescription(String component, HashMap<String, String> attrValMap, String componentName, JsonObjectBuilder anomalyBuilder, JsonObjectBuilder stateChangeBuilder) {
    if(!stateChangesHash.containsKey(component)) {
      return;
    }
    for(StateChange stateChange : stateChangesHash.get(component).values()) {
      TelemetryStateChange.getAnomalyDescription(stateChange, attrValMap, anomalyBuilder);
      TelemetryStateChange.getStateChangeDescription(stateChange, attrValMap, componentName, stateChangeBuilder);
    }
  }
  
  /**
   * Creates the component's inner map on first use.
   */
  public static void setCurrentState(String component, String name, boolean state) {
    if(!currentState.containsKey(component))
      currentState.put(component, new HashMap<String, Boolean>());
    currentState.get(component).put(name, state);
  }
  
  public static boolean previousStateContains(String component, String name) {
    if(previousState.containsKey(component) && previousState.get(component).containsKey(name)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns null when no entry exists, so callers check previousStateContains before unboxing.
   */
  public static Boolean getPreviousState(String component, String name) {
    Boolean state = null;
    if(previousState.containsKey(component)) {
      state = previousState.get(component).get(name);
    }
    return state;
  }
  /**
   * The name is lowercased first, so "LISTENER" counts as CRS dependent.
   */
  public static boolean isComponentCrsDependent(String component) {
    if(crsDependentComponents.contains(component.toLowerCase())) {
      return true;
    }
    return false;
  }
  
  /**
   * Empties the previous state of every CRS-dependent component, so for the rest of the running
   * iteration their comparisons find no earlier state and report no change.
   */
  public static void clearPreviousStateCrsComponents() {
    for(String crsComponent : crsDependentComponents) {
      clearPreviousStateComponent(crsComponent);
    }
  }
  
  /**
   * Leaves an empty inner map for the component either way.
   */
  private static void clearPreviousStateComponent(String component) {
    if(previousState.containsKey(component)) {
      previousState.get(component).clear();
    } else {
      previousState.put(component, new HashMap<String, Boolean>());
    }
  }
  
  /**
   * Returns null when either the component or the error has no rule.
   */
  private static StateChange getStateChange(String component, String error) {
    if(stateChangesHash.containsKey(component)) {
      return stateChangesHash.get(component).get(error);
    }
    return null;
  }

  /**
   * Moves this iteration's results into previousState and starts an empty currentState. Keys not
   * recorded in the ending iteration have no previous state afterwards, so their next result is
   * not reported as a change.
   */
  public static void startNewIteration() {
    previousState.clear();
    previousState = currentState;
    currentState = new HashMap<String, HashMap<String, Boolean>>();
  }
}
