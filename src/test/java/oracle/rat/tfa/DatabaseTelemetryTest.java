package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipFile;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ISA database handlers and telemetry on one daemon with ENV_TYPE=DBCS: a stand-in instance orcl1 of database orcl
 * (a copy of cat named ora_pmon_orcl1, in <OH>/dbs, with the sqlplus stand-in in <OH>/bin) is found from its
 * tfa_directories.txt line; each minute's telemetry JSON holds it, an appended ORA-00600 line becomes an incident typed
 * by tfactldbutlinctypes.xml with an ERRORS mini collection of the alert log, and a blackout on the database marks the
 * next incident.
 */
public class DatabaseTelemetryTest {


	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void telemetryJsonHoldsTheDatabaseItsIncidentsAndBlackout() throws Exception {
		File oh = new File(tmp.getRoot(), "oh");
		assertTrue(new File(oh, "dbs").mkdirs() && new File(oh, "bin").mkdirs());
		File sqlplus = new File(oh, "bin/sqlplus");
		Files.copy(new File(System.getProperty("basedir", "."), "stubs/db/bin/sqlplus").toPath(), sqlplus.toPath());
		assertTrue(sqlplus.setExecutable(true));
		File trace = new File(tmp.getRoot(), "diag/rdbms/orcl/orcl1/trace");
		assertTrue(trace.mkdirs());
		File alert = new File(trace, "alert_orcl1.log");
		TfaDaemon.alertLine(alert, "Starting ORACLE instance (normal)");
		// pgrep -a pmon must read "<pid> ora_pmon_orcl1"; its working directory <OH>/dbs gives the ORACLE_HOME
		File pmon = new File(tmp.getRoot(), "ora_pmon_orcl1");
		// A copy of cat blocks reading the stdin pipe Java keeps open, so the fake instance stays
		// alive until destroyed.
		Files.copy(new File("/bin/cat").toPath(), pmon.toPath());
		assertTrue(pmon.setExecutable(true));
		// "$0" is the pmon path given after the script; exec -a makes the process name read
		// ora_pmon_orcl1.
		Process instance = new ProcessBuilder("bash", "-c", "exec -a ora_pmon_orcl1 \"$0\"", pmon.getPath())
				.directory(new File(oh, "dbs")).start();
		File dir = new File(tmp.getRoot(), "tfa");
		TfaDaemon tfa = null;
		try {
			tfa = TfaDaemon.start(dir, null, "ENV_TYPE=DBCS");
			String host = tfa.getHost();
			// The line format is host%RDBMS|database|instance%DIAGDEST=trace directory.
			Files.write(new File(tfa.getTfaHome(), "tfa_directories.txt").toPath(),
					(host + "%RDBMS|orcl|orcl1%DIAGDEST=" + trace + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			tfa.client(host + ":setconfig:telemetry=true");
			tfa.client(host + ":setconfig:minicollection=true");
			// Wait for the first scan before the trace directory is added.
			tfa.waitForTrace("RT scanner finish", 60);
			tfa.client(host + ":adddirectory:" + trace);
			File telemetry = new File(dir, "repository/suptools/ddu/user_root");

			// A since of 0 takes the first complete file; allow up to 6 minutes for it.
			File first = nextJson(telemetry, 0, 360);
			assertNotNull(tfa.log(), first);
			JsonObject json = read(first);
			JsonObject db = json.getJsonArray("DATABASE").getJsonObject(0);
			assertEquals("orcl", db.getString("DB_UNIQUE_NAME"));
			JsonObject inst = db.getJsonArray("INSTANCE").getJsonObject(0);
			assertEquals("orcl1", inst.getString("NAME"));
			assertEquals("ONLINE", inst.getString("STATUS"));
			assertTrue(json.toString(), json.getJsonObject("OS_UTILIZATION").containsKey("MEM_TOTAL_KB")
					&& json.getJsonArray("Disk_Status").size() > 0
					&& json.getJsonObject("TFA").getJsonArray("HEALTH").getJsonObject(0).containsKey("HANDLER_STATUS"));
			String out = tfa.client(host + ":dumpcache:db_instance");
			assertTrue(out, out.contains("\"state\":\"ONLINE on " + host + "\""));

			JsonObject incident = incidentAfterAppend(alert, telemetry, "[1]");
			assertEquals("ERRORS.RDBMS.ORA-00600", incident.getString("INCIDENT_TYPE"));
			assertEquals(1, incident.getInt("SEVERITY"));
			assertFalse(incident.getBoolean("BLACKOUT"));
			boolean collected = false;
			// 30 tries of 2 s give the mini collection up to 60 s; a zip still being written fails
			// to open and is tried again.
			for (int i = 0; i < 30 && !collected; i++) {
				Thread.sleep(2000);
				for (File zip : telemetry.listFiles((d, n) -> n.endsWith(".zip"))) {
					try (ZipFile zf = new ZipFile(zip)) {
						collected |= zf.getEntry("ERRORS/alert_orcl1.log") != null;
					} catch (IOException e) {
						// not written yet
					}
				}
			}
			assertTrue(collected);

			out = tfa.client(host + ":blackout:add -targettype database -target orcl -event all -timeout 1h -reason patching");
			assertTrue(out, out.contains("blacked out"));
			// The mark [2] tells this incident apart from the first one, which stays in later
			// files.
			incident = incidentAfterAppend(alert, telemetry, "[2]");
			assertTrue(incident.getBoolean("BLACKOUT"));
			assertTrue(incident.toString(), incident.getString("BLACKOUT_COMMENT").contains("patching"));
		} finally {
			if (tfa != null) {
				tfa.stop();
			}
			// The fake instance is stopped whether or not the daemon started.
			instance.destroy();
		}
	}

	/** Appends an ORA-00600 line ending in mark to the alert log; returns its incident in orcl's entry of a later telemetry JSON. */
	private static JsonObject incidentAfterAppend(File alert, File telemetry, String mark) throws Exception {
		long since = System.currentTimeMillis();
		TfaDaemon.alertLine(alert, "ORA-00600: internal error code, arguments: [kcbz_check], " + mark);
		// the event goes into the first JSON generated after it is indexed
		for (File f = nextJson(telemetry, since, 150); f != null; f = nextJson(telemetry, since, 150)) {
			for (JsonValue v : read(f).getJsonArray("DATABASE").getJsonObject(0).getJsonArray("INCIDENTS")) {
				if (((JsonObject) v).getString("INCIDENT").endsWith(mark)) {
					return (JsonObject) v;
				}
			}
			since = f.lastModified();
		}
		throw new AssertionError("no incident " + mark);
	}

	/** The first telemetry JSON (its time is that of its generation) that is complete and newer than since (ms), waiting at most the given seconds; null if none. */
	private static File nextJson(File telemetry, long since, int seconds) throws Exception {
		for (int i = 0; i < seconds; i++) {
			for (File f : telemetry.listFiles((d, n) -> n.startsWith("telemetry_") && n.endsWith(".json"))) {
				try {
					// A partly written file fails to parse and is tried again the next second.
					if (f.lastModified() > since && read(f) != null) {
						return f;
					}
				} catch (RuntimeException e) {
					// being written
				}
			}
			Thread.sleep(1000);
		}
		return null;
	}

	private static JsonObject read(File f) throws IOException {
		try (Reader r = new FileReader(f)) {
			return Json.createReader(r).readObject();
		}
	}
}
