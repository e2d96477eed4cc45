/*
 * Stand-in for com.sleepycat.je.EnvironmentConfig (Berkeley DB JE, not used here): the options
 * given when opening an Environment. The stand-in needs none of them (it always creates its
 * files, writes at once and takes no record locks), so the setters only accept them.
 */
package com.sleepycat.je;

import java.util.concurrent.TimeUnit;

public class EnvironmentConfig {

	public EnvironmentConfig setAllowCreate(boolean allowCreate) {
		return this;
	}

	public EnvironmentConfig setTransactional(boolean transactional) {
		return this;
	}

	public EnvironmentConfig setLockTimeout(long timeout, TimeUnit unit) {
		return this;
	}

	public EnvironmentConfig setConfigParam(String name, String value) {
		return this;
	}
}
