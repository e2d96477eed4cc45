/*
 * Drives the daemon's secure port as a TLS client. Tests that use the port open their own
 * connection, write newline-ended requests of the form host:action:args, and read replies of three
 * kinds: single status lines, lists ending in DONE, or raw file bytes. One daemon is started in a
 * temporary folder before all tests and stopped after them, and every test shares it, so state one
 * test changes (host list, master, repository files) carries over to later ones. readLine reads
 * byte by byte so that raw bytes sent after a status line stay in the stream for readBytes.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.SocketManager;

/**
 * MessageHandler's job families on the daemon's secure port, through SocketManager's TLS client with the
 * layout's client.jks, as the daemon's peers connect.
 */
public class SecurePortTest {

	/**
	 * A class rule, so the folder exists before startDaemon runs and is deleted only after
	 * stopDaemon, holding the daemon's layout for the whole class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Null until startDaemon succeeds, which is why stopDaemon checks it.
	 */
	private static TfaDaemon tfa;
	/**
	 * The name every request is prefixed with and every reply is compared against, taken from
	 * portmapping.txt once the daemon is up.
	 */
	private static String host;

	@BeforeClass
	public static void startDaemon() throws Exception {
		tfa = TfaDaemon.start(new File(tmp.getRoot(), "tfa"));
		host = tfa.getHost();
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		// If start threw, tfa is still null and there is nothing to stop.
		if (tfa != null) {
			tfa.stop();
		}
	}

	@Test
	public void invalidHostAndUnknownActionFailAndBareCheckTFAMainCloses() throws Exception {
		try (SSLSocket s = connect()) {
			InputStream in = s.getInputStream();
			// A host part containing '$' gets a single FAIL line and no other output.
			send(s, "bad$host:printhosts");
			assertEquals("FAIL", readLine(in));
			// An unknown action gets a message line naming it, then FAIL.
			send(s, host + ":nosuchaction");
			assertEquals("Unknown or Invalid Action received : nosuchaction", readLine(in));
			assertEquals("FAIL", readLine(in));
			// Without a host prefix, checkTFAMain answers CheckOK and DONE, and the daemon then
			// closes the connection, so the next read sees end of stream and readLine returns
			// null.
			send(s, "checkTFAMain");
			assertEquals("CheckOK", readLine(in));
			assertEquals("DONE", readLine(in));
			assertNull(readLine(in));
		}
	}

	@Test
	public void commonActionsAnswerInTheNonRootPortsFormat() throws Exception {
		try (SSLSocket s = connect()) {
			InputStream in = s.getInputStream();
			send(s, host + ":printhosts");
			String hosts = reply(in);
			// Every line must be a Host Name line, newline-terminated as reply rebuilds them, and
			// one of them must be this host.
			assertTrue(hosts, hosts.contains("Host Name : " + host + "\n") && hosts.matches("(Host Name : \\S+\n)+"));
			send(s, host + ":checkTFAStatus:noinv");
			String pid = TfaDaemon.read(new File(tfa.getTfaHome(), "internal/.pidfile"));
			String status = readLine(in);
			// The status is '!'-separated: CheckOK, host, the pid from .pidfile, the port, then
			// further fields that this prefix check leaves unchecked.
			assertTrue(status, status.startsWith("CheckOK!" + host + "!" + pid + "!" + tfa.getPort() + "!"));
			assertEquals("DONE", readLine(in));
		}
	}

	@Test
	public void adminOnlyActionsReachTheirHelpers() throws Exception {
		File portMapping = new File(tfa.getTfaHome(), "internal/portmapping.txt");
		try (SSLSocket s = connect()) {
			InputStream in = s.getInputStream();
			send(s, host + ":hostsync:127.0.0.2:1");
			assertEquals("SUCCESS", readLine(in));
			send(s, host + ":printhosts");
			assertTrue(reply(in).contains("Host Name : 127.0.0.2"));
			// updateportmapping answers with DONE alone, so reply returns "", and it writes
			// host:port into portmapping.txt.
			send(s, host + ":updateportmapping:127.0.0.2:2");
			assertEquals("", reply(in));
			assertTrue(TfaDaemon.read(portMapping).contains("127.0.0.2:2"));
			send(s, host + ":removehost:127.0.0.2");
			assertEquals("SUCCESS", readLine(in));
			// setmaster writes no reply, so the first line read after printmaster belongs to
			// printmaster.
			send(s, host + ":setmaster:127.0.0.2");
			send(s, host + ":printmaster");
			assertEquals("Master Node :127.0.0.2", readLine(in));
			assertEquals("DONE", readLine(in));
			// Puts this host back as master so later tests see the original master; this request
			// also writes nothing back.
			send(s, host + ":setmaster:" + host);
			send(s, "isCRSRunning");
			assertEquals("FAIL", readLine(in));
			// getproducerstatus sends nothing and the daemon closes the connection, so the read
			// returns null.
			send(s, host + ":getproducerstatus");
			assertNull(readLine(in));
		}
	}

