/*
 * Checks whether database instances are up, runs SQL through sqlplus as their owner, and stores,
 * finds and deletes string-map records in a Lucene index. Record methods use the shared file index
 * held in IndexGlobals.dataIndexer when no cache is given, or else the given BaseCache's reader
 * and writer, and they commit after each change. Timestamps come in as local yyyyMMddHHmmssSSS
 * text and are kept as UTC digits in point, stored and doc-values fields, so exact, range and
 * newest-first queries agree. Score records are rewritten by delete-then-reindex, and
 * manageResource flips resource status and cascades score updates.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.BaseCache;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;

/**
 * All members are static, so the discovery cache, the formatters and the index access are shared
 * by every caller in the process; document adds and deletes run while holding the class lock.
 */
public class TFADbUtlHelper
{
    /**
     * Time of the last pmon scan in isDbRunning; the scan is repeated once this is more than a
     * minute old.
     */
    public static Date              lastRefresh;
    /**
     * Maps instance name to pmon process id from the last scan; each rescan replaces the whole
     * map, so stopped instances drop out at the next scan.
     */
    public static HashMap<String, String>  dbsRunning = new HashMap<String, String>();
    // date standard formatters
    private static DateFormat       df       = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * df reads and writes local-time yyyyMMddHHmmssSSS text, and toUTC writes an Instant as the
     * same 17 digits in UTC. The index code parses input with df and formats it with toUTC, so in
     * a zone two hours ahead of UTC a value comes out two hours earlier. The 17-digit result fits
     * in a long, which holds up to 19 digits, and because its fields run from year down to
     * millisecond at fixed width, numeric order is time order.
     */
    private static DateTimeFormatter toUTC   = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.of("UTC"));

    /**
     * Same as the full form, with a 30-second limit on the shell command.
     */
    public static String runSql(String oracleHome, String oracleSid, String querySQL, String sqlPrompt, String runtimeUser) throws Exception 
    {
        return runSql(oracleHome, oracleSid, querySQL, sqlPrompt, runtimeUser, 30, TimeUnit.SECONDS);
    }
      
    /**
     * Returns "RUNNING", "NOTRUNNING" or "UNKNOWN" for a SID. On Linux and Solaris it lists pmon
     * processes with pgrep at most once a minute and answers later calls from dbsRunning. Right
     * after a fresh scan, a SID that was not found stays "UNKNOWN"; only the cached branch yields
     * "NOTRUNNING". On Windows it queries the service with sc, and on any other platform the
     * answer is "UNKNOWN".
     */
    public static String isDbRunning(String oracleSid) 
    {
        // Lowercased so the platform checks below ignore case.
        String currPlatform = System.getProperty("os.name").toLowerCase();
        
        // command values may be plain strings or argument arrays
        HashMap dbRunningCmds = new HashMap();
        HashMap dbRunningOuts = new HashMap();
        String pId = null;
        String dbType;
        String dbName;
        
        // Stays "UNKNOWN" unless a branch below sets it.
        String retVal = "UNKNOWN";
        
        // compareTime is now minus one minute; a lastRefresh before it marks the cached scan as
        // stale.
        Calendar floorTime = Calendar.getInstance();
        floorTime.add(Calendar.MINUTE, -1);    // get 1 min. ago!
        Date compareTime = floorTime.getTime();
        
        if ( currPlatform.contains("linux") || currPlatform.contains("solaris") ) 
        {
           // A scan runs when there was none yet, when the map is empty, or when the last scan is
           // stale. Since an empty map forces a scan, a host with no pmon process rescans on every
           // call.
           if (lastRefresh == null || (dbsRunning.size() == 0)  || (lastRefresh != null && lastRefresh.before(compareTime))) 
           {
                // Stamped before the command runs, so other callers within the minute take the
                // cached branch while the map is non-empty.
                lastRefresh = Calendar.getInstance().getTime();
                // Linux pgrep -a and Solaris pgrep -fl each print the process id followed by the
                // command, which is the "pid name" form the pattern below reads.
                if (currPlatform.contains("linux")) {
                   dbRunningCmds.put("running", HandlersUtil.getCommandLocation("pgrep") + " -a pmon");
               } else {
                   dbRunningCmds.put("running", HandlersUtil.getCommandLocation("pgrep") + " -fl pmon");
               }
          
                // The output map uses the same keys as the command map, so "running" holds the
                // pgrep text.
                dbRunningOuts  = HandlersUtil.exec2Cmds(dbRunningCmds, true);
                String dbsStr = (String) dbRunningOuts.get("running");
                TFACLogger.isalogger.debug("TFADbUtlHelper isDbRunning, retVal= " + dbsStr);
                // The lock is taken on the map in place at entry; the field then gets a new map,
                // which later scans lock instead.
                synchronized (dbsRunning) 
                {
                    dbsRunning = new HashMap<String, String>();
                    if (dbsStr != null) 
                    {
                        // One pgrep line per process; both LF and CRLF endings are split.
                        String[] outs = dbsStr.split("\\r?\\n");
                        for (String out : outs) 
                        {
                            dbName = "";
                            dbType = "";
                            pId = "";
                            try
                            {
                                // Example: "4711 ora_pmon_DB1" gives pid 4711, type ora and name
                                // DB1, and "812 asm_pmon_+ASM1" gives name +ASM1. The name is
                                // everything after the prefix, so it must equal the SID exactly.
                                Pattern p = Pattern.compile("(\\d+) (ora|asm|mdb)_pmon_(.*)");
                                Matcher m = p.matcher(out);
                                if (m.find())
                                {
                                    pId = m.group(1);
                                }
                                
                                dbType = m.group(2);
                                dbName = m.group(3);
                                TFACLogger.isalogger.debug("TFADbUtlHelper isDbRunning, found pmon=" + dbName + ", dbType=" + dbType);
                                // Every instance found is recorded, not only the one asked for, so
                                // calls for other SIDs in the next minute are answered from the
                                // map.
                                dbsRunning.put(dbName, pId);
                                // Case-sensitive, exact comparison with the requested SID.
                                if ( oracleSid.equals(dbName) ) 
                                {
                                    retVal = "RUNNING";
                                }                               
                            }
                            catch (Exception e) {} // lines without a pmon process are skipped
                        }
                    } else {
                        String notRunning = "NOTRUNNING";
                    }
                }
            } else {
               TFACLogger.isalogger.debug("TFADbUtlHelper isDbRunning, skipping dbDiscovery (already current)");
               // Answered from the last scan only, so an instance started since then shows as
               // NOTRUNNING until the next scan.
               if (dbsRunning.containsKey(oracleSid)) 
               {
                   retVal = "RUNNING";
               } else {
                   retVal = "NOTRUNNING";
               }
            }
        }
        else if ( currPlatform.contains("windows") ) 
        {
            // The service name is the SID behind a prefix chosen by kind. SIDs containing +ASM and
            // a digit from 1 to 9, in any case, get the ASM prefix; those containing -MGMTDB get
            // the MGMTDB prefix; all others get the default prefix.
            String srvName = "OracleService" + oracleSid;
            Pattern p = Pattern.compile("\\+ASM[1-9]", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(oracleSid);
            if (m.find())
                srvName = "OracleASMService" + oracleSid;
            else if (Pattern.compile("-MGMTDB", Pattern.CASE_INSENSITIVE).matcher(oracleSid).find())
                srvName = "OracleMGMTDBService" + oracleSid;
            dbRunningCmds.put("running", new String[] { "C:\\Windows\\System32\\cmd.exe",
                                                        "-c",
                                                        "sc query " + srvName + "2>&1" });
            dbRunningOuts = HandlersUtil.exec2Cmds(dbRunningCmds, true);
            
            // Splitting on a newline plus the whitespace after it also drops the leading indent of
            // each following line.
            String[] outs = ((String) dbRunningOuts.get("running")).split("\\r?\\n\\s*");
            // Once any line matches, the result stays "RUNNING"; otherwise each non-matching line
            // leaves it at "NOTRUNNING".
            for (String out : outs)
            {
                if ( Pattern.compile(Pattern.quote(".*STATE\\s+: [0-9]+\\s+RUNNING.*"), Pattern.CASE_INSENSITIVE ).matcher(out).find() )
                    retVal = "RUNNING";
                else if ( !retVal.equals("RUNNING") )
                    retVal = "NOTRUNNING";
            }
        }

        TFACLogger.isalogger.debug("TFADbUtlHelper isDbRunning, dbsRunning entrySet = " + dbsRunning.entrySet());
        TFACLogger.isalogger.debug("TFADbUtlHelper isDbRunning(" + oracleSid + ") retVal = " + retVal);
        
        return retVal;
    }

    /**
     * Runs querySQL against a local instance and returns its output. It returns "" when the
     * instance is not confirmed RUNNING, when starting or running the command throws, or when the
     * output holds an ORA- error. The SQL is fed to sqlplus on stdin with heading and tab output
     * off, connecting as "/ as <sqlPrompt>", so the operating-system user picks the account and
     * sqlPrompt names the role.
     */
    public static String runSql(String oracleHome, String oracleSid, String querySQL, String sqlPrompt, String runtimeUser, long seconds, TimeUnit unit) throws Exception
    {
        // Home, SID and role are single-quoted so the shell takes them literally. The query sits
        // inside double quotes for echo, so escapeForDoubleQuotes stops ", ` and $ from ending the
        // string or expanding. echo -e then turns each \n into a line break, giving sqlplus one
        // command per line.
        String command = "export ORACLE_HOME=" + 
                         shellQuote(oracleHome) + ";export PATH=$ORACLE_HOME/bin:$PATH;" +
                         "export ORACLE_SID=" + shellQuote(oracleSid) + "; " +
                         "echo -e \"set heading off; \\n set tab off; \\n " +  escapeForDoubleQuotes(querySQL) + "\" | sqlplus -s -L " + "/"  + " as " + shellQuote(sqlPrompt);

        // Returned unchanged on the early exit below.
        String commandOut=""; 
        String scriptOut;
                
        try {
           // Only a confirmed RUNNING lets the SQL run. isDbRunning may be called twice here;
           // within a minute of a scan, the second call is answered from the cache.
           if (isDbRunning(oracleSid).equalsIgnoreCase("NOTRUNNING") || (isDbRunning(oracleSid).equalsIgnoreCase("UNKNOWN")) ) 
           {
              scriptOut="";
              TFACLogger.isalogger.debug("TFADbUtlHelper, " + oracleSid + " DB is not running/unknown state.");
              return commandOut;
           } 
           else 
           {
              TFACLogger.isalogger.debug("TFADbUtlHelper, " + oracleSid + " DB is running.");
              // When the daemon owner is root, the line runs through su as runtimeUser; otherwise
              // bash runs it as the current process user. The timeout in seconds and unit is
              // passed to execCommand either way.
              scriptOut = ExecUtil.execCommand(runtimeUser, Properties.daemonOwner.equals("root") ? new String[] {"su", runtimeUser, "-c", command} : new String[] {HandlersUtil.getCommandLocation("bash"), "-c", command}, seconds, unit); // a shell line, as the DB owner
           }
        } catch (Exception e) {
           // Any failure leaves empty output, which passes the ORA check below and is returned as
           // "".
           scriptOut = "";
        }
     
        // detect / log if there's a Oracle error SQL Exception.
        Pattern sqlErrorP = Pattern.compile(".*(ORA\\-\\d+):.*", Pattern.DOTALL);
        // DOTALL lets .* span lines, so an error anywhere in multi-line output is found. The
        // greedy leading .* makes group 1 the last "ORA-nnnnn:" in the text, e.g. "ORA-00942" from
        // "ORA-00942: table or view does not exist".
        Matcher sqlErrorM = sqlErrorP.matcher(scriptOut);
        
        // Any ORA error discards the whole output, including rows printed before the error.
        if (sqlErrorM.find()) 
        {
            commandOut = "";
            TFACLogger.isalogger.debug("SQL QuerySQL Exception Error " + sqlErrorM.group(1) + " when trying to execute query " + querySQL + " for oracleSid " + oracleSid);
        } 
        else 
        {
            commandOut = scriptOut;
        }

       
        return commandOut;
    }   

    /**
     * Wraps the value in single quotes and turns each embedded ' into '\'' (close, escaped quote,
     * reopen), so a'b becomes 'a'\''b'. A null value becomes the text 'null' through
     * String.valueOf.
     */
    private static String shellQuote(String value)
    {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Prepares text for a double-quoted shell string: ", ` and $ each get a backslash, so select
     * $x becomes select \$x. A null value becomes "null".
     */
    private static String escapeForDoubleQuotes(String value)
    {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // A backslash and the character after it are copied as an unchanged pair, so sequences
            // such as \n still reach echo -e; ++i skips the second character.
            if (c == '\\')
            {
                if (i + 1 < text.length())
                    sb.append(c).append(text.charAt(++i));
                else
                    sb.append("\\\\");
                continue;
            }
            if (c == '"' || c == '`' || c == '$')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }
    
     
    /**
     * Only the name "StandardAnalyzer", in any case, selects StandardAnalyzer; any other name
     * gives CaseInsensitiveWhitespaceAnalyzer. A null name throws NullPointerException from
     * equalsIgnoreCase.
     */
    public static Analyzer getAnalyzer(String analyzerType)
    {
        Analyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();
        
        if ( analyzerType.equalsIgnoreCase("StandardAnalyzer") ) 
        {
            analyzer = new StandardAnalyzer();
        }
        
        return analyzer;
    }
    
    /**
     * Returns groups 1 to nGroups of the first match on each input line that matches, one list per
     * matching line. Example: pattern "(\\w+)=(\\d+)" on "a=1\nb=x\nc=3" with nGroups 2 gives [[a,
     * 1], [c, 3]]. A bad pattern or null input yields an empty list. Asking for more groups than
     * the pattern has stops at that line and returns what was collected so far.
     */
    public static ArrayList<ArrayList<String>> getNGroups(String pattern, String line, int nGroups)
    {
        ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
        String[] lines;
        
        try
        {
            Pattern p = Pattern.compile(pattern);
            lines = line.split("\\r?\\n");
            
            for (String l : lines)
            {
                TFACLogger.isalogger.debug("TFADbUtlHelper, line : " + l);
                Matcher m = p.matcher(l);
                if (m.find())
                {
                    ArrayList<String> ngroup = new ArrayList<String>();
                    // A group that took no part in the match adds null.
                    for (int i = 1; i <= nGroups; i++)
                    {
                        ngroup.add(m.group(i));
                    }
                    groups.add(ngroup);
                }
            }
        } 
        catch (Exception e) {} // return the groups collected so far
        
        return groups;
    }
   
    /**
     * Returns group 1 of the last matching line, since each match overwrites retVal. It returns
     * "none" when nothing matches or on any exception, such as a bad pattern, a pattern without
     * group 1, or null input. The index methods use it with "wildcard:(.*)" to turn
     * "wildcard:hostname" into "hostname".
     */
    public static String getFirstGroup(String pattern, String line)
    {
        String retVal = "none";
        String[] lines;
        
        try
        {
            Pattern p = Pattern.compile(pattern);
            lines = line.split("\\r?\\n");
            
            for (String l : lines)
            {
                TFACLogger.isalogger.debug("TFADbUtlHelper, line : " + l);
                Matcher m = p.matcher(l);
                if (m.find())
                {
                    retVal = m.group(1);
                }
            }
        }
        catch (Exception e)
        {
            return "none";
        }
        return retVal;
    }
    

    /**
     * Keeps one running score record per hostname and scoreDataType, holding totalscore and
     * maxscore. For most actions it deletes the old record and indexes a new one with totalscore +
     * score and maxscore + score; "unavailable" and "insert_re" leave maxscore as it was. For
     * "scorethread" the base record is left alone and a "<type>_snap" copy is written once per
     * timestamp. With no base record, a non-scorethread call creates one from score, and a
     * scorethread call writes nothing.
     */
    public static synchronized void updateCurrScore(String hostname, String action, int score, String scoreDataType, String timestamp) throws Exception
    {
       HashMap<String, String> queryFields    = new HashMap<String, String>();
       int                     prevTotalScore = 0;
       int                     prevMaxScore   = 0;
       
       HashMap<String, String> document       = new HashMap<String, String>();
       List<HashMap<String, String>> records  = new ArrayList<HashMap<String, String>>(); 
       
       TFACLogger.isalogger.debug("TFADbUtlHelper updateCurrScore entry.");
       
       queryFields.put("data_type", scoreDataType);
       queryFields.put("hostname", hostname);
       
       document.put("data_type", scoreDataType);
       document.put("hostname", hostname);
       
       // Example: with totalscore 100, maxscore 150, action "ddudisable" and score 50, score
       // becomes -50, giving totalscore 50 and maxscore 100. With "unavailable" and score 20, the
       // result is totalscore 80 and maxscore 150.
       if ( action.equalsIgnoreCase("ddudisable") || 
            action.equalsIgnoreCase("unavailable") )
       {
          // overwrite score to negative if the dbutl is disabled!
          score = score * (-1);
       }
       
       // current record already exists. Should delete it and create a new one.
       if ( existsIndexEntry(queryFields) )
       {
          TFACLogger.isalogger.debug("TFADbUtlHelper updating index entry for " + scoreDataType);
          // Empty values are skipped when the query is built but still name the fields to return,
          // so these two entries fetch the scores without narrowing the search.
          queryFields.put("totalscore", "");
          queryFields.put("maxscore", "");
          // getIndexEntry also adds an empty "timestamp" key to queryFields; later existence
          // checks ignore it because its value is empty. Only the first hit, in relevance order,
          // is used.
          records = getIndexEntry(queryFields, false, 1);
          // The base record must carry numeric totalscore and maxscore; a missing or non-numeric
          // value throws NumberFormatException out of this method.
          prevTotalScore = Integer.parseInt(records.get(0).get("totalscore"));
          prevMaxScore   = Integer.parseInt(records.get(0).get("maxscore"));
          
          TFACLogger.isalogger.debug("TFADbUtlHelper totalscore : " + records.get(0).get("totalscore") + 
                                     " maxscore : " + records.get(0).get("maxscore"));
          
          // Delete previous record only if it's not a snapshot.
          if ( !action.equalsIgnoreCase("scorethread") )
          {
             // The fetched data_type, hostname and score values become the delete criteria, so
             // only records matching them are removed.
             deleteDocument(records.get(0));
             TFACLogger.isalogger.debug("TFADbUtlHelper deleted previous " + scoreDataType);
          }
          else
          {
              // look for an existing snapshot at this timestamp.
              queryFields.remove("totalscore");
              queryFields.remove("maxscore");
              queryFields.put("data_type", scoreDataType + "_snap");
              queryFields.put("from", timestamp);
              queryFields.put("to", timestamp);
              // from and to hold the same timestamp, so the check below looks for a snapshot at
              // exactly that instant, and the same text is stored on the snapshot so the next run
              // finds it. An empty timestamp adds no time criterion, so any existing snapshot for
              // the host blocks the write, and a new snapshot gets the current time.
              document.put("timestamp", timestamp);
          }
       
          // add a new index with updated score info.
          if ( !action.equalsIgnoreCase("scorethread") || 
               (
                 action.equalsIgnoreCase("scorethread") && 
                 !existsIndexEntry(queryFields)
               )
             )
          {
              // The suffixed data_type keeps snapshots apart from the base record that later calls
              // read.
              if ( action.equalsIgnoreCase("scorethread") )
                  document.put("data_type", scoreDataType + "_snap");
              
              // Signed addition, so a negated disable score subtracts what an enable added.
              document.put("totalscore", Integer.toString(prevTotalScore + score));

              // don't increase previous max if action is unavailable or insert_re
              if ( action.equalsIgnoreCase("unavailable") ||
                   action.equalsIgnoreCase("insert_re")
                 )
              {
                 document.put("maxscore", Integer.toString(prevMaxScore));
              }
              else
              {
                 // maxscore moves with every other action, including negated scores.
                 document.put("maxscore", Integer.toString(prevMaxScore + score));
              }

              indexFields(document);
              TFACLogger.isalogger.debug("TFADbUtlHelper updated previous " + scoreDataType);
          }
       }
       else if ( !action.equalsIgnoreCase("scorethread") )
       {
           // no previous record, start from the current score.
           document.put("totalscore", Integer.toString(score));
           // A first record starts with totalscore and maxscore both equal to the possibly negated
           // score, e.g. -50 for a first "ddudisable" of weight 50.
           document.put("maxscore", Integer.toString(score));
           // Neither this record nor the rewritten one above has a timestamp key, so indexFields
           // stores no timestamp fields for it.
           indexFields(document);
       }
       
       TFACLogger.isalogger.debug("TFADbUtlHelper updateCurrScore completed. [" + scoreDataType + "," + hostname + "," + score + "," + prevTotalScore + "," + prevMaxScore);
       
       queryFields = null;
       document = null;
       records = null;
       queryFields = null;
    }
    
    /**
     * Deletes the score record of every type in Global.tfaDbUtlScoreDataTypesList for the host.
     * Each type is checked with existsIndexEntry first, so a type with no record costs only a
     * search, not a delete and a commit.
     */
    public static synchronized void purgeCurrScore (String hostname) throws Exception
    {
       for (String scoreDataType : Global.tfaDbUtlScoreDataTypesList)
       {
           HashMap<String, String> queryFields = new HashMap<String, String>();
          
           queryFields.put("data_type", scoreDataType);
           queryFields.put("hostname", hostname);
         
           TFACLogger.isalogger.debug("TFADbUtlHelper purgeCurrScore queryFields : " + queryFields.entrySet());

           if ( existsIndexEntry(queryFields) )
           {  
              TFACLogger.isalogger.debug("TFADbUtlHelper purgeCurrScore existsIndexEntry() succeeded [" + scoreDataType +"]");
              deleteDocument(queryFields);
              TFACLogger.isalogger.debug("TFADbUtlHelper purgeCurrScore deleteDocument() succeeded [" + scoreDataType +"]");
           }
       
           queryFields = null;
       }
    }
    
     // this functions return true when successful.
     // return false if it fails.
     public static synchronized boolean manageResource(String jsonFile, String action) throws Exception
     {
         // Reads records from jsonFile with JSONUtil.jsonFileToList and moves each valid one
         // between "enabled" and "disabled". "ddudisable", the default when action is null,
         // deletes the enabled copy and indexes a disabled one; any other action does the reverse.
         // It then applies the resource's weight to the score records through updateCurrScore.
         // Returns false only when the path is missing or is a directory; invalid JSON entries are
         // skipped and the call still returns true.
         File f = new File(jsonFile);
         List<String> jsonRecords = null;
         String scoreDataType = "";
         String jsonRec = "";
         String hostname = "";
         int    score    = 0;
         
         HashMap<String, String> rec    = null;
         HashMap<String, String> queryFields = null;
         if ( action == null )
         {
             action = new String("ddudisable");
         }
         
         TFACLogger.isalogger.debug("TFADbUtlHelper manageResource entry.");
         
         if ( f.exists() && !f.isDirectory() ) 
         {
            jsonRecords = JSONUtil.jsonFileToList(jsonFile);
            
            for (Iterator<String> iter = jsonRecords.iterator(); iter.hasNext();) 
            {
                jsonRec = iter.next();
                
                if ( JSONUtil.isJSONValid(jsonRec) ) 
                {
                    // These keys are the field template handed to populateFieldsFromJSONFields
                    // together with the JSON text.
                    queryFields = new HashMap<String,String>();
                    queryFields.put("data_type", "");
                    queryFields.put("resource_data_type", "");
                    queryFields.put("hostname", "");
                    queryFields.put("keyname", "");
                    queryFields.put("keyvalue", "");
                    
                    rec = JSONUtil.populateFieldsFromJSONFields(jsonRec,queryFields);
                    
                    if (action.equals("ddudisable"))
                    {
                        // The opposite status is set first, so the delete removes the resource's
                        // copy in the state being left.
                        rec.put("status", "enabled");
                    }
                    else
                    {
                        rec.put("status", "disabled"); 
                    }

                    deleteDocument(rec);
                    TFACLogger.isalogger.debug("TFADbUtlHelper " + action + " document deleted");
                    
                    if (action.equals("ddudisable"))
                    {
                        rec.put("status", "disabled");
                    }
                    else
                    {
                        rec.put("status", "enabled");
                    }
                                       
                    indexFields(rec);
                    TFACLogger.isalogger.debug("TFADbUtlHelper " + action + " document marked as disabled");
                    
                    // check themes - calculate scores.
                    scoreDataType = "";
                    score    = 0;
                    
                    // containsValue looks at every field value, not at one key. When several kinds
                    // appear, the first in this order wins: server_disk 10, server_network 20,
                    // db_instance 50, asm_instance 70, mgmtdb_instance 50. A record of no listed
                    // kind keeps score 0 and type "", which becomes "_currscore" below.
                    if ( rec.containsValue("server_disk") )
                    {
                       scoreDataType = "server_disk";
                       score    = 10;
                    }
                    else if ( rec.containsValue("server_network") )
                    {
                       scoreDataType = "server_network";
                       score    = 20;
                    }
                    else if ( rec.containsValue("db_instance") )
                    {
                       scoreDataType = "db_instance";
                       score    = 50;
                    } 
                    else if ( rec.containsValue("asm_instance") )
                    {
                       scoreDataType = "asm_instance";
                       score    = 70;
                    } 
                    else if ( rec.containsValue("mgmtdb_instance") )
                    {
                       scoreDataType = "mgmtdb_instance";
                       score    = 50;
                    }                   
                
                    hostname      = rec.get("hostname");
                    scoreDataType = scoreDataType + "_currscore";
                    
                    // Walks a chain of score types. Each type's record gets the same score, then
                    // Global.dbUtlScoreHash names the next type, until it returns "done". Example:
                    // disabling a db_instance adds -50 to db_instance_currscore and to every type
                    // reached from it. The chain must end in "done"; a missing entry returns null,
                    // and the loop condition then throws NullPointerException.
                    do
                    {
                       updateCurrScore(hostname, action, score, scoreDataType,"");
                       scoreDataType = Global.dbUtlScoreHash.get(scoreDataType);
                    } while (!scoreDataType.equalsIgnoreCase("done"));
                    
                    rec = null;
               } 
            }          
            TFACLogger.isalogger.debug("TFADbUtlHelper manageResource jsonFile : " + jsonFile);
            TFACLogger.isalogger.debug("TFADbUtlHelper manageResource completed.");
            
            return true;
        }
        else
        {
           return false;
        }
     }
   
     /**
      * Lists this host's resources of resource type scoreDataType with the given status, at most
      * 1000, as lines "action,scoreDataType,keyname,keyvalue", e.g.
      * "ddudisable,db_instance,name,DB1". Errors are logged, and whatever was collected is
      * returned, possibly an empty list.
      */
     public static synchronized List<String> dduResList(String action, String scoreDataType, String data_format, String status)
     {
        String       hostName = Properties.getHostName();
        List<String> ddudisabledsList = new ArrayList<String>();
        HashMap<String, String>       queryFields = new HashMap<String,String>();
        List<HashMap<String, String>> records  = new ArrayList<HashMap<String, String>>();  
        
        TFACLogger.isalogger.debug("TFADbUtlHelper dduResList entry.");
        
        // A null status, or anything other than "enabled" or "disabled", falls back to "enabled".
        if ( (status == null) || ((status != null) && !(status.equals("enabled") || status.equals("disabled"))) )
        {
            status = new String("enabled");
        }
        
        queryFields.put("data_type", "server_resource");
        queryFields.put("resource_data_type", scoreDataType);
        queryFields.put("hostname", hostName);
        
        // Empty values are not query criteria; they only make getIndexEntry return keyname and
        // keyvalue.
        queryFields.put("keyname", "");
        queryFields.put("keyvalue", "");
        
        queryFields.put("status", status);
        
        TFACLogger.isalogger.debug("TFADbUtlHelper dduResList hostName " + hostName);
        
        try
        {
           records = getIndexEntry(queryFields, false, 1000);
          
           for (Iterator<HashMap<String, String>> iter = records.iterator(); iter.hasNext();)
           {
               HashMap<String, String> rec = iter.next();
               ddudisabledsList.add(action + "," + scoreDataType + "," + rec.get("keyname") + "," + rec.get("keyvalue"));   
           }
        }
        catch (Exception E)
        {
           TFACLogger.isalogger.debug("TFADbUtlHelper exception in dduResList " + E.getMessage());
        }
        
        TFACLogger.isalogger.debug("TFADbUtlHelper dduResList completed.");
        
        queryFields = null;
        records = null;
        
        return ddudisabledsList;
    }

    /**
     * Clears the shared file index with the default analyzer.
     */
    public static synchronized void deleteAllDocuments() throws Exception
    {
        deleteAllDocuments(null, null);
    }

    /**
     * Removes every document from one index. With a null cache this is the shared index, whose
     * indexer is created on first use under outputDir/index and whose writer is reopened if
     * closed; otherwise it is the cache's own writer. The change is committed before returning.
     */
    public static synchronized void deleteAllDocuments(BaseCache cache, Analyzer aAnalyzer) throws Exception
    {
        String  IMModeTag    = "";
        IndexWriter iWriter;
        Analyzer analyzer    = null;
        
        TFACLogger.isalogger.debug("TFADbUtlHelper deleteAllDocuments entry. Cache type : " + getCacheType(cache));
        
        if (aAnalyzer == null)
        {
            analyzer = new CaseInsensitiveWhitespaceAnalyzer();
        }
        else
        {
            analyzer = aAnalyzer;
        }
        
        if ( cache == null )
        {
            if ( IndexGlobals.dataIndexer == null )
            {
                String outputDir = Properties.outputDir + File.separator + "index";
                IndexGlobals.dataIndexer = new TFAIndexer(Properties.getTFAHome(), outputDir);
            }
            
            iWriter          = IndexGlobals.dataIndexer.getWriter();

            if ( iWriter != null && !iWriter.isOpen() )  
            {   // reopen the indexWriter if it was closed
                IndexGlobals.dataIndexer.setIndexWriter();  
                iWriter = IndexGlobals.dataIndexer.getWriter();  
            }  
        }
        else
        {
            iWriter          = cache.getIndexWriter(); 
            IMModeTag        = "IMMODE";
        }
        
        // deleteAll drops all documents in that index, not only the records this class writes.
        iWriter.deleteAll();

        // TFAIndexer.commit() vs. IndexWriter.commit() are different. Need to commit IMC as well.
        if ( IMModeTag.equalsIgnoreCase("IMMODE") )
            iWriter.commit();
        else
            IndexGlobals.dataIndexer.commit();

        TFACLogger.isalogger.debug("TFADbUtlHelper deleteAllDocuments succeeded") ;
    }

    // default version without cache / analyzer 
    public static void deleteDocument(HashMap<String, String> fields) throws Exception
    {
       // Uses the shared index and the default analyzer.
       deleteDocument(fields, null, null);
    }
    
    /**
     * Deletes every document matching all non-empty entries of fields, then commits. "from" and
     * "to" add one timestamp range and "timestamp" an exact instant. Keys starting with "!"
     * exclude the value from the field named after the "!", and any other key must match its
     * escaped value as parsed by the analyzer. Null or empty values are skipped. With no criteria
     * left, the query matches nothing, so nothing is deleted; a query made only of "!" clauses
     * also matches nothing.
     */
    public static synchronized void deleteDocument(HashMap<String, String> fields, BaseCache cache, Analyzer aAnalyzer) throws Exception
    {
       BooleanQuery.Builder bqd = new BooleanQuery.Builder();
       QueryParser qp = null;
       
       String  IMModeTag    = "";
       IndexWriter iWriter;
       Analyzer analyzer = null;
       Query bq;
      
       TFACLogger.isalogger.debug("TFADbUtlHelper deleteDocument entry.");
       
       if (aAnalyzer == null)
       {
           analyzer = new CaseInsensitiveWhitespaceAnalyzer();
       }
       else
       {
           analyzer = aAnalyzer;
       }
       
       if ( cache == null )
       {
           // First use creates the shared indexer under outputDir/index.
           if ( IndexGlobals.dataIndexer == null )
           {
               String outputDir = Properties.outputDir + File.separator + "index";
               IndexGlobals.dataIndexer = new TFAIndexer(Properties.getTFAHome(), outputDir);
           }
           
           iWriter          = IndexGlobals.dataIndexer.getWriter();

           // A closed writer is replaced through setIndexWriter before use.
           if (iWriter != null)  
           {  // make sure indexWriter is open.  
              if ( !iWriter.isOpen() )  
              {   // reopen the indexWriter if it was closed
                 IndexGlobals.dataIndexer.setIndexWriter();  
                 iWriter = IndexGlobals.dataIndexer.getWriter();  
              }
           }
       }
       else
       {
           iWriter      = cache.getIndexWriter();                     
           IMModeTag    = "IMMODE";
       }
        
       String nameString  = "";
       String valueString = "";
       String criteria    = "";
       long dateFrom = 0L;
       long dateTo = 0L;
       
       for (String key : fields.keySet())
       {
           nameString  = key;
           valueString = fields.get(nameString);
           
           if ( valueString != null && valueString.length() > 0 )
           {
               criteria = criteria + "(" + nameString + "," + valueString + ")";
               
               // Input time must use yyyyMMddHHmmssSSS format.
               if ( nameString.equalsIgnoreCase("from") )
               {
                  try {
                     // The local input becomes the same UTC digits indexFields stores, so the
                     // numbers compare against stored values. Text df cannot parse throws
                     // ParseException out of this method, since only NumberFormatException is
                     // caught here.
                     valueString = toUTC.format(df.parse(valueString).toInstant());
                     dateFrom = Long.parseLong(valueString);
                  } catch (NumberFormatException nfe) {
                     // fall back to 0 if the value is not numeric.
                     dateFrom = 0L;
                  }
                  // "from" only sets dateFrom; the range clause is added when "to" is handled.
                  continue;
               }

               // input time must use yyyyMMddHHmmssSSS format.
               if ( nameString.equalsIgnoreCase("to") )
               {
                  try {
                     valueString = toUTC.format(df.parse(valueString).toInstant());
                     dateTo = Long.parseLong(valueString);
                  } catch (NumberFormatException nfe) {
                     // fall back to 0 if the value is not numeric.
                     dateTo = 0L;
                  }
                  // The range uses whatever dateFrom holds when "to" is reached, and both ends
                  // must be non-zero. LongPoint ranges include both ends, so equal from and to
                  // select a single instant.
                  if (dateFrom != 0L && dateTo != 0L) {
                     bq = LongPoint.newRangeQuery("timestamp", dateFrom, dateTo);
                     bqd.add(bq,BooleanClause.Occur.MUST);
                  }
                  continue;
               }
               
               if ( nameString.equalsIgnoreCase("timestamp") )
               {
                  try {
                     valueString = toUTC.format(df.parse(valueString).toInstant());
                     long timestampValue = Long.parseLong(valueString);
                     bq = LongPoint.newExactQuery("timestamp",timestampValue);
                     bqd.add(bq,BooleanClause.Occur.MUST);
                  } catch (NumberFormatException nfe) {
                     TFACLogger.isalogger.info("TFADbUtlHelper delete document failed: " + nfe.toString());
                     // A NumberFormatException here returns without deleting or committing
                     // anything.
                     return;
                  }
                  continue;
               }

               //QueryParser.escape takes care of screening special chars that have special meanings in the queryParser.
               if ( nameString.startsWith("!") )
               {
                   qp = new QueryParser(nameString.substring(1), analyzer);
                   // substring(1) drops the "!", so "!status" with "enabled" excludes documents
                   // whose status field matches "enabled".
                   bqd.add(qp.parse(QueryParser.escape(valueString)), BooleanClause.Occur.MUST_NOT);
               }
               else
               {
                   qp = new QueryParser(nameString, analyzer);
                   // escape turns query syntax such as *, ? and : into literal text before the
                   // analyzer splits the value into terms.
                   bqd.add(qp.parse(QueryParser.escape(valueString)), BooleanClause.Occur.MUST);
               }
           }
       }
       
       TFACLogger.isalogger.debug("TFADbUtlHelper delete criteria [" + criteria + "]");
       // The delete applies to the chosen writer and is made durable by the commit that follows.
       iWriter.deleteDocuments(bqd.build());
    
       // TFAIndexer.commit() vs. IndexWriter.commit() are different. Need to commit IMC as well.
       if ( IMModeTag.equalsIgnoreCase("IMMODE") )
           iWriter.commit();
       else
           IndexGlobals.dataIndexer.commit();
       
       TFACLogger.isalogger.debug("TFADbUtlHelper deleteDocument document deleted using criteria successfully");
    }
        
    public static synchronized void indexRecords(List<HashMap<String, String>> records)
    {
       indexRecords(records, null, null);
    }

    /**
     * Indexes each record with indexFields, into the shared index or the cache. A record that
     * fails or throws is logged, and the remaining records are still processed. An empty list does
     * nothing.
     */
    public static synchronized void indexRecords(List<HashMap<String, String>> records, BaseCache cache, Analyzer aAnalyzer)
    {
       boolean recordIndexed = false;
        
       if ( records.size() > 0 )
       {
           for (Iterator<HashMap<String, String>> iter = records.iterator(); iter.hasNext();) 
           {
             HashMap<String, String> rec = iter.next();  
               
               try
               {
                  recordIndexed = indexFields(rec, cache);
                  
                  if ( recordIndexed)
                     TFACLogger.isalogger.debug("TFADbUtlHelper indexRecords Record indexed: " + rec.toString());
                  else
                      TFACLogger.isalogger.warn("TFADbUtlHelper indexRecords Unable to index record :" + rec.toString());
               } 
               catch (Exception E)
               {
                  TFACLogger.isalogger.error("TFADbUtlHelper indexRecords Exception while indexing record " + rec.toString() + " " + E.toString());
               }
           }
       }
    }
    
    public static synchronized void indexUniqueData (List<HashMap<String, String>> records, List<String> skipColumnList, boolean updateRecord)
    {
        indexUniqueData (records, skipColumnList, updateRecord, null, null);
    }
    
    /**
     * Passes each record to indexUniqueFields with the same skip list, update flag, cache and
     * analyzer; per-record results are not reported to the caller.
     */
    public static synchronized void indexUniqueData (List<HashMap<String, String>> records, List<String> skipColumnList, boolean updateRecord, BaseCache cache, Analyzer aAnalyzer) 
    { 
        if ( records.size() > 0 )
        {
           
            for (Iterator<HashMap<String, String>> iter = records.iterator(); iter.hasNext();) 
            {
                HashMap<String, String> rec = iter.next();  
               
                TFADbUtlHelper.indexUniqueFields(rec, skipColumnList, updateRecord, cache, aAnalyzer);
            }
        }
    }
 
    /**
     * Shared index, default analyzer.
     */
    public static boolean indexUniqueFields(HashMap<String, String> document, List<String> skipColumnList, boolean updateRecord)
    {
        return indexUniqueFields(document, skipColumnList, updateRecord, null, null);
    }
    
    // return TRUE when it succeeds / FALSE if it fails.
    public static boolean indexUniqueFields(HashMap<String, String> document, List<String> skipColumnList, boolean updateRecord, BaseCache cache, Analyzer aAnalyzer)
    {
        // Inserts document unless a matching record exists; with updateRecord set, it replaces the
        // newest match instead. The match uses the key fields Global.dbUtlCacheKeys lists for the
        // record's data_type, or every field when there is no list, minus skipColumnList. Example:
        // keys [hostname, data_type] turn {data_type X, hostname h1, value 5} into the query
        // {hostname h1, data_type X}, so a new value replaces the old one only when updateRecord
        // is true. Returns true only when a record was written; any exception is logged and yields
        // false.
        HashMap<String, String> queryFields;
        String mode = "";
        TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields record : " + document.entrySet());
        TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields record updateRecord: " + updateRecord);
        
        // The mode text only labels the log lines.
        if ( cache != null )
            mode = "IMMODE";
        
        if ( document != null )
        {
           try
           {
              // fields used to look up an existing entry.
              queryFields = new HashMap<String, String>(document);
              
              // key fields must not be null or empty
              boolean validKeys     = true;
                      
              if ( document.containsKey("data_type") )
              {
                 List<String> keynames = Global.dbUtlCacheKeys.get(document.get("data_type"));
                                   
                 if ( keynames != null )
                 {
                     // look up existing entries by the key fields only
                     queryFields.clear();
                     for (String keynameF : keynames)
                     {
                         queryFields.put(keynameF,document.get(keynameF));
                         // One null or empty key field rejects the whole record before the index
                         // is touched.
                         if ( document.get(keynameF) == null || document.get(keynameF).equals("") )
                         {
                             validKeys = false;
                             break;
                         }
                     }                
                 } 
              }
                      
              if (! validKeys )
              {
                  TFACLogger.isalogger.info("TFADbUtlHelper indexUniqueFields Keys integrity violation: key fields can't be null or empty. Not indexing record: " + document.toString());
                  return false;
              }
              
              if ( skipColumnList != null )
                 skipColumnList.forEach( (key) -> { queryFields.remove(key); } );
              
              // When no match exists, the record is indexed under the class lock and indexFields'
              // result is returned.
              if (!existsIndexEntry(queryFields, cache, aAnalyzer) )
              {
                 synchronized(TFADbUtlHelper.class) 
                 {
                    if ( indexFields(document, cache) )
                    {
                       TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields !existsIndexEntry() " + mode + " Record indexed: " + document.toString());
                       return true;
                    }
                    else
                    {
                       TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields !existsIndexEntry() " + mode + " Unable to index record : " + document.toString());
                       return false;
                    }
                 }
              }
               
              if (!updateRecord)
              {
                 // record already exists 
                 TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields !updateRecord " + mode + " Record " + document.toString() + " already exists ");
                 return false;
              }
               
              // record already exists. Should delete it and create a new one.
              List<HashMap<String,String>> oldRecord = getIndexEntry (queryFields, true, 1, cache, aAnalyzer);
              // The newest match is fetched by timestamp sort with maxHits 1. It holds only the
              // query keys plus timestamp, so the delete below removes records with those keys at
              // exactly that instant.
              synchronized(TFADbUtlHelper.class) 
              {
                 HashMap<String, String> oldRec = oldRecord.get(0);
                 // the fetched record carries the stored UTC timestamp; deleteDocument expects local time
                 if ( oldRec.get("timestamp") != null && oldRec.get("timestamp").length() > 0 )
                    oldRec.put("timestamp", df.format(Date.from(java.time.Instant.from(toUTC.parse(oldRec.get("timestamp"))))));
                 // The delete is committed before indexing; if indexing then fails, the old record
                 // is already gone and false is returned.
                 TFADbUtlHelper.deleteDocument(oldRec, cache, aAnalyzer);
               
                 if ( indexFields(document, cache) )
                 {
                    TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields updateRecord=TRUE " + mode + " Record indexed: " + document.toString());
                    return true;
                 }
                 else
                 {
                    TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields updateRecord=TRUE " + mode + " Unable to index record : " + document.toString());
                 }
              }
                 
              return false;
          
           } catch (Exception E) {
              TFACLogger.isalogger.error("TFADbUtlHelper indexUniqueFields " + mode + " Exception while indexing record" + document.toString() + " " + E.toString());
              StringWriter sW = new StringWriter();
              PrintWriter pW = new PrintWriter(sW);
              E.printStackTrace(pW);
              String stackTrace = sW.toString();
              TFACLogger.isalogger.debug("TFADbUtlHelper indexUniqueFields  stacktrace " + stackTrace);
           }
        }
        
        return false;
    }
    

    // Uses the cache indexer for IMCaches and the data indexer for regular indexes.
    public static boolean indexFields(HashMap<String, String> fields) throws Exception
    {   
        // Shared index.
        return indexFields(fields, null);
    }
        
    /**
     * Builds a Lucene document from fields, adds it to the shared index (cache null) or the
     * cache's writer, commits, and returns true. "timestamp" is parsed as local yyyyMMddHHmmssSSS,
     * or set to the current time when empty, and stored as UTC digits in a LongPoint, a
     * StoredField and timestamp_sort. Seven key names become single-term StringFields, all others
     * analyzed TextFields, every value stored. Returns false on a null value, a conversion error
     * or an index exception; unparsable timestamp text throws ParseException instead.
     */
    public static boolean indexFields(HashMap<String, String> fields, BaseCache cache) throws Exception
    {   
        // records with null values are not indexed
        if ( HandlersUtil.containsNullValue(fields, null))
            return false;
        
        boolean  fieldsFail    = false;
        String   taxonomyIndexLoc;
        String   cacheType    = "";
        
        IndexWriter iWriter;
        TFAIndexer  dataIndexer;
        String outputDir     = "";
        IndexableField tField = null;
        Document document = new Document();
        String nameString = null;
        String valueString = null;
        Field.Store store = Field.Store.YES;
        
        // tag used in log messages when indexing into a cache
        String IMModeTag = "";
        
        // cacheType later selects the done flag and the corruption handling.
        cacheType = getCacheType(cache);
        TFACLogger.isalogger.debug("TFADbUtlHelper indexFields entry.");
        
        if ( cache == null )
        {
            // First use creates the shared indexer under outputDir/index.
            if ( IndexGlobals.dataIndexer == null )
            {
                outputDir = Properties.outputDir + File.separator + "index";
                IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, outputDir);
            }
            taxonomyIndexLoc = IndexGlobals.dataIndexer.getTaxonomyIndexLoc();
            iWriter          = IndexGlobals.dataIndexer.getWriter();

            // A closed writer is replaced through setIndexWriter.
            if (iWriter != null)  
            {  // make sure indexWriter is open.  
                if ( !iWriter.isOpen() )  
                {   // reopen the indexWriter if it was closed
                    IndexGlobals.dataIndexer.setIndexWriter();  
                    iWriter = IndexGlobals.dataIndexer.getWriter();  
                }
            }
            
            dataIndexer      = IndexGlobals.dataIndexer;
        }
        else
        {
            // Cache writes go through the cache's own indexer, whose commit follows the add below.
            dataIndexer  = cache.getCacheIndexer();
            iWriter      = cache.getIndexWriter();           
            IMModeTag    = "IMMODE";
        }
        
        TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + IMModeTag + " entrySet : " + fields.entrySet());
        
        String   debug;
        String   fieldsToAdd = "";
        Date     recordDate;
        LongPoint docPoint;
        StoredField docLongField;
        
        for (String key : fields.keySet())
        {
            nameString  = key;
            valueString = fields.get(nameString);
            
            // Set timestamp to the current date if it is null or empty!
            if ( nameString.equalsIgnoreCase("timestamp") )
            {
                recordDate = null;
                
                if ( valueString == null || (valueString != null && valueString.length() == 0) )
                {
                    recordDate = Calendar.getInstance().getTime(); 
                }
                else
                {
                   // The text must be yyyyMMddHHmmssSSS in local time; other text makes df.parse
                   // throw ParseException, which leaves this method before anything is written.
                   recordDate = df.parse(valueString);
                }
                // use the formatter to covert and shift date/timezone to UTC
                Long epochTS = null;
                try {
                   // The stored number is the 17 UTC digits read as a long, not a count of
                   // milliseconds. For example, local 12:00 in a zone one hour ahead of UTC stores
                   // the digits for 11:00.
                   valueString=toUTC.format(recordDate.toInstant());
                   epochTS = new Long(valueString);  // could cause number format error
                   
                } catch (Exception e) {
                   TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + IMModeTag + " Exception " + e.getMessage());
                   fieldsFail = true;
                }

                if (fieldsFail)  
                {
                    // Stops building at the failing timestamp; the flag check below then returns
                    // false without writing.
                    break;
                }
                
                // LongPoint used to facilitate query ranges for BooleanQuery.Builder  
                docPoint     = new LongPoint(nameString, new long[] { epochTS });
                // StoredField is used to store and persist the longpoint in the index.
                docLongField = new StoredField(nameString, epochTS);
                // The _sort suffix names the doc-values field that getIndexEntry sorts on for
                // newest-first results.
                document.add(new SortedNumericDocValuesField(nameString+"_sort", epochTS));
                document.add(docPoint);
                document.add(docLongField);
            } 
            else if ( nameString.equalsIgnoreCase("instance") || 
                        nameString.equalsIgnoreCase("database") ||
                        nameString.equalsIgnoreCase("hostname") || 
                        nameString.equalsIgnoreCase("data_type") ||
                        nameString.equalsIgnoreCase("pdb_name") ||
                        nameString.equalsIgnoreCase("previous_value") ||
                        nameString.equalsIgnoreCase("value")
                    )
            {
                // StringField indexes the whole value as one term, so these fields match only on
                // the full value and are never split into words.
                tField = new StringField(nameString, valueString, store);
                document.add(tField);
            } 
            else 
            {
                // TextField passes the value through the writer's analyzer, so single words inside
                // it can match.
                tField = new TextField(nameString, valueString, store);
                document.add(tField);
            }
            
            fieldsToAdd = fieldsToAdd + "(" + nameString + "," + valueString + ")";
        }
        
        if ( fieldsFail )
         {
            TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + IMModeTag + " not added due to an exception.");
            return false;
 
         } 
         
         TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + IMModeTag + " added fields [" + fieldsToAdd + "]");
         
         try 
         {
            synchronized(TFADbUtlHelper.class) 
            {
              // A missing or closed writer is replaced under the class lock before the add: for
              // the shared index through setIndexWriter, and for a cache by asking the cache
              // again.
              if ( iWriter == null || (iWriter != null && !iWriter.isOpen()) )
               {
                  // reinitialize the indexWriter
                  if ( cache == null ) 
                  {
                      IndexGlobals.dataIndexer.setIndexWriter();
                      iWriter = IndexGlobals.dataIndexer.getWriter();
                      dataIndexer  = IndexGlobals.dataIndexer;
                  } 
                  else 
                  {
                      dataIndexer = cache.getCacheIndexer();
                      iWriter     = cache.getIndexWriter();
                  }  
               }

              // The add and the indexer's commit run under the class lock, together with the
              // writer check above.
              iWriter.addDocument(document);
              dataIndexer.commit();
            }
               
            // A "cache_last" record in a ProfileFSCache or a RuntimeFSCache sets the matching done
            // flag in Global, and only after the record was added and committed.
            if ( cacheType != null && (cacheType.equalsIgnoreCase("ProfileFSCache") && 
                 fields.containsKey("data_type") && 
                 fields.get("data_type").equalsIgnoreCase("cache_last")) )
            {
                TFACLogger.logger.debug("TFADbUtlHelper, cache_last detected for " + cacheType);
                Global.setDbUtProfilelDone(true);
            }
            else if ( cacheType != null && (cacheType.equalsIgnoreCase("RuntimeFSCache") && 
                      fields.containsKey("data_type") && 
                      fields.get("data_type").equalsIgnoreCase("cache_last")) )
            {
                TFACLogger.logger.debug("TFADbUtlHelper, cache_last detected for " + cacheType);
                Global.setDbUtlRuntimeDone(true);
         
            }
            
            debug = null;
        
            // A second commit: the writer's own for a cache, the shared indexer's otherwise.
            if ( IMModeTag.equalsIgnoreCase("IMMODE") )
            {
               iWriter.commit();
               TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + IMModeTag + " writer.commit()");
            }
            else
            {
                IndexGlobals.dataIndexer.commit();
                TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + IMModeTag + " IndexGlobals.dataIndexer.commit()");
            }
            
            TFACLogger.isalogger.debug("TFADbUtlHelper indexFields " + IMModeTag + " document added");
            
            // if type is event, store it to a pool,
            // later add it to telemetry file.
            String eventType = fields.get("data_type");
            
            // Only "event" and "cstate" records go to the telemetry pool, and only after a
            // successful add.
            if ( eventType != null )
            {
                if ( eventType.equals("event") || eventType.equals("cstate") )
                {
                    // add event to the telemetry events pool.
                    TelemetryHandler.addEventToTelemetryEventsPool (fields);  
                }
            }
            
         } 
         catch (CorruptIndexException cE) 
         {
            TFACLogger.isalogger.error("TFADbUtlHelper CorruptIndexException: Failed to add document to the index.");
            StringWriter sW = new StringWriter();
            PrintWriter pW = new PrintWriter(sW);
            cE.printStackTrace(pW);
            String stackTrace = sW.toString();
            TFACLogger.isalogger.error("TFADbUtlHelper CorruptIndexException stacktrace " + stackTrace);
           
            // A corrupt cache index calls refreshInstance on that cache's class. A corrupt shared
            // index sets the Global corruption flag, drops the shared indexer and calls
            // TFAIndexer.setInstance for the same location. The record is not retried, and false
            // is returned.
            if ( cacheType.equalsIgnoreCase("ProfileFSCache") )
            {
                ProfileFSCache cacheProfile = (ProfileFSCache) cache;
                ProfileFSCache.refreshInstance();
                TFACLogger.isalogger.error("TFADbUtlHelper CorruptIndexException found on ProfileFSCache index. Index recreated.");
            }
            else if ( cacheType.equalsIgnoreCase("RuntimeFSCache") )
            {
                RuntimeFSCache cacheRuntime = (RuntimeFSCache) cache;
                RuntimeFSCache.refreshInstance();
                TFACLogger.isalogger.error("TFADbUtlHelper CorruptIndexException found on RuntimeFSCache index. Index recreated.");
            }
            else if ( cacheType.equalsIgnoreCase("IMCache") )
            {
                IMCache cacheIMC = (IMCache) cache;
                IMCache.refreshInstance();
                TFACLogger.isalogger.error("TFADbUtlHelper CorruptIndexException found on IMCache index. Index recreated.");
            }
            else  // normal index has an issue 
            {
                // The other methods here create a new shared indexer on first use whenever
                // IndexGlobals.dataIndexer is null.
                Global.fixIndexCorruption = true;
                IndexGlobals.dataIndexer = null;
                TFAIndexer.setInstance(Properties.getTFAHome(), Properties.outputDir + File.separator + "index");
                TFACLogger.isalogger.error("TFADbUtlHelper CorruptIndexException found on regular index. Index fixed.");
            }

            return false;
         } 
         catch (AlreadyClosedException aE) 
         {
            // The record was not added and false is returned; the next call checks isOpen again
            // before writing.
            TFACLogger.isalogger.error("TFADbUtlHelper AlreadyClosedException while indexing " + fields.entrySet());
            StringWriter sW = new StringWriter();
            PrintWriter pW = new PrintWriter(sW);
            aE.printStackTrace(pW);
            String stackTrace = sW.toString();
            TFACLogger.isalogger.error("TFADbUtlHelper AlreadyClosedException stacktrace " + stackTrace);
            return false;
         } 
         catch (Exception e) // reported traces
         {
            if (e.getMessage() != null)
                TFACLogger.isalogger.error("Exception in TFADbUtlHelper " + e.getMessage());
            StringWriter sW = new StringWriter();
            PrintWriter pW = new PrintWriter(sW);
            e.printStackTrace(pW);
            String stackTrace = sW.toString();
            TFACLogger.isalogger.error("TFADbUtlHelper stacktrace " + stackTrace);
            return false;
         }
         
         return true; 
    }
    
    public static boolean existsIndexEntry(HashMap<String, String> fields) throws Exception
    {        
        // Shared index, default analyzer.
        return existsIndexEntry(fields, null, null);
    }
    
    public static boolean existsIndexEntry(HashMap<String, String> fields, Analyzer aAnalyzer) throws Exception
    {
        // Shared index with the given analyzer.
        return existsIndexEntry(fields, null, aAnalyzer);
    }
    
    /**
     * Returns true when at least one document matches all non-empty fields. The shared index is
     * read through a fresh DirectoryReader on outputDir/index, so only committed changes are seen,
     * and a missing or unreadable index gives false. A cache supplies its own reader and searcher,
     * and null from either gives false. Criteria follow deleteDocument, except that "timestamp"
     * gets no special handling and keys containing "wildcard" become WildcardQuery clauses.
     */
    public static boolean existsIndexEntry(HashMap<String, String> fields, BaseCache cache, Analyzer aAnalyzer) throws Exception
    {
        IndexReader dReader; 
        Analyzer analyzer   = null;
        String outputDir    = ""; 
        IndexSearcher iSearcher = null;
        String IMModeTag = "";
        
        TFACLogger.isalogger.debug("TFADbUtlHelper existsIndexEntry() entry.");
        
        if (aAnalyzer == null)
        {
            analyzer = new CaseInsensitiveWhitespaceAnalyzer();
        }
        else 
        {
            analyzer = aAnalyzer;
        }
        
        
        if ( cache == null )
        {
           outputDir = Properties.outputDir + File.separator + "index";
             
            try
            {
                dReader   = DirectoryReader.open(FSDirectory.open(Paths.get(outputDir)));
                iSearcher = new IndexSearcher(dReader);
            }
            catch (Exception E)
            {
                return false;
            }
        }
        else
        {
            dReader      = cache.getIndexReader();

            if ( dReader == null )
                return false;
           else
           {
              iSearcher    = cache.getCacheSearcher(dReader);
           
              if  ( iSearcher == null )
                  return false;
              
              IMModeTag = "IMMODE"; 
           }
        }
        
        BooleanQuery.Builder bqd      = new BooleanQuery.Builder();
        QueryParser    qp        = null;
        long dateFrom = 0L;
        long dateTo = 0L;
        String         criteria  = "";
        Query bq;

        String   nameString;
        String   valueString;
        boolean  wildQuery;
        Term term;
        
        for (String key : fields.keySet())
        {
           wildQuery = false;
           nameString = key;
           valueString = fields.get(nameString);
           
           // A key holding "wildcard" in any case is a pattern key; its field name is the text
           // after "wildcard:". For example, "wildcard:hostname" with "db*" matches hostnames
           // starting with db.
           Pattern p = Pattern.compile(Pattern.quote("wildcard"), Pattern.CASE_INSENSITIVE);
           Matcher m = p.matcher(nameString);
           if ( m.find() )
           {
              wildQuery = true;
              nameString = getFirstGroup("wildcard:(.*)", nameString);
           }
           
           if ( valueString != null && valueString.length() > 0 )
           {
              // Input time must use yyyyMMddHHmmssSSS format.
              if ( nameString.equalsIgnoreCase("from") )
              {
                  try {
                     valueString = toUTC.format(df.parse(valueString).toInstant());
                     dateFrom = Long.parseLong(valueString);
                  } catch (NumberFormatException nfe) {
                     // fall back to 0 if the value is not numeric.
                     dateFrom = 0L;
                  }
              }
              // input time must use yyyyMMddHHmmssSSS format.
              else if ( nameString.equalsIgnoreCase("to") )
              {
                  try {
                     valueString = toUTC.format(df.parse(valueString).toInstant());
                     dateTo = Long.parseLong(valueString);
                  } catch (NumberFormatException nfe) {
                     // fall back to 0 if the value is not numeric.
                     dateTo = 0L;
                  }
                  if (dateFrom != 0L && dateTo != 0L) {
                     bq = LongPoint.newRangeQuery("timestamp", dateFrom, dateTo);
                     bqd.add(bq,BooleanClause.Occur.MUST);
                  }
              }
              else if ( wildQuery )
              {
                 // WildcardQuery takes the value as it is, without analysis, so * and ? act as
                 // patterns and case must match the indexed terms.
                 term = new Term (nameString, valueString);
                 bqd.add(new WildcardQuery(term), BooleanClause.Occur.MUST);
              }               
              else if ( nameString.startsWith("!") )
              {
                  qp = new QueryParser(nameString.substring(1), analyzer);
                  bqd.add(qp.parse(QueryParser.escape(valueString)), BooleanClause.Occur.MUST_NOT);
              }
              else
              {
                  qp = new QueryParser(nameString, analyzer);
                  bqd.add(qp.parse(QueryParser.escape(valueString)),BooleanClause.Occur.MUST);
              }  
           
              criteria = criteria + "(" + nameString + "," + valueString + ")";
           }  
        }
       
        TFACLogger.isalogger.debug("TFADbUtlHelper existsIndexEntry " + IMModeTag + " bqd fields [" + criteria + "]");
       
        // Only the top 100 hits are loaded, but one hit is enough for the answer.
        TopDocs docs = iSearcher.search(bqd.build(), 100);
        ScoreDoc[] hitsScoreDocs = docs.scoreDocs;
       
        Document document;
        String record = null;
        int totalMatches     = Math.toIntExact(docs.totalHits.value);
        
        TFACLogger.isalogger.debug("TFADbUtlHelper existsIndexEntry " + IMModeTag + " total matching documents : " + totalMatches);
        
        if ( totalMatches >= 1 )
        { 
           document = iSearcher.doc(hitsScoreDocs[0].doc);
           
            // This loop only logs the first hit's values; the result depends only on the match
            // count.
            for (String key : fields.keySet())
            {
                wildQuery = false;
                nameString = key;
                
                Pattern p = Pattern.compile(Pattern.quote("wildcard"), Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(nameString);
                if ( m.find() )
                {
                   wildQuery = true;
                   nameString = getFirstGroup("wildcard:(.*)", nameString);
                }
                record = document.get(nameString);
                TFACLogger.isalogger.debug("TFADbUtlHelper existsIndexEntry " + IMModeTag + " result field : " + nameString + " " + record);
            }
            // The reader is closed on both outcomes, and for a cache endCacheSearcher is called as
            // well.
            if ( dReader != null )
              dReader.close();
         
            if (IMModeTag.equalsIgnoreCase("IMMODE"))
                cache.endCacheSearcher();
         
            return true;
      }
      else
      {
                  if ( dReader != null )
                     dReader.close();
         
                  if ( IMModeTag.equalsIgnoreCase("IMMODE") )
                      cache.endCacheSearcher();

                  return false;
       }
    }
    
    /**
     * Turns {name, value} pairs into query fields, with a later pair of the same name replacing an
     * earlier one, and searches the shared index with the analyzer named by analyzerType. Any
     * exception gives null rather than an empty list.
     */
    public static List<HashMap<String, String>> getIndexEntry(String[][] input, boolean reverseAlphabetical, int maxHits, String analyzerType)
    {
       Analyzer analyzer = getAnalyzer(analyzerType);
       HashMap<String,String> queryFields = new HashMap<String,String>();
       
       for (int key1 = 0; key1 < input.length; key1++)
       {
           queryFields.put(input[key1][0],input[key1][1]);
       }
       
       List<HashMap<String,String>> resultList;
       
       try
       {
           resultList = getIndexEntry(queryFields, reverseAlphabetical, maxHits, analyzer);
       }
       catch (Exception e)
       {
           // not throw exception if it doesn't find it
           resultList = null;
       }
       
       return resultList;
    }
    
    /**
     * Runs one search per pair array against the shared index, each with the default analyzer, and
     * appends the results in input order.
     */
    public static List<HashMap<String, String>> getIndexEntry(List<String[][]> inputList, boolean reverseAlphabetical, int maxHits)
    {
        List<HashMap<String,String>> resultList = new ArrayList<HashMap<String,String>>();
        HashMap<String,String> queryFields;

        for (Iterator<String[][]> iter = inputList.iterator(); iter.hasNext();)
        {
            String [][] input = iter.next();
            queryFields = new HashMap<String,String>();

            for (int key = 0; key < input.length; key++)
            {
                queryFields.put(input[key][0], input[key][1]);
            }
            
            List<HashMap<String, String>> resultEntry;
            
            try
            {
                // use default CaseInsensitiveWhitespaceAnalyzer
                resultEntry = getIndexEntry(queryFields, reverseAlphabetical, maxHits, new CaseInsensitiveWhitespaceAnalyzer());
            }
            catch (Exception e)
            {
                // not throw exception if it doesn't find it
                resultEntry = null;
            }
            
            resultList.addAll(resultEntry);
        }
        
        return resultList;
    }

    /**
     * Same as the analyzerType form, but with the default analyzer.
     */
    public static List<HashMap<String, String>> getIndexEntry(String[][] input, boolean reverseAlphabetical, int maxHits)
    {
        HashMap<String,String> queryFields = new HashMap<String,String>();
        
        for (int key = 0; key < input.length; key++)
        {
            queryFields.put(input[key][0],input[key][1]);
        }

        List<HashMap<String,String>> resultList;
        
        try
        {
            // use default CaseInsensitiveWhitespaceAnalyzer
            resultList = getIndexEntry(queryFields, reverseAlphabetical, maxHits, new CaseInsensitiveWhitespaceAnalyzer());
        }
        catch (Exception e)
        {
            // not throw exception if it doesn't find it
            resultList = null;
        } 
        
        return resultList;
    }
  
    /**
     * The analyzer is chosen by name; errors give null.
     */
    public static List<HashMap<String, String>> getIndexEntry(HashMap<String, String> fields, boolean reverseAlphabetical, int maxHits, String analyzerType) throws Exception
    {
        Analyzer analyzer = getAnalyzer(analyzerType);
        List<HashMap<String, String>> resultList;
        
        try
        {
            resultList = getIndexEntry(fields, reverseAlphabetical, maxHits, analyzer);
        }
        catch (Exception e)
        {
            // not throw exception if it doesn't find it
            resultList = null;
        }
        
        return resultList;
    }
    
    /**
     * Shared index and default analyzer; errors give null.
     */
    public static List<HashMap<String, String>> getIndexEntry(HashMap<String, String> fields, boolean reverseAlphabetical, int maxHits) throws Exception
    {
        List<HashMap<String, String>> resultList;
        
        try
        {
            resultList = TFADbUtlHelper.getIndexEntry(fields, reverseAlphabetical, maxHits, null, null);
        }
        catch (Exception e)
        {
            // not throw exception if it doesn't find it
            resultList = null;
        }
        
        return resultList;
    }

    /**
     * Shared index with the given analyzer; errors give null.
     */
    public static List<HashMap<String, String>> getIndexEntry(HashMap<String, String> fields, boolean reverseAlphabetical, int maxHits, Analyzer aAnalyzer) throws Exception
    {
        List<HashMap<String, String>> resultList;
        
        try
        {
            resultList = TFADbUtlHelper.getIndexEntry(fields, reverseAlphabetical, maxHits, null, aAnalyzer);
        }
        catch (Exception e)
        {
            // not throw exception if it doesn't find it
            resultList = null;
        }
        
        return resultList;
    }

    
    // default returns only the queried fields.
    public static List<HashMap<String, String>> getIndexEntry(HashMap<String, String> fields, boolean reverseAlphabetical, int maxHits, BaseCache cache, Analyzer aAnalyzer) throws Exception
    {
          return getIndexEntry(fields, reverseAlphabetical, maxHits, cache, aAnalyzer, false);
    }

    // signature using string [][]fields.
    public static List<HashMap<String, String>> getIndexEntry(String[][] inputArray, boolean reverseAlphabetical, int maxHits, BaseCache cache, String analyzerType, boolean returnAllStoredFields) throws Exception
    {
      // The pairs become a field map and the analyzer is picked by name, then the map form runs;
      // exceptions propagate to the caller here.
      HashMap<String,String> fields = Utilities.toMap(inputArray);
        Analyzer analyzer = getAnalyzer(analyzerType);
        
        return getIndexEntry(fields, reverseAlphabetical, maxHits, cache, analyzer, returnAllStoredFields);
    }

    public static List<HashMap<String, String>> getIndexEntry(String[][] inputArray, boolean reverseAlphabetical, int maxHits, BaseCache cache, Analyzer aAnalyzer, boolean returnAllStoredFields) throws Exception
    {
        // Same, with an analyzer object instead of a name.
        return getIndexEntry(Utilities.toMap(inputArray), reverseAlphabetical, maxHits, cache, aAnalyzer, returnAllStoredFields);
    }

    /**
     * One search per array against the cache or shared index, with the default analyzer each time;
     * results are appended in input order.
     */
    public static List<HashMap<String, String>> getIndexEntry(List<String[][]> inputList, boolean reverseAlphabetical, int maxHits, BaseCache cache, Analyzer aAnalyzer, boolean returnAllStoredFields)
    {
        List<HashMap<String,String>> resultList = new ArrayList<HashMap<String,String>>();

        for (Iterator<String[][]> iter = inputList.iterator(); iter.hasNext();)
        {
            String [][] input = iter.next();
            List<HashMap<String, String>> resultEntry;

            try
            {
                // use default CaseInsensitiveWhitespaceAnalyzer
                resultEntry = getIndexEntry(Utilities.toMap(input), reverseAlphabetical, maxHits, cache, new CaseInsensitiveWhitespaceAnalyzer(), returnAllStoredFields);
            }
            catch (Exception e)
            {
                // not throw exception if it doesn't find it
                resultEntry = null;
            }

            resultList.addAll(resultEntry);
        }

        return resultList;
    }

    public static List<HashMap<String, String>> getIndexEntry(HashMap<String, String> fields, boolean reverseAlphabetical, int maxHits, BaseCache cache, Analyzer aAnalyzer, boolean returnAllStoredFields) throws Exception
    {
        // matchAllDocs is false, so the fields act as criteria.
        return getIndexEntry(fields, reverseAlphabetical, maxHits, cache, aAnalyzer, returnAllStoredFields, false);
    }
    
    // Specific cache type uses its own IndexReader each time.
    public static List<HashMap<String, String>> getIndexEntry(HashMap<String, String> fields, boolean reverseAlphabetical, int maxHits, BaseCache cache, Analyzer aAnalyzer, boolean returnAllStoredFields, boolean matchAllDocs) throws Exception
    {
        // Searches the shared index (a fresh DirectoryReader, or an empty list when it cannot be
        // opened) or a cache's reader and searcher, and returns up to maxHits records as maps.
        // "from"/"to" add a timestamp range, "wildcard:" keys add a WildcardQuery, and any other
        // non-empty key adds an escaped, analyzed match; "!" keys get no negation here. Empty
        // values only name fields to return. matchAllDocs ignores the criteria.
        // reverseAlphabetical sorts newest first on timestamp_sort; otherwise hits come in
        // relevance order.
        Analyzer analyzer = null;
        List<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
        IndexReader dReader;
        IndexSearcher iSearcher;
        String outputDir;
        Query bq;
        String IMModeTag = "";
        
        if (aAnalyzer == null)
        {
            analyzer = new CaseInsensitiveWhitespaceAnalyzer();
        }
        else
        {
            analyzer = aAnalyzer;
        }
        
        if ( cache == null )
        {
           outputDir = Properties.outputDir + File.separator + "index";
             
           try
           {
              dReader   = DirectoryReader.open(FSDirectory.open( Paths.get( outputDir ) ));   
              iSearcher = new IndexSearcher(dReader);
           }
           catch (Exception E)
           {
              return resultList;
           }
        }
        else
        {
           dReader      = cache.getIndexReader();
            
           if ( dReader == null )
              return resultList;
           else
           {
              iSearcher   = cache.getCacheSearcher(dReader);
                
              if  ( iSearcher == null )
                  return new ArrayList<HashMap<String,String>>();
              
              IMModeTag = "IMMODE";
           }
        }

        BooleanQuery.Builder bqd = new BooleanQuery.Builder();
        QueryParser    qp        = null;
        long dateFrom = 0L;
        long dateTo = 0L;
        String         criteria  = "";
        String         criteriaFull  = "";
        boolean        wildQuery;
        Term           term;
       
        String   nameString;
        String   valueString;
       
        TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry entry " + IMModeTag + ".Cache type : " + getCacheType(cache));
       
        Sort sortTimestamp = null;
       
        // add sort criteria to query fields.
        fields.put("timestamp", "");
       
        // The caller's map now holds "timestamp" with an empty value, so results carry the stored
        // timestamp, and callers that reuse the map see the extra key.
        for (String key : fields.keySet())
        {
           wildQuery = false;
           nameString = key;
           valueString = fields.get(nameString);

           Pattern p = Pattern.compile(Pattern.quote("wildcard"), Pattern.CASE_INSENSITIVE);
           Matcher m = p.matcher(key);
           if ( m.find() )
           {
              wildQuery = true;
              nameString = getFirstGroup("wildcard:(.*)", key);
           }
           
           // criteriaFull logs every key, including empty ones; criteria below logs only those
           // that became clauses.
           criteriaFull = criteriaFull + "(" + nameString + "," + valueString + ")";
           
           if ( valueString != null && valueString.length() > 0 )
           {
               // Input time must use yyyyMMddHHmmssSSS format for range query to work
               if ( nameString.equalsIgnoreCase("from") )
               {
                  try {
                     valueString = toUTC.format(df.parse(valueString).toInstant());
                     dateFrom = Long.parseLong(valueString);
                  } catch (NumberFormatException nfe) {
                     // fall back to 0 if the value is not numeric.
                     dateFrom = 0L;
                  }
               }
               // input time must use yyyyMMddHHmmssSSS format for range query to work
               else if ( nameString.equalsIgnoreCase("to") )
               {
                  try {
                     valueString = toUTC.format(df.parse(valueString).toInstant());
                     dateTo = Long.parseLong(valueString);
                  } catch (NumberFormatException nfe) {
                     // fall back to 0 if the value is not numeric.
                     dateTo = 0L;
                  }
                  if (dateFrom != 0L && dateTo != 0L) {
                     bq = LongPoint.newRangeQuery("timestamp", dateFrom, dateTo);
                     bqd.add(bq,BooleanClause.Occur.MUST);
                  }
               }
               else if ( wildQuery )
               {
                  term = new Term (nameString, valueString);
                  bqd.add(new WildcardQuery(term), BooleanClause.Occur.MUST);
               }
               else
               {
                  qp = new QueryParser(nameString, analyzer);

                  // Both branches escape the value, so * and ? under an ordinary key are matched
                  // as plain characters; a "wildcard:" key is needed for pattern matching.
                  if ( valueString.contains("*") || valueString.contains("?") )
                      bqd.add(qp.parse(QueryParser.escape(valueString)), BooleanClause.Occur.MUST);
                  else
                  {
                      bqd.add(qp.parse(QueryParser.escape(valueString)),BooleanClause.Occur.MUST);
                  }
               }

               criteria = criteria + "(" + nameString + "," + valueString + ")";
           }
        }
       
        TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry " + IMModeTag + " evaluated bqd fields [" + criteriaFull + "]");
        TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry " + IMModeTag + " added bqd fields [" + criteria + "]");
        
        Query query;
        
        // match all documents when requested, otherwise use the built criteria.
        if ( !matchAllDocs )
            query = bqd.build();
        else
            query = new MatchAllDocsQuery();
        
        // sort newest to oldest by timestamp.
        sortTimestamp = new Sort(new SortedNumericSortField("timestamp_sort", SortField.Type.LONG, true));
        
        // hard cap for maxHits is 1000.
        if ( maxHits > 1000 || maxHits <= 0)
        {
           // Example: 0 or -5 becomes 1000, 5000 becomes 1000, and 50 stays 50.
           maxHits = 1000;
        }

        TopDocs docs;
        
        // Newest-first order works because the sort field holds fixed-width UTC digits whose
        // numeric order is time order.
        if ( reverseAlphabetical )
           docs = iSearcher.search(query, maxHits, sortTimestamp);
        else
           docs = iSearcher.search(query, maxHits);
        
        String record = null;
        Document document;
        ScoreDoc[] hitsScoreDocs = docs.scoreDocs;
        int totalMatches = Math.toIntExact(docs.totalHits.value);
        
        TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry " + IMModeTag + " total matching documents : " + totalMatches);
        
        // cap the results at maxHits.
        if ( totalMatches > maxHits )
        { 
           // Matches beyond maxHits are not returned; only the loaded hitsScoreDocs entries are
           // read.
           totalMatches = maxHits;
        }
               
        for(int j = 0; j < totalMatches; j++)
        {
            HashMap<String, String> search = new HashMap<String, String>();
            document = iSearcher.doc(hitsScoreDocs[j].doc);
         
            List<String> availableFields = null;
            
            // If user wants all the stored fields. 
            if ( returnAllStoredFields )
            {
                // For records written by indexFields every value is stored, so this returns the
                // whole record, with the timestamp as its UTC digits.
                List<IndexableField> docfields = document.getFields();
                availableFields = new ArrayList<String>(); 
                
                for (IndexableField field : docfields)
                {
                    if ( field.fieldType().stored() )
                    {
                        availableFields.add(field.name());
                    }
                }
            }
            else
            {
                //we use fields table that contains our search fields
                availableFields = new ArrayList<String>(fields.keySet());
            }

            for (Iterator<String> iter = availableFields.iterator(); iter.hasNext();) 
            {
                wildQuery = false;
                nameString = iter.next();
               
                Pattern p = Pattern.compile(Pattern.quote("wildcard"), Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(nameString);
                if ( m.find() )
                {
                   // A "wildcard:" key is returned under the plain field name.
                   nameString = getFirstGroup("wildcard:(.*)", nameString);
                }
                // A field the document lacks gives null, so result maps can hold null values.
                record = document.get(nameString);
                search.put(nameString, record);
            }
            
            TFACLogger.isalogger.debug("TFADbUtlHelper getIndexEntry " + IMModeTag + " completed, result ndx " + Integer.toString(j) + " : " + search.entrySet());
            
            resultList.add(search);
        }
       
        // The reader is closed for both index kinds before returning, and a cache is told its
        // search has ended.
        if ( dReader != null )
            dReader.close();
       
        if ( IMModeTag.equalsIgnoreCase("IMMODE") )
            cache.endCacheSearcher();
       
        return resultList;
    }
    
    /**
     * Returns the class name for the three known cache kinds, checked in this order, and the text
     * "null" for a null cache or any other subclass. indexFields compares this text to choose the
     * done flags and the corruption handling.
     */
    public static String getCacheType(BaseCache cache)
    {
        String cacheType = "null";
        
        if ( cache instanceof ProfileFSCache )
            cacheType = "ProfileFSCache";
        else if ( cache instanceof RuntimeFSCache )
            cacheType = "RuntimeFSCache";
        else if ( cache instanceof IMCache )
            cacheType = "IMCache";
        return cacheType;
    }
}
