/*
 * Stand-in for com.sleepycat.je.LockConflictException (Berkeley DB JE, not used here):
 * a lock could not be granted. The stand-in takes no record locks, so it never throws one.
 */
package com.sleepycat.je;

public abstract class LockConflictException extends DatabaseException {

	private static final long serialVersionUID = 1L;

	protected LockConflictException(String message) {
		super(message, null);
	}
}
