/*
 * Holds a name, a file name and a parameter list; the list is built by splitting one
 * comma-separated string, and the three-argument constructor fills all three through the setters.
 */
package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

public class AutoSRDCType
{
    private String name;
    private String filename;
    private List<String> parameters;

    public AutoSRDCType()
    {
    }

    public AutoSRDCType(String name, String filename, String params)
    {
        setName(name);
        setFileName(filename);
        setParameters(params);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setFileName(String filename)
    {
        this.filename = filename;
    }

    public String getFileName()
    {
        return this.filename;
    }

    public List<String> getParameters()
    {
        return this.parameters;
    }

    /**
     * Each call replaces the list. Pieces are not trimmed, and String.split drops trailing empty
     * pieces, so "a,,b," gives [a, "", b]; null input throws NullPointerException.
     */
    public void setParameters(String params)
    {
        String[] paramArr;
        this.parameters = new ArrayList<String>();
        paramArr = params.split(",");
        for (String param : paramArr)
            parameters.add(param);
    }
}
