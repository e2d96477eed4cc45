/*
 * Tracks one inventory run per host in the entity store: its status, its start and end times, and
 * the argument string of the last run. isInvRunAvailable reads the stored record under a lock on
 * the interned host name. If that record is not RUNNING, it claims the run by writing RUNNING and
 * the new arguments through store(). The status setters change times in memory only, so a caller
 * must call store() to persist them. getInventoryStatus and print read the record stored for this
 * node's host name.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.LockTimeoutException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;

@Entity(version = 1)

/**
 * InventoryRun is the entity used by DA to perform crud operations to DB.
 * The primary key is the hostname.
 */
public class InventoryRun {
    @PrimaryKey
    private String hostname;
    private Date   lastrunStart;
    private Date   lastrunEnd;
    /**
     * Compared ignoring case by isRunning. The setters write RUNNING, COMPLETE or FAILED- followed
     * by a reason, and the constructors start at NOTRUNNING.
     */
    private String status;
    // This member variable is used to store the argument String for the last
    // inventory run on this node
    private String arguments;

    public InventoryRun() {
    }

    /**
     * A new record starts as NOTRUNNING with the start time set to now and no end time, so
     * toString reports the start.
     */
    public InventoryRun(String hostname) {
        this.hostname = hostname;
        status = "NOTRUNNING";
        lastrunStart = new Date();
        arguments = "";
    }

    public InventoryRun(String hostname, String argsString) {
        this.hostname = hostname;
        status = "NOTRUNNING";
        lastrunStart = new Date();
        arguments = argsString;
    }

    public String getHostname() {
        return hostname;
    }

    public void setLastRun() {
        lastrunStart = new Date();
    }

    public Date getLastRun() {
        return lastrunStart;
    }

    public String getArguments() {
        return this.arguments;
    }

    public void setArguments(String argsString) {
        this.arguments = argsString;
    }

    /**
     * Parses the stored argument XML into component entities; null or empty arguments give an
     * empty list.
     */
    public List<ComponentEntity> getInvComponents() {
        List<ComponentEntity> comps = new ArrayList<ComponentEntity>();

        if (arguments != null && arguments.length() > 0) {
            comps = StringUtil.parseXmlString(arguments);
        }
        return comps;
    }

    public boolean isRunning() {
        boolean running = false;
        if (status.equalsIgnoreCase("RUNNING")) {
            running = true;
        }
        return running;
    }

    /**
     * Decides whether a new run may start on this host and, if so, claims it. Interning makes
     * every caller with an equal host string lock the same object, so two claims in this JVM are
     * serialized. The status is checked on the stored copy, but the fields of this instance are
     * written and stored. A missing stored record or any failure returns false.
     */
    public boolean isInvRunAvailable(String componentXML) {
        boolean returnStatus = false;
        InventoryRunDA InvRunda;

        try {
            synchronized (hostname.intern()) {
                InvRunda = new InventoryRunDA();
                InventoryRun ir = (InventoryRun) InvRunda.pIdx.get(this.hostname);

                if (!ir.isRunning()) {
                    returnStatus = true;
                    // Sets the status directly rather than through setStatus, so lastrunStart and
                    // lastrunEnd keep their current values.
                    this.arguments = componentXML;
                    this.status = "RUNNING";
                    this.store();
                }
            }
        } catch (LockTimeoutException ex) {
            TFACLogger.inventorylogger.error("LockTimeoutException in isInvRunAvailable : " + ex.getMessage(), ex);
            return false;
        } catch (Exception ex) {
            TFACLogger.inventorylogger.error("Exception in isInvRunAvailable : " + ex.getMessage(), ex);
            return false;
        }

        TFACLogger.inventorylogger.debug("isInvRunAvailable : " + returnStatus);
        return returnStatus;
    }

    @Override
    public String toString() {
        String invRun = "Status : " + status;
        if (lastrunEnd == null) {
            invRun += ", Last run started on : " + lastrunStart;
        } else {
            invRun += ", Last run ended on : " + lastrunEnd;
        }
        return invRun;
    }

