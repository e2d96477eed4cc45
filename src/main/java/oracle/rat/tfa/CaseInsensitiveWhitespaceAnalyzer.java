/*
 * Lucene analyzer that splits text on whitespace and lowercases each token, so 'Foo BAR' is
 * indexed and matched as 'foo' and 'bar'.
 */
package oracle.rat.tfa;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

public class CaseInsensitiveWhitespaceAnalyzer extends Analyzer {
    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        WhitespaceTokenizer src = new WhitespaceTokenizer();
        LowerCaseFilter filter = new LowerCaseFilter(src);
        return new Analyzer.TokenStreamComponents(src,filter);
    }
}
