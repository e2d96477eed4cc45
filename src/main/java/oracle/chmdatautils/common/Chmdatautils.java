/*
 * Gathers CHM JSON data files for a time range into an output directory, and prepares CHM log
 * directories by detecting gzipped data files, metadata files or local dumps and rewriting the
 * data files as JSON in place. Every constructor sets the static host and jsonPath from the node
 * name, so all instances share them, and createZip builds its data directory from jsonPath. The
 * public entry points createZip and processCHMLogs each open a logger in clogger and release its
 * handler in a finally block. covertJson logs through whatever clogger holds, which processCHMLogs
 * sets before calling it.
 */
package oracle.chmdatautils.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import oracle.chmdatautils.chmconvert.ChmJsonConvert;
import oracle.chmdatautils.jsonzip.ChmdataJSONFileParser;
import oracle.chmdatautils.jsonzip.ChmdataWriter;

public class Chmdatautils {

    /**
     * Only gates the timing message at the end of createZip; false unless the two-argument
     * constructor is given true.
     */
    private boolean m_debugFlag;

    /**
     * Set through setLocaldumpPresencestatus and read back through isVersionBelow1910; nothing
     * else in this class assigns it.
     */
    private boolean m_isLocaldumpPresent;

    private int m_numberOfLogFiles;

    private int m_logSize;

    /**
     * Only the constructors that check for a directory set this; the no-argument one leaves it
     * null.
     */
    private String m_logfileLocation;

    private int  m_rVersion;

    /**
     * Kept as text and parsed again on every getFullVersion call.
     */
    private String m_fullReleaseVersion;

    /**
     * Holds the version argument of the latest createZip call, which may be null.
     */
    private String m_completeReleaseVersion;

    /**
     * Public and reassigned on each createZip or processCHMLogs call; createZip resets it to null
     * afterwards, processCHMLogs keeps the released logger.
     */
    public ChmdataLogger clogger = null;

    /**
     * Static, so a value set through sethostName on one instance is seen by all; it is separate
     * from host.
     */
    private static String hostName;

    /**
     * Static node name from ChmdataHelper, overwritten by each constructor.
     */
    private static String host;

    /**
     * Relative path under an input directory where JSON dumps sit; built from host, so it changes
     * whenever a new instance is made.
     */
    private static String jsonPath;

    /**
     * Public and not final, so any code can change the separator used in every path built here.
     */
    public static String FILE_SEP = System.getProperty("file.separator");

    /**
     * A location that is not an existing directory is rejected before any state is set, so host
     * and jsonPath keep their earlier values on failure.
     */
    public Chmdatautils(String logFileLocation) throws ChmdataException {

        if ( new File(logFileLocation).isDirectory() ) {
            m_logfileLocation = logFileLocation;
            host = ChmdataHelper.getNodeName();
            // With node "n1" and a Unix separator this gives crsdata/n1/crf/db/json.
            jsonPath="crsdata" + FILE_SEP + host + FILE_SEP + "crf"  + FILE_SEP + "db" + FILE_SEP + "json";
            m_debugFlag = false;

        } else {
            throw new ChmdataException(logFileLocation + " is not a directory");
        }
    }

    // constructor
    public Chmdatautils(String logFileLocation, boolean debug) throws ChmdataException {

        if ( new File(logFileLocation).isDirectory() ) {
            m_logfileLocation = logFileLocation;
            host = ChmdataHelper.getNodeName();
            jsonPath="crsdata" + FILE_SEP + host + FILE_SEP + "crf"  + FILE_SEP + "db" + FILE_SEP + "json";
            m_debugFlag = debug; //set the debugflag
        } else {
            throw new ChmdataException(logFileLocation + " is not a directory");
        }
    }

    // constructor
    public Chmdatautils() throws ChmdataException {
        host = ChmdataHelper.getNodeName();
        jsonPath="crsdata" + FILE_SEP + host + FILE_SEP + "crf"  + FILE_SEP + "db" + FILE_SEP + "json";
        m_debugFlag = false;
    }

    public String  getLogfileLocation() {
        return m_logfileLocation;
    }

    public String getHostName() {
        return hostName;
    }

    public void sethostName(String host) {
       hostName = host;
    }

    public String getCompleteReleaseVersion() {
        return m_completeReleaseVersion;
    }

    public void setFullVersion(String version ){
        this.m_fullReleaseVersion = version;
    }

    /**
     * Throws NumberFormatException when the stored text is not numeric, including when
     * setFullVersion was never called.
     */
    public int getFullVersion(){
        return Integer.parseInt(this.m_fullReleaseVersion);
    }

	public boolean getDebugFlag() {
		return m_debugFlag;
	}

    public String getHost() {
        return host ;
    }

    public boolean isVersionBelow1910() {
        return m_isLocaldumpPresent;
    }

    public void setLocaldumpPresencestatus(boolean isLocaldumpPresent) {
        m_isLocaldumpPresent = isLocaldumpPresent;
    }

