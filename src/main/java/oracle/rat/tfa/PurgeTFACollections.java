/*
 * Runs as a one-pass thread that deletes old material from the repository directory in stages:
 * aged collections, oratop files, the oldest collections when space is short, per-user suptools
 * output and DDU output. The aged-collection stage runs only when Global.ossUrl is set, and it
 * keeps any collection whose upload is marked failed, using the collection ID read by
 * getCollectionIdFromDir and getCollectionId. If auto purge is off, run returns after that first
 * stage. The stopThread flag is checked between stages, so a stop request takes effect at the next
 * check rather than partway through a stage. Each stage catches its own exceptions, so one stage
 * failing does not stop the later ones.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.UploadCollection;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class PurgeTFACollections extends Thread {
	
	/**
	 * Set to the start time of run, not its end.
	 */
	private Date lastRun = null;	
	/**
	 * Day-based age limits for the oratop, suptools and DDU stages. Each one is subtracted from
	 * the current date to get that stage's cutoff.
	 */
	private int oratopPurgePeriodDays = 15;
	private int suptoolsPurgePeriodDays = 15;
	private int dduPurgePeriodDays = 1;
	/**
	 * Set by stopThread() and read only between the stages of run, never inside a loop.
	 */
	private boolean stopThread = false;
	
	public void setLastRun(Date lastRun)
	{
		this.lastRun = lastRun;
	}
	
	public Date getLastRun()
	{
		return this.lastRun;
	}
	
	public void setOratopPurgePeriodDays(int oratopPurgePeriodDays) {
		this.oratopPurgePeriodDays = oratopPurgePeriodDays;
	}
	
	public int getOratopPurgePeriodDays() {
		return this.oratopPurgePeriodDays;
	}
	
	public void setSuptoolsPurgePeriodDays(int suptoolsPurgePeriodDays) {
		this.suptoolsPurgePeriodDays = suptoolsPurgePeriodDays;
	}
	
	public int getSuptoolsPurgePeriodDays() {
		return this.suptoolsPurgePeriodDays;
	}
	
	public void setDduPurgePeriodDays(int dduPurgePeriodDays) {
		this.dduPurgePeriodDays = dduPurgePeriodDays;
	}
	
	public int getDduPurgePeriodDays() {
		return this.dduPurgePeriodDays;
	}
	
	public PurgeTFACollections() {
		HsJvmHeapDumper.installDumper(this);
	}
	
	@Override
	public void run() {
		
		setName("PurgeTFACollections");
		TFACLogger.logger.debug("Thread PurgeTFACollections Started..." );
		this.lastRun = new Date();
		RepositoryManager repoManager;

		if(stopThread)
			return;	
			
		try {
			repoManager = RepositoryManager.getInstance();
			String collectionDir = repoManager.getDirectory();
			
			// Purging TFA collections older than the minimum file age whose upload has not failed
			TFACLogger.logger.info("Min File Age to Purge Collection : "+Global.getMinFileAgeToPurge()+" hours");
			try {
				File dir = new File(collectionDir);
				// The first stage is skipped when ossUrl is null or is the literal text "null".
				if (dir.exists() && Global.ossUrl != null && !Global.ossUrl.equals("null")) {
					
					// Oratop, suptools and receiver entries are left out here because later
					// stages, or no stage, handle them.
					String[] excludeFilesPrefix = {"oratop-", "suptools", "receiver"};
					PrefixFileFilter prefixFileFilter = new PrefixFileFilter(excludeFilesPrefix, IOCase.SENSITIVE);
					IOFileFilter excludeFileFilter = new NotFileFilter(prefixFileFilter);
					
					Calendar cal = Calendar.getInstance();
				    // Example: a minimum age of 24 hours at 10:00 gives a cutoff of 10:00 the day
				    // before. AgeFileFilter then accepts only entries last modified at or before
				    // that moment.
				    cal.add(Calendar.HOUR_OF_DAY, -Global.getMinFileAgeToPurge());
					Date cutOffDate = cal.getTime();

					IOFileFilter collectionAgeFileFilter = new AgeFileFilter(cutOffDate);
					
					FileFilter collectionFilter = new AndFileFilter(excludeFileFilter, collectionAgeFileFilter);
					File[] collectionsList = dir.listFiles(collectionFilter);
					TFACLogger.logger.info("No of collections after applying filters : "+collectionsList.length);
					if(collectionsList.length > 0) {
						String collectionId = null;
						for(File collection : collectionsList) {
							collectionId = getCollectionIdFromDir(collection.getAbsolutePath());
							TFACLogger.logger.debug("CollectionId : "+collectionId);
							// A collection with no .zip.txt file, or with no ID line in it, gives
							// null and is never deleted by this stage.
							if(collectionId != null)
							{
								boolean uploadFailed = UploadCollection.isUploadFailed(collectionId);
								TFACLogger.logger.info("Collection Id : "+collectionId+", Upload Failed : "+uploadFailed);
								if(!uploadFailed) 
								{
									try {
										TFACLogger.logger.info("Purging TFA Collection : "+collection.getName()+", last modified on "+new Date(collection.lastModified()));
										FileUtils.forceDelete(collection);
									}catch(Exception ex) {
										TFACLogger.logger.error("Exception while purging TFA Collection : " + collection.getAbsolutePath());	
									}
								}
							}
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				TFACLogger.logger.error("Exception while purging TFA collections older than 60 Days");
			}

			// Turning auto purge off skips every stage below, including space-based purging.
			if(!Global.isAutoPurge()) 
			{
				TFACLogger.logger.info("Unable to start PurgeTFACollections as AutoPurge flag is set to : "+Global.isAutoPurge());
				return ;
			}
			
			if(stopThread)
				return;	
			
			// purging Oratop tool data
			try {
				File oratopDir = new File(collectionDir+File.separator+"oratop");
				if (oratopDir.exists()) 
				{	
					PrefixFileFilter oratopFileFilter = new PrefixFileFilter("oratop-", IOCase.SENSITIVE);

					Calendar cal = Calendar.getInstance();
				    cal.add(Calendar.DAY_OF_YEAR, -oratopPurgePeriodDays);
					Date cutOffDate = cal.getTime();

					IOFileFilter collectionAgeFileFilter = new AgeFileFilter(cutOffDate);
					
					FileFilter collectionFilter = new AndFileFilter(oratopFileFilter, collectionAgeFileFilter);
					File[] collectionsList = oratopDir.listFiles(collectionFilter);
					if(collectionsList.length > 0) {
						for(File collection : collectionsList) {
							if(collection.delete()) {
								TFACLogger.logger.info("Purged Oratop Collection: " + collection.getName());
							} else {
								TFACLogger.logger.info("Unable to Purge Oratop Collection :" + collection.getName());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				TFACLogger.logger.error("Exception while purging Oratop files in PurgeTFACollections");
			}
			
			if(stopThread)
				return;
			
			//Space based purging
			try {
				File dir = new File(collectionDir);
				File[] collectionList;	
				
				if (dir.exists()) 
				{
					// The free space is converted from KB to MB by integer division, so 2,097,152
					// KB becomes 2048 MB.
					long availableSpaceMB = FileSystemUtils.freeSpaceKb(collectionDir) / 1024;
					
					TFACLogger.logger.debug("Disk Space Available in  " + collectionDir+" : "+availableSpaceMB+" MB");

					repoManager = RepositoryManager.getInstance();
					int minFreeSpaceAfterPurge = Global.getMinPossibleSpaceForPurge();

					//Check if dir_repository_mb does not have enough size to satisfy the minFreeSpaceAfterPurge
					if(repoManager.getMaxSizeMegabytes() < minFreeSpaceAfterPurge) {
						minFreeSpaceAfterPurge = (int)repoManager.getMaxSizeMegabytes();
					}
					
					TFACLogger.logger.debug("Minimum Space Required for Purge : " + minFreeSpaceAfterPurge + " MB");
					// This is the headroom left under the repository limit. It is clamped to 0
					// below, so an over-full repository counts as having no headroom.
					long janitorAvailableSpaceMB = repoManager.getMaxSizeMegabytes() - repoManager.getCurrentSizeMegabytes();
					
					if(janitorAvailableSpaceMB < 0) {
						janitorAvailableSpaceMB = 0;
					}
					
					TFACLogger.logger.info("Actual Free Space Available in Repostory : " + janitorAvailableSpaceMB + " MB");
					
					// The trigger compares disk free space with the uncapped minimum. The purge
					// runs when the disk is low or when the repository is at or over its limit.
					if(availableSpaceMB <= Global.getMinPossibleSpaceForPurge() || janitorAvailableSpaceMB <= 0) 
					{
						String[] excludeFilesPrefix = {"oratop-", "suptools", "receiver"};
						PrefixFileFilter prefixFileFilter = new PrefixFileFilter(excludeFilesPrefix, IOCase.SENSITIVE);
						IOFileFilter excludeFileFilter = new NotFileFilter(prefixFileFilter);
						
						Calendar cal = Calendar.getInstance();
					    cal.add(Calendar.HOUR_OF_DAY, -Global.getMinFileAgeToPurge());
						Date cutOffDate = cal.getTime();

						IOFileFilter collectionAgeFileFilter = new AgeFileFilter(cutOffDate);
						
						FileFilter collectionFilter = new AndFileFilter(excludeFileFilter, collectionAgeFileFilter);
						collectionList = dir.listFiles(collectionFilter);
						
						TFACLogger.logger.info("No of collections after applying filters : "+collectionList.length);
						
						if(collectionList.length > 0) 
						{
							// Sorting oldest first means the least recently modified collections
							// are deleted first.
							Arrays.sort(collectionList, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
							List<File> collectionsToPurge = new ArrayList<File>();
														
							// The count starts from the existing headroom, so less is deleted when
							// some space is already free.
							long totalFreedSpace = janitorAvailableSpaceMB;
							long sizeOfCollection = 0;
							
							for(File file : collectionList){
								// Sizes are truncated to whole MB, so a collection under 1 MB adds
								// nothing to the running total but is still deleted.
								sizeOfCollection = FileHelper.sizeOfDirectory(file.getAbsolutePath()) / (1024 * 1024);
								
								totalFreedSpace = totalFreedSpace + sizeOfCollection;
								collectionsToPurge.add(file);
								
								TFACLogger.logger.debug("Collection Details : " + file.getName() + " Size : " + sizeOfCollection + " MB");
								
								// The collection that pushes the total past the target is kept in
								// the delete list. Example: headroom 100 MB, target 500 MB and
								// sizes 150, 200 and 300 MB give totals of 250, 450 and 750. All
								// three collections are deleted, and 650 MB is logged.
								if(totalFreedSpace > minFreeSpaceAfterPurge)
								{
									break;
								}
							}
							
							if(collectionsToPurge.size() > 0) 
							{
								for(File collectionToPurge : collectionsToPurge) {
									try {
										TFACLogger.logger.info("Purging TFA Collection :" + collectionToPurge.getName());
										FileUtils.forceDelete(collectionToPurge);
									}catch(Exception ex) {
										TFACLogger.logger.error("Exception while removing TFA Collection : " + collectionToPurge.getAbsolutePath());	
									}
								}
							}
							
							// The amount logged is the sum of the measured sizes, and it includes
							// collections whose deletion failed.
							TFACLogger.logger.info("Purged "+(totalFreedSpace-janitorAvailableSpaceMB)+" MB");
						}
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				TFACLogger.logger.error("IOException while purging TFA collections in Thread PurgeTFACollections");
			}
			
			if(stopThread)
				return;

			// Purging Suptools
			try {
				// The suptools stage works on a folder named after this host, inside the
				// repository's suptools directory.
				File suptoolsDir = new File(collectionDir+File.separator+"suptools"+File.separator+Properties.getHostName());
				if (suptoolsDir.exists()) 
				{
					Calendar cal = Calendar.getInstance();
				    cal.add(Calendar.DAY_OF_YEAR, -suptoolsPurgePeriodDays);
					Date cutOffDate = cal.getTime();

					IOFileFilter collectionAgeFileFilter = new AgeFileFilter(cutOffDate);
					
					List<String> supToolNames = new ArrayList<String>();
					supToolNames.add("orachk");
					supToolNames.add("exachk");
					supToolNames.add("managelogs");
					supToolNames.add("atpcanary");
					supToolNames.add("atpdcaglp");
					
					TFACLogger.logger.info("Suptools directories to be purged : "+supToolNames);
					// Only top-level entries whose names start with one of these tool names are
					// processed. Other suptools content is left alone.
					FileFilter prefixFileFilter = new PrefixFileFilter(supToolNames, IOCase.SENSITIVE);
					

					File[] supToolDirs = suptoolsDir.listFiles(prefixFileFilter);
					if(supToolDirs.length > 0) 
					{
						for(File supToolDir : supToolDirs) {
							TFACLogger.logger.info("Suptools Directory : "+supToolDir.getName());
							if(supToolDir != null && supToolDir.isDirectory())
							{
								// Each child of a tool directory is treated as a per-user folder.
								// The age filter is applied only to that folder's direct children.
								for(File supToolUserDir : supToolDir.listFiles())
								{
									TFACLogger.logger.info("Suptools user directory for "+supToolDir.getName()+" : "+supToolUserDir.getName());
									purgeDirectoryByFilter(supToolDir.getName(), supToolUserDir, collectionAgeFileFilter);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				TFACLogger.logger.error("Exception while purging TFA Suptools Directory in PurgeTFACollections");
			}
			
			// Purging DDU
			File dduDir = new File(collectionDir+File.separator+"suptools"+File.separator+"ddu");
			if (dduDir.exists()) 
			{
				try {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DAY_OF_YEAR, -dduPurgePeriodDays);
					Date cutOffDate = cal.getTime();

					IOFileFilter collectionAgeFileFilter = new AgeFileFilter(cutOffDate);
					if(dduDir.isDirectory())
					{
						TFACLogger.logger.info("Suptools Directory : "+dduDir.getName());
						for(File supToolDirUser : dduDir.listFiles())
						{
							TFACLogger.logger.info("Suptools user directory for "+dduDir.getName()+" : "+supToolDirUser.getName());
							purgeDirectoryByFilter(dduDir.getName(), supToolDirUser, collectionAgeFileFilter);
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
					TFACLogger.logger.error("Exception while purging DDU Directory in PurgeTFACollections");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			TFACLogger.logger.error("Exception in Thread PurgeTFACollections");
		}
	}
	
	/**
	 * Deletes each direct child of dir that the filter accepts, whether file or directory. A
	 * failed delete is logged and the loop moves on to the next entry.
	 */
	private void purgeDirectoryByFilter(String toolName, File dir, FileFilter filter) {
		
		for (File file : dir.listFiles(filter)) {
		      if (file.exists() ) {
		    	  try {
			    	  FileUtils.forceDelete(file);
			    	  TFACLogger.logger.info("Purged "+toolName+"'s File : " + file.getName()+ ", last modified on "+new Date(file.lastModified()));
		    	  } catch (Exception e) {
		    		  TFACLogger.logger.error("Exception while purging file ["+toolName+", "+file.getName()+"] : " + e.getMessage());
		    		  e.printStackTrace();
		    	  }
		      }
		}
	}

	/**
	 * Returns null when the directory has no .zip.txt file or cannot be listed. If there are
	 * several, only the first one returned by the listing is read, and File.list gives no
	 * ordering.
	 */
	public static String getCollectionIdFromDir(String collectionDir) {
		String collectionId = null;
		try {
			String[] filenames = (new File(collectionDir)).list(new SuffixFileFilter(".zip.txt"));
			String fileName = null;
			if(filenames != null && filenames.length > 0) {
				fileName = filenames[0];
			}
			if(fileName != null) {
				TFACLogger.logger.debug("FileName in getCollectionIdFromDir() : "+fileName);
				collectionId = getCollectionId(collectionDir+File.separator+fileName);
			}
			TFACLogger.logger.debug("Collection Id : "+collectionId);
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in getCollectionIdFromDir() : "+e.getMessage());
			e.printStackTrace();
		}
		
		return collectionId;
	}

	/**
	 * Reads only up to the first line containing "Collection ID :". It removes that text and trims
	 * the rest, so "Collection ID : abc123" gives "abc123". Returns null if no line matches or the
	 * file cannot be read.
	 */
	public static String getCollectionId(String fileName) {
		String collectionId = null;
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = br.readLine()) != null) {
				if(line.indexOf("Collection ID :") != -1) {
					TFACLogger.logger.debug("getCollectionId : "+line);
					collectionId = line.replaceAll("Collection ID :", "").trim();
					break;
				}
			}
		}catch(Exception e) {
			TFACLogger.logger.error("Exception in getCollectionId() : "+e.getMessage());
			e.printStackTrace();
		}
		return collectionId;
	}

	/**
	 * Only sets the flag. A run already in progress finishes its current stage before it sees the
	 * flag.
	 */
	public void stopThread()
    {
        this.stopThread = true;
    }

}
