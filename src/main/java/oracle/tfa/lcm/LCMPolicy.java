/*
 * Loads the log lifecycle settings once from the configuration properties file: whether the
 * feature is on, the archive store type, location and size, and two retention maps keyed by
 * comma-joined hierarchy keys. Object store credentials come from a wallet under the lcm directory
 * of the given home, and only when the store type is "obstore". instance(tfaHome) must run before
 * the no-argument instance(), which throws until then. Each setter changes the in-memory value and
 * writes the matching property back, except credentials, which go to the wallet.
 */
package oracle.tfa.lcm;

import java.nio.file.Paths;
import java.time.Period;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFAWallet;
import oracle.rat.tfa.util.Utilities;

/**
 * This is a singleton class that encapsulates the policies for log collection and retention of
 * various logs as well as the way(s) in which they should be archived.
 **/
public class LCMPolicy {

    /**
     * Shared instance created by the first instance(tfaHome) call; later calls return it and
     * ignore their argument.
     */
    private static LCMPolicy g_instance = null;
    public static final String STORE_TYPE_OBSTORE = "obstore";
    public static final String STORE_TYPE_SHARED_FS = "nfs";

    private String m_lcmHome = null;
    private String m_curHostname = null;
    private boolean m_lcmEnabled = false;
    private String m_archiveStoreType = null;
    private long m_archiveStoreSize = 0;
    private String m_archiveLocation = null;
    /**
     * Held as "username:password", the form setArchive builds.
     */
    private String m_obsUserAndPasswd = null;
    /**
     * Keys are hierarchy keys joined with commas, and values are whole-day periods parsed from the
     * ";"-separated policy property.
     */
    private Map<String, Period> m_localRetentionPolicy = new HashMap<String, Period>();
    private Map<String, Period> m_archiveRetentionPolicy = new HashMap<String, Period>();

    public synchronized static LCMPolicy instance(String tfaHome) throws LCMException {
        if(g_instance == null)
            g_instance = new LCMPolicy(tfaHome);
        return g_instance;
    }

    public synchronized static LCMPolicy instance() throws LCMException {
        if(g_instance == null)
            throw new LCMException("No LCMPolicy instance exists");
        return g_instance;
    }

    public LCMPolicy(String tfaHome) throws LCMException {
        m_lcmHome = Paths.get(tfaHome, "lcm").toString();
        m_curHostname = Properties.getHostName();
        // A missing or non-"true" value leaves the feature disabled, since Boolean.parseBoolean
        // returns false for null.
        m_lcmEnabled = Boolean.parseBoolean(Utilities.getpropertyValue("lcm.isEnabled", Properties.configPropertiesFile));
        m_archiveStoreType = Utilities.getpropertyValue("lcm.archiveStoreType", Properties.configPropertiesFile);
        String archiveStoreSizeStr = 
            Utilities.getpropertyValue("lcm.archiveStoreSize", Properties.configPropertiesFile);
        // An absent size keeps 0, while a present but non-numeric value throws
        // NumberFormatException out of the constructor.
        if(archiveStoreSizeStr != null)
            m_archiveStoreSize = Long.parseLong(archiveStoreSizeStr.trim());
        m_archiveLocation = Utilities.getpropertyValue("lcm.archiveLocation", Properties.configPropertiesFile);
        String policy;
        policy = Utilities.getpropertyValue("lcm.localRetentionPolicy", Properties.configPropertiesFile);
        if(policy != null)
            retentionPolicyToMap(policy, m_localRetentionPolicy);
        policy = Utilities.getpropertyValue("lcm.archiveRetentionPolicy", Properties.configPropertiesFile);
        if(policy != null)
            retentionPolicyToMap(policy, m_archiveRetentionPolicy);
        try {
            // For any other store type the credentials stay null.
            if(STORE_TYPE_OBSTORE.equals(m_archiveStoreType)) {
                TFAWallet wallet = new TFAWallet(m_lcmHome);
                m_obsUserAndPasswd = wallet.getProperty("lcm.obsUserAndPasswd");
            }
        } catch (Exception e) {
            throw new LCMException("error while reading object store creadentials from wallet", e);
        }
    }

    /**
     * Parses entries like "db,alert,period:30;" into key "db,alert" with 30 days. Entries lacking
     * ",period:" are skipped, a non-integer day count is traced and skipped, and a repeated key
     * keeps its last value.
     */
    private void retentionPolicyToMap(String policy, Map<String, Period> map) {
        for(String tok : policy.split(";")) {
            if(tok.length() == 0) continue;
            int periodPos = tok.indexOf(",period:");
            if(periodPos < 0) continue;
            String gidStr = tok.substring(0, periodPos);
            String periodStr = 
                tok.substring(tok.indexOf(':', periodPos) + 1);
            try {
                map.put(gidStr, Period.ofDays(Integer.parseInt(periodStr)));
            }
            catch (Exception e) {
                Output.printTrace("Exception(" + e.getMessage() + ") occured while processing tok " + tok +
                    " of retention policy " + policy, 1);
            }
        }
    }

