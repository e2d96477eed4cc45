/*
 * Stand-in for com.sleepycat.je.ThreadInterruptedException (Berkeley DB JE, not used here):
 * a thread was interrupted while the database was writing for it.
 */
package com.sleepycat.je;

public class ThreadInterruptedException extends DatabaseException {

	private static final long serialVersionUID = 1L;

	public ThreadInterruptedException(String message) {
		super(message, null);
	}
}
