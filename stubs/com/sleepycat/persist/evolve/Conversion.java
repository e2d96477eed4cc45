/*
 * Stand-in for com.sleepycat.persist.evolve.Conversion (Berkeley DB JE DPL, not used here):
 * converts a stored object of an older class version to the current one.
 */
package com.sleepycat.persist.evolve;

import java.io.Serializable;

import com.sleepycat.persist.model.EntityModel;

public interface Conversion extends Serializable {

	void initialize(EntityModel model);

	Object convert(Object fromValue);

	boolean equals(Object other);
}
