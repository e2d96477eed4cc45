package oracle.rat.tfa.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/** Generates random, hard to guess identifiers (130 random bits, base 32). */
public class SessionIdentifierGenerator {

	private static final SecureRandom random = new SecureRandom();

	public String nextSessionId() {
		return new BigInteger(130, random).toString(32);
	}
}
