/*
 * Appends two name-to-address lines to /etc/hosts, lays out and starts two daemons under those
 * host names, and syncs each into the other's host list. It then registers an alert-log directory
 * on the second node and runs a cluster-wide collection from the first, polling the status through
 * the client until it completes or fails. The finally block stops whichever daemons started and
 * removes exactly the appended hosts text, even on failure. The second test runs
 * RemoteUtil.readRemoteFile on an in-memory stream.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.rat.tfa.util.RemoteUtil;

/**
 * Two daemons on this machine as two nodes, each under its own host name (unshare --uts) and loopback
 * address (/etc/hosts), on the same port with publicIp on and one set of keys: a collection started on
 * the first with -node all -copy ends with the second's zip in the first's repository, and a command for
 * the second node answers from there. Runs only as root with unshare.
 */
public class TwoNodeCollectionTest {

	/**
	 * Used both as host names for unshare and as each daemon's directory name under tmp.
	 */
	private static final String[] NODES = { "tfatestnode1", "tfatestnode2" };
	/**
	 * Appended to /etc/hosts and later removed by exact string replacement, so the text must not
	 * change between the two.
	 */
	private static final String HOSTS = "127.0.0.121 " + NODES[0] + "\n127.0.0.122 " + NODES[1] + "\n";
	/**
	 * Written into each node's usableports.txt; both daemons must end up listening on it.
	 */
	private static final int PORT = 5021;

	/**
	 * A per-test rule: each test gets a fresh folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void collectionWithNodeAllCopiesTheOtherNodesZip() throws Exception {
		// Assume skips the test rather than failing it when /etc/hosts cannot be written or
		// unshare is absent.
		Assume.assumeTrue("runs as root", "root".equals(System.getProperty("user.name")));
		Assume.assumeTrue("needs unshare", new File("/usr/bin/unshare").canExecute());
		Path hosts = Paths.get("/etc/hosts");
		// Appended before any daemon starts, so both names resolve to their loopback addresses
		// from the start.
		Files.write(hosts, HOSTS.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// A slot stays null until that node's start succeeds; the finally block stops only
		// non-null slots.
		TfaDaemon[] node = new TfaDaemon[2];
		ExecutorService both = Executors.newFixedThreadPool(2);
		try {
			// lay out both homes, then share node 1's keys, publicIp on, one port
			for (int i = 0; i < 2; i++) {
				// This start-and-stop only lays out the home. For i == 0 the copies have the same
				// source and target, and Files.copy completes them without copying.
				TfaDaemon.start(new File(tmp.getRoot(), NODES[i]), NODES[i]).stop();
				File home = new File(tmp.getRoot(), NODES[i] + "/tfa_home");
				for (String f : new String[] { "server.jks", "client.jks", "internal/ssl.properties" }) {
					Files.copy(new File(tmp.getRoot(), NODES[0] + "/tfa_home/" + f).toPath(), new File(home, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Files.write(new File(home, "internal/config.properties").toPath(), "publicIp=true\n".getBytes(), StandardOpenOption.APPEND);
				Files.write(new File(home, "internal/usableports.txt").toPath(), (PORT + "\n").getBytes());
			}
			// at once: each checks that the port is free on every address before either binds its own
			List<Future<TfaDaemon>> started = new ArrayList<Future<TfaDaemon>>();
			for (String n : NODES) {
				// Each lambda captures its own n, so each thread starts a different node.
				started.add(both.submit(() -> TfaDaemon.start(new File(tmp.getRoot(), n), n)));
			}
			for (int i = 0; i < 2; i++) {
				// get rethrows a failed start wrapped in ExecutionException, failing the test.
				node[i] = started.get(i).get();
				assertEquals(PORT, node[i].getPort());
			}
			// Each node learns of the other, with the shared port, in both directions.
			node[0].client(NODES[0] + ":hostsync:" + NODES[1] + ":" + PORT);
			node[1].client(NODES[1] + ":hostsync:" + NODES[0] + ":" + PORT);
			// Lies outside both homes, under the shared tmp root, so it is reachable from either
			// node on this machine.
			File trace = new File(tmp.getRoot(), "diag/rdbms/orcl/orcl2/trace");
			trace.mkdirs();
			// An alert entry stamped now, in English day and month names, followed by an ORA-00600
			// line for the collection to find.
			Files.write(new File(trace, "alert_orcl2.log").toPath(), (new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH)
					.format(new Date()) + "\nORA-00600: internal error code\n").getBytes());
			node[1].client(NODES[1] + ":adddirectory:" + trace);
			// Registered only on node 2; node 1 must list it with node 2's name, in '!'-separated
			// fields.
			String out = node[0].client(NODES[0] + ":printdirectories::::" + NODES[1]);
			assertTrue(out, out.contains(trace + "!" + NODES[1] + "!"));

			SimpleDateFormat fmt = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
			// logid is the current time as yyyyMMddHHmmss, and the collection id is logid followed
			// by node 1's name.
			String logid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), id = logid + NODES[0];
			// The window runs from one hour before to one minute after now, so the alert entry
			// falls inside it.
			node[0].client(NODES[0] + ":startdiagcollection: -from " + fmt.format(new Date(System.currentTimeMillis() - 3600000L))
					+ " -to " + fmt.format(new Date(System.currentTimeMillis() + 60000L)) + " -z two.zip -node all -copy -tag twotag -logid "
					+ logid + " -database all :" + id);
			String status = "";
			// Polls once a second, at most 90 times, until the status reports COMPLETE or FAILED.
			for (int i = 0; i < 90 && !status.contains("!COMPLETE!") && !status.contains("!FAILED!"); i++) {
				Thread.sleep(1000);
				status = node[0].client(NODES[0] + ":printcollectionstatus:" + id);
			}
			assertTrue(status + node[0].log(), status.contains("Collect traces!" + NODES[0] + "!COMPLETE!"));
			// Node 2's zip is copied into node 1's repository/twotag as <node 2 name>.two.zip,
			// with a .txt file beside it.
			File zip = new File(tmp.getRoot(), NODES[0] + "/repository/twotag/" + NODES[1] + ".two.zip");
			assertTrue(zip + " copied from " + NODES[1], zip.isFile() && new File(zip.getPath() + ".txt").isFile());
			out = node[0].client(NODES[0] + ":printcollections:nodes=all");
			// the collection's record on each node
			assertTrue(out, out.contains("!" + NODES[0] + ".two.zip![rdbms]!") && out.contains("!" + NODES[1] + ".two.zip![rdbms]!"));
		} finally {
			both.shutdown();
			for (TfaDaemon d : node) {
				if (d != null) {
					d.stop();
				}
			}
			// Rereads the file and removes only the appended text, keeping whatever else is there.
			String now = new String(Files.readAllBytes(hosts), StandardCharsets.UTF_8);
			Files.write(hosts, now.replace(HOSTS, "").getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void theBytesThatFollowTheInitiatingLineLandInTheCopiedFile() throws Exception {
		// The announced length "9" is the byte count of "zip bytes".
		InputStream in = new ByteArrayInputStream("INITIATING\nzip bytes".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// The raw stream and a BufferedReader over the same stream are both passed in.
		RemoteUtil.readRemoteFile(in, new BufferedReader(new InputStreamReader(in)), "9", new BufferedOutputStream(copy));
		assertEquals("zip bytes", copy.toString("UTF-8"));
	}
}
