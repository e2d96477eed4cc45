package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.TFAHostManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;

public class Utilities {

	/**
	 * "" sorts before any id, so the first call takes the current time.
	 */
	private static String lastCollectionLogId = "";

	// ---------- property files ----------

	/** Reads "key=value" lines (no escapes, so Windows paths stay intact). */
	public static HashMap<String, String> readPropertyFile(String fileName) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String line : Files.readAllLines(Paths.get(fileName))) {
			String t = line.trim();
			int eq = t.indexOf('=');
			if (t.isEmpty() || t.startsWith("#") || eq <= 0) {
				continue;
			}
			map.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
		}
		return map;
	}

	/** Value of a key of a java properties file, or null. */
	public static String getpropertyValue(String key, String fileName) {
		if (fileName == null || !new File(fileName).exists()) {
			return null;
		}
		// java.util.Properties processes escapes, so backslashes in values are consumed, unlike
		// readPropertyFile.
		java.util.Properties prop = new java.util.Properties();
		try (FileInputStream in = new FileInputStream(fileName)) {
			prop.load(in);
		} catch (IOException e) {
			TFACLogger.logger.error("Failed to read " + fileName + " : " + e.getMessage());
			return null;
		}
		String value = prop.getProperty(key);
		return value == null ? null : value.trim();
	}

	/** Value of "key=value" in tfa_setup.txt style files, or null. */
	public static String getSetupValue(String key, String fileName) {
		if (fileName == null || !new File(fileName).canRead()) {
			return null;
		}
		try {
			for (String line : Files.readAllLines(Paths.get(fileName))) {
				// Case-sensitive at column 0, and the first match wins. The '=' keeps "keyX=" from
				// matching "key".
				if (line.startsWith(key + "=")) {
					return line.substring(key.length() + 1).trim();
				}
			}
		} catch (IOException e) {
			TFACLogger.logger.error("Failed to read " + fileName + " : " + e.getMessage());
		}
		return null;
	}

	/** A secret of a user's AHF wallet (COMMON_DATA_DIR/wallet/user_USER), or null. */
	public static String getpropertyValue_secret(String key, String user) {
		String walletDir = Properties.commonDataDir + File.separator + "wallet" + File.separator + "user_" + user;
		// No wallet file means null without an error.
		if (!new File(walletDir, "ewallet.p12").exists()) {
			TFACLogger.logger.debug("No wallet for user " + user);
			return null;
		}
		try {
			return new TFAWallet(walletDir).getProperty(key);
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to read " + key + " from wallet " + walletDir + " : " + e.getMessage());
			return null;
		}
	}

	/** Sets key=value in a file, replacing existing lines of the key or appending one; keeps the rest. */
	private static synchronized void setProperty(String key, String value, String fileName) throws IOException {
		if (fileName == null) {
			throw new IOException("No file to update for " + key);
		}
		Path path = Paths.get(fileName);
		List<String> lines = Files.exists(path) ? Files.readAllLines(path) : new ArrayList<String>();
		// Matches the key after optional spaces, followed by '=' or ':'. Quoting makes regex
		// characters in the key literal. A commented "#key=" line is not matched.
		Pattern keyLine = Pattern.compile("\\s*" + Pattern.quote(key) + "\\s*[=:].*");
		boolean found = false;
		for (int i = 0; i < lines.size(); i++) {
			if (keyLine.matcher(lines.get(i)).matches()) {
				// Every matching line is replaced, so duplicate keys all get the value. Output
				// always uses '='.
				lines.set(i, key + "=" + value);
				found = true;
			}
		}
		if (!found) {
			lines.add(key + "=" + value);
		}
		Files.write(path, lines);
	}

	public static boolean updatePropertyFile(String key, String value, String fileName) {
		try {
			setProperty(key, value, fileName);
			return true;
		} catch (IOException e) {
			TFACLogger.logger.error("Failed to set " + key + " in " + fileName + " : " + e.getMessage());
			return false;
		}
	}

	/** Sets a key of DATA_DIR/internal/config.properties. */
	public static boolean updateConfigPropertiesFile(String key, String value) {
		return updatePropertyFile(key, value, Properties.configPropertiesFile);
	}

	public static void writeToConfigPropertiesFile(String key, String value) throws IOException {
		setProperty(key, value, Properties.configPropertiesFile);
	}

	/** Sets a key of the daemon user's COMMON_DATA_DIR/config/user_USER/ahf.properties. */
	public static boolean updateUserAHFConfigPropFile(String key, String value) {
		String file = Properties.commonDataDir + File.separator + "config" + File.separator + "user_"
				+ Properties.getUserName() + File.separator + "ahf.properties";
		// The directory is not created. A missing one fails the update.
		if (!new File(file).getParentFile().isDirectory()) {
			TFACLogger.logger.error("Cannot set " + key + " : no directory for " + file);
			return false;
		}
		return updatePropertyFile(key, value, file);
	}

	public static HashMap<String, String> toMap(String[][] pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String[] pair : pairs) {
			// Null or short pairs are skipped. Later duplicates win.
			if (pair != null && pair.length >= 2) {
				map.put(pair[0], pair[1]);
			}
		}
		return map;
	}

	// ---------- time ----------

	/** Seconds since start (a System.currentTimeMillis() value). */
	public static double elapsedTime(long start) {
		// 1500 ms gives 1.5.
		return (System.currentTimeMillis() - start) / 1000.0;
	}

	public static long elapsedTimeMs(long start) {
		return System.currentTimeMillis() - start;
	}

	public static String getDateTime() {
		return new Date().toString();
	}

	/**
	 * Now plus an interval "[+-]N<unit>": s seconds, m minutes (also M), h hours, d days, w weeks,
	 * or n for no end (100 years). A number without unit is minutes.
	 */
	public static Date addToCurrentTime(String interval) {
		// Accepts "+2h", "-1d" and "30" (30 minutes). Units are lower-cased, so M is minutes. An
		// amount beyond int range throws NumberFormatException, itself an
		// IllegalArgumentException.
		Matcher m = Pattern.compile("([+-]?\\d+)\\s*([a-zA-Z]?)").matcher(interval == null ? "" : interval.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("Invalid time interval : " + interval);
		}
		int amount = Integer.parseInt(m.group(1));
		Calendar cal = Calendar.getInstance();
		switch (m.group(2).toLowerCase()) {
			case "s": cal.add(Calendar.SECOND, amount); break;
			case "":
			case "m": cal.add(Calendar.MINUTE, amount); break;
			case "h": cal.add(Calendar.HOUR_OF_DAY, amount); break;
			case "d": cal.add(Calendar.DAY_OF_MONTH, amount); break;
			case "w": cal.add(Calendar.WEEK_OF_YEAR, amount); break;
			// The amount is ignored for n.
			case "n": cal.add(Calendar.YEAR, 100); break;
			default: throw new IllegalArgumentException("Invalid time unit : " + interval);
		}
		return cal.getTime();
	}

	/** Minutes of "N", "Nm", "Nh" or "Nd"; 0 if invalid. */
	public static int convertTimeIntervalToMinutes(String interval) {
		// "2h" gives 120 and "1d" gives 1440. An amount beyond int range gives 0.
		Matcher m = Pattern.compile("(\\d+)\\s*([mMhHdD]?)").matcher(interval == null ? "" : interval.trim());
		if (!m.matches()) {
			return 0;
		}
		try {
			int amount = Integer.parseInt(m.group(1));
			switch (m.group(2).toLowerCase()) {
				case "h": return amount * 60;
				case "d": return amount * 60 * 24;
				default: return amount;
			}
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A new collection log id: the time as yyyyMMddHHmmss, never the same twice in this process. */
	public static synchronized String getCollectionLogId() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		String id = fmt.format(cal.getTime());
		// All ids have the same width, so string order is time order. A second call in the same
		// second gets the next second, so ids can run ahead of the clock.
		while (id.compareTo(lastCollectionLogId) <= 0) {
			cal.add(Calendar.SECOND, 1);
			id = fmt.format(cal.getTime());
		}
		lastCollectionLogId = id;
		return id;
	}

	// ---------- local system ----------

	/** CRS is running when crsctl of the configured CRS home says so. */
	public static boolean isCRSRunning() {
		return CRSUtil.isCRSRunning();
	}

	public static boolean isUserExists(String user) {
		if (user == null || user.trim().isEmpty()) {
			return false;
		}
		try {
			// Only a not-found principal means no such user. Other lookup errors are logged and
			// also give false.
			Paths.get(File.separator).getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(user.trim());
			return true;
		} catch (UserPrincipalNotFoundException e) {
			return false;
		} catch (IOException e) {
			TFACLogger.logger.error("Failed to look up user " + user + " : " + e.getMessage());
			return false;
		}
	}

	/** The pid TFAMain wrote to DATA_DIR/internal/.pidfile, or null. */
	public static String getPidOfTFAMain() {
		String pid = null;
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(Properties.internalDir, ".pidfile"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The last line of the pid file wins.
				pid = line.trim();
			}
		} catch (IOException e) {
			TFACLogger.logger.error("IOException in getPidOfTFAMain : " + e.getMessage(), e);
		}
		return pid;
	}

	public static boolean deleteDirectory(String directory) {
		File dir = new File(directory);
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			TFACLogger.logger.error("Failed to delete " + directory + " : " + e.getMessage());
		}
		// Decided by existence after the attempt, so a directory that does not exist gives true.
		return !dir.exists();
	}

	/**
	 * Running database/ASM instances (from their pmon processes) with their pmon pid, plus the
	 * pseudo instances whose logs the real time scanner tails: CRS-SCAN (and DISKMON, ACFS-LOG,
	 * ACFS-EVENT if their scans are on) when CRS is running, VAR-LOG-MESSAGES if its scan is on.
	 * On Windows the names are lower case and come from the OracleService services.
	 */
	public static HashMap<String, Integer> getOracleInstanceList(boolean isWindows) {
		HashMap<String, Integer> instances = new HashMap<String, Integer>();
		if (isWindows) {
			// The service suffix, lower-cased, with pid 0.
			Pattern p = Pattern.compile("\\s*OracleService(\\S+)\\s*");
			for (String line : runCommand("net", "start")) {
				Matcher m = p.matcher(line);
				if (m.matches()) {
					instances.put(m.group(1).toLowerCase(), 0);
				}
			}
		} else {
			String pgrep = HandlersUtil.getCommandLocation("pgrep");
			// An empty location from getCommandLocation skips the process scan.
			if (!pgrep.isEmpty()) {
				// A line such as "1234 ora_pmon_orcl" maps orcl to 1234, with an optional path
				// before the process name.
				Pattern p = Pattern.compile("(\\d+)\\s+(?:\\S*/)?(?:ora|asm|apx|mdb)_pmon_(\\S+).*");
				// -a on Linux and -fl elsewhere both print the pid with the command line.
				for (String line : runCommand(pgrep, Properties.isLinux() ? "-a" : "-fl", "pmon")) {
					Matcher m = p.matcher(line.trim());
					if (m.matches()) {
						instances.put(m.group(2), Integer.valueOf(m.group(1)));
					}
				}
			}
		}
		if (isCRSRunning()) {
			// Pseudo instances have pid 0. Their case follows the Windows lower-case names.
			instances.put(isWindows ? "crs-scan" : "CRS-SCAN", 0);
			if (Boolean.TRUE.equals(Global.kvBool.get("scandiskmon"))) {
				instances.put(isWindows ? "diskmon" : "DISKMON", 0);
			}
			if (Boolean.TRUE.equals(Global.kvBool.get("scanacfslog"))) {
				instances.put(isWindows ? "acfs-log" : "ACFS-LOG", 0);
			}
			if (Boolean.TRUE.equals(Global.kvBool.get("scanacfseventlog"))) {
				instances.put(isWindows ? "acfs-event" : "ACFS-EVENT", 0);
			}
		}
		if (!isWindows && Boolean.TRUE.equals(Global.kvBool.get("scanvarlog"))
				&& new File(File.separator + "var" + File.separator + "log" + File.separator + "messages").exists()) {
			instances.put("VAR-LOG-MESSAGES", 0);
		}
		return instances;
	}

	/** Oracle homes registered in the central inventory named by oraInst.loc (not removed ones). */
	public static List<String> getOracleHomesFromOraInventory() {
		List<String> homes = new ArrayList<String>();
		String inventory = null;
		if (Properties.isWindows()) {
			inventory = "C:\\Program Files\\Oracle\\Inventory";
		} else {
			for (String loc : new String[] { "/etc/oraInst.loc", "/var/opt/oracle/oraInst.loc" }) {
				if (new File(loc).canRead()) {
					inventory = getSetupValue("inventory_loc", loc);
					// The first readable file wins, even if it has no inventory_loc.
					break;
				}
			}
		}
		File xml = new File(inventory + File.separator + "ContentsXML" + File.separator + "inventory.xml");
		if (inventory == null || !xml.canRead()) {
			return homes;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Documents with a DOCTYPE fail to parse and give an empty list.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList list = dbf.newDocumentBuilder().parse(xml).getElementsByTagName("HOME");
			for (int i = 0; i < list.getLength(); i++) {
				Element home = (Element) list.item(i);
				if (!home.getAttribute("LOC").isEmpty() && !"T".equalsIgnoreCase(home.getAttribute("REMOVED"))) {
					homes.add(home.getAttribute("LOC"));
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to read " + xml + " : " + e.getMessage());
		}
		return homes;
	}

	/** Output lines of a command, empty if it cannot be run. */
	private static List<String> runCommand(String... command) {
		List<String> lines = new ArrayList<String>();
		try {
			// stderr is merged so one stream holds all output.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				// Output is read to the end before waitFor, so the 30-second limit starts only
				// after the command closes its output.
				while ((line = r.readLine()) != null) {
					lines.add(line);
				}
			}
			p.waitFor(30, TimeUnit.SECONDS);
		} catch (IOException e) {
			TFACLogger.logger.debug("Cannot run " + command[0] + " : " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
		return lines;
	}

	/** Runs tfactl.pl of this TFA home with the given arguments and logs its output. */
	private static void runTfactl(long timeoutMinutes, String... args) {
		String[] cmd = new String[args.length + 2];
		cmd[0] = Properties.getPerlPath();
		cmd[1] = Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfactl.pl";
		System.arraycopy(args, 0, cmd, 2, args.length);
		String out = ExecUtil.execCommand(cmd, timeoutMinutes, TimeUnit.MINUTES);
		TFACLogger.logger.debug("tfactl " + String.join(" ", args) + " : " + out);
	}

	/** Saves a snapshot of the disk usage of the diagnostic logs (tfactl managelogs -saveusage). */
	public static void triggerDiskSnapshot() {
		runTfactl(10, "managelogs", "-show", "usage", "-saveusage");
	}

	/** Purges diagnostic logs older than the policy age, e.g. "30d" (tfactl managelogs -purge). */
	public static void triggerAutoPurge(String policyAge) {
		runTfactl(60, "managelogs", "-purge", "-older", policyAge);
	}

	/** Hands a telemetry JSON file to AHF_HOME/common/telemetry_adapter/oracle/send_dynamic_event.sh. */
	public static void send_to_telemetry_adapter(String jsonFile) {
		String script = Properties.getAHFHome() + File.separator + "common" + File.separator + "telemetry_adapter"
				+ File.separator + "oracle" + File.separator + "send_dynamic_event.sh";
		String out = ExecUtil.execCommand(new String[] { HandlersUtil.getCommandLocation("sh"), script, jsonFile }, 5, TimeUnit.MINUTES);
		TFACLogger.logger.info("send_to_telemetry_adapter " + jsonFile + " : " + out);
	}

	// ---------- special characters in tfactl arguments ----------

	/** Masks the characters that argument validation rejects ($ ` ; < > & |). */
	public static String maskSplChars(String s) {
		if (s == null) {
			return s;
		}
		// The masks hold only dots and letters, so no replacement re-masks another's output.
		return s.replace("$", ".DOLLAR.").replace("`", ".BT.").replace(";", ".SEMICOLON.").replace("<", ".LESS.")
				.replace(">", ".GREATER.").replace("&", ".AMP.").replace("|", ".PIPE.");
	}

	public static String unMaskSplChars(String s) {
		return HttpsUpload.unMaskSplChars(s);
	}

	// ---------- other TFA nodes ----------

	/** Sends one request line to the daemon of host; returns the reply lines up to DONE, or "NULL". */
	public static String processRequestOnRemoteNode(String host, String request) {
		List<String> reply = sendToNode(host, request, null);
		// "NULL" covers both no reply and a failed connection.
		return reply == null || reply.isEmpty() ? "NULL" : String.join("\n", reply);
	}

	/** True if the daemon of host answers checkTFAMain. */
	public static boolean pingTFAHost(String host) {
		List<String> reply = sendToNode(host, Properties.getHostName() + ":checkTFAMain", "CheckOK");
		// Reading stops at the CheckOK line, which must be the last line kept.
		return reply != null && !reply.isEmpty() && reply.get(reply.size() - 1).startsWith("CheckOK");
	}

	/** Reply lines of host to request, read until DONE, end of stream or a line starting with stopAt. */
	private static List<String> sendToNode(String host, String request, String stopAt) {
		if (host == null || host.trim().isEmpty()) {
			return null;
		}
		List<String> reply = new ArrayList<String>();
		try (SSLSocket socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(),
				Properties.trustStore, Properties.trustStorePassword)) {
			if (socket == null) {
				TFACLogger.logger.error("Failed to connect to node " + host);
				return null;
			}
			try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
				out.println(request);
				String line;
				// DONE is not included in the reply.
				while ((line = in.readLine()) != null && !line.equals("DONE")) {
					reply.add(line);
					if (stopAt != null && line.startsWith(stopAt)) {
						break;
					}
				}
			}
		} catch (IOException e) {
			TFACLogger.logger.error("IOException sending request to " + host + " : " + e.getMessage());
			return null;
		}
		return reply;
	}

	/** Writes the checkTFAStatus replies of the other nodes. */
	public static void checkTFAMainInAllNodes(PrintWriter out) {
		RemoteUtil.performActionsInRemoteNodes("", out, "checkTFAStatus", "SUCCESS", "FAIL", true);
	}

	/**
	 * Removes the nodes named in the arguments (separated by _TFAARGSEP_ or commas; flags such as
	 * -c are skipped) from the TFA cluster: TFAHostManager.removeHost tells them and the other nodes.
	 */
	public static void deregisterNode(PrintWriter out, String arguments) {
		List<String> nodes = new ArrayList<String>();
		if (arguments != null) {
			for (String arg : arguments.trim().split("_TFAARGSEP_|,")) {
				// Tokens starting with '-' are dropped. Names must match getHostsInTFA exactly,
				// including case.
				if (!arg.trim().isEmpty() && !arg.trim().startsWith("-")) {
					nodes.add(arg.trim());
				}
			}
		}
		if (nodes.isEmpty()) {
			out.println("No node to deregister");
			return;
		}
		List<String> hosts = TFAHost.getHostsInTFA();
		for (String node : nodes) {
			if (!hosts.contains(node)) {
				out.println("Node " + node + " is not part of TFA");
			} else if ("SUCCESS".equals(TFAHostManager.removeHost(node, Properties.getHostName()))) {
				out.println("Node " + node + " deregistered");
			} else {
				out.println("Could not deregister node " + node);
			}
		}
	}

	// ---------- object store uploads ----------

	public static int upload_to_OSS(String fileName) {
		return uploadToObjectStore(fileName, new File(fileName.trim()).getName());
	}

	public static int upload_to_OSS(String fileName, String collectionId) {
		return uploadToObjectStore(fileName, collectionId + "/" + new File(fileName).getName());
	}

	public static int upload_to_OSS(String fileName, Date endTime, String collectionId) {
		return upload_to_OSS(fileName, collectionId);
	}

	/**
	 * PUTs a file to oss.url/objectName (oss.user with oss.https.password of the daemon user's wallet,
	 * oss.proxy, oss.secure.upload=false skips certificate checks). Returns the HTTP status, -1 on
	 * failure, or -2 when the store cannot be reached and no proxy is configured.
	 */
	private static int uploadToObjectStore(String fileName, String objectName) {
		File file = new File(fileName.trim());
		// The string "null" counts as an unset URL, as it does for the proxy and user.
		if (!file.isFile() || Global.ossUrl == null || Global.ossUrl.isEmpty() || Global.ossUrl.equals("null")) {
			TFACLogger.logger.error("Cannot upload " + file + " : no such file or no oss.url");
			return -1;
		}
		String proxy = Global.ossProxy;
		boolean hasProxy = proxy != null && !proxy.isEmpty() && !proxy.equals("null");
		try {
			// Trailing slashes are removed so exactly one '/' joins the URL and the object name.
			URL url = new URL(Global.ossUrl.replaceAll("/+$", "") + "/" + objectName);
			HttpURLConnection con;
			if (hasProxy) {
				String hp = proxy.replace(".COLON.", ":").replaceFirst("^[a-zA-Z]+://", "").replaceAll("/+$", "");
				int colon = hp.lastIndexOf(':');
				con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(colon < 0 ? hp : hp.substring(0, colon), colon < 0 ? 80 : Integer.parseInt(hp.substring(colon + 1)))));
			} else {
				con = (HttpURLConnection) url.openConnection();
			}
			if (con instanceof HttpsURLConnection && "false".equalsIgnoreCase(Global.ossSecUpload)) {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] c, String a) { }
					public void checkServerTrusted(X509Certificate[] c, String a) { }
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				} }, null);
				((HttpsURLConnection) con).setSSLSocketFactory(ctx.getSocketFactory());
				((HttpsURLConnection) con).setHostnameVerifier((h, s) -> true);
			}
			String user = Global.ossUser;
			if (user != null && !user.isEmpty() && !user.equals("null")) {
				String pass = getpropertyValue_secret("oss.https.password", Properties.getUserName());
				// Without a wallet password, no Authorization header is sent.
				if (pass != null) {
					String auth = unMaskSplChars(user) + ":" + unMaskSplChars(pass);
					con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
				}
			}
			con.setRequestMethod("PUT");
			con.setDoOutput(true);
			// Streams with Content-Length set to the file size instead of buffering the whole
			// file.
			con.setFixedLengthStreamingMode(file.length());
			try (OutputStream os = con.getOutputStream(); InputStream in = new FileInputStream(file)) {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0) {
					os.write(buf, 0, n);
				}
			}
			// Any status, including 4xx and 5xx, is returned as-is to the caller.
			int code = con.getResponseCode();
			TFACLogger.logger.info("Upload of " + file + " to " + url + " : HTTP " + code);
			con.disconnect();
			return code;
		} catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
			TFACLogger.logger.error("Cannot reach the object store to upload " + file + " : " + e.getMessage());
			// -2 means unreachable without a proxy. Through a proxy, the same errors give -1.
			return hasProxy ? -1 : -2;
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to upload " + file + " : " + e.getMessage(), e);
			return -1;
		}
	}
}