    /**
     * createZip(): collects the CHM data files between the given times into the output directory.
     *
     * @param inputDir  base directory or complete JSON dump directory
     * @param outputDir directory to write the zip files to
     * @param startTime start of the time range
     * @param endTime   end of the time range
     * @param version   release version, or null to take it from the input directory
     * @throws ChmdataException
     */
    public void createZip(String inputDir,String outputDir,
            String startTime,String endTime, String version) throws ChmdataException {

          long totalTime = 0;
          long starttime = 0;
          long endtime = 0;
        
          starttime = System.currentTimeMillis();
          //create logger object.
          clogger = ChmdataLogFactory.getLogger(ChmdataHelper.getNodeName() + "_" + "chmdatautils" + "_" + "collection", m_logfileLocation);
          clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"input Directory : " + inputDir);
          clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"output Directory : " + outputDir);
          clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"start Time : " + startTime);
          clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"end Time : " + endTime);
          // complete data directory path
          String ChmdataDir = null;
          // Accepts a base directory or the full dump directory: "/u01/base" becomes
          // "/u01/base/crsdata/n1/crf/db/json", while any path already containing jsonPath is used
          // unchanged.
          if ( ! inputDir.contains(jsonPath) ) {
              ChmdataDir=inputDir + FILE_SEP + jsonPath;
          }
          else {
              ChmdataDir=inputDir;
          }
          m_completeReleaseVersion = version ;
          try{
              // The directory is checked in two modes and both times are checked before anything
              // is read.
              ChmdataHelper.validateDir(ChmdataDir, 1,clogger);
              ChmdataHelper.validateDir(ChmdataDir, 0,clogger);
              ChmdataHelper.validateTime(startTime,clogger);
              ChmdataHelper.validateTime(endTime,clogger);

              //set the ReleaseVersion
              if ( m_completeReleaseVersion != null ) {
                  ChmdataHelper.setVersionParam(ChmdataDir,m_completeReleaseVersion,this);
              }
              else {
                  //To get the Version from ChmdataDir Name
                  ChmdataHelper.getVersionFromInputDir(ChmdataDir,this);
              }
              clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"Chm data Directory : " + ChmdataDir);
              
              // Compare start time and end time 
              if (ChmdataTimestampParser.TsCompare(startTime,endTime) > 0 ) {
                    clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"start time should not ahead of End time");
                    throw new ChmdataException("start time should not ahead of End time" ,
                                                   new IllegalArgumentException() );
              }

              //get ChmdataJSONFileParser instance
              ChmdataJSONFileParser chmFileParser = new ChmdataJSONFileParser ();
              //get list of files to zip
              chmFileParser.chmDataZip(ChmdataDir ,outputDir ,startTime ,endTime, this);
             
              clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"The required Files has been successfully copied to the " + outputDir);
              endtime = System.currentTimeMillis();
              totalTime = endtime - starttime;
              
              if(m_debugFlag)
                  clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"createZip(): totalTime taken in msecs:"+ totalTime);
          }
          catch (Exception e) {
              // Every failure, including the ChmdataException thrown above, is rewrapped with only
              // its message, so the original cause is not carried along.
              throw new ChmdataException("crateZip(): " + e.getMessage());
          } finally {
              // Runs on success and failure, so the handler is released and clogger cleared before
              // the method returns or throws.
              clogger.destroyHandler();
              clogger = null;
          }
          
      }

    /**
     * processCHMLogs(): converts the CHM logs in the given directory to JSON where needed.
     *
     * @param logsPath directory holding the CHM logs
     * @throws ChmdataException
     */
    public void processCHMLogs(String logsPath) throws ChmdataException {

        boolean legacyLog =  false;
        boolean legacyMeta = false;
        boolean localdump = false;
        // Matching uses find(), so names such as chmosdata_n1_1.log.gz, chmosmeta_n1.json and
        // jsondump.l01 match their patterns.
        String chmosdata = "chmosdata(\\S+).log.gz$";
        String chmosmeta = "chmosmeta(\\S+).json$";
        String chmosdump = "jsondump.l(\\S+)";
        Path logDir = Paths.get(logsPath);
        Pattern dataPat = Pattern.compile(chmosdata);
        Pattern metaPat = Pattern.compile(chmosmeta);
        Pattern dumpPat = Pattern.compile(chmosdump);

        // Assigned here so covertJson, called below, logs through this logger.
        clogger = ChmdataLogFactory.getLogger(ChmdataHelper.getNodeName() + "_" + "chmdatautils" + "_" + "collection", m_logfileLocation);
        
        try{
            ChmdataHelper.validateDir(logsPath, 1,clogger);
            ChmdataHelper.validateDir(logsPath, 0,clogger);
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(logDir)) {
                for (Path entry : stream ) {
                    Matcher data = dataPat.matcher(entry.getFileName().toString());
                    Matcher meta = metaPat.matcher(entry.getFileName().toString());
                    Matcher dump = dumpPat.matcher(entry.getFileName().toString());

                    // A data file only sets the flag, so the scan goes on looking for metadata or
                    // a dump.
                    if ( data.find() ) {
                        //Legacy data files found. we have to call JSON conversion
                        legacyLog = true;
                    }
                    // A metadata or dump match ends the scan, so the flags depend on directory
                    // order; names listed after that match are never examined.
                    if ( meta.find() ) {
                        //Legacy metadata found no need to go for JSON conversion
                        legacyMeta = true;
                        break;
                    }
                    if (dump.find()) {
                        localdump = true;
                        break;
                    }
               }
            }

            // A local dump is read through ChmdataWriter with this instance, then the directory's
            // data files are converted.
            if (localdump) {
                ChmdataWriter chm = new ChmdataWriter();
                chm.readJsonLog(logsPath, this);
                covertJson(logsPath);
            }
            // Checked independently of the dump branch, so when both hold covertJson runs twice in
            // one call.
            if (legacyLog && (!legacyMeta) ) {
                //convert to JSON if legacy metadata is missing
                covertJson(logsPath);
            }
        }
        catch(Exception e) {
            throw new ChmdataException("processCHMLogs()" +e.getMessage());
        } finally {
            // Releases the handler without clearing clogger, unlike createZip.
            clogger.destroyHandler();
        }
    }

    /**
     * covertJson(): rewrites the CHM data files in the given directory in JSON format.
     *
     * @param logsPath directory holding the CHM data files
     * @throws ChmdataException
     */
    public void covertJson(String logsPath) throws ChmdataException {

        BufferedReader in = null; 
        GZIPOutputStream gzout = null;
        String chmosdata = "chmosdata(\\S+).log.gz$";
        // The temporary name does not match the data pattern, so the scan never takes it as input.
        String dataCVTfile = "convert.gz";
        String chmosDunmp = null;
        Path chmHomeDir = Paths.get(logsPath);
        Pattern dataPat = Pattern.compile(chmosdata);
        try {
            // Uses the current clogger, so a logger must already be set, as processCHMLogs does.
            ChmJsonConvert chmJsonConvert = new ChmJsonConvert(clogger);
            chmJsonConvert.chmMetaDump(logsPath,"190000");
            //read DataFiles and write back to in Json format
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(chmHomeDir)) {
                for (Path entry : stream) {
                    Matcher data = dataPat.matcher(entry.getFileName().toString());
                    // Each matching file is read line by line and each line is converted by
                    // chmConvert into the gzip temporary. The original is then deleted and the
                    // temporary renamed to its name.
                    if ( data.find() ) {
                        in = new BufferedReader( new InputStreamReader( new GZIPInputStream(
                                                          new FileInputStream(logsPath + FILE_SEP + entry.getFileName().toString()))));
                        // FileOutputStream truncates, so a temporary left over from an earlier
                        // file is overwritten; the true argument turns on sync flushing.
                        gzout = new GZIPOutputStream(new FileOutputStream(logsPath + FILE_SEP + dataCVTfile),true);
                        String input = in.readLine();
                        while ( input != null ) {
                            String output = chmJsonConvert.chmConvert(input);
                            // getBytes uses the platform default charset.
                            byte[] buf = output.getBytes();
                            gzout.write(buf);
                            // readLine strips line terminators, so each converted line gets its
                            // newline back here.
                            gzout.write("\n".getBytes());
                            input = in.readLine();
                        }
                        //Flush and close the streams 
                        if (in != null) {
                            in.close();
                            in = null;
                        }
                        if (gzout != null) {
                            // finish writes the gzip trailer, so the file is complete before it
                            // replaces the original.
                            gzout.finish();
                            gzout.close();
                            gzout = null;
                        }
                        chmosDunmp = entry.getFileName().toString();
                        // Deleting first clears the target name for renameTo, which can fail on
                        // some platforms while the target exists; each outcome is only logged.
                        if ( new File(logsPath + FILE_SEP + chmosDunmp ).delete() )
                            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"covertJson(): file" + chmosDunmp + " deleted");
                        if ( new File(logsPath + FILE_SEP + dataCVTfile).renameTo(new File(logsPath + FILE_SEP + chmosDunmp)) )
                            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"covertJson(): file renamed");
                    }
               }
                // After the scan, a temporary left behind by a failed rename is removed.
                if ( (new File(logsPath + FILE_SEP + dataCVTfile ).exists() ) && (new File(logsPath + FILE_SEP + dataCVTfile ).delete() ))
                    clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"covertJson(): file" + dataCVTfile + " deleted");
             }
        }
        catch(Exception e) {
            // Any read, write or conversion failure is rewrapped with only its message.
            throw new ChmdataException("covertJson()" + e.getMessage());
        } 
    }
}
