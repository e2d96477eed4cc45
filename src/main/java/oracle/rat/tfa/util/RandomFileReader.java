/*
 * Locates positions in a log file by byte offset without reading it front to back.
 * `binarySearch(Date)` bisects the byte range, and `getNextHigherTimestampOffset` scans forward;
 * both rely on `getFirstTimestampInRange`, which reads whole lines from a seek point and matches
 * dates through `MatchDates`. `binarySearch(long)` bisects on line numbers through
 * `getFirstLineInRange`. The helpers read through the shared `file` field, so each public search
 * opens it first and closes it before returning.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.time.Instant;
import java.util.Date;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;

public class RandomFileReader {
    /**
     * Shared handle that both helpers read through. A helper called directly needs this handle
     * opened first, either by a search method or through `setFile`.
     */
    private RandomAccessFile file;
    private FileEntity entity;

    /**
     * A null date means no timestamp was found in the range. The offset is the byte position where
     * the matching line starts.
     */
    public class Timestamp {
        private Date date;
        private long offset;

        public void setDate(Date date) { this.date = date; }
        public Date getDate() { return date; }

        public void setOffset(long offset) { this.offset = offset; }
        public long getOffset() { return this.offset; }
    }

    /**
     * Pairs a line number with the byte position just after that line.
     */
    private class LineOffset {
        private long line;
        private long offset;

        public void setLine(long line) { this.line = line; }
        public long getLine() { return line; }

        public void setOffset(long offset) { this.offset = offset; }
        public long getOffset() { return this.offset; }
    }
    public RandomFileReader(FileEntity entity) {
        this.entity = entity;
    }

    /*
     * Find the next offset position in which a timestamp >
     * parameter timestamp occurs
     */
    public long getNextHigherTimestampOffset(Date d, long offset) throws IOException {
        file = new RandomAccessFile(entity.getFileName(),"r");
        long logSize = file.length();

        Timestamp ts;
        long fileOffset = offset;
        file.seek(fileOffset);
        // Finds the first timestamped line at or after the given offset, searching up to the end
        // of the file.
        ts = getFirstTimestampInRange(fileOffset, logSize);

        // A file with no timestamp from the offset onward yields 0.
        if(ts.getDate() == null) {
            file.close();
            return 0L;
        }

        // Each call resumes at the file pointer, which sits just past the last matched line. Lines
        // are skipped while their timestamp is at or before `d`, so the result is the start of the
        // first strictly later line, or 0 if there is none.
        while(ts.getDate() != null && d.compareTo(ts.getDate()) >= 0) {
            fileOffset = file.getFilePointer();
            ts = getFirstTimestampInRange(fileOffset, logSize);
        }

        file.close();

        if(ts.getDate() != null) {
            TFACLogger.inventorylogger.debug("Next higher timestamp : " + ts.getDate());
            return ts.getOffset();
        }
        return 0L;
    }

    /* Perform a binary search on the log file to find the offset
     * of the timestamp matching parameter date
     * */
    public long binarySearch(Date d) throws IOException {
        TFACLogger.inventorylogger.debug("Doing binary search for " +  d);
        file = new RandomAccessFile(entity.getFileName(),"r");

        long fileOffset = 0;
        Timestamp ts;
        long offset = -1;

        long startOffset = 0;
        long start = 0;
        long stop = file.length();

        Date prevDateFound = null;
        while(start < stop) {
            // Worked example: with start 0 and stop 1000 the probe begins at byte 500.
            fileOffset = (start + stop) / 2;

            ts = getFirstTimestampInRange(fileOffset, stop);
            Date dateFound = ts.getDate();
            if(null == dateFound){
                // When no date lies between the midpoint and `stop` and more than 64 bytes remain
                // below the midpoint, the upper half is dropped.
                if((fileOffset - start) > 64L){
                    stop = fileOffset;
                    continue;
                } else {
                    // Otherwise only the first 64 bytes from `start` are probed. If two such
                    // probes in a row find the same date, that line's offset is returned as the
                    // answer.
                    ts = getFirstTimestampInRange(start, start+64L);
                    dateFound = ts.getDate();
                    if(dateFound != null && prevDateFound != null){
                        if(dateFound.compareTo(prevDateFound)==0){
                            file.close();
                            return ts.getOffset();
                        }
                    }
                    prevDateFound = dateFound;
                }
            }
            // Still no date: the method returns the offset of the last line found, or -1 if no
            // probe has matched yet.
            if(dateFound == null) {
                file.close();
                return offset;
            }
            offset = ts.getOffset();

            TFACLogger.inventorylogger.debug("dateFound ---->>> " + dateFound + " " + offset);
            // An earlier date moves `start` up to the probe point, a later date moves `stop` down
            // to it, and an exact match returns immediately.
            if(dateFound.before(d)) {
                start = fileOffset;
            } else {
                if(dateFound.after(d)) {
                    stop = fileOffset;
                } else {
                    file.close();
                    return offset;
                }
            }
        }

        file.close();
        return -1;
    }
    public Timestamp getFirstTimestampInRange(long start, long stop) throws IOException {
        TFACLogger.inventorylogger.debug("In getFirstTimestampInRange for "+"start:"+start+" end:"+stop);
        Timestamp ts = new Timestamp();
        String s;
        long offset = -1;

        file.seek(start);

        MatchDates instance = MatchDates.getInstance();
        DateSearchResult dateSearchResult = null;
        DateFormatType dft = null;
        Instant i = null;
        /* Read single line & try to match date */
        while(i==null && (s = file.readLine()) != null && (file.getFilePointer() <= stop) && (file.getFilePointer() <= file.length())) {
            long cursor = file.getFilePointer();
            TFACLogger.inventorylogger.debug("Line:"+s+" offset:"+cursor);
            // The first format recognised in this call is reused for the remaining lines, so later
            // lines in a different format are not matched.
            if(dft==null) {
                // If no dft, do search and get dft
                dateSearchResult = instance.searchForDate(s,entity);
                if(dateSearchResult != null) {
                    dft = dateSearchResult.getDft();
                }
            } else {
                // Done searching, reuse dft
                dateSearchResult = instance.searchReuseFormat(s,dft);
            }
            if(dateSearchResult != null) {
                i = dateSearchResult.getInstant();
            } else {
                i = null;
            }
            if(i != null) {
                    ts.setDate(Date.from(i));
                    // The start of the line is the pointer after the line, minus its length, minus
                    // one byte for the terminator. Worked example: a 20-character line leaving the
                    // pointer at 121 gives offset 100.
                    ts.setOffset(cursor - s.length() - 1);
                }
        }

        return ts;
    }

    public long binarySearch(long line) throws IOException {
        TFACLogger.inventorylogger.debug("Doing binary search for " +  entity.getFileName()+" at line : "+line);

        long fileOffset = 0;
        LineOffset lo;
        long offset = -1;

        long start = 0;
        long stop = 0;
        try {
            // Opened inside the `try` block so that the `finally` clause closes it on every exit,
            // including the early returns.
            file = new RandomAccessFile(entity.getFileName(), "r");
            stop = file.length();
            while (start <= stop) {
                fileOffset = (start + stop) / 2;

                lo = getFirstLineInRange(fileOffset, stop);
                long lineFound = lo.getLine();
                // A line number of zero or less ends the search and returns the previous offset,
                // which is -1 on the first probe.
                if (lineFound <= 0) {
                    return offset;
                }
                offset = lo.getOffset();

                TFACLogger.inventorylogger.debug("line ---->>> " + lineFound + " " + offset);
                // Narrows the range the same way as the date search: a lower line moves `start`
                // up, a higher line moves `stop` down.
                if (lineFound < line) {
                    start = fileOffset;
                } else {
                    if (lineFound > line) {
                        stop = fileOffset;
                    } else {
                        return offset;
                    }
                }
            }
        } catch(Exception e){
            TFACLogger.inventorylogger.error("RandomFileReader : Exception in binarySearch: " + e.getMessage());
        } finally {
            if (file != null) {
                file.close();
            }
        }

        return offset;
    }
    public LineOffset getFirstLineInRange(long start, long stop) throws IOException {
        LineOffset lo = new LineOffset();
        String s;
        long offset = -1;

        file.seek(start);

        long line=-1;
        long cursor;
        LineNumberReader lnr = null;
        // `getLineNumber` never yields -1, so the loop ends after the first line whose end lies
        // within `stop`.
        while ((s = file.readLine()) != null && (file.getFilePointer() <= stop)  && line == -1) {
            cursor = file.getFilePointer();
            // Reopens the file from its beginning and skips `cursor` characters. The line number
            // then counts the terminators passed, which numbers the line that ends at `cursor`.
            lnr = new LineNumberReader(new FileReader(new File(entity.getFileName())));
            lnr.skip(cursor);
            line = lnr.getLineNumber();
            lnr.close();
            lnr = null;
            TFACLogger.inventorylogger.debug("getFirstLineInRange: "+ start+":"+stop);
            TFACLogger.inventorylogger.debug("getFirstLineInRange: "+ line);
            if (line != -1) {
                lo.setLine(line);
                lo.setOffset(cursor);
            }
        }

        return lo;
    }

    /**
     * Supplies a handle for callers that use the range helpers directly, without going through a
     * search method.
     */
    public void setFile(RandomAccessFile file) {
        this.file = file;
    }

    /**
     * Closes the shared handle, if one exists, and ignores any `IOException` from the close.
     */
    public void closeFile(){
        try {
            if(file!=null)
                file.close();
        } catch (IOException ignored) {}
    }
}
