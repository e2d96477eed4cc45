package oracle.chmdatautils.jsonzip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import oracle.chmdatautils.common.ChmdataConstants;
import oracle.chmdatautils.common.ChmdataException;
import oracle.chmdatautils.common.ChmdataHelper;
import oracle.chmdatautils.common.ChmdataLogger;
import oracle.chmdatautils.common.ChmdataTimestampParser;
import oracle.chmdatautils.common.Chmdatautils;

/**
 * ChmdataWriter class takes in ChmdataLogFile , Output File , Start Timestamp and EndTime
 * to perform the following,
 *          - Reads the corresponding ChmdataLogFile
 *          - Parses for the logs between the supplied Timestamps
 *          - Writes them hour by hour to chmosdata_&lt;hostname&gt;_&lt;hour&gt;.log.gz files in the output directory
 */
public class ChmdataWriter
{
    public static String FILE_SEP = File.separator;
    public static String TIMESTAMP_FORMAT = "yyyy-MM-dd HH.mm.ss";
    public static String TIMESTAMP_DAY_FORMAT = "yyyy-MM-dd";
    public static String TIMESTAMP_HOUR_FORMAT = "yyyy-MM-dd HH";
    /**
     * logs must hold one main read of ACTUAl_BYTES_TO_READ plus one reserve read of RESERVE_BYTES:
     * 4000 + 1000 = 5000. Raising either read size without raising this one makes System.arraycopy
     * throw.
     */
    public static int MAX_BYTES_TO_READ = 5000;
    public static int RESERVE_BYTES = 1000;
    /**
     * This is the length of the line prefix copied into J_timestamp. The slice from
     * START_POS_TIMESTAMP to END_POS_TIMESTAMP taken from it must end within these 33 chars.
     */
    public static int TIMESTAMP_BYTES = 33;
    public static int ACTUAl_BYTES_TO_READ = 4000;
    public static int LAST_INDEX = 4000;

    /**
     * These fields hold the state of one output pass. nextHourinDate is the exclusive upper end of
     * the hour that writeHandle is writing.
     */
    BufferedReader readHandle = null;
    GZIPOutputStream writeHandle = null;
    Date nextHourinDate;

    String OutputFileName;

    public ChmdataWriter()
    {
        this.readHandle = null;
        this.writeHandle = null;
        this.OutputFileName = null;
        this.nextHourinDate = null;
    }

