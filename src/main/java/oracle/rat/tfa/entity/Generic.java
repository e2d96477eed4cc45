package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.db.OracleJdbc;
import oracle.rat.tfa.entity.entitykey.GenericKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;
import oracle.rat.tfa.xml.GenericEventXMLReader;

/** 
* This class is the Entity Class for handling Generic Events.
* It will Store all lines in each event in an ArrayList and other 
* properties will go as class members:
* key (this is the entity key for the event); it is unique for each event
* lines (a list of lines belonging to this event)
* countofLines (the count of lines belonging to this event)
* eventLastTime: the time of the last line in this event
* eventId: an id generated for each event so it can be looked up directly
 */

@Entity (version = 1)
public class Generic  {
    /**
     * Primary key for the event, built from the event type id, event time,
     * file name and event sequence.
     */
    @PrimaryKey
    GenericKey key;

    /* Array of lines which constitute this event */
    ArrayList lines;
    
    /* Used to store the number of lines in this event */
    Integer   countofLines;
    
    /* Used to store the time of last line in this event */
    Date      eventLastTime;
    
    /* Attribute for event id */
    String eventId;


    public Generic () {} 
    
    /**
     * Constructor used to initialize internal data structures
     * and class members with identifying information. 
     */
    public Generic(String eventTypeId, Date eventTime, String line, 
            String fileId, Integer lSize, Integer eventCount) {  
        lines = new ArrayList();
        
        lines.add(line);
        
        key           = new GenericKey(eventTypeId, eventTime, fileId, eventCount);
        
        /* Size is one for the one line in the arraylist */
        countofLines = 1;      
        
        eventLastTime = eventTime;
        
        SessionIdentifierGenerator eventIdGen = new SessionIdentifierGenerator ();
        eventId = Properties.getClusterName() + eventIdGen.nextSessionId();
    }
    
    /**
     * This version of the constructor receives an ArrayList of lines
     * rather than a single line.
     */
    public Generic(String eventTypeId, Date eventTime, ArrayList<String> lineArray,
            String fileId, Integer count, Integer eventCount, String evid) {  
        int i;
        
        lines = new ArrayList();
        
        for (i = 0; i < lineArray.size(); i++) {
            lines.add(lineArray.get(i));
        }
        
        key = new GenericKey(eventTypeId, eventTime, fileId, eventCount);

        countofLines  = count;
        eventLastTime = eventTime;
        eventId       = evid;
    }
    
    /* 
     * Getter for class member vars
     */
    public String  getEventTypeId() {
        return this.key.getEventTypeId();
    }
    public Date    getEventTime() {
        return this.key.getEventTime();
    }
    public Integer getEventCount() {
        return this.key.getEventCount();
    }
    public Date   getEventlastTime() {
        return this.eventLastTime;
    }
    public String  getFileName() {
        return this.key.getFileName();
    }
    public Integer getNumberOfLines() {
        return this.countofLines;
    }
        
    /* Getter and Setter end */
    
    /* Set the time of the last line in this event. */
    public void setEventLastTime(Date eventLastTime) {
        this.eventLastTime = eventLastTime;
    }
    
    /* Set the Event Count. */
    public void setEventCount(Integer eventCount) {
        this.key.setEventCount(eventCount);
    }
    
    /**
     * This method adds a new line 
     */
    public void addLine(String line) {
        this.lines.add(line);
        
        this.countofLines += 1;
    }
    
    /**
     * Returns the primary key of this event.
     * @return
     */
    public GenericKey getKey() {
        return key;
    } 
    
    /**
     * This method is used for storing Generic entity object into 
     * berkeley db
     */
    public synchronized void store() {
        Environment e         = DbManager.getInstance().getEnvironment();  
        Transaction txn       = null;
        
        try {
            txn       = e.beginTransaction(null, null);
            
            GenericDA genericDA = new GenericDA();
          
            genericDA.pIdx.put(this);
            
            try {
                txn.commit();
            }  catch(LockConflictException ce) {
                Output.print("################# " + ce.getMessage() + " : caught Lock conflict");
                try {
                    if (txn != null) {
                        txn.abort();
                    }
                } catch (DatabaseException inDe) {
                    Output.print("txn abort failed: " + inDe.toString());
                }
            }
            
        } catch (DatabaseException de) {
            Output.print("Initial Transaction Try failed: " + de.toString());
            de.printStackTrace();
        }
    }
    
