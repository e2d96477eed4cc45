package oracle.rat.tfa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An ORA-00600 line in a database alert log of an added directory becomes an event. With no running
 * instance the real-time scanner tails nothing and refuses the on-demand scan while it waits; a daemon
 * started with rtscan=false takes runodscan, whose scan (with rtscan set back to true) indexes the event.
 * With an instance running, the real-time scanner follows its alert log, and an appended ORA-00600 line
 * (generate_trim) starts an automatic diag collection of that log.
 */
public class ScanEventsTest {


	/**
	 * Per test, so each test lays out its own trace directory and daemon.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The trace directory of instance orcl1 of database orcl, made anew. */
	private File traceDir() {
		File trace = new File(tmp.getRoot(), "diag/rdbms/orcl/orcl1/trace");
		// Fails if the directory already exists, so each test calls this once.
		assertTrue(trace.mkdirs());
		return trace;
	}

	@Test
	public void alertLogLineBecomesAnEventThroughTheOnDemandScan() throws Exception {
		File trace = traceDir();
		File alert = new File(trace, "alert_orcl1.log");
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		// Timestamps at now minus 3, 2 and 1 minutes in UTC. The ORA-00600 sits under the middle
		// one, next to the trace file name that indexSearch checks later.
		Files.write(alert.toPath(), (now.minusMinutes(3).format(TfaDaemon.ISO) + "\nStarting ORACLE instance (normal)\n" + now.minusMinutes(2).format(TfaDaemon.ISO)
				+ "\nErrors in file " + trace + "/orcl1_ora_4242.trc  (incident=1):\nORA-00600: internal error code, arguments: [kcbz_check], [1]\n"
				+ now.minusMinutes(1).format(TfaDaemon.ISO) + "\nInstance shutdown complete\n").getBytes(StandardCharsets.UTF_8));

		File dir = new File(tmp.getRoot(), "tfa");
		TfaDaemon tfa = TfaDaemon.start(dir);
		try {
			String host = tfa.getHost();
			String out = tfa.client(host + ":adddirectory:" + trace);
			assertTrue(out + tfa.log(), out.contains("Running Inventory"));
			out = "";
			// Up to 30 polls of 2 seconds.
			for (int i = 0; i < 30 && !out.contains(alert.getPath() + "!"); i++) {
				Thread.sleep(2000);
				out = tfa.client(host + ":printinventory");
			}
			assertTrue(out, out.contains(alert.getPath() + "!") && out.contains("Alert Log - DB"));
			// rtscan on: the real-time scanner waits for a running instance and the on-demand scan is refused
			out = tfa.client(host + ":runodscan");
			assertTrue(out, out.contains("Real Time scan is running"));

			// rtscan is set to false and then the daemon restarts, so it starts without a
			// real-time scanner, which would refuse runodscan.
			tfa.client(host + ":setconfig:rtscan=false");
			tfa.stop();
			tfa = TfaDaemon.start(dir);
			host = tfa.getHost();
			// DriverClassMT reads lines only while rtscan is true; no real-time scanner runs until a restart
			tfa.client(host + ":setconfig:rtscan=true");
			// Written before runodscan, naming the alert log.
			Files.write(new File(tfa.getTfaHome(), "resources/scanFileList.xml").toPath(),
					("<files><file>" + alert.getPath() + "</file></files>\n").getBytes(StandardCharsets.UTF_8));
			out = tfa.client(host + ":runodscan");
			assertTrue(out, !out.contains("Real Time scan is running") && !out.contains("disabled"));

			String query = host + ":queryEvent:_TFAARGSEP_-json_TFAARGSEP_[{\"event_name\":\"ORA-00600\",\"hostname\":\"local\"}]";
			out = "";
			// The answer ends with the count of matching events: 1 for ORA-00600 here and 0 for
			// ORA-07445 below.
			for (int i = 0; i < 30 && !out.contains("ORA-00600_SEP_" + host + "_SEP_1"); i++) {
				Thread.sleep(2000);
				out = tfa.client(query);
			}
			assertTrue(out + tfa.log(), out.contains("ORA-00600_SEP_" + host + "_SEP_1"));
			out = tfa.client(host + ":queryEvent:_TFAARGSEP_-json_TFAARGSEP_[{\"event_name\":\"ORA-07445\",\"hostname\":\"local\"}]");
			assertTrue(out, out.contains("ORA-07445_SEP_" + host + "_SEP_0"));
			out = tfa.client(host + ":indexSearch:_TFAARGSEP_-json_TFAARGSEP_{\"data_type\":\"event\",\"name\":\"ORA-00600\"}");
			assertTrue(out, out.contains("\"source_path\":\"" + alert.getPath() + "\"") && out.contains("\"instance\":\"orcl1\"")
					&& out.contains("orcl1_ora_4242.trc"));

			// startups, shutdowns and ADR incidents are kept apart from the index; the scanner stores none of them
			out = tfa.client(host + ":printevents:-since 1d");
			assertTrue(out, out.contains("Total Startups found in database:") && out.contains("Total Shutdowns found in database:")
					&& out.contains("Total ADR Incidents found in database:"));
			assertTrue(tfa.client(host + ":printstartups").contains("Total Startups found in database:"));
			assertTrue(tfa.client(host + ":printshutdowns").contains("Total Shutdowns found in database:"));
			assertTrue(tfa.client(host + ":printadrincidents").contains("Total ADR Incidents found in database:"));
		} finally {
			tfa.stop();
		}
	}

