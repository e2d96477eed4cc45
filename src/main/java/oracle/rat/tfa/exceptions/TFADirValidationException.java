package oracle.rat.tfa.exceptions;

/**
 * TFA directory Validation Exception Class.
 *
 */
public class TFADirValidationException extends TFAValidationException {

    /**
     * serVersionUID -.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param msg - message
     */
    public TFADirValidationException(String msg) {
        // Subtype of TFAValidationException, so handlers catching TFAValidationException or
        // TFAException also catch this.
        super(msg);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     */
    public TFADirValidationException(String msg, Throwable throwable) {
        super(msg, throwable);

    }

    /**
     * @param msg - message
     * @param throwable - throwable
     * @param b1 - boolean
     * @param b2 - boolean
     */
    public TFADirValidationException(String msg, Throwable throwable,
            boolean b1, boolean b2) {
        // b1 and b2 reach Throwable as enableSuppression and writableStackTrace; false for the
        // second leaves the stack trace empty.
        super(msg, throwable, b1, b2);
    }

    /**
     * @param throwable - throwable
     */
    public TFADirValidationException(Throwable throwable) {
        super(throwable);
    }

}
