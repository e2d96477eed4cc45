/*
 * Points the store at a new temporary directory and stores one RUNNING runinventory action and one
 * printhosts action with no status set. It then reopens the connections and reads the RUNNING
 * action back. After setActionsInterrupted, no RUNNING runinventory action remains, while
 * printhosts is still found as REQUESTED.
 */
package oracle.rat.tfa.entity;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

import org.junit.Test;

/** Actions stored through ActionDA survive closing and reopening the store. */
public class ActionStoreTest {

    @Test
    public void storedActionIsReadBackAfterReopenAndInterruptedThroughStatusIndex() throws Exception {
        File home = Files.createTempDirectory("bdb").toFile();
        // Must be set before openConnections, which opens the store in this directory.
        Properties.dbHome = home;
        DbManager.getInstance().openConnections();

        Action running = new Action("runinventory", "host1", "tfactl", "-all");
        running.setActionStatus("RUNNING");
        running.store();
        new Action("printhosts", "host1", "tfactl", "").store();

        // Closing and reopening makes the lookup read what was persisted rather than anything held
        // from the stores.
        DbManager.getInstance().closeConnections();
        DbManager.getInstance().openConnections();

        List<Action> read = Action.getAction("runinventory", "RUNNING", false);
        assertEquals(1, read.size());
        assertEquals("host1", read.get(0).getActionRequestHost());

        Action.setActionsInterrupted();
        assertEquals(0, Action.getAction("runinventory", "RUNNING", false).size());
        assertEquals(1, Action.getAction("printhosts", "REQUESTED", false).size());
        DbManager.getInstance().closeConnections();
    }
}
