/*
 * Rotates RDBMS trace files that reach the policy's size limit and lists incident and cdump
 * contents for archival. The directory's last name element, fixed at construction, picks the mode.
 * The base class's segment() drives filesStream(), getArchiveFile() and segment(Path) in turn, and
 * only trace mode ever rotates.
 */
package oracle.tfa.lcm.segment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;
import oracle.tfa.lcm.archive.ArchiveFile;
import oracle.tfa.lcm.archive.ArchiveFilesManager;

/**
 * Segments RDBMS logs
 *
 */
public class RdbmsComponentLogSegmenter extends ComponentLogSegmenter {
    /** is it a trace directory or not */
    private boolean m_isTrace = false;
    /** is it a incident directory or not */
    private boolean m_isIncident = false;
    /** is it a cdump directory or not */
    private boolean m_isCdump = false;
    /** maximum log filesize */
    private long m_maxFileSize = 0L;

    public RdbmsComponentLogSegmenter(String lcmHome, LCMPolicy policy,
        ArchiveFilesManager aMgr, TFADirectory dir) throws LCMException {

        super(lcmHome, policy, aMgr, dir);
        // At most one flag is set, since the name equals at most one of the three words. Any other
        // directory gets no files from filesStream().
        String dirName = Paths.get(dir.getDirectoryPath()).getFileName().toString();
        m_isTrace = "trace".equals(dirName) ? true : false;
        m_isIncident = "incident".equals(dirName) ? true : false;
        m_isCdump = "cdump".equals(dirName) ? true : false;
        // getLogInfo() is always empty, so the policy gets no per-log details to size against.
        m_maxFileSize = policy().maxLogSize(getLogInfo());
    }

    public String component() {
        return "RDBMS";
    }

    @Override
    public Stream<Path> filesStream() {
        Stream<Path> ret = Arrays.stream(new Path[0]);
        Path rdbmsDir = Paths.get(tfaDir().getDirectoryPath());
        Output.printTrace("Stream file in dir " + rdbmsDir, 3);

        try {
            if(m_isTrace) {
                // Trace mode lists direct children only. Incident and cdump walk two levels to
                // reach files in their subdirectories.
                ret = Files.list(rdbmsDir);
            } else if(m_isIncident) {
                ret = Files.walk(rdbmsDir, 2);
            } else if(m_isCdump) {
                ret =  Files.walk(rdbmsDir, 2);
            }
        } catch(IOException ioEx) {
            Output.printTrace("IOException with msg " + ioEx.getMessage() + " occurred while streaming files in " + rdbmsDir, 1);
        }
        return ret;
    }

    @Override
    public boolean segment(Path logfile) throws LCMException {
        if(m_isIncident || m_isCdump) { //Do not segment incident/cdump files 
            return false;
        }
        if(m_isTrace) {
            //if logfile size is smaller than maxfilesize - return
            File f = logfile.toFile();
            // Rotation starts at exactly the limit: with a limit of 100 bytes, a 99-byte file is
            // left and a 100-byte file is rotated.
            if(f.length() < m_maxFileSize)
                return false;

            try {
                Path toPath = Paths.get(destDir(), logfile.getFileName().toString() + dtExtn());
                Output.printTrace("copying " + logfile + " to " + toPath, 3);
                // The file is copied, given the source's owner, group and permissions, then
                // deleted, so the rotated file keeps its attributes. If the copy fails, the
                // original stays, and a target that already exists makes Files.copy throw.
                Path copyPath = Files.copy(logfile, toPath);
                cpOwnerAndPerms(logfile, copyPath);
                Files.delete(logfile);
                return true;
            } catch(IOException ioEx) {
                Output.printTrace("IOException with msg " + ioEx.getMessage() + " occurred while segmenting " + logfile, 3);
                // The base class's segment() catches this, prints the trace and goes on to the
                // next file.
                throw new LCMException("couldn't segment " + logfile, ioEx);
            }
        }
        return false;
    }

    /**
     * returns logfile information for logtypes
     * Used by LCMPolicy to check for log size
     * Currently it simply returns empty Map
     * @return log information, currently empty
     */
    private Map<String, String> getLogInfo() {
        return new HashMap<>();
    }

    @Override
    public ArchiveFile getArchiveFile(Path logfile) {
        Path dPath = null;
        int nc = logfile.getNameCount();
        if(m_isTrace) {
            // Trace files keep their last six name elements under the hostname, incident and cdump
            // files their last eight. A shorter path makes subpath throw IllegalArgumentException.
            dPath = Paths.get(policy().hostname(), logfile.subpath(nc - 6, nc).toString());
        } else { //cdump, incident 
            dPath = Paths.get(policy().hostname(), logfile.subpath(nc - 8, nc).toString());
        }
        return new ArchiveFile(logfile, dPath);
    }
}
