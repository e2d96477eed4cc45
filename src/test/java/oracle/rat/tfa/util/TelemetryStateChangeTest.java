/*
 * Runs TelemetryStateChange's description call on records built as string maps and checks the two
 * JSON objects it fills: one for anomalies and one for state changes. describe sets the TFA home
 * to the source tree's tfa_home, calls the static method with two fresh builders, and returns both
 * built objects. The instance test depends on state that carries from one call to the next. Its
 * first OFFLINE record yields no change, and after startNewIteration the same key's ONLINE record
 * yields a STATE_CHANGE.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.junit.Test;

/** The template's tfactldbutlstatechange.xml, read by TelemetryStateChange as TelemetryHandler asks it for each record of a JSON. */
public class TelemetryStateChangeTest {

    /** One JSON's descriptions of a record: its ANOMALY_DESCRIPTION and STATE_CHANGE_DESCRIPTION. */
    static JsonObject[] describe(String component, HashMap<String, String> record, String key) throws Exception {
        // Set before every call, so each call runs with the source tree's tfa_home as the TFA
        // home.
        Properties.setTFAHome("src/main/tfa/tfa_home");
        JsonObjectBuilder anomaly = Json.createObjectBuilder(), stateChange = Json.createObjectBuilder();
        // Both builders are filled in place; an empty built object means the record produced no
        // anomaly, or no state change.
        TelemetryStateChange.getAnomalyAndStateChangeDescription(component, record, key, anomaly, stateChange);
        return new JsonObject[] {anomaly.build(), stateChange.build()};
    }

    @Test
    public void anOfflineInstanceIsAnAnomalyAndItsRestartAStateChange() throws Exception {
        HashMap<String, String> record = new HashMap<>(Map.of("db_unique_name", "orcl", "oracle_sid", "orcl1", "hostname", "h", "state", "OFFLINE"));
        JsonObject[] down = describe("db_instance", record, "DB_orcl_INSTANCE_orcl1");
        JsonObject status = down[0].getJsonObject("STATUS");
        assertEquals("Instance orcl1 of database orcl on h is OFFLINE", status.getString("ANOMALY"));
        assertEquals("DB_AVAILABILITY", status.getString("METRIC"));
        assertEquals(1, status.getInt("SEVERITY"));
        assertTrue("no previous JSON, no change: " + down[1], down[1].isEmpty());

        // A new iteration comes before the second record, so the "ONLINE again" text can come only
        // from comparing it with the OFFLINE record seen in the previous iteration.
        TelemetryStateChange.startNewIteration();
        // The state carries a host suffix, and the expected text still reads just ONLINE.
        record.put("state", "ONLINE on h");
        JsonObject[] up = describe("db_instance", record, "DB_orcl_INSTANCE_orcl1");
        assertTrue("an online instance is no anomaly: " + up[0], up[0].isEmpty());
        assertEquals("Instance orcl1 of database orcl on h is ONLINE again", up[1].getJsonObject("STATUS").getString("STATE_CHANGE"));
    }

    @Test
    public void aDiskAtItsThresholdIsAnAnomalyAndBelowItIsNot() throws Exception {
        // 90 is exactly the threshold, so this is the boundary case the message calls "at or over
        // 90%".
        HashMap<String, String> record = new HashMap<>(Map.of("mountpoint", "/", "hostname", "h", "used_percent", "90"));
        assertEquals("Mount point / on h is 90% used, at or over 90%",
            describe("server_disk", record, "DISK_fs_MOUNTPOINT_/")[0].getJsonObject("USED_PERCENT").getString("ANOMALY"));
        // One below the threshold: 89 must produce an empty anomaly object.
        record.put("used_percent", "89");
        assertTrue(describe("server_disk", record, "DISK_fs_MOUNTPOINT_/")[0].isEmpty());
    }
}
