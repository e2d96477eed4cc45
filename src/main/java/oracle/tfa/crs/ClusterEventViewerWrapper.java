package oracle.tfa.crs;

/**
 * Lets callers drive the clsce message viewer thread through this interface; the methods mirror
 * those of Thread.
 */
public interface ClusterEventViewerWrapper {

    /*  Wrapper interface for running the clsce message viewer as a thread.
     */

    /*  Stops the listening thread.
     */

    public void stopThread();

    /*  Runs the message viewer.
     */

    public void run();

    /*  Wrapper for Thread.setName.
     */

    public void setName(String logFile);

    /*  Wrapper for Thread.start.
     */

    public void start();

    /*  Wrapper for Thread.isAlive.
     */

    public boolean isAlive();

}
