/*
 * Stand-in for com.sleepycat.persist.raw.RawObject (Berkeley DB JE DPL, not used here):
 * an object in its stored form: its type, field values by name and its superclass part.
 */
package com.sleepycat.persist.raw;

import java.util.Map;

public class RawObject {

	private final RawType type;
	private final Map<String, Object> values;
	private final RawObject superObject;

	public RawObject(RawType type, Map<String, Object> values, RawObject superObject) {
		this.type = type;
		this.values = values;
		this.superObject = superObject;
	}

	public RawType getType() {
		return type;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public RawObject getSuper() {
		return superObject;
	}
}
