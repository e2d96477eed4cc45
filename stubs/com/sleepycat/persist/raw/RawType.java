/*
 * Stand-in for com.sleepycat.persist.raw.RawType (Berkeley DB JE DPL, not used here):
 * the stored form of a class's type, as seen by a Conversion.
 */
package com.sleepycat.persist.raw;

public interface RawType {
}
