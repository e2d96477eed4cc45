/*
 * Describes one kind of file for inventory: lists of name, content and directory regular
 * expressions that decide whether a file belongs to the type, plus attributes such as category,
 * component, date patterns and header lines to keep. It is a Berkeley DB persistent entity, so its
 * fields are what gets stored. Patterns are added one at a time, and each add method bumps a
 * matching counter. The check methods then test a file name, a file's contents through Grepper, or
 * a directory path, and each stops at the first pattern that matches.
 */
package oracle.rat.tfa.type;

import com.sleepycat.persist.model.Entity;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Grepper;
import oracle.rat.tfa.util.TFACLogger;

@Entity( version = 2 )
public class FileType {

    private String name;
    private Vector<String> namePatterns;
    private Vector<String> contentPatterns;
    private Vector<String> dirPatterns;
    /**
     * These counts stay in step with the vectors only through the add methods; adding through the
     * vector returned by getNamePatterns leaves the count behind.
     */
    private int numberNamePatterns;
    private int numberContentPatterns;
    private int numberDirPatterns;
    private String inventoryAction;
    private String category;
    private String component;
    private String alsoCollectFor;
    private String datePattern;
    private Set<String> datePatterns;
    private boolean useDfOnly;
    private long keepHeaderLines;

    /**
     * All pattern lists start empty, so every check method returns false until patterns are added.
     */
    public FileType() {
        namePatterns = new Vector<String>();
        contentPatterns = new Vector<String>();
        dirPatterns = new Vector<String>();
        numberNamePatterns = 0;
        numberContentPatterns = 0;
        numberDirPatterns = 0;
        datePatterns = new HashSet<String>();
        useDfOnly = false; 
        keepHeaderLines = 0l;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void addNamePattern(String namePattern) {
        namePatterns.add(namePattern);
        numberNamePatterns++;
    }

    public void addContentPattern(String contentPattern) {
        contentPatterns.add(contentPattern);
        numberContentPatterns++;
    }

    public void addDirPathPattern(String dirPathPattern) {
        dirPatterns.add(dirPathPattern);
        numberDirPatterns++;
    }

    /**
     * Only name and content patterns are logged, at debug level; directory patterns are not
     * listed.
     */
    public void listPatterns() {
        Iterator<String> np_iterator = namePatterns.iterator();
        Iterator<String> cp_iterator = contentPatterns.iterator();

        while (np_iterator.hasNext())
            TFACLogger.inventorylogger.debug("Name Pattern: " + np_iterator.next());

        while (cp_iterator.hasNext())
            TFACLogger.inventorylogger.debug("Content Pattern: " + cp_iterator.next());
    }

    public int getNumberNamePatterns() {
        return this.numberNamePatterns;
    }

    public int getNumberContentPatterns() {
        return this.numberContentPatterns;
    }

    public int getNumberDirPathPatterns() {
        return this.numberDirPatterns;
    }

    public Vector<String> getNamePatterns() {
        return this.namePatterns;
    }

    /**
     * Both the name and each pattern are uppercased and trimmed, so case is ignored, and
     * String.matches needs the whole name to match: ".*\.LOG" accepts "alert.log" but not
     * "alert.log.1". The loop stops at the first hit.
     */
    public boolean checkNamePatterns(String name) {
        String np_pattern;
        boolean np_match = false;

        for (String np :namePatterns) {
            np_pattern = np.toUpperCase().trim();
            np_match = name.toUpperCase().trim().matches(np_pattern);
            if (np_match) {
                TFACLogger.inventorylogger.debug("For dir : " + name + " name match with pattern " + np_pattern);
                break;
            }
        }
        return np_match;
    }

    /**
     * Greps the file once per content pattern, in the order they were added, and returns true on
     * the first one Grepper.grepFile reports. A file that matches none, or an empty pattern list,
     * gives false.
     */
    public boolean checkContentPatterns(String filePath) {
        String cp_pattern;
        boolean cp_match = false;
        File file = new File(filePath);
        Iterator<String> cp_iterator = contentPatterns.iterator();
        
        TFACLogger.inventorylogger.error("Start grepping file " + filePath);
        while (cp_iterator.hasNext() && (!cp_match)) {
            cp_pattern = cp_iterator.next();
            TFACLogger.inventorylogger.debug("Start grepping for: " + cp_pattern);
            cp_match = Grepper.grepFile(file, cp_pattern);
            TFACLogger.inventorylogger.debug("Done grepping for: " + cp_pattern);
            if (cp_match) {
                TFACLogger.inventorylogger.debug("*** Content Pattern Match: " + cp_pattern);
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike checkNamePatterns this uses find, so a pattern that matches any part of the
     * uppercased path counts: "/DIAG/" matches "/u01/diag/rdbms". Each pattern is compiled again
     * on every call.
     */
    public boolean checkDirPathPatterns(String dir_path) {
	    
        TFACLogger.inventorylogger.debug("Inside checkDirPatterns for type : " + getName() + " for file: " + dir_path);
        boolean dir_match = false;
        Iterator<String> dir_iterator = dirPatterns.iterator();
        while (dir_iterator.hasNext() && (!dir_match)) {
            String dir_pattern = dir_iterator.next().toUpperCase().trim();
            Pattern dir_compiled_pattern = Pattern.compile(dir_pattern);
            dir_match = dir_compiled_pattern.matcher(dir_path.toUpperCase().trim()).find();
            if (dir_match) {
                TFACLogger.inventorylogger.debug("Dir Pattern Match: " + dir_pattern);
                return true;
            }

        }
        return false;
    }

    public void setInventoryAction(String inventoryAction) {
        this.inventoryAction = inventoryAction;
    }

    public String getInventoryAction() {
        return this.inventoryAction;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return this.category;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getComponent() {
        return this.component;
    }

    public void setAlsoCollectFor(String component) {
        this.alsoCollectFor = component;
    }

    public String getAlsoCollectFor() {
        return this.alsoCollectFor;
    }
    
    /**
     * The single datePattern and the datePatterns set are separate fields; neither setter touches
     * the other.
     */
    public void setDatePattern(String datePattern)
    {
    	this.datePattern = datePattern;
    }
    
    public String getDatePattern()
    {
    	return this.datePattern;
    }
    
    /**
     * Keeps the caller's set itself, so later changes to that set show here.
     */
    public void setDatePatterns(Set<String> datePatterns)
    {
    	this.datePatterns = datePatterns;
    }
    
    public Set<String> getDatePatterns()
    {
    	return this.datePatterns;
    }

    public void setUseDfOnly(boolean useDfOnly)
    {
        this.useDfOnly = useDfOnly;
    }
    
    public boolean isUseDfOnly()
    {
        return this.useDfOnly;
    }

    public void setKeepHeaderLines(long keepHeaderLines)
    {
        this.keepHeaderLines = keepHeaderLines;
    }

    public long getKeepHeaderLines()
    {
        return this.keepHeaderLines;
    }
}
