package oracle.rat.tfa.util;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.singletons.IgnoreFilesList;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Accepts a file when any pattern matches the whole string, not just a part of it. An empty
 * pattern set accepts nothing.
 */
public class RegexFilter
extends AbstractFileFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The filename patterns list. */
    private final Pattern[] patterns;

    /**
     * Constructs a new regular expression filter for an array of patterns specifying whether the patterns are case-sensitive.
     *
     * @param patterns  the array of regular patterns to match
     * @param caseSensitivity  how to handle case sensitivity, null means case-sensitive
     * @throws IllegalArgumentException if the pattern array is null
     */
    public RegexFilter(final String[] patterns, final IOCase caseSensitivity) {
        if (patterns == null) {
            throw new IllegalArgumentException("The pattern array must not be null");
        }
        this.patterns = new Pattern[patterns.length];
        int flags = 0;
        // A null case setting keeps matching case-sensitive. IOCase.SYSTEM makes it depend on the
        // host file system.
        if (caseSensitivity != null && !caseSensitivity.isCaseSensitive()) {
            flags = Pattern.CASE_INSENSITIVE;
        }
        int i = 0;
        for (final String pattern : patterns) {
            // Patterns are compiled once, so an invalid expression throws PatternSyntaxException
            // from the constructor.
            this.patterns[i++] = Pattern.compile(pattern, flags);
        }
    }
    public RegexFilter(final String[] patterns) {
        this(patterns,null);
    }

    /**
     * Constructs a new regular expression filter for a list of patterns specifying whether the patterns are case-sensitive.
     *
     * @param patterns  the list of regular patterns to match
     * @param caseSensitivity  how to handle case sensitivity, null means case-sensitive
     * @throws IllegalArgumentException if the pattern list is null
     */
    public RegexFilter(final List<String> patterns, final IOCase caseSensitivity) {
        if (patterns == null) {
            throw new IllegalArgumentException("The patterns list must not be null");
        }
        this.patterns = new Pattern[patterns.size()];
        int flags = 0;
        if (caseSensitivity != null && !caseSensitivity.isCaseSensitive()) {
            flags = Pattern.CASE_INSENSITIVE;
        }
        int i = 0;
        for (final String pattern : patterns) {
            this.patterns[i++] = Pattern.compile(pattern, flags);
        }
    }

    public RegexFilter(final List<String> patterns){
        this(patterns,null);
    }

    /**
     * Checks to see if the filename matches one of the regular expressions.
     *
     * @param dir  the file directory
     * @param name  the filename
     * @return true if the filename matches one of the regular expressions
     */
    @Override
    public boolean accept(final File dir, final String name) {
        // Only the bare name is tested. The directory argument is ignored.
        for (final Pattern pattern : patterns) {
            if (pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks to see if the absolute path of the file matches one of the regular expressions.
     *
     * @param file  the file to check
     * @return true if the absolute path matches one of the regular expressions
     */
    @Override
    public boolean accept(final File file) {
        final String name = file.getAbsolutePath();
        for (final Pattern pattern : patterns) {
            if (pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }
    public static void main(final String[] args) {
        // The filter is discarded, so the only effect is compiling the ignore patterns, which
        // throws if one is invalid.
        new RegexFilter(IgnoreFilesList.getInstance().getPatterns());

    }
}
