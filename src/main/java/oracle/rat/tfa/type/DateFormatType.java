/*
 * Pairs a regular expression that finds dates in text with a SimpleDateFormat mask that parses
 * them, kept under a key together with an example date. The constructor compiles the expression
 * wrapped in parentheses, so group 1 of any match is the whole date, and builds the parser from
 * the mask. getDate then turns matched text into a Date.
 */
package oracle.rat.tfa.type;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.TFACLogger;

public class DateFormatType
{
    private String key;
    private String datePatternExpression;
    private DateFormat sdfReformat;
    private String dateFormat;
    private String dateFormatExample;
    private Pattern datePattern;
    
    public DateFormatType(){}
    
    public DateFormatType( String key, String datePatternExpression, String dateFormat, String dateFormatExample ){
    	this.key = key;
    	this.setDatePatternExpression(datePatternExpression);
    	this.setDatePattern(Pattern.compile( "(" + datePatternExpression + ")" ));
    	this.setDateFormat(dateFormat);
        this.dateFormat = dateFormat;
        this.dateFormatExample = dateFormatExample;
    }
    
    public void setDatePatternExpression(String datePatternExpr)
    {
        datePatternExpression = datePatternExpr;
    }

    public void setDateFormat (String dateFormat)
    {
        sdfReformat = new SimpleDateFormat(dateFormat);
    }

    public String getDatePatternExpression()
    {
        return this.datePatternExpression;
    }
    
    /**
     * Synchronized because SimpleDateFormat keeps state while parsing and must not be used by two
     * threads at once. Blanks at either end are trimmed. Any failure, including a null string or
     * text the mask can't parse, is logged and gives null instead of an exception.
     */
    public synchronized Date getDate(String dateString) throws ParseException
    {
    	Date replaceDate = null;
    	
    	try
    	{
    		replaceDate =  sdfReformat.parse(dateString.trim());
    	}
    	catch(Exception e)
    	{
    		TFACLogger.logger.error("Exception in parsing dateString " + dateString + " using date format : " + dateFormat + " with example date : " + dateFormatExample );
    		replaceDate = null;
    	}
        return replaceDate;
    }
    
    public String getFormatMask()
    {
        return dateFormat;
    }

    public String getExampleDate()
    {
        return dateFormatExample;
    }
    
    public String getKey()
    {
    	return key;
    }
    
    public void setDatePattern( Pattern datePattern )
    {
    	this.datePattern = datePattern;
    }
    
    public Pattern getDatePattern()
    {
    	return this.datePattern;
    }
    
    public String toString()
    {
    	return "(" + key + "," + datePatternExpression + "," + dateFormat + "," + dateFormatExample + ")";
    }
}
