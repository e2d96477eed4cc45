package oracle.tfa.common;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.management.MBeanServer;

import oracle.rat.tfa.util.Properties;

/**
 * Class to dump the JvM HotSpot heap whenever an uncaught exception is thrown in a 
 * thread it is installed on. One unique instance of JvmHeapDumper is created 
 * upon calling static method instance(). Uses the HotSpot diagnostic mbean 
 * to write the dump.
 *
 * Install the dumper by calling HsJvmHeapDumper.installDumper() on the thread.
 * By default the dumps go to m_dumpLoc of tfa.
 */
public class HsJvmHeapDumper extends Thread implements Thread.UncaughtExceptionHandler {

    /**
     * ObjectName of the HotSpot diagnostic MXBean in the platform MBean server.
     */
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
    private static HsJvmHeapDumper s_instance = null;
    /** Default location where the heap dumps should go.*/
    private Path m_dumpLoc = null;
    /** Platform MBean server */
    MBeanServer m_server = null;
    /** HotspotDiagnosticMXBean to perform the job */
    HotSpotDiagnosticMXBean m_bean = null;
    /** Status if the JVM is going for a shutdown. */
    volatile boolean m_isShutdownProgress = false;
    /** flag if currently dumping */
    volatile boolean m_isDumping = false;
    
    /**
     * This object is also registered as a shutdown hook; running it marks the JVM as shutting
     * down, after which uncaught exceptions skip reporting and dumping.
     */
    @Override
    public void run() {
        m_isShutdownProgress = true;
    }

    private HsJvmHeapDumper() {
        String loggingLoc = Properties.logDir;
        if (null == loggingLoc || loggingLoc.length() == 0) {
            loggingLoc = System.getProperty("java.io.tmpdir");
        }
        m_dumpLoc = Paths.get(loggingLoc);
        m_server = ManagementFactory.getPlatformMBeanServer();
        try {
            // On a JVM without the HotSpot bean the proxy cannot be created, m_bean stays null and
            // isGood() returns false.
            m_bean = ManagementFactory.newPlatformMXBeanProxy(
                    m_server, HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
        } catch (IOException | IllegalArgumentException | NoClassDefFoundError ie) {
            //Do not print exceptions; the bean is simply unavailable and isGood() stays false.
        } catch (Throwable ie) {
            //Any other failure also leaves the dumper unusable.
        }
    }
    
    /** thread safe means to get an instance of dumper */
    public static synchronized HsJvmHeapDumper instance() {
        // Created once; the shutdown hook is registered only when the bean is available, since
        // without it no dump can be written.
        if (s_instance == null) {
            s_instance = new HsJvmHeapDumper();
            if (s_instance.isGood() == true) {
                Runtime.getRuntime().addShutdownHook(s_instance);
            }
        }
        return s_instance;
    }
    
    /** Caller calls this on that thread. */
    public static void installDumper() {
        installDumper(Thread.currentThread());
    }
    
    /** Installs an Exception handler hook to perform heapdump when an exception is received */
    public static void installDumper(final Thread thread) {
        // A thread keeps its existing handler when the bean is unavailable.
        if(HsJvmHeapDumper.instance().isGood() == true) {
            thread.setUncaughtExceptionHandler(HsJvmHeapDumper.instance());
        }
    }

    /** an instance of the dumper is not good when the HotSpot diagnostic bean is unavailable */
    public boolean isGood() {
        return m_bean != null; 
    }
 
    /** Invoked when a thread terminates due to an uncaught exception */
    @Override
    public synchronized void uncaughtException(Thread t, Throwable e) {
        //do nothing as the JVM is going for a shutdown.
        if(m_isShutdownProgress)
            return;
        // The method is synchronized, so threads failing together report and dump one at a time.
        m_isDumping = true;
        System.err.println("Thread "+ t.getName() + ":" +t.getId() + " encountered " + e.getClass().getSimpleName());
        e.printStackTrace();

        // Only a VirtualMachineError, such as OutOfMemoryError, triggers a heap dump; other
        // exceptions are only printed.
        if (e instanceof VirtualMachineError) {
            System.err.println(Thread.currentThread().getName() + ":Start of dumping heap in /tmp/1");
            heapDump(m_dumpLoc);
            System.err.println(Thread.currentThread().getName() + ":End of dumping heap");
        }
        m_isDumping = false;
        throw new RuntimeException(e);
    }
    // The real dumper code which dumps the heap using com.sun.management:type=HotSpotDiagnostic
    public synchronized void heapDump(final Path dumpPath) {
        try {
            Path tgt;
            Path htmp;
            tgt = Paths.get(dumpPath.toString(), "tfa.hprof");
            htmp = Paths.get(dumpPath.toString(), "tfa_tmp.hprof");
            // The dump goes to a temporary name and is then moved onto tfa.hprof, so an earlier
            // tfa.hprof is replaced only by a completed dump. The true argument limits the dump to
            // live objects.
            m_bean.dumpHeap(htmp.toString(), true);
            Files.move(htmp, tgt, StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable t) {
            // Any failure, including running out of memory while dumping, is printed and not
            // rethrown.
            System.err.println("Exception while heapdumping");
            t.printStackTrace();
        }
    }

}
