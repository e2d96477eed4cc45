package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.TFAIpsDA;
import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Class which adds, removes TFAIps and checks if a TFAIps exists in BDB etc.
 */
public class TFAIpsManager {

  /**
   * Adds the TFAIps entity to the TFAIps Persistent index and returns true if
   * the entry is not there in the entity
   * 
   * @param e
   * @return
   */
  private static boolean addTFAIps(TFAIps e) {
    // putNoOverwrite returns false and leaves the stored record unchanged when the collection id
    // already exists.
    TFAIpsDA DA = new TFAIpsDA();
    boolean b = DA.pIdx.putNoOverwrite(e);

    if (b == true)
      return true;

    return false;
  }
  
  /**
   * Adds the TFAIps with the collectino id if not already there.
   * Returns true if added else false
   * 
   * @param collectionId
   * @param d
   * @return
   */
  public static boolean addTFAIps(String collectionId, Date d, String cmdArgs) {
    // Also returns false when the store throws. The exception is logged and not passed to the
    // caller.
    boolean b = false;
    TFAIps ips = new TFAIps(collectionId, d, cmdArgs);
    TFACLogger.logger.error("collection id: "+collectionId);
    TFACLogger.logger.error("cmdArgs: "+cmdArgs);
    try {
      b = TFAIpsManager.addTFAIps(ips);
      if (b == true){
        TFACLogger.logger.info("TFAIpsManager: Added " + ips.getCollectionId());
      }
    } catch (Exception e) {
      TFACLogger.logger.error("TFAIpsManager: Unable to add " + ips.getCollectionId() + " to TFAIps");
      TFACLogger.logger.error("Exception: " + e.getMessage());
    }

    return b;
  }

  /**
   * Removes the TFAIps object from BDB collection
   * 
   * @param ips
   * @return true if ips was deleted from store otherwise false
   */
  private static boolean removeTFAIps(TFAIps ips) {
    TFAIpsDA DA = new TFAIpsDA();
    // Returns false when no record exists under this collection id.
    return DA.pIdx.delete(ips.getCollectionId());
  }
  
  /**
   * Resumes the TFAIps using the collectionId
   * 
   * @param collectionId
   * @return
   */
  public static String resumeTFAIps(String collectionId) {
    // Returns the command arguments stored for the collection, or null when there is no record for
    // that id.
    TFAIps t = TFAIpsManager.getTFAIps(collectionId);
    if (t == null) {
      TFACLogger.logger.error("TFAIpsManager: No TFAIps found for " + collectionId);
      return null;
    }
    return t.getCmdArgs();
  }
 
  /**
   * Removes the TFAIps object using the collection id
   * 
   * @param collectionId
   * @return
   */
  public static boolean removeTFAIps(String collectionId) {
    boolean b = false;

    // The lookup comes first so that an unknown id returns false without a delete. The log line
    // depends only on the lookup, not on the result of the delete.
    TFAIps ips = TFAIpsManager.getTFAIps(collectionId);
    if (ips != null) {
      b = TFAIpsManager.removeTFAIps(ips);
      TFACLogger.logger.info("TFAIpsManager: Removed " + ips.getCollectionId());
    }

    return b;
  }

  /**
   * Returns the TFAIps object using the collection id
   * 
   * @param collectionId
   * @return
   */
  private static TFAIps getTFAIps(String collectionId) {
    TFAIps tfaIps = null;
    TFAIpsDA tfaips = new TFAIpsDA();
    // Returns null when the id is absent.
    tfaIps = (TFAIps) tfaips.pIdx.get(collectionId);

    return tfaIps;
  }

  /**
   * Copies every TFAIps record into a new list. On an exception the list holds only the records
   * read so far. The cursor is always closed.
   */
  public static List<TFAIps> getAllTFAIps() {

    List<TFAIps> tfaIpsList = new ArrayList<TFAIps>();
    TFAIps ips;
    PrimaryIndex<String, TFAIps> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAIps.class);
    EntityCursor<TFAIps> tfaIpsEC = null;

    try {
      tfaIpsEC = pIdx.entities();
      Iterator<TFAIps> itr = tfaIpsEC.iterator();
      while (itr.hasNext()) {
        ips = itr.next();
        tfaIpsList.add(ips);
      }
    } catch (Exception e) {
      TFACLogger.logger.error("TFAIpsManager: Exception in getAllTFAIps "
          + e.getMessage());
      e.printStackTrace();
    } finally {
      if (tfaIpsEC != null) {
        tfaIpsEC.close();
      }
    }

    return tfaIpsList;
  }

}
