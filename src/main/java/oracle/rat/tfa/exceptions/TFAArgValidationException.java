package oracle.rat.tfa.exceptions;

/**
 * TFA Argument Validation Exception Class.
 *
 */
public class TFAArgValidationException extends TFAValidationException {

    /**
     * serialVersionUID -.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param msg - message
     */
    public TFAArgValidationException(String msg) {
        // Subtype of TFAValidationException, so handlers catching TFAValidationException or
        // TFAException also catch this.
        super(msg);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     */
    public TFAArgValidationException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     * @param b1 - bolleen
     * @param b2 - bolleen
     */
    public TFAArgValidationException(String msg, Throwable throwable,
            boolean b1, boolean b2) {
        // b1 and b2 reach Throwable as enableSuppression and writableStackTrace; false for the
        // second leaves the stack trace empty.
        super(msg, throwable, b1, b2);
    }

    /**
     * @param cause - cause for this exception
     */
    public TFAArgValidationException(Throwable cause) {
        super(cause);
    }

}
