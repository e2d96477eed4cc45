/*
 * Stand-in for com.sleepycat.persist.model.PrimaryKey (Berkeley DB JE DPL, not used here):
 * the entity field holding the primary key; with a sequence name, a zero or null key is
 * assigned the next number on put.
 */
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
	String sequence() default "";
}
