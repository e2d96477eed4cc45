/*
 * Stand-in for com.sleepycat.persist.model.EntityModel (Berkeley DB JE DPL, not used here):
 * the class metadata handed to a Conversion. The stand-in stores entities as JSON and runs
 * no conversions, so nothing implements it.
 */
package com.sleepycat.persist.model;

import com.sleepycat.persist.raw.RawType;

public abstract class EntityModel {

	public abstract RawType getRawType(String className);
}
