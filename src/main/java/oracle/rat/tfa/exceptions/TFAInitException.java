package oracle.rat.tfa.exceptions;

/**
 * TFA Init Exception Class.
 *
 */
public class TFAInitException extends TFAException {

    /**
     * serialVersionUID -.
     */
    private static final long serialVersionUID = 3266049212038137922L;

    /**
     * @param msg - message
     */
    public TFAInitException(String msg) {
        // Extends TFAException directly, not TFAValidationException, so validation handlers do not
        // catch it.
        super(msg);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     */
    public TFAInitException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public TFAInitException(String msg, Throwable throwable, boolean b1,
            boolean b2) {
        // b1 and b2 reach Throwable as enableSuppression and writableStackTrace.
        super(msg, throwable, b1, b2);
    }

    /**
     * @param throwable - throwable
     */
    public TFAInitException(Throwable throwable) {
        super(throwable);
    }

}
