package oracle.tfa.lcm.segment;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.time.LocalDateTime;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMDriver;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;
import oracle.tfa.lcm.archive.ArchiveFile;
import oracle.tfa.lcm.archive.ArchiveFilesManager;

/**
 * Base class for all component segmenters.
 *
 */
public abstract class ComponentLogSegmenter implements AutoCloseable {
    /** LCM_HOME directory for TFA  */
    private String m_lcmHome;
    /** Log Policy */
    private LCMPolicy m_policy;
    /** TFA Directory */
    private TFADirectory m_dir;
    /** ArchiveFileManager */
    private ArchiveFilesManager m_aMgr;
    /** archive error */
    protected boolean m_archiveError = false;
    /** date time extension for split files */
    private String m_dtExtn = null;
    /** pattern for dt extensions */
    private Pattern m_dtExtnPattern = null;
    /** Destination Dir */
    private String m_destDir = null;

    /**
     * The date-time suffix is fixed once per instance, so every file segmented by one run gets the
     * same "_YYYYMMDD-HHMMSS" suffix.
     */
    public ComponentLogSegmenter(String lcmHome, LCMPolicy policy, ArchiveFilesManager aMgr, TFADirectory dir) throws LCMException {
        m_lcmHome = lcmHome;
        m_policy = policy;
        m_dir = dir;
        m_aMgr = aMgr;

        LocalDateTime now = LocalDateTime.now();
        // Zero padding keeps the suffix a fixed length: underscore, 8 digits, dash, 6 digits. This
        // is the shape dtExtnPattern matches.
        m_dtExtn = String.format("_%4d%02d%02d-%02d%02d%02d",
                now.getYear(), now.getMonthValue(),
                now.getDayOfMonth(), now.getHour(),
                now.getMinute(), now.getSecond());

        // Matches names that end in the suffix built above, e.g. "x.trc_YYYYMMDD-HHMMSS" in
        // digits.
        m_dtExtnPattern = Pattern.compile(".*_[0-9]{8}-[0-9]{6}$");
        // Segmented copies are written into the same directory they were read from.
        m_destDir = dir.getDirectoryPath();
    }

    /**
     * Order decides the subclass when a directory lists several components: RDBMS wins over TNS,
     * TNS over CRS, CRS over OS. If none is listed, an exception is thrown.
     */
    public static ComponentLogSegmenter build(String lcmHome, LCMPolicy policy, ArchiveFilesManager aMgr, TFADirectory dir) throws LCMException {
        if (dir.getComponents().contains("RDBMS"))
            return new RdbmsComponentLogSegmenter(lcmHome, policy, aMgr, dir);
        else if (dir.getComponents().contains("TNS"))
            return new TnsComponentLogSegmenter(lcmHome, policy, aMgr, dir);
        else if (dir.getComponents().contains("CRS"))
            return new CrsComponentLogSegmenter(lcmHome, policy, aMgr, dir);
        else if (dir.getComponents().contains("OS"))
            return new OsComponentLogSegmenter(lcmHome, policy, aMgr, dir);
        else
            throw new LCMException("No such [" + dir.getComponents() + "] ComponentLogSegmenter");
    }

