package oracle.rat.tfa.exceptions;

/**
 * TFA Validation Exception Class.
 *
 */
public class TFAValidationException extends TFAException {

    /**
     * serVer.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param msg - message
     */
    public TFAValidationException(String msg) {
        // Common parent of the argument, directory, executable, file, host, integer, string and
        // user validation exceptions, so catching it covers all of them.
        super(msg);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     */
    public TFAValidationException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     * @param b1 - boolean
     * @param b2 - boolean
     */
    public TFAValidationException(String msg, Throwable throwable,
            boolean b1, boolean b2) {
        // b1 and b2 reach Throwable as enableSuppression and writableStackTrace.
        super(msg, throwable, b1, b2);
    }

    /**
     * @param throwable - throwable
     */
    public TFAValidationException(Throwable throwable) {
        super(throwable);
    }

}
