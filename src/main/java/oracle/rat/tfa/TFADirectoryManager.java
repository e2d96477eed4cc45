/*
 * Keeps the persistent list of directories registered for inventory as TFADirectory entities in a
 * Berkeley DB JE primary index keyed by directory path. Adding a directory walks its tree on a
 * background thread that feeds a bounded queue. Each queued directory is matched against the
 * configured directory patterns to get its components and subcomponents, one entity is stored per
 * kept directory, and an inventory thread may then be started. Removal deletes entities, appends
 * "host%path" lines to the removed-directories file that later additions read to skip those paths,
 * and purges file entities under deleted directories. Other methods change the permission,
 * collection policy or components of stored entries, print them in several formats, and exchange
 * shared-directory checks with remote hosts. Each store or delete of a TFADirectory entry made
 * here is followed by DirectoryMappings.resetMappings(), so cached mappings get rebuilt.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.ComponentFilePattern;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.nls.Omsg;
import oracle.rat.tfa.nls.Oprint;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.DirectoryPattern;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Manage Directories tagged in TFA
 * 
 */
public class TFADirectoryManager
{
	
	/**
	 * Instance-level printers for US English with UTF-8; the static methods below that print build
	 * their own local Oprint instead of using these fields.
	 */
	Oprint screen = new Oprint("en-US", "en", "UTF-8", "US");
	Omsg xmlOut = new Omsg("en-US", "en", "UTF-8", "US");
		
	/**
	 * Starts a TFAInventoryManager on a new thread for the changed directories, using a manual,
	 * directory-specific action, and returns without waiting for it. If Global.inventoryAborted is
	 * set at that moment, it also starts a second inventory run whose action carries only the
	 * manual flag.
	 */
	public static void runInventoryThread(Set<String> changedDirs)
	{
		Action invAction = new Action("runinventory", Global.myhostname,
				                        "AddDirectoryThread", "dirSpecific -manual");
		
				TFACLogger.inventorylogger.debug("Added manual flag in action in runInventoryThread function of TFADirectorymanager");
				
                TFAInventoryManager inventoryManager = new TFAInventoryManager(invAction,changedDirs);
                Thread inventoryManagerThread = new Thread(inventoryManager, "TFAInventoryManager");
				inventoryManagerThread.start();
				
				// The abort flag is read right after the first thread starts, so it reflects the
				// state at this point and not the outcome of the run just launched.
				if(Global.inventoryAborted)
				{
					Action inventory = new Action("runinventory", Global.myhostname,
			                "AddDirectoryThread", " -manual");
					
					TFACLogger.inventorylogger.debug("Added manual flag in action if inventory aborted");
	
					TFAInventoryManager inventoryManager1 = new TFAInventoryManager(inventory);
					//To resume and complete aborted Inventory Thread.
					Thread inventoryThread1 = new Thread(inventoryManager1, "InventoryThread");
					// The flag is cleared before the resume thread starts, so a later call made
					// while that thread runs does not start another resume.
					Global.inventoryAborted = false;
					TFACLogger.inventorylogger.info(
							"Inventory Thread resuming on Host : " + Global.myhostname);
					inventoryThread1.start();
				}
	}
	
	/**
	 * Add Directory to Inventory
	 * 
	 * @param dirPath
	 * @param database
	 * @param instance
	 * @param component
	 * @param srNum
	 * @param permission 
	 * @param owner
	 * @param trcolPolicy
	 * @param collect_all 
	 * @throws IOException 
	 */
	public static String addDirectory(String dirPath, String database, String instance, List<String> component,
			String srNum, boolean permission, String owner, String trcolPolicy, boolean collect_all) throws IOException 
	{
		   // Passes null subcomponents and a null writer, which puts the full method in
		   // non-console mode: removed directories are skipped, nothing is printed and no
		   // inventory thread is started.
		   return addDirectory(dirPath,database,instance,component,null,srNum, null, permission, owner, trcolPolicy, collect_all);
	}
	
