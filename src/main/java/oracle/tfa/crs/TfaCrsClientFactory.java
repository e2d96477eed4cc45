package oracle.tfa.crs;

import oracle.rat.tfa.util.TFACLogger;

/**
 * Creates the Clusterware clients of tfa-crs-clients.jar, loaded with the
 * cluster software's jars under crsHome by TfaCustomClassLoader. Without those
 * jars (no Grid Infrastructure here) the calls throw an unchecked exception,
 * which the callers catch and log.
 */
public class TfaCrsClientFactory {

    private static final String CLUSTER_EVENT_VIEWER = "oracle.tfa.crs.clients.ClusterEventViewer";
    private static final String SRVM_HELPER = "oracle.tfa.crs.clients.SrvmHelper";

    public static ClusterEventViewerWrapper clusterEventViewer(String crsHome) {
        return create(ClusterEventViewerWrapper.class, CLUSTER_EVENT_VIEWER, crsHome);
    }

    public static SrvmHelperWrapper srvmHelper(String crsHome) {
        return create(SrvmHelperWrapper.class, SRVM_HELPER, crsHome);
    }

    private static <T> T create(Class<T> type, String className, String crsHome) {
        try {
            Class<?> c = Class.forName(className, true, new TfaCustomClassLoader(crsHome));
            return type.cast(c.getConstructor(String.class).newInstance(crsHome));
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) { // ClassCastException: a listed jar is missing
            TFACLogger.logger.error("TfaCrsClientFactory: cannot load " + className + " for CRS home " + crsHome + " : " + e);
            throw new IllegalStateException("Cannot load " + className + " from " + crsHome, e);
        }
    }
}
