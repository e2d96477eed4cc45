/*
 * Checked exception the analyzers throw when a run is refused, the analysis process fails or
 * cleanup fails; constructors pass straight to Exception.
 */
package oracle.tfa.analysis;

public class AnalyzerException extends Exception {
    /** SerialVersionUID */
    private static final long serialVersionUID = 1L;

    public AnalyzerException() {
        super();
    }

    public AnalyzerException(String message) {
        super(message);
    }

    public AnalyzerException(String message, Throwable cause) {
        super(message, cause);
    }

    public AnalyzerException(Throwable cause) {
        super(cause);
    }
}
