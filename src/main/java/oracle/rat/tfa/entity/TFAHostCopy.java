/*
 * Bundles host name, user name, password and TFA home directory into final fields. The fields are
 * set once by the constructor and cannot be changed afterwards.
 */
package oracle.rat.tfa.entity;

/**
 * A detached, unchangeable copy of a TFAHost (not stored).
 */
public class TFAHostCopy
{
    public final String hostname;
    public final String username;
    public final String password;
    public final String tfaHomeDir;

    public TFAHostCopy(String hostname, String username, String password, String tfaHomeDir)
    {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
        this.tfaHomeDir = tfaHomeDir;
    }
}
