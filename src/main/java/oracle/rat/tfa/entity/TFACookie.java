/*
 * Stores one cookie string per host name, which serves as the primary key.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * The TFA cookie stored for a host.
 */
@Entity
public class TFACookie
{
    @PrimaryKey
    private String hostname;
    private String cookie;

    private TFACookie() { }

    /**
     * The cookie stays null until setCookie is called.
     */
    public TFACookie(String hostname)
    {
        this.hostname = hostname;
    }

    public String getCookie()
    {
        return cookie;
    }

    public void setCookie(String cookie)
    {
        this.cookie = cookie;
    }
}
