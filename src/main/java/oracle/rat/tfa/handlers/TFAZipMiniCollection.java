/*
 * Runs as a thread that waits for a set of worker threads to finish and then packages their output
 * directory into a zip file. It polls the workers once a second, drops any that are null or no
 * longer alive, and continues once the list is empty. It then records the end time, writes a text
 * summary into the source directory, zips that directory into zipFileName, and deletes the source
 * tree. When the environment is ATP and an object store URL is configured, it uploads the zip. The
 * summary lists the collection id, host names, the time span covered, and any triggering events
 * and resource causes found in the metadata map.
 */
package oracle.rat.tfa.handlers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAZipMiniCollection extends Thread {

	/**
	 * The caller's list is used directly, and finished entries are removed from it while this
	 * thread runs.
	 */
	private List<Thread> workers;
	private String source;
	private String zipFileName;
	private HashMap<String, Object> metadata;
	private Date startTime;
	/**
	 * Set only after all workers have finished; both the summary file and the upload use it.
	 */
	private Date endTime;
	private String collectionId;
	
	public TFAZipMiniCollection(List<Thread> workers, String source, String zipFileName, HashMap<String, Object> metadata, Date startTime, String collectionId) {
		this.workers = workers;
		this.zipFileName = zipFileName;
		this.source = source;
		this.metadata = metadata;
		this.startTime = startTime;
		this.collectionId = collectionId;
		// Registers this thread with HsJvmHeapDumper when the collection is created.
		HsJvmHeapDumper.installDumper(this);
	}

	public void run()
	{
		TFACLogger.isalogger.info("Thread for TFAZipMiniCollection Started");
		// The loop exits only after every worker has been removed from the list.
		while (!workers.isEmpty())
		{
			for (int j = 0; j < workers.size(); j++) 
			{
				Thread t = workers.get(j);
				// A null entry counts as a finished worker.
				if (t == null || t.isAlive()==false)
				{
					workers.remove(j);
				}
			}
			try 
			{
				// Waits one second between polls; if the wait is interrupted, the error is logged
				// and polling continues.
				synchronized (this) {
					this.sleep(1000);
				}
			} 
			catch (Exception e) {
				TFACLogger.isalogger.fatal("Exception while waiting for workers in TFAZipMiniCollection");
			}
		}
		
		try {
			TFACLogger.isalogger.debug("Workers completed");
			endTime = Calendar.getInstance().getTime();

			TFACLogger.isalogger.info("Adding " + source + " to " + zipFileName);
			// The pattern joins its parts with underscores, so the name contains no spaces or
			// colons; it uses Properties.timezone when that is set and the JVM default otherwise.
			SimpleDateFormat nameFormat = new SimpleDateFormat("EEE_MMM_dd_HH_mm_ss_z_yyyy");
			if (Properties.timezone != null)
				nameFormat.setTimeZone(TimeZone.getTimeZone(Properties.timezone));
			String localZipName = Global.myhostname + ".tfa_mini_" + nameFormat.format(endTime) + ".zip";
			// The summary is written into source before zipping so that it ends up inside the
			// archive; afterwards source is walked in reverse path order so files are deleted
			// before their directories, because File.delete does not remove a non-empty directory.
			writeZipInfo(source+File.separator + localZipName + ".txt", localZipName, collectionId);
			// Zipfy
			FileHelper.zipDirectory(source, zipFileName);
			/* Remove source folder */
			Files.walk(Paths.get(source))
		      .sorted(Comparator.reverseOrder())
		      .map(Path::toFile)
		      .forEach(File::delete);

		}
		catch (Exception e)
		{
			TFACLogger.isalogger.error("Exception while adding " + source + " to " + zipFileName);
			e.printStackTrace();
		}

		// Upload runs only if the zip exists, the environment is ATP, and ossUrl is non-empty and
		// not the literal text "null".
		if (new File(zipFileName).exists() == true && Properties.envType != null && Properties.envType.equals("ATP") &&
				Global.ossUrl != null && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null") && zipFileName != null && !zipFileName.equalsIgnoreCase("null"))
		{
			TFACLogger.isalogger.debug("Uploading " + zipFileName + " to the Object Store");
			Utilities.upload_to_OSS(zipFileName, endTime, collectionId);

		}
	}

	/**
	 * The zipFileName parameter hides the field of the same name, so the summary records the
	 * host-and-time name built in run.
	 */
	private void writeZipInfo(String outFile, String zipFileName, String collectionId) 
	{
		File ofile = new File(outFile);
		String timezone = Properties.timezone;
		// Uses the same time zone rule as the file name, but in a readable form for the summary's
		// dates.
		SimpleDateFormat fmtargs = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z");
		if (timezone != null)
			fmtargs.setTimeZone(TimeZone.getTimeZone(timezone));

		BufferedWriter writer = null;
		try 
		{
			writer = new BufferedWriter(new FileWriter(outFile));
			writer.write("TFA Version : " + Properties.tfaVersion + "\n");
			writer.write("Build ID : " + Properties.getTFABuildID() + "\n\n");
			writer.write("Collection ID : " + collectionId + "\n");
			writer.write("Zip file name : " + zipFileName + "\n");
			writer.write("Zip file creation date : " + fmtargs.format(endTime) + "\n");
			writer.write("Host name : " + metadata.get("hostname") + "\n");
			writer.write("Full hostname :" + metadata.get("hostnamelong") + "\n");
			writer.write("Duration of Diagnostics :"+  "\n");
			writer.write("  Start date : " + fmtargs.format(startTime) + "\n");
			writer.write("  End date : "  + fmtargs.format(endTime) + "\n");
			writer.write("\n");

			if (metadata.containsKey("events"))
			{
				writer.write("Events triggering collection"+ "\n");
				writer.write("------------------------------"+ "\n");
				
				@SuppressWarnings("unchecked")
				List<HashMap<String, String>> eventList = (List<HashMap<String, String>>)(metadata.get("events"));

				String metric = "";
				for (HashMap<String, String> event : eventList)
				{
					// A missing metric is written as an empty string; any other metric is written
					// in upper case.
					metric = (event.get("metric") == null ) ? "" : event.get("metric").toUpperCase();
					writer.write("Metric: " +  metric + "\n");
					writer.write("Event: " + event.get("name") + "\n");
					// Event timestamps must be 17 digits in the form yyyyMMddHHmmssSSS; a value
					// that does not parse ends the writing at that event, and the file keeps only
					// what was written before it.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					Date eventTime = sdf.parse(event.get("timestamp"));
					writer.write("Event time: " + fmtargs.format(eventTime) + "\n");
					writer.write("File containing event: " + event.get("source_path") + "\n");
					writer.write("String containing event: " + event.get("content") + "\n\n");
				}
			}

			if (metadata.containsKey("causes"))
			{
				@SuppressWarnings("unchecked")
				HashMap<String, HashMap<String, List<?>>> causes = (HashMap<String, HashMap<String, List<?>>>)(metadata.get("causes"));
				String res = "";
				writer.write("Resources triggering collection\n");
				writer.write("---------------------------------\n");
				
				TFACLogger.isalogger.info("Resources triggering collection:");
				for (String resource : causes.keySet())
				{
					writer.write("Section: " + resource + "\n");
					TFACLogger.isalogger.info("Section: " + resource);
					HashMap<String, List<?>> fields = causes.get(resource);
					for (String field : fields.keySet())
					{
						res = causes.get(resource).get(field).toString();
						writer.write("     Field: " + field + " For: " + res + "\n");
						TFACLogger.isalogger.info("     Field: " + field + " For: " + res);
					}
					TFACLogger.isalogger.info("---");
					writer.write("---\n");
				}
			}

		} 
		catch (Exception e) 
		{
			TFACLogger.isalogger.error("Exception writing ZipInfo to " + outFile);
			e.printStackTrace();
		}
		finally 
		{
			try 
			{
				// Closing flushes the buffered text to the file; any error it raises is printed
				// and not passed on.
				writer.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
}
