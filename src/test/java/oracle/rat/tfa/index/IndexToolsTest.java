/*
 * Tests the TFA index tools end to end on one on-disk index, built once before any test from two
 * event records. Because tests share that index, NAME_ASCENDING with the a_ to d_ prefixes makes
 * export and search run while both records still exist, before the manager deletes ORA600. The
 * stdout helper captures printed output for tools that only print. The last test uses its own
 * in-memory index to check that ProtectWrite lets a second writer in after the first ends.
 */
package oracle.rat.tfa.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.ProtectWrite;
import oracle.tfa.util.LuceneIndexUtil882;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** TFAIndexer writes JSON records, TFAIndexSearcher finds them, TFAIndexManager deletes them, LuceneIndexUtil882 exports them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IndexToolsTest {

    /**
     * Relative path, so it resolves against the working directory the tests run in.
     */
    static final String TFA_HOME = "src/main/tfa/tfa_home";
    static File dir;
    static String index;

    @BeforeClass
    public static void indexTwoEvents() throws Exception {
        dir = Files.createTempDirectory("idx").toFile();
        index = new File(dir, "index").getPath();
        File json = new File(dir, "events.json");
        // The records differ in event_id, name, timestamp (one day apart) and content; only the
        // second contains the word exception.
        Files.write(json.toPath(), List.of(
            "{\"data_type\": \"event\", \"hostname\": \"host1\", \"timestamp\": 20240102030405000, \"event_id\": \"ORA600\", \"name\": \"ORA-00600\", \"content\": \"ORA-00600 internal error\"}",
            "{\"data_type\": \"event\", \"hostname\": \"host1\", \"timestamp\": 20240103030405000, \"event_id\": \"ORA7445\", \"name\": \"ORA-07445\", \"content\": \"ORA-07445 exception encountered\"}"));
        TFAIndexer.main(new String[] {"-tfahome", TFA_HOME, "-indexloc", index, "-jsonFile", json.getPath()});
    }

    @AfterClass
    public static void offlineModeOff() {
        // Resets the static flag so test classes run afterwards see it false.
        Global.offlineMode = false;
    }

    /**
     * Swaps System.out for a buffer, runs r, and restores the old stream even if r throws.
     */
    static String stdout(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void a_exportWritesEveryIndexedRecordAsAJsonLine() throws Exception {
        File export = new File(dir, "export.json");
        // Runs before the deletion in c, so both records are expected.
        LuceneIndexUtil882.main(new String[] {"-export", "-indexloc", index, "-efile", export.getPath()});
        List<String> lines = Files.readAllLines(export.toPath());
        assertEquals(2, lines.size());
        // The order of exported lines is not assumed, so either line may hold ORA600.
        assertTrue(lines.get(0).contains("\"event_id\":\"ORA600\"") || lines.get(1).contains("\"event_id\":\"ORA600\""));
    }

    @Test
    public void b_searcherPrintsTheRecordsMatchingAWordOfTheContent() {
        String out = stdout(() -> {
            // Runnable cannot throw checked exceptions, so they are rethrown unchecked.
            try { TFAIndexSearcher.main(new String[] {"-tfahome", TFA_HOME, "-indexloc", index, "-json", "{\"data_type\":\"event\",\"content\":\"exception\"}"}); }
            catch (Exception e) { throw new RuntimeException(e); }
        });
        assertTrue(out, out.startsWith("{\"Result\":[{") && out.contains("\"name\":\"ORA-07445\""));
        assertFalse(out, out.contains("ORA-00600"));
    }

    @Test
    public void c_managerDeletesTheRecordsMatchingTheQuery() {
        TFAIndexManager.main(new String[] {"-tfahome", TFA_HOME, "-indexloc", index, "-json", "{\"data_type\":\"event\",\"event_id\":\"ORA600\"}"});
        // indexSearch returns the result text instead of printing it; filtering on data_type alone
        // matches every remaining event.
        String left = TFAIndexSearcher.indexSearch(new String[] {"-tfahome", TFA_HOME, "-indexloc", index, "-json", "{\"data_type\":\"event\"}"});
        assertTrue(left, left.contains("ORA7445"));
        assertFalse(left, left.contains("ORA600"));
    }

    @Test
    public void d_aSecondWriterGetsTheIndexOnceTheFirstEndsItsWrite() throws Exception {
        IndexWriter iw = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(new StandardAnalyzer()));
        ProtectWrite pw = new ProtectWrite();
        assertTrue(pw.beginWrite(iw));
        // A one-element array lets the lambda hand its result back to this thread.
        boolean[] second = new boolean[1];
        Thread t = new Thread(() -> second[0] = pw.beginWrite(iw));
        t.start();
        // The pause is meant to let the second thread call beginWrite while the first write is
        // still held.
        Thread.sleep(50);
        assertTrue(pw.endWrite(iw));
        // join makes the second thread's write to second[0] visible here.
        t.join();
        assertTrue(second[0]);
        iw.close();
    }
}
