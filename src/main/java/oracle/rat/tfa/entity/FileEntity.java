/*
 * Persists one record per log or trace file, keyed by absolute path, and holds the logic that
 * classifies the file, finds the first and last dates in its text, checks those dates against a
 * requested range, and writes a cut-down copy. The File constructor fills size, times and
 * directory mapping. setFileType, lookForFirstTimestamp and setLastTimestamp then fill the type
 * and the content dates, which isExcessive, doesFileContainDates and the trimming methods read.
 * Each trimming method returns a new entity for the copy it wrote. Static methods walk the whole
 * store to list, export, reindex or delete records.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.OracleJdbc;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexManager;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexNotFoundException;

/**
 * The entity store records this version with each persisted instance. The version has to change
 * when the persistent fields change incompatibly, so that stored records can be evolved when they
 * are read.
 */
@Entity(version = 11)
public class FileEntity implements Serializable 
{

	private static final long serialVersionUID = 57l;
	/**
	 * The absolute path is the primary key. equals, hashCode, every store lookup and every delete
	 * in this class use only this value.
	 */
	@PrimaryKey
	private String  fileName;

	/**
	 * Many files can share one component, which is why the secondary key is many-to-one. The
	 * default is the four-letter string "NULL", not a null reference: getFilesFromStore calls
	 * contains on it unguarded, and dumpCSV prints it as an empty column.
	 */
	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String  component = "NULL";

	/**
	 * The size is boxed. updateFromFile, isExcessive and dumpFilestoOracle unbox it, so it must be
	 * set before they run; the File constructor always sets it.
	 */
	private Long    fileSize;
	private String  shortName;
	/**
	 * This is the file's modification time when the entity was built. updateFromFile resets it
	 * when the file has shrunk, and the last rule of doesFileContainDates compares it with the
	 * range end.
	 */
	private Date 	firstModified;
	private Date 	lastModified;
	private int 	numberOfLines;
	/**
	 * The first and last dates parsed from the file's text. Either one can stay null when no date
	 * is recognised, and several methods then fall back to lastModified.
	 */
	private Date 	firstTimestamp;
	private Date 	lastTimestamp;
	/**
	 * -1 means "not measured". lookForFirstTimestamp sets samplingRowNumberFirst to the count of
	 * non-blank lines read up to and including the line that held the first date.
	 */
	private int 	samplingRowNumberFirst = -1;
	private int 	samplingRowNumberLast = -1;
	private int 	samplingSize = -1;
	private String  database;
	private String  instance;
	private String  cluster;
	private String  baseDirectory;
	private Boolean analysisStarted = false;
	private Date	analysisTimestamp;
	public String	datePattern;
	public String	srNumber;
	/**
	 * Set only through setTrimFile, by the two trimming methods that write a .trimmed copy.
	 */
	public boolean 	isTrimFile = false;
	private List<Integer> timestampOffset;
	private String 	category;
	private String 	type;
	private String 	alsoCollectFor;
	/**
	 * Byte cursor shared by tail and setLastTimestamp while scanning backwards. -1 means "start
	 * from the end" when tail is entered, and "start of file reached" when tail returns.
	 * setLastTimestamp sets it back to -1 after every scan.
	 */
	long			curPos = -1;
	private String 	hostName;
	/**
	 * Copied from the matching FileType in setFileType. keepHeaderLines is the number of leading
	 * lines createTrimmedFile copies before the date-selected content.
	 */
	private	boolean	useDfOnly = false;
	private long keepHeaderLines = 0;
	/**
	 * True when the short name is "core." followed only by digits. The constructor and
	 * setShortName recompute it.
	 */
	private boolean isCore = false;
	private	long	offset		   = -1;
	private	int	    offsetFromTS   = 0;
	private String  oracleVersion   = null;
	
	/**
	 * The entity store needs a no-argument constructor to build instances when it reads records
	 * back.
	 */
	public FileEntity(){}

	/**
	 * Builds the entity from a file on disk. For example, a file named core.1234 gets shortName
	 * core.1234 and isCore true. firstModified and lastModified both start from the same
	 * modification time. Base directory, database, instance and SR number are filled only when
	 * DirectoryMappings knows a directory for the path; otherwise they stay null.
	 */
	public FileEntity(File file) 
	{	
		fileName     = file.getAbsolutePath();
		shortName    = file.getName();
		fileSize     = file.length();
		lastModified = new Date(file.lastModified());
		firstModified = new Date(file.lastModified());
		hostName     = Properties.getHostName();
		DirectoryMappingType dmt = DirectoryMappings.getInstance().lookForDirectory(fileName);
		if (dmt != null)
		{
			baseDirectory 	 = dmt.directoryPath;
			database 		 = dmt.database;
			instance 		 = dmt.instance;
			srNumber 		 = dmt.srNumber;
		}
		isCore = shortName.matches("core\\.[0-9]+");
	}
	

	public void setOracleVersion(String s)
	{
		this.oracleVersion=s;
	}
	public String getOracleVersion()
	{
		return this.oracleVersion;
	}
	
	public boolean getIsCore()
	{
		return isCore;
	}

