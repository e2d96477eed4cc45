/*
 * Finds the first date-like text in a string and turns it into a DateSearchResult holding the
 * matching DateFormatType, a java.util.Date and, on some paths, an Instant. The list of formats
 * comes from DatePatterns, and setup re-reads it at the start of each searchForDate call. Each
 * search runs Scanner.findInLine with a format's regex, parses the captured text with that format
 * and patches a year of 1970. Text ending in a signed hh:mm offset also gets a UTC instant through
 * getUTCDateTime. searchForDate stores the winning regex on the FileEntity, and later two-argument
 * calls use getDateFormatType to go straight back to that one format.
 */
package oracle.rat.tfa.singletons;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.DatePatternXMLReader;

public class MatchDates
{
    private static MatchDates instance;
    private String dateSubstring;

    private static Object lockme = new Object();
    private Vector<DateFormatType> datePatterns = new Vector<DateFormatType>();
    private boolean setupComplete = false;

    private MatchDates()
    {
        setup();
    }

    /**
     * Builds a new object on every call, and each one loads the pattern list in its constructor,
     * so callers share no search state through this method.
     */
    public static MatchDates getInstance()
    {
        return new MatchDates();
    }

    private void setup()
    {
        // Replaces the field with the list DatePatterns holds right now. Calling this again at the
        // start of each searchForDate keeps the search in step with that list rather than with the
        // list held at construction.
        this.datePatterns = DatePatterns.getInstance().getDatePatterns();
    }

    /**
     * Date Pattern search using regex.
     */
    public DateSearchResult searchReuseFormat(String xmlstring,
            DateFormatType df)
    {
        // Uses the format's precompiled Pattern as it stands, with no added outer group, so
        // capture groups are numbered exactly as the format defines them. The first group whose
        // trimmed text is non-empty is the one parsed.
        Pattern datePattern = df.getDatePattern();
        Scanner scanner = null;
        try
        {
            scanner = new Scanner(xmlstring);
            // findInLine only looks at text before the next line separator, so a date on a later
            // line of a multi-line string is not found and null is returned.
            if (scanner.findInLine(datePattern) != null)
            {
                MatchResult result = scanner.match();

                for (int i = 1; i <= result.groupCount(); i++)
                {
                    String str = result.group(i).trim();
                    if (str != null && str.length() > 0)
                    {
                        Date date = df.getDate(str);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        // A parsed year of 1970 is replaced by the current year; this method has
                        // no file year to fall back on.
                        if (cal.get(Calendar.YEAR) == 1970)
                        {
                            TFACLogger.logger.debug(
                                    "Setting year to current year!!!");
                            cal.set(Calendar.YEAR,
                                    Calendar.getInstance()
                                            .get(Calendar.YEAR));

                            date = cal.getTime();
                        }

                        //If date have offset to UTC, convert as per UTC (zero)
                        LocalDateTime localDate = getUTCDateTime(cal, str);

                        // Calendar.getTime returns a new Date, so getUTCDateTime moving cal does
                        // not touch date. The result's date keeps the unshifted time, and without
                        // an offset the instant is simply that date's instant.
                        Instant instant = date.toInstant();
                        if (localDate != null)
                        {
                            // The wall-clock fields from getUTCDateTime are read as UTC. For
                            // example, if cal showed 14:01:16 and the text ends in +05:30, cal is
                            // moved to 08:31:16 and the instant becomes 08:31:16Z.
                            instant = localDate.atZone(ZoneId.of("UTC"))
                                    .toInstant();
                            TFACLogger.logger
                                    .debug("Instant after conversion : "
                                            + instant);
                        }

                        return new DateSearchResult(df, date, instant);
                    }
                }
            }
            return null;
        }
        catch (IllegalStateException e)
        {
            // Both catch blocks log the message and return null. A parse failure, including an
            // offset string that OffsetDateTime.parse rejects, therefore looks to the caller the
            // same as no match.
            TFACLogger.logger
                    .error("MatchDates : IllegalStateException in searchReuseFormat: "
                            + e.getMessage());
            return null; //No Match found
        }
        catch (Exception e)
        {
            TFACLogger.logger.error(
                    "MatchDates : Exception in searchReuseFormat: "
                            + e.getMessage());
            return null;
        }
        finally
        {
            // Closes the scanner on every exit, including the early return inside the loop.
            if (scanner != null)
            {
                scanner.close();
            }
        }
    }

