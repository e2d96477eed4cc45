package oracle.rat.tfa.exceptions;

/**
 * TFA Executable Validation Exception Class.
 *
 */
public class TFAExeValidationException extends TFAValidationException {

    /**
     * serialVersionUID -.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param msg - message
     */
    public TFAExeValidationException(String msg) {
        // Subtype of TFAValidationException, so handlers catching TFAValidationException or
        // TFAException also catch this.
        super(msg);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     */
    public TFAExeValidationException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     * @param b1 - boolean
     * @param b2 - boolean
     */
    public TFAExeValidationException(String msg,
            Throwable throwable,
            boolean b1,
            boolean b2) {
        // b1 and b2 reach Throwable as enableSuppression and writableStackTrace; false for the
        // second leaves the stack trace empty.
        super(msg, throwable, b1, b2);
    }

    /**
     * @param throwable - throwable
     */
    public TFAExeValidationException(Throwable throwable) {
        super(throwable);
    }

}
