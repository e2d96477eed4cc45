/*
 * A Runnable that can also be asked to stop through stopThread.
 */
package oracle.rat.tfa.lang;

public interface TFARunnable extends Runnable {

	public void stopThread();
}
