/*
 * Runs a TLS listener thread that loads a JKS keystore, picks a bind address and port, and
 * requires client certificates. It removes restricted protocols, chooses cipher suites, then
 * accepts connections in a loop and hands each one to a MessageHandler on its own thread.
 * stopThread clears the listening flag, and the 5-second accept timeout lets the loop see that
 * change. In loopback mode an ephemeral port is bound and written to Properties, Global and the
 * port-mapping file. An IOException exits the process, while any other Throwable triggers a TFA
 * restart.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TFAUtil;
import oracle.tfa.common.HsJvmHeapDumper;

public class ConnectionAcceptor extends Thread {

	/**
	 * The accept loop checks this flag on every pass. stopThread, a thread interrupt or a
	 * ThreadInterruptedException clears it.
	 */
	private boolean listening = true;

	public ConnectionAcceptor() {
		// Install a heap dump handler for this thread
		HsJvmHeapDumper.installDumper(this);

	}

	/**
	 * Stop thread.
	 */
	public synchronized void stopThread() {
		// The loop ends within about one accept timeout (5 seconds), because the flag is only read
		// after accept returns or times out.
		this.listening = false;
	}

	public void run() {
		SSLServerSocket serverSocket = null;
		SSLSocket socket = null;

		// The same keystore file serves as the JVM-wide default trust store through the system
		// properties below. The default trust manager picked by sc.init reads those properties.
		String keyStore = Properties.keyStore;

		char[] passphrase = Properties.serverTrustStorePassword.toCharArray();
		char[] password = Properties.serverKeyStorePassword.toCharArray();

		System.setProperty("javax.net.ssl.trustStore", keyStore);
		System.setProperty("javax.net.ssl.trustStorePassword", Properties.serverTrustStorePassword);
		System.setProperty("javax.net.ssl.keyStorePassword", Properties.serverKeyStorePassword);
		// Restrict HTTPS to TLS 1.2
		System.setProperty("https.protocols", "TLSv1.2");

		TFACLogger.logger.info("Connection Acceptor Thread started");
		TFACLogger.logger.info("Setting port in ConnectionAcceptor " + Properties.getSocketPort());
		// A value of -1 means no free port was found, so the thread returns before any socket or
		// keystore work.
		int serverPort = new Integer(Properties.getSocketPort());

		if (serverPort == -1) {
			TFACLogger.logger.error("Could not find a free port to run TFA");
			return;
		}

		Global.setSocketPort(serverPort);

		try {

			KeyStore ks = KeyStore.getInstance("JKS");
			// The keystore is opened with the trust-store password, while kmf.init below uses the
			// key-store password.
			ks.load(new FileInputStream(keyStore), passphrase);

			Properties.serverCertExpDate = Security.getCertExpDate(ks);
			Properties.serverCertValidFrom = Security.getCertValidFrom(ks);

			// Get system specific key manager
			String operatingSystem = Properties.platform;

			TFACLogger.logger.debug("OS Name : " + operatingSystem);

			KeyManagerFactory kmf = SocketManager.getSystemSpecificKeyManager();

			// A null factory means the platform has no matching key manager, so the thread ends
			// without listening.
			if (null == kmf) {
				TFACLogger.logger.error("Platform " + operatingSystem + " is not supported.");
				return;
			}

			kmf.init(ks, password);

			if (Global.protocol == null) {
				// Use TLSv1.2 on Java 1.7 and later, plain TLS otherwise
				String version = System.getProperty("java.version");
				// The protocol is derived from the first three characters of java.version. For
				// example, "1.8.0_281" gives "1.8", which parses to 1.8; that is at least 1.7, so
				// TLSv1.2 is chosen.
				version = version.substring(0, Math.min(3, version.length()));
				if (new Double(version) >= 1.7)
					Global.protocol = "TLSv1.2";
				else
					Global.protocol = "TLS";

			}

			TFACLogger.logger.debug("Restricted Protocols : " + Global.restrictedProtocols);

			TFACLogger.logger.debug("SSLContext Protocol : " + Global.protocol);
			SSLContext sc = SSLContext.getInstance(Global.protocol);
			// Null trust managers and a null random source select the JSSE defaults.
			sc.init(kmf.getKeyManagers(), null, null);
			SSLServerSocketFactory ssf = sc.getServerSocketFactory();

			String bindAddress = Properties.getHostName();
			TFACLogger.logger.debug("Local Host : " + bindAddress);

			String newaddr = bindAddress;
			try {
				// In ATP environments the bind host is replaced by either the admin-network IP
				// from the map or the host name with "-backup" appended. That name is resolved
				// only for logging, so an UnknownHostException returns to the original host.
				if (Properties.envType != null && Properties.envType.equals("ATP")) {
					if (Global.atpccUseAdminIp) {
						TFACLogger.logger.info(
								"ATPCC Admin Network IP : " + Global.atpccAdminIpMap.get(bindAddress) + " For Host : " + bindAddress);
						newaddr = Global.atpccAdminIpMap.get(bindAddress);
					} else {
						newaddr = bindAddress + "-backup";
						TFACLogger.logger
								.info("ATP Backup Network IP : " + InetAddress.getByName(newaddr));
						TFACLogger.logger.info("ATP Backup Network Host : " + newaddr);
					}
				}
			} catch (UnknownHostException e) {
				newaddr = bindAddress;
				TFACLogger.logger
						.warn("Backup ATP Network Not Found Using Network IP : " + InetAddress.getByName(newaddr));
				TFACLogger.logger.warn("ATP Network Host : " + newaddr);
			}

			// In public mode, Windows binds every interface on the configured port, while other
			// platforms bind only newaddr with a backlog of 5.
			if (Properties.publicIp) {
				if (Properties.isWindows()){
					serverSocket = (SSLServerSocket) ssf.createServerSocket(serverPort);
				} else {
					serverSocket = (SSLServerSocket) ssf.createServerSocket(serverPort, 5, InetAddress.getByName(newaddr));
				}
			} else {
				// We will listen on loopback address
				TFACLogger.logger.info("Starting Connection Acceptor on LoopBack Address localhost/127.0.0.1");
				// Port 0 lets the OS pick a free loopback port. That actual port is then read back
				// and published, and the host-to-port mapping is keyed by the host name.
				serverSocket = (SSLServerSocket) ssf.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
				serverPort = serverSocket.getLocalPort();
				Properties.getInstance().writePortToFile(serverPort);
				Global.setSocketPort(serverPort);
				Properties.setSocketPort(Integer.toString(serverPort));

				Map<String, Integer> portMapping = Global.getPortMapping();
				if (null == portMapping)
					portMapping = new HashMap<String, Integer>();

				portMapping.put(bindAddress, serverPort);

				Properties.writePortMappingToFile(portMapping);

				Global.setPortMapping(portMapping);
			}

			// Set timeout so that the accept loop can check the listening flag
			serverSocket.setSoTimeout(5000);

			// A handshake from a client without a valid certificate is rejected.
			serverSocket.setNeedClientAuth(true);

			// Protocols on the restricted list are dropped. For example, enabled {TLSv1, TLSv1.2,
			// TLSv1.3} with TLSv1 restricted leaves {TLSv1.2, TLSv1.3}. The HashSet does not keep
			// the socket's order.
			String[] protocols = serverSocket.getEnabledProtocols();
			Set<String> providedProtocols = new HashSet<String>();
			for (String p : protocols) {
				if (!Global.restrictedProtocols.contains(p))
					providedProtocols.add(p);
			}
			TFACLogger.logger.info("EnabledProtocol : " + providedProtocols);
			serverSocket.setEnabledProtocols(providedProtocols.toArray(new String[0]));
			Global.availableProtocols = new ArrayList<String>(providedProtocols);

			TFACLogger.logger.info("Inet Address : " + serverSocket.getInetAddress());
			TFACLogger.logger.info("Port : " + serverSocket.getLocalPort());

			List<String> providedCipherSuite = Arrays.stream(serverSocket.getSupportedCipherSuites()).collect(Collectors.toList());
			// The configured cipher list is used only when every entry is supported; otherwise the
			// whole default list is used instead.
			boolean isContained = providedCipherSuite.containsAll(Properties.cipherList);
			TFACLogger.logger.debug("TFA Cipher List : " + Properties.cipherList);
			providedCipherSuite.forEach(x -> TFACLogger.logger.debug("Supported Cipher List : " + x));

			Properties.setKeystoresUpdated(true);

			// set different cipher suites
			String[] enabledCipherSuites = null;
			if (isContained) {
				enabledCipherSuites = Properties.cipherList.toArray(new String[0]);
				TFACLogger.logger.debug("Trying to enable Cipher Suites : " + Properties.cipherList);
			} else {
				enabledCipherSuites = Properties.defaultCipherList.toArray(new String[0]);
				TFACLogger.logger.debug("Trying to enable Cipher Suites : " + Properties.defaultCipherList);
			}

			serverSocket.setEnabledCipherSuites(enabledCipherSuites);

			// This logs the suites actually in effect after setEnabledCipherSuites.
			for (String es : serverSocket.getEnabledCipherSuites()) {
				TFACLogger.logger.info("Cipher Suite Enabled : " + es);
			}

			while (listening) {

				try {

					// accept blocks for at most 5 seconds and then throws SocketTimeoutException,
					// which is caught below so the flag is rechecked.
					socket = (SSLSocket) serverSocket.accept();

					if (null != socket) {

						socket.setKeepAlive(true);

						// Certificate validity is checked for each connection. A "FAIL" status
						// skips the handler for this connection, and a "WARNING" status is logged
						// but the connection is still served.
						String status = Properties.getCertValidityStatus("server");

						if(status.startsWith("WARNING - Certificate")) {
							TFACLogger.logger.warn(status);
						} else if(status.startsWith("FAIL - Certificate")) {
							TFACLogger.logger.error(status);
							continue;
						}

						(new Thread(new MessageHandler(socket))).start();
					}

				} catch (SocketTimeoutException s) {
					TFACLogger.logger.debug("SocketTimeoutException while listening");
				} catch (ThreadInterruptedException threadInterrupted) {
					TFACLogger.logger.debug("ThreadInterruptedException while listening");
					listening = false;
				} catch (Exception e) {
					TFACLogger.logger.error("Exception while listening");
					e.printStackTrace();
				} catch (OutOfMemoryError ex) {
					// The rethrown error is caught by the outer Throwable handler, which closes
					// the sockets again and restarts TFA.
					closeSocket(serverSocket, socket);
					throw ex;
		  		    }

				// Thread.interrupted also clears the interrupt status.
				if (Thread.interrupted()) {
					TFACLogger.logger.info("ConnectionAcceptor is Interrupted");
					listening = false;
				}
			}

			TFACLogger.logger.warn("Received Message to shutdown");
			closeSocket(serverSocket, socket);
		} catch (IOException e) {
			e.printStackTrace();
			TFACLogger.logger.error("Could not listen on port : " + serverPort);

			// Bind failures and keystore read errors end the whole process with status -1.
			closeSocket(serverSocket, socket);

			System.exit(-1);
		} catch (Throwable e) {
			e.printStackTrace();

			closeSocket(serverSocket, socket);

			try {
				// After a restart request the thread sleeps 30 seconds; if the restart itself
				// throws, the process exits.
				TFAUtil.restartTFA();
				Thread.sleep(30000);
			} catch (InterruptedException ex) {
			} catch (Throwable th) {
				System.exit(-1);
			}
		} 
		finally {
			// This call repeats the close already done on the normal and error paths; closeSocket
			// skips sockets that are already closed.
			closeSocket(serverSocket, socket);
		}

		TFACLogger.alertlogger.info("Thread Completed");
	}

	/**
	 * Close socket.
	 *
	 * @param serverSocket the server socket
	 * @param socket the socket
	 */
	private void closeSocket(SSLServerSocket serverSocket, SSLSocket socket) {

                // The last accepted socket is closed first, then the server socket. Each is
                // guarded by null and isClosed checks so repeated calls do nothing, and close
                // errors are logged rather than thrown.
                if (socket != null && !socket.isClosed()) {
                        try {
                                socket.close();
                                TFACLogger.alertlogger.info("Closing SSL Socket");
                        } catch (IOException io) {
                                TFACLogger.logger.error("IOException while closing SSL Socket : " + io.getMessage(), io);
                        }
                }

                if (serverSocket != null && !serverSocket.isClosed()) {
                        try {
                                serverSocket.close();
                                TFACLogger.alertlogger.info("Closing SSL Server Socket");
                        } catch (IOException io) {
                                TFACLogger.logger.error("IOException while closing SSL Server Socket : " + io.getMessage(), io);
                        }
                }
	}

	/**
	 * Logs the socket's address, port and client-auth/client-mode settings at debug level.
	 */
	private static void printServerSocketInfo(SSLServerSocket s) {
		// Report on the secure serversocket being created:
		TFACLogger.logger.debug("Server socket class: " + s.getClass());
		TFACLogger.logger.debug("   Socker address = " + s.getInetAddress().toString());
		TFACLogger.logger.debug("   Socker port = " + s.getLocalPort());
		TFACLogger.logger.debug("   Need client authentication = " + s.getNeedClientAuth());
		TFACLogger.logger.debug("   Want client authentication = " + s.getWantClientAuth());
		TFACLogger.logger.debug("   Use client mode = " + s.getUseClientMode());
	}

}
