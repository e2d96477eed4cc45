/*
 * Stand-in for com.sleepycat.persist.evolve.Deleter (Berkeley DB JE DPL, not used here): a class
 * or field that no longer exists. The stand-in ignores stored fields that a class no longer
 * declares and reads no data of classes that are not opened, so a Deleter needs no action.
 */
package com.sleepycat.persist.evolve;

public class Deleter {

	public Deleter(String className, int classVersion) {
	}

	public Deleter(String declaringClassName, int declaringClassVersion, String fieldName) {
	}
}