	@Test
	public void filesTravelRawInBothDirections() throws Exception {
		// The 26 bytes contain newlines, so a line-based reader would split them; the transfer and
		// readBytes both take exactly data.length bytes.
		byte[] data = "collection bytes\nline two\n".getBytes(StandardCharsets.UTF_8);
		File src = new File(tmp.newFolder("coll1"), "x.txt");
		Files.write(src.toPath(), data);
		File landed = new File(tfa.getTfaHome().getParentFile(), "repository/coll1/x.txt");
		try (SSLSocket s = connect()) {
			InputStream in = s.getInputStream();
			// The request announces the byte count. The daemon answers READY_TO_RECIVE_FILE before
			// the raw bytes may be written, and SUCCESS once it has taken that many.
			send(s, host + ":transferfile:" + src.getPath() + ":" + data.length + ":" + host);
			assertEquals("READY_TO_RECIVE_FILE", readLine(in));
			s.getOutputStream().write(data);
			s.getOutputStream().flush();
			assertEquals("SUCCESS", readLine(in));
			assertArrayEquals(Files.readAllBytes(landed.toPath()), data);
		}
		try (SSLSocket s = connect()) {
			InputStream in = s.getInputStream();
			// The tag names folder coll1 and file x.txt. After INITIATING, the file follows raw
			// with no terminator, so exactly data.length bytes are read.
			send(s, host + ":startziptransferusingtag:repofile-TAG-coll1-FILE-x.txt");
			assertEquals("INITIATING", readLine(in));
			assertArrayEquals(data, readBytes(in, data.length));
			// doziptransfer also sends the raw bytes with no status line before them.
			send(s, host + ":doziptransfer:x.txt:1:coll1");
			assertArrayEquals(data, readBytes(in, data.length));
			// dozipdelete writes no reply; the CheckOK from the following checkTFAMain means the
			// daemon has read past the delete before landed is checked.
			send(s, host + ":dozipdelete:x.txt:coll1");
			send(s, host + ":checkTFAMain");
			assertEquals("CheckOK", readLine(in));
			assertFalse(landed.exists());
		}
	}

	@Test
	public void transferFileTakesOnlyTheAnnouncedBytesOffTheStream() throws Exception {
		// Ten announced bytes are followed by a line; the transfer must stop after ten, so the
		// line can still be read from the same stream.
		InputStream stream = new ByteArrayInputStream("0123456789next line\n".getBytes(StandardCharsets.UTF_8));
		File dest = tmp.newFolder("dest");
		// The source path /x/f.txt lands as x/f.txt under dest.
		new TransferFile(host, "/x/f.txt", "10", dest.getPath(), stream, "root").doFileTransfer();
		assertEquals("0123456789", TfaDaemon.read(new File(dest, "x/f.txt")));
		assertEquals("next line", readLine(stream));
	}

	private static SSLSocket connect() throws Exception {
		return connect(tfa);
	}

	/** A TLS connection to the daemon's secure port on loopback, with the layout's client.jks. */
	static SSLSocket connect(TfaDaemon tfa) throws Exception {
		java.util.Properties ssl = new java.util.Properties();
		// ssl.properties holds the client store passwords encrypted; both are decrypted before
		// use.
		try (FileInputStream f = new FileInputStream(new File(tfa.getTfaHome(), "internal/ssl.properties"))) {
			ssl.load(f);
		}
		String store = new File(tfa.getTfaHome(), "client.jks").getPath();
		String keyPass = EncryptionUtil.decrypt(ssl.getProperty("clientKeyStorePass").trim());
		String trustPass = EncryptionUtil.decrypt(ssl.getProperty("clientTrustStorePass").trim());
		// The key store is loaded first, with the same store, passwords and home that the
		// connection call then receives.
		SocketManager.loadKeyStore(store, keyPass, trustPass, tfa.getTfaHome().getPath());
		SSLSocket s = SocketManager.getSecureSocketConnection("127.0.0.1", tfa.getPort(), store, keyPass, trustPass, tfa.getTfaHome().getPath());
		// A null socket from getSecureSocketConnection fails the test here rather than at first
		// use.
		assertNotNull(s);
		// A missing reply then fails the read with a timeout after 30 s instead of hanging the
		// test.
		s.setSoTimeout(30000);
		return s;
	}

	static void send(SSLSocket s, String line) throws IOException {
		OutputStream os = s.getOutputStream();
		os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		// Flushes so the request leaves before the caller blocks reading the reply.
		os.flush();
	}

	/** One line read byte by byte, so that raw bytes after it stay in the stream; null at end of stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Stops at '\n' and drops it; a '\r' before it stays in the line.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c == -1) {
				// A partial last line is still returned: "ab" then end of stream gives "ab", and
				// end of stream alone gives null.
				return line.size() == 0 ? null : line.toString("UTF-8");
			}
			line.write(c);
		}
		return line.toString("UTF-8");
	}

	/** The lines before DONE, one a line. */
	private static String reply(InputStream in) throws IOException {
		StringBuilder lines = new StringBuilder();
		for (String l = readLine(in); !"DONE".equals(l); l = readLine(in)) {
			// Null means the connection ended before DONE; the message shows the lines read so
			// far.
			assertNotNull(lines.toString(), l);
			lines.append(l).append('\n');
		}
		return lines.toString();
	}

	private static byte[] readBytes(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		// read may return fewer bytes than asked, so the loop advances off by each count until n
		// are filled.
		for (int off = 0, r; off < n; off += r) {
			r = in.read(b, off, n - off);
			// Running out before n bytes throws, with the count received.
			if (r == -1) {
				throw new IOException("end of stream after " + off + " bytes");
			}
		}
		return b;
	}

}
