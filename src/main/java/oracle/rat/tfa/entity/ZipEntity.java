/*
 * Persists one zip collection and offers static reports and lookups over all stored zips. Each
 * static method opens a cursor over every ZipEntity through DbManager, walks it in key order, and
 * closes it in a finally block. The print methods write each zip's fields and its event maps.
 * printCollections also asks getZipStatus for a status, which it finds by scanning the stored
 * Action entities and matching their request arguments against part of the zip's short name.
 * clearAllZips and getZipForUUID use the same full scan, to delete every zip or to find one by
 * UUID.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.GenerateUUID;

/**
 * Stored through the Berkeley DB persistence layer; changing the persistent fields needs this
 * version raised so that stored records can be evolved.
 */
@Entity(version = 2)
public class ZipEntity {

  /**
   * Primary key, so storing another entity with the same full file name replaces the earlier
   * record, and deletes look records up by this value.
   */
  @PrimaryKey
  private String fileNameFull;
  private String fileNameShort;
  private String hostname;
  private String hostnameFull;
  private Date startDate;
  private Date endDate;
  private Date dateCreated;
  private boolean isRemote = false;
  private boolean isCopiedToMaster = false;
  /**
   * Generated at construction, replaced only through changeUuid, and matched by getZipForUUID.
   */
  private String uuid;
  /**
   * Raw list whose elements the print methods cast to Map and read by string keys such as "str",
   * "fileName" and "host"; an element that is not a Map throws ClassCastException there.
   */
  private List events;

  public ZipEntity(String  fileNameFull,
                   String  fileNameShort,
                   String  hostname,
                   String  hostnameFull,
                   Date    startDate,
                   Date    endDate)
  {
    this.fileNameFull    = fileNameFull;
    this.fileNameShort   = fileNameShort;
    this.hostname        = hostname;
    this.hostnameFull    = hostnameFull;
    this.startDate       = startDate;
    this.endDate         = endDate;
    // The creation time and UUID come from the clock and the generator, not from the caller, so
    // two zips built with the same arguments still differ.
    this.dateCreated     = new Date();
    this.uuid            = GenerateUUID.getUUID();
  }

  /**
   * The persistence layer needs a no-argument constructor to rebuild stored records; their fields
   * are then filled from storage.
   */
  public ZipEntity()
  {
  }

  public String getFileNameFull()
  {
    return fileNameFull;
  }

  public String getHostname()
  {
    return hostname;
  }

  public String getHostnameFull()
  {
    return hostnameFull;
  }
  
  public Date getStartDate()
  {
    return startDate;
  }
  
  public Date getEndDate()
  {
    return endDate;
  }
  
  public Date getDateCreated()
  {
    return dateCreated;
  }
  
  public void setIsRemote(boolean isRemote)
  {
    this.isRemote = isRemote;
  }

  public boolean isIsRemote()
  {
    return isRemote;
  }
  
  public void setIsCopiedToMaster(boolean isCopiedToMaster)
  {
    this.isCopiedToMaster = isCopiedToMaster;
  }

  public boolean isIsCopiedToMaster()
  {
    return isCopiedToMaster;
  }
  
  /**
   * Writes every stored zip to standard output, UUID included; the cursor is released in finally
   * even if an event entry fails its cast.
   */
  public static void printZips()
  {
    EntityCursor<ZipEntity> zipCursor =
      DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
    try
    {
      Iterator<ZipEntity> zi = zipCursor.iterator();
      while (zi.hasNext())
      {
        ZipEntity currentZip = zi.next();
        System.out.println("######################################");
        System.out.println("Zip: "                   + currentZip.fileNameFull);
        System.out.println("Zip: "                   + currentZip.fileNameShort);
        System.out.println("Host: "                  + currentZip.hostname);
        System.out.println("Start Date: "            + currentZip.startDate);
        System.out.println("End Date: "              + currentZip.endDate);
        System.out.println("isRemote: "              
                         + currentZip.isRemote);
        System.out.println("isCopiedToMaster: "      
                         + currentZip.isCopiedToMaster);
        System.out.println("UUID: "                  + currentZip.getUuid());
        // A null list skips the event block, and an empty list prints no event lines.
        List eventsList = currentZip.getEvents();
        if(eventsList != null) 
        {
          for(int i=0; i<eventsList.size(); i++)
          {
            Map eventMap = (Map)eventsList.get(i);
            System.out.println("str : " + eventMap.get("str"));
            System.out.println("searchString : " + eventMap.get("searchString"));
            System.out.println("fileName : " + eventMap.get("fileName"));
            System.out.println("database : " + eventMap.get("database"));
            System.out.println("instance : " + eventMap.get("instance"));
            System.out.println("host : " + eventMap.get("host"));
          }
        }
      }
    }
    finally
    {
      zipCursor.close();
    }
  }

