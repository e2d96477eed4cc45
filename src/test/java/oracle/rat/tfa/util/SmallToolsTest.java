/*
 * Runs each standalone tool through its main and checks what it prints or writes. stdout calls
 * main reflectively in this JVM with System.out swapped. childJava starts a separate JVM on the
 * same classpath with extra environment variables, for mains that exit or read their environment.
 * The cleanup test also uses childJava so that this JVM's DbManager is never opened on its store.
 * tmp gives each test a new directory.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.AHFWalletManager;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.ssh.KeyGen;
import oracle.tfa.lcm.archive.ArchiveMetadata;

import org.junit.Test;

/** The small standalone tools, run through their mains. */
public class SmallToolsTest {

    /** Runs main of a class with args, returning what it printed to stdout. */
    static String stdout(Class<?> main, String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The cast to Object passes the array as main's single argument rather than spreading
            // it as varargs.
            main.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /** Runs a class in a child JVM with extra environment (mains that exit or need their own environment); returns its output. */
    static String childJava(Map<String, String> env, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("child", ".out");
        // Error output is merged into the same file, so the returned text holds both streams.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
        // Added on top of this JVM's environment, which the child inherits.
        pb.environment().putAll(env);
        Process p = pb.start();
        // A child still running after 60 s is killed and the test fails naming the command.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timed out: " + cmd);
        }
        return new String(Files.readAllBytes(out.toPath()));
    }

    static File tmp() throws Exception {
        return Files.createTempDirectory("tools").toFile();
    }

    @Test
    public void grepperPrintsTheLinesMatchingTheRegex() throws Exception {
        File f = new File(tmp(), "g.txt");
        Files.write(f.toPath(), List.of("alpha 1", "beta 2", "alpha 3"));
        // Two of the three lines match; '\r' is removed so the line separator does not matter.
        assertEquals("alpha 1\nalpha 3\n", stdout(Grepper.class, "alpha.*", f.getPath()).replace("\r", ""));
    }

    @Test
    public void sysInfoPrintsTheRamSizeInMegabytes() throws Exception {
        // The output must parse as a positive number.
        assertTrue(Long.parseLong(stdout(SysInfo.class, "ramsize").trim()) > 0);
    }

    @Test
    public void keyGenWritesTheKeyFileAndItsPublicCopy() throws Exception {
        File key = new File(tmp(), "key");
        // The arguments are key type, key file path and comment.
        KeyGen.main(new String[] {"rsa", key.getPath(), "me@host"});
        String line = new String(Files.readAllBytes(key.toPath()));
        // One line of hex digits, then ssh-rsa and the comment; the .pub file must hold the same
        // line.
        assertTrue(line, line.matches("[0-9a-f]+ ssh-rsa me@host\n"));
        assertEquals(line, new String(Files.readAllBytes(new File(key + ".pub").toPath())));
    }

    @Test
    public void writeSslConfigStoresTheEncryptedPasswordsAndKey() throws Exception {
        File home = tmp();
        // ssl.properties goes under internal, so the directory must exist first.
        new File(home, "internal").mkdir();
        // The arguments are home, password and key.
        WriteSSLConfig.main(new String[] {home.getPath(), "secret", "7"});
        java.util.Properties p = new java.util.Properties();
        try (FileInputStream in = new FileInputStream(new File(home, "internal/ssl.properties"))) {
            p.load(in);
        }
        assertEquals("7", p.getProperty("sslKey"));
        // The password is stored encrypted, and decrypt gives the original back.
        assertEquals("secret", EncryptionUtil.decrypt(p.getProperty("clientTrustStorePass")));
    }

    @Test
    public void archiveMetadataAddsTheValueUnderTheKey() throws Exception {
        File meta = new File(tmp(), "meta.json");
        // Key k starts with the single value a.
        Files.write(meta.toPath(), List.of("{\"metaData\":{\"k\":[\"a\"]}}"));
        ArchiveMetadata.main(new String[] {meta.getPath(), "k", "b"});
        String json = new String(Files.readAllBytes(meta.toPath()));
        // Either order of the two values is accepted.
        assertTrue(json, json.contains("\"k\":[\"a\",\"b\"]") || json.contains("\"k\":[\"b\",\"a\"]"));
    }