    /**
     * Top Level method. Search for date trying every known date pattern.
     */
    public DateSearchResult searchForDate(String xmlstring,
            FileEntity fileEntity, boolean isUseDBTimeTrue)
    {
        // Returns null without searching unless the flag is true. This overload always tries every
        // pattern in list order, even when fileEntity already holds a stored pattern.
        if (!isUseDBTimeTrue)
            return null;

        // Refreshes the pattern list so the loop below walks the current list.
        setup();
        String datePatternExpression = null;
        String dateSubstring = null;
        Integer fileYear = null;
        Date date;
        Scanner scanner = null;
        if (fileEntity != null)
        {
            // fileYear fills in a 1970 year below; when it is null, the current year is used
            // instead.
            fileYear = fileEntity.getFileYear();
            fileEntity.getDatePattern();
        }

        MatchResult result;
        // Patterns are tried in list order, and the first one that both matches and parses wins,
        // so earlier entries take precedence when several regexes fit the same text.
        for (DateFormatType dateFormatType : this.datePatterns)
        {
            datePatternExpression = dateFormatType.getDatePatternExpression();
            String key = dateFormatType.getKey();

            TFACLogger.logger.debug("Date String is : " + xmlstring);
            TFACLogger.logger.debug("Testing using datePattern key : " + key
                    + " -- " + datePatternExpression);

            try
            {
                scanner = new Scanner(xmlstring);
                // Wrapping the expression in an extra group makes group 1 always the whole match,
                // so the return inside the loop leaves on i = 1. The return value is not checked:
                // when nothing matches, match() throws IllegalStateException, and control moves to
                // the next pattern.
                scanner.findInLine("(" + datePatternExpression + ")");
                result = scanner.match();

                for (int i = 1; i <= result.groupCount(); i++)
                {
                    dateSubstring = result.group(i);
                    TFACLogger.logger.trace("==>  Date substring found: "
                            + dateSubstring + " dateFormatType : "
                            + dateFormatType.getDatePatternExpression()
                            + " formatMask : "
                            + dateFormatType.getFormatMask()
                            + " example date : "
                            + dateFormatType.getExampleDate() + " key : " + key);
                    // A parse failure throws out of the loop to the generic catch, which prints
                    // the stack trace and moves on to the next pattern.
                    date = dateFormatType.getDate(dateSubstring);
                    TFACLogger.logger.trace("==> Date found : " + date);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    // For example, a parsed 1970-03-05 becomes 2019-03-05 when fileYear is 2019,
                    // or takes the current year when fileYear is null.
                    if (cal.get(Calendar.YEAR) == 1970)
                    {
                        TFACLogger.logger.trace("Year is 1970 !!!");
                        if (fileYear != null)
                        {
                            cal.set(Calendar.YEAR, fileYear.intValue());
                        }
                        else
                        {
                            cal.set(Calendar.YEAR,
                                    Calendar.getInstance()
                                            .get(Calendar.YEAR));
                        }
                        date = cal.getTime();
                    }

                    //If date have offset to UTC, convert as per UTC (zero)
                    LocalDateTime localDate = getUTCDateTime(cal, dateSubstring);

                    Instant instant = date.toInstant();

                    if (localDate != null)
                    {
                        instant = localDate.atZone(ZoneId.of("UTC"))
                                .toInstant();
                        TFACLogger.logger
                                .debug("Instant after conversion : " + instant);
                    }

                    if (fileEntity != null)
                    {
                        // Stores the winning expression so later two-argument calls for the same
                        // file go straight to this format through getDateFormatType, which
                        // compares by exact string.
                        fileEntity.setDatePattern(datePatternExpression);
                    }

                    return new DateSearchResult(dateFormatType, date, instant);
                }
            }
            catch (IllegalStateException e)
            {
                TFACLogger.logger.trace("No Match Result in Scanner");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Each pattern gets its own scanner, closed here before the next pattern is tried.
                if (null != scanner)
                {
                    scanner.close();
                }
            }
        }
        // Reached when no pattern both matched and parsed, or when the list is empty.
        return null;
    }

