/*
 * Keeps the registered Exadata dom0 host name in the entity store reached through DbManager,
 * reading it with an entity cursor and writing it as ExaDom0Host entities. addReplaceExaDom0Host
 * and getRegisteredExaDom0Host both look only at the first entity the cursor returns. Replacing
 * deletes that entity by its key before storing the new name, so the class treats the store as
 * holding one dom0 host.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;

import java.util.Iterator;

import oracle.rat.tfa.db.DataAccessor.ExaDom0HostDA;
import oracle.rat.tfa.entity.ExaDom0Host;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

public class ExaDom0RegistryManager {
	
	public static void addReplaceExaDom0Host(String exaDom0Host)
	{
		String registeredExaDom0Host = null;
		
		// Cursor holds store resources and is closed in the finally block even when iteration
		// fails.
		EntityCursor<ExaDom0Host> entries = DbManager.getInstance().getAllEntities(ExaDom0Host.class).entities(); 
		
		try {
			Iterator<ExaDom0Host> registeredExaDom0List = entries.iterator();
			if (registeredExaDom0List.hasNext()) {
				// Get the registered ExaDom0Host
				registeredExaDom0Host = registeredExaDom0List.next().getExaDom0Host();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close it in a finally clause
			entries.close();
		}
		
		try {
			// The same name as the registered one changes nothing; a different name deletes the
			// old entity before the new one is stored, and any failure is only logged.
			if (registeredExaDom0Host == null) {
			    // there were none to begin with, store this one
			    (new ExaDom0Host(exaDom0Host)).store();
			    TFACLogger.logger.info("ExaDom0Host added: "+exaDom0Host);
			
			} else if (!registeredExaDom0Host.equals(exaDom0Host)) {
			    // delete the existing ExaDom0Host
			    deleteExaDom0Host(registeredExaDom0Host);
		    
			    // store the ExaDom0Host
			    (new ExaDom0Host(exaDom0Host)).store();
			    TFACLogger.logger.info("ExaDom0Host added: "+exaDom0Host);
			}
		} catch (Exception ee) {
			TFACLogger.logger.error("ExaDom0RegistryManager: Exception in addReplaceExaDom0Host: "+ee.getMessage()); 
		}
	} 
	
	//Delete an existing ExaDom0Host
	public static String deleteExaDom0Host(String exaDom0Host) {
	    String ret = "FAILED TO REMOVE exaDom0Host";
	    TFACLogger.logger.debug("ExaDom0Host to remove : " + exaDom0Host);
	    try {
	    	ExaDom0HostDA da = new ExaDom0HostDA();
	    	
	    	// Primary index delete by key returns true only when an entity was removed; an absent
	    	// key returns the failure string, and an exception is logged and also returns it.
	    	boolean flag = da.pIdx.delete(exaDom0Host);
	    	
	    	if (flag) {
	    		TFACLogger.logger.debug("ExaDom0Host " + exaDom0Host + " deleted");
	            ret = "SUCCESS";
	        } else {
	    	   TFACLogger.logger.debug("ExaDom0Host: " + exaDom0Host + " *NOT* deleted");
	        }
	    } catch (Exception e) {
			TFACLogger.logger.error("ExaDom0RegistryManager: Exception in deleteExaDom0Host: "+e.getMessage());
		}
	    return ret;
	}
	
	//Get the registered Exadata host
	public static String getRegisteredExaDom0Host()
	{
		// Stays null when no host is registered or reading the cursor fails.
		String registeredExaDom0Host = null;
		EntityCursor<ExaDom0Host> entries = DbManager.getInstance().getAllEntities(ExaDom0Host.class).entities();
		try
		{
			Iterator<ExaDom0Host> registeredExaDom0List = entries.iterator();
			if (registeredExaDom0List.hasNext()) {
				registeredExaDom0Host = registeredExaDom0List.next().getExaDom0Host();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close it in a finally clause
			entries.close();
		}
		return registeredExaDom0Host;
	}
}
