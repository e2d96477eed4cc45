/*
 * Reads ComponentEntity records from the Berkeley DB JE entity store held by the DbManager
 * singleton. Each method opens its own transaction with a read-uncommitted cursor, closes the
 * cursor and commits on success, and aborts on an exception. printAll logs every record at debug
 * level. getSubCompValues looks records up by the "component" secondary index and formats them as
 * text lines.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.util.Iterator;
import java.util.Map;

import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

public class ComponentEntityManager {
	/**
	 * Synchronized on the class, so concurrent printAll calls run one at a time. Exceptions while
	 * iterating are swallowed after the transaction aborts. Only a DatabaseException from opening
	 * the transaction or cursor is logged.
	 */
	public static synchronized void printAll() throws DatabaseException {

		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cursorConfig = new CursorConfig();
			// Read-uncommitted lets the cursor see changes that other transactions have not yet
			// committed.
			cursorConfig.setReadUncommitted(true);
			EntityCursor<ComponentEntity> cursor = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(Long.class, ComponentEntity.class).entities(txn, cursorConfig);
			try {

				Iterator<ComponentEntity> iterator = cursor.iterator();
				while (iterator.hasNext()) {
					ComponentEntity component = iterator.next();
					TFACLogger.logger.debug("Component : {} ", ()->component.getComponent());
					TFACLogger.logger.debug("Sub Component : {} ", ()->component.getSubComponents());
				}
				// JE requires cursors to be closed before their transaction commits. Clearing the
				// reference stops the catch block from closing it a second time.
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				if (cursor != null)
					cursor.close();
				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}

		} catch (DatabaseException de) {
			TFACLogger.logger.error(" Database Exception : {} ", ()->de.toString());
		}

	}
	
	/**
	 * Each matching record adds one line, e.g. host n1, component ASM and subcomponents {a=1,b=2}
	 * give "node=n1,component=ASM,a=1,b=2\n". Subcomponents appear in the map's own iteration
	 * order. It returns "" when nothing matches or any exception, including a null argument,
	 * occurs.
	 */
	public static String getSubCompValues(String component)
	{
		
		Transaction txn = null;
		EntityCursor<ComponentEntity> cursor = null;
		
		String componentStr="";

		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cursorConfig = new CursorConfig();
			cursorConfig.setReadUncommitted(true);
			PrimaryIndex<Long, ComponentEntity> primaryIndex = DbManager.getInstance().getEntityStore()
					.getPrimaryIndex(Long.class, ComponentEntity.class);
			SecondaryIndex<String, Long, ComponentEntity> subComponentSecIndex = DbManager.getInstance().getEntityStore()
					.getSecondaryIndex(primaryIndex, String.class, "component");
			// The key is upper-cased before lookup, so "asm" and "ASM" select the same records.
			cursor = subComponentSecIndex.subIndex(component.toUpperCase()).entities(txn, cursorConfig);
			Iterator<ComponentEntity> iterator = cursor.iterator();
			while (iterator.hasNext()) {
				ComponentEntity componentEntity = iterator.next();
				TFACLogger.logger.debug("Component : {} ", ()->componentEntity.getComponent());
				TFACLogger.logger.debug("Sub Component : {} ", ()->componentEntity.getSubComponents());
				
				componentStr=componentStr+"node=" + componentEntity.getHost()+","+"component="+componentEntity.getComponent();

				for (Map.Entry<String, String> entry : componentEntity.getSubComponents().entrySet()) {
					componentStr=componentStr+","+ entry.getKey() + "="+ entry.getValue();
				    
				}
				componentStr=componentStr+"\n";
			}

			cursor.close();
			cursor = null;
			txn.commit();
			txn = null;
		}

		catch (Exception e) {
			if (cursor != null)
				cursor.close();
			if (txn != null) {
				txn.abort();
				txn = null;
			}
			TFACLogger.logger.error(" Exception : {} ", ()->e.toString());
			e.printStackTrace();
		}
		return componentStr;
		
	}
}
