/*
 * Runs four tests in name order against one daemon, because each depends on the one before: test1
 * registers the trace directory, test2 inventories its two files, test3 collects them into a zip,
 * and test4 removes the directory. Class setup writes an alert log with ctime-stamped entries
 * three, two and one hours before NOW and a trace file stamped 90 minutes before NOW in ISO form,
 * so the inventory's first and last times can be predicted. Commands go through tfa.client as
 * host-prefixed strings, and results are read from the client's text output, the repository and
 * the daemon's internal files.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * One daemon, a database trace directory with an alert log (ctime dates) and a trace file (ISO dates): the
 * directory commands, the inventory commands and a diag collection, as the daemon owner through CommandLine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectoryInventoryCollectionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TfaDaemon tfa;
	private static String host;
	private static File trace;
	/**
	 * NOW is taken once at class load, so every timestamp written in setup and expected in
	 * assertions comes from the same instant; HOUR is in milliseconds.
	 */
	private static final long NOW = System.currentTimeMillis(), HOUR = 3600000L;
	/**
	 * Two-digit year and no seconds, so the seconds in NOW are dropped before times are compared
	 * with printinventory output.
	 */
	private static final SimpleDateFormat INV = new SimpleDateFormat("MMM/dd/yy HH:mm");

	@BeforeClass
	public static void start() throws Exception {
		trace = new File(tmp.getRoot(), "logs/diag/rdbms/orcl/orcl1/trace");
		trace.mkdirs();
		// Locale.ENGLISH keeps day and month abbreviations independent of the JVM's default
		// locale.
		SimpleDateFormat ctime = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
		// Entries at NOW minus 3, 2 and 1 hours; test2 expects the first and the last of these as
		// the file's time range.
		write(new File(trace, "alert_orcl1.log"), ctime.format(new Date(NOW - 3 * HOUR)), "Starting ORACLE instance (normal)",
				ctime.format(new Date(NOW - 2 * HOUR)), "ORA-00600: internal error code, arguments: [1]",
				ctime.format(new Date(NOW - HOUR)), "Completed: ALTER DATABASE OPEN");
		// Microseconds and a numeric offset such as +00:00; a single timestamp makes the first and
		// last times equal in test2.
		String iso = new Date(NOW - 90 * 60000L).toInstant().atZone(ZoneId.systemDefault())
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx"));
		write(new File(trace, "orcl1_ora_42.trc"), "Trace file orcl1_ora_42.trc", "*** " + iso, "kssxdl: some trace");
		tfa = TfaDaemon.start(new File(tmp.getRoot(), "tfa"));
		host = tfa.getHost();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (tfa != null) {
			tfa.stop();
		}
	}

	@Test
	public void test1Directories() throws Exception {
		// The trailing :-node local restricts the add to this node; the output is also checked for
		// no Connection refused text.
		String out = tfa.client(host + ":adddirectory:" + trace + ":-node local");
		assertTrue(out + tfa.log(), out.contains("The following directories were added to TFA") && out.contains(trace.getPath()));
		assertFalse(out, out.contains("Connection refused"));
		// listed with the components read from directory_patterns.xml, locally and for -node all
		String line = trace + "!" + host + "![RDBMS]{RDBMS|instance=orcl1, RDBMS|database=orcl}!public!root!exclusions!false";
		assertTrue(tfa.client(host + ":printdirectories").contains(line));
		assertTrue(tfa.client(host + ":printdirectories::::all").contains(line));
		// Changing to private and noexclusions should alter only the fields after the component
		// list, which the next check matches.
		out = tfa.client(host + ":modifydirectorypermission:" + trace + ":private:noexclusions");
		assertTrue(out, tfa.client(host + ":printdirectories").contains("!private!root!noexclusions!false"));
	}

	@Test
	public void test2Inventory() throws Exception {
		tfa.client(host + ":runinventory:-manual");
		String alert = trace + "/alert_orcl1.log!", trc = trace + "/orcl1_ora_42.trc!";
		String inv = "", runstat = "";
		// The inventory runs in the background after runinventory returns, so this polls once a
		// second for up to 60 seconds until both files are listed and the run status shows
		// COMPLETE.
		for (int i = 0; i < 60 && !(inv.contains(alert) && inv.contains(trc) && runstat.contains("!COMPLETE")); i++) {
			Thread.sleep(1000);
			inv = tfa.client(host + ":printinventory");
			runstat = tfa.client(host + ":printinvrunstat");
		}
		assertTrue(runstat, runstat.startsWith(host + "!"));
		// typed by file_type_patterns.xml, first and last times read with date_patterns.xml
		assertTrue(inv, inv.contains("!Alert Log - DB!" + INV.format(new Date(NOW - 3 * HOUR)) + "!" + INV.format(new Date(NOW - HOUR)) + "!0!" + host));
		String trcTime = INV.format(new Date(NOW - 90 * 60000L));
		assertTrue(inv, inv.contains("!Trace File - DB!" + trcTime + "!" + trcTime + "!0!" + host));
		// searchInventory arguments are joined with _TFAARGSEP_; filelike=alert together with
		// database=orcl must match exactly the alert log and nothing else.
		assertEquals(List.of(trace + "/alert_orcl1.log"), paths(tfa.client(host + ":searchInventory:filelike=alert_TFAARGSEP_database=orcl")));
		assertEquals(List.of(trace + "/orcl1_ora_42.trc"), paths(tfa.client(host + ":searchInventory:file_type=Trace File - DB")));
	}

	@Test
	public void test3DiagCollection() throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
		// logid is the current second in yyyyMMddHHmmss form and the collection id appends host to
		// it, so two collections started in the same second would share an id.
		String logid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), id = logid + host;
		// The window starts at NOW minus 4 hours, before the earliest alert entry at minus 3
		// hours, and ends at the current time, so both files fall inside it.
		tfa.client(host + ":startdiagcollection: -from " + fmt.format(new Date(NOW - 4 * HOUR)) + " -to " + fmt.format(new Date())
				+ " -z dirinv.zip -node local -tag dirinvtag -logid " + logid + " -database all :" + id);
		String status = "";
		// Stops on FAILED as well as COMPLETE so a failed collection is reported at once rather
		// than after 60 seconds.
		for (int i = 0; i < 60 && !status.contains("!COMPLETE!") && !status.contains("!FAILED!"); i++) {
			Thread.sleep(1000);
			status = tfa.client(host + ":printcollectionstatus:" + id);
		}
		assertTrue(status + tfa.log(), status.contains("Collect traces!" + host + "!COMPLETE!"));
		// The -tag value names the repository subdirectory, and the zip is named host followed by
		// the -z name.
		File tag = new File(tmp.getRoot(), "tfa/repository/dirinvtag");
		try (ZipFile zip = new ZipFile(new File(tag, host + ".dirinv.zip"))) {
			assertTrue(zip.getEntry("rdbms/alert_orcl1.log") != null && zip.getEntry("rdbms/orcl1_ora_42.trc") != null);
		}
		assertTrue(TfaDaemon.read(new File(tag, host + ".dirinv.zip.txt")).contains("Collection ID : " + id));
		String out = tfa.client(host + ":printcollections:nodes=local~time=");
		assertTrue(out, out.contains(id + "!Manual Collection!root![" + host + "]!" + host + "!") && out.contains("!" + host + ".dirinv.zip![rdbms]!"));
	}

	@Test
	public void test4RemoveDirectory() throws Exception {
		tfa.client(host + ":removedirectory:" + trace);
		assertFalse(tfa.client(host + ":printdirectories").contains(trace.getPath()));
		// Removal is recorded as host%path in removed_directories.txt.
		assertTrue(TfaDaemon.read(new File(tfa.getTfaHome(), "internal/removed_directories.txt")).contains(host + "%" + trace));
	}

	/** The client's answer lines that are paths. */
	private static List<String> paths(String out) {
		// Keeps only lines starting with "/", so headers and status lines of the client output are
		// dropped; trailing spaces are trimmed.
		List<String> paths = new ArrayList<String>();
		for (String l : out.split("\n")) {
			if (l.startsWith("/")) {
				paths.add(l.trim());
			}
		}
		return paths;
	}

	private static void write(File f, String... lines) throws IOException {
		// Joins the lines with newlines and adds a final one, overwriting any existing file, in
		// UTF-8.
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

}
