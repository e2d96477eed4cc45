/*
 * Runs an hourly purge. Each cycle waits up to an hour, or until stopThread wakes it, then deletes
 * data-index records older than the purge policy of their data type. When the compliance index
 * grows past maxcompliancesize, it also removes the oldest compliance run through
 * checkAndDeleteRecords. TFAIndexManager's static tfa_home and indexLoc are set before the
 * deletes, because delete and setTFAIndexer read them. The stop flag is checked only before
 * waiting, so a stop that wakes the thread still lets that cycle's purge finish before the loop
 * ends.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.lucene.store.AlreadyClosedException;

/**
 * Background thread that periodically deletes index records older than the
 * purge policy of their data type, and trims the compliance index when it
 * grows beyond its size threshold.
 */

public class TFAIndexPurgeThread extends Thread{

	private boolean stopThread = false;
	/**
	 * Time of the most recent wake-up, set at the start of each purge cycle.
	 */
	private Date lastRun = null;
	private int frequency = 30;


	public TFAIndexPurgeThread() {
		super();
		HsJvmHeapDumper.installDumper(this);
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	public int getFrequency(){
		return this.frequency;
	}

	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}
	public Date getLastRun(){
		return lastRun;
	}

	// wakeup and let caller stop this thread
	public synchronized void stopThread() {
		stopThread = true;
		notifyAll();
	}

	public void run() {
		try {
			Thread.currentThread().setName("TFAIndexPurgeThread");

			TFACLogger.indexlogger.info("Starting TFAIndexPurgeThread...");
			while (!stopThread) {
				TFACLogger.indexlogger.info("Waiting for 60 mins...");
				// wait for an hour
				// go through the index and delete records as per schema
				synchronized (this){ wait(3600000L); }
				TFACLogger.indexlogger.info("TFAIndexPurgeThread: Waking up...");

				lastRun = new Date();

				// for each data type with a purge policy, delete the records
				// older than that policy
				if (null == IndexGlobals.indexSchema) {
					IndexGlobals.indexSchema = new HashMap<String, IndexSchema>();
					IndexSchemaXMLReader.processXML(Properties.getTFAHome()
							+ File.separator + "resources" + File.separator
							+ "indexSchema.xml", IndexGlobals.indexSchema);
				}

				HashMap<String, String> schemaPurgePolicy = populateSchemaPurgePolicy();
				String indexLoc = Properties.outputDir + File.separator
						+ "index";
				TFAIndexManager.tfa_home = Properties.getTFAHome();
				TFAIndexManager.indexLoc = indexLoc;

				for (String dataType : schemaPurgePolicy.keySet()) {

					String indexPurgePolicy = schemaPurgePolicy.get(dataType);
					if (null != indexPurgePolicy) {
						// The value is negated so that adding it moves the current time back by
						// the policy. A '7d' policy gives -604800 seconds, so records from 99
						// years ago up to seven days ago are deleted.
						int secondsInPolicy = 0
								- convertToSeconds(indexPurgePolicy);

						Calendar policyAdded = Calendar.getInstance();
						policyAdded.setTime(new Date());
						policyAdded.add(Calendar.SECOND, secondsInPolicy);

						Calendar startTime = Calendar.getInstance();
						startTime.setTime(new Date());
						startTime.add(Calendar.YEAR, -99);
						SimpleDateFormat formatter = new SimpleDateFormat(
								"MM/dd/yyyy HH:mm:ss");

						String start = formatter.format(startTime.getTime());

						String end = formatter.format(policyAdded.getTime());

						String query = "{\"data_type\":\"" + dataType
								+ "\",\"from\":\"" + start + "\",\"to\":\"" + end
								+ "\"}";
						TFACLogger.indexlogger.info("Purge JSON query - " + query);

						// The one-argument delete passes 'data', so only the data index is purged
						// here.
						TFAIndexManager.delete(query);
					}
				}

				String complianceIndexPath = Properties.outputDir
						+ File.separator + "complianceindex";
				if (new File(complianceIndexPath).exists()) {
				    long sizeOfComplianceIndex = FileHelper.sizeOfDirectory(complianceIndexPath);

				    // The directory size is divided by 1,000,000 with truncation. With a threshold
				    // of 10, a size of 10,999,999 gives 10 and triggers nothing.
				    if ((sizeOfComplianceIndex/1000000) > Global.kvInt.get("maxcompliancesize")) {
				        TFACLogger.indexlogger.info("Deleting record from compliance as Index size "+sizeOfComplianceIndex + " exceeds threshold");
				        // Passing true as forDelete removes the oldest compliance run even when
				        // fewer than maxcomplianceruns exist.
				        TFAIndexManager.checkAndDeleteRecords(Properties.getTFAHome(), true, Properties.getEscapedUserName(Properties.getUserName()));
				    }
				}
			} // end of while

		} catch (AlreadyClosedException e) {
			TFACLogger.indexlogger.warn("TFAIndexPurgeThread AlreadyClosedException");

		}
		catch(InterruptedException e) {

		    TFACLogger.indexlogger.info("TFAIndexPurgeThread thread interrupted");
		}

		TFACLogger.indexlogger.info("TFAIndexPurgeThread run is over");
		TFACLogger.alertlogger.info("Thread Completed");
	}

	/**
	 * Maps each data type in the index schema to its purge policy.
	 */
	public HashMap<String, String> populateSchemaPurgePolicy() {
		// Requires IndexGlobals.indexSchema to be loaded. Null policies are kept in the map and
		// are skipped by run.
		HashMap<String, String> schemaPurgePolicy = new HashMap<String, String>();
		for (String key : IndexGlobals.indexSchema.keySet()) {
			IndexSchema schema = IndexGlobals.indexSchema.get(key);
			String purgePolicy = schema.getPurgePolicy();
            TFACLogger.indexlogger.info("Purge policy for data type "+ key + " - " + purgePolicy);
			schemaPurgePolicy.put(key, purgePolicy);
		}

		return schemaPurgePolicy;
	}

	/**
	 * Tests for d, h, m and s in that order and parses the integer before the first matching
	 * letter: '12h' gives 43200 and '30m' gives 1800. A string with none of these letters returns
	 * 0, which puts the purge cutoff at the current time. A non-numeric prefix throws
	 * NumberFormatException, which run does not catch, so the thread ends. The int result wraps
	 * past about 24855 days.
	 */
	public int convertToSeconds(String str) {
		int noOfsec = 0;

		if (str.contains("d")) {
			String[] d_Split = str.split("d");
			int no_of_days = Integer.parseInt(d_Split[0]);
			noOfsec = no_of_days * 24 * 60 * 60;
		} else if (str.contains("h")) {
			String[] d_Split = str.split("h");
			int no_of_hours = Integer.parseInt(d_Split[0]);
			noOfsec = no_of_hours * 60 * 60;
		} else if (str.contains("m")) {
			String[] d_Split = str.split("m");
			int no_of_min = Integer.parseInt(d_Split[0]);
			noOfsec = no_of_min * 60;
		} else if (str.contains("s")) {
			String[] d_Split = str.split("s");
			int no_of_seconds = Integer.parseInt(d_Split[0]);
			noOfsec = no_of_seconds;
		}
		return noOfsec;
	}
}
