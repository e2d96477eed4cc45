/*
 * Stand-in for com.sleepycat.persist.model.Entity (Berkeley DB JE DPL, not used here):
 * marks a class stored in an EntityStore, with its class version.
 */
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
	int version() default 0;
}
