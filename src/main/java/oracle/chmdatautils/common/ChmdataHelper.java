/*
 * Static helpers for the data-utility commands: host-name lookup, directory existence and
 * permission checks, timestamp validation, day arithmetic, file copying, and finding the data
 * version and dump files in an input directory. Most failures come back as ChmdataException with
 * the method name prefixed to the message, and the validate methods log an INFO line before
 * throwing. getVersionFromInputDir and setVersionParam don't return their result; they write it
 * into the passed Chmdatautils through setFullVersion and setLocaldumpPresencestatus.
 * setVersionParam falls back to getVersionFromInputDir when the given version can't be stored.
 */
package oracle.chmdatautils.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.regex.Pattern;

public class ChmdataHelper {
	public static String FILE_SEP = File.separator;
	public static String RELEASE_VERSION_19 ="19.0.0.0.0";
	/**
	 * Static and shared by every caller; setLogDir overwrites it.
	 */
	public static String baselogdir;
	/**
	 * Marker file whose presence, with no chmosmeta_*.json beside it, makes getVersionFromInputDir
	 * choose the 19 release.
	 */
	public static String LOCALDUMPFILE = "localdump.hdr";
	private static int logSize;
	private static int numFiles;
    private static final int RET_SUCC = 0;
    private static final int RET_FAIL = -1;
    
    public static String getNodeName() throws ChmdataException {
    	String nodename = null;
        try {
        	// Keeps only the text before the first dot, so host.domain becomes host, and the
        	// return lowercases it.
        	nodename = InetAddress.getLocalHost().getHostName().split("\\.")[0];
        } catch (UnknownHostException e) {
        	// The original message goes into the ChmdataException message; the attached cause is a
        	// new UnknownHostException with no message.
        	throw new ChmdataException(e.getMessage(), new UnknownHostException());
        }
        
        return nodename.toLowerCase();
    }
    
    public static void setLogDir (String logdir) {
		baselogdir = logdir;
    }
    
    /**
     * isDirectory is already false for a missing path, so the result is true only for an existing
     * directory.
     */
    public static boolean validDirectory(String sDirectory) {
        boolean bResult = false;
        File dir = new File(sDirectory);

        if (dir.isDirectory()) {
            bResult = dir.exists();
        } else {
            bResult = false;
        }

        return bResult;
    }

    /**
     * Files.isReadable returns false for a missing path as well as for one without read access.
     */
    public static boolean validPermissionread(String sDirectory) {
        boolean bResult = false;
        File dir = new File(sDirectory);
        Path dirPath = dir.toPath();
        bResult = Files.isReadable(dirPath);
        return bResult;
    }

    public static boolean validPermissionwrite(String sDirectory) {
        boolean bResult       = false;
        File dir        = new File(sDirectory);
        Path dirPath     = dir.toPath();
        bResult = Files.isWritable(dirPath) ;
        return bResult;
    }
    
    /**
     * Subtracts days from a yyyy-MM-dd date, so a negative count moves forward. The Calendar rolls
     * across months and years: the 1st of a month minus 1 gives the last day of the previous
     * month. The result string is 10 characters, so the returned parser keeps HH, MI and SE at 0.
     */
    public static ChmdataTimestampParser calculateDiffDay(String date, int days) throws ChmdataException {
        try {
            String newDate = null;
            SimpleDateFormat sdfDateFormat =  new SimpleDateFormat("yyyy-MM-dd");
            Date todayDate = sdfDateFormat.parse(date);
            Calendar cal = new GregorianCalendar();
            cal.setTime(todayDate);
            cal.add(Calendar.DAY_OF_YEAR, -days);
            newDate = sdfDateFormat.format(cal.getTime());
            return  new ChmdataTimestampParser(newDate);
        }  catch (ParseException pe) {
        	throw new ChmdataException(new ParseException("calculateDiffDay()"+pe.getMessage(),pe.getErrorOffset()));
        }
    }
    
