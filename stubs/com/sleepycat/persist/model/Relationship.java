/*
 * Stand-in for com.sleepycat.persist.model.Relationship (Berkeley DB JE DPL, not used here):
 * how many entities share a secondary key value and how many values one entity has.
 */
package com.sleepycat.persist.model;

public enum Relationship {
	MANY_TO_ONE,
	MANY_TO_MANY
}
