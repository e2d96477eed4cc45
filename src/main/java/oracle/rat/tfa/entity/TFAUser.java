package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * User entity.
 *
 */
@Entity(version = 1)
public class TFAUser {
    /**
     * 
     * userName
     */
    @PrimaryKey
    private String userName;
    /**
     * user type.
     */
    private String userType;
    /**
     * Allowed user.
     */
    private boolean allowed;
    /**
     * promoted status.
     */
    private boolean promoted = false;

    /**
     * Default constructor.
     */
    public TFAUser() {
    }

    /**
     * Constructor.
     * 
     * @param pName : 
     * userName
     * @param pType : User type
     * @param pAllowed : Allowed.
     */
    public TFAUser(String pName, String pType, boolean pAllowed) {
        // The name becomes the primary key, so it must be non-null before this user is stored.
        userName = pName;
        userType = pType;
        allowed = pAllowed;
        // A new user always starts unpromoted; promotion changes only through setPromoted.
        promoted = false;
    }

    /**
     * Set user name.
     * 
     * @param userName 
     * userName
     */
    public void setUserName(String userName) {
        // The user name is the primary key, so storing after a rename writes a separate record
        // rather than renaming the stored one.
        this.userName = userName;
    }

    /**
     * @return user name.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set user type.
     * 
     * @param userType : User type
     */
    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * @return user type.
     */
    public String getUserType() {
        return userType;
    }

    /**
     * Set allowed.
     * 
     * @param allowed : Allowed.
     */
    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    /**
     * @return allowed status.
     */
    public boolean isAllowed() {
        return allowed;
    }

    /**
     * Set promoted status.
     * 
     * @param promoted : Pormoted status.
     */
    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    /**
     * @return promoted status.
     */
    public boolean isPromoted() {
        return promoted;
    }

}