    /**
     * Log parser that takes character chunks and calls write function to
     * write only the required lines with starting/ending timestamps.
     * <p>
     * Part 1 : Read till we find the file with the startime<p>
     * Part 2: Read till you find the startTime<p>
     * Part 3: Collects the log information from start time and writes it a file
     *<p>
     * @param logDir : Input location of the log files
     * @param outputDir : Output  Directory
     * @param startTime : Start time in yyyy-MM-dd HH.mm.ss format
     * @param endTime : End time in yyyy-MM-dd HH.mm.ss format
     * @param chmutils : Chmutils object to set the hostname from the given log file and read the debugflag
     * @throws ChmdataException
     */
    public void parseJSONLog(String logDir, String outputDir, String startTime, String endTime, Chmdatautils chmutils) throws ChmdataException {
        int done = 0;
        int readFile;
        int foundFile = 0;
        int hastimeStamp = 1;
        int hasMoreData = 1;
        int opened = 0;
        int advanceToNextHour = 0;
        int fileIndexFound = -1;
        int length = 0;
        int indexBegin = 0;
        int indexNewlinepos = 0;
        int index = 0;
        int filled = 0;
        BufferedReader readHandleforpreviousfile = null;
        BufferedReader readHandleforpreviousfile1= null;
        char J_timestamp[] = new char[TIMESTAMP_BYTES];

        char logs[] = new char[MAX_BYTES_TO_READ];
        char lastPart[] = new char[RESERVE_BYTES];

        Date PcurrentTimestamp = null;
        Date PnextTimestamp = null;
        Date currentTimestamp = null;
        Date nextTimestamp = null;

        File PcurrentLogFile = null;
        File PnextLogFile = null;

        long startTime1;
        long endTime1;
        long totalTime;
        String logsplit = null;
        String logsplit1 = null;


        ChmdataLogger clogger = chmutils.clogger;

        SimpleDateFormat sdfAsSDFOrdinary = new SimpleDateFormat(TIMESTAMP_FORMAT);

        // All handles live on this local instance, so the fields of the instance this method is
        // called on stay untouched.
        ChmdataWriter writer = new ChmdataWriter();

        startTime1 = System.currentTimeMillis();

        try
        {  // starting of the try

            Date startTimestamp = sdfAsSDFOrdinary.parse(startTime);
            Date endTimestamp = sdfAsSDFOrdinary.parse(endTime);

            //Collect the list of logfiles in the log directory, to start parsing the JSON log
            File[] listOfFiles = ChmdataHelper.listFilesFromDir(logDir,clogger);
            // At least one file is required, since the host name comes from the first one in the
            // list. An empty list throws ArrayIndexOutOfBoundsException, which the catch below
            // does not handle.
            String hostname = null;
            //Set the hostname to Chmdatautils object
            hostname = ChmdataHelper.getHostNameFromLog(listOfFiles[0]);

            chmutils.sethostName(hostname);

            //Loop through the files from top to bottom (we loop to see if the timestamp is present/found in the corresponding date)
            for (int i = listOfFiles.length - 1; i >= 0; i--) {
                // This block searches for the file that holds startTime. Files are taken from the
                // highest index down, and file i-1 must begin later than file i. startTime belongs
                // to file i when the first timestamp of i is at or before it and that of i-1 is
                // after it. Once a file is found, the remaining iterations skip this block.
                if (foundFile == 0) {
                    //if the startime is not present in the current date then parse previous file at (i-1) index of the directory
                    PcurrentLogFile=listOfFiles[i];
                    if(i<1)
                    {
                        PnextLogFile=null;
                    }
                    else{
                        if(PnextLogFile==null){
                            PnextLogFile=listOfFiles[i-1];
                        }
                        else{
                            // On later iterations the file read as i-1 last time is now file i, so
                            // its first timestamp is reused rather than read again.
                            PcurrentLogFile=PnextLogFile;
                            PcurrentTimestamp=PnextTimestamp;
                            if(readHandleforpreviousfile!=null) {
                                readHandleforpreviousfile.close();
                                readHandleforpreviousfile=null;
                            }
                            readHandleforpreviousfile=readHandleforpreviousfile1;
                            readHandleforpreviousfile1.close();
                            readHandleforpreviousfile1=null;
                        }
                    }
                    //extracting the first timestamp from the corrresponding date file
                    if(readHandleforpreviousfile==null) {
                        // Take the first line whose leading 33 chars hold no newline and parse its
                        // timestamp. A line that is shorter, or a prefix that does not parse, is
                        // skipped with readLine.
                        readHandleforpreviousfile = new BufferedReader(new FileReader(listOfFiles[i]));
                        while ((readFile = readHandleforpreviousfile.read(J_timestamp, 0, TIMESTAMP_BYTES)) != -1) {
                            if (readFile >= TIMESTAMP_BYTES && !new String(J_timestamp).contains("\n")) {
                                logsplit = new String(J_timestamp);
                                if (logsplit != null) {
                                    try {
                                        PcurrentTimestamp = sdfAsSDFOrdinary.parse(logsplit.substring(ChmdataConstants.START_POS_TIMESTAMP, ChmdataConstants.END_POS_TIMESTAMP));
                                        break;
                                    } catch (ParseException e) {
                                        clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, logsplit + " invalid json format");
                                        readHandleforpreviousfile.readLine();
                                        continue;
                                    }
                                }
                            } else {
                                readHandleforpreviousfile.readLine();
                            }
                        }
                    }
                    if(PnextLogFile!=null) {
                        //extracting the first timestamp from the corrresponding date file at (i-1) look up position
                        readHandleforpreviousfile1 = new BufferedReader(new FileReader(listOfFiles[i - 1]));
                        while ((readFile = readHandleforpreviousfile1.read(J_timestamp, 0, TIMESTAMP_BYTES)) != -1) {
                            if (readFile >= TIMESTAMP_BYTES && !new String(J_timestamp).contains("\n")) {
                                logsplit1 = new String(J_timestamp);
                                if (logsplit1 != null) {
                                    try {
                                        PnextTimestamp = sdfAsSDFOrdinary.parse(logsplit1.substring(ChmdataConstants.START_POS_TIMESTAMP, ChmdataConstants.END_POS_TIMESTAMP));
                                        break;
                                    } catch (ParseException e) {
                                        clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, logsplit1 + " invalid json format");
                                        readHandleforpreviousfile1.readLine();
                                        continue;
                                    }
                                }
                            } else {
                                readHandleforpreviousfile1.readLine();
                            }
                        }
                    }
                    // to find out what is the corresponding date i.e.,(i) and (i-1) to be parsed basesd on the timestamps
                    if (PcurrentTimestamp == null) {
                        // A file with no parsable timestamp is skipped.
                        continue;
                    }
                    // startTime lies before this file's first line. If endTime does too, the
                    // method returns without writing or throwing; otherwise the scan starts in
                    // this file.
                    if (startTimestamp.compareTo(PcurrentTimestamp) < 0) {
                        if (endTimestamp.compareTo(PcurrentTimestamp) < 0) {
                            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "The Data for this duration of Time is not available" + " startTime:" + startTime + "endTime:" + endTime);
                            return;
                        } else {
                            foundFile = 1;
                            fileIndexFound = i;
                            if(readHandleforpreviousfile!=null)
                                readHandleforpreviousfile.close();
                            if(readHandleforpreviousfile1!=null)
                                readHandleforpreviousfile1.close();
                        }
                    } else if (startTimestamp.compareTo(PcurrentTimestamp) < 0 || PnextTimestamp == null) {
                        // There is no later file to compare with, so the search continues. If the
                        // loop ends this way, fileIndexFound falls back to 0 below.
                        continue;
                    } else {
                        if (startTimestamp.compareTo(PnextTimestamp) < 0) {
                            foundFile = 1;
                            fileIndexFound = i;
                            readHandleforpreviousfile.close();
                            readHandleforpreviousfile1.close();
                        }
                    }
                    continue;
                }
            }
            try {
                //Close the filehandles
                if (PcurrentLogFile != null) {
                    PcurrentLogFile = null;
                    PcurrentTimestamp = null;
                }
                if (PnextLogFile != null) {
                    PnextLogFile = null;
                    PnextTimestamp = null;
                }
                if (readHandleforpreviousfile != null) {
                    readHandleforpreviousfile.close();
                    readHandleforpreviousfile = null;
                }
                if (readHandleforpreviousfile1 != null) {
                    readHandleforpreviousfile1.close();
                    readHandleforpreviousfile1 = null;
                }
                readHandleforpreviousfile=null;
                readHandleforpreviousfile1=null;


            // If startTime was not placed in any file, the scan starts at index 0, the last file
            // of the walk.
            if(foundFile==0)
                fileIndexFound=0;

            //Loop the files from fileIndexFound to top of the log directory, parse for the startTimestamp and endTimestamp and collect the corresponding logs
            while (done == 0 && fileIndexFound >= 0) {

                //do not need to open all files at once, open first file for parsing, if it yields the required log, then close the file.
                //Open the next file if required
                writer.readHandle = new BufferedReader(new FileReader(listOfFiles[fileIndexFound]));
                // Reads one file until its end, or until a line past endTime sets done.
                while (hasMoreData == 1)
                {
                    // Keep reading buffer till one of the following conditions is reached.
                    // 1. End of File - hasMoreData = 0, close the filehandle and open next file to parse.
                    // 2. Requested file contents are read - done = 1
                    // 3. The next line belongs to the next hour - advanceToNextHour = 1, switch the output file
                    // 4. Remaining case: In the process of reading requested contents hasMoreData = 1.

                    // Read maximum or remaining content from the file
                    if ((readFile = writer.readHandle.read(logs, 0, ACTUAl_BYTES_TO_READ)) != -1) {
                        // Each pass takes up to 4000 chars, and only the chunk start and the line
                        // after its first newline are timestamped. An hour change or endTime that
                        // falls later in the same block therefore stays in the current hour's
                        // file.
                        filled = readFile;
                        // hastimeStamp is cleared below and never set back to 1. Only the first
                        // chunk's start is parsed; after that, currentTimestamp is carried over
                        // from nextTimestamp.
                        if (hastimeStamp != 0) {
                            try {
                                currentTimestamp = sdfAsSDFOrdinary.parse(new String(logs).substring(ChmdataConstants.START_POS_TIMESTAMP, ChmdataConstants.END_POS_TIMESTAMP));
                            } catch (ParseException e) {
                                // An unparsable start drops this chunk and the rest of its line.
                                writer.readHandle.readLine();
                                continue;
                            }
                        }
                        // Check for a newline and track where the end of each log line is.

                        if (new String(logs, 0, filled).contains("\n")) {
                            //Get the position of the newline char
                            indexNewlinepos = new String(logs, 0, filled).indexOf("\n");
                            // By default only the text up to the first newline, without the
                            // newline itself, is written. On an hour switch this keeps the rest of
                            // the block for the new file.
                            length = indexNewlinepos;
                            indexNewlinepos++;
                            //fetch one more set to get the timestamp array in full
                            if ((readFile = writer.readHandle.read(lastPart, 0, RESERVE_BYTES)) != -1) {
                                //Append the extra chars to logs[] and copy out the timestamp of the next line
                                System.arraycopy(lastPart, 0, logs, filled, readFile);
                                // filled now includes the reserve chars. The newline is at most at
                                // index 3999, so the 33 copied chars end by index 4033, inside the
                                // 5000-char buffer. Example: a newline at 3990 leaves 9 chars of
                                // the next line, and the reserve read supplies the rest of its
                                // prefix.
                                filled += readFile;
                                System.arraycopy(logs, indexNewlinepos, J_timestamp, 0, TIMESTAMP_BYTES);
                                //parse the timestamp of the next line
                                try {
                                    nextTimestamp = sdfAsSDFOrdinary.parse(new String(J_timestamp).substring(ChmdataConstants.START_POS_TIMESTAMP, ChmdataConstants.END_POS_TIMESTAMP));
                                } catch (ParseException e) {
                                    writer.readHandle.readLine();
                                    continue;
                                }

                                //Collect only the timestamps between the startTime And endTime specified and ignore the others
                                if (nextTimestamp.compareTo(startTimestamp) >= 0 && nextTimestamp.compareTo(endTimestamp) <= 0) {
                                    // This is reached only when the next line is inside
                                    // startTime..endTime. Otherwise length stays at the first
                                    // newline, and only the current line's tail is written below.
                                    if (writer.nextHourinDate != null && nextTimestamp.compareTo(writer.nextHourinDate) >= 0) {
                                        advanceToNextHour = 1;
                                    } else {
                                        // This is the first line inside the interval: open the
                                        // file for its hour and write from that line to the end of
                                        // the block, skipping the text before it.
                                        if (opened == 0) {
                                            currentTimestamp = nextTimestamp;
                                            openWriteHandle(outputDir, currentTimestamp, writer, chmutils, index);
                                            //write the content from the identified bookmark to end of the array
                                            writeToFile(outputDir, logs, indexNewlinepos, filled - indexNewlinepos, writer, clogger);
                                            opened = 1;
                                            continue;
                                        } else {

                                            // Same hour: the whole block, reserve included, goes
                                            // to the current file.
                                            length = filled;
                                        }
                                    }
                                }

                            } else {
                                // The file ended right after the first newline, so this is the
                                // last pass over this file.
                                hasMoreData = 0;
                            }

                        } else {
                            // With no newline, the whole chunk is the middle of one line, so the
                            // next chunk does not start with a timestamp.
                            length = filled;
                            hastimeStamp = 0;
                        }


                        if (currentTimestamp.compareTo(startTimestamp) >= 0 && currentTimestamp.compareTo(endTimestamp) <= 0) {
                            if (writer.writeHandle == null) {
                                openWriteHandle(outputDir, currentTimestamp, writer, chmutils, index);
                                if (opened == 0) {
                                    opened = 1;
                                }
                            }
                            //write the chunk belonging to the current hour
                            if (writer.nextHourinDate != null && currentTimestamp.compareTo(writer.nextHourinDate) < 0) {
                                // openWriteHandle has set nextHourinDate, so this writes only
                                // while the current line is still before the end of its hour.
                                writeToFile(outputDir, logs, 0, length, writer, clogger);
                            }
                        }
                        //One hour is completed or has advanced beyond nextHour. We need to switch
                        // file handles and write the read + remaining content to the next file system.
                        if (advanceToNextHour == 1) {
                            // Hour switch: the old file has already received the text up to the
                            // first newline and is finished so its gzip trailer is written. The
                            // text after the newline then goes to the file for nextTimestamp's
                            // hour.
                            if (writer.writeHandle != null) {
                                writer.writeHandle.finish();
                                writer.writeHandle.close();
                            }
                            writer.writeHandle = null;
                            // Open ahead to one hour. remaining paragraph from current time might have current time dates.
                            openWriteHandle(outputDir, nextTimestamp, writer, chmutils, index);
                            currentTimestamp = nextTimestamp;
                            nextTimestamp = null;
                            //write begining at presaved position to end of log[] array.
                            writeToFile(outputDir, logs, indexNewlinepos, filled - indexNewlinepos, writer, clogger);
                            advanceToNextHour = 0;
                            hastimeStamp = 0;
                        }
                        // A line past endTime ends the whole scan, including any files not yet
                        // read.
                        if (currentTimestamp.compareTo(endTimestamp) > 0) {
                            done = 1;
                            if (writer.writeHandle != null) {
                                writer.writeHandle.finish();
                                writer.writeHandle.close();
                            }
                            writer.writeHandle = null;
                            break;
                        } else {
                            if (nextTimestamp != null) {
                                currentTimestamp = nextTimestamp;
                            }
                            continue;
                        }
                    } else {
                        hasMoreData = 0;
                    }
                }
                // Move to the next file of the walk. hasMoreData is reset so that file is read.
                writer.readHandle.close();
                writer.readHandle = null;
                fileIndexFound--;
                hasMoreData = 1;
            }
            } finally {
                //Close the filehandles
                if (writer.readHandle != null) {
                    writer.readHandle.close();
                    writer.readHandle = null;
                }
                // Any exit still finishes the open gzip stream, so a partly written hour is a
                // complete gzip file.
                if (writer.writeHandle != null) {
                    writer.writeHandle.finish();
                    writer.writeHandle.close();
                    writer.writeHandle = null;
                }
            }
        } catch (IOException | ParseException | NumberFormatException e)
        {
            // I/O, parse and number errors are only logged, so the method returns normally and the
            // caller cannot tell. ChmdataException from openWriteHandle is not caught here.
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,e.getMessage());
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "parseLog failed for the interval "+ " startTime:" + startTime + "endTime:" + endTime);
        }

        endTime1 = System.currentTimeMillis();
        totalTime = endTime1-startTime1;

        if (chmutils.getDebugFlag())
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "parseJSONLog(): totalTime taken in msec "+totalTime);
    }

    /**
     * Creates outputfile handle and also calculate the next hour so it can be used to figure out roll over.
     * @param outputDir
     * @param currentTimestamp
     * @param writer
     * @throws ChmdataException
     */
    static void openWriteHandle(String outputDir, Date currentTimestamp, ChmdataWriter writer, Chmdatautils chmutils, int index) throws ChmdataException {
        String fileExtension = ".log.gz";
        String Filename = "chmosdata_";
        String hostname = null;

        DateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        DateFormat sdf = new SimpleDateFormat(TIMESTAMP_HOUR_FORMAT);
        SimpleDateFormat sdfAsSDFOrdinary = new SimpleDateFormat(TIMESTAMP_HOUR_FORMAT);

        ChmdataLogger clogger = chmutils.clogger;

        hostname = chmutils.getHostName();

        // This is checked before writer, so a null directory or timestamp fails even when writer
        // is null.
        if(outputDir==null || currentTimestamp==null)
        {
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"Directory or timestamp can not null");
            throw new ChmdataException("configBeforeWrite():");
        }

        try{
            if(writer!=null) {
                // The file is named by the hour of currentTimestamp: 10.45.12 on day D gives
                // chmosdata_<host>_D-1000.log.gz. FileOutputStream truncates an existing file of
                // that name, so opening the same hour twice keeps only the second part.
                writer.OutputFileName = outputDir + FILE_SEP + Filename + hostname + "_" + (sdf.format(currentTimestamp)).replace(" ", "-") + "00" + fileExtension;
                writer.writeHandle = new GZIPOutputStream(new FileOutputStream(writer.OutputFileName));
                // Whatever instant nextHour returns is cut to its hour by formatting with
                // "yyyy-MM-dd HH" and parsing back; for example, 11.45.12 becomes 11.00.00.
                writer.nextHourinDate = sdfAsSDFOrdinary.parse(sdf.format(ChmdataTimestampParser.nextHour(dateFormat.format(currentTimestamp))));
            }
        } catch (ParseException | IOException e) {
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,e.getMessage());
            throw new ChmdataException("openWriteHandle() " + e.getMessage());
        }
    }

    /**
     * Writes the given part of the buffer to the output file.
     * @param outputDir
     * @param chunks buffer to be written into the file
     * @param start index to start reading chunks
     * @param length to be written to file
     * @param writer
     * @param clogger
     * @throws ChmdataException
     *
     */
    void writeToFile(String outputDir, char[] chunks, int start, int length, ChmdataWriter writer, ChmdataLogger clogger) throws ChmdataException
    {
        try {
            // start and length index the bytes of the whole buffer in the default charset. These
            // match char positions only while every char before start+length encodes to one byte.
            // An IOException is only logged, and a null writeHandle throws NullPointerException.
            writer.writeHandle.write(new String(chunks).getBytes(), start, length);
        } catch (IOException e) {
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, e.getMessage());
        }
    }


    /**
     * Compresses dirPath/fileName into dirPath/fileName.gz, and deletes the uncompressed file only
     * after success.
     */
    void createZipFile(String dirPath, String fileName, ChmdataLogger clogger) throws ChmdataException
    {
        byte[] buffer = new byte[1024];

        String gzNameWithPath = dirPath + FILE_SEP + fileName;
        String OutputFileName = dirPath + FILE_SEP+ fileName +".gz";
        File JSONFile3 = new File(OutputFileName);
        // JSONFile4 is the source, deleted after success; JSONFile3 is the output, deleted on
        // failure. Neither delete result is checked.
        File JSONFile4 = new File(gzNameWithPath);

        // The output is opened first, so a missing source still leaves an empty .gz. Both streams
        // are closed before the catch runs, so the catch deletes a closed file.
        try(GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(OutputFileName))
        ;FileInputStream in = new FileInputStream(gzNameWithPath)) {
            int len;
            while ((len = in.read(buffer)) > 0) {
                gzos.write(buffer, 0, len);
            }
            gzos.finish();
        } catch (IOException e) {
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, e.getMessage());
            JSONFile3.delete();
            throw new ChmdataException("createZipFile() " + e.getMessage(), new IOException());
        }
        //deleting the JSON file from the specified path
        JSONFile4.delete();
        clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "completed..."+fileName+".gz");
    }

    /**
     * Log JSONparser  that takes character chunks and just tracks until the next hour only.
     * Reads chunks of 4000 chars (plus 1000 reserve chars) at a time and writes them to the hourly file.
     * When next hour is identified, the current file is closed and the rest is written to the file of the next hour.
     *
     * @param dirPath : Source location of the HourlyFile
     * @param chmutils : Chmutils object to set the hostname from the given log file and read the debugflag
     * @throws ChmdataException
     *
     */
    public void readJsonLog(String dirPath,Chmdatautils chmutils) throws ChmdataException {
        int done = 0;
        int readFile;
        int hastimeStamp = 1;
        int hasMoreData = 1;
        int advanceToNextHour = 0;
        int fileIndexFound = -1;
        int length = 0;
        int indexBegin = 0;
        int indexNewlinepos = 0;
        int index = 0;
        int filled = 0;

        char J_timestamp[] = new char[TIMESTAMP_BYTES];
        char logs[] = new char[MAX_BYTES_TO_READ];
        char lastPart[] = new char[RESERVE_BYTES];

        Date currentTimestamp = null;
        Date nextTimestamp = null;

        long startTime1;
        long endTime1;
        long totalTime;

        SimpleDateFormat sdfAsSDFOrdinary = new SimpleDateFormat(TIMESTAMP_FORMAT);

        // The whole directory is split: every file is read from the highest index down, with no
        // time range and no early end.
        ChmdataWriter writer = new ChmdataWriter();

        ChmdataLogger clogger = chmutils.clogger;

        startTime1 = System.currentTimeMillis();

        try
        {
            // The directory is listed once, before any output exists, so the hourly .gz files
            // written into the same dirPath are not read back in this call.
            File[] listOfFiles = ChmdataHelper.listFilesFromDir(dirPath,clogger);
            String hostname = null;
            //Set the hostname to Chmdatautils object
            hostname = ChmdataHelper.getHostNameFromLog(listOfFiles[0]);
            chmutils.sethostName(hostname);

            //Get the ChmOSJSON Hourly file to Parse
            fileIndexFound=listOfFiles.length-1;
            try {

                while (done == 0 && fileIndexFound >= 0) {

                    //do not need to open all files at once, open first file for parsing, if it yields the required log, then close the file.
                    //Open the next file if required
                    writer.readHandle = new BufferedReader(new FileReader(listOfFiles[fileIndexFound]));
                    while (hasMoreData == 1)
                    {
                        // Keep reading buffer till one of the following conditions is reached.
                        // 1. End of File - hasMoreData = 0, close the filehandle and open next file to parse.
                        // 2. The next line belongs to the next hour - advanceToNextHour = 1, switch the output file
                        // 3. Remaining case: In the process of reading contents hasMoreData = 1.

                        // Read maximum or remaining content from the file
                        if ((readFile = writer.readHandle.read(logs, 0, ACTUAl_BYTES_TO_READ)) != -1) {
                            filled = readFile;
                            // While the first chunk start does not parse, hastimeStamp stays 1 and
                            // the next chunk is tried after the rest of the line is skipped. Once
                            // it is cleared it stays cleared, and currentTimestamp comes from
                            // nextTimestamp.
                            if (hastimeStamp != 0) {
                                try {
                                    currentTimestamp = sdfAsSDFOrdinary.parse(new String(logs).substring(ChmdataConstants.START_POS_TIMESTAMP, ChmdataConstants.END_POS_TIMESTAMP));
                                } catch (ParseException e) {
                                    writer.readHandle.readLine();
                                    continue;
                                }
                            }
                            // Check for a newline and track where the end of each log line is.

                            if (new String(logs, 0, filled).contains("\n")) {
                                //Get the position of the newline char
                                indexNewlinepos = new String(logs, 0, filled).indexOf("\n");
                                length = indexNewlinepos;
                                indexNewlinepos++;
                                //fetch one more set to get the timestamp array in full
                                if ((readFile = writer.readHandle.read(lastPart, 0, RESERVE_BYTES)) != -1) {
                                    //Append the extra chars to logs[] and copy out the timestamp of the next line
                                    System.arraycopy(lastPart, 0, logs, filled, readFile);
                                    filled += readFile;
                                    System.arraycopy(logs, indexNewlinepos, J_timestamp, 0, TIMESTAMP_BYTES);
                                    //parse the timestamp of the next line
                                    try {
                                        nextTimestamp = sdfAsSDFOrdinary.parse(new String(J_timestamp).substring(ChmdataConstants.START_POS_TIMESTAMP, ChmdataConstants.END_POS_TIMESTAMP));
                                    } catch (ParseException e) {
                                        writer.readHandle.readLine();
                                        continue;
                                    }

                                    //Check whether the next line rolls over to the next hour
                                    if (writer.nextHourinDate != null && nextTimestamp.compareTo(writer.nextHourinDate) >= 0) {
                                        advanceToNextHour = 1;
                                    }
                                    else
                                    {
                                        // Same hour: the whole block, reserve chars included, is
                                        // written.
                                        length = filled;
                                    }

                                } else {
                                     hasMoreData = 0;
                                }

                            } else {
                                length = filled;
                                hastimeStamp = 0;
                            }
                            // The first output file is named from the first parsed timestamp.
                            if (writer.writeHandle == null)
                            {
                                openWriteHandle(dirPath, currentTimestamp, writer, chmutils, index);
                            }
                            //write the chunk belonging to the current hour
                            if (writer.nextHourinDate != null && currentTimestamp.compareTo(writer.nextHourinDate) < 0)
                            {
                                writeToFile(dirPath, logs, 0, length, writer, clogger);
                            }
                            //One hour is completed or has advanced beyond nextHour. We need to switch
                            // file handles and write the read + remaining content to the next file system.
                            if (advanceToNextHour == 1) {
                                if (writer.writeHandle != null) {
                                    writer.writeHandle.finish();
                                    writer.writeHandle.close();
                                }
                                writer.writeHandle = null;
                                // Open ahead to one hour. remaining paragraph from current time might have current time dates.
                                openWriteHandle(dirPath, nextTimestamp, writer, chmutils, index);
                                currentTimestamp = nextTimestamp;
                                nextTimestamp = null;
                                //write begining at presaved position to end of log[] array.
                                writeToFile(dirPath, logs, indexNewlinepos, filled - indexNewlinepos, writer, clogger);
                                advanceToNextHour = 0;
                                hastimeStamp = 0;
                            }
                            // nextTimestamp is null after a switch, so currentTimestamp keeps the
                            // new hour's first line.
                            if (nextTimestamp != null) {
                                currentTimestamp = nextTimestamp;
                            }
                            continue;
                        } else
                        hasMoreData = 0;
                    }
                     writer.readHandle.close();
                     writer.readHandle = null;
                     fileIndexFound--;
                     hasMoreData = 1;
                }
            }

            finally{
                    //Close the filehandles
                    if (writer.readHandle != null) {
                        writer.readHandle.close();
                        writer.readHandle = null;
                    }
                    if (writer.writeHandle != null) {
                        writer.writeHandle.finish();
                        writer.writeHandle.close();
                        writer.writeHandle = null;
                }
            }
        } catch (IOException | NumberFormatException e)
        {
            // Only I/O and number errors are caught and logged. ChmdataException from
            // openWriteHandle propagates to the caller.
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,e.getMessage());
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO, "parseLog failed for the interval");
        }

        endTime1 = System.currentTimeMillis();
        totalTime = endTime1-startTime1;

        if(chmutils.getDebugFlag())
            clogger.log(ChmdataLogger.ChmdataLogLevel.INFO,"readJSONLog(): totalTime taken in msec:"+totalTime);
    }

}
