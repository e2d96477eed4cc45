package oracle.chmdatautils.jsonzip;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import oracle.chmdatautils.common.ChmdataException;
import oracle.chmdatautils.common.ChmdataHelper;
import oracle.chmdatautils.common.ChmdataLogger;
import oracle.chmdatautils.common.ChmdataTimestampParser;
import oracle.chmdatautils.common.Chmdatautils;

/**
 * ChmdataJSONFileParser class takes in ChmDir , Timestamps
 * to perform the following,
 *          - Copies the meta file of the current version to the output location, fails if it does not exist.
 *          - Copies the files in ChmDir which are in between startTime and endTime including all intermediate files
 *          - Creates .gz file of the given log information in the user specified location
 * For versions below 19.10 the JSON log is parsed and split by ChmdataWriter instead.
 */
public class ChmdataJSONFileParser
{
    public static final int RET_SUCC = 0;
    public static final int RET_FAIL = -1;

    public final static long DAY_IN_MILLISECONDS = 24*60*60*1000l;
    public final static long HOUR_IN_MILLISECONDS = 60*60*1000l;
    public static final String FILE_SEP = System.getProperty("file.separator");
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH.mm.ss";
    public static final String TIMESTAMP_DAY_FORMAT = "yyyy-MM-dd";

    /** This is to only get all the files zipped in between the specified timestamp. No Splitting is required
     * @param dirName : Input source location
     * @param outputDir : Output Directory where the zipped files will be placed
     * @param startTime : Start time in yyyy-MM-dd HH.mm.ss format
     * @param endTime : End time in yyyy-MM-dd HH.mm.ss format
     * @param chmutils : Chmutils object to read the version and the debugflag
     */
    public void chmDataZip(String dirName, String outputDir, String startTime,
                           String endTime, Chmdatautils chmutils) throws ChmdataException {

        String OutputFileName = null;
        String chmFileName = null;
        int zip = 0;

        long timeDiffRounded = 0l;
        long diffTime = 0l;
        long s = 0;
        long Total_Memory = 0;

        String fileName = null;
        String JSONFileName = null;
        String PreviousHour = null;

        ChmdataLogger clogger = chmutils.clogger;

        String startTime1 = startTime;
        long startTime2 = System.currentTimeMillis();

        ChmdataWriter writer = new ChmdataWriter();

        // Versions below 19.10 keep one JSON log that has to be cut by timestamp. Newer versions
        // are handled below as one file per hour, which is only copied and compressed.
        if (chmutils.isVersionBelow1910()) {
            writer.parseJSONLog(dirName, outputDir, startTime, endTime, chmutils);
        }
        else {
            try {
                SimpleDateFormat sdfAsSDFOrdinary = new SimpleDateFormat(TIMESTAMP_FORMAT);
                ChmdataTimestampParser chmTimestampParser = new ChmdataTimestampParser(startTime1);
                // Only the first 13 characters ("yyyy-MM-dd HH") are used, so minutes and seconds
                // do not count. A string shorter than 13 characters fails here, and the catch
                // below rethrows it as ChmdataException.
                Date startTimestamp = ChmdataTimestampParser.getDate(startTime.substring(0, 13));
                Date endTimestamp = ChmdataTimestampParser.getDate(endTime.substring(0, 13));

                long diff = endTimestamp.getTime() - startTimestamp.getTime();
                // This is the number of whole hours between the two truncated times, and the loop
                // below runs this many times plus one. Example: start 10.40.00 and end 13.05.00
                // give 3, so hours 10, 11, 12 and 13 are fetched. If end is before start the value
                // is negative and no hour is fetched.
                long hoursInSingleDay = diff / HOUR_IN_MILLISECONDS;

                OutputFileName = ChmdataTimestampParser.setZipFormatFileName(chmTimestampParser);
                // This is the same name without its last three characters. createZipFile appends
                // ".gz" to it, so the plain and compressed forms of one hour share a stem.
                JSONFileName = OutputFileName.substring(0, OutputFileName.length() - 3);

                String metaFileName = "chmosmeta_" + chmutils.getFullVersion() + ".json";

                File jsonFileforSizeCheck = new File(dirName + FILE_SEP + metaFileName);

                String[] fileNames = null;

                // The copy runs only when the meta file exists. A missing file and a failed copy
                // both stop the whole call before any hour is fetched.
                if (!jsonFileforSizeCheck.exists() || ChmdataHelper.copyFiles(dirName, outputDir, metaFileName) != RET_SUCC) {
                    clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "meta File does not Exist " + metaFileName);
                    throw new ChmdataException("File" + metaFileName + "does not exist");
                }

                clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "meta file copy completed..." + metaFileName);

                // listFiles returns null when dirName is not a directory or cannot be read. The
                // NullPointerException that follows ends in the catch below.
                File[] listOfFilesforlog = new File(dirName).listFiles();
                fileNames = new String[listOfFilesforlog.length];

                // Sum up the size of the ChmJSONFileDir location and list its files
                for(int j=0;j<listOfFilesforlog.length;j++)
                {
                    // The size total and the file list are used only for logging.
                    Total_Memory=Total_Memory+listOfFilesforlog[j].length();
                    fileNames[j] = listOfFilesforlog[j].getName() +'(' +listOfFilesforlog[j].length()+')';
                }
                clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "The following files are present in "+dirName + Arrays.toString(fileNames));
                clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "Toatl size of the json location: "+Total_Memory);

                //Loop over each hour from startTime to endTime
                // Get the JSON file, copy it to outputDir and zip it
                for (int i = 0; i <= hoursInSingleDay; i++)
                {
                    // An uncompressed hour is copied into outputDir and compressed there.
                    // createZipFile deletes only that copy, so the file in dirName stays. A failed
                    // copy skips the hour without a log entry.
                    if (new File(dirName + FILE_SEP + JSONFileName).exists()) {
                        if (ChmdataHelper.copyFiles(dirName, outputDir, JSONFileName) == RET_SUCC) {
                            writer.createZipFile(outputDir, JSONFileName, clogger);
                            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "zipping log file completed " + JSONFileName);
                        }
                    }
                    // An hour already stored as .gz is copied unchanged.
                    if(new File(dirName + FILE_SEP + OutputFileName).exists())
                    {
                        if (ChmdataHelper.copyFiles(dirName, outputDir, OutputFileName) == RET_SUCC)
                            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "copy completed " + OutputFileName);
                    }

                    // The time is reformatted with the full pattern so the next parser gets the
                    // same format as the original startTime.
                    startTime1 = sdfAsSDFOrdinary.format(ChmdataTimestampParser.nextHour(startTime1));

                    chmTimestampParser = new ChmdataTimestampParser(startTime1);
                    OutputFileName = ChmdataTimestampParser.setZipFormatFileName(chmTimestampParser);
                    JSONFileName = OutputFileName.substring(0, OutputFileName.length() - 3);
                }
            } catch (Exception e) {
                // Every failure, including the missing meta file above, is logged and rethrown as
                // a single ChmdataException that carries the original message.
                clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "parseLog failed for the interval " + " startTime:" +
                        startTime + " endTime:" + endTime);
                clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, e.getMessage());
                throw new ChmdataException("chmdataZip() " + e.getMessage());
            }
        }

        long endTime1 = System.currentTimeMillis();
        long totalTime = endTime1 - startTime2;

        if (chmutils.getDebugFlag())
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "chmDataZip(): totalTime taken in msec:"+totalTime);
    }
}
