/*
 * Starts a daemon in a fresh temporary layout, checks the port files it writes under internal,
 * sends three client requests, then stops it and checks that it is no longer alive and that
 * runstatus.txt reads stopped.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The daemon starts on a fresh layout, writes its port files, answers the client and stops. */
public class DaemonStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void daemonStartsAnswersTheClientAndStops() throws Exception {
		TfaDaemon tfa = TfaDaemon.start(new File(tmp.getRoot(), "tfa"));
		File internal = new File(tfa.getTfaHome(), "internal");
		try {
			// port.txt holds only the listening port, while portmapping.txt must end with ":"
			// followed by the same port.
			assertEquals(Integer.toString(tfa.getPort()), TfaDaemon.read(new File(internal, "port.txt")));
			String mapping = TfaDaemon.read(new File(internal, "portmapping.txt"));
			assertTrue(mapping, mapping.endsWith(":" + tfa.getPort()));
			assertTrue(TfaDaemon.read(new File(internal, "NonRootport.txt")).matches("\\d+"));
			String host = tfa.getHost();

			String out = tfa.client("checkTFAMain");
			// Appending the daemon log to the message shows what the daemon did when CheckOK is
			// missing.
			assertTrue(out + tfa.log(), out.contains("CheckOK"));
			out = tfa.client(host + ":printhosts");
			assertTrue(out, out.contains("Host Name : " + host));
			// the client's last line is the daemon's closing line
			assertTrue(out, out.contains("\nDONE\n"));
			out = tfa.client(host + ":printconfig:node=local~name=publicIp");
			assertTrue(out, out.contains("publicIp=false"));
		} finally {
			// Stopping in finally releases the daemon even when an assertion fails; the two checks
			// after the block need it stopped.
			tfa.stop();
		}
		assertFalse(tfa.isAlive());
		assertEquals("stopped", TfaDaemon.read(new File(internal, "runstatus.txt")));
	}

}
