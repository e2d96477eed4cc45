/*
 * Maps a process name to a TfaManagedProcess. The indexer name gets an anonymous subclass whose
 * runProcess and stopProcess do nothing, the monitor name is loaded by reflection, and any other
 * name yields null.
 */
package oracle.tfa.managedprocs;

public class TfaManagedProcessBuilder {

    public static synchronized TfaManagedProcess crsMonitor(final String tfaHome, final String crsHome, final int socketPort) {
        return new TfaManagedProcess(tfaHome, crsHome, TfaManagedProcess.CRS_EVENTS_MONITOR, socketPort) {
            @Override
            protected void runProcess() {
                /* The Client node is a NOOP to the implemented runProcess and stopProcess methods. */
            }
            @Override
            protected void stopProcess() {
                /* The Client node is a NOOP to the implemented runProcess and stopProcess methods. */
            }
        };
    }

    static synchronized TfaManagedProcess crsMonitorSrv(final String tfaHome, final String crsHome, final int socketPort) {
        try {
            // The named class must be on the classpath with a public (String, String, int)
            // constructor; any reflective failure, including an exception from that constructor,
            // is wrapped in an unchecked RuntimeException.
            return (TfaManagedProcess) Class.forName("oracle.tfa.crs.clients.ClusterEventsMonitor")
                    .getConstructor(String.class, String.class, int.class)
                    .newInstance(tfaHome,crsHome,socketPort);
        } catch (final Exception e) {
            throw new RuntimeException("Error while instatiating ClusterEventsMonitor", e);
        }
    }
    
    static synchronized TfaManagedProcess build(final String tfaHome, final String crsHome, final String procName, final int socketPort) {
        if (TfaManagedProcess.CRS_EVENTS_MONITOR.equals(procName)) {
            return crsMonitor(tfaHome, crsHome, socketPort);
        } else if (TfaManagedProcess.CRS_EVENTS_MONITOR_SVR.equals(procName)) {
            return crsMonitorSrv(tfaHome, crsHome, socketPort);   
        }
        // Unknown or null names fall through to here.
        return null;
    }
}
