/*
 * Turns each java.util.logging record into one text line: event time to the millisecond, level
 * name, source class and method in brackets, then the localized message and the platform line
 * separator. A record carrying a throwable gets its full stack trace appended.
 */
package oracle.chmdatautils.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, [class.method:line] and the message, then
 * the stack trace of a thrown exception if any.
 */
public class ChmdataLogFormatter extends Formatter {

    private final SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Synchronized because the one SimpleDateFormat instance keeps mutable state and is not
     * thread-safe.
     */
    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(m_dateFormat.format(new Date(record.getMillis()))).append(' ');
        sb.append(record.getLevel().getName()).append(" [");
        sb.append(record.getSourceClassName()).append('.').append(record.getSourceMethodName()).append("] ");
        sb.append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
