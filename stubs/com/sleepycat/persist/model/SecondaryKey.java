/*
 * Stand-in for com.sleepycat.persist.model.SecondaryKey (Berkeley DB JE DPL, not used here):
 * an entity field indexed by a SecondaryIndex; for the *_TO_MANY relationships the field
 * is a collection and every element is a key.
 */
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SecondaryKey {
	Relationship relate();
}
