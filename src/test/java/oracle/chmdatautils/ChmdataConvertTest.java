/*
 * Runs ChmdatautilsMain.run against a temporary directory laid out like a CHM input tree and
 * checks what lands in the output directory. Each test calls layout first, which sets the fields
 * in, out, log and json. The run helper asks for the window 03.00.00 to 04.30.00, so the tests
 * expect hour files for 03 and 04 and nothing for 02. The last test swaps System.out to read the
 * message and restores it in a finally block.
 */
package oracle.chmdatautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import oracle.chmdatautils.common.ChmdataHelper;
import oracle.chmdatautils.common.ChmdatautilsMain;

import org.junit.Test;

/** ChmdatautilsMain writes the hourly CHM JSON data between two times as .gz files. */
public class ChmdataConvertTest {

    /**
     * Set by layout; JUnit builds a new instance for each test, so every test gets its own
     * temporary tree.
     */
    File in, out, log, json;

    void layout() throws Exception {
        File base = Files.createTempDirectory("chm").toFile();
        in = new File(base, "in");
        out = new File(base, "out");
        log = new File(base, "log");
        // Input files go in crsdata/<node name>/crf/db/json under in, and mkdirs also creates in
        // and crsdata.
        json = new File(in, "crsdata/" + ChmdataHelper.getNodeName() + "/crf/db/json");
        json.mkdirs();
        out.mkdirs();
        log.mkdirs();
    }

    static String record(String time) {
        // a sample as CHM writes it, one JSON object a line, padded to the size of a real sample
        return "{\"TIMESTAMP\":\"" + time + "\",\"HOSTNAME\":\"node1\",\"SUMMARY\":{\"CpuUsage[%]\":1},\"PROCESS\":\"" + "x".repeat(6000) + "\"}";
    }

    /**
     * Reads the whole decompressed file into one string using the platform default charset.
     */
    static String gunzip(File f) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(f))) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Returns the tool's exit code, which the tests expect to be 0 on success and -1 for a bad log
     * directory.
     */
    int run() throws Exception {
        return ChmdatautilsMain.run(new String[] {"-inputDir", in.getPath(), "-outputDir", out.getPath(),
            "-startTime", "2024-01-02 03.00.00", "-endTime", "2024-01-02 04.30.00", "-logDir", log.getPath()});
    }

    @Test
    public void hourlyFilesOfTheMetaVersionAreCopiedAsZips() throws Exception {
        layout();
        String host = ChmdataHelper.getNodeName();
        // The meta file is expected in the output under its own name, not gzipped.
        Files.write(new File(json, "chmosmeta_210000.json").toPath(), List.of("{}"));
        for (String h : new String[] {"02", "03", "04"})
            Files.write(new File(json, "chmosdata_" + host + "_2024-01-02-" + h + "00.log").toPath(), List.of(record("2024-01-02 " + h + ".00.05")));
        assertEquals(0, run());
        assertTrue(new File(out, "chmosmeta_210000.json").exists());
        assertEquals(record("2024-01-02 03.00.05") + "\n", gunzip(new File(out, "chmosdata_" + host + "_2024-01-02-0300.log.gz")));
        assertTrue(new File(out, "chmosdata_" + host + "_2024-01-02-0400.log.gz").exists());
        // Three entries are the meta file plus the 0300 and 0400 zips; the 0200 hour before the
        // start time is left out.
        assertEquals(3, out.list().length);
    }

    @Test
    public void aLocalJsonDumpIsSplitIntoHourlyZips() throws Exception {
        layout();
        // With this header file next to the dump, the output is named after the HOSTNAME in the
        // records (node1), not after getNodeName.
        new File(json, "localdump.hdr").createNewFile();
        List<String> dump = new ArrayList<>();
        // 02.50.05 falls before the window, 03.00.05 and 03.30.05 go to hour 03, and 04.00.05
        // starts hour 04; only that start is checked, so where 04.40.05 goes is not asserted.
        for (String t : new String[] {"02.50.05", "03.00.05", "03.30.05", "04.00.05", "04.40.05"})
            dump.add(record("2024-01-02 " + t));
        Files.write(new File(json, "jsondump.l0").toPath(), dump);
        assertEquals(0, run());
        // trim drops the line break after the second record.
        assertEquals(record("2024-01-02 03.00.05") + "\n" + record("2024-01-02 03.30.05"),
            gunzip(new File(out, "chmosdata_node1_2024-01-02-0300.log.gz")).trim());
        assertTrue(gunzip(new File(out, "chmosdata_node1_2024-01-02-0400.log.gz")).startsWith(record("2024-01-02 04.00.05")));
    }

    @Test
    public void aLogDirThatIsNoDirectoryIsReportedAsSuch() throws Exception {
        layout();
        // An ordinary file passed as -logDir must be rejected.
        File file = new File(log, "file");
        file.createNewFile();
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush makes sure the message is in the buffer before it is read.
        System.setOut(new PrintStream(said, true));
        try {
            assertEquals(-1, ChmdatautilsMain.run(new String[] {"-inputDir", in.getPath(), "-outputDir", out.getPath(),
                "-startTime", "2024-01-02 03.00.00", "-endTime", "2024-01-02 04.30.00", "-logDir", file.getPath()}));
        } finally {
            System.setOut(old);
        }
        // The captured output doubles as the failure message.
        assertTrue(said.toString(), said.toString().contains(file.getPath() + " is not a directory"));
    }
}
