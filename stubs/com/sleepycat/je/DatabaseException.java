/*
 * Stand-in for com.sleepycat.je.DatabaseException (Berkeley DB JE, not used here):
 * the unchecked base of the database exceptions. Concrete here so that the
 * stand-in can report I/O failures of its store files.
 */
package com.sleepycat.je;

public class DatabaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