  /**
   * Same walk as the method above, but it writes to the given writer and prints no UUID line.
   */
  public static void printZips(PrintWriter pw)
  {
    EntityCursor<ZipEntity> zipCursor =
      DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
    try
    {
      Iterator<ZipEntity> zi = zipCursor.iterator();
      while (zi.hasNext())
      {
        ZipEntity currentZip = zi.next();
        pw.println("######################################");
        pw.println("Zip: "                   + currentZip.fileNameFull);
        pw.println("Zip: "                   + currentZip.fileNameShort);
        pw.println("Hostname: "                  + currentZip.hostname);
        pw.println("Start Date: "            + currentZip.startDate);
        pw.println("End Date: "              + currentZip.endDate);
        pw.println("isRemote: "              
                         + currentZip.isRemote);
        pw.println("isCopiedToMaster: "      
                         + currentZip.isCopiedToMaster);
        List eventsList = currentZip.getEvents();
        if(eventsList != null) 
        {
          for(int i=0; i<eventsList.size(); i++)
          {
            Map eventMap = (Map)eventsList.get(i);
            pw.println("str : " + eventMap.get("str"));
            pw.println("searchString : " + eventMap.get("searchString"));
            pw.println("fileName : " + eventMap.get("fileName"));
            pw.println("database : " + eventMap.get("database"));
            pw.println("instance : " + eventMap.get("instance"));
            pw.println("host : " + eventMap.get("host"));
          }
        }
      }
    }
    finally
    {
      zipCursor.close();
    }
  }

  /**
   * Writes a report of every stored zip, each with its action status, to the writer. It returns a
   * summary string that depends only on whether any zip was found.
   */
  public static String printCollections(PrintWriter pw)
  {
    String returnString = "ALL COLLECTIONS PRINTED";
    EntityCursor<ZipEntity> zipCursor =
      DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
    try
    {
      Iterator<ZipEntity> zi = zipCursor.iterator();
      int countZips = 0;
      while (zi.hasNext())
      {
        ZipEntity currentZip = zi.next();
        countZips++;
        pw.println("\n############################################################################");
        pw.println("Zip file location : "  + currentZip.fileNameFull);
        pw.println("Zip file name : "      + currentZip.fileNameShort);
        pw.println("Hostname : "           + currentZip.hostname);
        pw.println("Start Date : "         + currentZip.startDate);
        pw.println("End Date : "           + currentZip.endDate);
        pw.println("isRemote : "           + currentZip.isRemote);
        pw.println("isCopiedToMaster : "   + currentZip.isCopiedToMaster);

        List eventsList = currentZip.getEvents();
        if(eventsList != null) 
        {
          for(int i=0; i<eventsList.size(); i++)
          {
            Map eventMap = (Map)eventsList.get(i);
            // Maps that have both requestClient and arguments print as a short two-line request.
            // Any other map prints every event field under a separator, and a missing key prints
            // as null.
            if(eventMap.containsKey("requestClient") && eventMap.containsKey("arguments"))
            {
              pw.println("Request Client : " + eventMap.get("requestClient"));
              pw.println("Arguments : " + eventMap.get("arguments"));
            }
            else
            {
              pw.println("**************************************");
              pw.println("request client : "                        +  eventMap.get("requestClient"));
              pw.println("event triggering collection : "           +  eventMap.get("str"));
              pw.println("file containing event : "                 +  eventMap.get("fileName"));
              pw.println("timestamp at which event occurred : "     +  eventMap.get("timestamp"));
              pw.println("database : "                              +  eventMap.get("database"));
              pw.println("instance : "                              +  eventMap.get("instance"));
              pw.println("host : "                                  +  eventMap.get("host"));
            }
          }
        }
        // Each status lookup scans all stored actions, so the report does zips times actions
        // iterations.
        pw.println("status : " + ZipEntity.getZipStatus(currentZip.fileNameShort));
      }
      // With an empty store the loop never runs, countZips stays 0 and the caller gets "NO
      // COLLECTIONS TO PRINT".
      if(countZips==0)
      {
        returnString = "NO COLLECTIONS TO PRINT";
      }
    }
    finally
    {
      zipCursor.close();
    }
    return returnString;
  }

