package oracle.rat.tfa.exceptions;

/**
 * TFA Integer Validation Exception Class.
 *
 */
public class TFAIntegerValidationException extends TFAValidationException {

    /**
     * serVersionUID -.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param msg - message
     */
    public TFAIntegerValidationException(String msg) {
        // Subtype of TFAValidationException, so handlers catching TFAValidationException or
        // TFAException also catch this.
        super(msg);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     */
    public TFAIntegerValidationException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     * @param b1 - bolleen
     * @param b2 - bolleen
     */
    public TFAIntegerValidationException(String msg, Throwable throwable,
            boolean b1, boolean b2) {
        // b1 and b2 reach Throwable as enableSuppression and writableStackTrace; false for the
        // second leaves the stack trace empty.
        super(msg, throwable, b1, b2);
    }

    /**
     * @param throwable - throwable
     */
    public TFAIntegerValidationException(Throwable throwable) {
        super(throwable);
    }

}
