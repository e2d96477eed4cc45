package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TFA daemon for tests: start(dir) lays out and starts it with src/main/tfa/start-tfa.sh,
 * client(args) runs oracle.rat.tfa.CommandLine against it, stop() stops it. Daemon and client
 * are child JVMs on this JVM's classpath.
 */
public class TfaDaemon {

	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	private static final String CP = System.getProperty("java.class.path");
	/** The timestamp of an alert log line. */
	public static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

	private final File dir;
	private final File tfaHome;
	private final long pid;
	private final int port;
	private final String host;

	private TfaDaemon(File dir, long pid, int port, String host) {
		this.dir = dir;
		// tfaHome's parent is dir, which NonRootUserTest passes as ORA_TFA_USER_HOME.
		this.tfaHome = new File(dir, "tfa_home");
		this.pid = pid;
		this.port = port;
		this.host = host;
	}

	/** Lays out a daemon in dir (a new directory) and starts it; returns once its port listens. */
	public static TfaDaemon start(File dir) throws IOException, InterruptedException {
		return start(dir, null);
	}

	/**
	 * As start(dir); with a host name, the daemon and its clients run under that name (unshare --uts, hostname);
	 * env (NAME=value) is set for start-tfa.sh.
	 */
	public static TfaDaemon start(File dir, String host, String... env) throws IOException, InterruptedException {
		// basedir, when the build sets it, else the working directory.
		File script = new File(System.getProperty("basedir", "."), "src/main/tfa/start-tfa.sh");
		ProcessBuilder pb = new ProcessBuilder(as(host, "sh", script.getAbsolutePath(), dir.getAbsolutePath()));
		for (String e : env) {
			// Splits at the first '=', so a value may contain '='. An entry with no '=' throws
			// StringIndexOutOfBoundsException.
			pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
		}
		pb.environment().put("TFA_CLASSPATH", CP);
		pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
		// start-tfa.sh gets at most 150 seconds. Its output must contain "pid N, port M", or start
		// fails with the console log attached.
		String out = run(pb, 150);
		Matcher m = Pattern.compile("pid (\\d+), port (\\d+)").matcher(out);
		if (!m.find()) {
			throw new IOException("TFA daemon did not start:\n" + out + log(dir));
		}
		return new TfaDaemon(dir, Long.parseLong(m.group(1)), Integer.parseInt(m.group(2)), host);
	}

	/** Runs the client with -tfaHome and -port and the given arguments; returns its output. */
	public String client(String... args) throws IOException, InterruptedException {
		List<String> cmd = as(host, JAVA, "-cp", CP, "oracle.rat.tfa.CommandLine", "-tfaHome", tfaHome.getPath(), "-port", Integer.toString(port));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// The same user home as the daemon's layout directory.
		pb.environment().put("ORA_TFA_USER_HOME", dir.getPath());
		return run(pb, 60);
	}

	/** The command, run under the host name when there is one. */
	private static List<String> as(String host, String... cmd) {
		List<String> l = new ArrayList<String>();
		if (host != null) {
			// The host name is passed as $0 rather than put into the script text. hostname changes
			// only the new UTS namespace, and exec replaces the shell with the command.
			l.addAll(Arrays.asList("unshare", "--uts", "sh", "-c", "hostname \"$0\" && exec \"$@\"", host));
		}
		l.addAll(Arrays.asList(cmd));
		return l;
	}

	/** Writes stop to runstatus.txt and waits for the daemon to exit; destroys it if it does not. */
	public void stop() throws IOException, InterruptedException {
		// Taken before writing stop; empty if the process is already gone, and then there is
		// nothing to wait for.
		Optional<ProcessHandle> ph = ProcessHandle.of(pid);
		try {
			Files.write(new File(tfaHome, "internal/runstatus.txt").toPath(), "stop\n".getBytes(StandardCharsets.UTF_8));
		} finally {
			// Waits even if writing stop failed: 45 seconds, then destroy and 15 more seconds,
			// then destroyForcibly.
			if (ph.isPresent() && !waitExit(ph.get(), 45)) {
				ph.get().destroy();
				if (!waitExit(ph.get(), 15)) {
					ph.get().destroyForcibly();
				}
			}
		}
	}

	public File getTfaHome() {
		return tfaHome;
	}

	/** This host's name, as the daemon wrote it in internal/portmapping.txt. */
	public String getHost() throws IOException {
		String mapping = read(new File(tfaHome, "internal/portmapping.txt"));
		// The text before the first ':' of portmapping.txt.
		return mapping.substring(0, mapping.indexOf(':'));
	}

	/** Waits at most the given seconds for the daemon's diag/tfa_main.trc to hold text; returns whether it does. */
	public boolean waitForTrace(String text, int seconds) throws IOException, InterruptedException {
		File trace = new File(dir, "diag/tfa_main.trc");
		// read throws if tfa_main.trc does not exist yet, rather than counting as not found.
		for (int i = 0; i < seconds && !read(trace).contains(text); i++) {
			Thread.sleep(1000);
		}
		return read(trace).contains(text);
	}

	/** Appends text under a timestamp of now to an alert log, creating it if need be. */
	public static void alertLine(File alert, String text) throws IOException {
		Files.write(alert.toPath(), (ZonedDateTime.now(ZoneOffset.UTC).format(ISO) + "\n" + text + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** The content of a file, trimmed. */
	public static String read(File f) throws IOException {
		// Trimmed, so port and pid files parse with Integer.parseInt and compare as plain strings.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
	}

	public int getPort() {
		return port;
	}

	public boolean isAlive() {
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	/** The daemon's console output, for failure messages. */
	public String log() {
		return log(dir);
	}

	private static String log(File dir) {
		try {
			return new String(Files.readAllBytes(new File(dir, "tfamain.out").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing console file gives "", so failure messages can still be built.
			return "";
		}
	}

	private static boolean waitExit(ProcessHandle ph, long seconds) throws InterruptedException {
		try {
			ph.onExit().get(seconds, TimeUnit.SECONDS);
			return true;
		} catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
			// On timeout or failure, the process counts as exited if it is no longer alive.
			return !ph.isAlive();
		}
	}

	/** Runs pb with output and error to a file, at most the given seconds; returns the output. */
	private static String run(ProcessBuilder pb, long seconds) throws IOException, InterruptedException {
		// Output goes to a file rather than a pipe, so a child with much output cannot block on a
		// full pipe.
		File out = File.createTempFile("tfa", ".out");
		try {
			Process p = pb.redirectErrorStream(true).redirectOutput(out).start();
			if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				throw new IOException("Timed out: " + pb.command() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
			}
			return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		} finally {
			// The temp file is deleted on timeout as well.
			out.delete();
		}
	}
}
