/*
 * Runs a single client request against the TFA daemon and returns the daemon's final status line.
 * processTFARequest parses the arguments, loads the install properties into the shared static path
 * fields, and sets up logging. It then compares the current user with DAEMON_OWNER from the setup
 * file. The daemon owner sends the command over an SSL socket. Any other user connects over plain
 * loopback and first passes validateSession. getConfigValue and getTFASetupValue call
 * setTFADirectories themselves when their path field is still null.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class CommandLine {
	public static boolean debug = false;
	public static String tfaHome = null;
	public static String ahfHome = null;
	/**
	 * Taken from DATA_DIR. It is the root of the internal directory, of tfa_setup.txt and of each
	 * user's ".<escapedName>" directory, which holds session and key files.
	 */
	public static String tfaBase = null;
	public static String internalDir = null;
	/**
	 * Starts as DIAG_DIR and is then extended by processTFARequest with
	 * tfactl/user_<escapedUserName>.
	 */
	public static String logDir = null;
	public static String hostname = null;
	public static String userName = null;
	public static String tfaSetupFile = null;
	public static String configProperties = null;
	public static String escapedUserName = null;
	public static String daemonOwner = null;
	/**
	 * Set only when DAEMON_OWNER equals the current user name. It decides between the SSL path and
	 * the plain-socket path in processCommand.
	 */
	public static boolean isAdminUser = false;

	/**
	 * True only for one or more ASCII digits: "007" passes, while "" and "-1" do not.
	 */
	private static boolean isNumber(String s) {
		return s.matches("^[0-9]+$");
	}

	/**
	 * Handshake on a plain socket before the command is sent. It announces the user, reads a
	 * session id, and requires tfaBase/.<user>/<id>_session.lk to exist and be at most 10 seconds
	 * old. It then streams the user's public key, one encrypted line at a time. On any session
	 * failure the socket is closed and the method returns without sending the key.
	 */
	private static void validateSession(Socket sock, String userName) {
		PrintWriter outSock = null;
		BufferedReader inpSock = null;
		String escapeUsername = null;
		try {
			outSock = new PrintWriter(sock.getOutputStream(), true);
			inpSock = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		} catch (Exception e) {
			TFACLogger.clientlogger.error("Failed in session validation");
			TFACLogger.clientlogger.error(e.getMessage(),e);
		}

		// The same request line is sent again at the start of the key upload.
		String resp1 = "~~~~~~reqUser=" + userName + "~~~~~~";
		outSock.println(resp1);
		String sessionId = null;
		String resp2 = null;
		try {
			if ((resp2 = inpSock.readLine()) != null && resp2.contains("sessionid=")) {
				// Keeps the text between the first and second '='. "sessionid=abc" gives "abc",
				// and "sessionid=a=b" gives "a".
				sessionId = resp2.split("=")[1];
			}
		} catch (Exception e) {
			TFACLogger.clientlogger.error(e.getMessage(),e);
		}

		escapeUsername = Properties.getEscapedUserName(userName);
		String sessionFile = tfaBase + File.separator + "." + escapeUsername + File.separator + sessionId + "_session.lk";

		try {
			if (sessionId == null) {
				TFACLogger.clientlogger.error("CommandLine : Failed in reading Session Id");
				throw new Exception("Unable to read session details : " + sessionId);
			}
			File f = new File(sessionFile);
			if (!f.exists()) {
				TFACLogger.clientlogger.error("Unable to read session details : " + sessionId);
				throw new Exception("Unable to read session details : " + sessionId);
			}
			// Each timestamp is truncated to whole seconds before subtracting. For example, now
			// 1005.9s and modified 995.1s gives 1005-995=10, which passes, while 11 would be
			// rejected.
			long diffInSeconds = (System.currentTimeMillis() / 1000) - (f.lastModified() / 1000);

			// session files older than 10 seconds are rejected
			if (diffInSeconds > 10) {
				TFACLogger.clientlogger.error("Invalid session : Difference in seconds : " + diffInSeconds);
				throw new Exception();
			}
			// Deleting the file means a second validation with the same id finds no file and
			// fails.
			f.delete();
		}
		catch (Exception e)
		{
			TFACLogger.clientlogger.error("CommandLine : Failed in session validation.");
			TFACLogger.clientlogger.error(e.getMessage(),e);
			try {
				sock.close();
			} catch (IOException ioe) {
				TFACLogger.clientlogger.error(ioe.getMessage(), ioe);
			}
			return;
		}
		try
		{
			String file = tfaBase + File.separator + "." + escapeUsername + File.separator + escapeUsername + "_mykey.rsa.pub";
			File f = new File(file);
			if (!f.exists()) {
				TFACLogger.clientlogger.error("Missing KeyFile : " + file);
				// The whole client process ends here with exit status 0.
				System.exit(0);
			}

			FileInputStream fis = new FileInputStream(f);
			BufferedReader contentstream = new BufferedReader(new InputStreamReader(fis));
			outSock.println(resp1);
			String inputLine = null;
			while ((inputLine = contentstream.readLine()) != null) {
				// Each key line is encrypted separately, and the key file path is passed to
				// EncryptionUtil.encrypt.
				outSock.println(EncryptionUtil.encrypt(inputLine, file));
			}
			String finished = "------finished_keyfile------";
			contentstream.close();
			outSock.println(finished);

		} catch (Exception e) {
			TFACLogger.clientlogger.error("Failed in session validation.");
			TFACLogger.clientlogger.error(e.getMessage(),e);
		}

	}

	/**
	 * Sends the command over plain TCP to 127.0.0.1. It returns CONNFAIL when no socket is
	 * obtained. It returns FAIL when the stream ends or an IOException occurs before a terminating
	 * line arrives.
	 */
	private static String processNonRootCommand(String message, int port, String userName) {
		String status = "FAIL";

		try (Socket sock = SocketManager.getSocketConnection("127.0.0.1", port)) {
			if (sock == null) {
				status = "CONNFAIL";
				TFACLogger.clientlogger.error("Cannot establish connection to TFA on port " + port);
				System.out.println("Cannot establish connection to TFA on port " + port);
			} else {
				CommandLine.validateSession(sock, userName);

				TFACLogger.clientlogger.debug("Message Request : " + message);
				try (PrintWriter outSock = new PrintWriter(sock.getOutputStream(), true);
						BufferedReader inpSock = new BufferedReader(new InputStreamReader(sock.getInputStream()))) {

					outSock.println(message);

					String resp = null;

					while ((resp = inpSock.readLine()) != null) {
						TFACLogger.clientlogger.trace("Server Response : " + resp);
						// A line equal to DONE, or starting with SUCCESS or FAIL, ends the
						// exchange and is returned whole, e.g. "SUCCESS: ok". Every earlier line
						// is printed to stdout.
						if (resp.equals("DONE") || resp.startsWith("SUCCESS") || resp.startsWith("FAIL")) {
							status = resp;
							break;
						} else {
							System.out.println(resp);
						}
					}
				} catch (IOException e) {
					TFACLogger.clientlogger.error("IOException in writing/reading message to socket : " + e.getMessage(), e);
				}

				if (!sock.isClosed())
					sock.close();
			}
		}
		catch (IOException e) {
			TFACLogger.clientlogger.error(e.getMessage(), e);
		}

		return status;
	}

	/**
	 * Turns the port text into a number. A null or non-numeric port leaves -1, and the method
	 * returns FAIL without connecting. Non-admin users are routed to processNonRootCommand. The
	 * admin path builds SSL keystore settings and picks a host.
	 */
	private static String processCommand(String message, String tfaHome, String port, String userName) {
		String status = "FAIL";
		int portNum = -1;
		if (port != null) {
			try {
				portNum = new Integer(port).intValue();
			} catch (NumberFormatException e) {
				portNum = -1;
				TFACLogger.clientlogger.error(e.getMessage(), e);
			}
		}

		TFACLogger.clientlogger.debug("Connecting to Port : " + portNum);
		if (portNum == -1) {
			return status;
		}

		if (!isAdminUser) {
			return processNonRootCommand(message, portNum, userName);
		}

		String keyStoreFile = null;
		String keyStorePass = null;
		String trustStorePass = null;

		String sslPropFile = internalDir + File.separator + "ssl.properties";
		int sslKey = 0;
		int userCert = 0;
		// ssl.properties in the internal directory may name the client keystore (default
		// tfaBase/client.jks). It also holds encrypted keystore and truststore passwords and the
		// sslKey and userCert flags.
		if (Files.exists(Paths.get(sslPropFile))) {
			try {
				java.util.Properties sslProp = new java.util.Properties();
				try (FileInputStream propFile = new FileInputStream(sslPropFile);) {
					sslProp.load(propFile);
					propFile.close();
				} catch (IOException e) {
					TFACLogger.clientlogger.error(e.getMessage(), e);
				}

				String val = Properties.getTFAProperty(sslProp, "clientCert");
				if (val != null) {
					keyStoreFile = val;
				} else {
					keyStoreFile = tfaBase + File.separator + "client.jks";
				}

				String key = Properties.getTFAProperty(sslProp, "clientKeyStorePass");
				keyStorePass = EncryptionUtil.decrypt(key);

				String trust = Properties.getTFAProperty(sslProp, "clientTrustStorePass");
				trustStorePass = EncryptionUtil.decrypt(trust);

				val = Properties.getTFAProperty(sslProp, "sslKey");
				if (val != null) {
					sslKey = new Integer(val);
				}
				val = Properties.getTFAProperty(sslProp, "userCert");
				if (val != null) {
					userCert = new Integer(val);
				}
			} catch (IOException | GeneralSecurityException e) {
				TFACLogger.clientlogger.error(e.getMessage(), e);
			}

		}

		// When neither flag is set to a nonzero value, both the keystore and truststore come from
		// public.jks in tfaHome. Both passwords are obtained by decrypting the built-in value
		// below.
		if (sslKey == 0 && userCert == 0) {
			keyStoreFile = tfaHome + File.separator + "public.jks";

			String pass = "26701EA34386BFA252B3F9AB1C7D92E12814DF51F3358882C2E1A1A2F3D612C9E43B6C0151BA8B5B01ACF88705E3A71753065CE45854A7013B1F06F12D469EE855BE31FEAACCBCF505EA520289322C40";
			keyStorePass = pass;
			trustStorePass = pass;

			try {
				trustStorePass = EncryptionUtil.decrypt(trustStorePass);
				keyStorePass = EncryptionUtil.decrypt(keyStorePass);
			} catch (GeneralSecurityException | IOException e) {
				TFACLogger.clientlogger.error(e.getMessage(), e);
			}
		}

		Properties.setAtpccAdminIP();

		String publicIp = getConfigValue("publicIp");
		TFACLogger.clientlogger.debug("publicIp Value : " + publicIp);
		boolean publicIpFlag = false;

		if (publicIp != null) {
			publicIpFlag = Boolean.parseBoolean(publicIp);
		}

		String targetHost = hostname;
		if (publicIpFlag == false) {
			targetHost = "127.0.0.1";
		}
		TFACLogger.clientlogger.debug("Connecting to Host : " +  targetHost);

		try (SSLSocket sock = SocketManager.getSecureSocketConnection(targetHost, portNum, keyStoreFile, keyStorePass,
				trustStorePass, tfaHome)) {
			if (sock == null) {
				status = "CONNFAIL";
				TFACLogger.clientlogger.error("Cannot establish connection to TFA on port " + portNum);
				System.out.println("Cannot establish connection to TFA on port " + portNum);
			} else {
				TFACLogger.clientlogger.debug("SSL Message Request : " + message);
				try (PrintWriter outSock = new PrintWriter(sock.getOutputStream(), true);
						BufferedReader inpSock = new BufferedReader(new InputStreamReader(sock.getInputStream()))) {

					outSock.println(message);

					String resp = null;
					while ((resp = inpSock.readLine()) != null) {
						TFACLogger.clientlogger.trace("SSL Server Response : " + resp);
						if (resp.equals("DONE") || resp.startsWith("SUCCESS") || resp.startsWith("FAIL")) {
							status = resp;
							break;
						} else {
							System.out.println(resp);
						}
					}
				} catch (IOException e) {
					TFACLogger.clientlogger.error("IOException in writing/reading message to SSL socket : " + e.getMessage(), e);
				}

				if (!sock.isClosed()) {
					sock.close();
				}
			}
		} catch (IOException e) {
			TFACLogger.clientlogger.error(e.getMessage(), e);
		}
		return status;
	}

	/**
	 * Reloads config.properties on every call, so there is no caching. It returns null when the
	 * file is unreadable or the key is absent.
	 */
	public static String getConfigValue(String key) {
		String value = null;
		if (configProperties == null) {
			setTFADirectories(tfaHome);
		}

		if (!new File(configProperties).canRead()) {
			return value;
		}

		try {
			java.util.Properties config = new java.util.Properties();
			FileInputStream propFile = new FileInputStream(configProperties);

			config.load(propFile);
			propFile.close();
			value = config.getProperty(key);
		} catch (Exception e) {
			TFACLogger.clientlogger.error(e.getMessage(), e);
		}
		return value;
	}

	/**
	 * Returns the trimmed text after the first line that starts with "key=". For example,
	 * "ENV_TYPE= typical " gives "typical". Requiring the '=' stops "DAEMON" from matching
	 * "DAEMON_OWNER=...". It returns null when no line matches or the file is unreadable.
	 */
	public static String getTFASetupValue(String key) {
		String value = null;
		if (tfaSetupFile == null) {
			setTFADirectories(tfaHome);
		}

		if (!new File(tfaSetupFile).canRead()) {
			return value;
		}
		String tfaSetupLine = null;
		try (BufferedReader foFile = new BufferedReader(new FileReader(tfaSetupFile));) {
			while ((tfaSetupLine = foFile.readLine()) != null) {
				if (tfaSetupLine.startsWith(key + "=")) {
					value = tfaSetupLine.substring(key.length() + 1).trim();
					break;
				}
			}
		} catch (Exception e) {
			TFACLogger.clientlogger.error(e.getMessage(), e);
		}
		return value;
	}

	/**
	 * If neither install-properties file exists, every path field keeps its previous value.
	 */
	public static void setTFADirectories(String tfaHome) {
		String prop = Properties.getInstallProperties(tfaHome);
		if (!new File(prop).exists()) {
			// no install properties in TFA home: read the user home ones, as the daemon does
			prop = Properties.getHomeDirectory() + File.separator + ".tfa" + File.separator + "tfa.install.properties";
		}
		if (new File(prop).exists()) {
			try {
				HashMap<String, String> installProperties = new HashMap<String, String>();
				installProperties = Utilities.readPropertyFile(prop);
				ahfHome = installProperties.get("AHF_HOME");
				tfaBase = installProperties.get("DATA_DIR");
				logDir = installProperties.get("DIAG_DIR");
				// The internal directory, setup file and config file paths are all derived from
				// DATA_DIR.
				internalDir = tfaBase + File.separator + "internal";
				tfaSetupFile = tfaBase + File.separator + "tfa_setup.txt";
				configProperties = internalDir + File.separator + "config.properties";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prints whatever status processTFARequest returns.
	 */
	public static void main(String[] args) {
		String status = processTFARequest(args);
		if (status != null)
			System.out.println(status);
	}

	/**
	 * With no arguments the command is checkTFAMain. "-tfaHome" and "-port" each consume the
	 * following argument, and all other tokens are joined with single spaces. For example,
	 * ["-port","5000","print","status"] gives port "5000" and command "print status".
	 */
	public static String processTFARequest(String[] args) {
		String retString = "";
		String command = "";
		String port = null;
		Thread.currentThread().setName("CommandLine");
		if (args.length == 0) {
			command = "checkTFAMain";
		} else {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-tfaHome")) {
					tfaHome = args[i + 1].trim();
					i++;
				} else if (args[i].equals("-port")) {
					port = args[i + 1].trim();
					i++;
				} else {
					command = command + args[i] + " ";
				}
			}
		}
		command = command.trim();
		// Directories must be loaded before the traceLevel lookup, because that lookup reads
		// config.properties.
		setTFADirectories(tfaHome);
		String debugEnv = System.getenv("TFA_DEBUG");
		String traceLevel = CommandLine.getConfigValue("traceLevel");
		int trace_Level = 0;
		if (traceLevel != null) {
			trace_Level = Integer.parseInt(traceLevel);
		}

		// Debug is on when traceLevel is above 1 or TFA_DEBUG is set to any non-empty value.
		if ((trace_Level > 1) || ((debugEnv != null) && (debugEnv.length() > 0))) {
			debug = true;
		}

		Properties.platform = System.getProperty("os.name").toLowerCase();

		userName = Properties.getUserName();
		escapedUserName = Properties.getEscapedUserName(userName);
		logDir = logDir + File.separator + "tfactl" + File.separator + "user_" + escapedUserName;
		Properties.logDir = logDir;

		// Defaults to 50 when maxLogSize is absent or not an integer.
		int maxLogSize = 50;
		String maxLogSizeValue = getConfigValue("maxLogSize");
		if (maxLogSizeValue != null) {
			try {
				maxLogSize = Integer.parseInt(maxLogSizeValue.trim());
			} catch (NumberFormatException e) {
				maxLogSize = 50;
			}
		}
		Global.maxLogSize = maxLogSize;

		// An explicit TFACClientLogger level in the config wins. Otherwise the level is DEBUG or
		// INFO, following the debug flag.
		String clogLevel = getConfigValue("TFACClientLogger");
		if (clogLevel != null && clogLevel.length() > 0) {
			TFACLogger.initClient(clogLevel);
		} else {
			if (debug)
				TFACLogger.initClient("DEBUG");
			else
				TFACLogger.initClient("INFO");
		}

		hostname = Properties.getHostName();
		Properties.envType = getTFASetupValue("ENV_TYPE");
		daemonOwner = getTFASetupValue("DAEMON_OWNER");
		if (daemonOwner != null && daemonOwner.equals(userName)) {
			isAdminUser = true;
		}

		TFACLogger.clientlogger.debug("Command Line Arguments : " + Arrays.asList(args));

		// A non-owner without a public key file gets a message and the process exits with status 0
		// before any connection is made.
		if (!isAdminUser) {
			String keyFile = tfaBase + File.separator + "." + escapedUserName + File.separator + escapedUserName
					+ "_mykey.rsa.pub";
			File f = new File(keyFile);
			if (!f.exists()) {
				TFACLogger.clientlogger.error("Missing KeyFile : " + keyFile);
				System.out.println(
						"User '" + userName + "' does not have keys to run TFA. Please check with TFA Admin.");
				System.exit(0);
			}
		}
		TFACLogger.clientlogger.debug("Command to process : " + command);
		// When PASSWD_OPT is set in the environment, its value is appended to the command text.
		if (null != System.getenv("PASSWD_OPT"))
			command = command + " " + System.getenv("PASSWD_OPT");
		retString = processCommand(command, tfaHome, port, userName);
		TFACLogger.clientlogger.debug("Output from processCommand : " + retString);
		return retString;

	}

}