    @Test
    public void walletManagerSetsASecretFromTheEnvironmentAndGetsItBack() throws Exception {
        File wallet = tmp();
        // Runs in a child so MOS_PASSWORD can be supplied in its environment; -readenv takes the
        // secret from there.
        String set = childJava(Map.of("MOS_PASSWORD", "s3cr3t"), AHFWalletManager.class.getName(), "set", "MOS_PASSWORD", "-wallet", wallet.getPath(), "-readenv");
        assertTrue(set, set.contains("Successfully added/updated property MOS_PASSWORD"));
        // The get must print exactly the secret, with no trailing newline.
        assertEquals("s3cr3t", stdout(AHFWalletManager.class, "get", "MOS_PASSWORD", "-wallet", wallet.getPath()));
    }

    @Test
    public void execCommandReturnsAnOutputLargerThanThePipeBuffer() throws Exception {
        // Set before execCommand runs, as the command is run for the daemon owner.
        Properties.daemonOwner = System.getProperty("user.name");
        // Produces 300000 'a' bytes; the whole output must come back, with trim removing any
        // trailing newline.
        String out = ExecUtil.execCommand(new String[] {"sh", "-c", "head -c 300000 /dev/zero | tr '\\0' a"}, 20, TimeUnit.SECONDS);
        assertEquals(300000, out.trim().length());
    }

    @Test
    public void bdbCleanUpPurgesTheActionsCompletedBeforeThePurgePeriod() throws Exception {
        // layout read by Properties: install properties in ORA_TFA_USER_HOME/.tfa, data dir = tfa home
        File home = tmp(), tfa = new File(home, "tfa_home"), db = new File(tfa, "database/BERKELEY_JE_DB");
        // "../.tfa" resolves to home/.tfa, where the install properties are written.
        for (String d : new String[] {"install", "resources", "bin", "internal", "output", "log", "database/BERKELEY_JE_DB", "../.tfa"})
            new File(tfa, d).mkdirs();
        File tfactl = new File(tfa, "bin/tfactl");
        // A placeholder tfactl, made executable, so the layout has one.
        Files.write(tfactl.toPath(), List.of("#!/bin/sh"));
        tfactl.setExecutable(true);
        Files.write(new File(home, ".tfa/tfa.install.properties").toPath(), List.of("AHF_HOME=" + tfa, "DATA_DIR=" + tfa, "DIAG_DIR=" + tfa + "/log"));
        Files.write(new File(tfa, "tfa_setup.txt").toPath(), List.of("PERL=/usr/bin/perl", "DAEMON_OWNER=" + System.getProperty("user.name")));
        Files.write(new File(tfa, "internal/config.properties").toPath(), List.of("maxLogSize=50", "manageLogsAutoPurgeInterval=60",
            "archbackupdelaymins=60", "dbbackupdelayhours=24", "tfaDbUtlCrsProfileDelay=5", "manageLogsAutoPurge=false"));
        // The old action completed 48 hours ago must be purged under purgePeriod=24, and the one
        // completed now kept.
        Files.write(new File(tfa, "internal/bdbcleanup.properties").toPath(), List.of("purgePeriod=24", "Action=true"));

        // Stores one old and one new completed action; each count must be 1.
        assertTrue(childJava(Map.of(), Actions.class.getName(), db.getPath(), "oldcollection", "newcollection").contains("oldcollection=1 newcollection=1"));
        // ORA_TFA_USER_HOME lets the child find .tfa/tfa.install.properties under home.
        String out = childJava(Map.of("ORA_TFA_USER_HOME", home.getPath()), TFABDBCleanUp.class.getName(), tfa.getPath());
        assertTrue(out, out.contains("Total Action Purged : 1"));
        // Called with only the store path, the child stores nothing and just prints the counts.
        assertTrue(childJava(Map.of(), Actions.class.getName(), db.getPath()).contains("oldcollection=0 newcollection=1"));
    }

    /** Run in a child JVM (this JVM's DbManager stays untouched): stores completed actions (old* completed 2 days ago), then prints the counts. */
    public static class Actions {
        /**
         * a[0] is the store directory; every later argument is an action name.
         */
        public static void main(String[] a) {
            Properties.dbHome = new File(a[0]);
            for (int i = 1; i < a.length; i++) {
                Action act = new Action(a[i], "host1", "tfactl", "");
                // Marks the action complete; for old* names the completion time is then moved back
                // 48 hours.
                act.setActionComplete();
                if (a[i].startsWith("old"))
                    act.setActionCompleteTime(new Date(System.currentTimeMillis() - 48 * 3600 * 1000L));
                act.store();
            }
            System.out.println("oldcollection=" + Action.getAction("oldcollection", "COMPLETE", false).size()
                + " newcollection=" + Action.getAction("newcollection", "COMPLETE", false).size());
            // Closes the store before this child JVM exits.
            DbManager.getInstance().closeConnections();
        }
    }
}
