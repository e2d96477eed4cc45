/*
 * Stand-in for com.sleepycat.persist.model.Persistent (Berkeley DB JE DPL, not used here):
 * marks a class stored as part of an entity (or used as a composite key), with its version.
 */
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Persistent {
	int version() default 0;
}
