/*
 * Starts one HTTPS server on loopback for the whole class, using a self-signed certificate made
 * with keytool. It also points this JVM's default HttpsURLConnection socket factory at a context
 * that trusts that certificate. Each test then runs one upload tool (certificate import,
 * HttpsUpload in a child JVM, SRUpload, ObsArchiveStoreConnector). It checks what the handler kept
 * under the request path. The stored map is the only state shared between server threads and test
 * code. stopServer restores the default factory and clears the URL properties the tests set.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import oracle.rat.tfa.ssh.SRUpload;
import oracle.tfa.lcm.archive.ObsArchiveStoreConnector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The upload tools against an HTTPS server on loopback that keeps what is PUT (a stand-in for the remote service). */
public class UploadToolsTest {

    /**
     * Used as the password for the server keystore and its key, and for the client store built in
     * the import test.
     */
    static final String PASS = "changeit";
    static File dir, serverJks;
    static HttpsServer server;
    static String base;
    static SSLSocketFactory defaultFactory;
    /**
     * A concurrent map because the handler writes from executor threads while test threads read.
     */
    static final Map<String, byte[]> stored = new ConcurrentHashMap<>();

    /**
     * Each test fails after 60 seconds instead of hanging on a stuck connection.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startServer() throws Exception {
        dir = Files.createTempDirectory("upload").toFile();
        serverJks = new File(dir, "server.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "srv", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS",
            "-keystore", serverJks.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
        // A nonzero exit stops setup before the keystore file is read.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(serverJks)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The server's own keystore also serves as trust material, so clients built from this
        // context accept the server's certificate.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", UploadToolsTest::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // a connection that sends no request must not block the others
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        // in this JVM the tools trust the server's certificate
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This affects only connections made in this JVM. The child JVM in the HttpsUpload test
        // gets trust through javax.net.ssl system properties instead.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /** Keeps PUT bodies by path; GET returns them, DELETE removes them. */
    static void handle(HttpExchange ex) throws java.io.IOException {
        // Handles every method other than PUT and DELETE, including POST and HEAD, as a GET.
        String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
        // The request body is read in full before responding, whatever the method.
        byte[] body = ex.getRequestBody().readAllBytes(), reply = "OK".getBytes();
        int code = 200;
        if (m.equals("PUT")) {
            stored.put(path, body);
            code = 201;
        } else if (m.equals("DELETE")) {
            stored.remove(path);
        } else if ((reply = stored.get(path)) == null) {
            code = 404;
            reply = new byte[0];
        }
        // A length of -1 means no response body. This covers a 404, and also a stored empty body.
        // A PUT answers 201 with the 2 bytes "OK". A DELETE of an absent path still answers 200.
        ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Restores the factory so that later test classes in the same JVM do not inherit the trust
        // setting.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        System.clearProperty("tfa.mos.url");
        System.clearProperty("tfa.obs.url");
    }

    /**
     * Writes into the shared temp directory with the platform charset; reusing a name overwrites
     * the earlier file.
     */
    static File file(String name, String content) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void importCertIntoStoreAddsTheServerCertificate() throws Exception {
        // A fresh subdirectory keeps this store apart from the server's keystore.
        File store = new File(Files.createTempDirectory(dir.toPath(), "store").toFile(), "client.jks");
        KeyStore ks = KeyStore.getInstance("JKS");
        // Loading with nulls creates an empty keystore. It is saved so the tool opens an existing
        // file with PASS.
        ks.load(null, null);
        try (FileOutputStream out = new FileOutputStream(store)) {
            ks.store(out, PASS.toCharArray());
        }
        // The tool's captured standard output must be exactly SUCCESS after trimming.
        assertEquals("SUCCESS", SmallToolsTest.stdout(ImportCertIntoStore.class, "-url", base + "/", "-store", store.getPath(), "-pass", PASS).trim());
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, PASS.toCharArray());
        }
        // The server certificate is expected under the alias tfa_mos_0.
        assertTrue(ks.isCertificateEntry("tfa_mos_0"));
    }

    @Test
    public void httpsUploadPutsTheFileToTheConfiguredUrl() throws Exception {
        // Lays out an AHF home. Its install.properties names a common data directory holding the
        // per-user config and wallet for user tester.
        File ahf = new File(dir, "ahf"), common = new File(dir, "common"), conf = new File(common, "config/user_tester");
        ahf.mkdirs();
        conf.mkdirs();
        Files.write(new File(ahf, "install.properties").toPath(), List.of("COMMON_DATA_DIR=" + common));
        Files.write(new File(conf, "ahf.properties").toPath(), List.of("oss.https.url=" + base + "/oss", "oss.https.user=tester"));
        new TFAWallet(new File(common, "wallet/user_tester").getPath()).addProperty("oss.https.password", "pw");
        File f = file("report.txt", "report");
        // Runs in a child JVM so the truststore properties are in place when that JVM starts.
        String out = SmallToolsTest.childJava(Map.of(), "-Djavax.net.ssl.trustStore=" + serverJks, "-Djavax.net.ssl.trustStorePassword=" + PASS,
            HttpsUpload.class.getName(), "-upload", "oss", "-id", "42", "-ahfhome", ahf.getPath(), "-u", "tester", "-f", f.getPath());
        assertTrue(out, out.contains("Successfully uploaded files to oss"));
        // The expected key is the configured URL path /oss, then the -id value 42, then the file
        // name.
        assertArrayEquals("report".getBytes(), stored.get("/oss/42/report.txt"));
    }

    @Test
    public void srUploadPutsTheFileToTheSrOfTheSettingsUrl() throws Exception {
        // Set before SRUpload is constructed; stopServer clears it.
        System.setProperty("tfa.mos.url", base + "/upload/issue");
        File ahf = new File(dir, "ahf_sr"), common = new File(dir, "common_sr");
        ahf.mkdirs();
        Files.write(new File(ahf, "install.properties").toPath(), List.of("COMMON_DATA_DIR=" + common));
        TFAWallet wallet = new TFAWallet(new File(common, "walletuser_root").getPath());
        wallet.addProperty("MOS_USER", "me@example.com");
        wallet.addProperty("mos.https.password", "pw");
        SRUpload up = new SRUpload(ahf.getPath());
        up.sr = "3-1234";
        up.fileToUpload = file("trace.txt", "trace").getPath();
        // upload is expected to return 0.
        assertEquals(0, up.upload());
        // The expected path is the settings URL path, then the SR number, then the file name.
        assertArrayEquals("trace".getBytes(), stored.get("/upload/issue/3-1234/trace.txt"));
    }

    @Test
    public void obsConnectorPutsGetsAndDeletesAnObject() throws Exception {
        System.setProperty("tfa.obs.url", base + "/bucket");
        String local = file("obj.txt", "object").getPath(), back = new File(dir, "back.txt").getPath();
        // Each call passes an operation, credentials, a local path and an object name. The get
        // call writes the fetched object to back.
        ObsArchiveStoreConnector.main(new String[] {"put", "u:p", local, "lcm/obj.txt"});
        ObsArchiveStoreConnector.main(new String[] {"get", "u:p", back, "lcm/obj.txt"});
        assertEquals("object", new String(Files.readAllBytes(new File(back).toPath())));
        ObsArchiveStoreConnector.main(new String[] {"delete", "u:p", local, "lcm/obj.txt"});
        // Checks the server's map directly, since DELETE removed the key there.
        assertTrue(!stored.containsKey("/bucket/lcm/obj.txt"));
    }
}
