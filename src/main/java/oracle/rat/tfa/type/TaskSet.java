/*
 * Holds one task's id and type, fixed at construction, plus mutable lists of component and command
 * names.
 */
package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

/**
 * A task of tasks.xml: of type "collect" (components) or "execute" (commands).
 */
public class TaskSet {

    private String id;
    private String type;
    /**
     * Both lists start empty, so the getters never return null unless a setter passes null; the
     * setters store the given list itself.
     */
    private List<String> components = new ArrayList<String>();
    private List<String> commands = new ArrayList<String>();

    public TaskSet(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setComponents(List<String> components) {
        this.components = components;
    }

    public List<String> getComponents() {
        return components;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public List<String> getCommands() {
        return commands;
    }
}