    public String lcmHome() {
        return m_lcmHome;
    }

    public boolean lcmEnabled() {
        return m_lcmEnabled;
    }

    public void setLcmEnabled(boolean enabled) {
        m_lcmEnabled = enabled;
        Utilities.updateConfigPropertiesFile("lcm.isEnabled", Boolean.toString(enabled));
    }

    /**
     * Always 2097152 bytes; the exclusion map is not consulted.
     */
    public long maxLogSize(Map<String, String> logExclusionMap) {
        return 2 * 1024 * 1024; // 2MB
    }

    public int interval() {
        // 6 * 60 * 60 gives 21600 seconds.
        return 6 /* 6hrs */ * 60 /* 1hr->60 mins */ * 60 /* 1min->60sec */;
    }

    /**
     * Builds cumulative keys, so [a, b, c] gives "a", "a,b" and "a,b,c". It then pops the stack so
     * the most specific key with a policy wins. If no key matches, or the list is empty, seven
     * days is returned.
     */
    public Period localRetentionPeriod(List<String> hierarchicKeys) {
        Stack<String> keyStack = new Stack<String>();
        for(String key : hierarchicKeys) {
            if(keyStack.empty()) {
                keyStack.push(key);
            }
            else {
                keyStack.push(keyStack.peek() + "," + key);
            }
        }
        String hierarchicKey = null;
        while(!keyStack.empty()) {
            String topKey = keyStack.pop();
            Period retentionPeriod = m_localRetentionPolicy.get(topKey);
            if(retentionPeriod != null)
                return retentionPeriod;
        }
        // default retention period
        return Period.ofDays(7);
    }

    /**
     * Rewrites the whole property from the map in "key,period:N;" form, so it reads back through
     * retentionPolicyToMap; entry order follows HashMap iteration.
     */
    public void setLocalRetentionPolicy(String key, int period) {
        m_localRetentionPolicy.put(key, Period.ofDays(period));
        StringBuilder sb = new StringBuilder();
        m_localRetentionPolicy.forEach((k, v) -> {
            sb.append(k).append(",period:").append(v.getDays()).append(";");
        });
        Utilities.updateConfigPropertiesFile("lcm.localRetentionPolicy", sb.toString());
    }

    /**
     * Same as the local variant, but for the archive retention map and property.
     */
    public void setArchiveRetentionPolicy(String key, int period) {
        m_archiveRetentionPolicy.put(key, Period.ofDays(period));
        StringBuilder sb = new StringBuilder();
        m_archiveRetentionPolicy.forEach((k, v) -> {
            sb.append(k).append(",period:").append(v.getDays()).append(";");
        });
        Utilities.updateConfigPropertiesFile("lcm.archiveRetentionPolicy", sb.toString());
    }

    public String archiveStoreType() {
        return m_archiveStoreType;
    }

    public String archiveLocation() {
        return m_archiveLocation;
    }

    public long archiveStoreSize() {
        return m_archiveStoreSize;
    }

    public String obsUserAndPasswd() {
        return m_obsUserAndPasswd;
    }

    /**
     * Null strings and a size of zero or less leave the current value and its property untouched.
     * Credentials are replaced only when both username and password are given.
     */
    public void setArchive(String storeType, String location, long size, 
        String username, String password) throws LCMException {
        if(storeType != null) {
            m_archiveStoreType = storeType;
            Utilities.updateConfigPropertiesFile("lcm.archiveStoreType", m_archiveStoreType);
        }
        if(location != null) {
            m_archiveLocation = location;
            Utilities.updateConfigPropertiesFile("lcm.archiveLocation", m_archiveLocation);
        }
        if(size > 0) {
            m_archiveStoreSize = size;
            Utilities.updateConfigPropertiesFile("lcm.archiveStoreSize", "" + size);
        }
        if(username != null && password != null) {
            m_obsUserAndPasswd = username + ":" + password;
            try {
                TFAWallet wallet = new TFAWallet(m_lcmHome);
                wallet.addProperty("lcm.obsUserAndPasswd", m_obsUserAndPasswd);
            } catch (Exception e) {
                throw new LCMException("Couldn't store object store credentials into wallet.", e);
            }
        }
    }

    public String hostname() { return m_curHostname; }

}
