/*
 * Stand-in for com.sleepycat.je.EnvironmentLockedException (Berkeley DB JE, not used here):
 * another process holds the environment home's je.lck lock.
 */
package com.sleepycat.je;

public class EnvironmentLockedException extends DatabaseException {

	private static final long serialVersionUID = 1L;

	public EnvironmentLockedException(String message) {
		super(message, null);
	}
}
