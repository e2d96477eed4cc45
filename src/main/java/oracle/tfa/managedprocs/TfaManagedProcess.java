package oracle.tfa.managedprocs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;

/**
 * Abstract class that defines an interface for processes that are run directly
 * by TFA. These processes must be redirectable so that they can provide a pipe that
 * TFA can read messages from.
 */
public abstract class TfaManagedProcess {
    
    /**
     * Client process name. The map below turns it into the server process name that the child JVM
     * actually runs.
     */
    protected static final String CRS_EVENTS_MONITOR = "ClusterEventsIndxer";
    protected static final String CRS_EVENTS_MONITOR_SVR = "ClusterEventsMonitor";
    
    /**
     * Maps a client process name to the name start() passes to the child JVM. A name not in the
     * map gives null.
     */
    private static Map<String,String> s_svrByClnts = null;
    
    static {
        s_svrByClnts = new HashMap<>();
        s_svrByClnts.put(CRS_EVENTS_MONITOR, CRS_EVENTS_MONITOR_SVR);
    }
    
    /**
     * String instructing TfaManagedProcess execution to terminate
     */
    private final static String STOP_COMMAND = "stopCommand";
    
    private String m_procName;
    
    private String m_crsHome;

    private LinkedList<Path> m_crsJars = new LinkedList<>();
    
    /**
     * The {@link ProcessBuilder} the should be used to initialize the TFA Managed process.
     */
    private ProcessBuilder m_pb;
    
    /**
     * The {@link Process} that handles the execution of the child.
     */
    private Process m_proc;
    
    protected TfaManagedProcess(String procName) {
        m_procName = procName;
    }
    
    /**
     * The four jars built here are appended to the child classpath in start(). Three of them sit
     * under crsHome, so crsHome must be non-null for this constructor.
     */
    protected TfaManagedProcess(String tfaHome, String crsHome, String procName, int socketPort) {
        m_socketPort = socketPort;
        m_procName = procName;
        m_crsHome = crsHome;
        m_crsJars = new LinkedList<>();
        m_crsJars.add(Paths.get(Properties.ahfHome, "common",  "jlib", "tfa-crs-clients.jar"));
        m_crsJars.add(Paths.get(m_crsHome, "jlib", "srvm.jar"));
        m_crsJars.add(Paths.get(m_crsHome, "jlib", "clsce.jar"));
        m_crsJars.add(Paths.get(m_crsHome, "jlib", "cha-diag-msg.jar"));
    }
    
    protected abstract void runProcess() throws TfaManagedProcessException;
    
    protected abstract void stopProcess() throws TfaManagedProcessException;
    
