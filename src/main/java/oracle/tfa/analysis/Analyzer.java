package oracle.tfa.analysis;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * This is base (super) class for all the Oracle Autonomous Analyses
 * A single instance represents a single Intelligent Analysis that 
 * would analyse an situation or system given inputs.
 *
 */
public abstract class Analyzer implements AutoCloseable {

    /**
     * Identifier for the available analyzers.
     */
    public enum ANALYZER_NAME {
        DT_ANALYZER /** analyzer written in python to analyze logs */
    };
    
    /** 
     * Execution status of an Analyzer.
     */
    public enum ANALYZER_STATUS {
        READY_TO_RUN,
        RUNNING,
        FINISHED
    };
    
    /**
     * The Analyzer output types.
     *
     */
    public enum ANALYZER_RESULT_TYPES {
        JSON,
        TXT
    }
    
    /** Name of the Analyzer (read only)  */
    private ANALYZER_NAME           m_name;
    /** Execution Status of the Analyzer */
    protected ANALYZER_STATUS       m_status;
    /** Resolutions emitted by analysis  */
    protected int                   m_resolutions;
    /** place analyzer results in different file formats  */
    protected Map<ANALYZER_RESULT_TYPES, Path> m_resultsMap = null;

    /**
     * Package-private so instances come from AnalyzersFactory or subclasses in this package. A new
     * analyzer starts READY_TO_RUN with no results, and m_resolutions at -1 keeps
     * foundResolutions() false until a run sets it above zero.
     */
    Analyzer(ANALYZER_NAME name) {
        m_name = name;
        m_status = ANALYZER_STATUS.READY_TO_RUN;
        m_resultsMap = new HashMap<>();
        m_resolutions = -1;
    }
    
    /** Executes the analysis with sent input args and block */
    public void execute(String[] args, boolean keepCWD) throws AnalyzerException {
        // The status check and the switch to RUNNING share one lock, so two concurrent callers
        // cannot both start doExecute.
        synchronized(this) {
            if (m_status == ANALYZER_STATUS.RUNNING) {
                throw new AnalyzerException("The Analyzer is already running");
            } else if (m_status == ANALYZER_STATUS.FINISHED) {
                throw new AnalyzerException("The Analyzer finshed exection. Create a new Analyzer");
            } else {
                m_status = ANALYZER_STATUS.RUNNING;
            }
        }
        try {
            doExecute(args);
        } finally {
            synchronized(this) {
                // The status becomes FINISHED even when doExecute throws, so an instance executes
                // at most once.
                m_status = ANALYZER_STATUS.FINISHED;
            }
        }
    }

    /** this method is to be overriden by inheriting analyzers */
    abstract protected void doExecute(String[] args) throws AnalyzerException;
    
    /** Returns the current status of this analyzer */
    public ANALYZER_STATUS execStatus() {
        return m_status;
    }
    
    /** Currently does nothing; execute() already blocks until the analysis is finished. */
    public void waitUntilFinished() throws AnalyzerException {
        
    }
    
    /** check if this run yielded any results */
    public boolean foundResolutions() {
        // Resolutions count only once the run has finished.
        if (ANALYZER_STATUS.FINISHED != m_status) 
            return false;
        else
            return m_resolutions > 0;
    }
    
    /** get results from this analyzer run */
    public Map<ANALYZER_RESULT_TYPES, Path> getResults() {
        return m_resultsMap;
    }
    
    /** get the name of this analyzer */
    public ANALYZER_NAME name() {
        return m_name; 
    }
    
    /** close and cleanup this analyzer */
    abstract public void close() throws AnalyzerException;
}
