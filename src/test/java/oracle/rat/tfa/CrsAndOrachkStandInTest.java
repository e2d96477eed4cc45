/*
 * Starts one daemon for the whole class with CRS_HOME set to stubs/crs, then exercises two request
 * paths against it. The CRS test sends isCRSRunning over the TLS port through SecurePortTest and
 * waits for the olsnodes node list to appear in the trace. The ORAchk test links stubs/orachk into
 * AHF_HOME and appends a data directory to install.properties, then starts a run, reads its pid
 * status, stops it and reads the request count. Both tests share the static daemon and host, so
 * the ORAchk setup stays in place for the rest of the class.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One daemon with CRS_HOME at the cluster software stand-in stubs/crs, and the ORAchk stand-in
 * stubs/orachk placed at AHF_HOME/orachk.
 */
public class CrsAndOrachkStandInTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolved against the basedir system property, or the working directory when it is unset, and
	 * made absolute so the CRS_HOME setting and the symlink target do not depend on the daemon's
	 * working directory.
	 */
	private static final File STUBS = new File(System.getProperty("basedir", "."), "stubs").getAbsoluteFile();
	private static TfaDaemon tfa;
	private static String host;

	@BeforeClass
	public static void startDaemon() throws Exception {
		tfa = TfaDaemon.start(new File(tmp.getRoot(), "tfa"), null, "CRS_HOME=" + new File(STUBS, "crs"));
		host = tfa.getHost();
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		if (tfa != null) {
			tfa.stop();
		}
	}

	@Test
	public void crsRunsAndTheNodeListComesFromOlsnodes() throws Exception {
		try (SSLSocket s = SecurePortTest.connect(tfa)) {
			SecurePortTest.send(s, host + ":isCRSRunning");
			assertEquals("SUCCESS", SecurePortTest.readLine(s.getInputStream()));
		}
		// The node list is written to the trace after the reply, so the test polls for up to 30
		// seconds; the text "[" followed by host requires the local node to be first in the list.
		assertTrue(tfa.waitForTrace("OLS Node List : [" + host, 30));
		assertTrue(tfa.isAlive());
	}

	@Test
	public void orachkRunShowsItsPidStopsAndIsCounted() throws Exception {
		File ahfHome = tfa.getTfaHome().getParentFile();
		// AHF_HOME is the parent of the TFA home; createSymbolicLink fails if orachk already
		// exists there, so this setup can run only once per daemon.
		Files.createSymbolicLink(new File(ahfHome, "orachk").toPath(), new File(STUBS, "orachk").toPath());
		Files.write(new File(ahfHome, "install.properties").toPath(), ("ORACHK_DATA_DIR=" + tmp.newFolder("orachk_data") + "\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		String run = tfa.client(host + ":orachkmsg:COMPLIANCE_RUN_ARG_-profile asm_NODE_local");
		Matcher m = Pattern.compile("Started Orachk Process with ID : (\\d+)").matcher(run);
		assertTrue(run, m.find());
		String getpid = host + ":orachkmsg:getpid_ARG_" + m.group(1) + "_NODE_local";
		assertTrue(tfa.client(getpid).contains("Live Status : RUNNING"));
		tfa.client(host + ":orachkmsg:stoppid_ARG_" + m.group(1) + "_NODE_local");
		String stopped = tfa.client(getpid);
		// 137 is the shell-convention exit code for a process ended by signal 9.
		assertTrue(stopped, stopped.contains("Live Status : COMPLETED") && stopped.contains("Exit Code : 137"));
		// The count of 1 holds only because this is the single ORAchk run on the class's daemon.
		assertTrue(tfa.client(host + ":orachkmsg:getstats_ARG_0_NODE_local").contains("Number of Orachk Request Processed : 1"));
	}
}
