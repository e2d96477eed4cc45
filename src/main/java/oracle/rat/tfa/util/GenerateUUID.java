/*
 * Returns a random version 4 UUID as its standard 36-character hyphenated text.
 */
package oracle.rat.tfa.util;

import java.util.UUID;

public class GenerateUUID {

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
