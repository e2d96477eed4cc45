/*
 * Collects static string helpers. They parse dates from several text layouts into a Date, swap a
 * value for its mask replacement when masking is on, and turn an XML component listing into
 * ComponentEntity objects with their sub-components. Date parsing first splits the input into
 * month, day, year, hour, minute and second pieces by template or by separator. It then writes
 * those pieces into a Calendar that starts at the current moment. Masking reads the shared
 * MaskStrings store and the Global.maskingOn flag, so its result depends on that global state at
 * call time.
 */
package oracle.rat.tfa.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.MaskString;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

//This class has all utility functions required for string conversions
//or string data manipulations
public class StringUtil
{
    private StringUtil(){}
    private static StringUtil instance;
    /**
     * Creates the shared instance lazily on first call; the constructor is private.
     */
    public StringUtil getInstance()
    {
        if (instance == null)
        {
            instance = new StringUtil();
        }
        return instance;
    }

    /**
     * Transforms a string to a date
     * @param time_s - String holding month, day, year and optionally hour, minute and second
     * @return a date
     */
    public static Date getDateFromString(String time_s) {
        return getDateFromString(time_s, null);
    }

    /**
     * Fields are written into a Calendar taken at the current moment, and milliseconds are never
     * set, so they keep the current value. Unparseable numbers throw NumberFormatException; a
     * missing day or year, or a layout without "." or "/", throws EmptyStackException.
     */
    public static Date getDateFromString(String time_s, String template) {
        String[] arr = null;
        int hour = 0;
        int min = 0;
        int sec = 0;
        int year = 0;
        int day = 0;
        int month = 0;

        if (template != null) {
            // The template is fixed-width, so "2019-11-27 12:27:11.413" yields month "11", day
            // "27", year "2019", hour "12", minute "27", second "11". The fractional part after
            // the dot is ignored.
            if (template.equals("YYYY-MM-DD HH:MI:SS.S")) {
                //2019-11-27 12:27:11.413
                arr = new String[6];
                arr[0] = time_s.substring(5, 7);
                arr[1] = time_s.substring(8, 10);
                arr[2] = time_s.substring(0, 4);
                arr[3] = time_s.substring(11, 13);
                arr[4] = time_s.substring(14, 16);
                arr[5] = time_s.substring(17, 19);
            }
            for (int i = 0; i < 6; i++) {
                TFACLogger.logger.debug(i + "=" + arr[i]);
            }
        } else if (time_s.contains(".")) {
            // Dot-separated input is read as month.day.year, so "11.27.2019" gives month index 10,
            // day 27 and year 2019.
            arr = time_s.split("\\.");
        } else if (time_s.contains("/") && time_s.contains(":")) {
            // Handles "month/day/year hour:min:sec"; the date and time halves are split separately
            // and concatenated in that order.
            String[] arrSpace = time_s.split(" ");
            if (arrSpace.length > 1) {
                String[] date = arrSpace[0].trim().split("/");
                String[] time = arrSpace[1].trim().split(":");
                arr = new String[date.length + time.length];
                int i = 0;
                for (i = 0; i < date.length; i++) arr[i] = date[i].trim();
                for (i = 0; i < time.length; i++) arr[date.length + i] = time[i].trim();
            }
        } else if (time_s.contains("/")) {
            // Date only, so hour, minute and second stay 0.
            arr = time_s.split("/");
        } else {
            throw new EmptyStackException();
        }

        Calendar c = Calendar.getInstance();
        if (arr.length > 0) {
            String month_s = arr[0];
            List<String> monthStr =
                    Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

            // Accepts a three-letter English month abbreviation with exact case, such as "Nov"
            // giving index 10; anything else is parsed as a 1-based month number.
            if (monthStr.contains(month_s)) {
                month = monthStr.indexOf(month_s);
            } else {
                // Calendar months are zero-based, so month "11" becomes 10.
                month = new Integer(month_s) - 1;
            }
            TFACLogger.logger.debug("Setting Month to " + month);
            if (arr.length > 1) {
                day = new Integer(arr[1]);
                TFACLogger.logger.debug("Setting Day to " + arr[1]);
                if (arr.length > 2) {
                    year = new Integer(arr[2]);
                    // Two-digit years below 30 are placed in the 2000s, so "19" becomes 2019,
                    // while "85" stays year 85.
                    if (year < 30) year = 2000 + year;
                    if (arr.length > 3 && arr[3] != null) {
                        String hr_s = arr[3];
                        TFACLogger.logger.debug("Setting Hour to " + hr_s);
                        hour = new Integer(hr_s);
                    }
                    if (arr.length > 4 && arr[4] != null) {
                        String min_s = arr[4];
                        TFACLogger.logger.debug("Setting Minute to " + min_s);
                        min = new Integer(min_s);
                    }
                    if (arr.length > 5 && arr[5] != null) {
                        String sec_s = arr[5];
                        TFACLogger.logger.debug("Setting Second to " + sec_s);
                        sec = new Integer(sec_s);
                    }

                    // Month is set before day, so a day that overflows the month rolls forward
                    // under Calendar's default lenient mode; for example, day 31 in month index 10
                    // gives 1 December.
                    c.set(Calendar.MONTH, month);
                    c.set(Calendar.DATE, day);
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, min);
                    c.set(Calendar.SECOND, sec);
                    TFACLogger.logger.debug("Date after conversion - " + c.getTime());

                } else {
                    TFACLogger.logger.debug("NO YEAR FOUND***");
                    throw new EmptyStackException();
                }
            } else {
                TFACLogger.logger.error("NO DAY FOUND***");
                throw new EmptyStackException();
            }
        } else {
            TFACLogger.logger.error("NO MONTH FOUND***");
            throw new EmptyStackException();
        }
        return c.getTime();
    }

    /**
     * Returns the input unchanged when masking is off, when the store has no strings, or when
     * nothing matches.
     */
    public static String getReplacementFor(String value) {
        String reqReturn = value;

        MaskStrings maskStringStore = MaskStrings.getInstance();
        if (Global.maskingOn) {
            Vector maskStrings = maskStringStore.getMaskStrings();
            String original = null;
            String replacement = null;
            if (maskStrings != null) {
                Iterator ms = maskStrings.iterator();
                while (ms.hasNext()) {
                    MaskString maskString = (MaskString) ms.next();
                    original = maskString.getOriginal();
                    replacement = maskString.getReplacement();

                    // Matching ignores case, and the first matching entry in store order wins.
                    if (value.equalsIgnoreCase(original)) {
                        reqReturn = replacement;
                        break;
                    }
                }
            }
        }
        return reqReturn;
    }

    /**
     * Each <component> needs a <name> child with text; its optional <sub-components> block adds
     * one entry per <subcomponent>, keyed by the name attribute and holding the element text. Any
     * exception is logged and ends parsing, so the returned list holds only the components
     * finished before it.
     */
    public static List<ComponentEntity> parseXmlString(String input){
        List<ComponentEntity> components = new ArrayList<>();
        Document doc;
        NodeList nList;
        NodeList  subComponentsNodes;
        NodeList subcomponentNodes;
        // DOCTYPE declarations are disallowed to prevent XXE
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            // Rejecting DOCTYPE makes any input that declares one fail parsing, and the catch
            // below then returns the components gathered so far.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(new StringReader(input)));
            doc.getDocumentElement().normalize();
            nList = doc.getElementsByTagName("component");
            TFACLogger.logger.debug("Length: "+ nList.getLength());

            for (int temp = 0; temp < nList.getLength(); temp++) {
                ComponentEntity comp = new ComponentEntity();
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    // Only the first <name> found under the component is used, and it may come
                    // from a nested element, since getElementsByTagName searches all descendants.
                    String componentName = eElement.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue();
                    comp.setComponent(componentName);
                    subComponentsNodes = eElement.getElementsByTagName("sub-components");
                    //Optional sub-components
                    if (subComponentsNodes != null) {
                        Element subcompElement = (Element) subComponentsNodes.item(0);
                        if (subcompElement != null) {
                            subcomponentNodes = subcompElement.getElementsByTagName("subcomponent");
                            if (subcomponentNodes != null) {
                                for (int  x= 0; x < subcomponentNodes.getLength(); ++x) {
                                    Element singleSub = (Element) subcomponentNodes.item(x);
                                    // A subcomponent with an empty body has no child node, so
                                    // item(0) is null here and the resulting exception stops the
                                    // whole parse.
                                    comp.addSubComponent(singleSub.getAttribute("name"), singleSub.getChildNodes().item(0).getNodeValue());
                                }
                            }
                        }
                    }
                }
                // The entity is added even when its sub-component block is absent, so each
                // component element yields one entry.
                components.add(comp);
            }
        } catch ( Exception e ){
            // Only the message is logged; the caller cannot tell a failed parse from an input that
            // lists fewer components.
            TFACLogger.logger.error("Exception in parsing xmlsttring: "+ e.getMessage());
        }
        return components;
    }
}