    /**
     * type 1 adds a read-permission check and type 0 a write-permission check; any other value
     * checks only that the directory exists. clogger must be non-null whenever a check fails,
     * because it is called before the throw.
     */
    public static void validateDir (String input_dir, int type, ChmdataLogger clogger)
            throws ChmdataException {
        boolean validFlag = true;

        if (input_dir == null) {
            throw new InvalidDirectoryException("Directory can not be null");
        }
        validFlag = validDirectory(input_dir);
        if (validFlag == false) {
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "Directory" + input_dir + " does not Exist:");
            throw new InvalidDirectoryException("Directory" + input_dir + " does not Exist:");
        }
      if (type == 1 && (validPermissionread(input_dir) == false)) {
          clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "No Read permission in input Diretory:");
          throw new InvalidPermissionException("No read permissionin Input Diretory:");
        }
      if(type == 0 && (validPermissionwrite(input_dir) == false)) {
          clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "No write permission output Diretory:");
          throw new InvalidPermissionException("No write permission in output Diretory:" + input_dir);
        }
    }
    
    public static void validateTime(String dateTime, ChmdataLogger clogger)
            throws ChmdataException {
        boolean validFlag = true;
        if (dateTime == null) {
            throw new InvalidDirectoryException("Timestamp can not be null");
        }
        // validTimeFormat checks only length and separator positions, so digits are not verified
        // here.
        validFlag = ChmdataTimestampParser.validTimeFormat(dateTime);
        if (!validFlag) {
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "Time format is not valid: " + dateTime);
            throw new InvalidTimeStampException("Time format is not valid:" + dateTime
                                    + " Correct format is YYYY-MM-DD HH.mm.SS");
        }
    }   
    
    /**
     * Copies sSourceDir/file to sDestinationDir/file and replaces an existing target. Any
     * IOException is thrown as ChmdataException, so a normal return always yields RET_SUCC.
     */
    public static int copyFiles(String sSourceDir, String sDestinationDir, String file)
                                throws ChmdataException {
    	Path fileToCopyPath = null;
    	Path destinationPath = null;
        int exitcode       = RET_FAIL;
        File fileToCopy    = null;
        File destination   = null;
        try { 
        	fileToCopy    = new File(sSourceDir + FILE_SEP + file);
            destination   = new File(sDestinationDir + FILE_SEP + file);
            fileToCopyPath = fileToCopy.toPath();
            destinationPath = destination.toPath();
            Files.copy(fileToCopyPath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
            exitcode = RET_SUCC;
        } catch (IOException ex) {
            throw new ChmdataException("copyFiles():" + ex.getMessage());
        }
        return exitcode;
    }

  public static void getVersionFromInputDir (String dump_dir, Chmdatautils tmp) throws ChmdataException {
      boolean matchFound = false;
      boolean localFound = false;
      int length= 0;
      String fileName = null;
      Path dump_dirPath = null;
      // find() accepts a match anywhere in the name, and the unescaped dot before json matches any
      // character.
      String regexFile = "chmosmeta(\\S+).json$"; 
      Pattern regexPattern = null;
      DirectoryStream<Path> stream = null;
      dump_dirPath = Paths.get(dump_dir);
      regexPattern = Pattern.compile(regexFile);
      ChmdataLogger clogger = tmp.clogger;
      
        try {
            // Directory-stream order is unspecified, so when several chmosmeta files exist, the
            // one taken is whichever the stream yields first.
            stream = Files.newDirectoryStream(dump_dirPath);
            for (Path path : stream) {
                fileName = path.getFileName().toString();
                if (regexPattern.matcher(path.getFileName().toString()).find()) {
                  matchFound = true;
                  tmp.setLocaldumpPresencestatus(false);
                  fileName = path.getFileName().toString();
                  // version lies between the "chmosmeta_" prefix and the ".json" suffix
                  length = "chmosmeta_".length();
                  // Offsets count from the start of the file name, which assumes the name begins
                  // with the prefix. chmosmeta_21.0.0.0.0.json drops its 10-character prefix and
                  // 5-character suffix, leaving 21.0.0.0.0.
                  tmp.setFullVersion(fileName.substring(length, fileName.length() - 5));
                  break;
                }
              }
           // The marker file is consulted only when no metadata JSON was found, so the JSON wins
           // when both exist.
           if (matchFound == false && (new File(dump_dir + FILE_SEP +LOCALDUMPFILE).exists())) {
              localFound = true;
              tmp.setLocaldumpPresencestatus(true);
              tmp.setFullVersion(RELEASE_VERSION_19);
          }
           if ((localFound == false) && (matchFound == false)) {
                clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "localdump.hdr or chmosmeta_*.json file does not exit");
              throw new InvalidDirectoryException("localdump.hdr or chmosmeta_*.json file does not exit");
          }
      } catch (Exception ex) {
          clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "getVersionFromInputDir" + ex.getMessage());
          throw new ChmdataException("getVersionFromInputDir" + ex.getMessage());
      } finally {
          if (stream != null) {
                try {
                  // A failure while closing is swallowed so it can't replace the exception already
                  // propagating.
                  stream.close();
              } catch (Exception ex) {
                  stream = null;
              }
          }
      }
  }
    /**
     * Returns the jsondump.l* files of the directory after logging every entry name.
     * File.listFiles returns null for a path that is not a readable directory; the resulting
     * exception is caught below and wrapped.
     */
    public static File[] listFilesFromDir(String dump_dir, ChmdataLogger clogger) throws ChmdataException {
    	DirectoryStream<Path> stream = null;
        Path dump_dirPath = null;
        Vector<String> list = new Vector<String>();
        String regexFile = "jsondump.l(\\S+)";
        Pattern regexPattern = Pattern.compile(regexFile);
		File[] fFiles = null;
        dump_dirPath = Paths.get(dump_dir);
        
        try {
            File dir = new File(dump_dir);
            File[] files=dir.listFiles();

	    String [] arr = new String [files.length];

	    for(int i = 0; i < files.length; i++)
	    {
	        arr[i] = files[i].getName();
	    }
	    clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "The following files are present in " + dump_dir + Arrays.toString(arr));


            stream = Files.newDirectoryStream(dump_dirPath);
            try {
                for (Path path : stream) {
                    if (regexPattern.matcher(path.getFileName().toString()).find()) {
                        list.add(path.getFileName().toString());
                    }
                }
            } finally {
                stream.close();
            }
            // The sort is lexicographic, so jsondump.log.10 sorts before jsondump.log.2.
            Collections.sort(list);
            // move the last file name in sorted order to the front
            list.add(0,list.remove(list.size()-1));
            fFiles = new File[list.size()];
			for(int i =0; i < list.size(); i++)
			{
				fFiles[i] = new File(dump_dir + FILE_SEP + list.elementAt(i));
		    }
         } catch (Exception e) {
             throw new ChmdataException("listFilesFromDir()" + e.getMessage());
         }
        return fFiles;
    }
    
    /**
     * Scans the file in 100-character chunks for the text between "HOSTNAME":" and ","SUMMARY".
     * Both markers must fall inside the same chunk. For example, a chunk holding
     * "HOSTNAME":"node1","SUMMARY" returns node1. Returns null when no chunk matches.
     */
    public static String getHostNameFromLog(File logName) throws ChmdataException {
        BufferedReader bufferedReader = null;
        final int size = 100;
        char[] buffer = new char[size];
        String hostPattern = "\"HOSTNAME\":\"";
        String summaryPattern = "\",\"SUMMARY\"";
        String st = null;
        int hostnameStart = 0;
        int hostnameEnd = 0;
        int numChar = 0;
        try {
        	bufferedReader = new BufferedReader(new FileReader(logName));
            try {
                while ((numChar = bufferedReader.read(buffer, 0, size)) != -1) {
                    st = new String(buffer);
                    if (st != null) {
                        // lastIndexOf picks the last occurrence of each marker within the chunk.
                        hostnameStart = st.lastIndexOf(hostPattern);
                        hostnameEnd = st.lastIndexOf(summaryPattern);
                        if (hostnameStart != -1 && hostnameEnd != -1) {
                            hostnameStart += hostPattern.length();
                            return st.substring(hostnameStart, hostnameEnd);
                        }
                         
                    }
                    try {
                    	// Discards the rest of the current line after each unmatched chunk, so at
                    	// most the first 100 characters of each line are examined.
                    	bufferedReader.readLine();
                    } catch (IOException ce) {
                    	bufferedReader.readLine();
                    }
                }
            } finally {
            	bufferedReader.close();
            }
        } catch (IOException e) {
            throw new ChmdataException ("getHostNameFromLog" + e.getMessage());
        }
        return null;
    }
    
    
    /**
     * A null version leaves tmp untouched. Otherwise the dots are removed and the stored version
     * is compared with META_FILE_VERSION to choose between localdump and metadata-JSON input.
     */
    public static void setVersionParam (String input_dir, String version, Chmdatautils tmp) throws ChmdataException {
        String versiontmp;
        ChmdataLogger clogger = tmp.clogger;

        if (version != null) {
             try {
                versiontmp =  version.replaceAll("\\.","");
                tmp.setFullVersion(versiontmp);
                if (tmp.getFullVersion() <= ChmdataConstants.META_FILE_VERSION) {
                    tmp.setLocaldumpPresencestatus(true);
                } else {
                    tmp.setLocaldumpPresencestatus(false);
                }
              } catch (Exception ex) {
                clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "wrong version(" + version + ")provided");
                 clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "going to check from input directory");
                getVersionFromInputDir(input_dir, tmp);
            }
         }
  }
}
