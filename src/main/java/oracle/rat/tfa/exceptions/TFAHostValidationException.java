package oracle.rat.tfa.exceptions;

/**
 * TFA Host Validation Exception Class.
 *
 */
public class
TFAHostValidationException extends TFAValidationException {

    /**
     * serialVersionUID -.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param msg - message
     */
    public TFAHostValidationException(String msg) {
        // Subtype of TFAValidationException, so handlers catching TFAValidationException or
        // TFAException also catch this.
        super(msg);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     */
    public TFAHostValidationException(String msg,
        Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     * @param b1 - bolleen
     * @param b2 - bolleen
     */
    public TFAHostValidationException(String msg,
            Throwable throwable,
            boolean b1,
            boolean b2) {
        // b1 and b2 reach Throwable as enableSuppression and writableStackTrace; false for the
        // second leaves the stack trace empty.
        super(msg, throwable, b1, b2);
    }

    /**
     * @param cause - cause for this exception
     */
    public TFAHostValidationException(Throwable cause) {
        super(cause);
    }

}