	@Test
	public void realTimeEventStartsAnAutomaticCollectionOfTheAlertLog() throws Exception {
		File trace = traceDir();
		File alert = new File(trace, "alert_orcl1.log");
		TfaDaemon.alertLine(alert, "Starting ORACLE instance (normal)");
		// the running instance: pgrep matches the process name, so a copy of sleep named as a pmon process
		File pmon = new File(tmp.getRoot(), "ora_pmon_orcl1");
		Files.copy(new File("/bin/sleep").toPath(), pmon.toPath());
		assertTrue(pmon.setExecutable(true));
		// Sleeps 600 seconds, long enough to outlive the test. It is destroyed in the finally
		// block.
		Process instance = new ProcessBuilder(pmon.getPath(), "600").start();
		File dir = new File(tmp.getRoot(), "tfa");
		TfaDaemon tfa = TfaDaemon.start(dir);
		try {
			String host = tfa.getHost();
			// a directory added during the scanner's first pass would be tailed twice
			tfa.waitForTrace("RT scanner finish", 60);
			tfa.client(host + ":setconfig:minTimeForAutoDiagCollection=5");
			tfa.client(host + ":adddirectory:" + trace);
			// The ORA-00600 line is appended only once the log is tailed, so the real-time scanner
			// reads it as a new line.
			tfa.waitForTrace("Real Time Tail Mode for :" + alert, 60);
			TfaDaemon.alertLine(alert, "ORA-00600: internal error code, arguments: [kcbz_check], [1]");
			List<String> entries = Collections.emptyList();
			// the zip's own .txt goes in last
			for (int i = 0; i < 90 && entries.stream().noneMatch(n -> n.endsWith(".zip.txt")); i++) {
				Thread.sleep(2000);
				File[] colls = new File(dir, "repository").listFiles((d, n) -> n.startsWith("collection_") && n.endsWith("_node_" + host));
				for (File coll : colls) {
					for (File zip : coll.listFiles((d, n) -> n.endsWith(".zip"))) {
						try (ZipFile zf = new ZipFile(zip)) {
							entries = Collections.list(zf.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList());
						} catch (IOException e) {
							// not written yet
						}
					}
				}
			}
			assertTrue(entries + tfa.log(), entries.contains("rdbms/alert_orcl1.log"));
			String out = tfa.client(host + ":floodcontrol:print");
			// The event is counted once for the database orcl.
			assertTrue(out, out.contains("Event : orcl:ORA-00600, Component : orcl, Count : 1"));
		} finally {
			tfa.stop();
			instance.destroy();
		}
	}
}
