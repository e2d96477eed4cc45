/*
 * Mutable holder for one component's settings, filled field by field through its setters by
 * whichever reader builds it. Only the sub-component list starts non-null; all other reference
 * fields stay null until set, and the boolean flags start false. Getters hand back the stored
 * objects themselves, so callers that change a returned list or map change this component.
 */
package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A component as read from components.xml (ComponentXMLReader) or from a
 * mapping of directory_patterns.xml (DirectoryPatternXMLReader).
 */
public class Component {

    private String componentName;
    private String alt_name;
    private boolean validate;
    private boolean collection;
    private boolean action;
    private String config;
    /**
     * Starts empty so addSubcomponent can append at once; entries keep insertion order and
     * duplicates are not rejected.
     */
    private List<Subcomponent> subcomponents = new ArrayList<Subcomponent>();
    private List<String> alsocollects;
    private ArrayList<CollectionScript> scripts;
    /**
     * Null until setFilePattern is called, so callers of getFilePattern must handle null.
     */
    private String filePattern;
    private List<String> inventoryPattern;
    private Map<String, Integer> subCompRegex;

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setAlt_name(String alt_name) {
        this.alt_name = alt_name;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setAction(boolean action) {
        this.action = action;
    }

    public boolean isAction() {
        return action;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void addSubcomponent(Subcomponent subcomponent) {
        subcomponents.add(subcomponent);
    }

    public void setAlsocollects(List<String> alsocollects) {
        this.alsocollects = alsocollects;
    }

    public void setScripts(ArrayList<CollectionScript> scripts) {
        this.scripts = scripts;
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }

    public String getFilePattern() {
        return filePattern;
    }

    /**
     * The list is stored as passed, not copied.
     */
    public void setInventoryPattern(List<String> inventoryPattern) {
        this.inventoryPattern = inventoryPattern;
    }

    public List<String> getInventoryPattern() {
        return inventoryPattern;
    }

    /** @param subCompRegex sub-component name to the regex group of the directory pattern that holds its value */
    public void setSubCompRegex(Map<String, Integer> subCompRegex) {
        this.subCompRegex = subCompRegex;
    }

    /**
     * Null when no mapping was set; otherwise the same map passed to setSubCompRegex.
     */
    public Map<String, Integer> getSubCompRegex() {
        return subCompRegex;
    }
}
