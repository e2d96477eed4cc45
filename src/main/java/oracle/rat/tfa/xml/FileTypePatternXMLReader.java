/*
 * Reads an XML file of file_type definitions and appends one FileType per element to a Vector the
 * caller supplies. processXML builds a DOM with DOCTYPE declarations refused, then copies each
 * file_type's required name and pattern list into a FileType. It also copies the optional
 * inventory action, date formats, category, component, also_collect_for, use_df_only and
 * keep_header_lines values. Any exception ends the whole parse inside one catch, and types
 * appended before the failure stay in the Vector. testFileType reloads the configured file and
 * runs every type's name patterns against a probe string, reporting the first type whose check
 * throws.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileTypePatternXMLReader {

    /**
     * Appends to fileTypes without clearing it, so calling twice on the same Vector duplicates
     * entries. The name element and the patterns element are required: if either is absent, the
     * resulting NullPointerException is caught below and no later file_type is read.
     */
    public static void processXML(Vector<FileType> fileTypes, String file_name) {

        try {

            
            File file = new File(file_name);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Turns off DTD validation; together with the disallowed DOCTYPE, the file is only
            // checked for being well-formed XML.
            dbFactory.setValidating(false);
            // Reject DOCTYPE declarations so no external DTDs or entities are loaded
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            // A missing or malformed file throws here and goes straight to the catch at the end,
            // leaving fileTypes unchanged.
            Document doc = builder.parse( file );
            
            Element root = doc.getDocumentElement();
            // Normalizing merges adjacent text nodes, so the item(0) child read for each value
            // below holds the element's whole text rather than a fragment.
            root.normalize();
            
            TFACLogger.logger.debug("Root element " + doc.getDocumentElement().getNodeName());
            // The search covers all descendants in document order, so a file_type nested at any
            // depth is also processed.
            NodeList fileTypesNodeList = doc.getElementsByTagName("file_type");
            
            TFACLogger.logger.debug("Information of all file type patterns");
            TFACLogger.logger.debug("Length: " + fileTypesNodeList.getLength());
            for (int i = 0; i < fileTypesNodeList.getLength() ; i++) {
                // A fresh FileType for each node; it reaches the Vector only at the end of the
                // element branch, after every field has been read.
                FileType fileType = new FileType();
                Node fileTypeNode = fileTypesNodeList.item(i);
                if (fileTypeNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element fileTypeEl = (Element) fileTypeNode;

                    // Takes the first name descendant in document order; an empty element gives a
                    // null first child and the next line throws, aborting the parse.
                    Element nameEl = (Element) fileTypeEl.getElementsByTagName("name").item(0);
                    Node nameNode = nameEl.getChildNodes().item(0);
                    // The text is stored as written, with surrounding whitespace and line breaks
                    // kept, since nothing trims it.
                    String nameValue = nameNode.getNodeValue();
                    TFACLogger.logger.debug("Name : " + nameValue);
                    fileType.setName(nameValue);
                    
                    // An absent optional element shows up as a null item(0) rather than an empty
                    // value, so the element null check is what makes the tag optional; the same
                    // shape repeats for category, component and also_collect_for.
                    NodeList invActionNodeList =  fileTypeEl.getElementsByTagName("inventory_action");
                    if (invActionNodeList != null) {
                        Element invActionElement = (Element) invActionNodeList.item(0);
                        String invActionValueStr = null;
                        if (invActionElement != null) {
                            NodeList invActionValueNodes = invActionElement.getChildNodes();
                            if (invActionValueNodes != null && invActionValueNodes.item(0) != null) {
                                Node invActionValueNode = invActionValueNodes.item(0);
                                invActionValueStr = invActionValueNode.getNodeValue();
                                TFACLogger.logger.debug("Inventory Action : " + invActionValueStr);
                                fileType.setInventoryAction(invActionValueStr);
                                
                            }
                        }
                    }
                    
                    // Date formats
                    NodeList dateFormatsNodes = fileTypeEl.getElementsByTagName("date_formats");
                    Element dateFormatsEl;
                    String dateFormatValueStr = null;
                    if (dateFormatsNodes != null) {
                        dateFormatsEl = (Element) dateFormatsNodes.item(0);
                        if (dateFormatsEl != null) 
                        {
                            // The variable is reused to hold the date_format descendants of the
                            // first date_formats element only; any later date_formats block is
                            // ignored.
                            dateFormatsNodes = (NodeList)dateFormatsEl.getElementsByTagName("date_format");
                            NodeList dateFormatNameValueNodeList = null;
                            Node dateFormatnameValueNode;
                            Set<String> dateFormatsHashSet = null;
                            
                            if (dateFormatsNodes != null)
                            {
                                // Collected in a HashSet, so a repeated format is kept once and
                                // file order is lost; a date_formats element with no usable
                                // date_format still sets an empty set, while an absent one never
                                // calls setDatePatterns.
                                dateFormatsHashSet = new HashSet<String>();
                                for (int datef = 0; datef < dateFormatsNodes.getLength(); datef++) {
                                    dateFormatNameValueNodeList = ((Element)dateFormatsNodes.item(datef)).getChildNodes();
                                    if (dateFormatNameValueNodeList != null) {
                                        if (dateFormatNameValueNodeList.item(0) != null) {
                                            dateFormatnameValueNode = dateFormatNameValueNodeList.item(0);
                                            dateFormatValueStr = dateFormatnameValueNode.getNodeValue();
                                            // Empty text is skipped, but whitespace-only text is
                                            // not trimmed first, so a value of a single space is
                                            // added.
                                            if(dateFormatValueStr != null && !dateFormatValueStr.equals("")) {
                                                TFACLogger.logger.debug("dateformatValue : " + dateFormatValueStr);
                                                dateFormatsHashSet.add(dateFormatValueStr);
                                            }
                                        }
                                    }
                                }
                                fileType.setDatePatterns(dateFormatsHashSet);
                            }
                        }
                    }
                    
                    // Category
                    NodeList categoryNodeList =  fileTypeEl.getElementsByTagName("category");
                    if (categoryNodeList != null) {
                        Element categoryElement = (Element) categoryNodeList.item(0);
                        String categoryValueStr = null;
                        if (categoryElement != null) {
                            NodeList categoryValueNodes = categoryElement.getChildNodes();
                            if (categoryValueNodes != null && categoryValueNodes.item(0) != null) {
                                Node categoryValueNode = categoryValueNodes.item(0);
                                categoryValueStr = categoryValueNode.getNodeValue();
                                TFACLogger.logger.debug("Category Value : " + categoryValueStr);
                                fileType.setCategory(categoryValueStr);
                                
                            }
                        }
                    }
                    
                    // Component
                    NodeList componentNodeList =  fileTypeEl.getElementsByTagName("component");
                    if (componentNodeList != null) {
                        Element componentElement = (Element) componentNodeList.item(0);
                        String componentValueStr = null;
                        if (componentElement != null) {
                            NodeList componentValueNodes = componentElement.getChildNodes();
                            if (componentValueNodes != null && componentValueNodes.item(0) != null) {
                                Node componentValueNode = componentValueNodes.item(0);
                                componentValueStr = componentValueNode.getNodeValue();
                                TFACLogger.logger.debug("Component Value : " + componentValueStr);
                                fileType.setComponent(componentValueStr);
                            }
                        }
                    }
                    
                    // Also collect for
                    NodeList alsoCollectForNodeList =  fileTypeEl.getElementsByTagName("also_collect_for");
                    if (alsoCollectForNodeList != null) {
                        Element alsoCollectForElement = (Element) alsoCollectForNodeList.item(0);
                        String alsoCollectForValueStr = null;
                        if (alsoCollectForElement != null) {
                            NodeList alsoCollectForValueNodes = alsoCollectForElement.getChildNodes();

                            if (alsoCollectForValueNodes != null && alsoCollectForValueNodes.item(0) != null) {
                                Node alsoCollectForValueNode = alsoCollectForValueNodes.item(0);
                                
                                alsoCollectForValueStr = alsoCollectForValueNode.getNodeValue();
                                TFACLogger.logger.debug("Also collect for Value : ");
                                fileType.setAlsoCollectFor(alsoCollectForValueStr);
                            }
                        }
                    }
                    
                    // Use DF only
                    NodeList useDfOnlyNodeList =  fileTypeEl.getElementsByTagName("use_df_only");
                    // Defaults to false and is set on every FileType whether or not the tag
                    // appears.
                    boolean useDfOnly = false;
                    if (useDfOnlyNodeList != null) {
                        Element useDfOnlyElement = (Element) useDfOnlyNodeList.item(0);
                        String useDfOnlyValueStr = null;
                        if (useDfOnlyElement != null) {
                            NodeList useDfOnlyValueNodes = useDfOnlyElement.getChildNodes();

                            Node alsoCollectForValueNode = useDfOnlyValueNodes.item(0);
                            
                            useDfOnlyValueStr = alsoCollectForValueNode != null ? alsoCollectForValueNode.getNodeValue() : null;
                            // The text must parse as an integer: "1" gives true, while "0" or "2"
                            // give false. Text such as "true" or " 1" throws
                            // NumberFormatException, which ends the whole parse in the outer
                            // catch.
                            if(useDfOnlyValueStr != null && Integer.valueOf(useDfOnlyValueStr) == 1){
                                useDfOnly = true;
                            }
                            TFACLogger.logger.debug("use df only: "+ useDfOnly);
                            
                        }
                    }
                    fileType.setUseDfOnly(useDfOnly);
                    
                    // keep_header_lines
                    NodeList keepHdrlinesNodeList =  fileTypeEl.getElementsByTagName("keep_header_lines");
                    // Defaults to zero and is set on every FileType even when the tag is missing.
                    long keepHeaderLines = 0;
                    if (keepHdrlinesNodeList != null) {
                        Element keepHdrlinesElement = (Element) keepHdrlinesNodeList.item(0);
                        if (keepHdrlinesElement != null) {
                            NodeList keepHdrlinesValueNodes = keepHdrlinesElement.getChildNodes();
                            if(keepHdrlinesValueNodes != null && keepHdrlinesValueNodes.getLength() > 0)
                            {
                                // Non-numeric text, or leading and trailing whitespace around the
                                // number, makes Long.valueOf throw and aborts all remaining file
                                // types.
                                keepHeaderLines = Long.valueOf(keepHdrlinesValueNodes.item(0).getNodeValue());   
                                TFACLogger.logger.debug("Keep Header Lines : " + keepHeaderLines);
                            }
                        }
                    }
                    fileType.setKeepHeaderLines(keepHeaderLines);
                    
                    // Only the first patterns element is used. Each pattern inside it must have
                    // both type and pattern_text with text, otherwise a NullPointerException stops
                    // the parse.
                    Element patternsEl = (Element) fileTypeEl.getElementsByTagName("patterns").item(0);
                    NodeList patterns = (NodeList) patternsEl.getElementsByTagName("pattern");
                    TFACLogger.logger.debug("Pattern Elements Found: " + patterns.getLength());
                    for (int j = 0; j < patterns.getLength(); j++) {
                        Element patternEl = (Element)patterns.item(j);
                        Element typeEl = (Element) patternEl.getElementsByTagName("type").item(0);
                        Node typeNode = typeEl.getChildNodes().item(0);
                        String typeValue = typeNode.getNodeValue();
                        TFACLogger.logger.debug("Type : " + typeValue);
                        Element patternTextEl = (Element) patternEl.getElementsByTagName("pattern_text").item(0);
                        Node patternTextNode = patternTextEl.getChildNodes().item(0);
                        String patternTextValue = patternTextNode.getNodeValue();
                        TFACLogger.logger.debug("Pattern Text : " + patternTextValue);
                        // Type names match case-insensitively, so "name_pattern" works too. A type
                        // outside the three listed is read and logged but added to nothing.
                        if (typeValue.equalsIgnoreCase("NAME_PATTERN")) {
                            fileType.addNamePattern(patternTextValue);
                            TFACLogger.logger.debug("Added Name Pattern");
                        } else if (typeValue.equalsIgnoreCase("CONTENTS_PATTERN")) {
                            fileType.addContentPattern(patternTextValue);
                            TFACLogger.logger.debug("Added Content Pattern");
                        } else if (typeValue.equalsIgnoreCase("DIRECTORY_PATTERN")) {
                            fileType.addDirPathPattern(patternTextValue);
                            TFACLogger.logger.debug("Added Directory Pattern");
                        }
                    }
                    
                    // Because the add happens last, a file_type that fails partway is never added
                    // in a half-filled state.
                    fileTypes.add(fileType);
                }
            }
        } catch (Exception e) {
            // All failures from parsing and field reading end here; the message carries the path
            // and the stack trace is passed to the logger.
            TFACLogger.logger.error("FileTypePatternXMLReader : Exception in reading file types from " + file_name + " : " + e.getMessage(), e);
        }
    }
    
    /**
     * Writes every type's name and patterns at error level, with a separator line between types.
     */
    private static void listFileTypes(Vector<FileType> fileTypes) {
        for (FileType fileType: fileTypes) 
        {
            TFACLogger.logger.error("-------------------------------------");
            TFACLogger.logger.error("NAME: " + fileType.getName());
            fileType.listPatterns();
        }
    }
    
    public static void main(String[] args) {
        Vector<FileType> fileTypes = new Vector<FileType>();
        // Loads from a fixed local path and logs the result; the list stays empty if that file
        // cannot be read.
        FileTypePatternXMLReader.processXML(fileTypes, "C:\\Users\\sampleuser\\TFA\\file_type_patterns.xml");
        FileTypePatternXMLReader.listFileTypes(fileTypes);
    }
    
    
    
    /**
     * Returns the name of the first file type whose name-pattern check throws, or an empty string
     * when none does. A file that fails to load gives an empty Vector and therefore also an empty
     * string.
     */
    public static String testFileType() {
        Vector<FileType> fileTypes = new Vector<FileType>();
        FileTypePatternXMLReader.processXML(fileTypes, Properties.fileTypesXml);
        for (FileType fileType: fileTypes)
        {
            try {
                // Types with no name patterns are skipped, so only types that have at least one
                // name pattern are checked.
                if (fileType.getNumberNamePatterns() > 0)
                {
                    // The probe string's match result is discarded; only whether the check throws
                    // matters here.
                    fileType.checkNamePatterns("blah");
                }
            }
            catch (PatternSyntaxException pse) {
                // Both catch blocks return the same type name and differ only in the logged
                // message.
                TFACLogger.logger.error("FileTypePatternXMLReader : PatternSyntaxException in checking file type");
                return fileType.getName();
            }
            catch (Exception e) {
                TFACLogger.logger.error("FileTypePatternXMLReader : Exception in checking file type");
                return fileType.getName();
            }
        }
        // An empty string means either that every check passed or that nothing was loaded; callers
        // cannot tell these apart from the return value.
        return "";
    }
}
