package oracle.rat.tfa.util;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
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
import java.util.zip.GZIPInputStream;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ComponentFilePatternDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.ComponentFilePattern;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.entitykey.ComponentFilePatternKey;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.IgnoreExtensions;
import oracle.rat.tfa.singletons.IgnoreFilesList;
import oracle.tfa.common.HsJvmHeapDumper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileList {

    public static long fileCount = 0;
    public static long totalFileSize = 0;
    /**
     * Running total in bytes of core files accepted under the size limits. getFilesForDates resets
     * it to zero at its start, and collectCoreFile adds to it.
     */
    public static long coreCollectionSize = 0;

    /**
     * Returns exactly the entries listFiles returns, so the ignore list, the database lookup and
     * the keep rules all apply. The array is sized to the collection before toArray fills it.
     */
    public static File[] listFilesAsArray(
            File directory,
            FilenameFilter filter,
            boolean recurse, boolean sub) {
        Collection<File> files = listFiles(directory, filter, recurse);

        File[] arr = new File[files.size()];
        return files.toArray(arr);
    }

    /**
     * Decides whether a file with no database record should be kept when sampling is on. The tests
     * run in a fixed order and the first one that applies wins. Because the .trc/.log test comes
     * before the directory test, a directory whose name ends in .log passes. Entries ending in
     * .trm or .trw skip the content check. Every other entry must pass FileHelper.isAsciiText.
     */
    private static boolean isFileWorthKeeping(File dirEntry, IgnoreExtensions ignoreExtensions) {

        try {
            // When darwinFile is set, every entry is kept ahead of all other checks, including
            // directories and unreadable files.
            if (Properties.darwinFile) {
                TFACLogger.logger.debug("Will process - Raccheck file - " + dirEntry.getAbsolutePath());
                return true;
            } else if (dirEntry.getName().endsWith(".trc") || dirEntry.getName().endsWith(".log")) {
                TFACLogger.logger.debug("Will process - trc or logfile - " + dirEntry.getAbsolutePath());
                return true;
            } else if (dirEntry.isDirectory()) {
                TFACLogger.logger.debug("Skipped - Directory - " + dirEntry.getAbsolutePath());
                return false;
            } else if (ignoreExtensions.ignoreThisFile(dirEntry.getName())) {
                TFACLogger.logger.debug("Skipped - Ignore List - " + dirEntry.getAbsolutePath());
                return false;
            } else if (!dirEntry.canRead()) {
                TFACLogger.logger.debug("Skipped - Not readable - " + dirEntry.getAbsolutePath());
                return false;
            } else if (dirEntry.getName().endsWith("filelist")) {
                TFACLogger.logger.debug("Skipped - filelist - " + dirEntry.getAbsolutePath());
                return false;
            } else if (dirEntry.getName().contains("rat_timings")) {
                TFACLogger.logger.debug("Skipped - rat_timings file - " + dirEntry.getAbsolutePath());
                return false;
            } else if (dirEntry.getName().endsWith(".trm") || dirEntry.getName().endsWith(".trw")) {
                return true;
            } else if (FileHelper.isAsciiText(dirEntry.getAbsolutePath())) {
                return true;
            } else {
                TFACLogger.logger.debug("Skipped - NOT ASCII - " + dirEntry.getAbsolutePath());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Asks the system file command which executable produced a core dump and returns that path, or
     * null. It returns null when the core file or /usr/bin/file does not exist, or when the
     * command prints nothing.
     */
    private static String getCoreBinary(String coreFileName) {
        String coreBinary = null;
        if (!new File(coreFileName).exists()) {
            return coreBinary;
        }
        String cmd = File.separator + "usr" + File.separator + "bin" + File.separator + "file";
        File fileCmd = new File(cmd);
        if (!fileCmd.exists()) {
            return coreBinary;
        }
        String coreInfo = null;
        BufferedReader inp = null;
        Process proc = null;
        TFACLogger.collectionlogger.debug("getCoreBinary Command : " + cmd + " -b " + coreFileName);
        try {
            // The -b flag makes file omit the leading file-name prefix, so each output line starts
            // with the description itself.
            proc = ExecUtil.execute(cmd, new String[] {"-b", coreFileName});
            inp = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = null;
            // Only the last line of output is kept for parsing; earlier lines are only logged.
            while ((line = inp.readLine()) != null) {
                coreInfo = line;
                TFACLogger.collectionlogger.debug("getCoreBinary Line : " + coreInfo);
            }
        } catch (Exception e) {
            // On failure the method still goes on to parse whatever last line was read before the
            // exception.
            TFACLogger.collectionlogger.error("Exception in getCoreBinary for Core [" + coreFileName + "] :" + e.getMessage(), e);
            e.printStackTrace();
        }

        if (coreInfo != null) {
            String fName = null;
            // The execfn field is preferred over the from field. Because the test is indexOf > 0,
            // a match at position 0 takes the from branch. Example: "... from 'myprog', execfn:
            // '/opt/app/bin/myprog', platform: 'x86_64'" splits after "execfn: '" and yields
            // /opt/app/bin/myprog.
            if (coreInfo.indexOf("execfn") > 0) {
                fName = coreInfo.split("execfn: '")[1];
            } else {
                fName = coreInfo.split("from '")[1];
            }
            // Everything up to the next single quote is the path; trim removes surrounding blanks.
            coreBinary = fName.split("'")[0].trim();
        }
        TFACLogger.collectionlogger.debug("getCoreBinary coreBinary : " + coreBinary);
        return coreBinary;
    }

    /**
     * Writes a gdb stack trace of a core file into the collection, under an "others" subtree that
     * mirrors the core's directory. It returns early if /usr/bin/gdb is missing or the stack file
     * already exists, so gdb runs at most once per core and collection directory. The stack file
     * is written here but not queued by this method.
     */
    private static void collectCoreStack(FileEntity fileToCollect, File collectionDir) {

        File gdbExectuable = new File(File.separator + "usr" + File.separator + "bin" + File.separator + "gdb");
        if (!gdbExectuable.exists()) {
            TFACLogger.collectionlogger.debug("Not generating core stack as gdb does not exists");
            return;
        }

        String coreBinary = getCoreBinary(fileToCollect.getFileName());
        // getCRSHome is called before Properties.crsHome is read on the next line; its return
        // value is ignored.
        Properties.getCRSHome();
        String crsHome = Properties.crsHome;
        // If file cannot name an existing binary, a fallback is derived from the short name.
        // Example: short name core-myprog-1234 splits on "-" into core, myprog, 1234. If
        // crsHome/bin/myprog exists it is used; otherwise the fixed fallback name under
        // crsHome/bin is used. A short name without "-" always gets that fixed fallback.
        if (coreBinary == null || !(new File(coreBinary).exists())) {
            if (fileToCollect.getShortName().indexOf("-") != -1) {
                if (fileToCollect.getShortName().split("-")[1] != null) {
                    if (new File(crsHome + File.separator + "bin" + File.separator + fileToCollect.getShortName().split("-")[1].trim()).exists()) {
                        coreBinary = crsHome + File.separator + "bin" + File.separator + fileToCollect.getShortName().split("-")[1].trim();
                    } else {
                        coreBinary = crsHome + File.separator + "bin" + File.separator + "oracle";
                    }
                }
            } else {
                coreBinary = crsHome + File.separator + "bin" + File.separator + "oracle";
            }
        }
        String resourcesDir = Properties.resourcesDir;
        String gdbFileName = resourcesDir + File.separator + "gdb_commands";

        String coreStackDir = collectionDir.getAbsolutePath() + File.separator + "others";
        // The subdirectory is the core's full directory appended to collectionDir/others, so cores
        // from different directories never share a stack file.
        String coreStackSubDir = coreStackDir + File.separator + fileToCollect.getFileName().substring(0, fileToCollect.getFileName().lastIndexOf(File.separator));
        File coreDir = new File(coreStackSubDir);
        if (!coreDir.exists()) {
            coreDir.mkdirs();
        }
        String coreFileName = fileToCollect.getFileName().substring(fileToCollect.getFileName().lastIndexOf(File.separator) + 1);
        // Dots become underscores and _stack is appended. Example: core.1234 becomes
        // core_1234_stack.
        String coreStackFile = coreFileName.replace(".", "_") + "_stack";
        String coreStackFullPathFileName = coreStackSubDir + File.separator + coreStackFile;
        File stackFile = new File(coreStackFullPathFileName);
        TFACLogger.collectionlogger.debug("CollectCoreStack Core File : " + fileToCollect.getFileName());
        TFACLogger.collectionlogger.debug("CollectCoreStack Stack File : " + coreStackFullPathFileName);
        // An existing stack file means gdb already ran for this core in this collection, so the
        // method stops here.
        if (stackFile.exists()) {
            TFACLogger.collectionlogger.debug("CollectCoreStack Core File " + coreStackFullPathFileName + " already exists");
            return;
        }
        // gdb arguments in order: -se takes the executable for symbols and code, -c the core file,
        // -batch exits after the commands, and -x reads the commands from gdb_commands in the
        // resources directory.
        List<String> cmd = new ArrayList<String>();
        cmd.add("-se");
        cmd.add(coreBinary);
        cmd.add("-c");
        cmd.add(fileToCollect.getFileName());
        cmd.add("-batch");
        cmd.add("-x");
        cmd.add(gdbFileName);

        String[] cmdList = new String[cmd.size()];
        cmdList = cmd.toArray(cmdList);

        BufferedReader in = null;
        TFACLogger.collectionlogger.debug("CollectCoreStack Extracting Stack from Core File");
        TFACLogger.collectionlogger.debug("CollectCoreStack Command to execute : " + gdbExectuable.toString() + " " + Arrays.toString(cmdList));
        Process proc = null;
        try {
            proc = ExecUtil.execute(gdbExectuable.toString(), cmdList);
            in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            // gdb's standard output is copied line by line into the stack file. The writer is
            // closed by try-with-resources, and the reader is closed in the finally block.
            try (
                    BufferedWriter out = new BufferedWriter(new FileWriter(coreStackFullPathFileName))
                ) {
                String line = null;
                while ((line = in.readLine()) != null) {
                    out.write(line + "\n");
                }
                // waitFor is called only after stdout has been read to its end, so the child
                // cannot stall on a full output pipe. Exit codes 0 and 1 are not reported, while
                // codes above 1 are logged as failures.
                int exitCode = proc.waitFor();
                TFACLogger.collectionlogger.debug("CollectCoreStack Command Exit Value : " + exitCode);
                if (exitCode > 1) {
                    TFACLogger.collectionlogger.error("CollectCoreStack Command : " + cmd + " FAILED with Exit Code : " + exitCode);
                }

                if (stackFile.exists()) {
                    TFACLogger.collectionlogger.debug("CollectCoreStack Collecting Stack File : " + stackFile.getName());
                }
                
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException | InterruptedException | TFAValidationException e) {
            TFACLogger.collectionlogger.error("TFAValidationException in executing CollectCoreStack : " + e.getMessage(),e);
        }
    }

    /**
     * Queues a core file and dumps its stack when the size rules allow it. The core limits are
     * byte values, already converted by getFilesForDates. All exceptions, including an interrupted
     * put, are logged and swallowed here, so callers never see them.
     */
    private static void collectCoreFile(FileEntity fileToCollect,
			boolean skipCores,
			long maxCoreFileSize,
			long maxCoreCollectionSize,
			LinkedBlockingQueue<FileEntity> filesToCollect,
			File collectionDir,
			boolean alwaysCollectCores) {
        try {
            // alwaysCollectCores ignores both limits, and these cores are not added to
            // coreCollectionSize, so they do not use up the budget for the other cores.
            if (!skipCores && alwaysCollectCores) {
                    // Collect this core even though it exceeds the max core file limit
                TFACLogger.collectionlogger.debug("Adding Core File irrespective of its size: " + fileToCollect.getShortName());
                    filesToCollect.put(fileToCollect);
                    collectCoreStack(fileToCollect, collectionDir);
            } else if (!skipCores
                        && fileToCollect.getFileSize() <= maxCoreFileSize
                        && (fileToCollect.getFileSize() + coreCollectionSize) <= maxCoreCollectionSize) {
                TFACLogger.collectionlogger.debug("Adding Core File: " + fileToCollect.getShortName());
                // The total is raised before the put, so a core counts against the budget even if
                // the put is interrupted.
                coreCollectionSize += fileToCollect.getFileSize();
                filesToCollect.put(fileToCollect);
                collectCoreStack(fileToCollect, collectionDir);
            } else {
                TFACLogger.collectionlogger.debug("Ignoring Core File : " + fileToCollect.getShortName());
                TFACLogger.collectionlogger.debug("Core File Size : " + fileToCollect.getFileSize());
                TFACLogger.collectionlogger.debug("Max Core File Size : " + maxCoreFileSize);
                TFACLogger.collectionlogger.debug("Core Collection Size : " + coreCollectionSize);
                TFACLogger.collectionlogger.debug("Max Core Collection Size : " + maxCoreCollectionSize);
            }
        } catch (Exception e) {
        	TFACLogger.collectionlogger.error("Exception in collectCoreFiles: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * A file counts as changed only when the disk modification time is strictly later than the
     * stored one. Equal times, and a disk time older than the record, both count as unchanged.
     */
    private static boolean isFileChanged(File dirEntry, FileEntity fileFromBerkleyDB) {

        Date lastModifiedOnDisk = new Date(dirEntry.lastModified());
        int checkDateOrder;
        boolean answer = false;

        checkDateOrder = lastModifiedOnDisk.compareTo(fileFromBerkleyDB.getLastModified());
        if ((checkDateOrder > 0)) {
            TFACLogger.logger.debug("CHANGED FILE -- " + dirEntry.getAbsolutePath());
            answer = true;
        } else {
            TFACLogger.logger.debug("UNCHANGED FILE -- " + dirEntry.getAbsolutePath());
            answer = false;
        }

        return answer;

    }

	/**
	 * For a file with a database record, the answer is whether it changed on disk. For a file
	 * without a record, darwinFile or offline mode keeps it. Otherwise it is kept only when it was
	 * modified within the last 30 days.
	 */
	public static boolean isFileWorthProcessing(File dirEntry, FileEntity fileFromBerkleyDB) {

		boolean answer = false;
        boolean fileChanged = false;
        boolean worthKeeping = false;
        boolean outCome = false;

        TFACLogger.logger.debug("EVALUATING ENTRY: " + dirEntry.getAbsolutePath());

        if (fileFromBerkleyDB != null) {
            fileChanged = isFileChanged(dirEntry, fileFromBerkleyDB);
            if (fileChanged) {
                outCome = true;
            }
        } else {

            if (Properties.darwinFile) {
                TFACLogger.logger.debug("Keeping Raccheck file -- " + dirEntry.getAbsolutePath());
                worthKeeping = true;
            } else if (Global.offlineMode) {
                worthKeeping = true;
            } else {
                // The cutoff is now minus 30 calendar days, and a file modified exactly at the
                // cutoff still counts. Example: a file last modified 31 days ago is not added,
                // while one modified 29 days ago is added.
                Calendar cal = Calendar.getInstance();
                int DAY_SAMPLE_SIZE=30;
                cal.add(Calendar.DAY_OF_YEAR, DAY_SAMPLE_SIZE*-1);
                long date = cal.getTime().getTime();
                long fileTime = dirEntry.lastModified();
                if(fileTime >= date)
                    worthKeeping=true;
            }
            if (worthKeeping) {
                outCome = true;
            }
        }

        if (outCome) {
            answer = true;
            TFACLogger.logger.debug("NEW FILE Added -- " + dirEntry.getAbsolutePath());
        } else {
            TFACLogger.logger.debug("FILE NOT Added -- " + dirEntry.getAbsolutePath());
        }
        TFACLogger.logger.debug("fileChanged: " + fileChanged + " worthKeeping: " + worthKeeping + " finalAnswer: " + outCome);

        return answer;

    }

	/**
	 * Lists every entry, files and directories alike, but only when darwinFile or samplingEnabled
	 * is set. Otherwise nothing is added, although directories are still walked. No ignore list,
	 * database lookup or filter is applied here.
	 */
	public static Collection<File> listFilesInDirectory(
            File directory,
            FilenameFilter filter,
            boolean recurse) {
        // List of files / directories
        Vector<File> files = new Vector<File>();

        // Get files / directories in the directory
        File[] entries = directory.listFiles();

        // Go over entries
        int fileCount = 0;
        int dirCount = 0;
        if (entries != null) {
            for (File entry : entries) {

                boolean outCome = false;
                boolean worthKeeping = false;

                if (Properties.darwinFile) {
                    TFACLogger.logger.debug("Keeping Raccheck file -- " + entry.getAbsolutePath());
                    worthKeeping = true;
                } else if (Properties.samplingEnabled) {
                    worthKeeping = true;
                }

                if (worthKeeping) {
                    outCome = true;
                }

                if (outCome) {
                    files.add(entry);
                    TFACLogger.logger.debug("NEW FILE Added -- " + entry.getAbsolutePath());
                } else {
                    TFACLogger.logger.debug("FILE NOT Added -- " + entry.getAbsolutePath());
                }

                // Recursion into a directory happens whether or not the directory itself was
                // added, so subtrees are always walked when recurse is true.
                if (recurse && entry.isDirectory()) {
                    files.addAll(listFilesInDirectory(entry, filter, recurse));
                }
            }
        }

        return files;
    }

	/**
	 * Inventory scan of a directory. Hidden and empty entries are skipped. Entries on the
	 * ignore-files list are written to Properties.filesIgnoredDuringInventory. For the rest, a
	 * file with a database record is kept only if it changed on disk, and a file without one is
	 * kept under darwinFile, or under sampling when isFileWorthKeeping accepts it.
	 */
	public static Collection<File> listFiles(File directory,
			FilenameFilter filter, boolean recurse) {
		// List of files / directories
		Vector<File> files = new Vector<File>();

		// Get files / directories in the directory
		File[] entries = directory.listFiles();
		IgnoreExtensions ie = IgnoreExtensions.getInstance();
		IgnoreFilesList ifl = IgnoreFilesList.getInstance();
		DbGet dbget = new DbGet();
		boolean fileChanged = false;
		boolean worthKeeping = false;
		boolean inBDB = false;
		boolean outCome = false;
		BufferedWriter output = null;

		try {
			// Go over entries
			output = new BufferedWriter(new FileWriter(Properties.filesIgnoredDuringInventory, true));
			if (entries != null) {
				for (File entry : entries) {
					// Zero-length entries are skipped before any other check, so they are never
					// logged as ignored and never recursed into.
					if (entry.isHidden() || entry.length() == 0) {
						continue;
					}
					fileChanged = false;
					worthKeeping = false;
					inBDB = false;
					outCome = false;

					TFACLogger.logger.debug("EVALUATING ENTRY: " + entry.getAbsolutePath());

					// An ignored entry is recorded and skipped at once, so an ignored directory is
					// not walked.
					if (ifl.ignoreThisFile(entry.getAbsolutePath())) {
						if (output != null) {
							output.write(entry.getAbsolutePath() + "\n");
						}
						continue;
					} else {
						// One DbGet instance is used for the records at this level; the lookup key
						// is the absolute path.
						FileEntity fileFromBerkleyDB = dbget.lookupFile(entry.getAbsolutePath());
						if (fileFromBerkleyDB != null) {
							inBDB = true;
						}
						if (inBDB) {
							fileChanged = isFileChanged(entry,
									fileFromBerkleyDB);
							if (fileChanged) {
								outCome = true;
							}
						} else {

							// For a file with no record, when neither darwinFile nor
							// samplingEnabled is set, worthKeeping stays false and the file is not
							// added.
							if (Properties.darwinFile) {
								TFACLogger.logger.debug("Keeping Raccheck file -- " + entry.getAbsolutePath());
								worthKeeping = true;
							} else if (Properties.samplingEnabled) {
								worthKeeping = isFileWorthKeeping(entry, ie);
							} 
							if (worthKeeping) {
								outCome = true;
							}
						}

						if (outCome) {
							files.add(entry);
							TFACLogger.logger.debug("NEW FILE Added -- " + entry.getAbsolutePath());
						} else {
							TFACLogger.logger.debug("FILE NOT Added -- " + entry.getAbsolutePath());
						}

						TFACLogger.logger.debug("fileChanged: " + fileChanged + " worthKeeping: " + worthKeeping + " finalAnswer: " + outCome);

						// Subdirectories are walked whether or not the directory entry itself was
						// added.
						if (recurse && entry.isDirectory()) {
							files.addAll(listFiles(entry, filter, recurse));
						}
					}
				}
			}
		} catch (IOException e) {
			TFACLogger.logger.error("FileList : IOException in listFiles: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {

				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error("FileList : Exception in listFiles while closing resources: " + e.getMessage());
			}
		}

		return files;
	}

	/**
	 * Whole days from d1 to d2, truncated toward zero. Example: 36 hours apart gives 1. It is
	 * negative when d2 is before d1.
	 */
	public static int daysBetween(Date d1, Date d2) {
		return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
	}

	/**
	 * Days from d1 up to the current time, using the same truncation as daysBetween.
	 */
	public static int getDaysSinceDate(Date d1) {
		return daysBetween(d1, Calendar.getInstance().getTime());
	}

	/**
	 * Finds database trace files that contain any of the given patterns by running the
	 * searchFiles.pl script over the trace directory. It returns the matching existing paths, or
	 * null when the trace directory cannot be found or execSearchFiles gives null. dbTracePatterns
	 * must hold at least one element, because the last pattern is read outside the loop.
	 */
	public static List<String> getDbTracePatternFiles(NodeList dbTracePatterns, NodeList filePatterns, String sid, String instance,
			Date collectionEndDate, String searchDays) {

		TFACLogger.collectionlogger.debug("About to search matching database trace files");
		List<String> patternFilePaths = null;

		// Get database trace directory
		String cmd = null;
		String[] arg;
		// Lines of the directories file that match the sid/instance expression are fetched. Only
		// the first match is used.
		String[] lines = Grepper.fileGrep("(i?).*" + sid + ".*RDBMS\\|" + instance + ".*trace.*",
				Properties.tfaDirectoriesFile);
		String traceDir = null;

		if (lines != null) {
			// The trace directory is the text after the first "=" on that line, trimmed.
			traceDir = lines[0].split("=")[1].trim();
			TFACLogger.collectionlogger.debug("Database trace dir : " + traceDir);

			// Get trace file patterns to be searched
			String searchPatterns = "";
			Element patternEle = null;
			String delim = ",";

			int i;
			// The patterns are joined with commas, and the last one is appended without a trailing
			// comma. Example: a, b, c gives "a,b,c".
			for (i = 0; i < dbTracePatterns.getLength() - 1; ++i) {
				patternEle = (Element) dbTracePatterns.item(i);
				searchPatterns = searchPatterns + patternEle.getTextContent() + delim;

			}
			patternEle = (Element) dbTracePatterns.item(i);
			searchPatterns = searchPatterns + patternEle.getTextContent();

			TFACLogger.collectionlogger.debug("Pattern to search in db trace dir : " + searchPatterns);

			// Default number of search days
			if ("".equals(searchDays))
				searchDays = "7";

			// File patterns are optional. When none are given, filesToSearch stays empty and the
			// -file_patterns option is left out.
			String filesToSearch = "";
			if (filePatterns != null && filePatterns.getLength() > 0) {

				for (i = 0; i < filePatterns.getLength() - 1; ++i) {
					patternEle = (Element) filePatterns.item(i);
					filesToSearch = filesToSearch + patternEle.getTextContent() + delim;

				}
				patternEle = (Element) filePatterns.item(i);
				filesToSearch = filesToSearch + patternEle.getTextContent();
			}

			TFACLogger.collectionlogger.info("File patterns to search in db trace fir : " + filesToSearch);

			cmd = Properties.getTFAHome() + File.separator + "bin" + File.separator + "searchFiles.pl";

            // The search window is counted in days back from now. Example: the collection ended 2
            // days ago and searchDays is 7, so the script gets -from 9 -to 2. An empty searchDays
            // defaults to 7 just above, and a non-numeric value makes parseInt throw.
            int intSearchDays = FileList.getDaysSinceDate(collectionEndDate);
			int endDaySinceCollection = Integer.parseInt(searchDays) + intSearchDays;

        		// The timeout is passed to the script as the string 10.
        		String timeout = "10";
        		if (filesToSearch.equals(""))
        			arg = new String[] {cmd, "-search", "-dir", traceDir, "-pattern", searchPatterns, 
        					"-from", String.valueOf(endDaySinceCollection), "-to", String.valueOf(intSearchDays), "-timeout", timeout};
        		else
        			arg = new String[] {cmd, "-search", "-dir", traceDir, "-pattern", searchPatterns, 
								"-from", String.valueOf(endDaySinceCollection), "-to", String.valueOf(intSearchDays), "-timeout", timeout, "-file_patterns", filesToSearch};
			patternFilePaths = execSearchFiles(arg);
		} else {
			TFACLogger.collectionlogger.info("Could not determine db trace dir for collecting matching files");
		}

		return patternFilePaths;

	}

	/**
	 * Runs a Perl script, whose path is arg[0], and collects its output lines that name existing
	 * files. It returns null when the script exits non-zero or nothing matched. If an exception
	 * escapes, the list gathered so far is returned, and that list may be empty rather than null.
	 */
	public static List<String> execSearchFiles(String[] arg) {

		List<String> searchFiles = new ArrayList<String>();
		// Execute script
		try {
			TFACLogger.collectionlogger.debug("Command to execute : " + Arrays.toString(arg));
			Process process;
			long startTime;
			long endTime;
			long totalTime;

			startTime = System.currentTimeMillis();
			process = ExecUtil.execute(Properties.getPerlPath(), arg);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String traceFilePath;
				while ((traceFilePath = reader.readLine()) != null) {
					// Output lines that do not name an existing path are dropped without comment.
					if (Files.exists(Paths.get(traceFilePath))) {
						TFACLogger.collectionlogger.debug("Matching DB Trace File : " + traceFilePath);
						searchFiles.add(traceFilePath);
					}

				}

				// The exit value is read only after stdout is drained and waitFor returns.
				process.waitFor();
				endTime = System.currentTimeMillis();

				if (process.exitValue() != 0) {
					TFACLogger.collectionlogger.error("Script for db trace dir search failed");
					searchFiles = null;
				} else {
					totalTime = endTime - startTime;
					String timeFormat = "milliseconds";
					// Timings under a second are logged in milliseconds. Longer ones are logged in
					// whole seconds, truncated. Example: 2500 ms is logged as 2 seconds.
					if (totalTime < 1000) {
						timeFormat = "milliseconds";
					} else {
						timeFormat = "seconds";
						totalTime = totalTime / 1000;
					}
					TFACLogger.collectionlogger.info("Time taken searching for patterns in " + timeFormat + " : " + totalTime);
					// An empty result is turned into null, so callers see the same value for a
					// search that found nothing and for a failed script.
					if (searchFiles.isEmpty()) {
						searchFiles = null;
					}
				}

			}
		} catch (Exception e) {
			TFACLogger.collectionlogger.debug("Exception caught while getting matching files in trace dir: " + e.getMessage(), e);
		}


		return searchFiles;
	}

	/**
	 * Applies the filter document to one file. With no document every file passes. Otherwise a
	 * matching filter_file_type accepts the file first, then any filter_file_exclude_pattern found
	 * in the name rejects it, and then any filter_file_pattern found in the name accepts it. A
	 * document that has none of these tags rejects every file.
	 */
	public static boolean checkInDocumentFilter(Document doc, FileEntity file) {

		// When no filter document return files anyways
		if (doc == null) {
			return true;
		}

		doc.getDocumentElement().normalize();

		// A matching file type accepts the file outright
		TFACLogger.collectionlogger.debug("Checking file_types  : ");

		// Type matching is case-insensitive, and it runs before the exclusions, so a file of a
		// listed type is accepted even if an exclude pattern would match its name.
		NodeList fileTypeNodeList = doc.getElementsByTagName("filter_file_type");
		for (int i = 0; i < fileTypeNodeList.getLength(); ++i) {
			Element fileTypeEle = (Element) fileTypeNodeList.item(i);

			TFACLogger.collectionlogger.debug("Checking file_type  : " + file.getType() + " == " + fileTypeEle.getTextContent());
			if (file.getType() != null && file.getType().equalsIgnoreCase(fileTypeEle.getTextContent()))
				return true;
		}

		NodeList excludePatternNodeList = doc.getElementsByTagName("filter_file_exclude_pattern");
		for (int i = 0; i < excludePatternNodeList.getLength(); ++i) {

			Element excludePata = (Element) excludePatternNodeList.item(i);
			TFACLogger.collectionlogger.debug("Checking exclude pattern  : " + excludePata.getTextContent() + " == " + file.getFileName());

			// Each pattern is compiled on every call and matched with find, so it may match
			// anywhere in the full path, ignoring case.
			Pattern excludePattern = Pattern.compile(excludePata.getTextContent(), Pattern.CASE_INSENSITIVE);
			Matcher m = excludePattern.matcher(file.getFileName());

			if (m.find())
				return false;
		}

		NodeList filePatternNodeList = doc.getElementsByTagName("filter_file_pattern");
		for (int i = 0; i < filePatternNodeList.getLength(); ++i) {

			Element filePata = (Element) filePatternNodeList.item(i);
			TFACLogger.collectionlogger.debug("Checking pattern  : " + filePata.getTextContent() + " == " + file.getFileName());

			Pattern fileNamePattern = Pattern.compile(filePata.getTextContent(), Pattern.CASE_INSENSITIVE);
			Matcher m = fileNamePattern.matcher(file.getFileName());

			if (m.find())
				return true;
		}
		// When no include pattern matched, the file is rejected, even if it matched no exclude
		// pattern.
		return false;
	}

	/**
	 * Selects the files to collect for the date range and puts them on filesToCollect, or hands
	 * them to a CheckAccess thread for a non-root requestUser. The first pass walks the files of
	 * each requested component. The second pass walks files stored with component NULL, and a last
	 * step adds any database trace matches not yet seen. All reads share one transaction, which is
	 * committed on success and aborted in the finally block. For a non-root user, the method
	 * returns only after the CheckAccess thread ends.
	 */
	public static void getFilesForDates(LinkedBlockingQueue<FileEntity> filesToCollect, Date fromDate, Date toDate,
						Map<String, List<String>> toCollect, boolean diskSpaceExceed, String requestUser,
						boolean skippedFilesExist,
						File collectionDir, boolean skipCores, List<ComponentEntity> components, Document doc, boolean alwaysCollectCores,
						String db) {
		Transaction tx = null;

		Calendar start = Calendar.getInstance();

		// Base path for the access-check lists. The millisecond suffix keeps separate runs apart,
		// and CheckAccess adds .lst and .out to it.
		String checkFileListAccess = collectionDir.getAbsolutePath() + File.separator + "checkFileListAccess" + start.getTimeInMillis();

		LinkedBlockingQueue<String> checkAccessFiles = null;
		Thread checkAccessThread = null;

		FileEntity fileEntity;

		// The core budget is a static field, so it must be reset here before any core is counted
		// for this collection.
		coreCollectionSize = 0;
		// The configured limits are treated as megabytes and converted to bytes. Example: 200
		// becomes 200*1024*1024 = 209715200.
		long maxCoreFileSize = Global.getMaxCoreFileSize()*1024*1024;
		long maxCoreCollectionSize = Global.getMaxCoreCollectionSize()*1024*1024;
		TFACLogger.collectionlogger.debug("maxCoreFileSize in FileList : " + maxCoreFileSize);
		TFACLogger.collectionlogger.debug("maxCoreCollectionSize in FileList : " + maxCoreCollectionSize);
		
		TFACLogger.collectionlogger.debug("About to try in getFilesForDates");

		EntityCursor <FileEntity> fileCursor = null;

		tx = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		boolean checkDBTracePattern = false;
		List<String> dbTraceMatchingFiles = null;
		String sid = null;
		NodeList tracePatterns = null;
		NodeList matchingFiles = null;
		Element patternEle = null;
		String searchDays = "";
		if (doc != null) {
			doc.getDocumentElement().normalize();

			// Get trace patterns and search on database trace directories
			tracePatterns = doc.getElementsByTagName("search_db_trace_pattern");
			// Trace-pattern search starts only when the document has at least one
			// search_db_trace_pattern. modified_since_last_n_days is used only when exactly one
			// such element exists.
			if (tracePatterns.getLength() > 0) {

				NodeList daysBack = doc.getElementsByTagName("modified_since_last_n_days");
				if (daysBack.getLength() == 1)
					searchDays = daysBack.item(0).getTextContent();

				matchingFiles = doc.getElementsByTagName("search_file_pattern");
				NodeList userArgs = doc.getElementsByTagName("user_input");
				// The value after the last "=" of the first user_input element becomes the sid.
				// Example: db=mydb gives mydb. Text without "=" is used whole.
				String[] subString = userArgs.item(0).getTextContent().split("=");
				sid = subString[subString.length - 1];
				checkDBTracePattern = true;
				TFACLogger.collectionlogger.debug("TFA will search for specific patterns in trace dir for db : " + sid);
			}
		}

		try {
			CursorConfig cursorConfig = new CursorConfig();
			// Read-uncommitted cursors do not wait for locks held by other writers, so they may
			// see uncommitted records.
			cursorConfig.setReadUncommitted(true);
			PrimaryIndex<String, FileEntity> fileByLoc = DbManager.getInstance().getAllEntities(FileEntity.class);
			// A secondary index on the component field of FileEntity, which lets each component's
			// files be read with its own cursor.
			SecondaryIndex<String, String, FileEntity> fileByCpt = DbManager.getInstance().getEntityStore()
					.getSecondaryIndex(fileByLoc, String.class, "component");
			// When toCollect is null, nothing is selected and the empty transaction is just
			// committed.
			if (toCollect != null) {

				TFADirectoryDA tfaDirectoryDA = new TFADirectoryDA();

				// A zero or negative limit turns off core collection for the whole run, including
				// cores that alwaysCollectCores would otherwise accept.
				if (maxCoreFileSize <= 0 || maxCoreCollectionSize <= 0) {
					skipCores = true;	
				}

				if (checkDBTracePattern) {
					dbTraceMatchingFiles = getDbTracePatternFiles(tracePatterns, matchingFiles, db, sid, toDate,
							searchDays);
					// A null result turns trace matching off, so the later contains calls on the
					// list are never reached with a null list.
					if (dbTraceMatchingFiles == null) {
						TFACLogger.collectionlogger.info("Could not get any matching files for specific patterns");
						checkDBTracePattern = false;
					}
				}

				// requestUser must not be null here. For a non-root user, the CheckAccess thread
				// is started before any file is examined. Its queue holds 20000 names, so put
				// blocks while the queue is full until the thread drains it.
				if (!requestUser.equalsIgnoreCase("root")) {
					checkAccessFiles = new LinkedBlockingQueue<String>(20000);
					checkAccessThread = new Thread(new CheckAccess(checkAccessFiles, requestUser, checkFileListAccess, filesToCollect), "CheckAccess");
					checkAccessThread.start();
					TFACLogger.collectionlogger.debug("Started CheckAccessThread");
				} else {
					TFACLogger.collectionlogger.debug("Root user does not need check access");
				}
				for (String comp : toCollect.keySet()) {
					List<String> subCompList = toCollect.get(comp);

					// The component key is upper-cased before the lookup, so only records whose
					// component is stored in upper case are found for it.
					fileCursor = fileByCpt.subIndex(comp.toUpperCase()).entities(tx, cursorConfig);
					TFACLogger.collectionlogger.debug("About to loop through files of comp:" + comp.toUpperCase());
					for (Iterator<FileEntity> it = fileCursor.iterator(); it.hasNext();) {
						fileEntity = it.next();
						
						try {
						    if (fileEntity != null) {
						    	// A missing or "NULL" component is only logged, and the record is
						    	// still processed.
						    	if (fileEntity.getComponent() == null || (fileEntity.getComponent() != null
						    	        && fileEntity.getComponent().equalsIgnoreCase("NULL")))
						    	    TFACLogger.collectionlogger.error("File w/filetype " + fileEntity.getShortName()
										+ " does not have a component associated.");
								// An interrupt ends the walk of this component's files, but the
								// loop over the remaining components and the NULL pass still run.
								if (!Thread.currentThread().isInterrupted()) {
									// When disk space is exceeded, files of collect-all directories are left out
									if (diskSpaceExceed) {
										// With disk space exceeded, files whose base directory has
										// no record, or whose directory is marked collect-all, are
										// left out. Such a file is also removed from the trace
										// list, so the final trace step does not add it back.
										TFADirectory baseDirEntry = tfaDirectoryDA.pIdx.get(fileEntity.getBaseDirectory());
										if (baseDirEntry == null || baseDirEntry.isCollectAll()) {
											if (checkDBTracePattern && dbTraceMatchingFiles.contains(fileEntity.getFileName())) {
												dbTraceMatchingFiles.remove(fileEntity.getFileName());
											}
											continue;
										}
									}
						            boolean addToCollection = false;
						            boolean checkAccess = false;
						            boolean alertLog = false;
									boolean fileAdded = false;
									boolean matchedFilter;
									matchedFilter = checkInDocumentFilter(doc, fileEntity);

									boolean useShortName = false;
		
									// Check if file is symbolic link
									TFACLogger.collectionlogger.debug(" : Considering file : " + fileEntity.getFileName());
									// For a non-root user, a symbolic link always goes through the
									// access check.
									if (fileEntity.isSymbolicLink()) {
										TFACLogger.collectionlogger.debug("Found Symbolic Link File : " + fileEntity.getFileName());
										if (!requestUser.equals("root")) {
											checkAccess = true;
										}
									}
									
									if (!requestUser.equalsIgnoreCase("root")) {
										// Files under a directory whose permission is private also
										// go through the access check for a non-root user.
										TFADirectory dir = tfaDirectoryDA.pIdx.get(fileEntity.getBaseDirectory());
										if (dir != null && dir.getPermission().equals("private")) {
											TFACLogger.collectionlogger.debug("Permission for directory " + dir.getDirectoryPath() + " is : " + dir.getPermission());
											TFACLogger.collectionlogger.debug("Owner is : " + dir.owner);
											TFACLogger.collectionlogger.debug("Found private file: " + fileEntity);
											checkAccess = true;
		
										}
		
									}

									// A trace-pattern match is added before any date, core or
									// filter test, and it is removed from the list so the final
									// trace step does not add it a second time.
									if (checkDBTracePattern && dbTraceMatchingFiles.contains(fileEntity.getFileName())) {
										if (checkAccess) {
											checkAccessFiles.put(fileEntity.getFileName());										
										}
										else {
											filesToCollect.put(fileEntity);
											TFACLogger.collectionlogger.info("Adding matching db file : " + fileEntity.getFileName());
										}
										dbTraceMatchingFiles.remove(fileEntity.getFileName());
										continue;
									}
									
									TFACLogger.collectionlogger.debug("Check if file update date : " + fileEntity.getLastModified() + " Is before collection Start Date : " + fromDate);
									if (fileEntity.getLastModified() != null) {
		
										// A file last modified before fromDate is skipped unless
										// its type contains "alert log", in which case it goes on
										// to the alert-log rules.
										if (fileEntity.getLastModified().before(fromDate)) {
											if (fileEntity.getType() != null && fileEntity.getType().toLowerCase().contains("alert log")) {
												alertLog = true;
												TFACLogger.collectionlogger.debug("TFA found an alert log : " + fileEntity.getFileName());
											} else {
												TFACLogger.collectionlogger.debug(
														"File Last Modified before collection Start Date - Ignoring File : "
																+ fileEntity.getFileName());
												continue;
											}
										}
		
										TFACLogger.collectionlogger.debug("Describing File: FileName: " + fileEntity.getFileName() + " FileDate: "
												+ fileEntity.getFirstTime() + " - " + fileEntity.getLastTime() + " IssueDate: " + fromDate + " - "
												+ toDate + " ComponentToCollect: " + comp.toString() + " ComponentValue: " + subCompList
												+ " MatchedFilter: " + matchedFilter + "filetype : " + fileEntity.getType());
		
										// Collect Alert Logs irrespective of modification time.
										String instanceName = fileEntity.getDatabase();
										// An old alert log is collected when the component is not
										// rdbms, or no database list applies, or the list contains
										// the file's database, compared with exact case. Example:
										// rdbms with list [db1] and a file of database db2 is not
										// collected here and falls through to the later checks.
										if (alertLog) {
											if (null == comp || null == instanceName
													|| !comp.equalsIgnoreCase("rdbms") || null == subCompList
													|| subCompList.isEmpty() || subCompList.contains(instanceName)) {
											    TFACLogger.collectionlogger.debug(
										            "Collecting alert log irrespective of its modification time : "
										            + fileEntity.getShortName());
										        if (checkAccess)
										        	checkAccessFiles.put(fileEntity.getFileName());
										        else
										            filesToCollect.put(fileEntity);
										        addToCollection = true;
										        // The continue skips the core and date checks for an
										        // alert log that has been collected.
										        continue;
											} else {
												TFACLogger.collectionlogger.info("Not collecting Alert Log : "
												        + fileEntity.getShortName());
											}
										}

										// Skip core files when requested
										boolean isCore = fileEntity.getIsCore();
											
										TFACLogger.collectionlogger.debug("File : " + fileEntity.getShortName() + ", Is Core File : " + isCore);
										// Cores are dropped here when skipping is on, so
										// collectCoreFile only sees cores from runs that collect
										// them.
										if (isCore && skipCores) {
											TFACLogger.collectionlogger
													.info("File Type : Not Collecting Core File : " + fileEntity.getShortName());
											continue;
										}
		
										if (fileEntity.doesFileContainDates(fromDate, toDate)) {
		
											TFACLogger.collectionlogger.debug("File cover Issue Dates : " + fileEntity.getFileName());
											if (comp.equalsIgnoreCase("RDBMS")) {
												// Validate also if the sid is being added.
												String dbSID = fileEntity.getDatabase();
												String dbINST = fileEntity.getInstance();
												// A null sub-component list means every database of
												// the component is wanted.
												if (subCompList == null) {
													if (checkAccess) {
														if (matchedFilter) {
															checkAccessFiles.put(fileEntity.getFileName());
														}
													} else {
														if (isCore) {
															collectCoreFile(fileEntity,
															        skipCores,
															        maxCoreFileSize,
															        maxCoreCollectionSize,
															        filesToCollect,
															        collectionDir,
															        alwaysCollectCores);
														} else {
															TFACLogger.collectionlogger
																	.debug("Adding File1: " + fileEntity.getShortName());
															if (matchedFilter)
																filesToCollect.put(fileEntity);
														}
													}
												} else {
													// Entries of the form db~inst1~inst2 select specific instances of a database
													boolean addCollection = false;
													// The database name is compared only in all-lower
													// and all-upper case, so a mixed-case list entry
													// does not match here.
													if (subCompList.contains(dbSID.toLowerCase()) 
														|| subCompList.contains(dbSID.toUpperCase()))	{
														addCollection = true;
													}
													else {
														// An entry of the form db~inst1~inst2 selects
														// instances. Example: db1~inst1~inst2 matches a file
														// whose database equals db1 and whose instance
														// equals inst1 or inst2, ignoring case.
														for(String subCompDBInsts: subCompList) {
															if (subCompDBInsts.contains("~")) {
																String[] dbInstList = subCompDBInsts.split("~");
																if (dbInstList != null && dbInstList.length > 0) {
																	String compDb = dbInstList[0];
																	for (int instCnt=1; instCnt < dbInstList.length; instCnt++) {
																		String compInst = dbInstList[instCnt];
																		TFACLogger.collectionlogger.debug("compDb: " + compDb
																				+ " compInst: " + compInst);
																		TFACLogger.collectionlogger.debug("database: " + dbSID
																				+ " instance: " + dbINST);
																		if (compDb.equalsIgnoreCase(dbSID) && compInst.equalsIgnoreCase(dbINST)
																				) {
																			addCollection = true;
																			TFACLogger.collectionlogger.debug("compValue: "
																					+ subCompDBInsts + " toCollect: " + addCollection);
																		}
																		
																	}
																}
															}

														}
													}
													
													if (addCollection) {
														if (checkAccess) {
															if (matchedFilter)
																checkAccessFiles.put(fileEntity.getFileName());
														} else {
															if (isCore) {
																collectCoreFile(fileEntity, skipCores, maxCoreFileSize, maxCoreCollectionSize, filesToCollect,
																		collectionDir, alwaysCollectCores);
															} else {
																TFACLogger.collectionlogger
																		.debug("Adding File2: " + fileEntity.getFileName());
																if (matchedFilter)
																	filesToCollect.put(fileEntity);
															}
														}
													}
												}
											} else if (comp.equalsIgnoreCase("ASM")) {
												// Validate ASM instance substring
												String dbINST = fileEntity.getInstance();
	
												// For ASM, a null list means every instance.
												// Otherwise the instance must be listed in lower or
												// upper case.
												if (subCompList == null) {
													if (checkAccess) {
														if (matchedFilter)
															checkAccessFiles.put(fileEntity.getFileName());
													} else {
														if (isCore) {
															collectCoreFile(fileEntity,
															        skipCores,
															        maxCoreFileSize,
															        maxCoreCollectionSize,
															        filesToCollect,
															        collectionDir,
															        alwaysCollectCores);
														} else {
															TFACLogger.collectionlogger
																	.debug("Adding File: " + fileEntity.getShortName());
															if (matchedFilter)
																filesToCollect.put(fileEntity);
														}
													}
												} else {
													if (subCompList.contains(dbINST.toLowerCase())
															|| subCompList.contains(dbINST.toUpperCase())) {
														if (checkAccess) {
															if (matchedFilter)
																checkAccessFiles.put(fileEntity.getFileName());
														} else {
															if (isCore) {
																collectCoreFile(fileEntity,
																        skipCores,
																        maxCoreFileSize,
																        maxCoreCollectionSize,
																        filesToCollect,
																        collectionDir,
																        alwaysCollectCores);
															} else {
																TFACLogger.collectionlogger
																		.debug("Adding File: " + fileEntity.getShortName());
																if (matchedFilter)
																	filesToCollect.put(fileEntity);
															}
														}
													}
												}
											} else {
												// Any other component takes all of its files that
												// cover the dates, with no sub-component check.
												if (checkAccess) {
													if (matchedFilter)
														checkAccessFiles.put(fileEntity.getFileName());
												} else {
													if (isCore) {
														collectCoreFile(fileEntity,
														        skipCores,
														        maxCoreFileSize,
														        maxCoreCollectionSize,
														        filesToCollect,
														        collectionDir,
														        alwaysCollectCores);
													} else {
														TFACLogger.collectionlogger
																.debug("Adding File: " + fileEntity.getShortName());
														if (matchedFilter)
															filesToCollect.put(fileEntity);
													}
												}
											}
		
										} else {
											TFACLogger.collectionlogger
													.debug("File does not cover Issue Dates: " + fileEntity.getFileName());
											// Collect RDBMS alert log even if it does not cover incident time range
											if (fileEntity.getType() != null) {
			
												// For RDBMS, a DB alert log outside the range is
												// still added, but only while the shared queue is
												// non-empty at that moment.
												if (comp.equalsIgnoreCase("RDBMS")) {
													if (subCompList == null
															&& fileEntity.getType().equalsIgnoreCase("Alert Log - DB")) {
														TFACLogger.collectionlogger
														        .debug(
														                "Adding DB alert log even though it does not contain date range "
														                + fromDate + " to " + toDate);
														if (filesToCollect.size() > 0) {
															if (checkAccess) {
																if (matchedFilter)
																	checkAccessFiles.put(fileEntity.getFileName());
															} else {
																if (isCore) {
																	collectCoreFile(fileEntity,
																	        skipCores,
																	        maxCoreFileSize,
																	        maxCoreCollectionSize,
																	        filesToCollect,
																	        collectionDir,
																	        alwaysCollectCores);
																} else {
																	TFACLogger.collectionlogger.debug(
																	        "Adding File 3: " + fileEntity.getShortName());
																	if (matchedFilter)
																		filesToCollect.put(fileEntity);
																}
															}
		
														}
													} else if (subCompList != null
															&& subCompList.contains(fileEntity.getDatabase())
															&& fileEntity.getType().equalsIgnoreCase("Alert Log - DB")) {
														alertLog = true;
														TFACLogger.collectionlogger
														        .debug(
														                "Adding DB alert log even though it does not contain date range "
														                + fromDate + " to " + toDate);
														if (filesToCollect.size() > 0) {
															if (checkAccess) {
																if (matchedFilter) {
																	checkAccessFiles.put(fileEntity.getFileName());
																	fileAdded = true;
																}
															} else {
																if (isCore) {
																	collectCoreFile(fileEntity,
																	        skipCores,
																	        maxCoreFileSize,
																	        maxCoreCollectionSize,
																	        filesToCollect,
																	        collectionDir,
																	        alwaysCollectCores);
																} else {
																	TFACLogger.collectionlogger.debug(
																	        "Adding File 4: " + fileEntity.getShortName());
																	if (matchedFilter) {
																		filesToCollect.put(fileEntity);
																		fileAdded = true;
																	}
																}
															}
														}
													}
												}
			
												// ASM alert logs outside the range follow the same
												// rule: they are added only while the queue is
												// non-empty.
												if (comp.equalsIgnoreCase("asm")
														&& fileEntity.getType().equalsIgnoreCase("Alert Log - ASM")) {
													TFACLogger.collectionlogger
													        .debug(
													                "Adding ASM alert log even though it does not contain date range "
													                + fromDate + " to " + toDate);
													if (filesToCollect.size() > 0) {
														if (checkAccess) {
															if (matchedFilter)
																checkAccessFiles.put(fileEntity.getFileName());
														} else {
															if (isCore) {
																collectCoreFile(fileEntity,
																        skipCores,
																        maxCoreFileSize,
																        maxCoreCollectionSize,
																        filesToCollect,
																        collectionDir,
																        alwaysCollectCores);
															} else {
																TFACLogger.collectionlogger
																		.debug("Adding File: " + fileEntity.getShortName());
																if (matchedFilter)
																	filesToCollect.put(fileEntity);
															}
														}
	
													}
												}
	
												// When an alert log was wanted but not added here,
												// the archived copies are merged into one file that
												// does cover the range.
												if (alertLog && !fileAdded) {
													TFACLogger.collectionlogger.debug(fileEntity.getFileName()
															+ " : Trying to find an Alert Log that contains date range "
															+ fromDate + " to " + toDate);
													getZippedAlertLog(fileEntity.getFileName(), filesToCollect, fromDate, toDate,
													        collectionDir);
												}
											}
										}
									} else {
										TFACLogger.collectionlogger
												.debug("File Last Modified is null - Ignoring File : " + fileEntity.getFileName());
										continue;
									}
								} else {
									TFACLogger.collectionlogger.info(
											"IndentifyFilesToCollect Thread interrupted while iterating files.");
									break;
								}
							}
					    }catch (InterruptedException e) {
					    	TFACLogger.logger.error("InterruptedException in getFilesForDates: ");
					    	throw e;
					   	}
					    catch (Exception e) {
							TFACLogger.logger.error("Exception in getFilesForDates: " + e.getMessage());
							e.printStackTrace();
						}		
					}
					TFACLogger.collectionlogger.debug("End loop through files of comp:" + comp.toUpperCase());
					// Each component's cursor is closed before the next one is opened in the same
					// transaction.
					fileCursor.close();
					fileCursor = null;
				}
				TFACLogger.collectionlogger.debug("End loop To Idenify Files from BDB by Component:");

				/*
				 * See if there are any files with missing filetypes and add them
				 */
				TFACLogger.collectionlogger.debug("Start collect files with no file type but satisfying time range and directory component:");

				// Second pass: files stored with the component key "NULL". They are matched
				// through their base directory's components instead of a stored component.
				fileCursor = fileByCpt.subIndex("NULL").entities(tx, cursorConfig);
				for (Iterator<FileEntity> it = fileCursor.iterator(); it.hasNext();) {

					fileEntity = null;
					fileEntity = it.next();

					String fileName = fileEntity.getFileName().trim();
					TFACLogger.collectionlogger.debug("Processing File with No File Type : " + fileName);

					fileEntity.validateFirstModified();
					boolean checkAccess = false;
					boolean matchedPattern = false;
					boolean matchArgEntries = false;

					// The filter result is worked out once per file and used by every branch
					// below.
					boolean matchedFilter = checkInDocumentFilter(doc, fileEntity);

					try {
						// Check if this is a core file and skipCoreFiles argument is set
						boolean isCore = fileEntity.getIsCore();
									
						TFACLogger.collectionlogger.debug("File : " + fileEntity.getShortName() + ", Is Core File : " + isCore);

						String baseDir = fileEntity.getBaseDirectory();
						// Without a base directory and its directory record, a file in this pass
						// is never collected, except through the final trace-file step.
						if (baseDir != null) {
							TFADirectory dir = tfaDirectoryDA.pIdx.get(baseDir);
							if (dir != null) {
								if (!requestUser.equalsIgnoreCase("root")) {
									TFACLogger.collectionlogger.debug("Permission for directory " + dir.getDirectoryPath() + " is : " + dir.getPermission());
									TFACLogger.collectionlogger.debug("Owner is : " + dir.owner);
									if (dir != null && dir.getPermission().equals("private")) {
										TFACLogger.collectionlogger.debug("Found private file: " + fileEntity);
										checkAccess = true;
									}

								}
								
								// Check if file is symbolic link
								if (fileEntity.isSymbolicLink()) {
									TFACLogger.collectionlogger.debug("Found Symbolic Link File : " + fileEntity.getFileName());
									if (!requestUser.equals("root")) {
										checkAccess = true;
									}
								}

								if (checkDBTracePattern && dbTraceMatchingFiles.contains(fileEntity.getFileName())) {
									if (checkAccess) {
										checkAccessFiles.put(fileEntity.getFileName());										
									}
									else {
										filesToCollect.put(fileEntity);
										TFACLogger.collectionlogger.debug("Adding matching db file : " + fileEntity.getFileName());
									}
									dbTraceMatchingFiles.remove(fileEntity.getFileName());
									continue;
								}
								else {
									// Core skipping is checked only after the trace-match test, so
									// a core that matched the trace search is still collected.
									if (isCore && skipCores) {
										TFACLogger.collectionlogger.info("NFT : Not Collecting Core File : " + fileEntity.getShortName());
										continue;
									}
									
									TFACLogger.collectionlogger.debug("NFT : Found base directory in TFADirectory");
									// This path runs only when the caller passed component
									// entries. A file is then tested against each entry whose
									// component the directory serves.
									if (components != null && components.size() > 0) {

										for (ComponentEntity entry : components) {
											TFACLogger.collectionlogger.debug("NFT: checking component : " + entry.getComponent());
											if (dir.getComponents() == null
													|| !dir.getComponents().contains(entry.getComponent())) {
												continue;
											}
											try {
												// The directory's file patterns for this component
												// decide the match. A missing pattern record, or an
												// empty pattern list, counts as a match.
												ComponentFilePatternDA filePatternDA = new ComponentFilePatternDA();
												ComponentFilePatternKey filePatternKey = new ComponentFilePatternKey(
														entry.getComponent(), baseDir);
												ComponentFilePattern filePattern = filePatternDA.pIdx.get(filePatternKey);
												if (filePattern != null) {
													List<String> patterns = filePattern.getFilePatterns();
													if (patterns != null && patterns.size() > 0) {
														Pattern[] filePatternArray = new Pattern[patterns.size()];

														int options = Pattern.CASE_INSENSITIVE;
														int index = 0;
														for (String current : patterns) {
															filePatternArray[index++] = Pattern.compile(current, options);
														}

														for (Pattern pattern : filePatternArray) {
															Matcher matcher = pattern.matcher(fileName);

															// Here matches must cover the whole file name,
															// unlike the find used by checkInDocumentFilter.
															if (matcher.matches()) {
																matchedPattern = true;
																break;
															}
														}
													} else {
														matchedPattern = true;
													}
												} else {
													matchedPattern = true;
												}
											} catch (DatabaseException dbe) {
												dbe.printStackTrace();
											}

											if (!matchedPattern || !matchedFilter) {
												matchArgEntries = false;
												continue;
											}

											Map<String, String> currentDirEntries = dir
													.getSubComponentByComponent(entry.getComponent());
											Map<String, String> entryContextArgs = entry.getSubComponents();

											// A directory with no sub-component values for this
											// component matches any entry.
											if (currentDirEntries == null || currentDirEntries.size() <= 0) {
												matchArgEntries = true;
												break;
											}

											// Every key that both maps share must agree, ignoring
											// case, and at least one key must be shared. Example:
											// directory {db=orcl, inst=orcl1} with entry {db=orcl}
											// matches, entry {db=other} fails, and entry {host=h1}
											// fails because no key is shared.
											boolean atLeastOneMatch = false;
											for (Map.Entry<String, String> currentDirEntry : currentDirEntries
													.entrySet()) {
												String currentDirContextKey = currentDirEntry.getKey();
												String currentDirContextValue = currentDirEntry.getValue();

												if (!entryContextArgs.containsKey(currentDirContextKey)) {
													matchArgEntries = true;
													continue;
												}

												atLeastOneMatch = true;
												if (entryContextArgs.get(currentDirContextKey)
														.equalsIgnoreCase(currentDirContextValue)) {
													matchArgEntries = true;
												} else {
													matchArgEntries = false;
													break;
												}

											}
											if (!atLeastOneMatch) {
												matchArgEntries = false;
											}

											if (matchArgEntries) {
												TFACLogger.collectionlogger.error("Collecting file "
														+ fileEntity.getFileName() + " for " + entry.getComponent()
														+ " " + entry.getSubComponents());
												break;
											}
										}

										// A matched file is collected if it covers the dates, or
										// if its directory is collect-all.
										if (matchArgEntries
												&& (fileEntity.doesFileContainDates(fromDate, toDate) || dir.isCollectAll())) {
											if (checkAccess) {
												if (matchedFilter)
													checkAccessFiles.put(fileEntity.getFileName());										
											} else {
												if (isCore) {
													collectCoreFile(fileEntity, skipCores, maxCoreFileSize, maxCoreCollectionSize, filesToCollect,
															collectionDir, alwaysCollectCores);
												} else {
													TFACLogger.collectionlogger
															.debug("Adding File/B: " + fileEntity.getShortName());
													if (matchedFilter)
														filesToCollect.put(fileEntity);
												}
											}
											// The continue means a file handled by the component
											// entries is never tested by the component search
											// below.
											continue;
										}

									}

									/*
									 * Check if a file matches
									 * component search 
									 */
									if (toCollect != null && toCollect.size() > 0 && dir.getComponents() != null) {
										for (String comp : dir.getComponents()) {

											if (toCollect.containsKey(comp.toLowerCase())) {
												// For rdbms, a file whose database is not in the
												// list, in lower or upper case, is passed over. A
												// null database or a null list lets it through.
												if (comp.equalsIgnoreCase("RDBMS")) {
													List<String> subCompList = toCollect.get(comp.toLowerCase());
													String database = fileEntity.getDatabase();
													if (null != database && null != subCompList
															&& !subCompList.contains(database.toLowerCase())
															&& !subCompList.contains(database.toUpperCase()))
														continue;
												}
												if (!requestUser.equalsIgnoreCase("root")) {
													TFACLogger.collectionlogger.debug("Permission for directory " + dir.getDirectoryPath() + " is : " + dir.getPermission());
													TFACLogger.collectionlogger.debug("Owner is : " + dir.owner);
													if (dir != null && dir.getPermission().equals("private")) {
														TFACLogger.collectionlogger.debug("Found private file: " + fileEntity);
														checkAccess = true;
													}
			
												}
												if (fileEntity.doesFileContainDates(fromDate, toDate)) {
													if (checkAccess) {
														if (matchedFilter)
															checkAccessFiles.put(fileEntity.getFileName());										
														continue;
													}
													if (isCore) {
														collectCoreFile(fileEntity, skipCores, maxCoreFileSize, maxCoreCollectionSize, filesToCollect,
																collectionDir,  alwaysCollectCores);
														continue;
													}
													TFACLogger.collectionlogger
															.debug("Adding File/A: " + fileEntity.getShortName() + " comp " + comp);
													if (matchedFilter) {
														// A collected file that still has no component takes
														// the matched one and is stored, so later lookups by
														// component find it.
														if (fileEntity.getComponent() == null 
															|| (fileEntity.getComponent() != null 
																	&& fileEntity.getComponent().equalsIgnoreCase("NULL"))) {
															fileEntity.setComponent(comp);
															fileEntity.store();
															TFACLogger.collectionlogger.debug("File w/o filetype " + fileEntity.getShortName() + " has the following "
																	+ "component : " + fileEntity.getComponent() + " component = " + comp);
														}
														filesToCollect.put(fileEntity);
														// The break stops the search after the first
														// component that adds the file, so it is queued only
														// once.
														break;
													}
												}
											}

										}
									}

								}

							}

						}
						

						
					} catch (DatabaseException dbe) {
						TFACLogger.collectionlogger
								.error("DatabaseException in getFilesForDates" + "for files with no filetypes " + dbe.getMessage());
					}

				}
				/* 
				 * Add the remaining db trace files which matched the search patterns.
				 */
				if (checkDBTracePattern) {
					// Trace matches never seen in either pass are queued from their paths. For a
					// non-root user they go to the access check, whose queue exists because the
					// thread was started earlier.
					try {
						while (!dbTraceMatchingFiles.isEmpty()) {
							File entry = new File(dbTraceMatchingFiles.remove(0));
							fileEntity = new FileEntity(entry);

							boolean traceMatchedFilter;
							traceMatchedFilter = checkInDocumentFilter(doc, fileEntity);

							if (!requestUser.equals("root")) {
								// Add file to check access list
								if (traceMatchedFilter)
									checkAccessFiles.put(fileEntity.getFileName());
							}
							else {
								if (traceMatchedFilter) {
									TFACLogger.collectionlogger.info("Adding matching db trace file : " + fileEntity.getFileName());
									filesToCollect.put(fileEntity);
								}
							}
						}
					}
					catch (Exception e) {
						TFACLogger.collectionlogger.error("Exception occurred while adding matching db trace files to collection" + e.getMessage());
					}
				}
				TFACLogger.collectionlogger.debug("End collect files with no file type but satisfying time range and directory component:");
				fileCursor.close();
				fileCursor = null;

			}
			// tx is set to null after the commit so the finally block does not abort a committed
			// transaction.
			tx.commit();
			tx = null;
		} catch (DatabaseException dbe) {
			TFACLogger.collectionlogger.error("DatabaseException in getFilesForDates: " + dbe.getMessage());
			dbe.printStackTrace();
		} catch(InterruptedException ie) {
			TFACLogger.collectionlogger.error("IdentifyFilesToCollect Interrupted");
		} finally {
			// Runs on every path, so an open cursor is closed and an uncommitted transaction is
			// aborted after any error.
			if (fileCursor != null) {
				fileCursor.close();
				fileCursor = null;
			}
			if (tx != null) {
				tx.abort();
				tx = null;
			}
		}
		
		// ALLDONE tells the CheckAccess thread to finish its last batch. The thread is then polled
		// every 5 seconds, so this method may return up to 5 seconds after the thread ends.
		if (!requestUser.equalsIgnoreCase("root") && checkAccessThread != null) {
			TFACLogger.collectionlogger.debug("Adding ALLDONE to checkaccessfiles List");
			checkAccessFiles.add("ALLDONE");
			
			while(checkAccessThread.isAlive()) {
				TFACLogger.collectionlogger.debug("Sleeping waiting for CheckAccess to complete");
				try {
					Thread.sleep(5000);
				}catch(InterruptedException ie) {
					// An interrupt is passed on to the checking thread, and waiting goes on until
					// that thread has ended.
					checkAccessThread.interrupt();
					TFACLogger.collectionlogger.debug("getFilesForDates interrupted whilst waiting for CheckAccessThread");
					TFACLogger.collectionlogger.error("getFilesForDates interrupted whilst waiting for CheckAccessThread");
				}
			}
			TFACLogger.collectionlogger.debug("CheckAccess Complete Will Now Continue");
		}
		
		TFACLogger.collectionlogger.debug("Completed getFilesForDates");
		
	}

    /*
	 * This is a method that unzips the Alert Logs from the trace
	 * Location (e.g.
	 * $ORACLE_BASE/diag/rdbms/[dbName]/[instanceName]/trace/)
	 * and ensures that the unzipped logs get added to the list
	 * of files to be added to the zip at the end of the
	 * collection (even if the Alert Log does not contain the
	 * date range as is the default behaviour)
	 */
	private static void getZippedAlertLog(String currentChild, LinkedBlockingQueue<FileEntity> queue,
			Date fromDate, Date toDate, File collectionDir)
			throws InterruptedException {

		// The merged file is queued with zipDirPath as its base directory, and it lies outside the
		// trace directory.
		FileEntity alertEnt;
		String alertFileName = "";

		// Get Zipped Alert Logs

		String zipDirPath = collectionDir.getAbsolutePath() + File.separator + "zippedAlertLogs";
		int lastIndexOfSlash = currentChild.lastIndexOf(File.separator);
		if (lastIndexOfSlash != -1) {
			String traceDirPath = currentChild.substring(0, lastIndexOfSlash);
			// Keep the diag directory structure
			if (traceDirPath.contains(File.separator + "diag" + File.separator)) {
				String diagDirStruc = traceDirPath.substring(traceDirPath.lastIndexOf(File.separator + "diag" + File.separator));
				zipDirPath += diagDirStruc;
			}
			// alertFileName keeps its leading separator, because the substring starts at the
			// separator itself.
			alertFileName = currentChild.substring(lastIndexOfSlash);

			File f = new File(traceDirPath);
			// If the trace directory is gone, nothing is written or queued.
			if (!f.exists()) {
				TFACLogger.collectionlogger.debug("Trace Directory " + currentChild + " not found.");
				return;
			}

			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Only archives named alert_*.log.gz in the same trace directory are
					// considered.
					return name.startsWith("alert_") && name.endsWith(".log.gz");
				}
			};

			File[] alertLogZips = f.listFiles(filter);
			FileOutputStream out;
			GZIPInputStream gzipIn;
			RandomAccessFile tmpRaf;
			Date alertStartDate;
			Date collDate;

			// Sort them based on the last modified time of the files
			if (alertLogZips.length > 1) {

				// Archives are sorted oldest first by modification time, so the merged output is
				// in time order, and the stop rule below can end the loop.
				Arrays.sort(alertLogZips, new Comparator<File>() {
					public int compare(File o1, File o2) {
						return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
					}
				});
			}

			if(!zipDirPath.endsWith(File.separator)) {
				zipDirPath += File.separator;
			}
			byte[] buf = new byte[1024];
			int len;
			// The tmpAlert subdirectory holds a decompressed sample of each archive, which is used
			// only to read its first timestamp.
			File newDir = new File(zipDirPath + "tmpAlert");
			newDir.mkdirs();

			try {
				// The output file is created before the loop, so even when no archive qualifies,
				// an empty merged file exists and is queued below.
				out = new FileOutputStream(zipDirPath + alertFileName);
				for (int i = 0; i < alertLogZips.length; i++) {

					File alertConcat = alertLogZips[i];
					collDate = new Date(alertConcat.lastModified());
					// Archives last modified on or before fromDate are skipped, since they end
					// before the range starts.
					if (collDate.compareTo(fromDate) > 0) {
						FileOutputStream newOut = new FileOutputStream(zipDirPath + "tmpAlert" + File.separator + alertFileName);
						gzipIn = new GZIPInputStream(new FileInputStream(alertConcat));
						// Only the head of each archive is decompressed: at most 50 reads of up to
						// 1024 bytes, or 51200 bytes, are written to the sample.
						int count = 50;
						while (((len = gzipIn.read(buf)) > 0) && count > 0) {
							newOut.write(buf, 0, len);
							count--;
						}
						gzipIn.close();
						newOut.close();
						tmpRaf = new RandomAccessFile(zipDirPath + "tmpAlert" + File.separator + alertFileName, "r");

						FileEntity fileEnt = new FileEntity(alertConcat);
						RandomFileReader rd = new RandomFileReader(fileEnt);
						rd.setFile(tmpRaf);
						// The start date is the first timestamp the reader finds in the sample,
						// searched from offset 1 to the sample's end.
						alertStartDate = rd.getFirstTimestampInRange(1, tmpRaf.length()).getDate();
						TFACLogger.collectionlogger.debug("alertStartDate: " + alertStartDate + " alertEndDate: " + collDate + " file: " + alertConcat.getAbsolutePath(), 3);

						/*
						 * Append this archive when the Alert Log starts
						 * before the end of the collection range
						 */
						if (alertStartDate != null && alertStartDate.compareTo(toDate) < 0) {
							TFACLogger.collectionlogger.debug("alertStartDate: " + alertStartDate + " file: " + alertConcat.getAbsolutePath());
							gzipIn = new GZIPInputStream(new FileInputStream(alertConcat));
							while ((len = gzipIn.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							gzipIn.close();
						} else if (alertStartDate != null && alertStartDate.compareTo(toDate) > 0){
								i = alertLogZips.length;
						}
						tmpRaf.close();
					}
				}
				out.close();

			} catch (IOException ioe) {
				TFACLogger.collectionlogger.debug("Exception trying to unzip files into :" + traceDirPath + " Error: " + ioe.toString());
			}

			File alertFile = new File(zipDirPath + alertFileName);
			if (alertFile.exists()) {
				TFACLogger.collectionlogger.debug("Adding Alert Log from zipped files...");
				alertEnt = new FileEntity(alertFile);
				alertEnt.setBaseDirectory(zipDirPath);
				queue.put(alertEnt);
			}

		} else {
			TFACLogger.collectionlogger.debug("Invalid Trace Directory " + alertFileName);
			return;
		}

	}

	/**
	 * Counts every FileEntity in the primary index with a full cursor scan. The cursor is closed
	 * in finally, even if iteration fails.
	 */
	public static int getFileCount(){
        int localFileCount=0;
        EntityCursor<FileEntity> pCursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
        try {
            for (FileEntity e : pCursor) {
                localFileCount++;
            }
        } finally {
            pCursor.close();
        }
        return localFileCount;
    }


	/**
	 * Sums getFileSize over every stored FileEntity in one full scan. The cursor is closed in
	 * finally.
	 */
	public static Long getTotalFileSize() {
		Long totalFileCount = 0L;
		EntityCursor<FileEntity> pCursor =
                DbManager.getInstance().getAllEntities(FileEntity.class).entities();
        try {
            for (FileEntity e : pCursor) {
                totalFileCount+=e.getFileSize();
            }
        } finally {
            pCursor.close();
        }

		return totalFileCount;
	}

	/**
	 * Returns the number of lines, capped at 1000. Reading stops at the thousandth line, so a
	 * large file costs at most 1000 reads. Example: a 10-line file gives 10. A java.lang.Error
	 * during reading returns -1, while an IOException reaches the caller.
	 */
	public static int countLines(String filename) throws IOException {

		int totalCount = 0;

		LineNumberReader reader = null;
		int lineCount = 0;
		String line = "";

		TFACLogger.collectionlogger.debug("Counting lines in file : " + filename);
        try
        {
            reader = new LineNumberReader(new FileReader(filename));

	        while( (line = reader.readLine()) != null ) {
	        	if (++lineCount == 1000)
	        		break;
	        }
	        return reader.getLineNumber();
		}
		catch(Error e) {
			TFACLogger.collectionlogger.error("Error occurred while counting lines for : " + filename);
			return -1;
		}
        finally
        {
            if(null != reader)
                reader.close();
        }
	}

	/**
	 * Runs the control script under the home bin directory, with a .bat suffix on Windows, as
	 * checkfileaccessusingsu with the list file and the user. Each output line is only logged.
	 * CheckAccess then reads the companion .out file written next to the list. Exceptions are
	 * logged and not rethrown.
	 */
	public static void executeReadAccessScript(File inputFileList, String requestUser) {

	    BufferedReader localBufferedReader = null;
		String cmdToExec = "";
		
        try {
            localBufferedReader = null;
            
            cmdToExec = Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfactl";
            if (Properties.isWindows()){
                cmdToExec += ".bat";
            }
			
			TFACLogger.collectionlogger.debug("checkfileaccess sript : " + cmdToExec);
			
			Process localProcess = ExecUtil.execute(cmdToExec,
					new String[] {"checkfileaccessusingsu", inputFileList.getAbsolutePath(), requestUser});
			String str;
			if (localProcess != null){
		        localBufferedReader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
		        // Standard output is read to its end, so the script cannot block on a full pipe.
		        while ((str = localBufferedReader.readLine()) != null) {
		          TFACLogger.collectionlogger.debug("checkfileaccess script --->>> " + str);
		        }
				TFACLogger.collectionlogger.debug("Out of while loop in checkfileaccess script ");
			}
           
        }
        catch (Exception e) {
            TFACLogger.collectionlogger.error("Exception in executeReadAccessScript: " + e.getMessage(), e);
        }
        finally {
            try {
                if (null != localBufferedReader) {
					localBufferedReader.close();
					localBufferedReader = null;
				}
            } catch (IOException e) {
            	TFACLogger.collectionlogger.error("FileList : Exception in executeReadAccessScript while closing resources: " + e.getMessage());
            }
        }
    }

	/**
	 * Worker that takes file paths from a queue, checks them in batches through
	 * executeReadAccessScript, and puts a new FileEntity on the main queue for every path the
	 * script does not report. It stops on the ALLDONE marker, on an interrupt, or when the list
	 * file's directory is missing.
	 */
	public static class CheckAccess extends Thread {

		/**
		 * Paths waiting for the access check, filled by getFilesForDates. The capacity of this
		 * queue is set by the creator.
		 */
		private LinkedBlockingQueue<String> pendingFiles;
		private String requestUser;
		/**
		 * Base path without a suffix. Each batch writes fileListName.lst and reads
		 * fileListName.out.
		 */
		private String fileListName;
		/**
		 * Queue that receives an entity for each path that survives the check.
		 */
		private LinkedBlockingQueue<FileEntity> mainQueue;

		public CheckAccess(LinkedBlockingQueue<String> callbackQueue, String localRequestUser, String fileList, LinkedBlockingQueue<FileEntity> slaveQueue) {

			this.pendingFiles = callbackQueue;
			this.requestUser = localRequestUser;
			this.fileListName = fileList;
			this.mainQueue = slaveQueue;
			HsJvmHeapDumper.installDumper(this);
		}

		/**
		 * Each pass of the outer loop is one batch: collect names, write them to the .lst file,
		 * run the script, remove names listed in .out, queue the rest, and delete both files.
		 * Deleting them lets every batch start from empty files.
		 */
		public void run() {

			TFACLogger.collectionlogger.debug("In CheckAccess Thread");
			String fileName = null;

			BufferedWriter output = null;
			BufferedReader input = null;
			Boolean poll = true;

			Set<String> filesToKeep = new HashSet<String>();
			File localTempFileListAccess = null;

			int loopCount = 0;
			String lnfs = null;

			TFACLogger.collectionlogger.debug("Processing checkaccessfiles queue");
			while (poll) {
				try {
					filesToKeep.clear();
					localTempFileListAccess = new File(fileListName + ".lst");
					if (!localTempFileListAccess.exists()) {
						// If the parent directory does not exist, the thread stops, and any
						// pending names are never checked or queued.
						if (localTempFileListAccess.getParentFile().exists()) {
							localTempFileListAccess.createNewFile();
						}
						else {
							TFACLogger.collectionlogger.error("Directory path " + localTempFileListAccess.getParentFile() + " does not exists");
							poll = false;
							break;
						}
					}
					// The list is opened in append mode, but because it is deleted after each
					// batch, it only holds the current batch.
					output = new BufferedWriter(new FileWriter(localTempFileListAccess, true));

					// A batch takes up to 499 polls of at most 1 second each. Example: 1200 names
					// followed by ALLDONE gives batches of 499, 499 and 202 names. An idle queue
					// ends a batch after about 499 seconds.
					for (loopCount = 1; loopCount < 500; ++loopCount) {
						fileName = pendingFiles.poll(1, TimeUnit.SECONDS);

						// A timed-out poll uses up one of the 499 slots without adding a name.
						if (fileName == null) {
							continue;
						} else {
							TFACLogger.collectionlogger.debug("Taken file : " + fileName.trim() + " from checkaccessfiles");
							// The marker is compared after trimming. It ends polling, but the
							// names already in this batch are still checked and queued.
							if (!fileName.trim().equals("ALLDONE")) {
								TFACLogger.collectionlogger.debug("Adding file : " + fileName.trim() + " to filestokeep");
								filesToKeep.add(fileName.trim());

								if (localTempFileListAccess != null && localTempFileListAccess.exists() && output != null) {
									TFACLogger.collectionlogger.debug("Writing : " + fileName.trim() + " to file " + localTempFileListAccess);
									output.write(fileName.trim() + "\n");
								}
							} else {
								TFACLogger.collectionlogger.debug("Finshed Processing checkaccessfiles queue");
								poll = false;
								break;
							}

						}
					}// for

					// The list is closed before the script runs, so the script reads every written
					// name.
					output.close();
					output = null;

					TFACLogger.collectionlogger
							.debug("Proceesing filestokeep set and tempFileListAccess");

					if (localTempFileListAccess != null &&
						localTempFileListAccess.exists()) {
						
						FileList.executeReadAccessScript(localTempFileListAccess, requestUser);

						// Names listed in the .out file are removed from the batch, after
						// trimming, so that they are not queued. The file is deleted afterwards.
						File localTempFileListAccessOut = new File(fileListName + ".out");

						TFACLogger.collectionlogger.debug("CHecking Non Access File: " + localTempFileListAccessOut);
                        
						if (        localTempFileListAccessOut != null &&
									localTempFileListAccessOut.exists()) {
										
								TFACLogger.collectionlogger.debug("Reading Non Access File: " + localTempFileListAccessOut);
								input = new BufferedReader(new FileReader(localTempFileListAccessOut));
								while ((lnfs = input.readLine()) != null) {
									TFACLogger.collectionlogger.debug("Entry to be removed: " + lnfs);
									Boolean removed = filesToKeep.remove(lnfs.trim());
									TFACLogger.collectionlogger.debug("FileEntity removed: " + lnfs.trim() + " " + removed);
								}

								input.close();
								input = null;
							}
							localTempFileListAccessOut.delete();
						}
                    TFACLogger.collectionlogger.debug("Draining set to Main zip Queue");                    
					// Survivors are queued as new entities built from their paths. The set gives
					// no order, and duplicate names within a batch are queued once.
					for (String fileToCollect : filesToKeep) {
                        
						FileEntity fileToKeep = new FileEntity(new File(fileToCollect));
						mainQueue.put(fileToKeep);
                        
					}

					localTempFileListAccess.delete();

				} catch (FileNotFoundException e) {
					TFACLogger.collectionlogger
							.error("FileNotFoundException encountered in collecting private files");
				} catch (IOException ioex) {
					TFACLogger.collectionlogger.error("IOException in check file permission: " + ioex.getMessage());
				}catch (InterruptedException ie) {
					TFACLogger.collectionlogger.error("InterruptedException in CheckAccess thread");
					poll = false;
				} catch (Exception e) {
					TFACLogger.collectionlogger.error("Exception in check file permission: " + e.getMessage());
				} finally {
					try {
						if (null != input) {
							input.close();
						}
						if (null != output) {
							output.close();
						}
					} catch (IOException e) {
						TFACLogger.collectionlogger.error("FileList : Exception in CheckAccess Thread while closing resources: " + e.getMessage());
					}
				}

			}

			TFACLogger.collectionlogger.debug("Leaving CheckAccess Thread");

		}// run
	}

	/**
	 * Counts the files under a path by running tfaosutils.pl countFilesInDirectory with Perl and
	 * parsing the first output line. Example: "  1523 " gives 1523. Any failure, including no
	 * output or a non-numeric line, leaves the count at 0.
	 */
	public static long countFilesInDirectory(String path) {

		String[] countFilesArgs = null;
		BufferedReader reader = null;

		long totalFileCount = 0;
		String line = null;

		try {
			// On Windows the path is wrapped in double quotes before it is passed to the script.
			if (Properties.isWindows()) {
				countFilesArgs = new String[] { Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfaosutils.pl",
													  "countFilesInDirectory",
													  "\"" + path + "\""};
			} else {
				countFilesArgs = new String[] { Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfaosutils.pl",
													  "countFilesInDirectory",
													  path};

			}
			TFACLogger.inventorylogger.debug("Command : " + Properties.getPerlPath() + " " + String.join(" ", countFilesArgs));
			Process process = ExecUtil.execute(Properties.getPerlPath(), countFilesArgs);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			if ((line = reader.readLine()) != null) {
				TFACLogger.inventorylogger.debug("FileList : LINE : " + line);
			}

			if (line != null) {
				totalFileCount = Long.parseLong(line.trim());

			}
		} catch (Exception e) {
			TFACLogger.inventorylogger.error("Exception in countFilesInDirectory " + e.getMessage(), e);
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				TFACLogger.inventorylogger.error("Exception in countFilesInDirectory while closing resources: " + e.getMessage());
			}
		}

		TFACLogger.inventorylogger.debug("FileList : Count : " + totalFileCount);

		return totalFileCount;

	}

	/**
	 * Creates an empty filelist_ file named with the current date in the internal directory,
	 * replacing any existing one. It then has tfaosutils.pl createFileListFromDirectory fill it
	 * from the given path. The expected file count is passed as an argument, and only the first
	 * output line is logged.
	 */
	public static File createFileList(String path, long totalFileCount) {

		File fileListFile = null;
        BufferedReader reader = null;

		String[] createFileListArgs = null;

		String line = null;

		String fileListName = Properties.internalDir + File.separator + "filelist_" + Properties.getCurrentDate();

		fileListFile = new File(fileListName);
		if (fileListFile.exists()) {
			fileListFile.delete();
		}

		try {
            fileListFile.createNewFile();

            createFileListArgs = new String[] { Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfaosutils.pl",
													  "createFileListFromDirectory",
													  path,
													  String.valueOf(totalFileCount),
													  fileListName };
            TFACLogger.inventorylogger.debug("Command : " + Properties.getPerlPath() + " " + String.join(" ", createFileListArgs));
            Process process = ExecUtil.execute(Properties.getPerlPath(), createFileListArgs);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if ((line = reader.readLine()) != null) {
                TFACLogger.inventorylogger.debug("FileList : LINE : " + line);
            }
        } catch (IOException ioe) {
            TFACLogger.inventorylogger.error("FileList : IOException in createFileList " + ioe.getMessage(),ioe);
        } catch (Exception e) {
            TFACLogger.inventorylogger.error("FileList : Exception in createFileList " + e.getMessage(),e);
        } finally {
			try {
				if (null != reader) {
					reader.close();
				}
            } catch (IOException e) {
            	TFACLogger.inventorylogger.error("FileList : Exception in createFileList while closing resources: " + e.getMessage());
				}
        }
	    
        // The File is returned even when creation or the script failed, so callers get an empty or
        // missing file rather than null.
        return fileListFile;
    }

}
