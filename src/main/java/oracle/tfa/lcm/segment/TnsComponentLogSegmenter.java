/*
 * Rotates TNS listener trace files and lists listener alert, trace and cdump contents for
 * archival. The constructor picks one mode from the directory's last name element, and for a
 * listener directory it redirects the listing to the alert subdirectory. The base class's
 * segment() then streams, archives and rotates files, with only trace mode rotating.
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
 * Segments TNS component logs
 *
 */
public class TnsComponentLogSegmenter extends ComponentLogSegmenter {
    /** TNS listener directory */
    private Path m_lstnrDir;
    /** is it a cdump directory or not */
    private boolean m_isCdump;
    /** is it a tnslsnr trace directory or not */
    private boolean m_isTrace;
    /** is it a listener alert directory or not */
    private boolean m_isAlert;
    /** max file size */
    private long m_maxFileSize;

    public TnsComponentLogSegmenter(String lcmHome, LCMPolicy policy,
                ArchiveFilesManager aMgr, TFADirectory dir) throws LCMException {

        super(lcmHome, policy, aMgr, dir);

        m_lstnrDir = Paths.get(dir.getDirectoryPath());
        // A directory ending in listener is read through its alert child, e.g. /x/listener becomes
        // /x/listener/alert, while destDir() keeps the original path.
        if(m_lstnrDir.endsWith("listener")) {
            m_isAlert = true;
            m_lstnrDir = Paths.get(m_lstnrDir.toString(), "alert");
        } else if(m_lstnrDir.endsWith("cdump")) {
            m_isCdump = true;
        } else if(m_lstnrDir.endsWith("trace")) {
            m_isTrace = true;
        }
        m_maxFileSize = policy().maxLogSize(null);
    }

    @Override
    public Stream<Path> filesStream() {
        Stream<Path> ret = Arrays.stream(new Path[0]);
        try {
            // Alert and trace modes list direct children only. Cdump walks two levels, which also
            // yields directories that the base class skips.
            if (m_isAlert || m_isTrace) {
            	ret = Files.list(m_lstnrDir);
            } else if(m_isCdump) {
                ret =  Files.walk(m_lstnrDir, 2);
            }
        } catch (IOException ioEx) {
            Output.printTrace("IOException with msg " + ioEx.getMessage() + " occurred while streaming files in " + m_lstnrDir, 1);
            //prevent resource leak
            ret.close();
        }
        return ret;
    }

    @Override
    public boolean segment(Path logfile) throws LCMException {
        //Segment only if trace flag is true
        if(m_isTrace) {
            //if logfile size is smaller than maxfilesize - return
            File f = logfile.toFile();
            // Rotation starts at exactly the limit, and smaller files are left in place.
            if (f.length() < m_maxFileSize)
                return false;
            try {
                Path toPath = Paths.get(destDir(), logfile.getFileName().toString() + dtExtn());
                Output.printTrace("copying " + logfile + " to " + toPath, 3);
                // An IOException from the copy, including one for a target that already exists,
                // leaves the source in place. It is rethrown as LCMException, which the base class
                // logs before moving on.
                Path copyPath = Files.copy(logfile, toPath);
                cpOwnerAndPerms(logfile, copyPath);
                //copies permissions and ownership
                Files.delete(logfile);
                return true;
            } catch (IOException ioEx) {
                Output.printTrace("IOException with msg " + ioEx.getMessage() + " occurred while segmenting " + logfile, 3);
                throw new LCMException("couldn't segment " + logfile, ioEx);
            }
        }
        return false;
    }

    @Override
    public ArchiveFile getArchiveFile(Path logfile) {
        Path dPath = null;
        int nc = logfile.getNameCount();
        // Cdump files keep their last six name elements under the hostname, and alert and trace
        // files their last eight, e.g. /a/b/c/d/e/f/g/h/x with nc=9 gives host/b/c/d/e/f/g/h/x.
        // Fewer elements make subpath throw IllegalArgumentException.
        if(m_isCdump) {
             dPath = Paths.get(policy().hostname(), logfile.subpath(nc - 6, nc).toString());
        } else {
             dPath = Paths.get(policy().hostname(), logfile.subpath(nc - 8, nc).toString());
        }
        return new ArchiveFile(logfile, dPath);
    }
}