    /**
     * Top Level method
     */
    public DateSearchResult searchForDate(String xmlstring,
            FileEntity fileEntity)
    {
        // Refreshes the list so getDateFormatType and the full scan below see the current
        // patterns.
        setup();
        String datePatternExpression = null;
        String dateSubstring = null;
        Integer fileYear = null;
        Date date;
        String datePattern = null;
        Scanner scanner = null;
        boolean useTemplate = false;
        if (fileEntity != null)
        {
            // With a null fileEntity, datePattern stays null and useTemplate stays false, so the
            // search falls through to the scan of all patterns.
            fileYear = fileEntity.getFileYear();
            datePattern = fileEntity.getDatePattern();
            useTemplate = fileEntity.isUseDfOnly();
        }

        MatchResult result = null;
        // Three paths, exactly one of which runs: a regex stored by an earlier match; otherwise,
        // unless isUseDfOnly is true, the formats listed for the entity's file type or, failing
        // those, every known format. When isUseDfOnly is true and nothing is stored, no search
        // runs and null is returned.
        if (datePattern != null)
        {
            TFACLogger.logger.trace("Using datePattern " + datePattern
                    + " to process file : " + fileEntity.getFileName()
                    + " with type = " + fileEntity.getType());
            // A stored expression that is no longer in the current list gives null at once, rather
            // than falling back to a scan.
            DateFormatType dateFormatType = getDateFormatType(datePattern);
            if (dateFormatType == null)
            {
                TFACLogger.logger.trace(
                        "Could NOT find matching date pattern for file "
                                + fileEntity.getFileName()
                                + " with datePattern " + datePattern + " : ");
                return null;
            }
            datePatternExpression = dateFormatType.getDatePatternExpression();
            TFACLogger.logger.trace(
                    "date pattern expression : " + datePatternExpression);
            String key = dateFormatType.getKey();
            try
            {
                scanner = new Scanner(xmlstring);
                scanner.findInLine("(" + datePatternExpression + ")");
                result = scanner.match();

                // Unlike the other loops, a null date here moves on to the next capture group,
                // that is, the groups inside the stored expression, before giving up.
                for (int i = 1; i <= result.groupCount(); i++)
                {
                    dateSubstring = result.group(i);

                    try
                    {
                        date = dateFormatType.getDate(dateSubstring);
                        TFACLogger.logger.debug("Found date : " + date);
                        if (date != null)
                        {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);

                            // Only fileYear is used here; without it, the year stays 1970.
                            if (cal.get(Calendar.YEAR) == 1970)
                            {
                                TFACLogger.logger.debug("Year is 1970 !!!");
                                if (fileYear != null)
                                {
                                    cal.set(Calendar.YEAR, fileYear.intValue());
                                }
                                date = cal.getTime();
                            }

                            //If date have offset to UTC, convert as per UTC (zero)
                            LocalDateTime localDate = getUTCDateTime(cal,
                                    dateSubstring);

                            Instant instant = date.toInstant();

                            if (localDate != null)
                            {
                                instant = localDate.atZone(ZoneId.of("UTC"))
                                        .toInstant();
                                TFACLogger.logger.debug(
                                        "Instant after conversion : "
                                                + instant);
                            }

                            return new DateSearchResult(dateFormatType, date,
                                    instant);
                        }

                    }

                    catch (ParseException e)
                    {
                        // A ParseException on one group is printed and the next group is tried.
                        // Other exceptions reach the outer catch and end the search with null.
                        e.printStackTrace();
                    }
                }
            }
            catch (IllegalStateException e)
            {
                TFACLogger.logger.trace("No match result in scanner");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (null != scanner)
                {
                    scanner.close();
                    scanner = null;
                }
            }
        }
        else if (!useTemplate)
        {
            // Rebuilds the name-to-FileType map on every call from the MatchFileTypes list; if two
            // types share a name, the later one wins.
            Vector<FileType> fileTypes = MatchFileTypes.getInstance()
                    .getFileTypes();
            Map<String, FileType> fileTypesMap = new HashMap<String, FileType>();
            for (FileType fileType : fileTypes)
            {
                fileTypesMap.put(fileType.getName(), fileType);
            }
            // ft is null when there is no entity or its type name is unknown. In that case, as
            // with a type that lists no patterns, every known format is scanned instead.
            FileType ft = fileEntity != null
                    ? fileTypesMap.get(fileEntity.getType()) : null;

            if (ft != null && ft.getDatePatterns().size() > 0)
            {
                for (String dp : ft.getDatePatterns())
                {
                    // Looks up each name listed for the file type by exact expression text; a name
                    // with no current format is logged and skipped.
                    DateFormatType dateFormatType = getDateFormatType(dp);
                    if (dateFormatType == null)
                    {
                        TFACLogger.logger.warn(
                                "Could NOT find matching date pattern for file "
                                        + fileEntity.getFileName()
                                        + " with datePattern " + datePatternExpression
                                        + " : ");
                        continue;
                    }
                    datePatternExpression = dateFormatType
                            .getDatePatternExpression();
                    String key = dateFormatType.getKey();

                    TFACLogger.logger.debug("Date String is : " + xmlstring);
                    TFACLogger.logger.debug(
                            "Testing using datePattern key : " + key + " -- "
                                    + datePatternExpression);

                    try
                    {
                        scanner = new Scanner(xmlstring);
                        // Same wrapped-group search as above: group 1 is the whole match, and the
                        // loop returns on its first pass.
                        scanner.findInLine("(" + datePatternExpression + ")");
                        result = scanner.match();

                        for (int i = 1; i <= result.groupCount(); i++)
                        {
                            dateSubstring = result.group(i);
                            TFACLogger.logger.debug("==>  Date substring found: "
                                    + dateSubstring + " dateFormatType : "
                                    + dateFormatType.getDatePatternExpression()
                                    + " formatMask : "
                                    + dateFormatType.getFormatMask()
                                    + " example date : "
                                    + dateFormatType.getExampleDate() + " key : "
                                    + key);
                            date = dateFormatType.getDate(dateSubstring);
                            TFACLogger.logger.debug("==> Date found : " + date);

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);

                            // As on the stored-pattern path, a 1970 year is replaced only when
                            // fileYear is known.
                            if (cal.get(Calendar.YEAR) == 1970)
                            {
                                TFACLogger.logger.debug("Year is 1970 !!!");
                                if (fileYear != null)
                                {
                                    cal.set(Calendar.YEAR, fileYear.intValue());
                                }
                                date = cal.getTime();
                            }

                            if (fileEntity != null)
                            {
                                fileEntity.setDatePattern(
                                        datePatternExpression);
                            }

                            // This path and the full scan below build the result without an
                            // instant and skip the offset handling of getUTCDateTime.
                            return new DateSearchResult(dateFormatType, date);
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        TFACLogger.logger.trace("No Match Result in Scanner");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (null != scanner)
                        {
                            scanner.close();
                        }
                    }
                }
            }
            else
            {
                // Fallback scan over every format in list order; the first match that parses wins
                // and is stored on the entity.
                for (DateFormatType dateFormatType : this.datePatterns)
                {
                    datePatternExpression = dateFormatType
                            .getDatePatternExpression();
                    String key = dateFormatType.getKey();

                    TFACLogger.logger.debug("Date String is : " + xmlstring);
                    TFACLogger.logger.debug(
                            "Testing using datePattern key : " + key + " -- "
                                    + datePatternExpression);

                    try
                    {
                        scanner = new Scanner(xmlstring);
                        scanner.findInLine("(" + datePatternExpression + ")");
                        result = scanner.match();

                        for (int i = 1; i <= result.groupCount(); i++)
                        {
                            dateSubstring = result.group(i);
                            TFACLogger.logger.debug("==>  Date substring found: "
                                    + dateSubstring + " dateFormatType : "
                                    + dateFormatType.getDatePatternExpression()
                                    + " formatMask : "
                                    + dateFormatType.getFormatMask()
                                    + " example date : "
                                    + dateFormatType.getExampleDate() + " key : "
                                    + key);
                            date = dateFormatType.getDate(dateSubstring);
                            TFACLogger.logger.debug("==> Date found : " + date);

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);

                            if (cal.get(Calendar.YEAR) == 1970)
                            {
                                TFACLogger.logger.debug("Year is 1970 !!!");
                                if (fileYear != null)
                                {
                                    cal.set(Calendar.YEAR, fileYear.intValue());
                                }
                                date = cal.getTime();
                            }

                            if (fileEntity != null)
                            {
                                fileEntity.setDatePattern(
                                        datePatternExpression);
                            }

                            return new DateSearchResult(dateFormatType, date);
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        TFACLogger.logger.trace("No Match Result in Scanner");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (null != scanner)
                        {
                            scanner.close();
                        }
                    }
                }
            }
        }

