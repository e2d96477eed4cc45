/*
 * Persists one record per directory path describing what is collected from it. Each record holds
 * the owning database and instance, the components it belongs to, optional subcomponents, hosts
 * sharing it, access permission, owner, collection policy and last inventory time. store writes
 * the record through the TFADirectoryDA primary index. Two orderings are offered: a natural order
 * by path that puts trace directories first and rdbms trace directories ahead of those, and a
 * static sort by last inventory time. Equality and hash code depend on the directory path alone.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/*    TFADirectory.java - Entity to hold information about Directory List
 */
@Entity(version=7)
public class TFADirectory implements Comparable<TFADirectory>
{

    /**
     * The path is the primary key, so storing another object with the same path replaces the
     * stored record.
     */
    @PrimaryKey
    private String    directoryPath;
    /**
     * Many-to-many secondary key: each element of the list is indexed, so the directory can be
     * looked up by any one of its components.
     */
    @SecondaryKey(relate=Relationship.MANY_TO_MANY)
    private List<String> components;
    public String     database;
    public String     instance;
    public String     cluster;
    public String     srNumber;
    public List<String>  hosts;
    public String           permission;
    public String           owner;
    public String           collectionPolicy;
    private boolean         collectAll;
    public Date             lastInventoryTime;
    /**
     * Keys of the form component|subcomponent are read by getSubComponentByComponent; keys without
     * a bar are ignored there.
     */
    public Map<String, String>  subcomponents;
    private List<String> invPatterns;
    
    /**
     * Applies the same defaults as the no-argument constructor, then the given values. The cluster
     * is taken from the local host name, and the shared host list starts empty.
     */
    public TFADirectory(String directoryPath, String database, String instance, List<String> components, String srNumber, Map<String, String> subcomponents)
    {
        super();
        this.permission = "public";
        this.owner = "root";
        this.collectionPolicy = "exclusions";
        this.subcomponents = null;
        this.collectAll = false;
        this.directoryPath = directoryPath;
        this.database = database;
        this.instance = instance;
        this.components = components;
        this.cluster = Properties.getHostName();
        this.srNumber = srNumber;
        this.hosts = new ArrayList<String>();
        this.subcomponents = subcomponents;
    }

    /**
     * Used by the persistence layer when reading records. It sets the defaults public, root,
     * exclusions and collectAll false, and leaves hosts and every other field null.
     */
    public TFADirectory()
    {
        this.permission = "public";
        this.owner = "root";
        this.collectionPolicy = "exclusions";
        this.subcomponents = null;
        this.collectAll = false;
    }

    public String getDirectoryPath()
    {
        return directoryPath;
    }

    public String getDatabase()
    {
        return database;
    }

    public String getInstance()
    {
        return instance;
    }

    /**
     * Builds a new mapping object from the path, database, instance, SR number and permission on
     * each call.
     */
    public DirectoryMappingType getDatabaseMapping()
    {
        DirectoryMappingType dm = new DirectoryMappingType(directoryPath, database, instance, srNumber, permission);
        return dm;
    }

    public void setSrNumber(String srNumber)
    {
        this.srNumber = srNumber;
    }

    public String getSrNumber()
    {
        return srNumber;
    }

    public void addSharedHost(String host)
    {
        this.hosts.add(host);
    }

    public List<String> getSharedHosts()
    {
        return this.hosts;
    }

    public void setPermission(String permission)
    {
        this.permission = permission;
    }

