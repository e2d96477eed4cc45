/*
 * Stores, deletes and lists debug-level Profile records in a Berkeley DB persistent entity store,
 * keyed by profile name. The public methods wrap private helpers, and each helper builds a fresh
 * ProfilesDA and works through its pIdx primary index. Add and remove report the outcome as a
 * boolean instead of throwing, and remove looks the profile up first so that it only deletes a
 * name that is stored. getAllProfiles reads a String-keyed Profile index straight from the
 * DbManager singleton's store and copies every entity into a new list.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.ProfilesDA;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

public class DBGProfileAccessManager {
    // Add the Profile to BdbStore
    private static void addTFAProfile (Profile p)
        {
            ProfilesDA profileDA = new ProfilesDA();
            // put on a primary index inserts or replaces by primary key, so adding a profile whose
            // key is already stored overwrites the stored record.
            profileDA.pIdx.put(p);
        }

        // Delete the Profile from BdbStore
        private static boolean removeTFAProfile (Profile profile)
        {
            ProfilesDA profileDA = new ProfilesDA();
            // delete returns false when no record has this key, and that value becomes the result
            // of the public removeTFAProfile.
            return(profileDA.pIdx.delete(profile.getProfileName()));
        }


        //Get the TFA Profile from BdbStore
        private static Profile getTFAProfile (String profileName)
        {
            ProfilesDA profileDA = new ProfilesDA();
            // The argument is trimmed before the lookup, so surrounding whitespace in the
            // requested name is ignored; get returns null when no record matches.
            Profile profile = profileDA.pIdx.get(profileName.trim());
            return profile;
        }

        public static boolean addTFAProfile (String profileName, Date timeout, int infiniteTimeoutFlag) {
                Profile p = new Profile (profileName, timeout, infiniteTimeoutFlag);
                boolean success = false;
                // Any exception from the store is logged and turned into a false result, so
                // callers must check the returned boolean.
                try
                {
                    addTFAProfile (p);
                    TFACLogger.logger.info("DBGProfileAccessManager: Added TFA DBGLevel Profile \'" +
                        p.getProfileName() + "'");
                    success = true;
                }
                catch (Exception e)
                {
                    TFACLogger.logger.error("DBGProfileAccessManager: Unable to add TFA DBGLevel Profile '"+ p.getProfileName() +"'");
                }
                return success;
        }

        public static boolean removeTFAProfile (String profileName) {
            Profile p = null;
            p = getTFAProfile(profileName.trim());
            boolean success = false;
            // An unknown name skips the delete and returns false without logging anything.
            if (p != null)
            {
                success = removeTFAProfile(p);
                TFACLogger.logger.info ("DBGProfileAccessManager: Removing Profile '" + p.getProfileName() + ".");
            }
            return success;
        }

        public static List<Profile> getAllProfiles(){
            List<Profile> profileList = new ArrayList<Profile>();
            PrimaryIndex<String,Profile> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(
                            String.class, Profile.class);
            EntityCursor<Profile> profiles = null;
            try
                {
                    // The cursor holds store resources until closed, hence the finally block; if
                    // iteration fails partway, the list keeps the profiles read before the
                    // failure.
                    profiles = pIdx.entities();
                    for(Profile profile: profiles)
                    {
                        profileList.add(profile);
                    }
                }
                catch(Exception e)
                {
                   TFACLogger.logger.error ("TFAAccessManager: Exception in getAllUsers: " +
                        e.getMessage());
                    e.printStackTrace();
                }
                finally
                {
                    if (profiles != null)
                        profiles.close();
                }
                // Empty when the store holds no profiles or when opening the cursor fails.
                return profileList;
        }
}
