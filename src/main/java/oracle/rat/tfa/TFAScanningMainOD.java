/*
 * Runs an on-demand scan that reads the requested file list from ScanFileListXMLReader and hands
 * each file to its own DriverClassMT thread. When the reader asks for all files, entries come from
 * Global.scanFileList, skipping trim files and those with no type; otherwise only the returned
 * files are used. Threads go into five fixed slots: the first empty slot is used, or else the
 * slots are polled every five seconds for one that has finished. run() then waits for all threads
 * to end, interrupting them once stopODScanner() or an interrupt sets the stop flag, writes the
 * XML results and marks the calling Action complete.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.exceptions.TFAInitException;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;
import oracle.rat.tfa.xml.DumpXml;
import oracle.rat.tfa.xml.ScanFileListXMLReader;

public class TFAScanningMainOD implements Runnable
{	
	/**
	 * Null when built from command-line arguments, so the finally block skips the completion step.
	 */
	private Action callingAction;
	private String srFileDir = "";
	/**
	 * Written by stopODScanner() from another thread and read only in the final wait loop, not
	 * while files are being handed out.
	 */
	private boolean stopThreads = false;
	
	public TFAScanningMainOD(Action callingAction)
	{
	    this.callingAction = callingAction;
	}	
	
	/**
	 * With no arguments a fixed default directory is used; otherwise the second element is taken
	 * as the directory. A failed validation or Properties setup exits the process with status 1.
	 */
	public TFAScanningMainOD(String[] args)
    {
	    if ( args.length == 0 )
        {
	        srFileDir = "C:/tfa_home/";
        }
        else 
        {
	        srFileDir=args[1];
            
            try {
                srFileDir = Security.validate(srFileDir, ValidateType.DIRECTORY);
            }catch ( TFAValidationException tve ) {
                System.exit(1);
            }
        }
		
		try {
		    Properties.getInstance(srFileDir);
		}catch ( TFAInitException tie ) {
	        System.exit(1);
        }
    	// Properties.getInstance must run first, since these paths are built from
    	// Properties.resourcesDir.
    	Properties.fileTypesXml = Properties.resourcesDir+File.separator+"file_type_patterns.xml";
    	Properties.datePatternsXml = Properties.resourcesDir+File.separator+"date_patterns.xml";
    	Properties.extensionsFile = Properties.resourcesDir+File.separator+"ignore_extensions.txt";		
    }
	
	public void run()
	{	
	    // Five worker slots; each stays null until first used and is reused after its thread ends.
	    Integer max_threads = 5;
	    Thread[] threads = new Thread[max_threads.intValue()];
	    int threadID=0;
	    
	    try
		{
			TFACLogger.scanlogger.info("OD SCAN: Start : "+Utilities.getDateTime());
			TFACLogger.scanlogger.debug("OD SCAN: Start : "+Utilities.getDateTime());
			
			Vector inputFiles = new Vector();
			
			// Never assigned in this method, so every DriverClassMT gets null dates.
			MatchDates dates = null;
			
			TFACLogger.scanlogger.debug("About to read files XML");
			// Fills inputFiles and returns whether every known file should be scanned instead.
			boolean scanAll = ScanFileListXMLReader.processXML(inputFiles);
			
			if ( scanAll )
			{
			    TFACLogger.scanlogger.debug("Set to do ALL files");
			}
			else
			{
			    TFACLogger.scanlogger.debug("Not Set to do ALL files");
			}
		
			// Returning here still runs the finally block, so the Action is still marked complete.
			if ( scanAll == false  &&  inputFiles.size() == 0 )
			{
					TFACLogger.scanlogger.info("SCAN: Exiting due to lack of files to process");
				return;
			}

			Vector all_search_strings = new Vector();
			TFACLogger.scanlogger.debug("OD SCAN: Loading All Seach Strings");			
			all_search_strings = AllSearchStrings.getInstance().getSearchStrings();
			TFACLogger.scanlogger.debug("OD SCAN: Completed Loading All Seach Strings");
			
			if ( scanAll )
			{	    
			    try
			    {
			        // The scan-all path ignores inputFiles and walks the global file list.
			        Iterator it = Global.scanFileList.iterator();
			        
					FileEntity aFile;
			        
					while ( it.hasNext() )
			        {	
						boolean found = false;
						
						aFile = (FileEntity)it.next();
						
						TFACLogger.scanlogger.debug( "Found File in database: "+aFile.getFileName()+
								" -- Size: "+aFile.getFileSize()+
								" -- Last Modified: "+aFile.getLastModified().toString()+
								" -- Lines: "+aFile.getNumberOfLines());

			            boolean isTrimFile = aFile.isTrimFile;
			            
						if ( aFile.getType() == null )
						{
							TFACLogger.scanlogger.info("File has a null fileType cannot process");
							continue;
						}
						
						TFACLogger.scanlogger.debug("Check if we want to Scan this file");
												
						// Trim files are skipped without a log line.
						if ( !isTrimFile )
						{						  
				            TFACLogger.scanlogger.info("SCAN: File to process: "+aFile.getFileName());
				            found = false;
							threadID = 0;
							
							// use the first unused thread slot
							while(!found && threadID < max_threads.intValue())
							{
								// The first five files fill slots 0 to 4 in order; a sixth finds
								// no null slot and falls through to the polling loop below.
								if(threads[threadID] == null)
								{
									threads[threadID] = new DriverClassMT( aFile, all_search_strings, dates, "OD");
									
									threads[threadID].start();
									
									TFACLogger.scanlogger.debug("Started New Thread : "+threads[threadID].getName());

									found = true;
									
									break;
								}

								threadID++;
							}

				            // all slots used: wait for a thread to finish and reuse its slot
				            while(!found)
				            {
				            	TFACLogger.scanlogger.debug("All threads were started");
				            	for(int k=0; k<threads.length; k++)
				            	{
					            // Every slot is non-null here because all five were filled. The
					            // file goes to the lowest-numbered finished thread, or the loop
					            // sleeps five seconds and scans the slots again.
					            if(!threads[k].isAlive())
					            {
									TFACLogger.scanlogger.debug("THR: "+k+" is not alive");
									
									threads[k] = new DriverClassMT( aFile, all_search_strings, dates, "OD");
									
									threads[k].start();

									TFACLogger.scanlogger.debug("Started Again for Thread : "+threads[k].getName());
									
					                found = true;
									
									break;
					            }
					            else
					            {
									TFACLogger.scanlogger.debug("THR: "+k+" was alive");
					            }
				            	}

			            		if (!found)
			            		{
									TFACLogger.scanlogger.debug("Sleeping for 5 seconds");
									Thread.sleep(5000);
			            		}
				            }

						}
						
					}

				}catch( Exception j )
			    {
			        // Any exception stops handing out the remaining files, but the code still
			        // waits for the threads already started.
			        j.printStackTrace();
			    }
			}		
			else
			{								
			    try{
			        
			        Iterator it = inputFiles.iterator();
			        
					FileEntity aFile;
			        
					while ( it.hasNext() )
			        {
						aFile = (FileEntity)it.next();
			           	            
			            TFACLogger.scanlogger.info("SCAN: File to process: "+aFile.getFileName());
			            
			            boolean found = false;
			            threadID = 0;

						// use the first unused thread slot
						while(!found && threadID < max_threads.intValue())
						{
							if(threads[threadID] == null)
							{
								threads[threadID] = new DriverClassMT( aFile, all_search_strings, dates, "OD");
								
								threads[threadID].start();
								
								found = true;
								break;
							}

							threadID += 1;
						}

			            // all slots used: wait for a thread to finish and reuse its slot
			            while(!found)
			            {
			            	for(int k=0; k<threads.length; k++)
			            	{
				            	if(!threads[k].isAlive())
				            	{
									threads[k] = new DriverClassMT( aFile, all_search_strings, dates, "OD");
									
									threads[k].start();
									
					                found = true;
									break;
				            	}
			            	}

			            	// This branch sleeps five seconds after each pass, even when a slot
			            	// was just filled.
			            	Thread.sleep(5000);
			            }

			        }
			        
			    }catch( Exception j ) {
			        j.printStackTrace();
			    }
			    
			}			
			
			Boolean stilRunning = true;
				
			while ( stilRunning )
				{
					try {
						Integer count = 0;

						for (int i=0; i<threads.length; i++)
						{
							// Once stopping, every pass calls interruptODScan on each non-null
							// thread, finished or not, until none is alive.
							if (stopThreads)
								if ( threads[i] != null ) {
									TFACLogger.scanlogger.debug("Waiting for On Demand Scanner to complete...");
									((DriverClassMT) threads[i]).interruptODScan();
								}

							if ( threads[i] != null &&  threads[i].isAlive() ) {
								TFACLogger.scanlogger.debug("Thread :: " + threads[i].getName()+" is Alive" );		
								count += 1;
							}								
						}
						
						// With no thread alive the loop ends, after one more five-second sleep.
						if ( count == 0 )
							stilRunning = false;
						
						TFACLogger.scanlogger.debug("Threads Still runnning");
						
						count = 0;
						Thread.sleep(5000);
						
					}catch(InterruptedException ire ) {
						// An interrupt of this thread is turned into the stop flag, so the workers
						// are interrupted and then awaited instead of abandoned.
						TFACLogger.scanlogger.debug("Received Message to shutdown through Interrupt - waiting for Threads to stop");
						stopThreads = true;
					}
				}
			
			// Runs only after every worker thread has ended, so the dump includes all their
			// results.
			DumpXml.DumpAllXml();

		}catch(Exception ee)
		{
			ee.printStackTrace();
		}finally{
			TFACLogger.scanlogger.info("SCAN: Finish : "+Utilities.getDateTime());
			
			// Done in finally so the Action is stored as complete even after an exception or early
			// return.
			if (callingAction != null)
			{
			    this.callingAction.setActionComplete();
			    this.callingAction.store();
			}
		  
			TFACLogger.scanlogger.error("************** COMPLETE ****************");
		}
	}
	
	/**
	 * Only sets the flag; threads already running are interrupted on the next pass of the final
	 * wait loop.
	 */
	public void stopODScanner()
	{
	    TFACLogger.scanlogger.debug("Stopping On Demand Scanner");
	    this.stopThreads = true;
	}
}
