/*
 * Builds an absolute directory path for a component from a base and a dotted relative name, plus a
 * list of excluded paths beneath it. Calls must run in order: setBase, then setDirectory, which
 * reads getBase(), then setExceptions, which reads getDirectory(); out of order, the unset field
 * is joined in as the text "null".
 */
package oracle.rat.tfa.type;

import java.io.File;
import java.util.Vector;

import oracle.rat.tfa.util.Properties;

public class CollectAllDirectoryByFile
{

    private String component;
    private String base;
    private String dir;
    private Vector<String> exceptions = new Vector<String>();

    public CollectAllDirectoryByFile()
    {
    }

    public void setComponent(String component)
    {
        this.component = component;
    }

    public String getComponent()
    {
        return this.component;
    }

    /**
     * ORACLE_BASE and GIHOME take the value from Properties, and the old base is kept if that
     * value is null; any other input is lowercased and used as the base.
     */
    public void setBase(String base)
    {
        if (base.equals("ORACLE_BASE"))
        {
            if (Properties.getOracleBase() != null)
                this.base = Properties.getOracleBase();
        }
        else if (base.equals("GIHOME"))
        {
            if (Properties.getCRSHome() != null)
                this.base = Properties.getCRSHome();
        }
        else
            this.base = base.toLowerCase();
    }

    public String getBase()
    {
        return this.base;
    }

    /**
     * With base "/u01" and "diag.hostname.trace", the result is "/u01/diag/<host name>/trace" on a
     * slash-separated system; the token is found after lowercasing, but the host name is inserted
     * unchanged.
     */
    public void setDirectory(String directory)
    {
        String temp = directory.toLowerCase();

        if (temp.contains("."))
            temp = temp.replace(".", File.separator);

        if (temp.contains("hostname"))
            temp = temp.replace("hostname", Properties.getHostName());

        this.dir = getBase() + File.separator + temp;
    }

    public String getDirectory()
    {
        return this.dir;
    }

    /**
     * Each entry is lowercased and prefixed with the current directory.
     */
    public void setExceptions(Vector<String> inputExceptions)
    {
        Vector<String> newExceptions = new Vector<String>();
        String temp = getDirectory();
        for (String s : inputExceptions)
            newExceptions.add(temp + File.separator + s.toLowerCase());
        this.exceptions = newExceptions;
    }

    public Vector<String> getExceptions()
    {
        return this.exceptions;
    }
}
