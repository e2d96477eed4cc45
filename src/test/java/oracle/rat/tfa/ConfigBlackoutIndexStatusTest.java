/*
 * Starts one TfaDaemon under a class-wide temporary folder and drives it with "host:command"
 * request lines through its client, asserting on the text of each reply. Every test shares that
 * daemon, so settings, repository changes and index contents made by one test stay in place for
 * the tests that run after it. Effects that happen asynchronously (repository changes, indexing,
 * inventory, scheduled handlers) are polled rather than checked once. The ISA test reads nproc and
 * /proc/meminfo, so that test needs a Linux host.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Configuration, blackout, index and status commands through CommandLine, as the daemon owner on the secure port. */
public class ConfigBlackoutIndexStatusTest {

	/**
	 * JUnit creates the folder before start() and deletes it after stop(), so the daemon home
	 * stays valid for the whole class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TfaDaemon tfa;
	private static String host;

	@BeforeClass
	public static void start() throws Exception {
		tfa = TfaDaemon.start(new File(tmp.getRoot(), "tfa"));
		host = tfa.getHost();
	}

	@AfterClass
	public static void stop() throws Exception {
		// This guard is needed because TfaDaemon.start may have thrown, which leaves tfa null.
		if (tfa != null) {
			tfa.stop();
		}
	}


	/**
	 * Each request is addressed to the local host, because the daemon expects a "host:command"
	 * line.
	 */
	private static String run(String command) throws Exception {
		return tfa.client(host + ":" + command);
	}

	/** Runs command once a second until its output contains expected, at most tries times; returns the last output. */
	private static String runUntil(String command, String expected, int tries) throws Exception {
		// The loop sleeps before each call, so with tries=30 it gives up after about 30 s. If
		// expected is empty, "".contains("") is already true and "" is returned without running
		// the command.
		String out = "";
		for (int i = 0; i < tries && !out.contains(expected); i++) {
			Thread.sleep(1000);
			out = run(command);
		}
		return out;
	}

	@Test
	public void setconfigPersistsAndTakesEffect() throws Exception {
		// The test checks both sides of the setting: the line persisted in
		// internal/config.properties and the effect on runodscan.
		String out = run("setconfig:odscan=false");
		assertFalse(out, out.contains("Unknown"));
		assertTrue(TfaDaemon.read(new File(tfa.getTfaHome(), "internal/config.properties")).contains("odscan=false"));
		out = run("printconfig:node=local~name=odscan");
		assertTrue(out, out.contains("odscan=false"));
		out = run("runodscan");
		assertTrue(out, out.contains("On Demand Scan is disabled"));
		out = run("printinternalconfig");
		assertTrue(out, out.contains("Number of Threads to inventory files in parallel : "));
		// a setting the daemon keeps in a field read from config.properties at start
		run("setconfig:collectAllDirsByFile=false");
		out = run("printinternalconfig");
		assertTrue(out, out.contains("Collect All Directories by XML file : OFF"));
	}

	@Test
	public void changeRepositorySizeAndDirectory() throws Exception {
		// The argument "CURRENT 2000" keeps the directory and sets the size. A printrepository row
		// is '!'-separated and begins with directory, size, and so on, and ends with status and
		// host.
		run("changerepositorysize:CURRENT 2000");
		String out = runUntil("printrepository", "!2000!", 30);
		assertTrue(out, out.contains("!2000!0!0!OPEN!" + host));
		// The temporary root already holds the daemon home, so it is refused as non-empty. A fresh
		// folder is then accepted.
		out = run("changerepositorydir:" + tmp.getRoot() + " 3000");
		assertTrue(out, out.contains("is not empty"));
		File repo = tmp.newFolder("newrepo");
		run("changerepositorydir:" + repo + " 3000");
		out = runUntil("printrepository", repo + "!", 30);
		assertTrue(out, out.startsWith(repo + "!3000!0!0!OPEN!" + host));
	}

	@Test
	public void blackoutAddPrintRemove() throws Exception {
		String out = run("blackout:add -targettype host -target all -event all -timeout 1h -reason cfgtest");
		assertTrue(out, out.contains("is blacked out until") && out.contains("for host: " + host));
		out = run("blackout:print");
		assertTrue(out, out.contains("HOST!ALL!ALL!") && out.contains("!cfgtest!" + host));
		out = run("isCrsBlackout");
		// A host-wide blackout is expected to leave isCrsBlackout false.
		assertTrue(out, out.contains("isCrsBlackout=false"));
		out = run("blackout:remove -targettype host -target all -event all");
		assertTrue(out, out.contains("Removed Blackouts for ALL events for targettype : HOST"));
		out = run("blackout:print");
		assertFalse(out, out.contains("HOST!ALL!ALL!"));
	}

