/*
 * Stand-in for com.sleepycat.je.CursorConfig (Berkeley DB JE, not used here): cursor options.
 * The stand-in takes no record locks, so every read already is an uncommitted read.
 */
package com.sleepycat.je;

public class CursorConfig {

	/**
	 * Ignores the flag; JE keeps it on the config.
	 */
	public CursorConfig setReadUncommitted(boolean readUncommitted) {
		return this;
	}
}
