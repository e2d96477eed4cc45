/*
 * Checked exception thrown when a managed child process cannot be started, or when waiting for it
 * to exit is interrupted.
 */
package oracle.tfa.managedprocs;

public class TfaManagedProcessException extends Exception {
    private static final long serialVersionUID = 1L;

    public TfaManagedProcessException(final String message) {
        super(message);
    }
    
    public TfaManagedProcessException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
}
