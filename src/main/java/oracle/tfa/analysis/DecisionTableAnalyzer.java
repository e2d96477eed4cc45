/*
 * Runs the decision-table Python script as a child process and records its usable result files.
 * doExecute makes a per-run directory under the repository's tmp folder, keeps it in m_workDir and
 * passes it to the script via --workDir. After a zero exit code, result files over 150 bytes go
 * into the inherited results map. close deletes that directory.
 */
package oracle.tfa.analysis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Analyzer Type to invoke DT Analyzer.
 * 
 * Runs the python script runDt.py in a fresh work directory and picks up
 * results.txt and results.json from there.
 *
 */
public class DecisionTableAnalyzer extends Analyzer {

    /**
     * Null until doExecute names the run directory, so close on an analyzer that never got that
     * far deletes nothing.
     */
    private Path m_workDir = null;
    
    DecisionTableAnalyzer() {
        super(ANALYZER_NAME.DT_ANALYZER);
    }

    @Override
    public void doExecute(String[] args) throws AnalyzerException {
        try {
            // variables used to form a command to invoke Decision table
            String repoDir = System.getProperty("unittest.repository");
            // A set unittest.repository property replaces the RepositoryManager directory.
            if (null == repoDir) {
                repoDir = RepositoryManager.getInstance().getDirectory();
            }
            // E.g. a start at epoch millisecond 1000 gives <repo>/tmp/run_1000.
            final long dateNow = Instant.now().toEpochMilli();
            m_workDir = Paths.get(repoDir,"tmp", "run_" + dateNow);
            Files.createDirectories(m_workDir);
            String tfaHome = System.getProperty("unittest.tfahome");
            if (null == tfaHome) {
                tfaHome = Properties.tfaHome;
            }
            Path pythonBin = Paths.get(Properties.ahfHome, "python", "bin", "python3");
            // The fallback interpreter is not checked; if it is absent, start() throws an
            // IOException.
            if(!pythonBin.toFile().exists()){
                pythonBin = Paths.get(tfaHome, "ext", "orachk", "build", "Python37", "bin", "python3");
            }
            final Path dtBin = Paths.get(Properties.ahfHome, "tfa", "ext", "analyzers", "dt", "runDt.py");
            // build dt command
            final List<String> cmd = new ArrayList<>();
            cmd.add(pythonBin.toString());
            cmd.add(dtBin.toString());
            cmd.add("--workDir="+ m_workDir);
            for (final String arg : args) {
                cmd.add(arg);
            }

            int exitValue = 0;
            final ProcessBuilder pb = new ProcessBuilder(cmd);
            // Inherited streams need no draining while the script runs.
            Process process = pb.redirectError(ProcessBuilder.Redirect.INHERIT)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            // Each interrupted waitFor uses one of ten attempts and the interrupt is swallowed;
            // after ten, the loop ends even if the process still runs.
            int runs = 10; // retry the wait at most 10 times if interrupted
            while (process.isAlive() && runs > 0) { 
                try {
                    exitValue = process.waitFor();
                }catch(InterruptedException ie){}
                runs -= 1;
            }
            // Otherwise exitValue keeps the last waitFor result or its initial 0.
            if (!process.isAlive())
                exitValue = process.exitValue();
            if(exitValue!=0)
                throw new AnalyzerException(pb.command().toString() + " finished with exit code " + exitValue);
            final Path resultsPath = Paths.get(m_workDir.toString(),"results.txt");
            // A results.txt of 150 bytes or fewer is ignored; a larger one sets m_resolutions to
            // 1, making foundResolutions() true.
            if (Files.exists(resultsPath) && resultsPath.toFile().length()>150) {
                m_resultsMap.put(ANALYZER_RESULT_TYPES.TXT, resultsPath);
                m_resolutions=1;
            }
            final Path resultsPathJson = Paths.get(m_workDir.toString(),"results.json");
            // Same size rule, but the JSON file leaves the resolution count alone.
            if (Files.exists(resultsPathJson) && resultsPathJson.toFile().length()>150) {
                m_resultsMap.put(ANALYZER_RESULT_TYPES.JSON, resultsPathJson);
            }
        }catch (IOException ie) {
            throw new AnalyzerException("IOException in doExcecute", ie);
        }       
    }
    
    @Override
    public void close() throws AnalyzerException {
        // Any value of unittest.skipclose leaves the work directory on disk.
        if(null != System.getProperty("unittest.skipclose")) {
            return;
        }
        try {
            if (null != m_workDir) {
                 FileUtils.deleteDirectory(m_workDir.toFile());
            }
        } catch (IOException e) {
            throw new AnalyzerException("Exception while cleanup analyzer run", e);
        }
    }
}
