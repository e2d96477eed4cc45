package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.db.DataAccessor.TimezoneDA;
import oracle.rat.tfa.util.Output;

/**
 * Timezone entity.
 *
 */
@Entity
public class Timezone {
    /**
     * Timezone
     */
    @PrimaryKey
    private String timezone;

    /**
     * Constructor.     
     * @param pTime : Timezone
     */
    public Timezone(String pTime) {
        timezone = pTime;
    }

    /**
     * Default constructor.
     */
    public Timezone() {
    }

    /**
     * Get timezone.
     * 
     * @return timezone
     */
    public String getTimezone() {
        return timezone;
    }

  /**
  * Store Timezone, new or existing.
  * 
  */
  public void store()
  {
    TimezoneDA dap = new TimezoneDA();
    // put inserts the record, or replaces the one stored under the same timezone string.
    dap.pIdx.put(this);
  }

  /**
   * Delete an existing Timezone.
   * 
   * @return true if deleted properly, otherwise false
   */
  public static boolean delete(String pTimezone)
  {
    // Any failure is printed and reported as false. True only means nothing was thrown; a timezone
    // with no stored record also returns true.
    try
    {
      TimezoneDA dap = new TimezoneDA();
      dap.pIdx.delete(pTimezone);
    }
    catch (Exception e)
    {
        Output.print("Timezone : Exception in delete: " + e.getMessage());
        return false;
    }
    return true;
  }
}
