/*
 * Checked exception for lifecycle failures, carrying a message and optionally a cause.
 */
package oracle.tfa.lcm;

public class LCMException extends Exception {

    public LCMException(String message) {
        super(message);
    }

    public LCMException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
