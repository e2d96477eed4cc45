/*
 * Logger that writes to a rotating UTF-8 file under a given directory and maps the package's own
 * severity names onto java.util.logging levels. Each instance is an unregistered Logger. It
 * borrows the first handler of the registered logger named dirName/name, so instances for the same
 * directory and name write through one FileHandler instead of each opening the file. The log
 * methods record the class, method and line of their caller, taken from the stack.
 */
package oracle.chmdatautils.common;

import java.io.File;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ChmdataLogger extends Logger {

    /**
     * 256 * 1024 * 1000 = 262,144,000 bytes per file before rotation, across 30 files.
     */
    private static final int TEST_HANDER_LIMIT = 256 * 1024 * 1000;
    private static final int TEST_HANDER_NUMBER = 30;

    public enum ChmdataLogLevel {
        SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL
    }

    protected Logger    m_logger;
    
    protected Handler   m_handler;
    
    /**
     * Captured once when the class loads, so a later System.setOut does not redirect printStdOut.
     */
    protected static PrintStream s_stdout = System.out;
       
    private final  String m_name;
    private final  String m_dirName;
    private Handler fh;

    public ChmdataLogger(String name, String dirName) {
        // Building a Logger directly leaves it out of the LogManager; only m_logger below is
        // registered and shared.
        super(name, null);
        this.m_dirName = dirName;
        this.m_name = name;
        m_logger = Logger.getLogger(m_dirName + File.separator + m_name);
        setLevel (m_logger.getLevel());
        // Stops records from also reaching parent handlers such as the root console handler.
        setUseParentHandlers (false);

        m_handler = createHandler();
        addHandler(m_handler);       
    }
    
    public Handler getHandler() {
        return fh;
    }

    public static void printStdOut(String msg) {
        s_stdout.print(msg);
    }
    /**
     * Reuses the first handler on the shared logger when one exists; otherwise it creates a
     * FileHandler and attaches it there. Either way, fh and the returned handler are the same
     * object.
     */
    private Handler createHandler() {
        Handler[] handlers = m_logger.getHandlers();
        if (handlers == null || handlers.length <= 0 || handlers[0] == null) {
            handlers = new Handler[1];
            handlers[0] = createFileHandler();           
            m_logger.addHandler(handlers[0]);
        }
        fh = handlers[0];
        return handlers[0];
    }   

    /**
     * Closes the handler and detaches it from the shared logger, then clears both fields. A second
     * call throws a NullPointerException on fh.
     */
    public void destroyHandler() {
        fh.close();
        m_handler.close();
        m_logger.removeHandler(fh);
        m_logger.removeHandler(m_handler);
        m_handler = null;
        fh = null;
    }

    private Handler createFileHandler() {
        String  sloc =  null;
        // The level comes from the system property <logger name>.logging.level and defaults to
        // INFO. Level.parse rejects unknown names, which surfaces as the RuntimeException below.
        // The level is set on this logger, not on the handler.
        String loglevel = System.getProperty(this.getName() + ".logging.level"); 
        Level    level = loglevel == null ? Level.INFO : Level.parse(loglevel);
        ChmdataLogFormatter rcf = new ChmdataLogFormatter();
 
        try {
            sloc = getLogNamingPattern();
            
            // The pattern has no %g and the count is above one, so FileHandler appends the
            // generation number after a dot: name.log.0 up to name.log.29. The true argument
            // appends to an existing file.
            fh = new FileHandler(sloc, TEST_HANDER_LIMIT, TEST_HANDER_NUMBER, true);           
            this.setLevel(level);            
            fh.setFormatter(rcf);
            fh.setEncoding("UTF-8");            
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return fh;
    }

    /**
     * Protected so a subclass can change the file location; the result is dirName/name.log.
     */
    protected String getLogNamingPattern() {
        return m_dirName + File.separator + m_name + ".log";
    }

    public void log(ChmdataLogLevel logLevel, String msg) {
        StackTraceElement caller = getCallerStack();
        super.logp(convertLogLevel(logLevel), caller.getClassName(), getCallerMethodName(caller), msg);
    }
    
    public void log(ChmdataLogLevel logLevel, String msg, Object arg) {
        StackTraceElement caller = getCallerStack();
        super.logp(convertLogLevel(logLevel), caller.getClassName(), getCallerMethodName(caller), msg, arg);
    }

    public void log(ChmdataLogLevel logLevel, String msg, Object[] args) {
        StackTraceElement caller = getCallerStack();
        super.logp(convertLogLevel(logLevel), caller.getClassName(), getCallerMethodName(caller), msg, args);
    }

    public void log(ChmdataLogLevel logLevel, String msg, Throwable t) {
        StackTraceElement caller = getCallerStack();
        super.logp(convertLogLevel(logLevel), caller.getClassName(), getCallerMethodName(caller), msg, t);
    }

    public boolean isLoggable(ChmdataLogLevel logLevel) {
        return super.isLoggable(convertLogLevel(logLevel));
    }

    private String getCallerMethodName (StackTraceElement caller) {
        return  caller.getMethodName().replace("<", "&lt;") + ":" + caller.getLineNumber();
    }
    
    private static Level convertLogLevel(ChmdataLogLevel logLevel) {
        switch (logLevel) {
            case SEVERE:
                return Level.SEVERE;
            case WARNING:
                return Level.WARNING;
            case INFO:
                return Level.INFO;
            case CONFIG:
                return Level.CONFIG;
            case FINE:
                return Level.FINE;
            case FINER:
                return Level.FINER;
            case FINEST:
                return Level.FINEST;
            case ALL:
                return Level.ALL;
            default:
                return Level.INFO;
        }
    }
    /**
     * Frame 0 is this method, frame 1 the log overload and frame 2 its caller. Routing calls
     * through another wrapper would record the wrapper instead. The shorter-stack fallback returns
     * this method's own frame.
     */
    private StackTraceElement getCallerStack() {
        StackTraceElement[] stes = new Throwable().getStackTrace();
        return stes.length > 2 ? stes[2] : stes[0];
    } 
    
}
