/*
 * Stores one detected event, keyed by a composite of timestamp, search string, file name and
 * matched text, along with trim buffers, processing state and notification flags. compareTo,
 * equals and hashCode all rest on those same four key fields, so ordering, equality and hashing
 * agree with the primary key. store() writes the entity in its own transaction and commits once,
 * without retrying.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * Entity class for events
 *
 */
@Entity(version=7)
public class EventMapEntity implements Comparable {

    /**
     * Must be set before any comparison or hashing, since the key getters read through it; the
     * no-argument constructor leaves it null.
     */
    @PrimaryKey       private EventMapKey         key;
    private long                          eventStartTrimBuffer;
    private long                          eventEndTrimBuffer;
    private boolean                       processStatus  = false;
    private Date                          processTime    = null;
    private List<String>                  extraComponents = null;
    private boolean                       notify     = false;
    private boolean                       clusterwide  = false;
    private String                        eventName  = "";
    private String                        cellIdentifier = null;
    /**
     * Milliseconds since the epoch, as getInstantTime reads it, kept separately from the Date held
     * in the key.
     */
    private long                          epochTime;

    public EventMapEntity() { }

    /**
     * Same as the next constructor, except that eventName keeps its default of an empty string.
     */
    public EventMapEntity(long epochTime, Date timestamp, String str, String fileName, long eventStartTrimBuffer,
            long eventEndTrimBuffer, String searchString, List<String> extraComponents) {
        this.key = new EventMapKey(timestamp, searchString, fileName, str);
        this.eventStartTrimBuffer = eventStartTrimBuffer;
        this.eventEndTrimBuffer = eventEndTrimBuffer;
        this.extraComponents = extraComponents;
        this.epochTime = epochTime;
    }

    public EventMapEntity(long epochTime, Date timestamp, String str, String fileName, long eventStartTrimBuffer,
            long eventEndTrimBuffer, String searchString, List<String> extraComponents, String eventName) {
        this.key = new EventMapKey(timestamp, searchString, fileName, str);
        this.eventStartTrimBuffer = eventStartTrimBuffer;
        this.eventEndTrimBuffer = eventEndTrimBuffer;
        this.extraComponents = extraComponents;
        this.eventName = eventName;
        this.epochTime = epochTime;
    }

    /**
     * Orders by timestamp, then search string, then file name, then matched text, moving to the
     * next field only on a tie. For example, two events at the same time are ordered by search
     * string. A non-EventMapEntity argument throws ClassCastException, and null key fields throw
     * NullPointerException.
     */
    public int         compareTo(Object o) {
        int compare;
        compare = this.getTimestamp().compareTo(((EventMapEntity) o).getTimestamp());
        if (compare == 0) {
            compare = this.getSearchString().compareTo((((EventMapEntity) o).getSearchString()));
            if (compare == 0) {
                compare = this.getFileName().compareTo((((EventMapEntity) o).getFileName()));
                if (compare == 0) {
                    compare = this.getStr().compareTo((((EventMapEntity) o).getStr()));
                }
            }
        }
        return compare;
    }

    public Date getTimestamp() {
        return key.getTimestamp();
    }

    public EventMapKey getKey() {
        return key;
    }

    public long getEpochTime() {
        return epochTime;
    }

    public Instant getInstantTime() {
        return Instant.ofEpochMilli(epochTime);
    }

    public String getStr() {
        return key.getStr();
    }

    public String getSearchString() {
        return key.getSearchString();
    }

    public String getFileName() {
        return key.getFileName();
    }

    public void setProcessStatus(boolean processStatus) {
        this.processStatus = processStatus;
    }

    public boolean isProcessStatus() {
        return processStatus;
    }

    public long getEventStartTrimBuffer() {
        return eventStartTrimBuffer;
    }

    public long getEventEndTrimBuffer() {
        return eventEndTrimBuffer;
    }

    public void setProcessTime(Date processTime) {
        this.processTime = processTime;
    }

    public Date getProcessTime() {
        return processTime;
    }

    public void setExtraComponents(List<String> extraComponents) {
        this.extraComponents = extraComponents;
    }

    public List<String> getExtraComponents() {
        // A null list is replaced by a new empty one that is kept. Callers always receive a list
        // they can add to, and later calls see that same list.
        this.extraComponents = this.extraComponents == null ? new ArrayList<String>() : this.extraComponents;
        return extraComponents;
    }

    public String getCellIdentifier() {
        return cellIdentifier;
    }

    public void setCellIdentifier(String cellIdentifier) {
        this.cellIdentifier = cellIdentifier;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setClusterwide(boolean clusterwide) {
        this.clusterwide = clusterwide;
    }

    public boolean isClusterwide() {
        return clusterwide;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * synchronized only serializes calls on this object. If commit throws a lock conflict, it is
     * printed and the transaction is aborted, so this write is discarded and not retried. A
     * DatabaseException from beginTransaction or put reaches the outer catch and is printed with
     * its stack trace.
     */
    public synchronized void store() {
        Transaction txn = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            EventMapDA emda = new EventMapDA();
            emda.pIdx.put(this);
            try {
                txn.commit();
            } catch (LockConflictException lockEx) {
            	Output.print("################# "+ lockEx.getMessage() + " : caught Lock conflict");
                try {
                    if (txn != null) {
                        txn.abort();
                        txn = null;
                    }
                } catch (DatabaseException de) {
                	Output.print("txn abort failed: "+de.toString());
                }
            }
        } catch (DatabaseException e) {
        	Output.print("Initial Transaction Try failed: " +e.toString());
        	e.printStackTrace();
        }
    }
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        // Requires an exact class match, so a subclass instance is never equal. Otherwise, all
        // four key fields must match.
        if (obj == null || obj.getClass() != this.getClass()) {
            equal = false;
        } else {
            EventMapEntity emp = (EventMapEntity) obj;
            if (this.getTimestamp().equals(emp.getTimestamp())) {
            if (this.getStr().equals(emp.getStr())) {
            if (this.getSearchString().equals(emp.getSearchString())) {
            if (this.getFileName().equals(emp.getFileName()))
                equal = true;
            }
            }
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Only the timestamp goes through the factor of 31, and the other three hashes are added.
        // Equal objects still get equal hashes, and null fields count as 0.
        int result = 1;
        result = 31 * result + (this.getTimestamp() == null ? 0 : this.getTimestamp().hashCode());
        result = result + (this.getStr() == null ? 0 : this.getStr().hashCode());
        result = result + (this.getSearchString() == null ? 0 : this.getSearchString().hashCode());
        result = result + (this.getFileName() == null ? 0 : this.getFileName().hashCode());
        return result;
    }

};