    /**
     * Puts this record under txn and commits. On a lock conflict or another database error it
     * aborts and logs, and it never throws.
     */
    public void store() {
        Transaction txn = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            InventoryRunDA InvRunda = new InventoryRunDA();
            try {
                // Store the object
                synchronized (hostname) {
                    InvRunda.pIdx.put(txn, this);
                    txn.commit();
                    TFACLogger.inventorylogger.info("Persisting InventoryRun " + this.toString());
                }
            } catch (LockConflictException lce) {
                TFACLogger.logger.error("LockConflictException in store() : " + lce.getMessage(), lce);
                try {
                    // Did not succeed, abort
                    if (txn != null)
                        txn.abort();
                } catch (DatabaseException dbe) {
                    // Abort logging
                    TFACLogger.logger.error("DatabaseException in catch block : " + lce.getMessage(), lce);
                }
            }
        } catch (DatabaseException dbe) {
            TFACLogger.logger.error("DatabaseException in store() : " + dbe.getMessage(), dbe);
            try {
                // Did not succeed, abort
                if (txn != null)
                    txn.abort();
            } catch (DatabaseException ade) {
                TFACLogger.logger.error("DatabaseException in abort : " + ade.getMessage(), ade);
            }
        }
    }

    public void setLastrunEnd() {
        lastrunEnd = new Date();
    }

    public Date getLastrunEnd() {
        return lastrunEnd;
    }

    /**
     * Only the exact string RUNNING restarts the clock by setting the start to now and clearing
     * the end; any other status leaves both times unchanged.
     */
    public void setStatus(String status) {
        TFACLogger.inventorylogger.debug("Setting Inv Status : " + status);
        this.status = status;

        if (status != null) {
            if (status.equals("RUNNING")) {
                this.setLastRun();
                lastrunEnd = null;
            }
        }
    }

    public void setStatusFailed(String statusString) {
        TFACLogger.inventorylogger.debug("Setting InvRun Status to FAILED-" + statusString);
        // A reason of "timeout" is stored as FAILED-timeout, which isRunning treats as not
        // running.
        status = "FAILED-" + statusString;
        setLastrunEnd();
    }

    public void setStatusComplete() {
        TFACLogger.inventorylogger.debug("Setting InvRun Status to COMPLETE");
        status = "COMPLETE";
        setLastrunEnd();
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the status stored for this node's host, or null when no record exists or the read
     * fails.
     */
    public static String getInventoryStatus() {
        InventoryRunDA invRunDa;
        InventoryRun ir;
        String invStatus = null;

        try {
            invRunDa = new InventoryRunDA();
            ir = (InventoryRun) (invRunDa.pIdx.get(Properties.getHostName()));

            if (ir != null) {
                invStatus = ir.getStatus();
            }
        } catch (DatabaseException ex) {
            TFACLogger.inventorylogger.error("DatabaseException in getInventoryStatus : " + ex.getMessage(), ex);
        }

        return invStatus;
    }

    /**
     * Writes one line, host!start!end!status, for this node. Missing times give empty fields, and
     * nothing is written when no record exists.
     */
    public static void print(PrintWriter contextWriter) throws DatabaseException {
        InventoryRunDA invRunDa;
        InventoryRun ir;
        try {
            invRunDa = new InventoryRunDA();
            ir = (InventoryRun) (invRunDa.pIdx.get(Properties.getHostName()));

            if (ir != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss");
                String lastStart = "", lastEnd = "";
                if (ir.getLastRun() != null)
                    lastStart = dateFormat.format(ir.getLastRun());
                if (ir.getLastrunEnd() != null)
                    lastEnd = dateFormat.format(ir.getLastrunEnd());
                contextWriter.println(ir.getHostname() + '!' + lastStart + '!' + lastEnd + '!' + ir.getStatus());
            }
        } catch (DatabaseException ex) {
            TFACLogger.inventorylogger.error("DatabaseException in print : " + ex.getMessage(), ex);
        }
    }

}
