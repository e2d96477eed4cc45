/*
 * Stand-in for com.sleepycat.je.LockTimeoutException (Berkeley DB JE, not used here):
 * a lock wait exceeded the lock timeout. Never thrown by the stand-in (no record locks).
 */
package com.sleepycat.je;

public class LockTimeoutException extends LockConflictException {

	private static final long serialVersionUID = 1L;

	public LockTimeoutException(String message) {
		super(message);
	}
}
