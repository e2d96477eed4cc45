package oracle.rat.tfa.exceptions;

/**
 * TFA String Validation Exception Class.
 *
 */
public class TFAStringValidationException extends TFAValidationException {

    /**
     * serialVersionUID -.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param msg -
     */
    public TFAStringValidationException(String msg) {
        // Subtype of TFAValidationException, so handlers catching TFAValidationException or
        // TFAException also catch this.
        super(msg);
    }

    /**
     * @param msg - msg
     * @param throwable - throwable
     */
    public TFAStringValidationException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * @param msg - mwssage
     * @param throwable - throwable
     * @param b1 - bolleen
     * @param b2 - bolleen
     */
    public TFAStringValidationException(String msg,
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
    public TFAStringValidationException(Throwable throwable) {
        super(throwable);
    }

}
