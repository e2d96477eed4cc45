/*
 * Stand-in for com.sleepycat.persist.evolve.Renamer (Berkeley DB JE DPL, not used here):
 * a field of an entity class stored under an older name; the store reads it under the new name.
 */
package com.sleepycat.persist.evolve;

public class Renamer {

	private final String className;
	private final String fieldName;
	private final String newName;

	public Renamer(String declaringClassName, int declaringClassVersion, String fieldName, String newFieldName) {
		this.className = declaringClassName;
		this.fieldName = fieldName;
		this.newName = newFieldName;
	}

	public String getClassName() {
		return className;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getNewName() {
		return newName;
	}
}
