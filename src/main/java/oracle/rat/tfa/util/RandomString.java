/*
 * Builds random strings from the 62 digits and ASCII letters, drawing each character from a
 * SecureRandom; each call refills one buffer owned by the instance.
 */
package oracle.rat.tfa.util;

import java.security.SecureRandom;

/** Random alphanumeric strings of a fixed length. */
public class RandomString {

	private static final char[] symbols = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
	private final SecureRandom random = new SecureRandom();
	private final char[] buf;

	public RandomString(int length) {
		buf = new char[length];
	}

	public String nextString() {
		for (int i = 0; i < buf.length; i++) {
			buf[i] = symbols[random.nextInt(symbols.length)];
		}
		return new String(buf);
	}
}
