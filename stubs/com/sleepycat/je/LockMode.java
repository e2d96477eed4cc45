/*
 * Stand-in for com.sleepycat.je.LockMode (Berkeley DB JE, not used here): the stand-in
 * takes no record locks, so every read behaves as an uncommitted (dirty) read.
 */
package com.sleepycat.je;

public enum LockMode {
	READ_UNCOMMITTED
}