        // Reached when the chosen path found nothing, or when isUseDfOnly is set and no pattern is
        // stored.
        return null;
    }

    /**
     * Method to get UTC datetime
     */
    private LocalDateTime getUTCDateTime(Calendar cal, String str)
    {
        // Matches a sign followed by hh:mm at the very end of str, such as +05:30. Text with no
        // trailing offset leaves the result null and cal untouched.
        String OFFSET = "[\\+|-]\\d{2}:\\d{2}$";
        LocalDateTime localDateTime = null;

        Pattern pattern = Pattern.compile(OFFSET);
        Matcher matcher = pattern.matcher(str);

        //Check for offset in end of date field
        // 2021-06-30T14:01:16.550075+00:00
        if (matcher.find())
        {
            //Get offset (represent ZoneOffset) for given date and time
            OffsetDateTime offsetDT = OffsetDateTime.parse(str);
            // OffsetDateTime.parse needs the whole string in ISO-8601 form, so a non-ISO date that
            // merely ends in an offset throws DateTimeParseException, which the caller's catch
            // handles.
            ZoneOffset zoneOffset = offsetDT.getOffset();
            // Total offset in seconds: +05:30 gives 19800 and -04:00 gives -14400.
            int offsetInSec = zoneOffset.getTotalSeconds();

            //If offset has value greater than zero - subtract by offset
            if (offsetInSec > 0)
                cal.add(Calendar.SECOND, 0 - offsetInSec);
            else if (offsetInSec < 0)
                cal.add(Calendar.SECOND, Math.abs(offsetInSec));

            // Both branches move cal by minus the offset and change the caller's Calendar in
            // place. For example, 14:01:16 with +05:30 moves back 19800 seconds to 08:31:16, and
            // with -04:00 moves forward to 18:01:16. A zero offset leaves cal unchanged but still
            // yields a value, so a date ending in +00:00 also takes the UTC path.
            localDateTime = convertToLocalDate(cal.getTime());
        }

        return localDateTime;
    }

    //Coverts Date object to LocalDateTime
    public static LocalDateTime convertToLocalDate(Date date)
    {
        // Reads the Date's instant as wall-clock time in the JVM's default zone.
        // Calendar.getInstance in the callers also uses that zone, so the fields returned are the
        // ones cal shows.
        return Instant.ofEpochMilli(date.getTime())
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
    }
    
    /**
     * Loads formats from an XML file, runs DatePatternXMLReader.test on them, then applies every
     * format to a fixed sample line and prints each group and parsed date. Unlike the searches, it
     * does not stop at the first match.
     */
    public static void main(String[] args)
    {
        String xmlstring = "zzz ***07/13/11 16:41:05:";

        Vector<DateFormatType> dateFormatTypes = new Vector<DateFormatType>();
        DatePatternXMLReader.processXML(dateFormatTypes,
                "/home/tester/Desktop/date_patterns.xml");

        // Test date pattern for consistency
        DatePatternXMLReader.test(dateFormatTypes);

        String dateSubstring = null;
        
        Date date;

        MatchResult result;

        Scanner scanner;
        for (DateFormatType dateFormatType : dateFormatTypes)
        {
            Pattern datePattern = dateFormatType.getDatePattern();
            String key = dateFormatType.getKey();

            scanner = new Scanner(xmlstring);
            // The result of findInLine is ignored; for a format that did not match, match() inside
            // the try throws IllegalStateException, which is logged at trace level.
            scanner.findInLine(datePattern);
            try
            {
                result = scanner.match();
                System.out.println("result : " + result);
                for (int i = 1; i <= result.groupCount(); i++)
                {
                    dateSubstring = result.group(i);
                    System.out.println("==>  Date substring found: " + dateSubstring
                            + " dateFormatType : " + dateFormatType.getDatePatternExpression()
                            + " formatMask : " + dateFormatType.getFormatMask()
                            + " example date : " + dateFormatType.getExampleDate() + " key : "
                            + key);

                    // Trims the group before parsing, as searchReuseFormat does, and sets no
                    // replacement year for 1970.
                    date = dateFormatType.getDate(dateSubstring.trim());
                    System.out.println("==> Date found : " + date);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    if (cal.get(Calendar.YEAR) == 1970)
                    {
                        System.out.println("Year is 1970 !!!");
                        date = cal.getTime();
                    }
                }
            }
            catch (IllegalStateException e)
            {
                TFACLogger.logger.trace("No Match Result in Scanner");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Closed after the try, so each format's scanner is released whether it matched or
            // not.
            scanner.close();

        }
        
    }

    /**
     * Linear search by exact, case-sensitive text equality: the first equal entry wins, and null
     * is returned when none is equal. The argument must not be null, since equals is called on it.
     */
    private DateFormatType getDateFormatType(String datePatternExpression)
    {
        for (DateFormatType dateFormatType : this.datePatterns)
        {
            if (datePatternExpression.equals(dateFormatType.getDatePatternExpression()))
            {
                return dateFormatType;
            }
        }
        return null;
    }
}
