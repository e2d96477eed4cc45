/*
 * Plain holder for one schema field definition: a name, a type, a class string and three flags for
 * indexed, stored and faceted, each read and written through its own getter and setter.
 */
package oracle.rat.tfa.type;

public class SchemaFields
{
    private String fieldName;
    private String fieldType;
    /**
     * The three flags stay false, and fieldName, fieldType and fieldClass stay null, until their
     * setters are called.
     */
    private boolean isIndexed;
    private boolean isStored;
    private boolean isFaceted;
    private String fieldClass;

    public SchemaFields()
    {
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getFieldName()
    {
        return this.fieldName;
    }

    public void setFieldType(String fieldType)
    {
        this.fieldType = fieldType;
    }

    public String getFieldType()
    {
        return this.fieldType;
    }

    public void setIsIndexed(boolean bool)
    {
        this.isIndexed = bool;
    }

    public boolean getIsIndexed()
    {
        return this.isIndexed;
    }

    public void setIsStored(boolean bool)
    {
        this.isStored = bool;
    }

    public boolean getIsStored()
    {
        return this.isStored;
    }

    public void setIsFaceted(boolean bool)
    {
        this.isFaceted = bool;
    }

    public boolean getIsFaceted()
    {
        return this.isFaceted;
    }

    public void setFieldClass(String fieldClass)
    {
        this.fieldClass = fieldClass;
    }

    public String getFieldClass()
    {
        return this.fieldClass;
    }
}
