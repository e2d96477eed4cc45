/*
 * Write-only holder for one sub-component's id, name, required flag and default value, filled
 * through setters.
 */
package oracle.rat.tfa.type;

/**
 * A sub-component of a component in components.xml.
 */
public class Subcomponent {

    /**
     * Boxed, so it stays null when no id is set.
     */
    private Integer id;
    private String name;
    private boolean required;
    private String defaultValue;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
