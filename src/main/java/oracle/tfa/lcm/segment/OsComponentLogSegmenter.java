/*
 * Hands OS log files straight to archival without rotating them. Only the exact directory /var/log
 * is streamed, and segment(Path) declines every file.
 */
package oracle.tfa.lcm.segment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;
import oracle.tfa.lcm.archive.ArchiveFile;
import oracle.tfa.lcm.archive.ArchiveFilesManager;

/**
 * Segments OS Component logs
 *
 */
public class OsComponentLogSegmenter extends ComponentLogSegmenter {
    /** OS component Directory - /var/log */
    private Path m_osDir;

    public OsComponentLogSegmenter(String lcmHome, LCMPolicy policy,
            ArchiveFilesManager aMgr, TFADirectory dir) throws LCMException {

        super(lcmHome, policy, aMgr, dir);
        m_osDir = Paths.get(dir.getDirectoryPath());
    }

    @Override
    public Stream<Path> filesStream() {
        Stream<Path> ret = Arrays.stream(new Path[0]);
        try {
            // The path string must equal /var/log exactly, or the stream stays empty. Depth 1
            // yields the directory itself plus its direct children, and the base class skips
            // directories.
            if(m_osDir.toString().equals("/var/log"))
                ret =  Files.walk(m_osDir, 1);
        } catch(IOException ioEx) {
            Output.printTrace("IOException with msg " + ioEx.getMessage() + " occurred while streaming files in " + m_osDir, 1);
        }
        return ret;
    }

    @Override
    public boolean segment(Path logfile) throws LCMException {
        //No segmentation required for OS component logs
        return false;
    }

    @Override
    public ArchiveFile getArchiveFile(Path logfile) {
        // Paths.get joins the hostname and the absolute path, so /var/log/messages maps to
        // host/var/log/messages on a Unix file system.
        Path dPath = Paths.get(policy().hostname(), logfile.toString());
        return new ArchiveFile(logfile, dPath);
    }
}
