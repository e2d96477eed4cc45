/*
 * Command-line entry point: run turns flag and value pairs into the arguments of one
 * Chmdatautils.createZip call and maps the outcome to a return code, which main hands to
 * System.exit. Unknown flags and -help print the usage text instead of running a collection.
 */
package oracle.chmdatautils.common;

public class ChmdatautilsMain {

	// return code on success
	public static final int RET_SUCC = 0;

	// return code on failure
	public static final int RET_FAIL = -1;
	
	/**
	 * Prints to standard output; used for -help and for any unrecognised argument.
	 */
	private void getUsage() {

		System.out.println
		("\t\tusage: ChmdatautilsMain[[-inputDir ] [-outputDir] [-startTime] [-endTime] [-logDir] [-version]|[-help]]");
		System.out.println("\t\t-inputDir  : Input directory i.e. $ORACLE_BASE path or completepath where JSON dumps present");
		System.out.println("\t\t-outputDir : Output directory where to create/copy zip files");
		System.out.println("\t\t-startTime : Start Time");
		System.out.println("\t\t-endTime   : End time");
		System.out.println("\t\t-logDir    : Location to write Chmdatautil log ");
		System.out.println("\t\t-version   : Oracle cluster release version ");
		System.out.println("\t\t-help      : To get the usage message");
	}
	
	public static void main(String[] args) throws ChmdataException {
		// RET_FAIL is -1, which POSIX systems report as exit status 255.
		System.exit(run(args));
	}

	public static int run(String[] args) throws ChmdataException {

		int retCode = RET_SUCC;
		String startTime = null;
		String endTime   = null;
		String Indir     = null;
		String Outdir    = null;
		String logFileloc = null;
		String version = null;
		ChmdatautilsMain obj = new ChmdatautilsMain();
		
        // Each recognised flag consumes the next argument as its value; a repeated flag keeps its
        // last value, and flags never given stay null when passed on to createZip.
        for (int i = 0; i < args.length; i++) {
        	 switch (args[i]) {
        	  case "-startTime" : 
        		  i++;
        		  startTime=args[i];
                  break ;
        	  case "-endTime" : 
        		  i++;
                  endTime=args[i];
        		  break ;
        	  case "-inputDir" : 
        		  i++;
                  Indir=args[i];
        		  break ;
        	  case "-outputDir" : 
        		  i++;
        		  Outdir=args[i];
        		  break ;
        	  case "-logDir" : 
        		  i++;
                  logFileloc=args[i];
        		  break ;
        	  case "-version" : 
        		  i++;
                  version=args[i];
        		  break ;
        	  case "-help" : 
        		  // -help returns at once: with at most one other argument it succeeds, so -help x
        		  // prints usage and returns RET_SUCC, while three or more arguments print the
        		  // error plus usage and return RET_FAIL.
        		  if ( args.length > 2 ) {
        			  System.out.println("-help should not pass with any other argument");
        			  retCode = RET_FAIL;
        		  }
        		   obj.getUsage();
        		   return retCode;
			  default:
				    obj.getUsage();
				    return RET_FAIL;
			}
        	
        }
        // Instantiate Chmdatautils by providing log file location
		try {
			// A missing -logDir leaves logFileloc null, and new File(null) throws
			// NullPointerException, which the catch below turns into RET_FAIL.
			Chmdatautils chm = new Chmdatautils(logFileloc);
			
        	chm.createZip(Indir, Outdir, startTime, endTime, version);
		}
		catch(Exception ex) {
			// Any exception from construction or collection ends here; only its message is
			// printed, and the run returns RET_FAIL.
			System.out.println("command Failed with :" + ex.getMessage());
			retCode = RET_FAIL;
		}
		return retCode;
          }
}