    /**
     * This method is used for deleting Generic entity object from
     * berkeley db
     */
    public void delete() {
        Environment e         = DbManager.getInstance().getEnvironment();  
        Transaction txn       = null;
        
        try {
            txn       = e.beginTransaction(null, null);
            
            GenericDA genericDA = new GenericDA();
            
            genericDA.pIdx.delete(this.key);
            
            try {
                txn.commit();
            }  catch(LockConflictException ce) {
                Output.print("################# " + ce.getMessage() + " : caught Lock conflict");
                try {
                    if (txn != null) {
                        txn.abort();
                    }
                } catch (DatabaseException inDe) {
                    Output.print("txn abort failed: " + inDe.toString());
                }
            }
            
        } catch (DatabaseException de) {
            Output.print("Initial Transaction Try failed: " + de.toString());
            de.printStackTrace();
        }
        
    }
    
    /**
     * This method prints an event.
     */
    public void print(){
        Output.print("++++++ Generic Event +++++");
        Output.print("Event Id        : " + eventId);
        Output.print("File Name       : " + this.getFileName());
        Output.print("Time            : " + this.getEventTime().toString());
        Output.print("Last Time       : " + this.getEventlastTime());
        Output.print("Event Seq       : " + this.getEventCount().toString());
        Output.print("Event Type ID   : " + this.getEventTypeId().toString());
                
        for (int i = 0; i < lines.size(); i++) {
            Output.print("Line            : " + (lines.get(i)));
        }
        Output.print("++++++ Generic  End +++++");
    }

    /**
     * Print the Events to a Writer. This will be used to print the 
     * events to the Socket Writer, but this can also be used to
     * print the events to a FileWriter.
     */
    public void print(PrintWriter pw){
        pw.println("++++++ Generic Event +++++");
        pw.println("Event Id        : " + eventId);
        pw.println("File Name       : " + this.getFileName());
        pw.println("Time            : " + this.getEventTime().toString());
        pw.println("Last Time       : " + this.getEventlastTime());
        pw.println("Event Seq       : " + this.getEventCount().toString());
        pw.println("Event Type ID   : " + this.getEventTypeId().toString());

        for (int i = 0; i < lines.size(); i++) {
            pw.println("Line            : " + (lines.get(i)));
        }
        pw.println("++++++ Generic  End +++++");
    }
    
