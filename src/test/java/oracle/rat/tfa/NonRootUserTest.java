/*
 * Checks access control on the non-root port with two local accounts; Assume skips the class
 * unless the JVM runs as root and useradd and runuser exist. Setup creates both accounts if
 * missing, copies the test classpath into a world-readable folder so another user's JVM can load
 * it, starts the daemon, grants USER through addtfauser and registers a logs directory. One test
 * runs the CommandLine client as each user through runuser; the other sends the login lines
 * directly over a plain socket to see which step the daemon refuses.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A user other than the daemon owner runs the client through the non-root port: the owner grants
 * tfatest1 access (addtfauser makes its keys), tfatest1 authenticates with them; tfatest2 is refused.
 * Runs only as root with useradd and runuser.
 */
public class NonRootUserTest {

	private static final String USER = "tfatest1", OTHER = "tfatest2";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TfaDaemon tfa;
	private static String host, classPath;
	private static File logs;

	@BeforeClass
	public static void grantUser() throws Exception {
		// Assume marks the class as skipped rather than failed when a precondition is missing.
		Assume.assumeTrue("runs as root", "root".equals(System.getProperty("user.name")));
		Assume.assumeTrue("needs useradd and runuser", sh("command -v useradd && command -v runuser") == 0);
		for (String u : new String[] { USER, OTHER }) {
			// id -u succeeds for an existing account, so useradd runs only when the account is
			// absent; -M creates no home directory.
			assertEquals(0, sh("id -u " + u + " || useradd -M " + u));
		}
		// the users' JVMs read the layout and a world-readable copy of this classpath
		Files.setPosixFilePermissions(tmp.getRoot().toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
		List<String> cp = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// The index prefix keeps two entries with the same file name from colliding and
			// preserves classpath order.
			Path src = new File(entry).toPath(), dst = new File(tmp.getRoot(), "cp/" + cp.size() + "-" + src.getFileName()).toPath();
			// Classpath entries that do not exist are skipped and left out of the copied
			// classpath.
			if (Files.exists(src)) {
				Files.createDirectories(dst.getParent());
				try (Stream<Path> walk = Files.walk(src)) {
					// Files.walk yields a directory before its contents, so each directory exists
					// before its files are copied into it; a jar is a single path and is copied as
					// itself.
					for (Path p : (Iterable<Path>) walk::iterator) {
						Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				cp.add(dst.toString());
			}
		}
		classPath = String.join(File.pathSeparator, cp);
		// a+rX gives every user read access to all copies and search access to directories only,
		// whatever permissions the umask left.
		sh("chmod -R a+rX " + tmp.getRoot() + "/cp");

		tfa = TfaDaemon.start(new File(tmp.getRoot(), "tfa"));
		host = tfa.getHost();
		String out = tfa.client(host + ":addtfauser:" + USER);
		assertTrue(out + tfa.log(), out.contains("ADDED"));
		out = tfa.client(host + ":checkuseraccess:" + USER);
		assertTrue(out, out.contains("ACCESS GRANTED"));
		logs = tmp.newFolder("logs");
		// -r RDBMS is passed with the directory; grantedUserGetsStatusAndDirectories expects
		// [RDBMS] after the path and host.
		tfa.client(host + ":adddirectory:" + logs + ":-r RDBMS");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (tfa != null) {
			tfa.stop();
		}
	}

	@Test
	public void grantedUserGetsStatusAndDirectories() throws Exception {
		String out = runAs(USER, host + ":checkTFAStatus");
		assertTrue(out + tfa.log(), out.contains("CheckOK!" + host + "!"));
		out = runAs(USER, host + ":printdirectories");
		assertTrue(out, out.contains(logs + "!" + host + "![RDBMS]"));
	}

	@Test
	public void userWithoutAccessOrKeyIsRefused() throws Exception {
		String out = runAs(OTHER, host + ":checkTFAStatus");
		assertTrue(out, out.contains("User '" + OTHER + "' does not have keys to run TFA"));
		// the daemon refuses a user it has no keys for, and a granted user's name without the user's key
		assertEquals("LOGINFAILED", handshake(OTHER).get(0));
		List<String> replies = handshake(USER);
		assertTrue(replies.toString(), replies.get(0).startsWith("sessionid="));
		assertEquals("LOGINFAILED", replies.get(1));
	}

	/** Sends reqUser for user and an empty key file to the non-root port; returns the daemon's lines. */
	private static List<String> handshake(String user) throws IOException {
		// The non-root port is read from the file the daemon writes under internal.
		int port = Integer.parseInt(TfaDaemon.read(new File(tfa.getTfaHome(), "internal/NonRootport.txt")));
		List<String> lines = new ArrayList<String>();
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
			// Limits each readLine to 20 seconds, so a silent daemon fails the test with a timeout
			// instead of hanging it.
			s.setSoTimeout(20000);
			out.println("~~~~~~reqUser=" + user + "~~~~~~");
			String line = in.readLine();
			lines.add(line);
			// The key-file marker is sent only after a session id, so a refused user yields one
			// line and an accepted name yields two.
			if (line != null && line.startsWith("sessionid=")) {
				out.println("------finished_keyfile------");
				lines.add(in.readLine());
			}
		}
		return lines;
	}

	/** Runs the client as user (runuser) against the non-root port; returns its output. */
	private static String runAs(String user, String command) throws IOException, InterruptedException {
		String port = TfaDaemon.read(new File(tfa.getTfaHome(), "internal/NonRootport.txt"));
		// env sets ORA_TFA_USER_HOME to the TFA home's parent for the client, and java.home reuses
		// the running JVM's java binary.
		List<String> cmd = new ArrayList<String>(Arrays.asList("runuser", "-u", user, "--", "env",
				"ORA_TFA_USER_HOME=" + tfa.getTfaHome().getParent(), System.getProperty("java.home") + "/bin/java", "-cp", classPath,
				"oracle.rat.tfa.CommandLine", "-tfaHome", tfa.getTfaHome().getPath(), "-port", port, command));
		File log = new File(tmp.getRoot(), "client.out");
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		// A client still running after 60 seconds is killed, and whatever it has written is
		// returned.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		// Output and errors both go to client.out, which each call overwrites.
		return TfaDaemon.read(log);
	}

	private static int sh(String command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Returns -1 when the command runs past 30 seconds; output is discarded, so only the exit
		// code is seen.
		return p.waitFor(30, TimeUnit.SECONDS) ? p.exitValue() : -1;
	}

}
