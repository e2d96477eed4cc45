/*
 * Serializes writes per Lucene IndexWriter through one shared monitor: beginWrite moves a writer
 * from ready to begin and endWrite moves it back, each waiting briefly for the other. Callers must
 * pair them, or a later beginWrite returns false.
 */
package oracle.rat.tfa.singletons;

import java.util.HashMap;

import org.apache.lucene.index.IndexWriter;

public class ProtectWrite
{
    private static ProtectWrite instance = null;
    /**
     * Keyed by the writer's hashCode, so writers with equal hash codes share one state.
     */
    private HashMap<Integer, String> indexerHash;

    private IndexWriter indexWriter;

    public static synchronized ProtectWrite getInstance()
    {
        if (instance == null)
        {
            instance = new ProtectWrite();
        }
        return instance;
    }

    public ProtectWrite()
    {
        indexerHash = new HashMap<Integer, String>();
    }

    public synchronized boolean beginWrite(IndexWriter iw)
    {
        Integer key = new Integer(iw.hashCode());
        if (!indexerHash.containsKey(key))
        {
            // An unseen writer starts as ready, so its first beginWrite succeeds at once.
            indexerHash.put(key, "ready");
        }
        try
        {
            // Three checks with up to 100 ms waits between them, so a blocked caller gives up
            // after about 300 ms.
            for (int i = 0; i < 3; i++)
            {
                if (indexerHash.get(key).equalsIgnoreCase("ready"))
                {
                    indexerHash.put(key, "begin");
                    notifyAll();
                    return true;
                }
                // Releases the monitor so endWrite can run; an interrupt lands in the catch and
                // yields false.
                wait(100);
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public synchronized boolean endWrite(IndexWriter iw)
    {
        Integer key = new Integer(iw.hashCode());
        if (!indexerHash.containsKey(key))
        {
            // An unseen writer counts as begun, so endWrite on it succeeds immediately.
            indexerHash.put(key, "begin");
        }
        try
        {
            for (int i = 0; i < 3; i++)
            {
                if (indexerHash.get(key).equalsIgnoreCase("begin"))
                {
                    indexerHash.put(key, "ready");
                    notifyAll();
                    return true;
                }
                wait(100);
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }
}
