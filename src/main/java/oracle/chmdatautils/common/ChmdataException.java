/*
 * Checked exception for this package's failures; IO and parse errors are mostly wrapped into it
 * with the failing method's name prefixed to the message.
 */
package oracle.chmdatautils.common;

public class ChmdataException extends Exception {
    public Object[] m_Args     = null;
    public String m_Msgs     = null;
    public String m_Key     = null;

    /**
     * Package-private, so only code in this package can create one without a message.
     */
    ChmdataException() {
        super();
    }

    public ChmdataException(String message) {
        super(message);
    }

    public ChmdataException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChmdataException(Throwable cause) {
        super(cause);
    }
}
