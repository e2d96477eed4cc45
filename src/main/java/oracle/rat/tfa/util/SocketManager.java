/*
 * Opens TLS and plain TCP connections to peer nodes, finds which port a peer's listener answers
 * on, and runs a shared-key challenge exchange over an open connection. The secure path builds one
 * static SSLSocketFactory in loadKeyStore from a single JKS file, which serves as both the key
 * store and the trust store. That factory is reused for each connection until reloadStore clears
 * it. Each secure connect first checks the client certificate status, then takes the port from the
 * global port mapping, may swap the host for an ATP admin or backup address, strips restricted
 * protocols and connects with a timeout. getTFAPort and getPrivatePort send one probe line on each
 * usable port and stop at the first CheckOK reply.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oracle.rat.tfa.CommandLine;
import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Holds no per-instance state; the factory and trust manager are static, so every caller shares
 * one TLS setup.
 */
public class SocketManager {

	private static SocketManager instance;
	/**
	 * Null until loadKeyStore runs, and again after reloadStore; both secure connect methods test
	 * it to decide whether to load the key store.
	 */
	private static SSLSocketFactory socketFactory;
	/**
	 * Replaced on each loadKeyStore call; it is the only trust manager handed to the SSLContext.
	 */
	private static SavingTrustManager savingTrustManager;

	private SocketManager() {
	}

	/**
	 * Created lazily without locking; the instance has no fields, so all real work goes through
	 * the static methods.
	 */
	public static SocketManager getInstance() {
		if (instance == null){
			instance = new SocketManager();
		}
		return instance;
	}

	/**
	 * Wraps the platform trust manager and records the server chain it was last asked to check
	 * before delegating.
	 */
	private static class SavingTrustManager implements X509TrustManager {

		private final X509TrustManager trustManager;
		private X509Certificate[] chain;

		SavingTrustManager(X509TrustManager trustManager) {
			this.trustManager = trustManager;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Reports no accepted issuers, whatever the wrapped manager would report.
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] aCertificates, String aAuthType) throws CertificateException {
			// Should never be reached
			throw new UnsupportedOperationException();
		}

