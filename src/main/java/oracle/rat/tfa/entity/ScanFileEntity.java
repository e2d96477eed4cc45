/*
 * Persists the names of alert log files queued for scanning, one record per file name, in the
 * shared entity store reached through DbManager. store adds a name without replacing an existing
 * record. getScannedFiles joins every stored name with the FileEntity of the same name to map scan
 * instance to file name. deleteScanEntities removes a batch of names. The static methods open the
 * primary index from the store themselves, while store uses the accessor the caller passes in.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.TFACLogger;

@Entity(version=1)
public class ScanFileEntity
{
    /**
     * The file name is the primary key, so at most one scan record exists per name.
     */
    @PrimaryKey
    private String fileName;

    /**
     * No-argument constructor used by the persistence layer to rebuild records it reads.
     */
    public ScanFileEntity()
    {
    }

    public ScanFileEntity(String fileName)
    {
        this.fileName = fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return this.fileName;
    }
    
    /**
     * Inserts with putNoOverwrite, which returns false and leaves the stored record untouched when
     * the name is already present, so queuing the same file twice reports false rather than
     * failing. Any exception aborts the transaction and also yields false.
     */
    public boolean store(ScanFileEntityDA sfeDA)
    {
        Transaction lTxn = null;
        boolean success = false;
        // Perform the write under a transaction.
        Environment env = DbManager.getInstance().getEnvironment();
        lTxn = env.beginTransaction(null, null);
        try
        {
            success = sfeDA.pIdx.putNoOverwrite(lTxn, this);
            Output.printTrace("Alert Log to be scanned: " + this.getFileName() + " : " + success, 3);
            lTxn.commit();
        }
        catch (Exception e)
        {
            if(lTxn != null)
            {
                lTxn.abort();
                lTxn = null;
            }
            Output.print("ScanFileEntity: Caught Exception in storing ScanFileEntity.");
        }
        return success;
    }


    /**
     * Walks every stored scan record in primary-key order with a read-uncommitted cursor and no
     * transaction. For each record it looks up the FileEntity of the same name and maps that
     * entity's scan instance to its file name. Names with no FileEntity are skipped, and if two
     * files share a scan instance the one read later wins. On an exception the map built so far is
     * returned.
     */
    public static HashMap<String, String> getScannedFiles()
    {
        HashMap<String, String> clfe = new HashMap<String, String>();
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        EntityCursor<ScanFileEntity> fideCurs = DbManager.getInstance().getEntityStore()
                                        .getPrimaryIndex(String.class, ScanFileEntity.class)
                                        .entities(null, cc);
        try
        {
            for (ScanFileEntity fide : fideCurs)
            {
                String scannedFile = fide.getFileName();
                TFACLogger.scanlogger.debug("scan log file:" + scannedFile);
                FileEntityDA fileDA = new FileEntityDA();
                FileEntity fileent  = fileDA.pIdx.get(scannedFile);
                if (fileent != null)
                {
                    clfe.put(fileent.getScanInstance(), fileent.getFileName());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return clfe;
        }
        finally
        {
            // Cursors must always be closed.
            fideCurs.close();
        }
        
        return clfe;
    }
    
    
    /**
     * Deletes each listed name from the primary index. A name that is not stored only makes delete
     * return false, and an exception for one name is logged so the rest of the list is still
     * processed. An empty list commits a transaction with no deletes.
     */
    public static void deleteScanEntities(Vector<String> scanFilesList)
    {
        Transaction lTxn = null;
        try
        {
            Environment env = DbManager.getInstance().getEnvironment();
            lTxn = env.beginTransaction(null, null);
            
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            PrimaryIndex<String, ScanFileEntity>   pIdx = DbManager.getInstance().getEntityStore()
                    .getPrimaryIndex(String.class, ScanFileEntity.class);

            Iterator<String> sflItr = scanFilesList.iterator();
            while (sflItr.hasNext())
            {
                String scansFile = sflItr.next();
                try
                {
                    boolean success = pIdx.delete(scansFile);
                    Output.printTrace("Deleted Alert Log to scan: " + scansFile + " : " + success, 3);
                }
                catch (Exception e2)
                {
                    Output.printTrace("Exception in deleteScanEntities : " + e2.getMessage(), 1);
                }

            }
            lTxn.commit();
        }
        catch (Exception e)
        {
            // Reached when the environment, transaction or index cannot be obtained or the commit
            // fails; the transaction is aborted and the error only logged, never thrown.
            if(lTxn != null)
            {
                lTxn.abort();
                lTxn = null;
            }
            Output.printTrace("Exception in deleteScanEntities : " + e.getMessage(), 1);
        }
    }

}