	/**
	 * Compares the absolute path with the canonical path. Any difference counts as a link, so a
	 * link anywhere in the path, or a path holding "." or "..", also returns true. Any exception
	 * while resolving the path also returns true.
	 */
	public boolean isSymbolicLink()
	{
		boolean isSymlink = false;

		try
		{
			File fatbfile = new File(fileName);
			File fcansfile = fatbfile.getCanonicalFile();
			isSymlink = (!fatbfile.getAbsoluteFile().equals(fcansfile));
		}
		catch (Exception e)
		{
			TFACLogger.logger.error("Exception in isSymbolicLink() : " + e.getMessage(), e);
			isSymlink = true;
		}

		return isSymlink;

	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	public void setFileSize(Long fileSize)
	{
		this.fileSize = fileSize;
	}

	/**
	 * Refreshes size and last modification time from the file on disk.
	 * A file that has shrunk since it was last seen gets its firstModified reset.
	 */
	public void updateFromFile(File file)
	{
		// This check must run before fileSize is overwritten. With 5000 bytes stored and 1200 on
		// disk now, firstModified moves to the current modification time. fileSize must not be
		// null here, because the comparison unboxes it.
		if (file.length() < this.fileSize)
		{
			TFACLogger.logger.debug("Resetting firstModified for " + this.fileName);
			this.firstModified = new Date(file.lastModified());
		}
		this.fileSize = file.length();
		this.lastModified = new Date(file.lastModified());
	}
	
	public String getFileName()
	{
		return this.fileName;
	}
	
	public Long getFileSize()
	{
		return this.fileSize;
	}
	
	public Date getLastModified()
	{	
		return this.lastModified;
	}

	public Date getFirstModified()
	{	
		return this.firstModified;
	}
	
	public void setFirstModified(Date fDate)
	{
		this.firstModified=fDate;
	}

	public void setNumberOfLines(int lines)
	{
		this.numberOfLines = lines;
	}

	public int getNumberOfLines()
	{
		return this.numberOfLines;
	}
	
	public int getFileYear()
	{
		// Uses the default time zone and locale calendar, so a modification time near midnight on
		// the last day of a year can give a different year than in another zone.
		Calendar cal = Calendar.getInstance(); 
		cal.setTime(lastModified);
		
		return cal.get(Calendar.YEAR);
		
	}
	public synchronized Date getAnalysisTimestamp()
	{
		return this.analysisTimestamp;
	}
	
	public synchronized void setAnalysisTimestamp(Date t)
	{
		this.analysisTimestamp = t;
	}
	
	public synchronized Boolean getAnalysisStarted()
	{
		return this.analysisStarted;
	}
	
	/**
	 * The started flag only ever goes from false to true; this class has no way to clear it.
	 */
	public synchronized void setAnalysisStarted()
	{
		analysisStarted = true;
	}

	/**
	 * Decides whether a file is tailed live. Certain fixed names match first. Otherwise a non-XML
	 * alert type is checked against a per-component path pattern. For example, component RDBMS
	 * with instance orcl1 matches .../rdbms/x/orcl1/trace/alert_orcl1.log. Separators are turned
	 * into '/' so that the same patterns work on any platform. Pattern.quote makes the instance
	 * name match literally even if it holds regex characters.
	 */
	public synchronized Boolean isRealTimeTail(){
		boolean isRealTime = false;
		if(fileName.contains("diskmon.trc") || 
		   fileName.contains("acfs.log") || 
		   fileName.contains("acfs" + File.separator + "event.log") ||
		   fileName.equals(File.separator + "var" + File.separator + "log" + File.separator + "messages")
		   )
			   	
		{
			isRealTime = true;
			TFACLogger.scanlogger.debug("ScanFile: " + getFileName());
		}
		else if (type != null  && type.contains("Alert") && !type.contains("XML") && !type.contains("xml"))
		{
		
			String component_name = (component == null ? "" : component);
			String instance_name = (instance == null ? "" : instance);
			String fname = getFileName().replace(File.separator, "/");
			
			// The RDBMS, ASM and ASMPROXY patterns need an instance name. A CRS alert log matches
			// only when no instance is known.
			if(!instance_name.isEmpty()){
				
				if(component_name.equalsIgnoreCase("RDBMS")){
					if(fname.matches(".*/rdbms/.*/" + Pattern.quote(instance_name) + "/trace/alert_" + Pattern.quote(instance_name) + "\\.log$")){
						TFACLogger.scanlogger.debug("ScanFile RDBMS: " + fname + "instance: "+ instance_name);
						isRealTime = true;
					} 
				}
				else if(component_name.equalsIgnoreCase("ASM")){
					if(fname.matches(".*/asm/.*/" + Pattern.quote(instance_name) + "/trace/alert_" + Pattern.quote(instance_name) + "\\.log$")){
						isRealTime = true;
						TFACLogger.scanlogger.debug("ScanFile ASM: " + fname + " instance: " + instance_name);
					}
				}
				else if(component_name.equalsIgnoreCase("ASMPROXY")){
					if(fname.matches(".*/apx/.*/" + Pattern.quote(instance_name) + "/trace/alert_" +Pattern.quote(instance_name) + "\\.log$")){
						isRealTime = true;
						TFACLogger.scanlogger.debug("ScanFile ASM Proxy: " + fname + " instance: " + instance_name);
					}
				}
			}
			else{
				if(component_name.equalsIgnoreCase("CRS")){
					if(fname.matches(".*/crs/trace/alert\\.log$")){
						isRealTime = true;
						TFACLogger.scanlogger.debug("ScanFile CRS: " + fname + " instance: " + instance_name);
					}
				}						
			}
		}
		

			
		return isRealTime;
	}

	public synchronized Boolean isAlertLog(){

		if(this.getType() != null && this.getType().contains("Alert") &&
		!this.getType().contains("XML"))
			return true;
		
		return false;
	}

	

	
	/**
	 * Reads from the start of the file until the first line with a recognised date. It skips .tar
	 * and .zip names, counts only non-blank lines, and stops after 1000 of them. Lines containing
	 * "Version:" are counted but not searched. For example, with three blank lines, then a Version
	 * line, then a dated line, samplingRowNumberFirst becomes 2. If nothing is found, or an
	 * IOException occurs, firstTimestamp keeps its previous value.
	 */
	public void lookForFirstTimestamp(boolean extendedDiagnostics) 
	{
		boolean zipFileWarning = false;
		// Cannot read timestamps from zip files at this point
		if (this.fileName.endsWith(".tar") || this.fileName.endsWith(".zip"))
		{
			zipFileWarning = true;
		}
	
	if (!zipFileWarning)
	{
		
		MatchDates md = MatchDates.getInstance();

		int lineCount=0;
		
		FileReader in = null;
	    BufferedReader reader = null;
	    String sCurrentLine;
	    DateFormatType dft = null;
	    boolean tsFound = false;
	    int maxLinesToSearch = 1000;
		try 
		{
			in = new FileReader(fileName);
			reader = new BufferedReader(in);

			// tsFound ends the loop on the line after a match, so only the first date found is
			// stored.
			while ( (sCurrentLine = reader.readLine()) != null && !tsFound)
			{
				String trimmedLine = sCurrentLine.trim();
		    	if (trimmedLine.length()>0)
		    	{
		    		
		    		lineCount++;

		    		if (lineCount > maxLinesToSearch){
		    			break;
		    		}
		    		// Do not search for timestamps on version line
		    		if (!trimmedLine.contains("Version:"))
		    		{					
				    	DateSearchResult r = null;
		    			if (dft != null)
		    			{
		    				r = md.searchReuseFormat(trimmedLine, dft);
		    			}
		    			else
		    			{
		    				// Passing this lets MatchDates read and record per-file details, such
		    				// as the date pattern, on this entity.
		    				if (extendedDiagnostics) {
		    					r = md.searchForDate(trimmedLine, this, extendedDiagnostics);
		    				} else {
			    				r = md.searchForDate(trimmedLine, this);
		    				}
			    			if (r != null)
			    			{
			    				dft = r.getDft();
			    			}	    				
		    			}
						if (r != null) 
						{
							firstTimestamp = r.getDateFound();
							
							TFACLogger.logger.debug("String for which first timestamp was found : " + trimmedLine +  " and first timestamp : " + firstTimestamp);

							//If we found the first timestamp, we want to know how many lines we scanned
							//before that.
							try
							{
								this.samplingRowNumberFirst = lineCount;
								tsFound = true;
							}
							catch (Exception e)
							{
							}

						}
		    		}
		    	}
			}
		}
		catch (IOException ie) 
		{
			TFACLogger.logger.error("FileEntity : IOException in lookForFirstTimestamp: " + ie.getMessage());
		}
		finally
		{
			try
			{
				if(null != reader){
					reader.close();
				}

			}
			catch(IOException ie){
				TFACLogger.logger.error("FileEntity : Exception in lookForFirstTimestamp while closing resources: " + ie.getMessage());
			}
		}
	}
}

		
	
	/**
	 * Reads one chunk backwards from curPos and returns its lines as FileHelper.parseLinesFromLast
	 * fills them. It returns null when any exception occurs, which setLastTimestamp treats as
	 * "stop scanning". The caller must ensure the file is not empty; setLastTimestamp checks
	 * fileSize first.
	 */
	private Vector<String> tail( String file, int bufferSize )
	{
        Vector<String> lines = null;

        RandomAccessFile randomFile = null;
		try 
		{
        	randomFile = new RandomAccessFile(file, "r");

        	lines = new Vector<String>();
    		if (curPos == -1)
        	{
            	curPos = randomFile.length() - 1;
        	}

            while (true)
			{
	            // nToRead is the offset where this chunk starts. For example, in a 5000-byte file
	            // on the first call, curPos becomes 4999 and a 1000-byte buffer gives nToRead
	            // 3999.
	            long nToRead = curPos - bufferSize;
				        
            	// Fewer than bufferSize bytes remain before the cursor. The method reads bytes 0
            	// to curPos and sets curPos to -1, which tells the caller the start of the file
            	// has been reached.
            	if ( nToRead <= 0 )
        		{        			
		            //read left line then break
		            randomFile.seek( 0 );
		            byte[] bContent = new byte[(int)curPos];		            	            
		            randomFile.readFully( bContent ); 
		            FileHelper.parseLinesFromLast( bContent, lines );
		            curPos = -1;
		            break;		             
		        }

                randomFile.seek( nToRead );

                //read fixed data 
                byte[] bContent = new byte[bufferSize];
                try
                {
                	randomFile.readFully( bContent );
                }
                catch (EOFException eofException)
                {
                	TFACLogger.logger.debug("curPos: "+curPos+" fromPos: "+nToRead+" chunkSize: "+bufferSize+" fileName: "+file+" fileSize: "+randomFile.length());
                	eofException.printStackTrace();
                }

                // When the chunk does not pass the ASCII check, curPos moves back by bufferSize
                // minus the position FileHelper.getCurrentPosition reports, and the loop reads an
                // earlier chunk instead of parsing this one.
                if (!FileHelper.isValidASCII(bContent)){
                    long curPosInBuf = FileHelper.getCurrentPosition(bContent);
                    curPos -= bufferSize - curPosInBuf;
                }else{                
	                FileHelper.parseLinesFromLast(bContent, lines);
	                String lastLineTemp = lines.lastElement().toString();
	                TFACLogger.logger.debug("FileEntity.tail: lastLine - " + lastLineTemp);
	                // The next call's chunk ends at nToRead plus the length of the last parsed
	                // element. With nToRead 3999 and a 40-character last element, curPos becomes
	                // 4039, so that text is read again in full next time.
	                curPos = nToRead + lastLineTemp.length(); 
	                break;
                }           

            }
            randomFile.close();
            randomFile=null;
        } 
        catch( Exception e ) 
        {
        	e.printStackTrace();
        	lines = null;
        }
		finally {
			try {
				if(null != randomFile) {
					randomFile.close();
				}
			}
				catch(IOException ie){
				TFACLogger.logger.error("FileEntity : Exception in tail while closing resources: " + ie.getMessage());
			}
		}
        return lines;
    }
   
		
	
	
	/**
	 * Scans backwards in 1000-byte chunks and stops at the first line with a recognised date. It
	 * also stops when tail reports the start of the file or fails, or when more than 1000 lines
	 * without a date have been seen. When no date is found, it uses lastModified if that is after
	 * firstTimestamp, and firstTimestamp otherwise. For example, with first 10:00 and modification
	 * 09:00 the result is 10:00, so lastTimestamp is never set before the first date.
	 * lookForFirstTimestamp should therefore run first.
	 */
	public void setLastTimestamp(boolean extendedDiagnostics) 
	{
		
		MatchDates md = MatchDates.getInstance();
		
		Date lastTime=null;
	         
	     int chunkSize = 1000, 
	     maxLinesToSearch = 1000, 
	     lineCount = 0;
	     
	     Vector<String> lines;
		
		 if (fileSize > 0){

			 do{
				 TFACLogger.logger.debug("Tailing file : " + fileName + " with cursor at : " + curPos);
				 lines = tail(fileName, chunkSize);
				 if (lines == null)
					 break;
				 for(String line: lines){   
					 DateSearchResult r = null;
						 if (extendedDiagnostics){
						 	r = md.searchForDate(line, this, extendedDiagnostics);
						 	
						 } else {
						 	r = md.searchForDate(line, this);
						 }
					 
					 if (r != null){
						 lastTime = r.getDateFound();
						 // This break leaves only the for loop. The do-while then ends because
						 // lastTime is no longer null.
						 break;
					 }
					 lineCount++;
				 }
			 } while (lineCount <= maxLinesToSearch && lastTime == null && curPos != -1);
		 }
		 TFACLogger.logger.debug("Out of while loop with cursor at : " + curPos + " lastTime : " + lastTime + " linesProcessed : " + lineCount);
		 // Resets the shared cursor so that the next scan of this entity starts again from the end
		 // of the file.
		 curPos = -1;
		
		if (lastTime==null){
			
			if (this.firstTimestamp == null || this.lastModified.after(firstTimestamp)){
				TFACLogger.logger.debug("Setting the lastTimestamp to lastModified : " + lastModified);
				lastTime = this.lastModified;
			} else {
				TFACLogger.logger.debug("Setting the lastTimestamp to firstTimestamp");
				lastTime = this.firstTimestamp;
			}
			
		}
		lastTimestamp=lastTime;
	}

	public Date getFirstTime()
	{
		return this.firstTimestamp;
	}
	
	public Date getLastTime()
	{
		return this.lastTimestamp;
	}
	
	
	public int getSampleRowsFirst()
	{
		return this.samplingRowNumberFirst;
	}
	
	public int getSampleRowsLast()
	{
		return this.samplingRowNumberLast;
	}
	
	
	public int getSampleSize()
	{
		return this.samplingSize;
	}
	
	public String getHostname()
	{
		return this.hostName;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public void setFirstTimestamp(Date t)
	{
		this.firstTimestamp = t;
	}
	
	public void setLastTimestamp(Date t)
	{
		this.lastTimestamp = t;
	}
	
	public void setFileType(String t)
	{
		this.type = t;		
	}
	
	/**
	 * Classifies the file by name patterns. The first matching FileType wins, and its type,
	 * component, category and collection settings are copied. Order of precedence: ODA node types
	 * check the ODA list; node types other than TYPICAL and the ODA ones check the cell list; then
	 * the DBWLM, ACFS, ASM and non-ASM lists follow for every node. If nothing matches, type stays
	 * null and a later call will try again.
	 */
	public void setFileType()
	{
		
		// If type has already been set, do nothing
		if (this.type != null)
		{
			return;
		}
		
		MatchFileTypes p = MatchFileTypes.getInstance();
		Vector<FileType> dbwlmFileTypes = p.getDBWLMFileTypes();
		Vector<FileType> acfsFileTypes  = p.getACFSFileTypes();
		Vector<FileType> odaFileTypes = p.getODAFileTypes();
		Vector<FileType> asmFileTypes   = p.getASMFileTypes();
		Vector<FileType> nonASMFileTypes= p.getNonASMFileTypes();
		Vector<FileType> cellExadataFileTypes = p.getCellExadataFileTypes();
		String nodeType = Properties.getInstance().getNodeType();
		// getNodeType must not return null, because equals is called on it.
		if (nodeType.equals("ODA") || nodeType.equals("ODAVMGuest") || nodeType.equals("ODADom0"))
		{
			for (FileType ft : odaFileTypes)
			{
				if (ft.getNumberNamePatterns() > 0 && ft.checkNamePatterns(fileName)) { 
					type = ft.getName();
					component = ft.getComponent();
					category = ft.getCategory();
					alsoCollectFor = ft.getAlsoCollectFor();
					useDfOnly = ft.isUseDfOnly();
					keepHeaderLines = ft.getKeepHeaderLines();
					return;
				}
			}
		}
		
        if (!nodeType.equals("TYPICAL") && !nodeType.equals("ODA") && !nodeType.equals("ODAVMGuest") && !nodeType.equals("ODADom0"))
        {
            for (FileType ft : cellExadataFileTypes)
            {
                if (ft.getNumberNamePatterns() > 0 && ft.checkNamePatterns(fileName))
                {
                    type = ft.getName();
                    component = ft.getComponent();
                    category = ft.getCategory();
                    alsoCollectFor = ft.getAlsoCollectFor();
                    useDfOnly = ft.isUseDfOnly();
                    keepHeaderLines = ft.getKeepHeaderLines();
                    return;
                }
            }
        } 
        
		for (FileType ft : dbwlmFileTypes)
		{			
			
			//If file matches any of the patterns for this file type....
			if (ft.getNumberNamePatterns() > 0 && ft.checkNamePatterns(fileName))
			{
				type = ft.getName();
				component = ft.getComponent();				
				category= ft.getCategory();
				alsoCollectFor = ft.getAlsoCollectFor();
				useDfOnly = ft.isUseDfOnly();
				keepHeaderLines = ft.getKeepHeaderLines();
				return;
					
			}
			
		}
		
		
		
		for (FileType ft : acfsFileTypes)
		{
			
			if (ft.getNumberNamePatterns() > 0 && ft.checkNamePatterns(fileName))
			{
				
				// An ACFS match copies only type, component, category and alsoCollectFor.
				// useDfOnly and keepHeaderLines keep whatever values they held, by default false
				// and 0.
				type = ft.getName();
				component = ft.getComponent();			
				category= ft.getCategory();
				alsoCollectFor = ft.getAlsoCollectFor();
						
				return;
					
			}
			
		}
		
		for (FileType ft : asmFileTypes)
		{

			if (ft.getNumberNamePatterns() > 0 && ft.checkNamePatterns(fileName))
			{
				
				type = ft.getName();
				component = ft.getComponent();				
				category= ft.getCategory();
				alsoCollectFor = ft.getAlsoCollectFor();
				useDfOnly = ft.isUseDfOnly();
				keepHeaderLines = ft.getKeepHeaderLines();
						
				return;
					
			}
			
		}

		for (FileType ft : nonASMFileTypes)
		{

			if (ft.getNumberNamePatterns() > 0 && ft.checkNamePatterns(fileName))
			{
				
				type = ft.getName();
				component = ft.getComponent();				
				category= ft.getCategory();
				alsoCollectFor = ft.getAlsoCollectFor();
				useDfOnly = ft.isUseDfOnly();
				keepHeaderLines = ft.getKeepHeaderLines();
				return;				
			}
			
		}
	}
	

	public String dumpXML() 
	{
		String temp="<file>\n"+
			"<file_name>"+fileName+"</file_name>\n" +
			"<file_type>"+type+"</file_type>\n" +
			"<size>"+fileSize+"</size>\n" +
			"<database>"+database+"</database>\n" +
			"<cluster>"+cluster+"</cluster>\n" +
			"<instance>"+instance+"</instance>\n" +
			"<component>"+component+"</component>\n" +
			"<base_directory>"+baseDirectory+"</base_directory>\n" +
			"<last_modified>"+lastModified+"</last_modified>\n" +
			"<hostname>" + hostName + "</hostname>\n" +
			"<lines>"+numberOfLines+"</lines>\n" + 
			"<first_timestamp>" + firstTimestamp + "</first_timestamp>\n" +
			"<last_timestamp>"+ lastTimestamp +"</last_timestamp>\n" + 
			"<sampling_rows_first>"+ getSampleRowsFirst()+"</sampling_rows_first>\n" + 
			"<sampling_rows_last>"  +getSampleRowsLast()+"</sampling_rows_last>\n" + 
			"<date_pattern>"  +getDatePattern()+"</date_pattern>\n" + 
			"<sample_size>"  +samplingSize+"</sample_size>\n" +
			"<use_df_only>"+this.isUseDfOnly()+"</use_df_only>\n" +
			"<keep_header_lines>"+this.getKeepHeaderLines()+"</keep_header_lines>\n" +
			"</file>\n";
		
		return temp;
	}
	

	/**
	 * Produces one 11-column row: a literal 1, the given name, size, type, first, last and
	 * modified times, database, instance, component and date pattern, then "\n". Null values
	 * become empty columns, and the component string "NULL" also becomes empty. The pattern
	 * letters yyy print the full year.
	 */
	public String dumpCSV(String fname) {

		String delimiter = ",";
		String newLine = "";
		String str = "";

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssZ");
				
		str = "1" + delimiter 
				+ fname + delimiter 
				+ fileSize + delimiter 
				+ Objects.toString(type, "") + delimiter ;
				
		if (null != firstTimestamp)
			str +=  simpleDateFormat.format(firstTimestamp) + delimiter;
		else
			str += delimiter ;
		
		if (null != lastTimestamp)
			str +=  simpleDateFormat.format(lastTimestamp) + delimiter;
		else
			str += delimiter ;
		
		if (null != lastModified)
			str += simpleDateFormat.format(lastModified)  + delimiter; 
		else
			str +=  delimiter; 
		
		str +=  Objects.toString(database, "") + delimiter 				
				+ Objects.toString(instance, "") + delimiter;	
		
		if (null != component && !component.equalsIgnoreCase("NULL"))
			str += component + delimiter ;
		else
			str += delimiter ;
		
		str += Objects.toString(getDatePattern(), "") + newLine + "\n";
				
		return str;
	}
	
	
	
	/*
	 * A file is worth trimming when it is larger than the configured trim size and
	 * spans at least one day outside the requested date range (before or after).
	 */
	public Boolean isExcessive(Date sd, Date ed, boolean extendedDiagnostics)
	{	

		// If start date or end date are null return false as there
		// isn't enough information to trim, and not trimming if we aren't sure 
		// is our default behavior
		if (sd==null || ed==null){
			TFACLogger.logger.debug("***startDate or endDate is null");
			return false;
		}			
		
		// fileSize is unboxed here. A file no larger than the configured trim size is never worth
		// trimming.
		long trimSize = Global.getTrimsize();
		if (this.fileSize <= trimSize){
			TFACLogger.logger.debug("***Small file, no need to trim");
			return false;
		}
		
		// Without extended diagnostics, a missing datePattern or first
		// timestamp means the file is treated as excessive
		if(!extendedDiagnostics){
			if (datePattern==null || firstTimestamp==null){
				return true;
			}
		}
		
		// Whole days are counted by truncating division, each side separately. If the start is 36
		// hours after firstTimestamp (1 day) and lastTimestamp is 20 hours past the end (0 days),
		// the total is 1 and the result is true. With 20 hours on each side the total is 0, even
		// though 40 hours fall outside the range.
		long diffInDays = 0;
		long oneDay = 1;
		
		// If the first timestamp in the logs is before the startDate specified by user
		// then add the difference in days to excess days 
		if ( firstTimestamp != null && sd.after(firstTimestamp)){
			diffInDays += ((sd.getTime() - firstTimestamp.getTime()) / (1000 * 60 * 60 * 24));		
		}
		
		// If the last timestamp in the logs is after the endDate specified, then
		// add the difference to excess days
		if ( lastTimestamp != null && ed.before(lastTimestamp)){
			diffInDays += ((lastTimestamp.getTime() - ed.getTime()) / (1000 * 60 * 60 * 24));
		}
		
		if (diffInDays >= oneDay)
		{
			TFACLogger.logger.debug("***Excess in days: " + diffInDays);
			return true;
		}
		else
		{
			return false;
		}	
	}
	
	/**
	 * Looks in the event index under outputDir/index for "Starting ORACLE instance" records from
	 * this file's path. It asks search_PrevRecord for the previous record, using dateFound
	 * formatted as yyyyMMddHHmmssSSS as the bound, and parses that record's timestamp with the
	 * same format. If there is no index, no record, an empty record or any exception, dateFound is
	 * returned unchanged.
	 */
	private Date getPreviousStartupDate(Date dateFound)
	{
		SimpleDateFormat format = new SimpleDateFormat ("yyyyMMddHHmmssSSS");
		
		TFAIndexSearcher searcher = null;
		try
		{
			String location = Properties.outputDir + File.separator + "index";
			searcher = new TFAIndexSearcher(Properties.getTFAHome(), location);
			
			String to = format.format(dateFound);
			String jsonQString = "{\"data_type\":\"event\",\"content\":\"Starting ORACLE instance\",\"source_path\":\"" + this.fileName + "\"}";
	    	TFACLogger.logger.debug("Query to fetch startup dates - " + jsonQString);
			
			// now considering result is one record, so just one String
			String result_record = null;
			// Restricts the returned fields to timestamp, which is the only field parsed below.
			searcher.showFields = "timestamp";
		    try {
		    	result_record = searcher.search_PrevRecord(jsonQString, "timestamp", to);		    
		    } catch (Exception e) {
		    	TFACLogger.logger.error("Exception: "+e.getMessage(), e);
		    }
		    
		    if (null != result_record)
		    {
		    	HashMap<String, String> fields = TFAIndexUtils.parseJSONRecord(result_record);
		    	TFACLogger.logger.debug("Record hash - " + fields);
		    	if (!fields.isEmpty())
				{
					Date d = format.parse(fields.get("timestamp"));
					dateFound = d;
				}
		    }
		}
		catch (IndexNotFoundException inf)
		{
			TFACLogger.logger.debug("Index Location is empty, no records to search for.");
		}
		catch (Exception e)
		{
			TFACLogger.logger.error("Exception while getting instance startup date", e);
		}
		
		
		
		TFACLogger.logger.debug("Previous startup date - " + dateFound);		
		return dateFound;
	}
	
	/**
	 * Copies roughly the last lineCount lines into TRIMDIR/shortName, overwriting that file, after
	 * a one-line notice. The start is estimated from an average line length of 205 bytes. For
	 * example, 1000 lines means 205000 bytes back from the end, and a 150000-byte file starts at
	 * 0. It returns a new entity for the copy, with lastTimestamp, datePattern and type carried
	 * over and firstTimestamp cleared, or null if the copy is missing or empty. MAX_FILE_SIZE_MB
	 * appears only in the notice.
	 */
	public FileEntity getLastLines(int lineCount, String TRIMDIR, int MAX_FILE_SIZE_MB)
	{
		String trimmedFileName = TRIMDIR + File.separator + shortName ;

		try (RandomAccessFile file = new RandomAccessFile(fileName, "r");
				FileOutputStream outputFileStream = new FileOutputStream (trimmedFileName, false)) 
		{
			int count = 0;
				
			TFACLogger.logger.info("Collecting last 1000 lines for : " + fileName);
			
			long averageLength  = 205;
			
			TFACLogger.logger.debug("Average Length : " + averageLength);
			long skipBytes = file.length() - lineCount * averageLength;
			
			
			if (skipBytes < 0 )
				skipBytes = 0;
			
			file.seek(skipBytes);
			// The seek usually lands inside a line, so this readLine discards the text up to the
			// next line break and output begins at a line start.
			file.readLine();
			
			outputFileStream.write(("*** TFA : Only collected the last 200 KB as the File size " + getFileSize()/(1024 * 1024) + " MB which is greater than the maximum configured file collection size of " + MAX_FILE_SIZE_MB + " MB ***\n").getBytes());
			
			String s;
			while ((s = file.readLine()) != null)
			{
				outputFileStream.write((s + "\n").getBytes());				
				count++;
			}
			
			TFACLogger.logger.debug("Line Count : " + count);
		}
		catch (Exception e)
		{
			TFACLogger.logger.error("Exception in getLastLines for file " + shortName + " : " + e.getMessage(), e);			
		}
		
		File TrimmedFile = new File(trimmedFileName);
		FileEntity fe = null;
		if ( TrimmedFile.exists() && TrimmedFile.length() > 0)
		{
			fe = new FileEntity(TrimmedFile);
			fe.firstTimestamp = null;
			fe.lastTimestamp = this.lastTimestamp;
			fe.datePattern = datePattern;
			fe.type = this.type;
			
		}
		return fe;
	}
	
	/**
	 * Writes the part of the file that covers the requested dates to TRIMDIR/shortName.trimmed and
	 * returns an entity for it. The returned entity has cleared timestamps and the source's type.
	 * setTrimFile marks this source entity, not the returned one. The method returns null when
	 * writing the header or the body fails, or when the end search cannot find the file. Other
	 * exceptions are logged, and whatever was written is still returned.
	 */
	public FileEntity createTrimmedFile(Date startDate, Date endDate, File TRIMDIR, boolean extendedDiagnostics)
	{	
		
		TFACLogger.logger.debug("Trimming file : " + fileName);
		
		RandomFileReader reader = null;

		// Both bounds move by the zone difference in hours. With diffHour 3, a start of 10:00
		// becomes 13:00. The file positions are then searched with the shifted values.
		int diffHour = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
		
		Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(startDate);
		tempCal.add(Calendar.HOUR_OF_DAY,diffHour);
		startDate = tempCal.getTime();
		
		tempCal.setTime(endDate);
		tempCal.add(Calendar.HOUR_OF_DAY,diffHour);
		endDate = tempCal.getTime();
		
		String trimmedFileName = TRIMDIR.getAbsolutePath() + File.separator + shortName + ".trimmed";
		
		try 
		{

			reader = new RandomFileReader(this);

			long time1 = System.currentTimeMillis() / 1000;

			// For ASM and DB alert logs, the start moves back to the previous instance startup
			// found in the index, so the copy begins at that startup.
			if (type != null){
				if(type.equalsIgnoreCase("Alert Log - ASM") || type.equalsIgnoreCase("Alert Log - DB")){
					TFACLogger.logger.debug("Got an alert log of type : " + type);
					TFACLogger.logger.debug("Getting previous start up date for : " + startDate);
					startDate = getPreviousStartupDate(startDate);
					TFACLogger.logger.debug("Previous start up date : " + startDate);
				}
			}
			else
			{
				if (fileName != null) {
					TFACLogger.logger.debug("FileEntity, warning log file " + fileName + " has no file type.");
				}
			}
	        
			TFACLogger.logger.debug("startDate ----> " + startDate + " endDate -----> " + endDate);
			
			TFACLogger.logger.trace("Inside TRIM: " + this.getFileName());
			
			long keepHeaderLines = this.getKeepHeaderLines();
			TFACLogger.logger.debug("keep header lines: " + keepHeaderLines);
			
			// The header lines are written first; the trimmed content is appended after them
			if (keepHeaderLines > 0){
				try (BufferedReader headerReader = new BufferedReader(new FileReader(this.fileName)); 
						BufferedWriter writer = new BufferedWriter(new FileWriter(trimmedFileName))){	
					String headerLine = headerReader.readLine();
					int lineCount = 1;
					while (lineCount <= keepHeaderLines && headerLine != null){
						writer.write(headerLine);
						writer.write("\n");
						headerLine = headerReader.readLine();
						lineCount++;
					}
				} catch (IOException e) {
					TFACLogger.logger.error("Error while writing to trimmed file. Cause: " + e.getMessage());
					return null;
				}
			}
			
			long startPosition = 0;
			
			// Without extended diagnostics and with no known first date, no date search is done.
			// The copy starts 200000 bytes before the end, or at 0 for smaller files, and runs to
			// the end of the file.
			if (!extendedDiagnostics && firstTimestamp==null){
				TFACLogger.logger.debug("Setting Start Position to last 1000 lines for Auto Collection");
				startPosition = new File(this.fileName).length() - 200000;
				if(startPosition < 0)
				{
					startPosition = 0;
				}
			}
			else{
				startPosition = reader.binarySearch(startDate);
			}	
			
			TFACLogger.logger.debug("Start Position : " + startPosition);
        	long endPosition = -1;

            // -1 from binarySearch means the position was not found, and then nothing is copied.
            if (startPosition != -1)
            { 
    			if(extendedDiagnostics){
    				endPosition = reader.binarySearch(endDate);
    			}
    			else
    			{
    				TFACLogger.logger.debug("Setting End Pos to File Length for Auto Collection");
    				endPosition = new File(this.fileName).length();
    			}
				
				TFACLogger.logger.debug("End Position : " + endPosition);
			}
            
            if (endPosition != -1)
            {
        		// With extended diagnostics, the end moves forward to the offset of the next
        		// timestamp after endDate, so that the last in-range entry is copied whole,
        		// including its continuation lines.
        		if (extendedDiagnostics)
        		{
        			TFACLogger.logger.debug("Getting next higher timestamp to : " + endDate );
        			try {
        				endPosition = reader.getNextHigherTimestampOffset(endDate, endPosition);
        			}
                	catch(FileNotFoundException fne){
                		TFACLogger.logger.info("FileEntity FileNotFoundException while trimming : "+fileName);
            			return null;
                	}
        		}
        			    		

    			try (FileOutputStream outputFileStream = new FileOutputStream (trimmedFileName, true)) 
                {
        				
					try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) 
					{
						
						file.seek(startPosition);
						
						TFACLogger.logger.trace("End Position after nextHigherTimestamp : " + endPosition);
						
						// An end position of 0, or any run without extended diagnostics, copies up
						// to the current length of the file.
						if (endPosition == 0 || (!extendedDiagnostics)) 
						{
							endPosition = file.length();
						}
						
						TFACLogger.logger.debug("End Position : " + endPosition);
						
						byte data[] = new byte[4096];
						int numberOfBytesRead = 0;
				
						
		                // Copies in 4096-byte blocks. When fewer bytes than a block remain, a
		                // buffer of exactly the remaining size is read and written, and the loop
		                // ends.
		                while (file.getFilePointer() <= endPosition && numberOfBytesRead != -1)
		                {
		                	long numberOfBytesToRead = endPosition - file.getFilePointer();
		                	
		                	if (numberOfBytesToRead < data.length)
		                	{
		                		byte temp[] = new byte[(int)numberOfBytesToRead];
		                		file.read(temp);
		                		outputFileStream.write(temp);
		                		break;             		
		                	}
		                	else
		                	{
		                		numberOfBytesRead = file.read(data);
		                        outputFileStream.write(data);
		                	}
		                } 
		            
					}
				}
    			
    			catch( IOException e) 
                {
    			    TFACLogger.logger.error("Failed trimming file: " + trimmedFileName + " Cause: " + e.getMessage());
    			    return null;
                }
				
		        long time2 = System.currentTimeMillis() / 1000;
		        TFACLogger.logger.debug("Time taken to write trimmed file : " + (time2 - time1));
        }
            
        }
		catch ( Exception e) 
		{
			StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        e.printStackTrace(pw);
	        TFACLogger.logger.error("Handling Exception: " + e.getMessage() + "StackTrace: " + sw.toString());	        
		}
		finally 
		{	
			reader.closeFile();
		}
		
		File TrimmedFile = new File(trimmedFileName);
		FileEntity fe = null;
		if ( TrimmedFile.exists())
		{
			fe = new FileEntity(TrimmedFile);
			setTrimFile();
			fe.firstTimestamp = null;
			fe.lastTimestamp = null;
			fe.type = type;
		}
		return fe;
	
	}


	/**
	 * Writes the in-range lines to tmpDir + shortName + ".trimmed" in append mode, one line at a
	 * time. Only trimmed, non-blank lines without "Version:" are considered. currDate keeps the
	 * last date seen, so an undated line follows the state of the dated line before it. For a
	 * 10:00–12:00 range: a line at 09:00 is skipped; at 10:30 writing starts; undated lines are
	 * written; at 12:30 writing stops and the loop ends. If the first date at or after the start
	 * is already past the end, nothing is written. The returned entity's lastTimestamp is set only
	 * from the second in-range date, so it stays null when only one dated line is in range.
	 */
	public FileEntity createTrimFile(Date startDate, Date endDate)
	{	

		
		MatchDates md = MatchDates.getInstance();
		Date currDate = null;
	    boolean startTimeFound = false, stopFlag = false;
	    boolean continueWriting= false;
	    // 0 and 1 are neutral starting values: "not before the start" and "after the end". Both
	    // are replaced once the first date is compared.
	    int returnStartDate = 0;
		int returnEndDate = 1;

		
		String lineSep = System.getProperty( "line.separator");
		Date firstTimestampOfFile = null;
		Date lastTimestampOfFile = null;
		
		String trimmedFileName  = Properties.getTmpDir() + shortName + ".trimmed";
		FileOutputStream outputFileStream = null;
		FileEntity fe = null ;
		
		FileReader in = null;
	    BufferedReader reader = null;
	    String sCurrentLine;

		try 
		{
				 
				outputFileStream = new FileOutputStream(trimmedFileName, true);
				
				in = new FileReader(fileName);
				reader = new BufferedReader(in);
				
				TFACLogger.logger.debug("Creating Trim file:" + trimmedFileName + " from: " + fileName);
				

				while ( ((sCurrentLine = reader.readLine()) != null) && !stopFlag )
	            {
					
					String trimmedLine = sCurrentLine.trim();
					
					if (trimmedLine.length()>0)
			    	{
						if (!trimmedLine.contains("Version:"))
			    		{	
	                        DateSearchResult r = null;
							r=md.searchForDate(trimmedLine, this);
							
							if (r!=null){
								currDate = r.getDateFound();
							}
							
	                        if(currDate != null)
	                        {
	                        	TFACLogger.logger.debug("DATE FOUND: " + trimmedLine);
	                        	
	                            // After the start has been passed, returnStartDate is no longer
	                            // recomputed and stays at 0 or above, so from then on only the end
	                            // comparison decides.
	                            if (!startTimeFound)
	                            {
	                            	TFACLogger.logger.debug("CompareStart DateFound:" + currDate + " with startDate: "+startDate);	                            	
	                                returnStartDate = currDate.compareTo( startDate);
	                                TFACLogger.logger.debug("CompareStart Return value: " + returnStartDate);                                 
	                            }
	
	                            if( returnStartDate >=0 )
	                            {                             	     
	                                startTimeFound = true;                              
	                                TFACLogger.logger.debug("CompareEnd DateFound:" + currDate + " with endDate: "+endDate);	                             	                           
	                                returnEndDate = currDate.compareTo( endDate );
	                                TFACLogger.logger.debug("CompareEnd Return value: " + returnEndDate);	                                 
	                            }
	                            
	                            // The First time Found is also after the start time and after the end time.
	                            if( returnStartDate >=0 && returnEndDate > 0)
	                            {
	                            	TFACLogger.logger.debug("The First time Found after the start time is also after the end time");
                                    continueWriting = false;
                                    stopFlag = true;
                                    TFACLogger.logger.debug("Stop Writing Trim File");
	                            }
	                            
	                            if( returnEndDate <= 0 )
	                            {
	                                continueWriting = true; 
	                                TFACLogger.logger.debug("Start/Continue Writing File Date in Window");	            	                            	
	                               	if(firstTimestampOfFile==null)
	                               	{
	                               		firstTimestampOfFile = (Date) (currDate.clone());
	                               	}
	                               	else
	                               	{
	                               		lastTimestampOfFile = (Date) (currDate.clone());
	                               	}	            	                               		
	                            }
	                            
	                            else if( continueWriting == true  )
	                            {
                                    continueWriting = false;
                                    stopFlag = true;
                                    TFACLogger.logger.debug("Stop Writing Trim File");
	                            }
	                        }
					        if(continueWriting)
					        {
	                            String lineWrite = trimmedLine + lineSep;
	                            outputFileStream.write( lineWrite.getBytes());
					        }                        
			    		} 
			    	}
	            }
				
				reader.close();
				reader=null;
				
		}

		catch( FileNotFoundException ef){
			TFACLogger.logger.error("FileEntity : FileNotFoundException in createTrimFile: "+ef.getMessage());
		}
		
		catch( Exception e) 
        {
           TFACLogger.logger.error("FileEntity : Exception in createTrimFile: "+e.getMessage(),e);
        }
		finally{
			try
			{
				outputFileStream.close();
				if(null != reader){
					reader.close();
				}
			}
			catch(Exception e){
				TFACLogger.logger.error("FileEntity : Exception in createTrimFile while closing resources: "+e.getMessage());
			}
		}
		
		
		// The new entity reads size and times from the written copy. The line count comes from
		// FileList.countLines, and the first and last dates are the ones collected during the
		// scan.
		File trimmedFile = new File(trimmedFileName);
		fe = new FileEntity(trimmedFile);
		setTrimFile();
		
		try 
		{
			fe.setNumberOfLines(FileList.countLines(trimmedFileName));
		} 
		catch (IOException e) 
		{
		    TFACLogger.logger.error("FileEntity : IOException in createTrimFile: "+e.getMessage());
		}
		
		fe.firstTimestamp = firstTimestampOfFile;
		fe.lastTimestamp = lastTimestampOfFile;
		
		fe.type = type;
		return fe;
	
	}
	
	
	public void setDatabase(String d)
	{
		database = d;
	}
	
	public String getDatabase()
	{
		return database;
	}
	
	public void setInstance(String i)
	{
		instance = i;
	}
	
	public String getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns the instance name used for scanning. When no instance is set, a synthetic name comes
	 * from the component and path. For a crs component, diskmon.trc gives DISKMON and any other
	 * file gives CRS-SCAN. Otherwise /var/log/messages gives VAR-LOG-MESSAGES, and acfs/event.log
	 * and acfs/acfs.log give ACFS-EVENT and ACFS-LOG. Anything else returns an empty string. The
	 * path checks are not reached for a crs component.
	 */
	public String getScanInstance(){
		
		String inst = instance;
		
		if(inst == null)
			inst = "";
		
		if (inst.equals("") && getComponent() != null)
		{
			if(getComponent().equalsIgnoreCase("crs"))
			{
				if(getFileName().contains("diskmon.trc"))
				{
					inst = "DISKMON";
				}
				else
				{
					inst = "CRS-SCAN";
				}
			}
			else if(getFileName().equals(File.separator + "var" + File.separator + "log" + File.separator + "messages"))
				inst = "VAR-LOG-MESSAGES";
			else if(getFileName().contains("acfs" + File.separator + "event.log"))
				inst = "ACFS-EVENT";
			else if(getFileName().contains("acfs" + File.separator + "acfs.log"))
				inst = "ACFS-LOG";

		}
		
		TFACLogger.scanlogger.debug("getScanInstance file name: " + getFileName() + " instance: " + inst);
		return inst;
		
	}
	
	public void setCluster(String c)
	{
		cluster = c;
	}
	
	public String getCluster()
	{
		return cluster;
	}
	
	/**
	 * Prints to printWriter the full path of every stored file that matches the filters, using the
	 * metadata index when indexInventory is set and the entity store otherwise. Both paths drop
	 * records for files that no longer exist. Failures are logged, not thrown.
	 */
	public static void getFilesFromStore(PrintWriter printWriter, HashMap<String,String> filterHash) throws DatabaseException
	{
		Transaction txn = null;

		boolean showAll = false;
		try
		{

			TFACLogger.logger.debug("getFilesFromStore: Pattern Matching Started for " + filterHash.get("filelike"));
			
			// hashSize counts only the recognised filter keys. With more than one, the index path
			// loads each stored entity to apply the extra filters.
			int hashSize = 0;
			for (String key: filterHash.keySet())
			{
				if(key.equalsIgnoreCase("filelike") ||
						 key.equalsIgnoreCase("dirlike") ||
						 key.equalsIgnoreCase("database") ||
						 key.equalsIgnoreCase("instance") ||
						 key.equalsIgnoreCase("component") ||
						 key.equalsIgnoreCase("file_type"))
					hashSize++;
			}
			
			TFACLogger.logger.debug("Filter Hash Size: " + hashSize);
			
			Pattern pattern = null;
			
			// A '*' in filelike changes the caller's map. filelike becomes one literal piece for
			// the index query, and the full value becomes a regex with each '*' turned into ".*".
			// For example, "alert*" gives "alert" and "alert.*". "*alert*.log" splits into "",
			// "alert" and ".log", and since the first piece is blank the last one, ".log", is
			// used. A bare "*" gives an empty string.
			if(filterHash.containsKey("filelike")){
				String value = filterHash.get("filelike");
				if(value.contains("*")){
					String realName = "";
					String[] valueArray = value.split("\\*");
					if(valueArray.length == 0)
						realName = "";
					else if(valueArray[0].trim().equals(""))
						realName = valueArray[valueArray.length - 1];
					else
						realName = valueArray[0];
					
					filterHash.put("filelike",realName );
						
					String regexValue = value.replace("*", ".*");
					TFACLogger.logger.debug("Value to search:" + realName + ",Regex to be applied:" + regexValue);
					pattern = Pattern.compile(regexValue);
					
				}
			}
			
			
			
			if (Global.indexInventory)
			{
				TFACLogger.logger.debug("getFilesFromStore: indexInventory set to TRUE ");
				String location = Properties.outputDir + File.separator + "index_metadata";
				TFAIndexSearcher searcher =  new TFAIndexSearcher(Properties.getTFAHome(), location);
				
				
				// Only runs when filelike is given, so hashSize is at least 1 inside. show=all
				// queries every file record and removes show from the map. regex=back puts a
				// leading '*' in front of the name.
				if (filterHash.containsKey("filelike"))
				{
					// check for hits
					String jsonQString =
						"{\"data_type\": \"file";
					if (filterHash.containsKey("show") && filterHash.get("show").equalsIgnoreCase("all"))
					{
						jsonQString += "\"}";
						filterHash.remove("show");
						showAll = true;
					
					} else if (filterHash.containsKey("regex") && filterHash.get("regex").equalsIgnoreCase("back")) {
						jsonQString += "\",\"source_file\": \"*" + filterHash.get("filelike") + "\"}";
					} else
						jsonQString += "\",\"source_file\": \"" + filterHash.get("filelike") + "\"}";
					TFACLogger.logger.debug("getFilesFromStore: jsonQString: " + jsonQString);
					int hits = searcher.getSearchHits(jsonQString);
					TFACLogger.logger.debug("getFilesFromStore: hits: " + hits);
					if (hits > 0)
					{
						List<HashMap<String,String>> result_records = TFAIndexUtils.parseJSONToHash(searcher.search(jsonQString));
						String filename ="" ,filefullpath="";
						for (int i = 0; i < result_records.size(); i++) {

							filename = "";
							filefullpath = "";
							
							if (hashSize == 1) {
								filefullpath= (result_records.get(i).get("source_path")).trim();
								filename = (result_records.get(i).get("source_file")).trim();
							}
							else if (hashSize > 1) {

								FileEntityDA feda = new FileEntityDA();
								FileEntity fe = feda.pIdx.get((result_records.get(i).get("source_path")).trim());
								if (fe != null) {
									// Each non-empty filter must be a substring of the matching
									// field. A null base directory, database or instance fails its
									// filter, and a record no longer in the store is skipped.
									if (((filterHash.containsKey("dirlike") && !filterHash.get("dirlike").equalsIgnoreCase(""))&& (fe.getBaseDirectory() == null || !fe.getBaseDirectory().contains(filterHash.get("dirlike")))) ||
											((filterHash.containsKey("database") && !filterHash.get("database").equalsIgnoreCase(""))&& (fe.getDatabase() == null || !fe.getDatabase().contains(filterHash.get("database")))) ||
											((filterHash.containsKey("instance") && !filterHash.get("instance").equalsIgnoreCase(""))&& (fe.getInstance() == null || !fe.getInstance().contains(filterHash.get("instance")))) ||
											((filterHash.containsKey("component") && !filterHash.get("component").equalsIgnoreCase(""))&& !fe.getComponent().contains(filterHash.get("component"))) ||
											((filterHash.containsKey("file_type") && !filterHash.get("file_type").equalsIgnoreCase(""))&& !fe.getType().contains(filterHash.get("file_type"))))
										continue;
									else
									{
										filefullpath = fe.getFileName();
										filename = fe.getShortName();
									}
								} else {
									continue;
								}

							}	
								if (new File(filefullpath).exists()) {
									if (showAll == false ||(showAll == true && filename.contains(filterHash.get("filelike"))))
									{
										TFACLogger.logger.trace("Found Match For searchInventory " + filefullpath);
										// On this path the regex is searched in the short name.
										// The store path below searches it in the full path.
										if (pattern != null) {
											if (pattern.matcher(filename).find()) {
												TFACLogger.logger.debug("Regex match found:" + filename);
												printWriter.println(filefullpath);
											}
										}else
										{
											printWriter.println(filefullpath);
										}
									}
								}
									else
								{
									/* file does not exist, purge the index */
									TFACLogger.logger.debug("Purge JSON query - " + jsonQString);
									// Deleting needs the metadata indexer, so one is created for
									// the index_metadata location if none exists yet.
									if (IndexGlobals.metadataIndexer == null)
									{
										String loc = Properties.outputDir + File.separator + "index_metadata";
										TFAIndexer.setMDInstance (Properties.getTFAHome(), loc);
									}
									TFAIndexManager.delete("{\"data_type\": \"file\",\"source_path\": \"" + filefullpath + "\"}", "metadata");
									continue;
								}
						}
						
					}
				}

				

			} else {
				TFACLogger.logger.info("getFilesFromStore: indexInventory set to FALSE ");

				// The cursor reads uncommitted data inside a transaction that is always aborted in
				// finally, never committed.
				txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
				CursorConfig cc = new CursorConfig();
				cc.setReadUncommitted(true);
				PrimaryIndex<String, FileEntity> files = DbManager.getInstance().getAllEntities(FileEntity.class);

				EntityCursor<FileEntity> featureCursor = files.entities(txn,cc);
				
				long counter = 0;
				try
				{
					for (FileEntity fe : featureCursor) 
					{
						counter++;
						
						// Same substring filters as the index path, with filelike tested against
						// the short name. component and type are dereferenced without a null
						// check.
						if ((filterHash.containsKey("filelike") && !filterHash.get("filelike").equalsIgnoreCase("")&& !fe.getShortName().contains(filterHash.get("filelike"))) ||
							(filterHash.containsKey("dirlike") && !filterHash.get("dirlike").equalsIgnoreCase("")&& (fe.getBaseDirectory() == null || !fe.getBaseDirectory().contains(filterHash.get("dirlike")))) ||
							(filterHash.containsKey("database") && !filterHash.get("database").equalsIgnoreCase("")&& (fe.getDatabase() == null || !fe.getDatabase().contains(filterHash.get("database")))) ||
							(filterHash.containsKey("instance") && !filterHash.get("instance").equalsIgnoreCase("")&& (fe.getInstance() == null || !fe.getInstance().contains(filterHash.get("instance")))) ||
							(filterHash.containsKey("component") && !filterHash.get("component").equalsIgnoreCase("")&& !fe.getComponent().contains(filterHash.get("component"))) ||
							(filterHash.containsKey("file_type") && !filterHash.get("file_type").equalsIgnoreCase("")&& !fe.getType().contains(filterHash.get("file_type"))))
							continue;
						else
						{
							if(!new File(fe.getFileName()).exists())
							{
								TFACLogger.logger.debug("Deleting File from BDB" + fe.getFileName());
								files.delete(fe.getFileName());
								continue;
							}
							else
							{
								TFACLogger.logger.info("Found Match For searchInventory" + fe.getFileName());
								if(new File(fe.getFileName()).exists())
								{
									if(pattern != null)
									{
										if(pattern.matcher(fe.getFileName()).find())
										{
											TFACLogger.logger.debug("Regex match found:" + fe.getFileName());
											printWriter.println(fe.getFileName());
										}	
									}else
									{
										printWriter.println(fe.getFileName());
									}
									
								}
								
							}
							
						}
						
					}
				}

				catch(Exception e)
				{
					TFACLogger.logger.error("Exception in retreiving file list from BDB store: " + e.getMessage(),e);
				}
				finally 
				{
					if (featureCursor != null) 
					{
						featureCursor.close();
					}
					if (txn!=null)
					{
						txn.abort();
						txn = null;
					}
					
					TFACLogger.logger.info("getFilesFromStore: Pattern Matching Ended. No. of files: "+counter);
				}
			}
		}
		catch(Exception e)
		{
			TFACLogger.logger.error("Exception in retreiving files from store/index: " + e.getMessage(),e);
		}
	}
	
	/**
	 * Rebuilds the file records in the metadata index from the entity store. It counts the
	 * existing file records, and an index that does not exist yet counts as zero. It makes sure an
	 * indexer exists, deletes all file records if there were any, and then indexes one record per
	 * entity with short name, path and type, using "NULL" when the type is null. Each record is
	 * committed on its own. Global.dumpInventoryData is true for the duration.
	 */
	public static void dumpFilesFromStoreToLucene() throws DatabaseException
	{	
		Global.dumpInventoryData = true;
		try
		{
			Transaction txn = null;
			int hits=0;
			TFACLogger.logger.info("getFilesFromStore: Dumping to lucene started..");
			
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<String, FileEntity> files = DbManager.getInstance().getAllEntities(FileEntity.class);

			EntityCursor<FileEntity> featureCursor = files.entities(txn,cc);
			
			long counter = 0;
			try
			{
				String location = Properties.outputDir + File.separator + "index_metadata";
				
				String jsonQString = "{\"data_type\": \"file\"}";
				try
				{
					TFAIndexSearcher searcher =  new TFAIndexSearcher(Properties.getTFAHome(), location);
					
					hits =searcher.getSearchHits(jsonQString);
				}
				catch(IndexNotFoundException e)
				{
					TFACLogger.inventorylogger.info("Metadata index not existed");
				}
				if (null == IndexGlobals.metadataIndexer) 
				{
					TFAIndexer.setMDInstance(Properties.getTFAHome(), location);
				}
				
				if (hits > 0)
				{
					TFACLogger.logger.debug("Purging metadata index to recreate");
					TFAIndexManager.delete(jsonQString, "metadata");
				}
				for (FileEntity fe : featureCursor) 
				{
					counter++;
					TFACLogger.logger.debug("Parsing through file: " + fe.getFileName());
					jsonQString = "{\"data_type\": \"file\",\"source_file\": \"" + fe.getShortName() + "\",\"source_path\": \"" + fe.getFileName();
					if(fe.getType() != null)
						jsonQString += "\",\"file_type\": \"" + fe.getType() + "\"}";
					else
						jsonQString += "\",\"file_type\": \"" + "NULL" + "\"}";
					
					
					IndexGlobals.metadataIndexer.indexRecord(jsonQString); 
					IndexGlobals.metadataIndexer.commit();
				}
			}
			catch (CorruptIndexException cie)
			{
				Global.fixIndexCorruption = true;
				IndexGlobals.metadataIndexer = null;
				TFACLogger.logger.error("CorruptIndexException: Failed to add document to the index", cie);
			}
			catch(Exception e)
			{
				TFACLogger.logger.error("Exception in dumping files from store to xml: " + e.getMessage(),e);
			}
			finally 
			{
				if (featureCursor != null) 
				{
					featureCursor.close();
				}
				if (txn!=null)
				{
					txn.abort();
					txn = null;
				}
				
				TFACLogger.logger.info("getFilesFromStore: Dumping to lucene Ended. No. of files: "+counter);
			}
		}
		catch(Exception e)
		{
			TFACLogger.logger.error("Exception in dumping files from store to lucene: " + e.getMessage(),e);
		}
		Global.dumpInventoryData = false;
	}
	
	/**
	 * Writes Properties.inventoryXMLFile as <files> with the CRS, session and system time zones
	 * when known, followed by one dumpXML element per stored file. Entities whose file is missing
	 * are deleted instead of written. The count and total byte size of the written files are
	 * published to FileList and Global, and only after that is the transaction committed.
	 */
	public static void dumpFilesFromStoreToXML() throws DatabaseException
	{
		Transaction txn = null;
		long counter = 0,size=0;
		
		try
		{
			
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<String, FileEntity> files = DbManager.getInstance().getAllEntities(FileEntity.class);
			
			EntityCursor<FileEntity> featureCursor = files.entities(txn, cc);
			FileWriter   fstream = null;
			BufferedWriter br = null;
			try
			{
				fstream = new FileWriter(Properties.inventoryXMLFile);
				br = new BufferedWriter(fstream);
				br.write("<files>\n");
				
				String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
				if (crsTimeZone != null)
				{
					br.write("<CRS_TZ>"+crsTimeZone+"</CRS_TZ>\n");
				}
				
				String dbTimeZone = Properties.timezone;
				if (dbTimeZone != null)
				{
					br.write("<session_TZ>"+dbTimeZone+"</session_TZ>\n");
				}
						
				
				br.write("<system_TZ>"+TimeZone.getDefault().getDisplayName()+"</system_TZ>\n");
				
				for (FileEntity fe : featureCursor) 
				{
					if(!new File(fe.getFileName()).exists())
					{
						TFACLogger.logger.debug("Deleting File from BDB" + fe.getFileName());
						files.delete(fe.getFileName());
						continue;
					}
					br.write(fe.dumpXML());
					counter++;
					size += fe.getFileSize();
				}
				br.write("</files>");
				// Closing the BufferedWriter flushes it and also closes fstream, which is closed a
				// second time below.
				br.close();
								
				FileList.fileCount = counter;
				FileList.totalFileSize = size;
				
				Global.DBfileCount = counter;
				Global.DBfileSize = size;
				
				
				
				TFACLogger.logger.info("Total files found in database: "+counter);
				featureCursor.close();
				featureCursor = null;
				
				txn.commit();
				txn = null;

				fstream.close();
				fstream=null;

			}
			catch(Exception e)
			{
				TFACLogger.logger.error("Exception in dumping files from store to xml: " + e.getMessage(),e);
			}
			finally 
			{
				if (featureCursor != null) 
				{
					featureCursor.close();
				}
				if (txn!=null)
				{
					txn.abort();
					txn = null;
				}
				if(null != fstream){
					fstream.close();
				}
				if(null != br){
					br.close();
				}
			}
		}
		catch(Exception e)
		{
			TFACLogger.logger.error("Exception in dumping files from store to xml: " + e.getMessage(),e);
		}
	}

	/**
	 * Sends every stored entity to two database procedures over JDBC: saveTraceFile with eleven
	 * values and saveTraceFileType with the path, type and date pattern. It commits after each
	 * 1000 entities, so with 2500 entities commits happen at 1000 and 2000. Missing dates are sent
	 * as SQL NULL timestamps.
	 */
	public static void dumpFilestoOracle() throws DatabaseException
	{
		
		int batchSize = 1000;
		long counter=0;
		PrimaryIndex<String, FileEntity> files = DbManager.getInstance().getAllEntities(FileEntity.class);

		EntityCursor<FileEntity> featureCursor = files.entities();
		Connection conn = null;
		PreparedStatement preparedStatement = null;
		PreparedStatement preparedStatement1 = null;
		try
		{
			
			conn = OracleJdbc.getConnection();
			conn.setAutoCommit(false);
			
			if ( conn != null)
			{	
				preparedStatement = conn.prepareStatement(
					"begin tfa_v2.saveTraceFile( " +
					"                    srBugNum => ?,  " +
					"                     fileName => ?, " +
					"                     fileSize => ?, " +
					"                    firstTimestamp => ?,  " +
					"                     lastTimestamp => ?,  " +
					"                     lastUpdated => ?, " +
					"                    hostname => ?,  " +
					"                    databaseName => ?, " +
					"                    clusterName => ?,  " +
					"                    instanceName => ?, " +
					"                    fileType => ? " +
					"                    ); end;");
				
				preparedStatement1 = conn.prepareStatement(
					"begin tfa_v2.saveTraceFileType( " +
					"                    fileName => ?,  " +
					"                     fileType => ?, " +
					"                    dateFormat => ?" +
					"                    ); end;");
				
				String firstTimestamp = "";
				String lastTimestamp = "";
				
                for (FileEntity fe : featureCursor)
                {
                	firstTimestamp = "";
                	lastTimestamp = "";
                	
                	try{
                		firstTimestamp = fe.getFirstTime().toString();
                		lastTimestamp = fe.getLastTime().toString();
                	}
                	catch(Exception e1){
                	}
                		
                	Timestamp ft = null;
                	Timestamp lt = null;
                	Timestamp lm = null;
                	
                	if (fe.getFirstTime() != null)
                	{
                		ft = new Timestamp(fe.getFirstTime().getTime());
                	}
                	if (fe.getLastTime() != null)
                	{
                		lt = new Timestamp(fe.getLastTime().getTime());
                	}
                	if (fe.getLastModified() != null)
                	{
                		lm = new Timestamp(fe.getLastModified().getTime());
                	}
                	
                	
				    // Parameter positions must follow the placeholders in the prepared call text
				    // above. fileSize is unboxed by setLong.
				    preparedStatement.setString (1, Properties.getInstance().getSrOrBugNum());
				    preparedStatement.setString (2, fe.getFileName());
				    preparedStatement.setLong (3, fe.getFileSize());
				    preparedStatement.setTimestamp (4, ft);
				    preparedStatement.setTimestamp (5, lt);
				    preparedStatement.setTimestamp (6, lm);
				    preparedStatement.setString (7, fe.getHostname());
				    preparedStatement.setString (8, fe.getDatabase());
				    preparedStatement.setString (9, fe.getCluster());
				    preparedStatement.setString (10, fe.getInstance());
				    preparedStatement.setString (11, fe.getType());
				    
				    preparedStatement.execute(); 
				    
				    
				    preparedStatement1.setString (1, fe.getFileName());
				    preparedStatement1.setString (2, fe.getType());
				    preparedStatement1.setString (3, fe.getDatePattern());
				    
				    preparedStatement1.execute(); 
				    
				    counter++;
				    
				    if(counter%batchSize==0) {
				    	TFACLogger.logger.info("Committed " + counter + " entities to database");
				    	conn.commit();
				    }
				}
                TFACLogger.logger.info("Total files found in database: " + counter);

				
			}
		}
		catch( Exception e) 
        {
			TFACLogger.logger.error("Exception: " + e.getMessage(), e);
        }
		finally
		{
			featureCursor.close();
			try {
				preparedStatement.close();
				preparedStatement1.close();
				conn.close();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	public void setDatePattern(String p)
	{
		
		TFACLogger.logger.debug(getFileName()+":"+getType()+":"+p );
		
		datePattern=p;
	}
	
	public String getDatePattern()
	{
		return datePattern;
	}
	/**
	 * Acts only when firstModified is null. It copies lastModified into it and writes the entity
	 * back with store(), so callers such as doesFileContainDates have a store side effect.
	 */
	public void validateFirstModified() {
		if (getFirstModified() == null) {
			if (getLastModified() != null) {
				TFACLogger.collectionlogger.info("PFWNFT 2 File " + shortName
						+ " does not have set firstModified attribute.Setting to " + getLastModified());
				setFirstModified(getLastModified());
			} else {
				TFACLogger.collectionlogger.info("PFWNFT 2 File " + shortName
						+ " does not have set firstModified/lastModified attributes. Setting to " + getLastModified());
				setFirstModified(getLastModified());
				setLastModified(getLastModified());
			}
			this.store();
		}

	}

	/**
	 * Returns true when the file's dates overlap the range. A null start defaults to
	 * firstTimestamp, or the epoch; a null end defaults to lastTimestamp, or the largest Date. If
	 * either content date is missing, all four comparisons use lastModified, which must then be
	 * non-null. For the range 10:00–12:00 and a file spanning 08:00–11:00, the second rule
	 * matches. For a file spanning 13:00–14:00, first modified at 11:30, only the last rule
	 * matches.
	 */
	public boolean doesFileContainDates(Date startDate, Date endDate)
	{   
		Date sd = startDate;
		Date ed = endDate;
	
		validateFirstModified();
		
		if (sd==null){
			sd = firstTimestamp;
			
			// check for possible null firstTimeStamp
			if (sd == null) {
				// set to the smallest possible date
				sd = new Date(0);
			}
		}  
		if (ed==null){
			ed = lastTimestamp;
			// check for possible null lasttimestamp
			if (ed == null) {
				// set to the largest posible date
				ed = new Date(Long.MAX_VALUE);
			}
		}
		
		if (firstTimestamp == null) {
			TFACLogger.logger.debug("First timestamp is null for "+ this.fileName);
		}
		if (lastTimestamp == null) {
			TFACLogger.logger.debug("Last timestamp is null for " + this.fileName);		
		}
		
		// m and n compare the first date with the start and end; x and y do the same for the last
		// date.
		Integer m=null, n=null, x=null, y=null;
		if (firstTimestamp != null) {
			m = firstTimestamp.compareTo(sd);
			n = firstTimestamp.compareTo(ed);
		}
		if (lastTimestamp != null) {
			x = lastTimestamp.compareTo(sd);
			y = lastTimestamp.compareTo(ed);
		}		
		
		if (firstTimestamp == null || lastTimestamp == null){
			m = this.lastModified.compareTo(sd);
			n = this.lastModified.compareTo(ed);
			x = this.lastModified.compareTo(sd);
			y = this.lastModified.compareTo(ed);
		}
		
		
		
		// m >= 0 && n <= 0 then the file is within the start/end date range
		if (m >= 0 && n <= 0)
		{
			TFACLogger.logger.debug(this.fileName + " is between start and end date START " + startDate + " END " + endDate);
			
			return true;
		}
		
		// x >= 0 && y <= 0 then the file is within the start/end date range
		else if (x >= 0 && y <= 0)			
		{
			TFACLogger.logger.debug(this.fileName + " is between start and end date START " + startDate + " END " + endDate);
			return true;
		}
		
		// m < 0 && y > 0 then the file starts before our range but finishes after it
		else if (m < 0 && y > 0)
		{
			TFACLogger.logger.debug(this.fileName + " starts before the range and ends after the range START " + startDate + " END " + endDate);
			return true;
		}
		
				
		// Ends at or after the end date and was first modified no later than the end date
		else if (y >= 0 && this.firstModified.compareTo(ed) <=0)
		{
			TFACLogger.logger.debug(this.fileName + " is modified between range START " + startDate + " END " + endDate);
			return true;
		}
		
		else{
			return false;
		}
	}
	
	
	public void dumpBasicInfo()
	{


		System.out.println("############################################");	
		System.out.println("File: " + shortName + "");
		System.out.println("");	

		// Each line has its own try, so a null timestamp only drops that line instead of ending
		// the dump.
		try{System.out.println("     Full Path: " + fileName );}catch(Exception e){}
		try{System.out.println("     Type: " + type );}catch(Exception e){}
		try{System.out.println("     Size: " + fileSize );}catch(Exception e){}
		try{System.out.println("     First Time: " + firstTimestamp.toString() );}catch(Exception e){}
		try{System.out.println("     Last Time: " + lastTimestamp.toString() );}catch(Exception e){}
			
	}
	public boolean fileExists() {
		File f = new File(fileName);
		
		return f.exists();
	}
	
	public void setBaseDirectory(String d)
	{
		baseDirectory=d;
	}
	
	public String getBaseDirectory()
	{
		return baseDirectory;
	}
	
	public void setShortName(String n)
	{
		shortName=n;
		isCore = shortName.matches("core\\.[0-9]+");
	}
	
	public String getShortName()
	{
		return shortName;
	}
	
	public String toString()
	{
		return shortName;
	}
	
	public void setTrimFile(){
		this.isTrimFile = true;
	}
	
	public void printFileDetails(){		
		TFACLogger.logger.info("##################################################");
		TFACLogger.logger.info("File: " + fileName);
		TFACLogger.logger.info("....Last Modified: " + lastModified);
		TFACLogger.logger.info("....File Type: " + type);
		TFACLogger.logger.info("....First Time: " + firstTimestamp);
		TFACLogger.logger.info("....Last Time: " + lastTimestamp);
		TFACLogger.logger.info("....Size: " + fileSize);
		TFACLogger.logger.info("....Database: " + database);
		TFACLogger.logger.info("....Instance: " + instance);
		TFACLogger.logger.info("....Component: " + component);
		TFACLogger.logger.info("....Base Directory: " + baseDirectory);
		TFACLogger.logger.info("....Number of lines: " + numberOfLines);
		TFACLogger.logger.info("....Sampling Row Number First: " + samplingRowNumberFirst);
		TFACLogger.logger.info("....Sampling Row Number Last: " + samplingRowNumberLast);
		TFACLogger.logger.info("....Date Pattern: " + datePattern);
		TFACLogger.logger.info("....Sampling Size: " + samplingSize);
		
	}
	
	/**
	 * With a writer, prints one '!'-separated line: path, modified time, type, first and last
	 * dates in MMM/dd/yy HH:mm, size in thousands of bytes by integer division (2500 bytes prints
	 * 2), and host. A null host falls back to the local host name. Without a writer, it logs the
	 * details at debug level.
	 */
	public void printFileDetails(PrintWriter pw, String host){	

		if(pw != null){
			
			SimpleDateFormat	simpleDateFormat = new SimpleDateFormat("MMM/dd/yy HH:mm");
			
			String ft = "";
			String lt = "";
			String lm = "";

			if (null != firstTimestamp)
			{
				ft = simpleDateFormat.format(firstTimestamp);
			}
			
			if (null != lastTimestamp)
			{
				lt = simpleDateFormat.format(lastTimestamp);
			}
			
			if (null != lastModified)
			{
				lm = simpleDateFormat.format(lastModified);
			}
			
			if(host == null)
				pw.println(fileName + "!" + lm + "!" + type + "!" + ft + "!" + lt + "!" + fileSize/1000 + "!" + Properties.getHostName());
			else
				pw.println(fileName + "!" + lm + "!" + type + "!" + ft + "!" + lt + "!" + fileSize/1000 + "!" + host);
		}
		else
		{
			TFACLogger.logger.debug("##################################################");
			TFACLogger.logger.debug("File: " + fileName);
			TFACLogger.logger.debug("....Last Modified: " + lastModified);
			TFACLogger.logger.debug("....File Type: " + type);
			TFACLogger.logger.debug("....First Time: " + firstTimestamp);
			TFACLogger.logger.debug("....Last Time: " + lastTimestamp);
			TFACLogger.logger.debug("....Size: " + fileSize);
		}
		
	}
	
	public void writeFileDetails(BufferedWriter bw){		
		try
		{
			bw.write("##################################################\n");
			bw.write("File: " + fileName + "\n");
			bw.write("....Last Modified: " + lastModified + "\n");
			bw.write("....File Type: " + type + "\n");
			bw.write("....First Time: " + firstTimestamp + "\n");
			bw.write("....Last Time: " + lastTimestamp + "\n");
			bw.write("....Size: " + fileSize + "\n");
			bw.write("....Instance: " + instance + "\n");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setTimestampOffset(List<Integer> offsets)
	{
		this.timestampOffset = offsets;
	}
	
	
	public List<Integer> getTimestampOffset()
	{
		return this.timestampOffset;
	}
	
	
	public String getComponent()
	{
		return component;
	}
	
	public String getCategory()
	{
		return category;
	}
	
	public void setAlsoCollectFor(String s)
	{
		this.alsoCollectFor = s;
	}
	
	public String getAlsoCollectFor() {
		return this.alsoCollectFor;
	}
	
	public void setComponent(String c)
	{
		component = c;
	}
	
	public void setLastModified(Date d)
	{
		lastModified=d;
	}
	
	public void setSamplingRowNumberFirst(int i)
	{
		samplingRowNumberFirst=i;
	}
	
	public void setSamplingRowNumberLast(int i)
	{
		samplingRowNumberLast=i;
	}
	
	public void setSamplingSize(int i)
	{
		samplingSize=i;
	}
	
	public void setHostName(String h)
	{
		hostName=h;
	}
	
	public void setUseDfOnly(boolean b)
	{
		useDfOnly = b;
	}

	public void setKeepHeaderLines(long keepHeaderLines)
	{
		this.keepHeaderLines = keepHeaderLines;
	}
	
	public boolean isUseDfOnly()
	{
		return useDfOnly;
	}
	
	public long getKeepHeaderLines()
	{
		return this.keepHeaderLines;
	}

	/**
	 * Deletes every stored FileEntity through a read-uncommitted cursor and commits. It returns
	 * true if at least one entity was deleted, false for an empty store, and aborts the
	 * transaction on failure.
	 */
	public static boolean deleteAllFileEntities()
	{
		
		boolean result = false;
		Transaction txn = null;
		EntityCursor<FileEntity> featureCursor = null;

		try
		{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<String, FileEntity> files = DbManager.getInstance().getEntityStore().
					getPrimaryIndex(String.class, FileEntity.class);
			

			featureCursor = files.entities(txn, cc);
			

			for (FileEntity fe : featureCursor) 
			{
				files.delete(fe.getFileName());
				result = true;
			}
			
			//Close the cursors.
			featureCursor.close();
			featureCursor = null;
			
			txn.commit();
			txn = null;
		}
		catch(Exception e)
		{
			TFACLogger.logger.error("Exception in deleteAllFileEntities: " + e.getMessage(),e);
		}
		finally 
		{
			if (featureCursor != null)
			{
				featureCursor.close();
			}
			
			if (txn!=null)
			{
				txn.abort();
				txn = null;
			}
		}
		
		return result;
	}
	
    /*
     * Overriding equals() to compare two fileEntity objects
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object einheit) {
        // Entities are equal only when they have exactly the same class and the same path.
        // Subclasses never equal this class. getFileName must be non-null on the receiver.
        boolean isEqual= false;
        
        if (einheit != null && einheit.getClass() == this.getClass()) {
        	FileEntity eInheit = (FileEntity) einheit;
            if ( this.getFileName().equals(eInheit.getFileName())) {
                isEqual= true;
            }
        }
        
        return isEqual;
    }
    
	/*
	* Overriding hashCode()
	*/
  @Override
  public int hashCode() {
    int hashno = 1;
    // Matches equals by hashing only the path: 31 plus the path's hash, or 31 when the path is
    // null.
    hashno = 31 * hashno + (null == this.getFileName() ? 0 : this.getFileName().hashCode());        
    return hashno;
  }
  
  /**
   * Writes this entity through the given accessor inside its own transaction. On any exception the
   * transaction is aborted and a generic error is logged, and nothing is thrown to the caller.
   */
  public void store(FileEntityDA feda)
  {
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		try 
		{
			feda.pIdx.put(txn,this);
			txn.commit();

		}
		catch(Exception e)
		{
			if (txn!=null)
			{
				txn.abort();
				txn = null;
			}
			
			TFACLogger.logger.error("FileEntity: Caught Exception in storing FileEntity.");
		}
  }

  public long getOffset() {
	return offset;
  }

  public void setOffset(long offset) {
	this.offset = offset;
  }
  
  public int getOffsetFromTimeStamp() {
  	return offsetFromTS;
  }

  public void setOffsetFromTimeStamp(int offsetFromTimeStamp) {
	this.offsetFromTS = offsetFromTimeStamp;
  }


  /**
   * Synchronized on this entity, so concurrent store calls on the same object run one at a time. A
   * lock conflict aborts the transaction and is logged, and the write is not retried.
   */
  public synchronized void store()
  {

		Transaction txn = null;
		try 
		{

			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			FileEntityDA feda = new FileEntityDA();
			
			try 
			{
				
				feda.pIdx.put(this);
				txn.commit();

			} catch (LockConflictException dbe) { 
				
				TFACLogger.logger.error("################# " + dbe.getMessage()+" : caught Lock conflict");
				
				try { 
					if (txn != null) {
						txn.abort();
					} 
				} catch (DatabaseException e) { 
					TFACLogger.logger.error("txn abort failed: " + e.toString()); 
				} 
			}
		}
		catch(DatabaseException e)
		{
			TFACLogger.logger.error("Initial Transaction Try failed: " + e.toString(),e);
		}
  }
	
  /**
   * Looks up each path and deletes the entity if one exists. Unknown paths are ignored, and a
   * repeated path finds nothing the second time. It returns true if anything was deleted, then
   * commits; on failure it aborts.
   */
  public static boolean deleteFileEntities(List<String> commitedFiles)
  {
		
		boolean result = false;
		Transaction txn = null;

		try
		{
			
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<String, FileEntity> files = DbManager.getInstance().getEntityStore().
					getPrimaryIndex(String.class, FileEntity.class);
			
			for(String file : commitedFiles) {

				FileEntity fobj = files.get(file);
				if(null != fobj) {
					TFACLogger.logger.info("deleting metadata for : " + fobj.getFileName());
					files.delete(fobj.getFileName());
					result = true;
				}
			}
			
			txn.commit();
			txn = null;
		}
		catch(Exception e)
		{
			TFACLogger.logger.error("Exception in deleteFileEntities: " + e.getMessage(),e);
		}
		finally 
		{
			
			if (txn!=null)
			{
				txn.abort();
				txn = null;
			}
			
		}

		
		return result;
	}

  /**
   * Returns {"Result":[...]} with one object per known path: short name, absolute path, component,
   * date pattern, and last modified as MM/dd/yyyy HH:mm:ss. Unknown paths are skipped. An
   * exception, such as a null modification time, ends the loop, and the objects built so far are
   * still returned because the result is assembled in finally.
   */
  public static String getFileMetadata ( List<String> filename ) throws DatabaseException
  {
	  JsonArrayBuilder jarray = Json.createArrayBuilder();
	  JsonObject json=null;
	  SimpleDateFormat simpledateformat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

		try
		{

			FileEntityDA feda = new FileEntityDA();
			
			for(String f: filename)
			{
				FileEntity fe = feda.pIdx.get(f);

				if (fe != null)
				{
					TFACLogger.logger.debug("File match found:" + fe.getFileName());
					JsonObjectBuilder jobj = Json.createObjectBuilder();				
					
					jobj.add("file_name",fe.getShortName());
					jobj.add("absolute_path",fe.getFileName());
					jobj.add("component",Objects.toString(fe.getComponent(), ""));
					jobj.add("date_pattern",Objects.toString(fe.getDatePattern(), ""));
					jobj.add("last_modified",simpledateformat.format(fe.getLastModified()));
					
					jarray.add(jobj);
					
				}
				
			}
		}
		catch(Exception e)
		{
			TFACLogger.logger.error("Exception in retrieving file list from BDB store: " + e.getMessage(),e);
		}
		finally 
		{
			JsonObjectBuilder jresult = Json.createObjectBuilder();
			jresult.add("Result", jarray.build());
			json = jresult.build();
		}
		return json.toString();

  }
}
