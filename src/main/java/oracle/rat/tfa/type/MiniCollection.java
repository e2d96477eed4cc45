/*
 * Carries one component's settings, namely a maximum log size, a time, a line count and a
 * configurable flag, and renders them as a single self-closing XML-style element.
 */
package oracle.rat.tfa.type;

public class MiniCollection
{
    private String  component;
    private Integer max_log_size;
    private Integer time;
    private Integer lines;
    private boolean isConfig;

    public void setComponent( String component )
    {
        this.component = component;
    }

    public String getComponent()
    {
        return this.component;
    }

    public void setMaxLogSize( Integer max_log_size )
    {
        this.max_log_size = max_log_size;
    }

    /**
     * Unboxes the stored Integer, so calling this getter, getTime or getLines before its matching
     * setter throws NullPointerException.
     */
    public int getMaxLogSize()
    {
        return this.max_log_size.intValue();
    }

    public void setTime( Integer time )
    {
        this.time = time;
    }

    public int getTime()
    {
        return this.time.intValue();
    }

    public void setLines( Integer lines )
    {
        this.lines = lines;
    }

    public int getLines()
    {
        return this.lines.intValue();
    }

    public void setIsConfig( boolean isConfig )
    {
        this.isConfig = isConfig;
    }

    public boolean getIsConfig()
    {
        return this.isConfig;
    }

    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("<minicollection ");
    	
    	sb.append("component=\"" + component + "\" " );
    	sb.append("max_log_size=\"" + max_log_size + "\" " );
    	sb.append("time=\"" + time + "\" ");
    	sb.append("lines=\"" + lines + "\" ");
    	sb.append("configurable=\"" + isConfig + "\"/>");
    	
        return sb.toString();
    }
}
