package oracle.tfa.analysis;

/**
 * Singleton that creates Analyzers by name.
 * 
 */
public class AnalyzersFactory {

    private static AnalyzersFactory s_instance = null;
    
    /**
     * Synchronized so concurrent first calls still create a single factory.
     */
    public static synchronized AnalyzersFactory instance() {
        if (s_instance == null) {
            s_instance = new AnalyzersFactory();
        }
        return s_instance;
    }
    
    /**
     * Each call returns a new analyzer, because one analyzer can execute only once.
     */
    public Analyzer getAnalyzer(Analyzer.ANALYZER_NAME name) throws AnalyzerException {
        switch(name) {
        case DT_ANALYZER :
            return new DecisionTableAnalyzer();
        default :
            throw new AnalyzerException("Analyzer, " + name + " is not yet supported");
        }
    }
    
    /**
     * Runs the DT analyzer with the given arguments and prints its results.
     * 
     * @param args arguments passed on to the analyzer
     */
    public static void main(String[] args) {
        final AnalyzersFactory factory = AnalyzersFactory.instance();
        // Step 1: Instantitate the type of Analyzer as per user request 
        try (final Analyzer analyzer = factory.getAnalyzer(Analyzer.ANALYZER_NAME.DT_ANALYZER)) {
            // Step 2: Run the analysis with modified args
            analyzer.execute(args, false);
            // Step 3: Wait for the analysus to finsih and check if any results
            System.out.println("analyzer.status = " + analyzer.execStatus());
            System.out.println("analyzer.foundResolutions() = " + analyzer.foundResolutions());
            // The printed paths lie in the analyzer's work directory, which close() deletes when
            // this try block ends unless unittest.skipclose is set.
            analyzer.getResults().forEach((x,y) -> {
                System.out.println("Results of format " + x + " available at " + y);
            });
        } catch (AnalyzerException e) {
            e.printStackTrace();
        }
    }

}
