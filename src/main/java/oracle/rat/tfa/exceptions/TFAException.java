package oracle.rat.tfa.exceptions;

/**
 * TFA Exception Class.
 *
 */
public class TFAException extends Exception {

    /**
     * serialVersionUID -.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param msg - message
     */
    public TFAException(String msg) {
        // Extends Exception, so this class and every subclass are checked and must be declared or
        // caught.
        super(msg);
    }

    /**
     * @param msg - message
     * @param throwable - throwable
     */
    public TFAException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * @param msg -
     * @param throwable -
     * @param b1 -
     * @param b2 -
     */
    public TFAException(String msg, Throwable throwable, boolean b1, boolean b2) {
        // b1 and b2 reach Throwable as enableSuppression and writableStackTrace.
        super(msg, throwable, b1, b2);
    }

    /**
     * @param throwable - throwable
     */
    public TFAException(Throwable throwable) {
        super(throwable);
    }
}
