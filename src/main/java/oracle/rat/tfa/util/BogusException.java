/*
 * Checked exception offering the four usual Exception constructors, each passing message and cause
 * to the superclass.
 */
package oracle.rat.tfa.util;

public class BogusException extends Exception {
	private static final long serialVersionUID = 1L;

	public BogusException(Throwable cause) {
		super(cause);
	}

	public BogusException(String message, Throwable e) {
		super(message, e);
	}

	public BogusException(String message) {
		super(message);
	}

	public BogusException() {
	}
}