    public String getPermission()
    {
        return this.permission;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public String getOwner()
    {
        return this.owner;
    }

    public void setComponents(List<String> components)
    {
        this.components = components;
    }

    public List<String> getComponents()
    {
        return this.components;
    }

    /**
     * Returns the subcomponent entries for one component. A key matches when its first
     * bar-separated piece equals the component ignoring case, and the entry is re-keyed by the
     * second piece. For subcomponents {crs|alert=a, asm=b} and component CRS, the result is
     * {alert=a}. Returns null when there are no subcomponents, and an empty map when none match.
     */
    public Map<String, String> getSubComponentByComponent(String component)
    {
        Map<String, String> subCMap = null;
        if(this.getSubComponents() != null &&
           this.getSubComponents().size() > 0)
        {
            subCMap = new HashMap<String, String>();
            for (String key : this.getSubComponents().keySet()) 
            {
              if (key.contains("|"))
              { 
                  if (component.equalsIgnoreCase(key.split("\\|")[0]))
                  {
                      subCMap.put(key.split("\\|")[1], this.getSubComponents().get(key));
                  }
                  
              }
            }   
        }
        return subCMap;
    }

    public Map<String, String> getSubComponents()
    {
        return subcomponents;
    }

    public void setCollectionPolicy(String COLLECTION_POLICY)
    {
        this.collectionPolicy = COLLECTION_POLICY;
    }

    public String getCollectionPolicy()
    {
        return collectionPolicy;
    }

    public void setCollectAll(boolean collectAll)
    {
        this.collectAll = collectAll;
    }

    public boolean isCollectAll()
    {
        return collectAll;
    }

    /**
     * Takes no argument and stamps the current time, which sortByLastInventoryTime orders on.
     */
    public void setLastInventoryTime()
    {
        this.lastInventoryTime = new Date();
    }

    public Date getLastInventoryTime()
    {
        return lastInventoryTime;
    }

    public void setSubcomponents(Map<String, String> subComponents)
    {
        this.subcomponents = subComponents;
    }

    public Map<String, String> getSubcomponents()
    {
        return subcomponents;
    }

    public void setInvPatterns(List<String> patterns)
    {
        this.invPatterns = patterns;
    }

    public List<String> getInvPatterns()
    {
        return this.invPatterns;
    }

    /**
     * Sorts the given list in place by ascending last inventory time and returns the same list.
     * Directories with a null time come first, and two null times compare equal. A null or empty
     * list is returned unchanged. For entries with times t2, null and t1, where t1 is earlier than
     * t2, the result is null, t1, t2.
     */
    public static List<TFADirectory> sortByLastInventoryTime(List<TFADirectory> dirList)
    {
        if(dirList != null && dirList.size() > 0)
        {
            Collections.sort(dirList, new Comparator<TFADirectory>()
                     {
                         @Override
                         public int compare(TFADirectory arg0, TFADirectory arg1)
                         {
                            if(arg0 != null && arg0.getLastInventoryTime() == null)
                            {
                                return (arg1.getLastInventoryTime() == null) ? 0 : -1;
                            }
                            else if(arg1 != null && arg1.getLastInventoryTime() == null)
                            {
                                return 1;
                            }
                             return arg0.getLastInventoryTime().compareTo(arg1.getLastInventoryTime());
                         }
                     });  
        }
        
        
        return dirList;
    }

    /**
     * Writes this directory with put under a new transaction. A lock conflict is logged and the
     * transaction aborted without a retry, so that write does not happen. Other database errors
     * from beginning, writing or committing reach the outer catch, which also aborts. Database
     * exceptions are not thrown to the caller, and the lock is held on this object only.
     */
    public synchronized void store()
    {
        Transaction lTxn = null;
        try
        {
            lTxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            TFADirectoryDA diDA = new TFADirectoryDA();
            try  
            {
                diDA.pIdx.put(this);
                lTxn.commit();
            }
            catch (LockConflictException le)
            {
                Output.print("################# " + le.getMessage() + " : caught Lock conflict");
                try
                {
                    if (lTxn != null)
                    {
                        lTxn.abort();
                    }
                } catch (DatabaseException dbe)
                {
                    Output.print("txn abort failed: " + dbe.toString());
                }
            }
        }
        catch (DatabaseException e)
        {
            Output.print("Initial Transaction Try failed: " + e.toString());
            e.printStackTrace();
            try
            {
                if (lTxn != null)
                {
                    lTxn.abort();
                }
            } catch (DatabaseException dbe)
            {
                Output.print("txn abort failed: " + dbe.toString());
            }
        }
        
    }
    
    /**
     * Two directories are equal when they are of exactly the same class and have equal paths; all
     * other fields are ignored, matching hashCode.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean res = false;
        if(obj != null && obj.getClass() == this.getClass())
        {
            TFADirectory td = (TFADirectory)obj;
            if(this.getDirectoryPath().equals(td.getDirectoryPath()))
            {
                res =  true;
            }
        }
        else
        {
            res =  false;
        }
        return res;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.getDirectoryPath() == null) ? 0 : this.getDirectoryPath().hashCode());
        return result;
    }

    /**
     * Natural order: paths ending in trace come before all others, and among trace paths those
     * containing rdbms come first. Ties inside each group fall back to plain string order. So
     * /a/rdbms/trace, /a/crs/trace and /a/log sort in exactly that order.
     */
    @Override
    public int compareTo(TFADirectory args0)
    {
        String val = args0.getDirectoryPath();
        if(this.getDirectoryPath().endsWith("trace") &&
           val.endsWith("trace"))
        {
            if(this.getDirectoryPath().contains("rdbms") &&
               val.contains("rdbms"))
            {
                return this.getDirectoryPath().compareTo(val);
            }
            else if(this.getDirectoryPath().contains("rdbms") &&
               !val.contains("rdbms"))
            {
                return -1;
            }
            else if(!this.getDirectoryPath().contains("rdbms") &&
               val.contains("rdbms"))
            {
                return 1;
            }
            return this.getDirectoryPath().compareTo(val);
        }
        else if(this.getDirectoryPath().endsWith("trace") &&
            !val.endsWith("trace"))
         {
             return -1;
         }
        else if(!this.getDirectoryPath().endsWith("trace") &&
             val.endsWith("trace"))
          {
              return 1;
          }
        return this.getDirectoryPath().compareTo(val);
    }

}