	/**
	 * Static state shared by every call. addDirectory sets it to null, and setValidDirs creates a
	 * new Vector when it finds it null.
	 */
	private static Vector<String> validDirs = null;
	/**
	 * Number of directories the last tree walk tried to put on the queue. setValidDirs resets it
	 * to 0 and only logs it; it is static and is written from the walker thread.
	 */
	static long count;
	/**
	 * Returns "SUCCESS", "FAILED" or a message starting with "FAILED". A path already stored, with
	 * or without a trailing separator, gets repaired by updateOnPatch and is reported as present.
	 * In offline mode with components, the path is stored as given without walking the tree.
	 * Otherwise every subdirectory that matches a directory pattern is stored with its derived
	 * components. If none matches, the path itself is stored with the caller's components. A
	 * non-null writer makes the call a console run: it prints a summary and starts inventory on
	 * success.
	 */
	public static String addDirectory(String dirPath, String database, String instance, List<String> component, 
			List<String> subComps, String srNum, PrintWriter out, boolean permission, String owner, String trcolPolicy, boolean collect_all) 
					throws IOException 
	{
		Oprint screen = new Oprint("en-US", "en", "UTF-8", "US");
		// Cleared on every call so that each walk starts from a fresh list.
		validDirs = null;

		//Clear the Validdirs vector to ensure that all valid directories of a dir are traversed
		
		dirPath = dirPath.trim();
		// The path is trimmed first, so surrounding spaces from a command line do not make an
		// existing directory look missing.
		if (!(new File(dirPath).exists()))
		{
			TFACLogger.inventorylogger.error("Directory " + dirPath + " does not exist.");
			return "FAILED";
		}

		// The writer controls three things: whether removed directories may be added again,
		// whether results are printed, and whether inventory is started afterwards.
		boolean isConsole = false;
		if(out != null)
			isConsole = true;
		
		
		TFADirectoryDA dirAcc = new TFADirectoryDA();
		
		// Looks the path up as given and with its trailing separator toggled; it returns the
		// stored key, or null when neither form is stored.
		String tfaDir = getTFADirectory(dirPath,dirAcc.pIdx);
		
		TFACLogger.inventorylogger.debug("addDirectory : OfflineRun = "+Global.offlineMode);
		TFACLogger.inventorylogger.debug("addDirectory : Dir, Comp = "+tfaDir+", "+component);
		
		
		String retVal = "FAILED";
		TFADirectory tdir = null;
		
		// Only an unregistered path goes on to pattern matching; a registered one falls to the
		// final else branch.
		if (tfaDir == null)
		{
			TFACLogger.inventorylogger.debug("addDirectory: Dir is not found in bdb: " + dirPath );
			
			// This is to add support for offline run, when no mappings would be created
			if (Global.offlineMode && component!= null && component.size() > 0)
			{
				// Only non-empty database and instance values are put in the map, and an empty map
				// becomes null before it reaches the constructor.
				Map<String, String> dbInstMap = new HashMap<String, String>();
				
				if (!"".equals(database))
				{
					dbInstMap.put("database", database) ;
				}
				
				if (!"".equals(instance))
				{
					dbInstMap.put("instance", instance) ;
				}
				
				if (dbInstMap.size() == 0)
				{
					dbInstMap = null;
				}

				
				// Add directory with component name and return
				tdir = new TFADirectory(dirPath, database, instance, component, srNum,dbInstMap);
				tdir.setCollectionPolicy(trcolPolicy);
				// Returns at once, so an offline add neither walks the tree nor starts inventory.
				tdir.store();
				// reset inventoryMappings as new directory has been added
				DirectoryMappings.getInstance().resetMappings();
				
				TFACLogger.inventorylogger.info("Successfully added directory : " + dirPath);
				
				return "SUCCESS";
			}
			
			// Blocks until the walker thread has finished and its queue has been drained; each
			// element is the mapping of one kept directory.
			List<Map<String, String>> directoryInformation =  getDirectoryInformation(dirPath);

			TFACLogger.inventorylogger.debug("addDirectory: DirInfo = " + directoryInformation);

			Set<String> changedDirs = new HashSet<String>(); 
			// With no pattern match anywhere under the path, only the caller's components can
			// describe it; without them the call fails.
			if ((directoryInformation.size() == 0))
			{
				// No mapping found, so the caller must supply the component
				if( component != null && component.size() > 0)
				{
					// Add directory with component name
					Map<String, String> subComponents = new HashMap<String, String>(); 
					// Each entry has the form component%key|value%key|value. For example
					// "comp%database|db1%instance|inst1" yields "comp|database"->"db1" and
					// "comp|instance"->"inst1". Entries without '%' and pairs that do not split
					// into exactly two parts on '|' are dropped.
					if(subComps != null && subComps.size()>0)
					{
						for(String subCompStr : subComps)
						{
							if(subCompStr.contains("%"))
							{
								String[] subCompArr = subCompStr.split("%");
								if(subCompArr != null && subCompArr.length>1)
								{
									for(int i=1;i<subCompArr.length;i++)
									{
										String[] subCompElem = subCompArr[i].trim().split("\\|");
										if(subCompElem != null && subCompElem.length==2)
											subComponents.put(subCompArr[0]+"|"+subCompElem[0], subCompElem[1]);
									}
								}
							}
						}
					}
					
					// An empty map is stored as null rather than as an empty map.
					if (subComponents.size() == 0)
					{
						subComponents = null;
					}
															
					tdir = new TFADirectory(dirPath, database, instance, component, srNum,subComponents);
					if(permission)
						tdir.setPermission("private");
					tdir.setOwner(owner);					
					// The regex must match the whole path, so only a path ending in the separator
					// followed by "cdump" gets "noexclusions", overriding trcolPolicy; "/x/cdump/"
					// with a trailing separator does not match.
					if(dirPath.matches(".*"+File.separator+"cdump"))
					{
						tdir.setCollectionPolicy("noexclusions");
					}
					else
					{
						tdir.setCollectionPolicy(trcolPolicy);
					}
					tdir.setCollectAll(collect_all);
					tdir.store();
					
					// reset inventoryMappings as new directory has been added
					DirectoryMappings.getInstance().resetMappings();
					
					TFACLogger.inventorylogger.info("Successfully added directory : " + dirPath + "|" + component + "|" + subComponents + "|"
							+ database + "|" + instance);
					
					retVal = "SUCCESS";
					
					// Recorded for the inventory run started further down. If pattern-matched
					// subdirectories are added, they replace this set at the console step.
					changedDirs.add(dirPath);
				}
				else
				{
					// Returns here, before the removed-directories file is read and before any
					// console output.
					String message = "FAILED. Unable to determine component from directory : " + dirPath;
					TFACLogger.inventorylogger.error(message);
					return message;
				}
			}

			List<String> addedDirs = new ArrayList<String>();
			boolean alreadyInTFA = false;
			// The repository test below is a substring test on the whole path, so any path
			// containing the repository directory is skipped unless it also contains its suptools
			// subdirectory.
			String repoDir = RepositoryManager.getInstance().getDirectory();
			
			List<String> KownOrNotdirs ; 
			
			// Holds the path part of every line in the removed-directories file, whatever host is
			// named on the line.
			KownOrNotdirs = getRemovedDirectories();

			for (Map<String, String> dirInfo : directoryInformation)
			{
				Map<String, String> subCompsMapping = new HashMap<String, String>();
				String validDir = dirInfo.get("directory").trim();
				
				// Each mapped subdirectory is checked on its own, so a walk can add new
				// subdirectories and repair existing ones in the same call.
				String absValidDirPath = getTFADirectory(validDir, dirAcc.pIdx);

				boolean collectall = false;
				List<String> patterns = new ArrayList<String>();
				
				// Returns to the loop head before the mapping is parsed, so skipped directories
				// get no ComponentEntity stored either.
				if (validDir.contains(repoDir) && !(validDir.contains(repoDir + File.separator + "suptools")))
				{
					// Skip the TFA repository, except for suptools
					continue;
				}
				else if(KownOrNotdirs.contains(validDir) && !isConsole ) 
				{
					// Skip removed directories unless added from the console
					continue;
				}
				// If directory is not already exist in directories only then add directory
				else if (absValidDirPath == null) 
				{
					// Keys come from getDirectoryMapping: "directory", "comps",
					// "component1".."componentN", "collectall" and "patterns". The component
					// parameter is replaced only when "comps" is present; otherwise it keeps the
					// caller's value or the value from the previous directory.
					for (String dirInfoGet : dirInfo.keySet())
					{
						if(dirInfoGet.startsWith("comps"))
						{
							component = new ArrayList<String>();
							// Several components arrive joined in one string; they are split on
							// Properties.TFAARGSEP and trimmed, and a single name is kept as it
							// is.
							if(dirInfo.get(dirInfoGet).contains(":"))
							{
								String[] compArr = dirInfo.get(dirInfoGet).split(Properties.TFAARGSEP);
								for(String elem : compArr)
								{
									component.add(elem.trim());
								}
							}
							else 
								component.add(dirInfo.get(dirInfoGet).trim());
						}
						
						// A value such as "comp%database|db1%instance|inst1" gives subcomponent
						// entries under "comp|database" and "comp|instance" and is also recorded
						// on a ComponentEntity. The database and instance pairs override the
						// values stored for this directory.
						if(dirInfoGet.startsWith("component") && dirInfo.get(dirInfoGet).contains("%"))
						{
							String[] subinfo = dirInfo.get(dirInfoGet).split("%");
							String compName = subinfo[0].trim();
							ComponentEntity compEnt = new ComponentEntity(compName,Global.myhostname);
							if(subinfo.length>1)
							{
								for(int i=1;i<subinfo.length;i++)
								{
									String[] subInfoArr = subinfo[i].trim().split("\\|");
									if(subInfoArr != null && subInfoArr.length == 2)
									{
										subCompsMapping.put(compName+"|"+subInfoArr[0], subInfoArr[1]);
										compEnt.addSubComponent(subInfoArr[0], subInfoArr[1]);
										if(subInfoArr[0].equals("database"))
											database = subInfoArr[1];
										if(subInfoArr[0].equals("instance"))
											instance = subInfoArr[1];
									}
								}
							}
							// A failure to store the ComponentEntity is only printed, so the
							// directory itself is still stored.
							try {
								TFACLogger.inventorylogger.debug("Storing " + compName + ":" + compEnt.getSubComponents());
								compEnt.store();
							}catch(Exception e){e.printStackTrace();}
						}
						
						// Only the presence of the key counts; its value is not read.
						if(dirInfoGet.startsWith("collectall"))
						{
							collectall = true;
						}
						
						// The value comes from getDirectoryMapping with a leading comma, for
						// example ",p1,p2", so the split gives "", "p1" and "p2", and all three
						// are added.
						if(dirInfoGet.startsWith("patterns"))
						{
							String[] compArr = dirInfo.get("patterns").split(",");
							if (compArr != null && compArr.length > 0)
							{
								for (String pattern: compArr)
								patterns.add(pattern);
							}
						}
					}
					
					if (subCompsMapping.size() == 0)
					{
						subCompsMapping = null;
					}

					tdir = new TFADirectory(validDir, database, instance, component, srNum,subCompsMapping);
					if(permission)
						tdir.setPermission("private");
					tdir.setOwner(owner);					
					if(validDir.matches(".*"+File.separator+"cdump"))
					{
						tdir.setCollectionPolicy("noexclusions");
					}
					else
					{
						tdir.setCollectionPolicy(trcolPolicy);
					}
					// collect_all from the caller is applied first; a pattern marked collectall
					// then forces collectAll on and the policy to "collectall", replacing the
					// cdump or caller policy set just above.
					tdir.setCollectAll(collect_all);
					if(collectall)
					{
						tdir.setCollectAll(collectall);
						tdir.setCollectionPolicy("collectall");
					}
					tdir.setInvPatterns(patterns);
					tdir.store();
					
					// reset inventoryMappings as new directory has been added
					DirectoryMappings.getInstance().resetMappings();
					TFACLogger.inventorylogger.info("Successfully added directory : " + validDir + "|" + component + "|" + subCompsMapping + "|"
							+ database + "|" + instance);
					
					addedDirs.add(validDir);
					retVal = "SUCCESS";
				}
				else
				{
					TFACLogger.inventorylogger.debug("Directory is already present in TFA : " + validDir);
					// The loop variable absValidDirPath is the stored key, so this fetch finds the
					// entity even when the walked path differs by a trailing separator.
					TFADirectory d = (TFADirectory) dirAcc.pIdx.get(absValidDirPath);

					// Patch : Add components or parse number if it is not yet done
					// Patch : Collection Policy
					updateOnPatch(d,component,trcolPolicy);
					
					alreadyInTFA = true;
				}
			
				//initialize database and instance before resuming addition of next valid dir
				database = "";
				instance = "";
			}
		
			// The console summary only covers pattern-matched directories; the fallback add of the
			// path itself is reported only through retVal.
			if(isConsole)
			{
				if (directoryInformation.size() > 0)
				{
					// Print directories added
					if (addedDirs.size() == 0)
					{
						// When nothing was added and something was already present, both lines are
						// printed and the call fails.
						if(alreadyInTFA)
							out.println("Directory or sub directories already present in TFA");
						out.println("No directories were added to TFA");
						retVal = "FAILED";
					}
					else
					{
						
						// Inventory is then run for the newly added subdirectories only, not for
						// the root path that was walked.
						changedDirs = new HashSet<String>(addedDirs);
						out.println("The following directories were added to TFA: ");
						for (String added : addedDirs)
						{
							out.println(added);
						}
						
					}

				}

				// retVal is "SUCCESS" if at least one directory was stored, including the fallback
				// add of the path itself.
				if (retVal.equalsIgnoreCase("SUCCESS"))
				{
					out.println("Running Inventory ...");
					TFACLogger.inventorylogger.info(
							"Running Inventory after successful addition of directory ...");
					runInventoryThread(changedDirs);
				}
			}
		}
		else
		{
			// The stored key is used, so the entity is found even if the caller's path differs by
			// a trailing separator.
			TFADirectory d = (TFADirectory) dirAcc.pIdx.get(tfaDir);

			// Patch : Add components or parse number if it is not yet done
			// Patch : Collection Policy
			updateOnPatch(d,component,trcolPolicy);
			
			TFACLogger.inventorylogger.debug("Directory is already present in TFA : " + dirPath);
			if(out != null)
				try {
					// Any IOException from printing is rethrown with only its message, so the
					// original cause is not chained.
					screen.print("TFA10509", dirPath);
				} catch (IOException e) {throw new IOException(e.getMessage());}
			
			// The repair done by updateOnPatch has already been stored even though this result is
			// a failure.
			retVal = "FAILED : Directory is already present in TFA : " + dirPath;
		}
		
		return retVal;
		
	}

	
	/**
	 * Remove directory from TFA Directories List
	 * 
	 * @param dirPath
	 */
	public static String removeDirectory(String dirPath, PrintWriter out, boolean byTfaCtl) 
	{
		BufferedWriter bw = null;
		File file = new File(Properties.removedDirectoriesFile);
		boolean wroteFile = false;
		// The removed-directories file is only created, and later written, when byTfaCtl is false.
		if (!byTfaCtl && !file.exists())
		{
			try	
			{
				file.createNewFile();
			} 
			catch (IOException e) 
			{
				TFACLogger.inventorylogger.debug("Error while creating " + 
						Properties.removedDirectoriesFile);
			}
		}

		Transaction txn = null ;
		String retVal = "DONE";
		String dir = null;
		
		try 
		{
			// Commit at the end of the inner try marks success; if anything before it throws, the
			// finally block aborts the transaction.
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			
			PrimaryIndex<String, TFADirectory> dirAccIdx = DbManager.getInstance().getEntityStore().
					getPrimaryIndex(String.class, TFADirectory.class);
			
			dirPath =dirPath.trim();
			
			try
			{
				// Accepts the path with or without a trailing separator and returns the key
				// actually stored.
				dir = getTFADirectory(dirPath,dirAccIdx);
				if (dir != null)
				{
					TFACLogger.inventorylogger.debug("Removing Directory: " + dir);
					if(dirAccIdx.delete(dir))
					{
						TFACLogger.inventorylogger.debug("Directory: " + dirPath + " deleted");
						retVal = "SUCCESS";
						if ((!byTfaCtl))
						{
							// Appends the trimmed path as the caller passed it, not the stored
							// key. For example, removing "/u01/log/" stored as "/u01/log" writes
							// "host%/u01/log/", which is why addFromFileLine checks both forms.
							bw = new BufferedWriter(new FileWriter(file, true));
							String toWrite = Global.myhostname + "%" + dirPath + "\n";
							bw.write(toWrite);
							bw.close();
							// Only a removal that wrote the file triggers the file-entity purge
							// further down.
							wroteFile = true;
						}
						DirectoryMappings.getInstance().resetMappings();
					}
					else
					{
						retVal = "FAILED : Directory: " + dirPath + " *NOT* deleted";
					}
				}
				else 
				{
					retVal = "FAILED : Directory not found in TFA";
				}
				// Set to null after commit so the finally block does not abort a committed
				// transaction.
				txn.commit();
				txn = null;
			}
			catch (IOException e)
			{
				TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
						"IOException encountered while writing to removed directory file in removeDirectory");
			}
			catch (Exception e)
			{
				TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
						"Exception encountered in remove directory for " + dirPath);
				e.printStackTrace();
			}
			finally 
			{
				if (txn != null) 
			    {
			       txn.abort();
			       txn = null;
			    }
			}
			
