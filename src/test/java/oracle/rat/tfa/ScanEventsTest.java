package oracle.rat.tfa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An ORA-00600 line in a database alert log of an added directory becomes an event. With no running
 * instance the real-time scanner tails nothing and refuses the on-demand scan while it waits; a daemon
 * started with rtscan=false takes runodscan, whose scan (with rtscan set back to true) indexes the event.
 */
public class ScanEventsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void alertLogLineBecomesAnEventThroughTheOnDemandScan() throws Exception {
		File trace = new File(tmp.getRoot(), "diag/rdbms/orcl/orcl1/trace");
		assertTrue(trace.mkdirs());
		File alert = new File(trace, "alert_orcl1.log");
		DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		Files.write(alert.toPath(), (now.minusMinutes(3).format(iso) + "\nStarting ORACLE instance (normal)\n" + now.minusMinutes(2).format(iso)
				+ "\nErrors in file " + trace + "/orcl1_ora_4242.trc  (incident=1):\nORA-00600: internal error code, arguments: [kcbz_check], [1]\n"
				+ now.minusMinutes(1).format(iso) + "\nInstance shutdown complete\n").getBytes(StandardCharsets.UTF_8));

		File dir = new File(tmp.getRoot(), "tfa");
		TfaDaemon tfa = TfaDaemon.start(dir);
		try {
			String host = tfa.getHost();
			String out = tfa.client(host + ":adddirectory:" + trace);
			assertTrue(out + tfa.log(), out.contains("Running Inventory"));
			out = "";
			for (int i = 0; i < 30 && !out.contains(alert.getPath() + "!"); i++) {
				Thread.sleep(2000);
				out = tfa.client(host + ":printinventory");
			}
			assertTrue(out, out.contains(alert.getPath() + "!") && out.contains("Alert Log - DB"));
			// rtscan on: the real-time scanner waits for a running instance and the on-demand scan is refused
			out = tfa.client(host + ":runodscan");
			assertTrue(out, out.contains("Real Time scan is running"));

			tfa.client(host + ":setconfig:rtscan=false");
			tfa.stop();
			tfa = TfaDaemon.start(dir);
			host = tfa.getHost();
			// DriverClassMT reads lines only while rtscan is true; no real-time scanner runs until a restart
			tfa.client(host + ":setconfig:rtscan=true");
			Files.write(new File(tfa.getTfaHome(), "resources/scanFileList.xml").toPath(),
					("<files><file>" + alert.getPath() + "</file></files>\n").getBytes(StandardCharsets.UTF_8));
			out = tfa.client(host + ":runodscan");
			assertTrue(out, !out.contains("Real Time scan is running") && !out.contains("disabled"));

			String query = host + ":queryEvent:_TFAARGSEP_-json_TFAARGSEP_[{\"event_name\":\"ORA-00600\",\"hostname\":\"local\"}]";
			out = "";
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
}