		@Override
		public void
				checkServerTrusted(X509Certificate[] aChain, String aAuthType) throws CertificateException {
			// Stored before delegating, so a chain is still captured when the delegate throws
			// CertificateException.
			this.chain = aChain;
			this.trustManager.checkServerTrusted(aChain, aAuthType);
		}

	}

	public static void loadKeyStore(String aTruststorePath, String aKeyStorePassword, String aTruststorePassword) throws Exception {
		// Passing null as the home makes the protocol lookup use Properties.configPropertiesFile.
		loadKeyStore(aTruststorePath, aKeyStorePassword, aTruststorePassword, null);
	}

	public static void loadKeyStore(String aTruststorePath, String aKeyStorePassword, String aTruststorePassword, String aTFAHome) throws Exception {
		// Load the trust store and read clientCertExpDate
		String trustStorePath = aTruststorePath;
		char[] truststorePassword = aTruststorePassword.toCharArray();
		char[] keystorePassword = aKeyStorePassword.toCharArray();
		// The trust store password opens the file, while the key store password unlocks its
		// private keys in kmf.init below.
		KeyStore lKeyStore = KeyStore.getInstance("JKS");
		lKeyStore.load(new FileInputStream(trustStorePath), truststorePassword);
		// These dates are published to Properties, where getCertValidityStatus later reads them in
		// the connect methods.
		Properties.clientCertExpDate = Security.getCertExpDate(lKeyStore);
		Properties.clientCertValidFrom = Security.getCertValidFrom(lKeyStore);
		// Null on a platform none of the OS checks match, in which case init throws
		// NullPointerException and no factory is built.
		KeyManagerFactory kmf = getSystemSpecificKeyManager();
		kmf.init(lKeyStore, keystorePassword);
		// Global.protocol is resolved once per process. An existing value wins; next comes the
		// protocol property from aTFAHome/internal/config.properties, or from the configured
		// default file when aTFAHome is null.
		if (Global.protocol == null) {
			String configFileLocation = null;
			if (aTFAHome == null) configFileLocation = Properties.configPropertiesFile;
			else configFileLocation = aTFAHome + File.separator + "internal" + File.separator + "config.properties";
			if ((configFileLocation != null) && (new File(configFileLocation).exists())){
				Global.protocol = Utilities.getpropertyValue("protocol", configFileLocation);
			}
		}
		if (Global.protocol == null) {
			String javaVersion = System.getProperty("java.version");
			// Parses at most the first three characters as a double. For example, 1.8.0_292 gives
			// 1.8 and TLSv1.2, 1.6.0 gives 1.6 and TLS, and 11.0.2 gives "11." which parses to
			// 11.0.
			String ver = javaVersion.substring(0, Math.min(3, javaVersion.length()));
			if (new Double(ver) >= 1.7) Global.protocol = "TLSv1.2";
			else Global.protocol = "TLS";
		}
		// Create a trust manager and wrap it with a SavingTrustManager.
		TrustManagerFactory tmf = getSystemSpecificTrustManager();
		tmf.init(lKeyStore);
		// Only the first trust manager from the factory is used, and it must be an
		// X509TrustManager.
		X509TrustManager tms = (X509TrustManager)tmf.getTrustManagers()[0];
		savingTrustManager = new SavingTrustManager(tms);

		// Create an SSL context containing the trust manager, then a
		// default socket factory.
		debug("creating SSLContext now");
		SSLContext lSslContext = SSLContext.getInstance(Global.protocol);
		// A null SecureRandom lets SSLContext use its default source.
		lSslContext.init(kmf.getKeyManagers(), new TrustManager[] { savingTrustManager }, null);
		// Assigned last, so a failure anywhere above leaves a null factory null and the next
		// connect attempt retries the whole load.
		SocketManager.socketFactory = lSslContext.getSocketFactory();
		debug("Initialized socket factory");
	}

	public static SSLSocket getSecureSocketConnection(String host,int port,String aTruststorePath, String aTruststorePassword) {
		// Takes the key store password from Properties.
		String keystorePassword = Properties.clientKeyStorePassword;
		return getSecureSocketConnection(host, port, aTruststorePath, keystorePassword, aTruststorePassword);
	}

	public static SSLSocket getSecureSocketConnection(String host, int port, String aTruststorePath, String aKeyStorePassword, String aTruststorePassword) {
		// Supplies the home from Properties; when that home is non-null, a FAIL certificate status
		// exits the process instead of returning null.
		return getSecureSocketConnection(host, port, aTruststorePath, aKeyStorePassword, aTruststorePassword, Properties.getTFAHome());
	}

	/**
	 * Returns a connected SSLSocket, or null on any failure, including a FAIL certificate status
	 * with no home; errors are logged, not thrown.
	 */
	public static SSLSocket getSecureSocketConnection(String host, int port, String aTruststorePath, String aKeyStorePassword, String aTruststorePassword, String aTfaHome) {

		// Load the trust store and read clientCertExpDate
		SSLSocket lSslSocket = null;
		String lHostName=host;

		// These JVM-wide properties are set on every call, even when the cached factory is reused.
		System.setProperty("javax.net.ssl.trustStore",aTruststorePath);
		System.setProperty("javax.net.ssl.trustStorePassword",aTruststorePassword);
		System.setProperty("javax.net.ssl.keyStorePassword",aKeyStorePassword);

		try {
			// Loads only once; later calls reuse the cached factory even if they pass different
			// store paths or passwords.
			if (socketFactory == null) loadKeyStore(aTruststorePath, aKeyStorePassword, aTruststorePassword, aTfaHome);

			// Check the client certificate validity
			String clientCertValidityStatus = Properties.getCertValidityStatus("client");
			// A WARNING status still connects; with a home it is printed to stdout and logged,
			// otherwise it is only debug-logged.
			if (clientCertValidityStatus.startsWith("WARNING - Certificate")) {
				if (null != aTfaHome) {
					info(clientCertValidityStatus);
					System.out.println(clientCertValidityStatus);
				}
				else debug("Status - " + clientCertValidityStatus);
			}
			else if (clientCertValidityStatus.startsWith("FAIL - Certificate")) {
				// With a home set, a FAIL status ends the JVM with exit code 1; without one, the
				// method returns null before any socket is created.
				if (null != aTfaHome) { info(clientCertValidityStatus); System.out.println(clientCertValidityStatus); System.exit(1); }
				else { debug("Status - " + clientCertValidityStatus); return null; }
			}

			InetSocketAddress lSockAddr;
			// A 30 second connect timeout, against 5 seconds in checkSecureSocketConnection.
			int timeout = 30000;

			// A port of zero or less is replaced by the host's entry in the global mapping; for
			// example, port 0 with mapping {node1=5000} connects to 5000. A non-positive port with
			// no entry is passed on unchanged.
			if ((port <= 0) && (Global.getPortMapping() != null) && (Global.getPortMapping().containsKey(host))) {
				debug("Port Mapping : " +Global.getPortMapping());
				port = Global.getPortMapping().get(host); 
				debug("Port in Global : " +port);
			}

			Boolean useAtpccNetworkIp=false;
			// Loopback connections keep the given host; other hosts are redirected only when
			// envType is ATP.
			if (lHostName != null && !lHostName.equals("127.0.0.1")){
				// ATP environment
				try {
					if(Properties.envType != null && Properties.envType.equals("ATP")){
						//First try with ATPCC Admin Network
						if(Global.atpccUseAdminIp) {
							debug("ATPCC Admin Network IP : "+Global.atpccAdminIpMap.get(host)+" For Host : "+host);
							// The admin address is looked up by the original host name.
							lHostName = Global.atpccAdminIpMap.get(host);
							useAtpccNetworkIp=true;
						} else { //Next try with ATPCC Backup Network using Backup Name
							lHostName = host+"-backup";
							// The getByName call inside this log line is what tests whether the
							// backup name resolves. If it fails, the UnknownHostException drops to
							// the catch below and the plain host is used.
							debug("ATP Backup Network IP : "+InetAddress.getByName(lHostName));
						}
					} 
				} catch(UnknownHostException e) {
					lHostName = host; //Finally if it fails use the default Network Name
					// This lookup can itself throw UnknownHostException, which escapes to the
					// outer catch and yields null.
					info("Backup ATP Network Not Found Using Network IP : "+InetAddress.getByName(lHostName));
				}
			}
			debug("Connecting to host : " + lHostName + " on port : "+ port);
			lSslSocket = (SSLSocket) socketFactory.createSocket();
			// Protocols are pruned before connecting, so the later handshake can only negotiate
			// what remains.
			disableRestrictedProtocols(lSslSocket, aTfaHome);
			// The admin address is resolved explicitly; other names are trimmed and resolved by
			// the InetSocketAddress constructor.
			if(useAtpccNetworkIp)
				lSockAddr = new InetSocketAddress(InetAddress.getByName(lHostName), port);
			else
				lSockAddr = new InetSocketAddress(lHostName.trim(),port);
			lSslSocket.setKeepAlive(true);
			// connect opens only the TCP connection; the TLS handshake starts on the first read or
			// write, or on an explicit startHandshake.
			lSslSocket.connect(lSockAddr,timeout);
			debug("Connected to host : " + host);
		} catch (UnknownHostException e) {
			// Each catch logs and leaves null as the result; only the message differs between
			// them.
			lSslSocket=null;
			error("Unknown Host Exception : "+host+" : "+e.getMessage());
			printStackTrace(e);
		} catch(ConnectException e){
			lSslSocket=null;
			error("Unable to connect securely to socket in host : "+ host + " on port : " + port + " : "+ e.getMessage());
			printStackTrace(e);
		} catch (IOException e) {
			lSslSocket=null;
			error("Unable to connect securely to socket in host : "+ host + " on port : " + port + " : "+ e.getMessage());
			printStackTrace(e);
		} catch(Exception e){
			lSslSocket=null;
			error("Unable to connect securely to socket in host : "+ host + " on port : " + port + " : "+ e.getMessage());
			printStackTrace(e);
		}
		return lSslSocket;
	}


	public static SSLSocket checkSecureSocketConnection(String host) throws Exception {
		// The default port 5000 applies unless the global mapping has an entry for the host.
		int port = 5000;
		if ((Global.getPortMapping() != null) && (Global.getPortMapping().containsKey(host))) port = Global.getPortMapping().get(host); 
		return checkSecureSocketConnection(host, port, Properties.trustStore, Properties.clientKeyStorePassword, Properties.trustStorePassword, Properties.tfaHome);
	}

	/**
	 * Follows the same steps as getSecureSocketConnection, but with a 5 second timeout, and it
	 * rethrows failures after a debug log instead of returning null.
	 */
	public static SSLSocket checkSecureSocketConnection(String host,int port,String aTruststorePath, String aKeyStorePassword, String aTruststorePassword, String aTfaHome) throws Exception {

		// Load the trust store and read clientCertExpDate
		SSLSocket lSslSocket = null;
		String lConnectHost = host;

		System.setProperty("javax.net.ssl.trustStore", aTruststorePath);
		System.setProperty("javax.net.ssl.trustStorePassword", aTruststorePassword);
		System.setProperty("javax.net.ssl.keyStorePassword", aKeyStorePassword);

		try {
			if (socketFactory == null) loadKeyStore(aTruststorePath, aKeyStorePassword, aTruststorePassword, aTfaHome);

			// Check the client certificate validity
			String lClientCertValidityStatus = Properties.getCertValidityStatus("client");
			if (lClientCertValidityStatus.startsWith("WARNING - Certificate")) {
				if (null != aTfaHome) {
					info(lClientCertValidityStatus);
					System.out.println(lClientCertValidityStatus);
				} else
					debug("Status - " + lClientCertValidityStatus);
			} else if (lClientCertValidityStatus.startsWith("FAIL - Certificate")) {
				if (null != aTfaHome) {
					info(lClientCertValidityStatus);
					System.out.println(lClientCertValidityStatus);
					System.exit(1);
				} else {
					debug("Status - " + lClientCertValidityStatus);
					// A FAIL status with no home still returns null here rather than throwing.
					return null;
				}
			}

			InetSocketAddress lSockAddr;
			int lConnectTimeout = 5000;

			if ((port <= 0) && (Global.getPortMapping() != null) && (Global.getPortMapping().containsKey(host))) {
				debug("Port Mapping : " + Global.getPortMapping());
				port = Global.getPortMapping().get(host);
				debug("Port in Global : " + port);
			}

			Boolean lUseAtpccNetworkIp = false;
			if ((lConnectHost != null) && !lConnectHost.equals("127.0.0.1")) {
				// ATP environment
				try {
					if (Properties.envType != null && Properties.envType.equals("ATP")) {
						// First try with ATPCC Admin Network
						if (Global.atpccUseAdminIp) {
							debug("ATPCC Admin Network IP : " + Global.atpccAdminIpMap.get(host) + " For Host : " + host);
							lConnectHost = Global.atpccAdminIpMap.get(host);
							lUseAtpccNetworkIp = true;
						} else { // Next try with ATPCC Backup Network using Backup Name
							lConnectHost = host + "-backup";
							debug("ATP Backup Network IP : " + InetAddress.getByName(lConnectHost));
						}
					}
				} catch (UnknownHostException e) {
					lConnectHost = host; // Finally if it fails use the default Network Name
					// As in getSecureSocketConnection, this lookup may throw and reach the outer
					// handler, which here rethrows it.
					debug("Backup ATP Network Not Found Using Network IP : " + InetAddress.getByName(lConnectHost));
				}
			}
			debug("Connecting to host : " + lConnectHost + " on port : " + port);
			lSslSocket = (SSLSocket) socketFactory.createSocket();
			disableRestrictedProtocols(lSslSocket, aTfaHome);

			if (lUseAtpccNetworkIp)
				lSockAddr = new InetSocketAddress(InetAddress.getByName(lConnectHost), port);
			else
				lSockAddr = new InetSocketAddress(lConnectHost.trim(), port);
			lSslSocket.setKeepAlive(true);
			lSslSocket.connect(lSockAddr, lConnectTimeout);
			debug("Connected to host : " + host);
		} catch (UnknownHostException e) {
			// Every branch rethrows the original exception, so callers can tell resolution, SSL
			// and connect failures apart by type.
			lSslSocket = null;
			TFACLogger.logger.debug("UnknownHostException in checkSecureSocketConnection : " + e.getMessage(), e);
			throw e;
		} catch (SSLException e) {
			lSslSocket = null;
			TFACLogger.logger.debug("SSLException in checkSecureSocketConnection : " + e.getMessage(), e);
			throw e;
		} catch (ConnectException e) {
			lSslSocket = null;
			TFACLogger.logger.debug("ConnectException in checkSecureSocketConnection : " + e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			lSslSocket = null;
			TFACLogger.logger.debug("IOException in checkSecureSocketConnection : " + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			lSslSocket = null;
			TFACLogger.logger.debug("Exception in checkSecureSocketConnection : " + e.getMessage(), e);
			throw e;
		}
		return lSslSocket;
	}


	/**
	 * Plain TCP through the default SocketFactory. createSocket connects at once with no connect
	 * timeout set here, and every failure yields null with at most a debug line.
	 */
	public static Socket getSocketConnectionWithIP(String host, int port){
		Socket s = null;
		SocketFactory socketFactory = SocketFactory.getDefault();
		try {
			debug("Connecting to host : " + host + " on port : "+ port);
			s = (Socket) socketFactory.createSocket( InetAddress.getByName(host), port);
			s.setKeepAlive(true);
		} catch (UnknownHostException e) {
			s=null;
			debug("Unknown host : " + host);
		}catch (ConnectException e){
			s=null;
			debug("Unable to connect to private socket in host : "+ host + " on port : " + port);
		}catch (IOException e) {
			s=null;
		}catch (Exception e) {
			s=null;
		}
		return s;
	}

	/**
	 * Same as getSocketConnectionWithIP, but also writes each exception's stack trace to the debug
	 * log.
	 */
	public static Socket getSocketConnection(String host, int port){
		Socket s = null;
		SocketFactory socketFactory = SocketFactory.getDefault();
		try {
			debug("Connecting to host : " + host + " on port : "+ port);
			s = (Socket) socketFactory.createSocket(InetAddress.getByName(host), port);
			s.setKeepAlive(true);
		} catch (UnknownHostException e) {
			s=null;
			debug("Unknown host : " + host);
			printStackTrace(e);
		}catch (ConnectException e){
			s=null;
			debug("Unable to connect to private socket in host : "+ host + " on port : " + port);
			printStackTrace(e);
		}catch (IOException e) {
			s=null;
			printStackTrace(e);
		}catch (Exception e) {
			s=null;
			printStackTrace(e);
		}
		return s;
	}

	/**
	 * Returns, as a string, the first usable port whose listener answers the checkTFAMain probe
	 * with a CheckOK line, or null if none does.
	 */
	public static String getTFAPort(String node) {
		String tfaPort = null;
		String hostName = Properties.getHostName();
		// The probe line names this host, as hostName:checkTFAMain.
		String command = hostName + ":checkTFAMain";
		Properties p = Properties.getInstance();
		String trustStore = p.trustStore;
		p = Properties.getInstance();
		String trustStorePassword = p.trustStorePassword;
		try{
			// Ports are tried in the order getUsablePorts returns them.
			for (int port : Properties.getInstance().getUsablePorts()) {
				debug("Trying to determine if TFA is listening on " + port + " in node "+ node);
				try {
					// This overload uses the home from Properties, so a FAIL certificate status
					// can exit the process here.
					SSLSocket lSocket = getSecureSocketConnection(node.trim(), port, trustStore, trustStorePassword);
					if (lSocket != null) {
						try (PrintWriter out = new PrintWriter(lSocket.getOutputStream(), true);
								BufferedReader in = new BufferedReader(new InputStreamReader(lSocket.getInputStream()));
								) {
							out.println(command);
							String inLine = "";
							// Lines other than CheckOK are skipped, and reading goes on until
							// CheckOK or end of stream.
							while (((inLine = in.readLine()) != null)) {
								if (inLine.equals("CheckOK")) {
									debug("Received checkOK for port " + port);
									tfaPort = Integer.toString(port);
									break;
								}
							}
							in.close();
							out.close();
						} catch (IOException e) {
							error("Trying to determine if TFA is listening on " + port + " in node "+ node);
							error("IOException while writing to Socket Stream : "+ e.getMessage());
						}
						// Closing a socket's stream closes the socket itself, so the
						// try-with-resources may already have closed it; the check avoids a second
						// close.
						if (!lSocket.isClosed())
							lSocket.close();
						// No match on this port moves on to the next port; a match ends the
						// search.
						if (tfaPort == null) continue;
						debug("Port on which TFA is listening on node " + node + " is "+ tfaPort);
						break;
					}
				} catch (Exception e) {
					// Per-port failures are logged and the loop goes on to the next port.
					error("TFA is not listening on port " + port + " in node "+ node);
				}
			}
		}catch (Exception e) {
			error("Exception in getTFAPort : "+e.getMessage());
		}
		return tfaPort;
	}

	/**
	 * Works like getTFAPort but over plain sockets: it sends hostName:checkPrivateConnAcceptor and
	 * returns the first port answering CheckOK, or null.
	 */
	public static String getPrivatePort(String node){
		Socket lSocket=null;
		String privatePort=null;
		String hostName=Properties.getHostName();
		String command = hostName+":checkPrivateConnAcceptor";
		List<Integer> ports = Properties.getInstance().getUsablePorts();
		try{

			for(int port : ports){
				// The port in Properties.socketPort is never probed.
				if(port == new Integer(Properties.socketPort)) continue;
				try{
					lSocket = getSocketConnectionWithIP(node.trim(), port);

					if(lSocket != null){
						try (PrintWriter out = 
								new PrintWriter(lSocket.getOutputStream(), true);
								BufferedReader in =
								new BufferedReader(
										new InputStreamReader(lSocket.getInputStream()));
								) {
							out.println(command);
							String inLine = "";
							while (((inLine = in.readLine()) != null)) {
								if(inLine.equals("CheckOK")) {
									debug("Received checkOK for port : "+port);
									privatePort = Integer.toString(port);
									break;
								}
							}
							in.close();
							out.close();
						} catch (IOException e) {
							error("IOException in getPrivatePort : "+e.getMessage());
						}
						// A match ends the loop at once; otherwise the socket is closed if its
						// streams have not already closed it.
						if(privatePort != null) break;
						if (!lSocket.isClosed()) lSocket.close();
					}
				}catch(Exception e){
					error("PrivateConnectionAcceptor is not listening on port " + port + " in node " + node);
				}
			}
		}catch(Exception e){
			error("SocketManager : Exception in getPrivatePort : " + e.getMessage());
		}
		// Logged at info even when no port matched, in which case it reports null.
		info("Port on which PrivateConnectionAcceptor is listening on node " + node + " is "+ privatePort);
		return privatePort;
	}

	/**
	 * With no home, the restricted list comes from the configured default config file.
	 */
	public static void disableRestrictedProtocols(SSLSocket sslSocket) {
		disableRestrictedProtocols(sslSocket, null);
	}

	/**
	 * Removes from the socket's enabled protocols every name in Global.restrictedProtocols,
	 * loading that set from the restrictedProtocols property when it is empty.
	 */
	public static void disableRestrictedProtocols(SSLSocket sslSocket, String tfaHome) {
		String [] enabledProtocols = sslSocket.getEnabledProtocols();
		Set <String> enabledSet = new HashSet<String>();
		// Filled only while empty, so a present property is read once per process; if the property
		// is absent, the file is checked again on each call.
		if (Global.restrictedProtocols.size() == 0) {
			String configFileLocation = null;
			String restrictedProtocols = null;
			if (tfaHome == null) configFileLocation = Properties.configPropertiesFile;
			else configFileLocation = tfaHome + File.separator + "internal" + File.separator + "config.properties";
			if ((configFileLocation != null) && (new File(configFileLocation).exists())){
				restrictedProtocols = Utilities.getpropertyValue("restrictedProtocols", configFileLocation);
				if (restrictedProtocols != null) {
					// The value is comma-separated, so TLSv1,TLSv1.1 adds TLSv1 and TLSv1.1; only
					// the whole value is trimmed, not each entry.
					for (String rp: restrictedProtocols.trim().split(",")) Global.restrictedProtocols.add(rp);
				}
			}
		}
		// For example, enabled [TLSv1.3, TLSv1.2, TLSv1.1] minus restricted {TLSv1.1} leaves
		// TLSv1.3 and TLSv1.2. The HashSet does not keep the original order.
		for (String protocol: enabledProtocols) if (!Global.restrictedProtocols.contains(protocol))enabledSet.add(protocol);
		sslSocket.setEnabledProtocols(enabledSet.toArray(new String[0]));
	}

	/**
	 * Chooses the KeyManagerFactory algorithm by OS: the platform default on zLinux and HP-UX,
	 * SunX509 on Windows, Linux and Solaris, and IbmX509 on AIX. Returns null if no check matches.
	 */
	public static KeyManagerFactory getSystemSpecificKeyManager() throws Exception{
		KeyManagerFactory kmf = null;
		// zLinux is tested first, so it takes the default algorithm even if isLinux would also be
		// true.
		if (Properties.isZlinux()) {
			debug("Default KMF Algorithm: "+KeyManagerFactory.getDefaultAlgorithm());
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		} else if(Properties.isWindows() || Properties.isLinux() || Properties.isSolaris()){
			kmf = KeyManagerFactory.getInstance("SunX509");
		} else if (Properties.isAIX()) {
			kmf = KeyManagerFactory.getInstance("IbmX509");
		} else if (Properties.isHPUX()){
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		}
		return kmf;
	}

	/**
	 * Makes the same OS-based choice as getSystemSpecificKeyManager, for the TrustManagerFactory,
	 * and also returns null if no check matches.
	 */
	public static TrustManagerFactory getSystemSpecificTrustManager() throws Exception {
		TrustManagerFactory tmf = null;
		if (Properties.isZlinux()) {
			debug("Default TMF Algorithm: "+TrustManagerFactory.getDefaultAlgorithm());
			tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		} else if(Properties.isWindows() || Properties.isLinux() || Properties.isSolaris()){
			tmf = TrustManagerFactory.getInstance("SunX509");
		} else if (Properties.isAIX()) {
			tmf = TrustManagerFactory.getInstance("IbmX509");
		} else if (Properties.isHPUX()){
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		}
		return tmf;
	}

	/**
	 * Runs the challenge exchange as the side that names aUser. Returns SUCCESS if the peer proves
	 * it holds aKey and ends with OK; returns the peer's raw reply if that reply does not decrypt
	 * to the challenge; returns FAIL on any exception or any other ending.
	 */
	public static String isAuthenticUser(String aUser, PrintWriter aOut, BufferedReader aIn, String aKey) {
		String result = "FAIL";
		try {
			debug("isAuthenticUser: on ["+aUser+"] Start");
			// A fresh challenge on each call, so a reply recorded from an earlier exchange will
			// not match.
			String lRandomkey = (new RandomString(16)).nextString();
			aOut.println(aUser + ":randomkey:" + lRandomkey);
			String lRandomKeyFromServer = aIn.readLine();
			// The peer must return the challenge encrypted with aKey; decrypting it with the same
			// key must give back lRandomkey exactly.
			if (EncryptionUtil.decryptStr(lRandomKeyFromServer, aKey).equals(lRandomkey)) {
				String lhostKeyFromServer = aIn.readLine();
				String lDecryptedHostKey = EncryptionUtil.decryptStr(lhostKeyFromServer, aKey);
				// The peer's host key is decrypted with the shared key and re-encrypted under the
				// challenge value before being echoed back.
				lhostKeyFromServer = EncryptionUtil.encryptStr(lDecryptedHostKey, lRandomkey);
				aOut.println(lhostKeyFromServer);
				// This side's own key goes out under the challenge value, after the echoed peer
				// key; the peer's next line decides the result.
				String lHostKey = EncryptionUtil.encryptStr(aKey, lRandomkey);
				debug("Sending host key");
				aOut.println(lHostKey);
				String lLine = aIn.readLine();
				// A null final line throws on trim, and the catch leaves the result as FAIL.
				if (lLine.trim().equals("OK")) result = "SUCCESS";
			} else {
				error("isAuthenticUser: on ["+aUser+"] Wrong key");
				// Returns the peer's line instead of FAIL, so the caller sees exactly what came
				// back.
				result = lRandomKeyFromServer;
			}
		} catch (Exception e) {
			error("isAuthenticUser: on ["+aUser+"] Exception");
			printStackTrace(e);
		}
		debug("isAuthenticUser: on ["+aUser+"] End");
		return result;
	}

	/**
	 * The same exchange as the overload above, but the first line carries the local host name from
	 * Properties.
	 */
	public static String isAuthenticUser(PrintWriter aOut, BufferedReader aIn, String aKey) {
		String result = "FAIL";
		String lHostName = Properties.getHostName();
		try {
			debug("isAuthenticUser: on ["+lHostName+"] Start");
			String lRandomkey = (new RandomString(16)).nextString();
			aOut.println(lHostName + ":randomkey:" + lRandomkey);
			String lRandomKeyFromClient = aIn.readLine();
			if (EncryptionUtil.decryptStr(lRandomKeyFromClient, aKey).equals(lRandomkey)) {
				String lhostKeyFromClient = aIn.readLine();
				String lDecryptedHostKey = EncryptionUtil.decryptStr(lhostKeyFromClient, aKey);
				lhostKeyFromClient = EncryptionUtil.encryptStr(lDecryptedHostKey, lRandomkey);
				aOut.println(lhostKeyFromClient);
				String lHostKey = EncryptionUtil.encryptStr(aKey, lRandomkey);
				debug("Sending host key");
				aOut.println(lHostKey);
				String lLine = aIn.readLine();
				if (lLine.trim().equals("OK")) result = "SUCCESS";
			} else {
				error("isAuthenticUser: on ["+lHostName+"] Wrong key");
				result = lRandomKeyFromClient;
			}
		} catch (Exception e) {
			error("isAuthenticUser: on ["+lHostName+"] Exception");
			printStackTrace(e);
		}
		debug("isAuthenticUser: on ["+lHostName+"] End");
		return result;
	}

	/**
	 * These log helpers write to clientlogger when a command-line log directory is set, and to the
	 * main logger otherwise.
	 */
	private static void info(String infoToLog){
		if(CommandLine.logDir != null)
			TFACLogger.clientlogger.info(infoToLog);
		else
			TFACLogger.logger.info(infoToLog);
	}

	public static void debug(String debugToLog){
		if(CommandLine.logDir != null)
			TFACLogger.clientlogger.debug(debugToLog);
		else
			TFACLogger.logger.debug(debugToLog);
	}

	private static void error(String errorToLog){
		if(CommandLine.logDir != null)
			TFACLogger.clientlogger.error(errorToLog);
		else
			TFACLogger.logger.error(errorToLog);
	}

	/**
	 * Writes the full stack trace into the debug log rather than to stderr.
	 */
	private static void printStackTrace(Exception e) {
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));
		if(CommandLine.logDir != null)
			TFACLogger.clientlogger.debug("Exception - msg: " + e.getMessage() + " stack trace: " + errors.toString());
		else
			TFACLogger.logger.debug("Exception - msg: " + e.getMessage() + " stack trace: " + errors.toString());
	}

	/**
	 * The next secure connect reloads the key store; Global.protocol and the restricted protocol
	 * set keep their values.
	 */
	public static void reloadStore() {
		socketFactory = null;
	}

	// Checks whether every cipher suite in the comma-separated list is supported
	public static boolean isCipherSuiteSupported(String newCipherSuite) {
		boolean isSupported = false;
		// Checked against the default server socket factory's supported suites, not the enabled
		// suites or the cached socketFactory.
		SSLServerSocketFactory DEFAULT = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
		// An empty input splits into one empty name, which no supported list contains, so the
		// method returns false.
		String[] splitCSList=newCipherSuite.split(",");
		List<String> newCipherList=Arrays.stream(splitCSList).collect(Collectors.toList());
		List<String> currentSupportedCiphers=Arrays.stream(DEFAULT.getSupportedCipherSuites()).collect(Collectors.toList());
		TFACLogger.logger.debug("New Cipher List : "+newCipherList);
		currentSupportedCiphers.forEach(val -> TFACLogger.logger.debug("Supported Cipher List : "+val));
		isSupported=currentSupportedCiphers.containsAll(newCipherList);
		return isSupported;
	}
}