			// The subdirectory check runs even when the directory itself was not registered or was
			// not deleted.
			if (!byTfaCtl)
			{
				EntityCursor<TFADirectory> dir_cursor = dirAccIdx.entities();
				try 
				{
					File removedFile = new File(dirPath);
					List<String> childDirs = new ArrayList<String>();
					for (TFADirectory d : dir_cursor)
					{
						// isChild matches strict descendants only, so the removed path itself is
						// never listed here.
						if (isChild(removedFile, new File(d.getDirectoryPath())))
						{
							childDirs.add(d.getDirectoryPath());
						}
					}
					// While registered subdirectories remain, the call fails and the purge of file
					// entities is skipped. A path that was not registered itself is still written
					// to the removed-directories file so later adds leave it out.
					if (childDirs.size() > 0)
					{
						if (out != null)
						{
							out.println();
							out.println("The following directories will be removed from TFA in node " + 
							Global.myhostname);
							for (String path: childDirs)
							{
								out.println(path);
							}
							out.println();
						}
						// Add directory to removedDirsFile 
						if (dir == null)
						{
							bw = new BufferedWriter(new FileWriter(file, true));
							String toWrite = Global.myhostname + "%" + dirPath + "\n";
							bw.write(toWrite);
							bw.close();
						}
						return "FAILED : Subdirectories found in TFA in node " + Global.myhostname;
					}
					
					// Purges file entities only after a successful removal with no remaining
					// subdirectories.
					if (wroteFile)
					{
						// Updating Inventory since the removedDirsFile has been modified
						updateInventory();
					}
				}
				catch(Exception e)
				{
					TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
							"Exception encountered in delete directory for " + dirPath);
				}
				finally
				{
					// The cursor is closed in every case, including the early return above.
					dir_cursor.close();
				}
			}
		}
		catch(Exception e)
		{
			TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
					"Exception encountered in delete directory for " + dirPath);
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Modify Directory Permission 
	 * 
	 * @param dirPath
	 */
	public static String modifyDirectoryPermission(String dirPath, String permission,String trcolPolicy, boolean collect_all) 
	{
		PrimaryIndex<String, TFADirectory> dirAccIdx = DbManager.getInstance().getEntityStore().
				getPrimaryIndex(String.class, TFADirectory.class);
		
		dirPath =dirPath.trim();
		if(permission.startsWith("-"))
			permission = permission.replace("-", "").trim();
		else if(permission.equals(""))
			permission = null;
		
		if(trcolPolicy != null && trcolPolicy.startsWith("-"))
			trcolPolicy = trcolPolicy.replace("-", "").trim();
		
		String retVal = "DONE";
		TFACLogger.inventorylogger.debug("Inside TFADirectoryManager : " + permission + " " + trcolPolicy + " " + collect_all);
		try
		{
			TFACLogger.inventorylogger.debug("Inside modify dir permission : " + dirPath + " ... " + permission);
			TFADirectory dir = getTFADirectoryEntity(dirPath, dirAccIdx);
			TFACLogger.inventorylogger.debug("directory entity : " + dir);
			TFACLogger.inventorylogger.debug("directory path : " + getTFADirectory(dirPath, dirAccIdx));
			if (dir != null)
			{
				if (permission != null && trcolPolicy !=null)
				{
					if (dir.getPermission().equals(permission) && dir.getCollectionPolicy().equals(trcolPolicy))
					{
						retVal = "FAILED. TRYING TO SET PERMISSION AND COLLECTION POLICY TO SAME VALUES";
					}
					else if (dir.getPermission().equals(permission))
					{
						//just update collection policy
						dir.setCollectionPolicy(trcolPolicy);
						// A new collection policy takes the entry out of collectall mode.
						dir.setCollectAll(false);
						
						dir.store();
						DirectoryMappings.getInstance().resetMappings();
						retVal = "SUCCESS. UPDATED COLLECTION POLICY";
					}
					else if(dir.getCollectionPolicy().equals(trcolPolicy))
					{
						//just update permission
						dir.setPermission(permission);
						dir.store();
						DirectoryMappings.getInstance().resetMappings();
						// Only the permission changes here, so collectAll keeps its stored value.
						retVal = "SUCCESS. UPDATED PERMISSION";
					}
					else
					{
						dir.setCollectionPolicy(trcolPolicy);
						dir.setPermission(permission);
						dir.setCollectAll(false);
						dir.store();
						DirectoryMappings.getInstance().resetMappings();
						retVal = "SUCCESS. UPDATED PERMISSION AND COLLECTION POLICY";
					}
				}
				else if (permission != null)
				{
					if (dir.getPermission().equals(permission))
					{
						retVal = "FAILED. TRYING TO SET PERMISSION TO SAME VALUE";
					}
					else
					{
						dir.setPermission(permission);
						dir.store();
						DirectoryMappings.getInstance().resetMappings();
						retVal = "SUCCESS. UPDATED PERMISSION";
					}
				}
				else if (trcolPolicy != null)
				{
					//just turn off auto tagging
					if(dir.getCollectionPolicy().equals(trcolPolicy))
					{
						retVal = "FAILED. TRYING TO SET COLLECTION POLICY TO SAME VALUE";
					}
					else
					{
						dir.setCollectionPolicy(trcolPolicy);
						dir.setCollectAll(false);
						dir.store();
						DirectoryMappings.getInstance().resetMappings();
						retVal = "SUCCESS. UPDATED COLLECTION POLICY";
					}
				}
				//Just turn on auto tagging
				if(collect_all)
				{
					dir.setCollectAll(collect_all);
					dir.setCollectionPolicy("collectall");
					retVal = "SUCCESS. UPDATED COLLECTALL TRUE";
					dir.store();
					DirectoryMappings.getInstance().resetMappings();
				}
				
			}
			else 
			{
				retVal = "FAILED. DIRECTORY DOES NOT EXIST IN TFA.";
			}
		}
		catch(Exception e){e.printStackTrace();}
		return retVal;
	}

	/**
	 * Modify Directory Component 
	 * 
	 * @param dirPath
	 */
	public static String modifyDirectoryComponent(String dirPath, String component) 
	{
		PrimaryIndex<String, TFADirectory> dirAccIdx = DbManager.getInstance().getEntityStore().
				getPrimaryIndex(String.class, TFADirectory.class);
		
		dirPath =dirPath.trim();
		
		String retVal = "DONE";
		TFACLogger.inventorylogger.debug("Inside TFADirectoryManager : " + dirPath + " " + component);
		try
		{
			TFACLogger.inventorylogger.debug("Inside modify dir component : " + dirPath + " ... " + component);
			TFADirectory dir = getTFADirectoryEntity(dirPath, dirAccIdx);
			TFACLogger.inventorylogger.debug("directory entity : " + dir);
			TFACLogger.inventorylogger.debug("directory path : " + getTFADirectory(dirPath, dirAccIdx));
			if (dir != null)
			{
				if (component != null )
				{
					List<String> compList = new ArrayList<String>();
					String[] compArr = component.split("\\,");
					for (String elem:compArr)
					compList.add(elem.trim());
					// check if same component supplied as was already
					if (dir.getComponents().equals(compList))
					{
						retVal = "FAILED. TRYING TO SET COMPONENT TO SAME VALUES";
					}
					else 
					{
						dir.setComponents(compList);
						dir.store();
						DirectoryMappings.getInstance().resetMappings();
						retVal = "SUCCESS";
					}
				}
				
				else 
				{
					retVal = "FAILED. COMPONENT WAS NULL for Directory";
				}
			}
			else 
			{
				retVal = "FAILED. DIRECTORY DOES NOT EXIST IN TFA.";
			}
		}
		catch(Exception e){e.printStackTrace();}
		return retVal;
	}
	
	
	/**
	 * Deletes every FileEntity whose base directory DirectoryMappings reports as deleted; entities
	 * with a null base directory are kept. Keys are collected while the cursor is open and deleted
	 * only after it is closed, so the deletes do not run against an open cursor.
	 */
	private static void updateInventory()
	{
		TFACLogger.inventorylogger.debug("Updating inventory after directory removal...");
		
		Vector<String> toDelete = new Vector<String>();
		PrimaryIndex<String, FileEntity> pIdx = DbManager.getInstance().getAllEntities(FileEntity.class);    					 
		EntityCursor<FileEntity> entCursor = pIdx.entities();
		try
		{
			for(FileEntity fe : entCursor)
			{
				String baseDir = fe.getBaseDirectory();
				
				if (baseDir != null)
				{
					if (DirectoryMappings.getInstance().lookForDeletedDirectory(baseDir))
					{
						toDelete.add(fe.getFileName());
					}
				}
			}
		}
		finally
		{
			entCursor.close();
		}
		for (String f : toDelete)
		{
			if (pIdx.delete(f))
			{
				TFACLogger.inventorylogger.debug("Successfully deleted file : " + f);
			}
		}
	}
	
	/**
	 * Remove sub-directories of directory from TFA Directories List
	 * 
	 * @param dirPath
	 * @throws IOException 
	 */
	
	public static String removeSubDirectories(String dirPath, PrintWriter out) throws IOException
	{
		Oprint screen = new Oprint("en-US", "en", "UTF-8", "US");

		boolean isChanged = false;
		PrimaryIndex<String, TFADirectory> dirAccIdx = DbManager.getInstance().getEntityStore().
				getPrimaryIndex(String.class, TFADirectory.class);
		
		dirPath =dirPath.trim();

		String retVal = "DONE";		
		
		// Matches are gathered first and deleted only after the cursor is closed.
		EntityCursor<TFADirectory> dir_cursor = dirAccIdx.entities();
		List<String> toDelete = new ArrayList<String>();
		try 
		{
			File f = new File(dirPath);
			for (TFADirectory dir : dir_cursor)
			{
				if (isChild(f, new File(dir.getDirectoryPath())))
				{
					toDelete.add(dir.getDirectoryPath());
				}
			}
		}
		finally
		{
			dir_cursor.close();
		}
		List<String> deletedDirs = new ArrayList<String>();
		List<String> failedDirs = new ArrayList<String>();

		for(String path : toDelete)
		{
			if(dirAccIdx.delete(path))
			{	
				TFACLogger.inventorylogger.debug("Directory: " + path + " deleted");
				deletedDirs.add(path);
				
				//Writing to removed Dirs File
				BufferedWriter bw = null;
				// A new appending writer is opened for each deleted path. A write failure is only
				// logged and the deletion stands.
				try {
					bw = new BufferedWriter(new FileWriter(
							new File(Properties.removedDirectoriesFile),true));
					String toWrite = Global.myhostname + "%" + path + "\n";
					bw.write(toWrite);
				} catch (IOException e) {
					TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
							"IOException encountered while writing to removed directories file");
				}
				finally 
				{
					// An IOException from close is not caught here and leaves the method, skipping
					// the remaining deletions.
					if (bw != null)
						bw.close();
				}
			
				DirectoryMappings.getInstance().resetMappings();
				isChanged = true;
			}
			else
			{
				failedDirs.add(path);
			}
		}
		if (deletedDirs.size() > 0)
		{
			try {
				screen.print("TFA11697");
			} catch (IOException e) {throw new IOException(e.getMessage());}
			for (String p : deletedDirs)
			{
				out.println(p);
			}
		}
		if (failedDirs.size() > 0)
		{
			try {
				screen.print("10746");
			} catch (IOException e) {throw new IOException(e.getMessage());}
			for (String p : failedDirs)
			{
				out.println(p);
			}
		}
			
		// The file-entity purge runs once, after all deletions, and only if at least one entry was
		// deleted.
		if (isChanged)
		{
			updateInventory();
		}
		return retVal;
	}
	
	/**
	 * Walks up the parent chain of file and compares each parent with File.equals, which compares
	 * abstract path strings and does not resolve links or relative paths. For example ancestor
	 * /u01/app and file /u01/app/log/x give parents /u01/app/log, then /u01/app, so the result is
	 * true. A path is never its own child.
	 */
	public static boolean isChild(File ancestor, File file)
	{
		File father = file.getParentFile();
		while (father != null)
		{
			if(father.equals(ancestor))
			{
				return true;
			}
			father = father.getParentFile();
		}
		return false;
	}
	
	/**
	 * Lists the directories with collectAll set that have at least one component whose lower-cased
	 * name is a key of compMap, so the map keys must be lower case to match. A directory with two
	 * matching components is added twice. A null store returns an empty list, and an exception
	 * returns whatever was gathered so far.
	 */
	public static List<String> getDirectoriesWithCollectAll(Map<String, List<String>> compMap)
	{
		List<String> dirs = new ArrayList<String>();
		EntityCursor<TFADirectory> cursor = null;
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			
			if(store == null){
				TFACLogger.inventorylogger.info("STORE IS NULL");
				return dirs;
			}
			cursor = store.getPrimaryIndex(String.class, TFADirectory.class).entities();

            for (TFADirectory tfaDir : cursor)
            {
            	if (tfaDir.isCollectAll() && tfaDir.getComponents() != null)
            	{
            		for(String comp : tfaDir.getComponents())
            		{
            			if(compMap.containsKey(comp.toLowerCase()))
            			{
            				TFACLogger.inventorylogger.info("Dir with collectAll set to true : " + 
            					tfaDir.getDirectoryPath() + " component : " + comp);
            				dirs.add(tfaDir.getDirectoryPath());
            			}
            		}
            	}
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			if (cursor != null)
				cursor.close();
		}
		return dirs;
	}
	
	/**
	 * Lists the directories whose policy is exactly "noexclusions" (case-sensitive); an exception,
	 * for example from a null policy, ends the scan and returns what was gathered so far.
	 */
	public static List<String> getDirectoriesWithNoExclusions()
	{
		List<String> dirs = new ArrayList<String>();
		EntityCursor<TFADirectory> cursor = null;
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			
			if(store == null){
				TFACLogger.inventorylogger.info("STORE IS NULL");
				return dirs;
			}
			cursor = store.getPrimaryIndex(String.class, TFADirectory.class).entities();

            for (TFADirectory tfaDir : cursor)
            {
            	if (tfaDir.getCollectionPolicy().equals("noexclusions"))
            	{
            			dirs.add(tfaDir.getDirectoryPath());
            	}
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			if (cursor != null)
				cursor.close();
		}
		return dirs;
	}
	
	

	/**
	 * dump Directories in list format at output parameter 'out'
	 * 
	 * @param out
	 * @param params
	 * @param trcolPolicy 
	 * @param permission 
	 * @throws IOException 
	 */
	public static void dumpDirectories(PrintWriter out,String params,String trcolPolicy, String permission) throws IOException
	{
		EntityCursor<TFADirectory> cursor = null;
		TFACLogger.inventorylogger.debug("Print Directories Entering dumpDiretories ");
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			
			if(store == null){
				TFACLogger.inventorylogger.info("STORE IS NULL");
				return;
			}
			
			List<String> compList = new ArrayList<String>();
			if(params != null && !params.equals(""))
			{
				TFACLogger.inventorylogger.debug("Print Directories Component Passed : " +params);
	  			// A list with commas is split and trimmed; a single name is only trimmed.
	  			if(params.contains(","))
	  			{
	  				String[] paramsarr = params.split(",");
	  				
	  				for(String paramarr:paramsarr)
	  				{
	  					TFACLogger.inventorylogger.debug("Print Directories Adding Component to compList : " +paramarr.trim());
	  					compList.add(paramarr.trim());
	  				}
	  			}
	  			else if(!params.contains(","))
	  			{
	  				TFACLogger.inventorylogger.debug("Print Directories Adding Component to compList : " +params.trim());
					compList.add(params.trim());
	  			}
			}
			else
			{
				TFACLogger.inventorylogger.debug("Print Directories No Component passed ");
			}
				
	       if(compList.size()>0)
	       {
	    	   TFACLogger.inventorylogger.debug("Print Directories Get all Directories from secondary Index");
	    	   PrimaryIndex<String,TFADirectory> priIndex = DbManager.getInstance()
	    	           .getAllEntities(TFADirectory.class) ;

	    	   SecondaryIndex<String,String,TFADirectory> secIndex = DbManager.
	    				getInstance().getEntityStore().
	    				getSecondaryIndex(priIndex, String.class, "components");

	   		for (String comp : compList)
   			{
	   			TFACLogger.inventorylogger.debug("Print Directories Searching Secondary Index for component :" +comp+":");
				// Each component opens its own cursor, so the previous one is closed before the
				// next is created.
				if (cursor != null)
					cursor.close();
				cursor = secIndex.subIndex(comp.toUpperCase()).entities();
				
				printDirectories(out,cursor,trcolPolicy,permission);
   			}
	       }
	       else
	       {
	    	   	TFACLogger.inventorylogger.debug("Print Directories No Component passed compList size is 0");
				cursor = store.getPrimaryIndex(String.class, TFADirectory.class).entities();
				
				printDirectories(out,cursor,trcolPolicy,permission);
	       }
	       
	       // Closed and set to null here so the finally block only closes a cursor left open by an
	       // exception.
	       cursor.close();
	       cursor = null;
		}
		finally
		{
			try{
				if(null!= cursor)
				{
					cursor.close();
					cursor =null;
				}
			}catch(Exception e){TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
					"Exception encountered while closing cursor in dumpDirectories");}
		}
	}
	
	/**
	 * Skips any path containing "cdmp_". An empty trcolPolicy or permission matches any value, and
	 * a non-empty one must equal the stored value ignoring case. A null in either filter fails all
	 * four clauses, so nothing is printed. Each line is
	 * path!host!components!permission!owner!policy!collectAll, for example
	 * "/u01/log!node1![X]!private!root!exclusions!false".
	 */
	public static void printDirectories(PrintWriter out,EntityCursor<TFADirectory> cursor,String trcolPolicy, String permission) {

		for(TFADirectory dir11 : cursor)
		{
			if(dir11.getDirectoryPath().contains("cdmp_"))
			{
				TFACLogger.inventorylogger.debug("Not printing directory : " + dir11.getDirectoryPath());
				continue;
			}
				
			// With subcomponents, their string form is appended straight after the component list,
			// with no '!' between them.
			if( dir11.getSubcomponents() != null && dir11.getSubcomponents().size()>0 )
			{
						// The single '|' operator evaluates all four clauses even after one is
						// true, so the stored permission and policy are read in every case.
						if( (trcolPolicy!= null && trcolPolicy.length()==0 && permission != null && permission.length()==0 )
								| (trcolPolicy!=null && trcolPolicy.length()==0 && permission!=null && dir11.getPermission().equalsIgnoreCase(permission))
								|	(permission!=null && permission.length()==0 && trcolPolicy != null && dir11.getCollectionPolicy().equalsIgnoreCase(trcolPolicy))
								| (trcolPolicy!=null && dir11.getCollectionPolicy().equalsIgnoreCase(trcolPolicy) && permission!= null && dir11.getPermission().equalsIgnoreCase(permission))  )
								out.println(dir11.getDirectoryPath()+"!"+Global.myhostname+"!"+dir11.getComponents()+dir11.getSubComponents()+"!"+dir11.getPermission()+"!"+dir11.owner+"!"+dir11.getCollectionPolicy()+"!"+dir11.isCollectAll());
			}
			else
			{
						if( (trcolPolicy!= null && trcolPolicy.length()==0 && permission != null && permission.length()==0 )
					 		| (trcolPolicy!=null && trcolPolicy.length()==0 && permission!=null && dir11.getPermission().equalsIgnoreCase(permission))
					 		|	(permission!=null && permission.length()==0 && trcolPolicy != null && dir11.getCollectionPolicy().equalsIgnoreCase(trcolPolicy))
					 		| (trcolPolicy!=null && dir11.getCollectionPolicy().equalsIgnoreCase(trcolPolicy) && permission!= null && dir11.getPermission().equalsIgnoreCase(permission))  )
								out.println(dir11.getDirectoryPath()+"!"+Global.myhostname+"!"+dir11.getComponents()+"!"+dir11.getPermission()+"!"+dir11.owner+"!"+dir11.getCollectionPolicy()+"!"+dir11.isCollectAll());
					}
		}
		
	}
	
	/**
	 * Prints a numbered listing of every entry except paths containing "cdmp_": path, components,
	 * subcomponents when present, and a separator line. The number advances only for printed
	 * entries.
	 */
	public static void dumpDirectoriesinOffline(PrintWriter out) throws IOException
	{
		EntityCursor<TFADirectory> cursor = null;
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			
			if(store == null){
				TFACLogger.inventorylogger.info("STORE IS NULL");
				return;
			}

			cursor = store.getPrimaryIndex(String.class, TFADirectory.class).entities();
			int i =1;
			for(TFADirectory dir11 : cursor)
			{
				if(dir11.getDirectoryPath().contains("cdmp_"))
				{
					TFACLogger.inventorylogger.debug("Not printing directory : " + dir11.getDirectoryPath());
					continue;
				}
					
				out.println(""+i+++". "+dir11.getDirectoryPath());
				out.println(dir11.getComponents());
				
				if( dir11.getSubcomponents() != null && dir11.getSubcomponents().size()>0 )
				{
					
					out.println(dir11.getSubComponents());
				}
				
				out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			}

	        cursor.close();
	        cursor = null;
		}
		finally
		{
			try{
				if(null!= cursor)
				{
					cursor.close();
					cursor =null;
				}
			}catch(Exception e){TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
					"Exception encountered while closing cursor in dumpDirectories");}
		}
	}
	
	/**
	 * Print the directories to standard output
	 * 
	 * @throws IOException 
	 */
	public static void dumpDirectories() throws IOException
	{
		EntityCursor<TFADirectory> cursor = null;
		try
		{
			EntityStore store = DbManager.getInstance().getEntityStore();
			
			if(store == null){
				TFACLogger.inventorylogger.info("STORE IS NULL");
				return;
			}

			cursor = store.getPrimaryIndex(String.class, TFADirectory.class).entities();

			for(TFADirectory dir11 : cursor)
			{
				try {
					System.out.println("Directory to Scan: " +dir11.getDirectoryPath());
					System.out.println("  --> Component: " +dir11.getComponents());
					System.out.println("  --> Cluster: " +dir11.cluster);
				} catch (Exception e) {throw new IOException(e.getMessage());}
			}
			
            cursor.close();
            cursor = null;
		}
		finally
		{
			try{
				if(null!= cursor)
				{
					cursor.close();
					cursor =null;
				}
			}catch(Exception e){
				TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
					"Exception encountered while closing cursor in dumpDirectories");}
		}
	}
	
	/**
	 * Reads all entries into a list and closes the cursor before asking each one for its database
	 * mapping, so no cursor stays open during those calls. Returns a raw Vector of
	 * DirectoryMappingType. A read error leaves only the entries read so far, and any other
	 * failure returns what was collected.
	 */
	public static Vector getDirectoryMappings()
	{
		Vector targetHosts = new Vector();
		
        List<TFADirectory> tfaDirs = null;
		EntityCursor<TFADirectory> cursor = null;
		try
		{
			PrimaryIndex<String, TFADirectory> pIdx = DbManager.getInstance().getAllEntities(TFADirectory.class) ;
			cursor = pIdx.entities();
			tfaDirs = new ArrayList<TFADirectory>();
			try {
	            for (TFADirectory dir : cursor) {
	            	tfaDirs.add(dir);
	            }
	            cursor.close();
	            cursor = null;
			}
			catch(Exception e)
			{
				TFACLogger.inventorylogger.error("Exception while reading TFA Directories in getDirectoryMappings : "+e.getMessage());
				e.printStackTrace();
			}
			finally {
				if (cursor != null)
				{
					cursor.close();
					cursor = null;
				}
			}
			
			for (TFADirectory d : tfaDirs) 
			{
				oracle.rat.tfa.type.DirectoryMappingType temp = d.getDatabaseMapping();
				targetHosts.add(temp);
			}
			
		}
		catch(Exception e)
		{
			TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
					"Exception in getDirectoryMappings : "+e.getMessage());
			e.printStackTrace();
		} 
		return targetHosts;
	}
	
	/**
	 * Canonicalises the path, resolving links, and falls back to the raw path if that fails. A
	 * deny list of system prefixes applies first, then an allow list sets the result back to true,
	 * and finally other paths under /opt or /net are rejected when owned by root. Tests are plain
	 * string prefixes: "/tmp/x" and "/binx" are rejected, while "/var/log/app" passes because
	 * /var/log is carved out of the /var rule.
	 */
	public static boolean isValidTFADirectory(String dirPath)
	{
		boolean retVal = true;
		String canonicalDirPath = null;
		
		try 
		{
			canonicalDirPath = new File(dirPath).getCanonicalPath();
		} 
		catch (IOException e) 
		{
			TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
					"Exception in isValidTFADirectory : "+e.getMessage());
			e.printStackTrace();
		}
		// Without a canonical form, the checks run on the path exactly as given.
		if(canonicalDirPath == null)
		{
			canonicalDirPath = dirPath;
		}
		
		if(
				canonicalDirPath .equals(File.separator)      ||  // case /
				canonicalDirPath.equals(File.separator+"usr")       ||  // case /usr
				canonicalDirPath.startsWith(File.separator+"usr"+File.separator+"bin")     ||  // case /usr/bin*
				canonicalDirPath.startsWith(File.separator+"usr"+File.separator+"sbin")    ||  // case /usr/sbin*
				canonicalDirPath.startsWith(File.separator+"usr"+File.separator+"local")           ||  // case /usr/local*
				canonicalDirPath.startsWith(File.separator+"usr"+File.separator+"local"+File.separator+"bin")      ||  // case /usr/local/bin*
				canonicalDirPath.startsWith(File.separator+"bin")         ||  // case /bin*
				canonicalDirPath.startsWith(File.separator+"boot")        ||  // case /boot*
				(canonicalDirPath.startsWith(File.separator+"var") 
						&& !canonicalDirPath.startsWith(File.separator+"var"+File.separator+"log") 
						&& !canonicalDirPath.startsWith(File.separator+"var"+File.separator+"opt") 
						&& !canonicalDirPath.startsWith(File.separator+"var"+File.separator+"adm") 
						&& !canonicalDirPath.startsWith(File.separator+"var"+File.separator+"oracle") 
						&& !canonicalDirPath.startsWith(File.separator+"var"+File.separator+"opt"+File.separator+"oracle") 
						&& !canonicalDirPath.startsWith(File.separator+"var"+File.separator+"local"+File.separator+"oracle") ) ||((canonicalDirPath.startsWith(File.separator+"etc")) && !(canonicalDirPath.startsWith(File.separator+"etc"+File.separator+"oracle"))) || // case /etc* except /etc/oracle*
				canonicalDirPath.startsWith(File.separator+"dev")         ||  // case /dev*
				canonicalDirPath.startsWith(File.separator+"lib")         ||  // case /lib*
				canonicalDirPath.startsWith(File.separator+"lib64")       ||  // case /lib64*
				canonicalDirPath.startsWith(File.separator+"media")       ||  // case /media*
				canonicalDirPath.startsWith(File.separator+"misc")        ||  // case /misc*
				canonicalDirPath.startsWith(File.separator+"root")        ||  // case /root*
				canonicalDirPath.startsWith(File.separator+"proc")        ||  // case /proc*
				canonicalDirPath.startsWith(File.separator+"sbin")        ||  // case /sbin*
				canonicalDirPath.startsWith(File.separator+"selinux")     ||  // case /selinux*
				canonicalDirPath.startsWith(File.separator+"srv")         ||  // case /srv*
				canonicalDirPath.startsWith(File.separator+"tmp")          // case /tmp*
			)
		{
			retVal = false;
		}
		
		//Valid directories check
		if(
				canonicalDirPath.startsWith(File.separator+"opt"+File.separator+"oracle"+File.separator+"oak"+File.separator+"log") ||                     // /opt/oracle/oak/log*
				canonicalDirPath.startsWith(File.separator+"opt"+File.separator+"oracle"+File.separator+"oak"+File.separator+"oswbb") ||                    // /opt/oracle/oak/oswbb*
				canonicalDirPath.startsWith(File.separator+"opt"+File.separator+"oracle"+File.separator+"dcs"+File.separator+"log") ||                     // /opt/oracle/dcs/log*
				canonicalDirPath.startsWith(File.separator+"opt"+File.separator+"oracle"+File.separator+"dcs"+File.separator+"da"+File.separator+"log") ||                  // /opt/oracle/dcs/da/log*
				canonicalDirPath.startsWith(File.separator+"opt"+File.separator+"oracle"+File.separator+"rhp"+File.separator+"rhplog") ||                   // /opt/oracle/rhp/rhplog*
				canonicalDirPath.startsWith(File.separator+"opt"+File.separator+"oracle.ExaWatcher") ||                // /opt/oracle.ExaWatcher*
				canonicalDirPath.startsWith(File.separator+"opt"+File.separator+"oracle.SupportTools") ||             // /opt/oracle.SupportTools*
				canonicalDirPath.startsWith(File.separator+"opt"+File.separator+"oracle.tfa") ||                 // /opt/oracle.tfa*
				canonicalDirPath.startsWith(File.separator+"opt"+File.separator+"zookeeper"+File.separator+"log")                    // /opt/zookeeper/log*
		
		   ) 
		{
			// The allow list is checked after the deny list, so these prefixes are accepted
			// whatever the earlier result was.
			retVal = true;
		}
		else if(canonicalDirPath.startsWith(File.separator+"opt") ||                                          // /opt*
				canonicalDirPath.startsWith(File.separator+"net"))                                           // /net*
		{
			// When the owner cannot be found (null), the earlier result stands.
			String owner = FileHelper.getFileOwner(canonicalDirPath);
			
			if(owner != null && owner.equalsIgnoreCase("root"))
			{
				retVal = false;
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Returns the text between the first and second '%' of each line of the removed-directories
	 * file, whatever the host is. For example "node1%/u01/log" gives "/u01/log". A line without
	 * '%' raises ArrayIndexOutOfBoundsException, which the IOException handlers do not catch. A
	 * missing file gives an empty list.
	 */
	private static List<String> getRemovedDirectories() throws IOException{
		BufferedReader bufferedReader = null ;
		List<String> removedDirectories = new ArrayList<String>();
		
		if (new File(Properties.removedDirectoriesFile).exists())
		{
			try
			{		
					bufferedReader = 
							new BufferedReader(new FileReader(
									Properties.removedDirectoriesFile));
					
					String line = null;
		            while ((line = bufferedReader.readLine()) != null) 
		            {
						removedDirectories.add(line.split("%")[1]);
		            }
			}catch(FileNotFoundException e)
			{
				TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
						"FileNotFoundException encountered in addFromFileLine");
			}catch(IOException e)
			{
				TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
						"IOException encountered in addFromFileLine");
			}finally{
		       	// An IOException from close is not caught and leaves the method.
		       	if(null!= bufferedReader)
		       		bufferedReader.close();
			}
		}
		return removedDirectories;
	}
	
	/**
	 * Parse directory information from flat file, validate it and add to 
	 * TFA.
	 * 
	 * @param directoryLine line read from file
	 * @throws IOException 
	 */
	public static String addFromFileLine(String directoryLine) throws IOException
	{
		String retVal = "FAILED";
		
		if (directoryLine == null || directoryLine.trim().endsWith("="))
		{
			return retVal;
		}
		// Exactly one '=' is allowed, so a path containing '=' is rejected.
		String[] arr = directoryLine.split("=");
		String srNum = "";
		
		
		if(arr.length == 2 && (arr[1].length() > 0))
		{
			String dirPath = arr[1];
			String validFile = new File(dirPath).getCanonicalPath();
			// Validity is judged on the canonical path, but the existence and removed checks below
			// use the path as written.
			if (! isValidTFADirectory(validFile))
			{
				TFACLogger.inventorylogger.info("Not a Valid TFA Directory :"+validFile);
				return retVal;
			}
			
			List<String> removedDirs = getRemovedDirectories();			
			
			TFACLogger.inventorylogger.debug("adding Directory from line :"+directoryLine);
			// The whole line is split, path included, so fields must end before '='. For example
			// "node1%comp%%exclusions%collectAll%=/u01/log" gives node "node1", component "comp",
			// policy "exclusions" and collectall on; field 2 is not read.
			String[] secArr = directoryLine.split("%");
			String node = secArr[0];
			String component = ""; 
			String database = ""; String instance = "";
			String trcolPolicy = "exclusions";
			boolean collectall = false;
			
			
			if(secArr.length > 1)
			{
				component = secArr[1];
			}
			
			if(secArr.length > 3)
			{
				trcolPolicy = secArr[3];
			}
			
			// Only an exact "collectAll" (any case) in field 4 turns collectall on, and it
			// overrides the policy read from field 3.
			if(secArr.length > 4 && secArr[4].equalsIgnoreCase("collectAll"))
			{
				collectall = true;
				trcolPolicy = "collectall";

			}
			
			// Resource may carry database and instance as component|database|instance
			if (component.contains("|"))
			{
				// "comp|db1|inst1" sets component, database and instance; "comp|inst1" sets
				// component and instance only; any other count leaves the string untouched as the
				// component.
				String[] arrTemp = component.split("\\|");
				
				if (arrTemp.length == 3)
				{
					component = arrTemp[0];
					database = arrTemp[1];
					instance = arrTemp[2];
				}
				else if (arrTemp.length == 2)
				{
					component = arrTemp[0];
					instance = arrTemp[1];
				}
			}
			TFACLogger.inventorylogger.debug("resource : "+component+" database : "+database + " instance : "+instance);
			
			// Takes the text after the first '=', which equals arr[1] because the line has exactly
			// one '='.
			dirPath = directoryLine.substring(directoryLine.indexOf("=")+1);
			// Removed paths may be written with or without a trailing separator, so both forms are
			// checked: "/u01/log/" is skipped when "/u01/log" was removed, and the other way
			// round.
			if (dirPath.endsWith(File.separator))
			{
				if (removedDirs.contains(dirPath))
				{
					return retVal;
				}
				else
				{
					if (removedDirs.contains(dirPath.substring(0, dirPath.length() - 1)))
					{
						return retVal;
					}
				}
			}
			else
			{
				if (removedDirs.contains(dirPath))
				{
					return retVal;
				}
				else
				{
					if (removedDirs.contains(dirPath + File.separator))
					{
						return retVal;
					}
				}
			}
			
			//For cdump we shall turn off all exclusions
			if(dirPath.matches(".*"+File.separator+"cdump"))
			{
				trcolPolicy = "noexclusions";
			}
			
			// The SR or bug number is only read in offline mode and is passed on only for
			// "localnode" lines.
			if(Global.offlineMode){
				srNum = Properties.getSrOrBugNum();
			}
			
			if(Global.offlineMode)
				TFACLogger.inventorylogger.debug("Node: "+node+" Resource : "+component+" Directory : "+dirPath+" SrNum : "+srNum);
			else
				TFACLogger.inventorylogger.debug("Node: "+node+" Resource : "+ component+" Directory : "+dirPath);

			if(!(new File (dirPath).exists()))
			{
				TFACLogger.inventorylogger.debug("Directory " + dirPath + " does not exist. Could not add directory to TFA.");
				return retVal;
			}
			else if(!(new File(dirPath).isDirectory()))
			{
				TFACLogger.inventorylogger.debug("Directory " + dirPath + " is not a directory. Could not add "+
						dirPath+" to TFA.",1);
				return retVal;
			}
			else if (node.contentEquals(Global.myhostname))
			{
				TFACLogger.inventorylogger.debug("Adding Directory as it is for this host");
				
				List<String> compArr = new ArrayList<String>();
				if(!component.equals("")){compArr.add(component);}
				retVal = (String) addDirectory(dirPath,database,instance,compArr,"",false,"root",trcolPolicy,collectall);
			}
			else if (node.contentEquals("localnode"))
			{
				TFACLogger.inventorylogger.debug("Adding Directory - localnode passed - storing: "+Global.myhostname);
				List<String> compArr = new ArrayList<String>();
				if(!component.equals("")){compArr.add(component);}
				retVal = (String) addDirectory(dirPath,database,instance,compArr,srNum,false,"root",trcolPolicy,collectall);
			}
		}
		return retVal;
	}
	
	/**
	 * Adds a fixed path with null components, then prints every entry to standard output; any
	 * IOException is ignored.
	 */
	public static void main(String[] args)
	{
		if (args.length > 6)
		{
			System.err.println("Not Enough Arguments");
			System.exit(1);
		}
		
		try {
			addDirectory("C:/temp/alert", "mydb", "myinstance", null, "", false, "root", "exclusions", false);
			dumpDirectories();
		} catch (IOException e) {}
	}

	/**
	 * Build the directory mapping from the first directory pattern that matches the path
	 * 
	 * @param dirPath
	 * @return
	 */
	public static Map<String, String> getDirectoryMapping(String dirPath)
	{
		Map<String, String> retVal = new HashMap<String,String>();
		
		try
		{
			Matcher m = null;
			
			for(DirectoryPattern dp : DirectoryMappings.getInstance().getValidDirectoryPatterns()) 
			{
				
				// Each pattern is compiled again on every call.
				m = Pattern.compile(dp.getDirPathPattern()).matcher(dirPath);
				if(m.find())
				{
					retVal.put("directory", dirPath);
					if (dp.isCollectAll())
					{
						retVal.put("collectall", "true");
					}
					String patterns = "";
					String comp = "";
					int counter = 0;
					// Components are numbered from 1 in pattern order, so with components A and B
					// the map gets "component1", "component2" and comps "A:B".
					for (Component c : dp.getComponents())
					{
						counter++;
						String compInfo = c.getComponentName();
						comp = comp + compInfo + ":";
						String subCompFileBased = null;
						if (c.getFilePattern() != null )
						{
							subCompFileBased = c.getFilePattern();
						}
						if(c.getSubCompRegex() != null)
						{
							for (Map.Entry<String, Integer> entry : c.getSubCompRegex().entrySet())
							{
								String key = entry.getKey();
								// A key equal to the component's file pattern takes its value from
								// a trace file name instead of a regex group.
								if(subCompFileBased != null && ((subCompFileBased != null) && (subCompFileBased.equals(key))))
								{
									String fileName = null;

									IOFileFilter fileFilter = FileFilterUtils.suffixFileFilter(".trc");
									// TrueFileFilter makes the search recurse into every
									// subdirectory; the first ".trc" file found is used, and
									// "abc_12.trc" gives the value "abc_12". With none found the
									// value is empty.
									Iterator<File> fileIterator = FileUtils.iterateFiles(
										new File(dirPath), fileFilter, TrueFileFilter.INSTANCE);

									if (fileIterator.hasNext())
									{
										fileName = fileIterator.next().getName();
									}
									else
									{
										fileName = "";
										
									}
									String value = fileName.indexOf(".") >= 0 ? fileName.substring(0, fileName.indexOf(".")) : fileName;
				TFACLogger.inventorylogger.debug("The subCompFileBased is: " + subCompFileBased + ",value is :" + value );

									compInfo = compInfo + "%" + subCompFileBased + "|" +  value;
								}
								else
								{
									// The number is a group index of the directory regex; a group
									// that took no part in the match returns null, giving
									// "key|null".
									String value = m.group(entry.getValue());
	TFACLogger.inventorylogger.debug("The key is: " + key + ",value is :" + value );
									compInfo = compInfo + "%" + key + "|" +  value;
								}
								
							}
						}
						retVal.put("component" + counter, compInfo);
						if( c.getInventoryPattern() !=null && c.getInventoryPattern().size() > 0)
						{
							for (String p : c.getInventoryPattern())
							{
								patterns = patterns + "," + p;
							}
							// Add above pattern to ComponentFilePattern table 
							ComponentFilePattern cfp = new ComponentFilePattern(c.getComponentName(), 
									dirPath, c.getInventoryPattern());
							try {
								cfp.store();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Drops the trailing ':'. A pattern with no components makes this substring
					// throw, so the catch returns a map without "comps".
					retVal.put("comps", comp.substring(0,comp.length()-1));
					if (! patterns.equals(""))
					{
						retVal.put("patterns", patterns);
					}
					// Only the first matching pattern is used
					break;
				}
			}
		}
		catch(Exception e)
		{

TFACLogger.inventorylogger.info("Exception in getDirectoryMapping() for path : " + dirPath + " " + e.getMessage());
		}
		return retVal;
	}

	/**
	 * Walk the directory tree and collect the mappings of the valid directories
	 * 
	 * @param dirPath
	 * @return
	 */
	private static List<Map<String, String>> getDirectoryInformation(String dirPath)
	{
		List<Map<String, String>> retVal = new ArrayList<Map<String, String>>();
		LinkedBlockingQueue<String> dirs = new LinkedBlockingQueue<String>(1000);
		
		// A separate thread walks the tree and feeds the queue
		GetValidDirsThread gvds = new GetValidDirsThread("GetValidDirs", dirPath,dirs);
		gvds.start();
		TFACLogger.inventorylogger.debug("Started new getValidDrs thread");
		
		// Items offered before the walker ends are still in the queue, so the isEmpty check lets
		// them be drained after the thread dies.
		while(gvds.isAlive() || !dirs.isEmpty())
		{
			String validDirTemp = null;
			try 
			{
				validDirTemp = dirs.poll(1, TimeUnit.SECONDS);

				TFACLogger.inventorylogger.debug("Taking path " + validDirTemp + " from dirs Queue.");
				//Possible corner case
				if(validDirTemp == null) continue;

				Map<String, String> dirMap = getDirectoryMapping(validDirTemp);
				
				TFACLogger.inventorylogger.debug("Dir Mapping size = "+dirMap.size());
				// a value map has always size > 0 length
				// add the valid directories to corresponding mappings only from queue
				if (dirMap.size() > 0)
				{
					TFACLogger.inventorylogger.debug("dmp: "+dirMap);
					if(childDirComponent(validDirTemp.trim(),dirMap.get("comps"),retVal))
											retVal.add(dirMap);
				}
			
			} catch (InterruptedException e) 
			{
				TFACLogger.inventorylogger.debug("Interrupted processing valid dirs...");
				// Interrupts the walker but keeps looping until it ends and the queue is empty.
				gvds.interrupt();
			} catch (Exception e) 
			{
				TFACLogger.inventorylogger.debug("Exception: "+e.getMessage()+" Failed process Valid Dirs");
			}
		}
		
		// A path with no mapped directories is recorded in Global.directoriesWithNoMappings, which
		// dumpDirectoriesWithNoMappings writes out.
		if(retVal.size() == 0)
		{
			TFACLogger.inventorylogger.debug("Adding directory "+dirPath+" to Global list of directoriesWithNoMappings");
			Global.directoriesWithNoMappings.add(dirPath);
		}
		return retVal;
	}
	
	/**
	 * Check whether this host can see the marker file of the requesting host in the directory
	 * and report the result back to it
	 */
	static void checkDirectory(String requestingHost, String dirPath)
	{
		File markerFile;
		if (dirPath.endsWith(File.separator))
		{
			markerFile = new File(dirPath + "tfa_tmp_" + Global.myhostname);
		}
		else
		{
			markerFile = new File(dirPath + File.separator + "tfa_tmp_" + Global.myhostname);
		}
		RemoteUtil.sendRequest(requestingHost, Global.myhostname + ":donecheckingdirectory:" + dirPath + ":" + markerFile.exists());
	}
	
	/**
	 * result is split on Properties.TFAARGSEP into the path and a "true"/"false" flag, and needs
	 * at least two fields. On "true" the entry is looked up by exact path, with no
	 * trailing-separator fallback, and the host is added to its shared hosts.
	 */
	static void doneChecking(String host, String result)
	{
		String[] resultArr = result.split(Properties.TFAARGSEP);
		String dirPath = resultArr[0].trim();
		String shared = resultArr[1].trim();
		TFADirectory dir = null;
		if (shared.equalsIgnoreCase("true"))
		{
			dir = (TFADirectory) new TFADirectoryDA().pIdx.get(dirPath);
			if (dir != null)
			{
				dir.addSharedHost(host);
			}
		}
	}
	
	/**
	 * Walker thread for getDirectoryInformation. It runs setValidDirs with the path and queue
	 * given at construction and registers itself with HsJvmHeapDumper when built.
	 */
	private static class GetValidDirsThread extends Thread
	{
		private String dirName;
		/**
		 * Raw queue of directory path strings shared with the consuming loop in
		 * getDirectoryInformation.
		 */
		private LinkedBlockingQueue dirs;
		private GetValidDirsThread(String name, String dirName, LinkedBlockingQueue dirs)
		{
			super(name);
			this.dirName=dirName;
			this.dirs=dirs;
			
			//Install Dumper
			HsJvmHeapDumper.installDumper(this);
		}
		
		public void run()
		{
			TFACLogger.inventorylogger.debug("Entering getValidDirsThread for "+dirName);
			TFADirectoryManager.setValidDirs(this.dirName,dirs);
			TFACLogger.inventorylogger.debug("Finished getValidDirsThread for "+dirName);
		}
	}
	
	/**
	 * Walks the tree following symbolic links to any depth and offers each directory's path to the
	 * queue before its children. walkFileTree reports unreadable entries and link loops to
	 * visitFileFailed, which continues the walk. An offer not accepted within 5 seconds returns
	 * false and that directory is dropped.
	 */
	private static void setValidDirs(String path,final LinkedBlockingQueue dirsQueue)
	{
		TFACLogger.inventorylogger.debug("In Set Valid Dirs For: "+path);
		if(validDirs == null)
			validDirs = new Vector<String>();
		
		TFACLogger.inventorylogger.debug("Adding "+path+" To directories Queue");
		count=0;
		try {
			Files.walkFileTree(FileSystems.getDefault().getPath(path), 
					EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>(){

				public FileVisitResult visitFileFailed(Path file, IOException exc)
			             throws IOException {
		               return FileVisitResult.CONTINUE;
	            }

				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException{
					try 
					{
						TFACLogger.inventorylogger.debug("Adding "+ dir.toString()+" to directories Queue");
						// Counted before the offer, so count includes directories the queue did
						// not accept.
						count++;
						dirsQueue.offer(dir.toString(), 5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						TFACLogger.inventorylogger.error("Exception while adding directory "+dir.toString()+" to directories Queue");
						e.printStackTrace();
					}
					return FileVisitResult.CONTINUE;
		        }
			});
		} catch (IOException e) {
			TFACLogger.inventorylogger.error("Exception while adding directory "+path +" to TFA");
			e.printStackTrace();
		}
		TFACLogger.inventorylogger.debug("Total directories added to directories Queue : "+count);
	}
	
	/**
	 * Tries the path as given, then with its trailing separator removed or added, and returns the
	 * stored key. For example, with "/u01/log" stored, "/u01/log/" returns "/u01/log". A lookup
	 * exception also returns null, so it looks the same as not found.
	 */
	public static String getTFADirectory(String dirPath, PrimaryIndex<String, TFADirectory> pIdx)
	{
		try
		{
			TFADirectory dir = pIdx.get(dirPath);
			
			if(dir == null)
			{
				if(dirPath.endsWith(File.separator))
				{
					dir = (TFADirectory) pIdx.get(dirPath.substring(0,dirPath.length()-1));
				}
				else
				{
					dir = (TFADirectory) pIdx.get(dirPath+File.separator);
				}
			}
			
			if (dir == null)
			{
				return null;
			}
			else
			{
				return dir.getDirectoryPath();
			}
		}
		catch(Exception e)
		{
			TFACLogger.inventorylogger.info("Exception in getTFADirectory for dirPath : "+dirPath);
			return null;
		}
	}
	
	/**
	 * Same two-form lookup as getTFADirectory, but returns the entity itself so callers can change
	 * and store it.
	 */
	private static TFADirectory getTFADirectoryEntity(String dirPath, 
			PrimaryIndex<String,TFADirectory> pIdx)
	{
		try
		{
			TFADirectory dir = pIdx.get(dirPath);
			
			if(dir == null)
			{
				if(dirPath.endsWith(File.separator))
				{
					dir = (TFADirectory) pIdx.get(dirPath.substring(0,dirPath.length()-1));
				}
				else
				{
					dir = (TFADirectory) pIdx.get(dirPath+File.separator);
				}
			}
			
			if (dir == null)
			{
				return null;
			}
			else
			{
				return dir;
			}
		}
		catch(Exception e)
		{
			TFACLogger.inventorylogger.info("Exception in getTFADirectoryEntity for dirPath: "
					+ dirPath);
			return null;
		}
	}
	
	/**
	 * Overwrites the file at Properties.directoriesWithNoMappings with an XML list of every path
	 * in Global.directoriesWithNoMappings, one directory element each; the global list is not
	 * cleared. Errors are printed and the writers are closed in finally.
	 */
	public static void dumpDirectoriesWithNoMappings()
	{
		FileWriter fstream = null;
	    BufferedWriter out = null;
		try 
		{
			fstream = new FileWriter(Properties.directoriesWithNoMappings);
			out = new BufferedWriter(fstream);
			out.write("<?xml version=\"1.0\" ?>\n");
			out.write("<directories>\n");

	        for(String dir : Global.directoriesWithNoMappings)
	        {
	        	TFACLogger.inventorylogger.debug("Writing directory "+dir+" to directoriesWithNoMappings.xml");
				out.write("<directory>\n");
				out.write("<dirPath>"+dir+"</dirPath>\n");
				out.write("</directory>\n");
	        }
	        out.write("</directories>\n");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(null!= out)
					out.close();
				if(null!= fstream)
					fstream.close();
			}
			catch(IOException e)
			{
				TFACLogger.inventorylogger.error("TFADirectoryManager : " + 
						"Exception in dumpDirectoriesWithNoMappings while closing resources: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Returns false when any already-kept directory is an ancestor of childDirPath and its "comps"
	 * string contains one of the child's components. The test is a substring one: an ancestor with
	 * comps "ab:cd" suppresses a child with component "a". Directories that are not ancestors are
	 * ignored. componentStr is split on Properties.TFAARGSEP and must be non-null whenever an
	 * ancestor is found.
	 */
	private static boolean childDirComponent(String childDirPath,String componentStr, List<Map<String, String>> parentDirs)
	{
		boolean isChildCompDiff = true;
		for (Map<String, String> parDir : parentDirs)
		{
			if(isChild(new File(parDir.get("directory").trim()), new File(childDirPath)))
			{
				List<String> compList = Arrays.asList(componentStr.split(Properties.TFAARGSEP));
				for(String childComp : compList)
				{
					if(parDir.get("comps").contains(childComp))
					{
						isChildCompDiff = false;
					}
				}
			}
		}
		
		if(isChildCompDiff)
			TFACLogger.inventorylogger.debug("isChildCompDiff :" + childDirPath);
		return isChildCompDiff;
	}
	
	/**
	 * Repairs a stored entry in three steps. A single component string containing ':' is split
	 * into a list. An entry without components gets them from getDirectoryMapping, along with
	 * subcomponents and collectall. A null policy is set to trcolPolicy. The entry is then stored
	 * and the mappings reset, even when nothing changed; errors are logged and printed.
	 */
	private static void updateOnPatch(TFADirectory d, List<String> component, String trcolPolicy)
	{	
		try
		{
			TFACLogger.inventorylogger.debug("In updateOnPatch Directory : " + d.getDirectoryPath() + ", Components : " + d.getComponents());
			if(d.getComponents()!=null)
				TFACLogger.inventorylogger.debug("Components Size : " + d.getComponents().size() );
			// Only an entry holding exactly one component string with ':' in it is split; the
			// parts are split on Properties.TFAARGSEP and trimmed.
			if ((d.getComponents() != null && d.getComponents().size() == 1) 
				&& (d.getComponents().get(0).contains(":")))
			{
				TFACLogger.inventorylogger.debug("Component String at Index 0 : " + d.getComponents().get(0));
				List<String> comps = new ArrayList<String>();
				String[] eachComps = d.getComponents().get(0).split(Properties.TFAARGSEP);
				for (String eComp:eachComps)
					comps.add(eComp.trim());
				if(comps.size() > 0)
				{
					d.setComponents(comps);
					TFACLogger.inventorylogger.debug("Successfully updated directory : " + d.getDirectoryPath() + " with Component List " + comps + ", and Size " + comps.size());
				}
			}
			
			// When the mapping has no "comps" key, the caller's component list, which may be null,
			// is stored as it is.
			if(d.getComponents() == null || d.getComponents().size() == 0)
			{
				
				Map<String,String> dirMapping = getDirectoryMapping(d.getDirectoryPath());
				Map<String,String> subCompMapping = new HashMap<String, String>();
				for ( String dirType : dirMapping.keySet())
				{
					if(dirType.startsWith("comps"))
					{
						component = new ArrayList<String>();

						// Updated to take multiple Components for a directory
						if( dirMapping.get(dirType).contains(":"))
						{
							String[] compArr = dirMapping.get(dirType).split(Properties.TFAARGSEP);
							for(String elem : compArr)
							{
								component.add(elem.trim());
							}
						}
						else 
						{
							component.add(dirMapping.get(dirType).trim());
						}
					}
					
					if(dirType.startsWith("component") && dirMapping.get(dirType).contains("%"))
					{
						String[] subinfo = dirMapping.get(dirType).split("%");
						String compName = subinfo[0].trim();
						if(subinfo.length>1)
						{
							for(int i=1;i<subinfo.length;i++)
							{
								String[] subInfoArr = subinfo[i].trim().split("\\|");
								if(subInfoArr != null && subInfoArr.length == 2)
									subCompMapping.put(compName+"|"+subInfoArr[0], subInfoArr[1]);
							}
						}
					}
					
					// Switching trcolPolicy to "collectall" here keeps the null-policy step below
					// consistent with the collectall mode just set.
					if(dirType.startsWith("collectall"))
					{
						d.setCollectAll(true);
						d.setCollectionPolicy("collectall");
						trcolPolicy = "collectall";
					}
				}
	
				d.setComponents(component);
				if(subCompMapping.size()>0)
				{
					// Subcomponents are replaced only when the mapping produced at least one pair,
					// so existing ones are kept otherwise.
					d.setSubcomponents(subCompMapping);
				}
				
				TFACLogger.inventorylogger.debug("Successfully updated directory : " + d.getDirectoryPath() 
						+ "|" + component + "|" +subCompMapping+ "|" + d.getDatabase() + "|" + d.getInstance());
			}
			if(d.getCollectionPolicy() == null)
			{
				TFACLogger.inventorylogger.info("Setting collectionPolicy of " + d.getDirectoryPath() + " to : " + trcolPolicy );
				d.setCollectionPolicy(trcolPolicy);
			}
			
			// Stored on every call, so it is also what saves the repairs for the callers in
			// addDirectory.
			d.store();
			
			// reset inventoryMappings as the directory has been updated
			DirectoryMappings.getInstance().resetMappings();
		}
		catch(Exception e)
		{
			TFACLogger.inventorylogger.info("Exception in updateOnPatch : " + e.getMessage());
			e.printStackTrace();
		}
	}
}