    /**
     * Runs the process in this JVM and stops it when the stop command or end of input arrives on stdin.
     * @throws TfaManagedProcessException
     */
    private void runChild() throws TfaManagedProcessException {
        // Marks this instance as the child, so stop(), iStream(), writer() and isAlive() act as if
        // no process exists. runProcess runs on its own thread while this thread watches stdin.
        isChild = true;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runProcess();
                    // The child exits with status 0 when runProcess returns and 1 when it throws.
                    System.exit(0);
                } catch (final Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        });
        thread.start();
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            // This loop ends only through System.exit. Lines other than STOP_COMMAND are read and
            // dropped, and end of input (the parent closed the pipe) counts as a stop.
            String input = reader.readLine();
            while (true) {
                if (input == null || input.equals(STOP_COMMAND)) {
                    // stopProcess runs on its own thread so the two joins below cap shutdown at
                    // about 300 ms. The JVM then exits with 0 even if either thread is still
                    // running.
                    final Thread thread1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                stopProcess();
                            } catch (final Exception e) {
                                e.printStackTrace();
                                System.exit(1);
                            }
                        }
                    });
                    thread1.start();
                    //Give the process 200ms to try and exit
                    thread.join(200);
                    //Give the process 100ms to let the stop processing finish
                    thread1.join(100);
                    System.exit(0);
                } else {
                    input = reader.readLine();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    public synchronized void start() throws TfaManagedProcessException {
        // One child per instance: stop() must clear m_proc before start() can run again.
        if (m_proc !=null) {
            throw new TfaManagedProcessException(Arrays.deepToString(m_pb.command().toArray()) + " is still running");
        }
        // The child classpath is this JVM's classpath plus the CRS jars, joined with ':'. For
        // example, "tfa.jar" plus srvm.jar gives "tfa.jar:<crsHome>/jlib/srvm.jar".
        final StringBuilder classpath = new StringBuilder(System.getProperty("java.class.path"));
        for (final Path path : m_crsJars) {
            classpath.append(':').append(path);
        }
        final Path path = Paths.get(Properties.javaHome, "bin", "java");
        final String heapDumpOpt = new StringBuilder("-XX:HeapDumpPath=").append(Paths.get(Properties.logDir)).toString();
        final String tfaHomeOpt = new StringBuilder("-DtfaHome=").append(Properties.tfaHome).toString();
        String crsHomeOpt = "";
        if (m_crsHome !=null) {
            crsHomeOpt = new StringBuilder("-DcrsHome=").append(m_crsHome).toString();
        }
        // The child gets the server name, not this instance's name, and main() builds the server
        // process from it.
        final String svrName = s_svrByClnts.get(m_procName);
        // JVM options must come before the class name, because main() reads args[0] as the process
        // name and args[1] as the socket port.
        final String[] command =  new String[] {
                /* The java command to run */
                path.toString(),
                /* Use the server VM */ 
                "-server",
                /* Initial and maximum heapsize settings */
                "-Xms64m", "-Xmx128m",
                /* Heap dump location */
                heapDumpOpt,
                /* Make sure that the TfaHome is properly set */
                tfaHomeOpt,
                /* Add the CRS home */
                crsHomeOpt,
                /* Pass it the launcher class */
                "oracle.tfa.managedprocs.TfaManagedProcess",
                /* And finally pass in the name of the service we are actually running */
                svrName,
                /* SocketPort  */
                String.valueOf(m_socketPort),
                };
        try {
            // CLASSPATH goes through the environment, not -cp, so the argument list holds only
            // what validateArguments checked.
            m_pb = new ProcessBuilder(Security.validateArguments(command));
            m_pb.environment().put("CLASSPATH", classpath.toString());
            // Child stderr is appended to <logDir>/<svrName>.log. stdout stays a pipe read through
            // iStream(), and stdin is a pipe written through writer().
            m_pb.redirectError(ProcessBuilder.Redirect.appendTo(Paths.get(Properties.logDir, svrName + ".log").toFile()));
            m_proc = m_pb.start();
        } catch (final Exception e) {
            throw new TfaManagedProcessException("Error while starting process. comand" + m_pb.command(), e);
        }
    }
    
    public synchronized void stop() throws TfaManagedProcessException {
        // Parent side only. It asks the child to stop over stdin, waits 200 ms, then kills it. If
        // the wait is interrupted, m_proc stays set.
        if (!isChild && m_proc!=null) {
            try {
                /* Try to use process specific instructions first. */
                if (m_proc.isAlive()) {
                    // The writer is flushed but not closed. The child also treats closing stdin as
                    // a stop.
                    final PrintWriter stopWriter = writer();
                    stopWriter.println(STOP_COMMAND);
                    stopWriter.flush();
                }
                m_proc.waitFor(200, TimeUnit.MILLISECONDS);
                if (m_proc.isAlive()) {
                    //The graceful destruction didn't do it.  Shut that process down.
                    m_proc.destroyForcibly();
                }
                // Clearing the handle allows start() to be called again.
                m_proc = null;
            } catch (final InterruptedException e) {
                throw new TfaManagedProcessException("Error while waiting for exit of subprocess", e);
            }
        }
    }
    
    /**
     * Gives the child's stdout, the pipe TFA reads messages from. Returns null in the child JVM
     * and when no process is running.
     */
    public InputStream iStream() {
        if (!isChild && m_proc!=null) {
            return m_proc.getInputStream();
        } else {
            return null;
        }
    }
    
    /**
     * Returns a new writer on the child's stdin on each call. It has no autoflush, so callers must
     * flush.
     */
    protected PrintWriter writer() {
        if (!isChild && m_proc!=null) {
            return new PrintWriter(m_proc.getOutputStream());
        } else {
            return null;
        }
    }
    
    /**
     * Returns false in the child JVM and when no process is running.
     */
    public boolean isAlive() { 
        if (!isChild && m_proc!=null) {
            return m_proc.isAlive();
        } else {
            return false;
        }
    }
    
    private boolean isChild = false;
    private int m_socketPort;

    /**
     * Entry point of the child JVM launched by start(). tfaHome and crsHome come from -D
     * properties, and crsHome defaults to "".
     */
    public static void main(final String[] args) {
        final String procName = args[0];
        final String tfaHome = System.getProperty("tfaHome");
        final String crsHome = System.getProperty("crsHome", "");
        final int socketPort = Integer.parseInt(args[1]);
        final TfaManagedProcess mproc = TfaManagedProcessBuilder.build(tfaHome, crsHome, procName, socketPort);
        // This goes to stderr, which the parent appends to the process log file.
        System.err.println("built process " + mproc.getClass() + "(" + tfaHome + "," + crsHome + "," + procName + "," + socketPort +")");
        try {
            mproc.runChild();
        } catch (final Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
}
