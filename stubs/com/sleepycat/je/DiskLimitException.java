/*
 * Stand-in for com.sleepycat.je.DiskLimitException (Berkeley DB JE, not used here):
 * a write failed because the disk holding the environment home is full.
 */
package com.sleepycat.je;

public class DiskLimitException extends DatabaseException {

	private static final long serialVersionUID = 1L;

	public DiskLimitException(String message, Throwable cause) {
		super(message, cause);
	}
}
