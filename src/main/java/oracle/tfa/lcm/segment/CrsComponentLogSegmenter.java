/*
 * Rotates CRS log files and lists CRS trace, cdump and incident contents for archival, choosing
 * the mode from the directory's last name element. The base class's segment() streams
 * filesStream(), passes files the archive manager accepts to getArchiveFile(), and calls
 * segment(Path) on the rest. Only trace mode rotates files.
 */
package oracle.tfa.lcm.segment;

import java.io.File;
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
 * Segments CRS component logs
 *
 */
public class CrsComponentLogSegmenter extends ComponentLogSegmenter {
    /** Directory containing CRS component */
    private Path m_crsDir;
    /** is it a cdump directory or not*/
    private boolean m_isCdump;
    /** is it a incident directory or not */
    private boolean m_isIncident;
    /** is it a trace directory or not */
    private boolean m_isTrace;
    /** max log file sized */
    private long m_maxFileSize;

    public CrsComponentLogSegmenter(String lcmHome, LCMPolicy policy, ArchiveFilesManager aMgr, TFADirectory dir) throws LCMException {
        super(lcmHome, policy, aMgr, dir);
        m_crsDir = Paths.get(dir.getDirectoryPath());

        // Path.endsWith compares whole name elements, so /x/trace matches but /x/mytrace does not.
        // A directory matching none of the three leaves every flag false, and filesStream() then
        // yields nothing.
        if(m_crsDir.endsWith("incident")) {
            m_isIncident = true;
        } else if(m_crsDir.endsWith("cdump")) {
            m_isCdump = true;
        } else if(m_crsDir.endsWith("trace")) {
            m_isTrace = true;
        }
        m_maxFileSize = policy().maxLogSize(null);
    }

    @Override
    public Stream<Path> filesStream() {
        Stream<Path> ret = Arrays.stream(new Path[0]);
        try {
            if(m_isTrace) {
                ret = Files.list(m_crsDir);
            } else if(m_isCdump || m_isIncident) {
                // Depth 2 reaches files in dump subdirectories. Files.walk also yields
                // directories, which the base class skips.
                ret = Files.walk(m_crsDir, 2);
            }
        } catch(IOException ioEx) {
            Output.printTrace("IOException with msg " + ioEx.getMessage() + " occurred while streaming files in " + m_crsDir, 1);
        }
        return ret;
    }

    @Override
    public boolean segment(Path logfile) throws LCMException {
        //Segment only if trace flag is true
        if(m_isTrace) {
            boolean isAlertLog = false;
            //check if it is a alert.log
            File f = logfile.toFile();
            // alert.log rotates once it reaches m_maxFileSize. Other files rotate only when their
            // name ends with a digit, so x.log stays and x.l01 is moved.
            if(logfile.endsWith("alert.log")) {
                isAlertLog = true;
                //check if file size > maxFileSize - if not return
                if(f.length() < m_maxFileSize)
                    return false;
            } else {
                String strName = logfile.toString();
                if ( strName.charAt(strName.length() - 1) < '0'
                     ||strName.charAt(strName.length() - 1 ) >'9') {//.lst, .log files
                    return false;
                }
            }
            try {
                // The target sits in the constructor's directory, e.g. alert.log becomes
                // alert.log_YYYYMMDD-hhmmss. An existing target makes the copy or move throw.
                Path toPath = Paths.get(destDir(), logfile.getFileName().toString() + dtExtn());
                // alert.log is copied, given the source's owner, group and permissions, then
                // deleted. Other files are simply moved.
                if(isAlertLog) {
                    Output.printTrace("copying " + logfile + " to " + toPath, 3);
                    Path copyPath = Files.copy(logfile, toPath);
                    cpOwnerAndPerms(logfile, copyPath);
                    Files.delete(logfile);
                } else {
                    Output.printTrace("moving " + logfile + " to " + toPath, 3);
                    Files.move(logfile, toPath);
                }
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

    @Override
    public ArchiveFile getArchiveFile(Path p) {
        Path dPath = null;
        int nc = p.getNameCount();
        if(m_isTrace) {
            // The archive path is the hostname plus the last six name elements, e.g.
            // /a/b/c/d/e/f/g/x with nc=8 gives host/c/d/e/f/g/x. A path with fewer than six
            // elements makes subpath throw IllegalArgumentException.
            dPath = Paths.get(policy().hostname(), p.subpath(nc - 6, nc).toString());
        } else { //cdump, incident 
            dPath = Paths.get(policy().hostname(), p.subpath(nc - 8, nc).toString());
        }
        return new ArchiveFile(p, dPath);
    }
}