    /**
     * This method prepares and returns XML representation of this instance.
     * @return
     */
    public String dumpXml() {
        String xml = "";
        xml = xml + "<genericevent>\n";
        xml = xml + "<eventid>" + eventId + "</eventid>\n";
        xml = xml + "<eventtypeid>" + getEventTypeId() + "</eventtypeid>\n";
        xml = xml + "<filename>" + this.getFileName() + "</filename>\n"; 
        xml = xml + "<eventtime>" + this.getEventTime().toString() + "</eventtime>\n";
        xml = xml + "<eventlasttime>" + this.getEventlastTime().toString() + "</eventlasttime>\n";
        xml =xml + "<eventseq>" + this.getEventCount().toString() + "</eventseq>\n";

        xml = xml + "<lines>" + "\n";
        for (int i = 0; i < lines.size(); i++) {
            xml = xml + "<line>" + String.valueOf(lines.get(i)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</line>\n";
        }
        xml = xml + "</lines>" + "\n";
        xml = xml + "</genericevent>" + "\n";
        return xml;
    }
    
    /**
     * This method is used for deleting Generic entity objects from
     * berkeley db by file name
     * @param fileName
     * @throws DatabaseException
     */
    public static synchronized void deleteAllbyFile(String fileName) throws DatabaseException {
        EntityStore     store   = DbManager.getInstance().getEntityStore();
        Generic         profile = null;
        Environment     e         = DbManager.getInstance().getEnvironment();  
        Transaction     txn       = null;
        
        try {
            txn       = e.beginTransaction(null, null);

            CursorConfig config = new CursorConfig();
            config.setReadUncommitted(true);
            
            PrimaryIndex<GenericKey,Generic> pIdx = 
                store.getPrimaryIndex(GenericKey.class, Generic.class);
            
            EntityCursor<Generic> eCur   = pIdx.entities(txn, config);
            
            try{
                for (Iterator<Generic> eventsIterator = eCur.iterator(); eventsIterator.hasNext(); ) {
                    profile = eventsIterator.next();
                    
                    Output.printTrace("Generic Fname : " + profile.getFileName(), 2);
                    Output.printTrace("Passed Fname : " + fileName, 2);
                    
                    if (profile.getFileName().equalsIgnoreCase(fileName)) {
                        Output.printTrace("Del Rec for : " + fileName, 3);
                        profile.delete();
                    }
                }
                
                eCur.close();
                eCur   = null;

                txn.commit();
                txn       = null;
            } catch(Exception ex) {
                Output.print("Generic : Exception in deleteAllbyFile: " + ex.getMessage());
            } finally {
                if (eCur != null) {
                    eCur.close();
                }

                if (txn != null) {
                    txn.abort();
                    txn       = null;
                }
            }
        } catch (DatabaseException pe) {
            Output.print(pe.toString());
        } 
        
    }
    
    /**
     * This method retrieves all the Generic Events stored in berkeley DB
     * and saves them into the Oracle repository through the
     * tfa_v2.saveGenericEvent and tfa_v2.addGenericEventLine procedures.
     */
    public static void dumptoOracle() throws DatabaseException {        
        long totalEventCount = 0;

        EntityStore store = DbManager.getInstance().getEntityStore();

        PrimaryIndex<GenericKey, Generic> pIdx = store.getPrimaryIndex(GenericKey.class,
                                                        Generic.class);
        EntityCursor<Generic> eCur = pIdx.entities();

        /* Native Jdbc Connection */
        Connection dbCon = null;
        CallableStatement saveCallAddEvent = null;
        
        PreparedStatement saveCallAddLine = null;

        /* Prepare the statement for callable the procuedures. */
        String saveStatementAddEvent = "{call tfa_v2.saveGenericEvent( " +
                    "                    srFileId => ?, " +
                    "                     fileName => ?, " +
                    "                     firstTimestamp => ?, " +
                    "                     lastTimestamp => ?, " +
                    "                     eventSeq => ?, " +
                    "                    eventTypeId => ?, " +
                    "                     eventStoreId => ? " +
                    "                     )}";

        String saveStatementAddLine = "begin tfa_v2.addGenericEventLine(" +
                    "                     eventStoreId => ?, " +
                    "                     linetext => ? " +
                    "                     ); end;";


        try {
            dbCon = OracleJdbc.getConnection();
            if (dbCon != null) {

                /* Create the statements */
                saveCallAddEvent = dbCon.prepareCall(saveStatementAddEvent);
                saveCallAddLine  = dbCon.prepareStatement(saveStatementAddLine);

                Output.print("About to enter the cursor loop");
                for (Iterator evIt = eCur.iterator(); evIt.hasNext(); ) {
                    Generic ev = (Generic)evIt.next();
                    Output.print("In the  loop");

                    String fileId = "";
                    String fileName = "";
                    String realtime = "";
                    String realevtime ="";

                    try {
                        realtime = ev.getEventTime().toString();
                    } catch (Exception exText) {
                    }

                    try {
                        realevtime = ev.getEventlastTime().toString();
                    } catch (Exception exText) {
                    }

                    /* Timestamps: Convert the Dates to Timestamps */
                    Timestamp firsttime = null;
                    if (ev.getEventTime() != null) {
                        firsttime = new Timestamp(ev.getEventTime().getTime());
                    }

                    Timestamp lasttime = null;
                    if (ev.getEventlastTime() != null) {
                        lasttime = new Timestamp(ev.getEventlastTime().getTime());
                    }

                    saveCallAddEvent.setString(1, Properties.srFileId);
                    saveCallAddEvent.setString(2, ev.getFileName());
                    saveCallAddEvent.setTimestamp(3, firsttime);
                    saveCallAddEvent.setTimestamp(4, lasttime);
                    saveCallAddEvent.setInt(5, ev.getEventCount());
                    saveCallAddEvent.setString(6, ev.getEventTypeId());
                    saveCallAddEvent.registerOutParameter(7, oracle.jdbc.OracleTypes.VARCHAR);
                    saveCallAddEvent.execute();

                    /* At this point, we should have a unique EventStoreID */
                    String eventStoreId = saveCallAddEvent.getString(7);

                    Output.print("Got eventStoreId : " + eventStoreId);
                    totalEventCount++;

                    /* After this, invoke the addEventLine procedure
                    * key 1: eventstoreid
                    * key 2: line text
                    */
                    for (int u = 0; u < ev.lines.size(); u++) {
                        /* Invoke the stored procedure to add the line into the DB */

                        saveCallAddLine.setString(1, eventStoreId);
                        saveCallAddLine.setString(2, ev.lines.get(u).toString());

                        /* Execute the procedure */
                        saveCallAddLine.execute();
                    }
                } 
                dbCon.commit();
            }

            /* print total count */
            Output.print("Total found File in database: " + totalEventCount);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            eCur.close();

            try {
                saveCallAddLine.close();
            } catch (Exception cex1) {
                cex1.printStackTrace();
            }

            try {
                dbCon.close();
            } catch(Exception conEx) {
                conEx.printStackTrace();
            } 
        }
    }

    /**
     * Make this function synchronized, multiple threads will access to invoke the same method.
     * 
     * Get the event with the give ID, synchronized method will ensure that two threads would
     * not try to access and remove the same entity from BerkeleyDB 
     * 
     * Return the matching generic event, or null if none is found.
     */
    public static synchronized Generic getEvent(String eventId) throws DatabaseException {
        Generic         event = null;
        Transaction     txn       = null;
        
         try {
            txn       = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
             
            /* Set Read Uncommitted */
            CursorConfig config = new CursorConfig();
            config.setReadUncommitted(true);
             
            /* Issue a db table scan */
            EntityCursor<Generic> gnCur   = DbManager.getInstance().getAllEntitiesWithKeyClass(GenericKey.class, Generic.class).entities();

            try{
                for (Iterator<Generic> eventsIterator = gnCur.iterator(); eventsIterator.hasNext(); ) {
                    Generic candidate = eventsIterator.next();
                    
                    if (candidate.eventId.equals(eventId)) {
                        event = candidate;
                        break;
                    }                   
                 }
                gnCur.close();
                gnCur   = null;

                txn.commit();
                txn       = null;
            } catch(Exception ex) {
                Output.print("Generic : Exception in getEvent: " + ex.getMessage());
            } finally {
                if (gnCur != null) {
                    gnCur.close();
                }

                if (txn != null) {
                    txn.abort();
                    txn       = null;
                }
            }
        } catch (DatabaseException dbe) {
            Output.print(dbe.toString());
        }
 
        return event;
    }
    
    /**
     * Prints the Generic events stored in DB that occurred within the
     * last sec2Go seconds.
     * Make this function synchronized, multiple threads will access to invoke the same method.
     */
    public static synchronized void printEvents(PrintWriter pw, long sec2Go) throws DatabaseException {   
        
        Transaction     txn       = null;
        long totalEventCount = 0;
        
        SimpleDateFormat formatter = new SimpleDateFormat ("MMM dd HH:mm");
        
        try {
            txn       = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
             
            /* Set Read Uncommitted */
            CursorConfig config = new CursorConfig();
            config.setReadUncommitted(true);
             
            /* Issue a db table scan */
            EntityCursor<Generic> gnCur   = DbManager.getInstance().getAllEntitiesWithKeyClass(GenericKey.class, Generic.class).entities();
            
            try{
                for (Iterator<Generic> eventsIterator = gnCur.iterator(); eventsIterator.hasNext(); ) {
                    Generic event = eventsIterator.next();
                    
                    long eventTime = event.getEventTime().getTime();
                    long diff = ((Calendar.getInstance().getTimeInMillis() - eventTime) / 1000);
                    
                    if (diff <= sec2Go) {
                        pw.println (event.eventId + "!" +
                                    Properties.getHostName() + "!" +
                                    "Generic" + "!" + 
                                    formatter.format(event.getEventTime()) + "!" + 
                                    event.getFileName() + "!" +
                                    event.lines.get(0));
                    
                        totalEventCount++;
                    } 
                }
                
                /* print total count */
                pw.println("Total Generic Events found in database: " + totalEventCount);
                gnCur.close();
                gnCur   = null;

                txn.commit();
                txn       = null;
            } catch(Exception ex) {
                Output.print("Generic : Exception in printEvents: " + ex.getMessage());
            } finally {
                if (gnCur != null) {
                    gnCur.close();
                }

                if (txn != null) {
                    txn.abort();
                    txn       = null;
                }
            }
        } catch (DatabaseException e) {
            Output.print(e.toString());
        }
 
        return;
    }
    
    /**
     * Prints the Generic events read from the XML files of the given hosts
     * that occurred within the last sec2Go seconds.
     * Make this function synchronized, multiple threads will access to invoke the same method.
     */
    public static synchronized void printXMLEvents(PrintWriter pw, long sec2Go, List<String> xmlList) throws DatabaseException {   
        
        String dirTraceFiles = null;
        String xmlFile = null;
        long totalEventCount = 0;
      
        SimpleDateFormat formatter = new SimpleDateFormat ("MMM dd HH:mm");
        
        /* Path for XML file */
        dirTraceFiles = Properties.inventoryDir + File.separator;
        
        for (String fileName : xmlList) {
            xmlFile = dirTraceFiles + fileName + "__" + "GenericEvent.xml";
            
            if (new File(xmlFile).exists()) {
                try {    
                
                    /* Get the list of generic events and print */
                    GenericEventXMLReader ger = new GenericEventXMLReader(xmlFile);
 
                    /* Now traverse the list and print the Generic info and all the lines */
                    Iterator<Generic> genXMLit = ger.getGenericEntities().iterator();
                    Generic event = null;
                    
                    while (genXMLit.hasNext()) {
                        event = genXMLit.next();
                        
                        long eventTime = event.getEventTime().getTime();
                        long diff = ((Calendar.getInstance().getTimeInMillis() - eventTime) / 1000);
                        
                        if (diff <= sec2Go) {
                            pw.println (event.eventId + "!" +
                                        fileName + "!" +
                                        "Generic" + "!" + 
                                        formatter.format(event.getEventTime()) + "!" +
                                        event.getFileName() + "!" +
                                        event.lines.get(0));
                            
                            totalEventCount++;
                        }
                    }  
                    /* print total count */
                    pw.println("Total Generic Events found in database: " + totalEventCount);
                } catch (DatabaseException e) {
                    Output.print(e.toString());
                }
            }
        }
    }
    
     /**
     * A sub method, which prints all the Generic events stored in DB.
     * Make this function synchronized, multiple threads will access to invoke the same method.
     */
    public static synchronized void printAll(PrintWriter pw) throws DatabaseException {   
        
        Transaction     txn       = null;
        long totalEventCount = 0;
        
        try {
            txn       = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
             
            /* Set Read Uncommitted */
            CursorConfig config = new CursorConfig();
            config.setReadUncommitted(true);
             
            /* Issue a db table scan */
            EntityCursor<Generic> gnCur   = DbManager.getInstance().getAllEntitiesWithKeyClass(GenericKey.class, Generic.class).entities();
            
            try{
                for (Iterator<Generic> eventsIterator = gnCur.iterator(); eventsIterator.hasNext(); ) {
                    Generic event = eventsIterator.next();

                    //Use the method to print a single event
                    event.print(pw);
                    totalEventCount++;
                 }
                
                /* print total count */
                pw.println("Total Generic Events found in database: " + totalEventCount);
                
                gnCur.close();
                gnCur   = null;

                txn.commit();
                txn       = null;
            } catch(Exception ex) {
                Output.print("Generic : Exception in printAll: " + ex.getMessage());
            } finally {
                if (gnCur != null) {
                    gnCur.close();
                }

                if (txn != null) {
                    txn.abort();
                    txn       = null;
                }
            }
        } catch (DatabaseException e) {
            Output.print(e.toString());
        }
 
        return;
    }
    
    /**
     * This method is used for printing all the Generic entity objects, 
     * which are stored in berkeley DB
     * @throws DatabaseException
     */
    public static synchronized void printAll() throws DatabaseException {        
        EntityStore     store   = DbManager.getInstance().getEntityStore();
        Generic         profile = null;
        Environment     e         = DbManager.getInstance().getEnvironment();  
        Transaction     txn       = null;
        long totalEventCount = 0;
        
        try {
            txn       = e.beginTransaction(null, null);

            CursorConfig config = new CursorConfig();
            config.setReadUncommitted(true);
            
            PrimaryIndex<GenericKey,Generic> pIdx = store.getPrimaryIndex(GenericKey.class, Generic.class);
            
            EntityCursor<Generic> eCur   = pIdx.entities(txn, config);
            
            try{
                for (Iterator<Generic> eventsIterator = eCur.iterator(); eventsIterator.hasNext(); ) {
                    profile = eventsIterator.next();

                     Output.printTrace("FileName : " + profile.getFileName(), 2);
                     Output.printTrace("EventID  : " + profile.getEventTypeId(), 2);
                     Output.printTrace("EventCount : " + profile.getEventCount().toString(), 2);

                    for (int i = 0; i < profile.lines.size(); i++) {
                        Output.printTrace("Line     : " + profile.lines.get(i), 2);
                    }
                    totalEventCount++;
                }

                /* print total count */
                Output.print("Total found File in database: " + totalEventCount);                
                eCur.close();
                eCur   = null;

                txn.commit();
                txn       = null;
            } catch(Exception ex) {
                Output.print("Generic : Exception in printAll: " + ex.getMessage());
            } finally {
                if (eCur != null) {
                    eCur.close();
                }

                if (txn != null) {
                    txn.abort();
                    txn       = null;
                }
            }
        } catch (DatabaseException pe) {
            Output.print(pe.toString());
        } 
        
    }

    /**
     * This method deletes all the Generic entities from the berkeley DB.
     * @return
     */
    public static boolean deleteAllGenerics() {
        boolean isSuccess = false;
        Transaction txn = null;
        try{

            /* Issue a db table scan */
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            //Set Read Uncommitted
            CursorConfig config = new CursorConfig();
            config.setReadUncommitted(true);
            
            PrimaryIndex<GenericKey, Generic> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(GenericKey.class, Generic.class);

            EntityCursor<Generic> eCur = pIdx.entities(txn, config);

            try{  
                Generic module = null;
                for (Iterator<Generic> iter = eCur.iterator(); iter.hasNext(); ) {

                    module = iter.next();
                    pIdx.delete(module.key);
                    isSuccess = true;
                    
                }
                eCur.close();
                eCur = null;
                txn.commit();
                txn = null;
            }  catch(Exception e) {
                Output.print("Exception in deleteAllGenerics: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (eCur != null) {
                    eCur.close();
                }              
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }                               
        } catch (Exception ex){           
            Output.print("Exception in deleteAllGenerics: " + ex.getMessage());
            ex.printStackTrace();
        }

        return isSuccess;
    }
    
    public static boolean deleteGenericEvent(String fileId) {
        boolean isSuccess = false;
        Transaction txn = null;
        try{

            /* Issue a db table scan */
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            //Set Read Uncommitted
            CursorConfig config = new CursorConfig();
            config.setReadUncommitted(true);
            
            PrimaryIndex<GenericKey, Generic> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(GenericKey.class, Generic.class);

            EntityCursor<Generic> eCur = pIdx.entities(txn, config);
            
            try{
                Generic module = null;
                for (Iterator<Generic> iter = eCur.iterator(); iter.hasNext(); ) {

                    module = iter.next();
                    if (module.getFileName().equalsIgnoreCase(fileId)) {
                        pIdx.delete(module.key);
                        isSuccess = true;
                    }
                }
                eCur.close();
                eCur = null;
                txn.commit();
                txn = null;
            }  catch(Exception e) {
                Output.print("Exception in deleteGenericEvent: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (eCur != null) {
                    eCur.close();
                }              
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }                               
        } catch (Exception ex){           
            Output.print("Exception in deleteGenericEvent: " + ex.getMessage());
            ex.printStackTrace();
        }

        return isSuccess;
    }
}
