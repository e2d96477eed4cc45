/*
 * Holds two values; only the second can be replaced after construction, and toString prints them
 * as (first, second).
 */
package oracle.rat.tfa.util;

/** A mutable pair of two values. */
public class Pair<F, S> {

	private F first;
	private S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	public void setSecond(S second) {
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