    /**
     * Segments the files in its log directories
     *       
     * @throws LCMException if any error occurs and thread must exit
     */
    public void segment() throws LCMException {
    	// Streams are lazy, so each path passes through filter and then anyMatch before the next
    	// path is read. This lets the stop and error checks act per file.
    	Path dirPath = FileSystems.getDefault().getPath(tfaDir().getDirectoryPath());
    	// try-with-resources closes the stream, which releases the directory handle held by
    	// Files.list or Files.walk.
    	try (Stream<Path> dirFileStream = filesStream()) {
    		boolean isSegmenting = dirFileStream.filter(p -> {
    	                 // Passing the path on makes anyMatch return true, which ends the stream
    	                 // at once.
    	                 if(LCMDriver.lcmState() == LCMDriver.LCMState.STOP_REQUESTED){
    	                	 Output.printTrace("return true as LCMState.STOP_REQUESTED", 2);
    	                	 return true;
    	                 }
    	                 File file = p.toFile(); 
                         // Directories, including the root returned by Files.walk, are neither
                         // archived nor segmented.
                         if(file.isDirectory()) {
                               return false;
                         }
                         //If file is a dir then it is not eligible to archive
                         if(m_aMgr.isElgibleToArchive(p)) { //otherwise if it is elgible to archive
                               try {
					         // Files queued for archive are dropped here and never segmented.
					         m_aMgr.addFileForArchive(getArchiveFile(p)); //add it for archival
						     return false; //for filtering
					      } catch (LCMException  lcmEx) {
						     Output.printTrace("lcmEx with msg " + lcmEx.getMessage() + " occurred adding " + p + "to archive queue", 3);
						     lcmEx.printStackTrace();
						     m_archiveError = true;
						     // The path goes on to anyMatch, which sees m_archiveError and ends
						     // the stream.
						     return true; //should exit archive strea processing
				          }
                         }
                         // Files not eligible for archive go on to be segmented.
                         return true;
                     }).anyMatch(p -> {
                    	 if(LCMDriver.lcmState() == LCMDriver.LCMState.STOP_REQUESTED){
                    		 Output.printTrace("return tru as LCMState.STOP_REQUESTED", 2);
                    		 return true;
                    	 }
                         if(m_archiveError) {//If any error occurs while adding to archive queue, then dont segment the file. 
                               return true;
                         }
                         // A failure on one file is only printed, and the next file is still
                         // processed.
                         try {
                        	 //segment the logfile here..
                        	 segment(p);
                         } catch (LCMException e) {
                        	 //Just stack trace it.
                        	 e.printStackTrace();
                         } 
                       		 // false keeps anyMatch pulling further files.
                       		 return false;
                         });
    		// An archive error is reported as an exception even if a stop was also requested.
    		if(m_archiveError) {
    			Output.printTrace("Archive Error occured. so, stoped segmenting files in directory " + dirPath, 1);
    			throw new LCMException("Archive Error occured. so, stoped segmenting files in directory " + dirPath);
    		}
                // If there was no archive error, a true result can only come from a stop request.
                if(isSegmenting) {
            	    Output.printTrace("LCM stop is requested so, stoped segmenting files in directory " + dirPath, 2);
                }
    	} catch (LCMException lcmXcp) {
    		// LCMException is rethrown so the generic catch below does not swallow it. Any other
    		// exception ends this pass with only a trace.
    		throw lcmXcp;
    	} catch (Exception xcp) {
    		Output.printTrace("IOException with msg " + xcp.getMessage() + " occurred while processing stream of dir " + dirPath, 1);
    		xcp.printStackTrace();
    	}
    }

    /**
     * Copies permissions and ownership of log file to another file
     *
     * @param src Source File
     * @param target Target File
     */
    protected void cpOwnerAndPerms(Path src, Path target) {
        // Assumes a file system with POSIX attributes. All three changes share one try, so a
        // failed owner change skips group and permissions as well.
        try {
            PosixFileAttributes srcAttrs = Files.getFileAttributeView(src, PosixFileAttributeView.class).readAttributes();
            PosixFileAttributeView destAttrs = Files.getFileAttributeView(target, PosixFileAttributeView.class);
            destAttrs.setOwner(srcAttrs.owner());
            destAttrs.setGroup(srcAttrs.group());
            destAttrs.setPermissions(srcAttrs.permissions());
        } catch (IOException ex) {
            Output.printTrace(String.format("Failed copy permissions of %s to %s. Expn Msg: %s", src, target, ex.getMessage()), 1);
        }
    }
    
    /**
     * Has no effect here. Subclasses may override it to release resources.
     */
    @Override
    public void close() { /* nothing, but subclasses to do something */ }

    //getters
    public LCMPolicy policy() {
        return m_policy;
    }
    public TFADirectory tfaDir() {
        return m_dir;
    }
    public String dtExtn() {
        return m_dtExtn;
    }
    public Pattern dtExtnPattern() {
        return m_dtExtnPattern;
    }
    public String destDir() {
        return m_destDir;
    }
    public String lcmHome() {
        return m_lcmHome;
    }

    /**
     * Subclasses have to return files
     *
     * @return stream of files to process
     */
    public abstract Stream<Path> filesStream();
    /**
     * Converts a normal Path to ArchiveFile
     *
     * @param p file to archive
     * @return archive entry for the file
     */
    public abstract ArchiveFile getArchiveFile(Path p);
    /**
     * Segments the logfiles
     *
     * @param logfile log file to segment
     * @return if segmented indicate true else false.
     */
    public abstract boolean segment(Path logfile) throws LCMException ;
}