  /**
   * Returns the status of a matching ziptracesfordates or startdiagcollection action, or "" when
   * no action matches.
   */
  public static String getZipStatus(String pFileNameShort)
  {
    String fileStatus = "";
    EntityCursor<Action> cursor =
      DbManager.getInstance().getAllEntitiesWithKeyClass(ActionKey.class, Action.class).entities();
    try
    {
      Iterator<Action> iterator = cursor.iterator();
      while (iterator.hasNext()) 
      {
        Action currentAction = iterator.next();
        String actionRequestID = currentAction.getActionName();
        if(actionRequestID.equals("ziptracesfordates") ||
           actionRequestID.equals("startdiagcollection") )
        {
          String requestIDArgs = currentAction.getActionRequestArgs();
          
          String fileNameShort = pFileNameShort;
          // The token is the second dot-separated part of the short name, for example
          // "coll.node1.zip" splits to [coll, node1, zip] and gives "node1". A name with no dot
          // splits into one element, so index 1 throws ArrayIndexOutOfBoundsException.
          String token         = fileNameShort.split("\\.")[1];
          // This is a substring test, so the token only has to appear somewhere in the argument
          // string.
          if(requestIDArgs.contains(token))
          {
            // The loop does not break, so when several actions match, the last one in cursor order
            // sets the status.
            fileStatus = currentAction.getActionStatus();
          }
        }
      }
    }
    finally
    {
      cursor.close();
    }
    return fileStatus;
  }

  public String getUuid()
  {
    return uuid;
  }

  /**
   * Only this object changes; getZipForUUID, which reads from storage, finds the zip by the new
   * value only after the entity has been written back.
   */
  public void changeUuid(String uuid)
  {
    this.uuid = uuid;
  }
  
  /**
   * Removes every stored zip by its primary key.
   */
  public static void clearAllZips()
  {
    EntityCursor<ZipEntity> zipEntityCursor =
      DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
    Vector<String> allZipFileNames = new Vector<String>();
    try
    {
      Iterator<ZipEntity> zi = zipEntityCursor.iterator();
      while (zi.hasNext())
      {
        ZipEntity currentZip = zi.next();
        allZipFileNames.add(currentZip.fileNameFull); 
      }
    }
    finally
    {
      zipEntityCursor.close();
    }
    // Keys are first gathered into memory and the read cursor is closed in finally, so each delete
    // runs after the scan, not while the cursor is open.
    Iterator<String> zipIter = allZipFileNames.iterator();
    ZipEntityDA pdap = new ZipEntityDA();
    while(zipIter.hasNext())
    {
      String curerntZipFileName = zipIter.next();
      pdap.pIdx.delete(curerntZipFileName);
    }
  }

  /**
   * Linear scan over every stored zip comparing UUIDs. It stops at the first match and returns
   * null when none matches.
   */
  public static ZipEntity getZipForUUID(String uuid)
  {
    ZipEntity requestedZip = null;
    EntityCursor<ZipEntity> zipEntityCursor =
      DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
    try
    {
      Iterator<ZipEntity> zi = zipEntityCursor.iterator();
      while (zi.hasNext())
      {
        ZipEntity currentZip = zi.next();
        if(currentZip.getUuid().equals(uuid))
        {
          requestedZip = currentZip;
          break;
        }
      }
    }
    finally
    {
      zipEntityCursor.close();
    }
    return requestedZip;
  }
  
  public String getFileNameShort()
  {
    return fileNameShort;
  }

  public void setEvents(List events)
  {
    this.events = events;
  }

  public List getEvents()
  {
    return events;
  }
}
