/*
 * Holds one index data type's schema as plain mutable properties; a reader fills it through the
 * setters, and every field stays null, or false for change capture, until its setter runs.
 */
package oracle.rat.tfa.index;

import java.util.HashMap;

import oracle.rat.tfa.type.SchemaFields;

/**
 * A schema of indexSchema.xml: the fields, default output fields, purge policy
 * and change capture of one index data type (built by IndexSchemaXMLReader).
 */
public class IndexSchema
{
    private String schemaName;
    private HashMap<String, SchemaFields> fields;
    private String defaultOutputFields;
    private String purgePolicy;
    private boolean capture_changes;

    public IndexSchema()
    {
    }

    public void setSchemaName(String schemaName)
    {
        this.schemaName = schemaName;
    }

    public String getSchemaName()
    {
        return this.schemaName;
    }

    /**
     * The map is kept as given and getFields returns that same object, so changes made by a caller
     * show up in this schema.
     */
    public void setFields(HashMap<String, SchemaFields> fields)
    {
        this.fields = fields;
    }

    public HashMap<String, SchemaFields> getFields()
    {
        return this.fields;
    }

    /**
     * Kept as the raw string; no splitting or checking happens here.
     */
    public void setdefaultOutputFields(String defaultOutputFieldsString)
    {
        this.defaultOutputFields = defaultOutputFieldsString;
    }

    public String getdefaultOutputFields()
    {
        return this.defaultOutputFields;
    }

    public void setPurgePolicy(String purgePolicy)
    {
        this.purgePolicy = purgePolicy;
    }

    public String getPurgePolicy()
    {
        return this.purgePolicy;
    }

    public void setCaptureChanges(boolean captureChanges)
    {
        this.capture_changes = captureChanges;
    }

    public boolean getCaptureChanges()
    {
        return this.capture_changes;
    }
}
