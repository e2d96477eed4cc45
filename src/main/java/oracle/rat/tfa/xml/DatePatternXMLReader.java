/*
 * Loads date pattern definitions from an XML file into DateFormatType objects and checks them
 * against their own example strings. processXML appends one DateFormatType per pattern element,
 * built from the text of its key, regex, format_mask and example children. test then matches each
 * entry's regex against its example and parses every captured group with that entry's getDate,
 * logging failures instead of stopping. test only has work to do after processXML has filled the
 * vector; on an empty vector it does nothing.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.text.ParseException;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatePatternXMLReader {

    public static void test(Vector<DateFormatType> p) {
        for (DateFormatType dft : p) {
            Pattern regex = dft.getDatePattern();
            String data = dft.getExampleDate();
            String key = dft.getKey();
            TFACLogger.logger.debug("Testing key " + key + " using datePattern: " + regex.pattern() + " and example date string: " + data);
            Scanner scanner = null;
            try {
                scanner = new Scanner(data);
                // findInLine searches only up to the first line break of the example. If nothing
                // matches, scanner.match() throws IllegalStateException, which is logged below,
                // and the loop moves on to the next entry.
                scanner.findInLine(regex);
                MatchResult result = scanner.match();
                // Groups start at 1, so the whole match in group 0 is never parsed. A regex with
                // two groups has each group parsed on its own. A group that did not take part in
                // the match returns null, and its trim call throws, skipping the remaining groups
                // of that entry.
                for (int i = 1; i <= result.groupCount(); i++) {
                    String matchData = result.group(i);
                    try {
                        dft.getDate(matchData.trim());
                    } catch (ParseException pe) {
                        TFACLogger.logger.error("DatePatternXMLReader : ParseException in formatting date string");
                    }
                }
            } catch (Exception e) {
                TFACLogger.logger.error("DatePatternXMLReader : Exception in test: " + e.getMessage());
            } finally {
                scanner.close();
            }
        }
    }
    /**
     * Like test, this appends to p without clearing it.
     */
    public static void processXML(Vector<DateFormatType> p, String filePath) {
        try {
            File inputFile = new File(filePath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setValidating(false);
            // Any DOCTYPE in the file makes parse throw, so the catch below runs and no patterns
            // are added.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputFile);
            doc.getDocumentElement().normalize();
            TFACLogger.logger.debug("Root element " + doc.getDocumentElement().getNodeName());

            //special processing for patterns
            NodeList nList = doc.getElementsByTagName("pattern");

            TFACLogger.logger.debug("Information of all patterns");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    //get key
                    Element keyElement = (Element) eElement.getElementsByTagName("key").item(0);
                    // All four child elements are required. A missing or empty one throws
                    // NullPointerException, which ends the loop, but patterns added before it stay
                    // in p.
                    String keyValue = keyElement.getChildNodes().item(0).getNodeValue();
                    TFACLogger.logger.debug("********************************************");
                    TFACLogger.logger.debug("Key : " + keyValue);

                    //regex is the datepattern
                    Element regexElement = (Element) eElement.getElementsByTagName("regex").item(0);
                    String regexValue = regexElement.getChildNodes().item(0).getNodeValue();
                    TFACLogger.logger.debug("Regex : " + regexValue);

                    //format mask is datePatternMask
                    Element formatmaskElement = (Element) eElement.getElementsByTagName("format_mask").item(0);
                    String formatmaskValue = formatmaskElement.getChildNodes().item(0).getNodeValue();
                    TFACLogger.logger.debug("Format Mask : " + formatmaskValue);

                    //example is the example date string
                    Element exampleElement = (Element) eElement.getElementsByTagName("example").item(0);
                    // The constructor below receives key, regex, format mask and example, in that
                    // order.
                    String exampleValue = exampleElement.getChildNodes().item(0).getNodeValue();
                    TFACLogger.logger.debug("Example : " + exampleValue);

                    //create DateFormatType (datepattern = regexValue, datePatternMask = formatmaskValue, example = exampleValue) and add to p
                    p.add(new DateFormatType(keyValue, regexValue, formatmaskValue, exampleValue));
                }
            }
        } catch (Exception e) {
            // Only a fixed message is logged, without the exception's own message, so the file
            // name and failing entry must be found some other way.
            TFACLogger.logger.error("DatePatternXMLReader : Exception while processing date patterns");
        }
    }
}
