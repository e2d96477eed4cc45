/*
 * A Thread with a stop flag that another thread can raise through stopThread. Raising it also
 * wakes every thread waiting on this object's monitor, so a waiting loop can check getStopThread
 * again.
 */
package oracle.rat.tfa.lang;

public class TFAThread extends Thread {

	/**
	 * This boxed flag starts as false. setStopThread writes it without taking the lock and without
	 * notifying waiters.
	 */
	protected Boolean stopThread = false;

	public TFAThread() {
	}

	public TFAThread(Runnable target) {
		super(target);
	}

	public TFAThread(Runnable target, String name) {
		super(target, name);
	}

	public TFAThread(String name) {
		super(name);
	}

	public TFAThread(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	public TFAThread(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public TFAThread(ThreadGroup group, Runnable target, String name, long stackSize) {
		super(group, target, name, stackSize);
	}

	public TFAThread(ThreadGroup group, String name) {
		super(group, name);
	}

	public synchronized void stopThread() {
		stopThread = true;
		this.notifyAll();
	}

	public void setStopThread(Boolean stopThread) {
		this.stopThread = stopThread;
	}
	
	public Boolean getStopThread() {
		return stopThread;
	}
}
