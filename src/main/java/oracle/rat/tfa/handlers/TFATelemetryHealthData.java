/*
 * Builds one health record per call for the local host and stores it both in the index and in the
 * in-memory telemetry store. The record holds four checks: repository status and percent used,
 * taken from the repository manager's printed state; scanner status, taken from the global scanner
 * file tables; overall handler status, taken from each data type's last healthy run; and exception
 * status, taken from lines newly appended to the current system error file. Some state carries
 * over between calls: a first-run flag, a per-type failure counter, scanner crash counts that are
 * reset on every call, and a saved read position in the error file. Any exception thrown during
 * the checks still produces a record, with every metric set to -1.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class TFATelemetryHealthData extends TFAQueryLucene implements TFAHandler
{
	/**
	 * Static, so it holds for the whole process: only the first call reports the handler status as
	 * healthy, and it does so without checking any last runs.
	 */
	private static boolean firstRun = true;
	/**
	 * Counts consecutive calls in which the cstate handler was neither "running" nor "not
	 * required"; it is kept between calls and applies only to the cstate type.
	 */
	private static HashMap<String,Integer> failacc = new HashMap<String,Integer>();
	public static void execute(String handler)
	{
		Global.dbUtlHandlerHash.put(handler,"running");
		TFAHandler.setHandlerLastHealthyRun(handler,true);
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		String ts = dateFormat.get().format(new Date());
		DateFormat format = dateFormat.get();

		String data_type = handler;

		HashMap<String, String> row = new HashMap<String, String>();
		// The id is the same on every call, so each upsert replaces this host's previous health
		// record instead of adding a new one.
		String dataPointId = Properties.getHostName() + "TFATelemetryHealthData";
		
		try
		{
			StringWriter sWriter = new StringWriter();  
			PrintWriter printWriter = new PrintWriter( sWriter );
			RepositoryManager.getInstance().printRepository(printWriter);
			TFACLogger.handlerlogger.debug("REPOSITORY STATUS: "+sWriter.toString());
			// The printed repository state is split on "!" and needs at least five fields; with
			// fewer, the index below throws and the catch writes the all -1 row.
			String[] repInfoArray=sWriter.toString().split("!");
			String repository_status = "1";
			if (repInfoArray[4].equals("CLOSED"))
			{
				repository_status = "0";
			}
			String repository_pct_used = "0";
			// Integer arithmetic truncates, so fields of 960 and 1000 give 96, which is above 95
			// and marks the repository 0 even when it is open; a zero in field 1 throws and leads
			// to the -1 row.
			int percentUsage = (Integer.parseInt(repInfoArray[2]))*100/(Integer.parseInt(repInfoArray[1]));
			if ( percentUsage > 95 )
			{
				repository_status = "0";
			}
			repository_pct_used=Integer.toString(percentUsage);

			String scanner_status = "1";
			// A single file with value 0 marks the scanner down, and crash counts are checked only
			// when every file passes this test.
			for (String fileName : Global.rtScannerFileHash.keySet())
			{
				if (Global.rtScannerFileHash.get(fileName) == 0)
				{
					scanner_status = "0";
					break;
				}
			}
			if (scanner_status.equals("1"))
			{
				for (String fileName : Global.rtScannerFileCrashCountHash.keySet())
				{
					if (Global.rtScannerFileCrashCountHash.get(fileName) >= 3)
					{
						scanner_status = "0";
						break;
					}
				}

			}
			// Crash counts are reset on every successful pass, so the threshold of 3 applies only
			// to crashes since the previous call.
			for (String fileName : Global.rtScannerFileCrashCountHash.keySet())
			{
				Global.rtScannerFileCrashCountHash.put(fileName, 0);
			}
			/* 
			 * Handler status logic
			 * 
			 * Always Assume healthy, unless proven otherwise. 
			 * Evaluate the last healthy record for each datatype.
			 * The first unhealthy data type marks the handler status as unhealthy.
			 */
			String handlerStatus = "1";
			if (firstRun)
			{
				handlerStatus ="1";
				firstRun = false;
			}
			else
			{
				for (TFAHandler.Handler handlerType : TFAHandler.Handler.values())
				{
					String dataType = handlerType.type();
					/*
					 * Data types fed by sqlticker are not checked here
					 */
					if (Global.kvBool.get("sqlticker") && Global.dbUtlSqlTickerDataTypes.containsKey(dataType))
						continue;
					if (dataType.equals("cstate"))
					{	// Unhealthy once the count of consecutive failures hits the threshold
						if (!failacc.containsKey(dataType))
							failacc.put(dataType, new Integer(0));
						// While the handler is running or not required, the failure count goes
						// back to zero.
						if (Global.dbUtlHandlerHash.containsKey("cstate") && (Global.dbUtlHandlerHash.get(dataType).equals("running")||Global.dbUtlHandlerHash.get(dataType).equals("not required")))
						{	// clear accumulation while the handler is running or not required
							failacc.put(dataType, new Integer(0));
						}
						else
						{	
							// Trace: the first failing call raises the count from 0 to 1, the
							// second from 1 to 2, and the third sees 2 and marks the handler
							// unhealthy; break stops at the first unhealthy type.
							if (failacc.get(dataType)>=2)
							{
								handlerStatus="0";
								TFACLogger.handlerlogger.error("HANDLER_STATUS = 0, failure account hits threshold, data_type: " + dataType);
								break;
							}
							failacc.put(dataType, failacc.get(dataType)+1);
						}
					}
					else
					{	// Normal data types
						// Find if the timestamp is before resp time category threshold
						
						HashMap<String, String> lastHealthyRun = TFAHandler.getHandlerLastHealthyRun(dataType);
						String startTime = lastHealthyRun.get("starttime");
						TFACLogger.handlerlogger.debug("HANDLER_STATUS: Datatype : "+ dataType + " LastRun: " +startTime );
						if (startTime == null)
						{
							TFACLogger.handlerlogger.error("HANDLER_STATUS = 0, No healthy data for data_type: "+dataType);
							handlerStatus="0";
							break;
						}
						Date timestamp = null;

						if (startTime.length() == 0)
						{
							TFACLogger.handlerlogger.error("HANDLER_STATUS = 0, Empty timestamp for data_type: "+dataType);
							handlerStatus="0";
							break;
						}
						// A start time that the shared date format cannot parse throws, which
						// sends the whole record to the -1 path.
						timestamp = format.parse(startTime);
						Integer timeout = Global.dbUtlResTimeCatHash.get(dataType).getSeconds().intValue();
						// The allowed age is 1.5 times the category's seconds: 600 gives -900, so
						// the last healthy start must fall within the past 15 minutes, and 5 gives
						// -7 because integer division truncates toward zero.
						Integer secondsAgo = timeout*(-3)/2;
	
						Calendar nowcal = Calendar.getInstance();
						nowcal.setTime(new Date());
						nowcal.add(Calendar.SECOND, secondsAgo);
						Date expectedEarliestTimestamp = nowcal.getTime();
	
						if (expectedEarliestTimestamp.after(timestamp))
						{
							TFACLogger.handlerlogger.error("HANDLER_STATUS = 0, Last run too old for data_type: "+dataType
									+", expected: "+expectedEarliestTimestamp+" found: "+timestamp+" record: "+lastHealthyRun.toString());
							handlerStatus="0";
							break;
						}
					}
				}
			}
			
			
			
			// Exception Status for TFA
			String exceptions_status = "1";
			RandomAccessFile raf=null;
			String line="";
			String sysErrFile=Global.currentSYSErrorFile;
			if (sysErrFile != null && !sysErrFile.isEmpty())
			{
				TFACLogger.handlerlogger.debug("sysErrFile : "+sysErrFile);
				// Reading resumes at the position saved by the previous call, so each line is
				// examined only once across calls.
				long pos = Global.sysErrorFileReadPosition;
				try{
					raf=new RandomAccessFile(new File(sysErrFile),"r");
					raf.seek(pos);
					while( (line=raf.readLine())!=null){
						if(line.contains("Exception"))
							exceptions_status="0";
					}
					// The position after the last line read is saved, so the next call reads only
					// lines appended since this one.
					pos=raf.getFilePointer();
					Global.sysErrorFileReadPosition = pos;
					if (exceptions_status.equals("0"))
					{
						TFACLogger.handlerlogger.info("TFA EXCEPTIONS_STATUS = 0, TFA found an exception in "+ (new File(sysErrFile).getName()));
					}

				}
				catch(Exception e){
					TFACLogger.handlerlogger.error("TFATelemetryHealthData : Exception found while scanning the line - "+line);
					e.printStackTrace();
				}
				finally{
					if(null!=raf){
						raf.close();
					}
				}				
			}
			
			row.put("data_type", data_type);
			row.put("timestamp", ts);
			row.put("hostname", Properties.getHostName());
			row.put("repository_status", repository_status);
			row.put("repository_pct_used", repository_pct_used);
			row.put("scanner_status", scanner_status);
			row.put("dduHandler", handlerStatus);
			row.put("exceptions_status", exceptions_status);
		}
		catch(Exception e)
		{
			// Whatever step failed, a row is still indexed and upserted, with -1 marking every
			// metric as unknown.
			TFACLogger.handlerlogger.error("Exception running " + className + " handler "+e.getMessage());
			row.put("data_type", data_type);
			row.put("timestamp", ts);
			row.put("hostname", Properties.getHostName());
			row.put("repository_status", "-1");
			row.put("repository_pct_used", "-1");
			row.put("scanner_status", "-1");
			row.put("dduHandler", "-1");
			row.put("exceptions_status", "-1");

		}
		rows.add(row);
		List<String> metricNames = new ArrayList<String>();
		metricNames.add("timestamp");
		TFAHandler.indexUniqueData(rows, metricNames,false);
		TelemetryHandler.upsertInMem(handler, dataPointId, row);
		// Clears the "running" mark that was set at the start of this call.
		Global.dbUtlHandlerHash.put(handler,"");
	}
	
}