	@Test
	public void indexElementFileSearchPurgeAndFileMetadata() throws Exception {
		// Arguments are joined by _TFAARGSEP_, and the doubled separator passes an empty argument
		// between -local and -json.
		run("indexElement:-local_TFAARGSEP__TFAARGSEP_-json_TFAARGSEP_{\"data_type\":\"event\",\"hostname\":\"h1\","
				+ "\"timestamp\":20240102030405000,\"event_id\":\"ORA600\",\"name\":\"ORA-00600\",\"content\":\"ORA-00600 internal error\"}");
		File events = tmp.newFile("events.json");
		Files.write(events.toPath(), ("[{\"data_type\":\"event\",\"hostname\":\"h1\",\"timestamp\":20240103030405000,"
				+ "\"event_id\":\"ORA7445\",\"name\":\"ORA-07445\",\"content\":\"ORA-07445 exception encountered\"}]").getBytes(StandardCharsets.UTF_8));
		run("indexFile:-local_TFAARGSEP__TFAARGSEP_-jsonfile_TFAARGSEP_" + events.getPath());
		// the indexer thread commits what it was handed within a second or so
		String out = runUntil("indexSearch:-local_TFAARGSEP_-json_TFAARGSEP_{\"data_type\":\"event\",\"content\":\"exception\"}", "ORA7445", 10);
		assertTrue(out, out.contains(host + "_TFAOPSEP_{\"Result\":[{") && out.contains("\"event_id\":\"ORA7445\"") && !out.contains("ORA600"));
		// After purging by event_id, an unfiltered event search must still hold ORA7445 but no
		// ORA600.
		run("indexPurge:-json_TFAARGSEP_{\"data_type\":\"event\",\"event_id\":\"ORA600\"}");
		out = run("indexSearch:-local_TFAARGSEP_-json_TFAARGSEP_{\"data_type\":\"event\"}");
		assertTrue(out, out.contains("ORA7445") && !out.contains("ORA600"));

		// printFileMetadata reads the inventory: add a database trace directory and inventory it
		File trace = new File(tmp.getRoot(), "diag/rdbms/orcl/orcl1/trace");
		assertTrue(trace.mkdirs());
		File alert = new File(trace, "alert_orcl1.log");
		Files.write(alert.toPath(), "2024-01-02T03:04:05.000000+00:00\nORA-00600: internal error code\n".getBytes(StandardCharsets.UTF_8));
		run("adddirectory:" + trace.getPath());
		run("runinventory");
		out = runUntil("printFileMetadata:-local_TFAARGSEP_-files_TFAARGSEP_" + alert.getPath(), "alert_orcl1.log", 60);
		assertTrue(out, out.contains(host + "_TFAOPSEP_{\"Result\":[{\"file_name\":\"alert_orcl1.log\"") && out.contains("\"component\":\"RDBMS\""));
	}

	@Test
	public void statusAndHosts() throws Exception {
		String out = run("checkTFAStatus");
		assertTrue(out, out.contains("CheckOK!" + host + "!") && out.contains("!" + tfa.getPort() + "!21.4.0.0.0!214000!"));
		out = run("printhosts");
		assertTrue(out, out.contains("Host Name : " + host));
		out = run("printbuildversion");
		assertTrue(out, out.startsWith("214000\n"));
		out = run("printprotocols");
		assertTrue(out, out.contains("Available : [") && out.contains("Restricted : ["));
		out = run("printtfahome");
		assertTrue(out, out.startsWith(tfa.getTfaHome().getPath() + "\n"));
		out = run("printrepository");
		assertTrue(out, out.contains("!OPEN!" + host));
		out = run("printactions");
		assertTrue(out, out.contains("!" + host + "!") && !out.contains("Unknown"));
	}

	@Test
	public void isaScheduleRunsHostHandlers() throws Exception {
		// the template's catalogs run the host handlers each minute, the first time about 90 s after the start
		String out = "";
		// Polling every 5 s up to 36 times allows about 180 s, which covers the first run at
		// roughly 90 s with a margin.
		for (int i = 0; i < 36 && !out.contains("\"count\""); i++) {
			Thread.sleep(5000);
			out = run("dumpcache:server_cpu");
		}
		String nproc = new String(new ProcessBuilder("nproc").start().getInputStream().readAllBytes()).trim();
		assertTrue(out, out.contains("\"count\":\"" + nproc + "\"") && out.matches("(?s).*\"load_average\":\"[0-9.]+, [0-9.]+, [0-9.]+\".*"));
		// The first line of /proc/meminfo is MemTotal. Stripping every non-digit leaves its kB
		// figure to compare.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
		out = run("dumpcache:server_memory");
		assertTrue(out, out.contains("\"total_memory\":\"" + memTotal + " kB\""));
		out = run("indexSearch:-local_TFAARGSEP_-json_TFAARGSEP_{\"data_type\":\"server_disk\"}");
		assertTrue(out, out.contains("\"mountpoint\":\"/\""));
		out = run("printactions");
		// The (?s) flag lets .* span lines, while [^\n]* keeps the thread name and COMPLETE on the
		// same printactions row.
		assertTrue(out, out.matches("(?s).*Read tfactldbutlschedule.xml file!" + host + "!TFADbUtlThread![^\n]*!COMPLETE!.*"));
	}
}
