package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/**
 * A DBGLevel profile set on this node, with the time it is to be unset
 * (ignored when infiniteTimeoutFlag is not 0).
 */
@Entity
public class Profile
{
    @PrimaryKey
    private String profileName;
    private Date   timeout;
    private int    infiniteTimeoutFlag;

    private Profile() { }

    public Profile(String profileName, Date timeout, int infiniteTimeoutFlag)
    {
        this.profileName = profileName;
        this.timeout = timeout;
        this.infiniteTimeoutFlag = infiniteTimeoutFlag;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public Date getTimeout()
    {
        return timeout;
    }

    public int getInfiniteTimeoutFlag()
    {
        return infiniteTimeoutFlag;
    }
}
