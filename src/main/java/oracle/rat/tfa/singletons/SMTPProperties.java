/*
 * Loads mail settings from smtp.properties in the internal directory, taking the password from the
 * wallet store instead of the file. getInstance reloads whenever the file's modification time
 * differs from the one recorded at load, so edits apply on the next call. A load error is printed,
 * and fields not yet read stay null or false.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.util.TFACLogger;

public class SMTPProperties
{
    private String host;
    private String port;
    private boolean ssl;
    private boolean auth;
    private String username;
    private String password;
    private String fromAddress;
    private String toAddress;
    private String ccAddress;
    private String bccAddress;
    private boolean debug;

    /**
     * Stays 0 unless loading reaches its last step; compared with the file's time to decide
     * reloads.
     */
    private long lastModified = 0;

    private static SMTPProperties instance = null;

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }
    
    public long getLastModified()
    {
        return lastModified;
    }

    public boolean isSSL()
    {
        return ssl;
    }

    public boolean isAuthRequired()
    {
        return auth;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Changes only this cached object; the next reload takes the password from the wallet again.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getFromAddress()
    {
        return fromAddress;
    }

    public String getToAddress()
    {
        return toAddress;
    }

    public String getCcAddress()
    {
        return ccAddress;
    }

    public String getBccAddress()
    {
        return bccAddress;
    }

    public boolean isDebug()
    {
        return debug;
    }

    private SMTPProperties()
    {
        Properties prop = new Properties();
        String smtpFile = getSMTPFile();
        TFACLogger.logger.info("Loading smtp.properties : " + new File(smtpFile).getName());

        try
        {
            prop.load(new FileInputStream(smtpFile));

            // Missing keys fall back to host "localhost", port "25", sender "tfa" and false flags;
            // user and recipients become null.
            host = prop.getProperty("smtp.host", "localhost");
            port = prop.getProperty("smtp.port", "25");
            ssl = Boolean.parseBoolean(prop.getProperty("smtp.ssl", "false"));
            auth = Boolean.parseBoolean(prop.getProperty("smtp.auth", "false"));
            username = prop.getProperty("smtp.user", null);
            // The password is set only when the wallet holds an "smtp.password" entry, otherwise
            // it stays null.
            if(new TFAWalletDA().pIdx.get("smtp.password")!=null)
            {
                password = ((TFAWallet)(new TFAWalletDA().pIdx.get("smtp.password"))).getWalletPass();
            }
            fromAddress = prop.getProperty("smtp.from", "tfa");
            toAddress = prop.getProperty("smtp.to", null);
            ccAddress = prop.getProperty("smtp.cc", null);
            bccAddress = prop.getProperty("smtp.bcc", null);
            debug = Boolean.parseBoolean(prop.getProperty("smtp.debug", "false"));
            
            // Recorded last, so an exception anywhere above leaves it at 0.
            lastModified = new File(smtpFile).lastModified();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String getSMTPFile()
    {
        return  oracle.rat.tfa.util.Properties.internalDir + File.separator + "smtp.properties";
    }
    
    public static synchronized SMTPProperties getInstance()
    {
        boolean isDirty = false;
        String smtpFile = getSMTPFile();

        if(instance == null)
        {
            isDirty = true;
        }
        else if(instance.getLastModified() != new File(smtpFile).lastModified())
        {
            isDirty = true;
        }
        if(isDirty)
        {
            instance = new SMTPProperties();
        }

        return instance;
    }
    
    /**
     * Shows only host and port.
     */
    public String toString(){
        
        return "SMTP : [" + host + ", " + port +"]";
        
    }
    
}
