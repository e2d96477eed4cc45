package oracle.rat.tfa.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.CollectionScript;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.Subcomponent;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the components.xml
 */
public class ComponentXMLReader {

    /**
     * Appends one Component to xd per component element in Properties.componentsXML. Any exception
     * stops the read and is only printed; components added before the failure stay in xd.
     */
    public static void processXML(Vector<Component> xd) {
        try {
            TFACLogger.logger.debug("Starting ComponentXMLReader");
            File inputFile = new File(Properties.componentsXML);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setValidating(false);
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputFile);
            doc.getDocumentElement().normalize();
            TFACLogger.logger.debug("Root element " + doc.getDocumentElement().getNodeName());

            //component info
            NodeList nList = doc.getElementsByTagName("component");

            TFACLogger.logger.debug("Length: " + nList.getLength());
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Component obj = new Component();

                Element element = (Element) nList.item(temp);
                // getAttribute returns "" for a missing attribute, and Boolean.parseBoolean("") is
                // false. So a missing validate means false, and only "true" in any case means
                // true.
                String validateValue = element.getAttribute("validate");
                if (validateValue != null) {
                    TFACLogger.logger.debug("validateValue : " + validateValue);
                    obj.setValidate(Boolean.parseBoolean(validateValue));
                }

                //component name
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    //get name
                    Element nameElement = (Element) eElement.getElementsByTagName("name").item(0);
                    String nameValue = nameElement.getChildNodes().item(0).getNodeValue();
                    TFACLogger.logger.debug("Component name : " + nameValue);
                    obj.setComponentName(nameValue);

                    //alt_name
                    NodeList altNameNodeList = eElement.getElementsByTagName("alt_name");
                    if (altNameNodeList != null) {
                        Element altNameElement = (Element) altNameNodeList.item(0);
                        if (altNameElement != null) {
                            NodeList altNameValueNodeList = altNameElement.getChildNodes();
                            String altNameValue = altNameValueNodeList.item(0).getNodeValue();
                            TFACLogger.logger.debug("Component alt_name : " + altNameValue);
                            obj.setAlt_name(altNameValue);
                        }
                    }

                    //get type
                    NodeList typesNodeList = eElement.getElementsByTagName("types");
                    if (typesNodeList != null) {
                        Element typesElement = (Element) typesNodeList.item(0);
                        if (typesElement != null) {
                            NodeList typeNodeList = typesElement.getElementsByTagName("type");
                            if (typeNodeList != null) {
                                // Only "collection" and "action" set flags; other type values are
                                // just logged. Flags are never cleared, so listing several types
                                // combines them.
                                for (int l = 0; l < typeNodeList.getLength(); l++) {
                                    Node typeNode = typeNodeList.item(l);
                                    String typeNodeValue = typeNode.getChildNodes().item(0).getNodeValue();
                                    TFACLogger.logger.debug("Type : " + typeNodeValue);
                                    if (typeNodeValue.equals("collection")) {
                                        obj.setCollection(true);
                                    }
                                    if (typeNodeValue.equals("action")) {
                                        obj.setAction(true);
                                    }
                                }
                            }
                        }
                    }

                    //get config
                    Element configElement = (Element) eElement.getElementsByTagName("config").item(0);
                    String configValue = configElement.getChildNodes().item(0).getNodeValue();
                    TFACLogger.logger.debug("Config : " + configValue);
                    obj.setConfig(configValue);

                    //get subcomponents
                    NodeList subComponentsNodeList = eElement.getElementsByTagName("sub-components");
                    if (subComponentsNodeList != null) {
                        Element subComponentsElement = (Element) subComponentsNodeList.item(0);
                        if (subComponentsElement != null) {
                            NodeList subComponentElement = subComponentsElement.getElementsByTagName("subcomponent");
                            if (subComponentElement != null) {
                                for (int k = 0; k < subComponentElement.getLength(); k++) {
                                    Subcomponent subComponent = new Subcomponent();
                                    Node subComponentNode = subComponentElement.item(k);
                                    Element subComponentValueElement = (Element) subComponentNode;
                                    // idx is optional. A non-numeric idx throws
                                    // NumberFormatException, which ends the whole read.
                                    String componentIdValue = subComponentValueElement.getAttribute("idx");
                                    if (componentIdValue != null && !componentIdValue.isEmpty()) {
                                        TFACLogger.logger.debug("Sub componentId : " + componentIdValue);
                                        subComponent.setId(new Integer(componentIdValue));
                                    }
                                    // A missing name attribute gives an empty string, not null.
                                    String componentNameValue = subComponentValueElement.getAttribute("name");
                                    TFACLogger.logger.debug("Sub componentValue : " + componentNameValue);
                                    subComponent.setName(componentNameValue);

                                    // Uses the same parse rule as validate: a missing required
                                    // attribute means false.
                                    String componentValueRequired = subComponentValueElement.getAttribute("required");
                                    if (componentValueRequired != null) {
                                        TFACLogger.logger.debug("Sub componentRequired : " + componentValueRequired);
                                        subComponent.setRequired(Boolean.parseBoolean(componentValueRequired));
                                    }

                                    // A missing default attribute is stored as an empty string.
                                    String componentValueDefault = subComponentValueElement.getAttribute("default");
                                    if (componentValueDefault != null) {
                                        TFACLogger.logger.debug("Sub componentDefault : " + componentValueDefault);
                                        subComponent.setDefaultValue(componentValueDefault);
                                    }

                                    obj.addSubcomponent(subComponent);
                                }
                            }
                        }
                    }

                    // also collects
                    NodeList aClNodeList = eElement.getElementsByTagName("also-collects");

                    if (aClNodeList != null) {
                        Element aClElement = (Element) aClNodeList.item(0);
                        if (aClElement != null) {
                            NodeList aClElementList = aClElement.getElementsByTagName("also-collect-component");
                            if (aClElementList != null) {
                                // An also-collects element with no also-collect-component children
                                // sets an empty list.
                                List<String> alsoCollects = new ArrayList<String>();
                                for (int counter = 0; counter < aClElementList.getLength(); counter++) {
                                    Node aClNode = aClElementList.item(counter);
                                    String alsoCollectValue = aClNode.getChildNodes().item(0).getNodeValue();
                                    TFACLogger.logger.debug("AlsoCollectValue : " + alsoCollectValue);
                                    alsoCollects.add(alsoCollectValue);

                                }
                                obj.setAlsocollects(alsoCollects);

                            }
                        }
                    }

                    // get scripts
                    NodeList scriptsNodeList = eElement.getElementsByTagName("scripts");
                    if (scriptsNodeList != null) {
                        Element scriptsElement = (Element) scriptsNodeList.item(0);
                        if (scriptsElement != null) {
                            NodeList scriptElementList = scriptsElement.getElementsByTagName("script");
                            if (scriptElementList != null) {
                                ArrayList<CollectionScript> arrscripts = new ArrayList<CollectionScript>();
                                for (int counter = 0; counter < scriptElementList.getLength(); counter++) {
                                    CollectionScript colscript = new CollectionScript();
                                    Node scriptNode = scriptElementList.item(counter);
                                    Element scriptElement = (Element) scriptNode;
                                    // The script's name attribute is stored as its path.
                                    String name = scriptElement.getAttribute("name");
                                    TFACLogger.logger.debug("Name : " + name);
                                    colscript.setPath(name);

                                    // Collects parameter elements at any depth under this script,
                                    // in document order. A script without parameters gets an empty
                                    // list.
                                    NodeList parameterNodeList = scriptElement.getElementsByTagName("parameter");
                                    if (parameterNodeList != null) {
                                        List<String> params = new ArrayList<String>();
                                        for (int counterTemp = 0; counterTemp < parameterNodeList.getLength(); counterTemp++) {
                                            Node parameterNode = parameterNodeList.item(counterTemp);
                                            String parameterNodeValue = parameterNode.getChildNodes().item(0).getNodeValue();
                                            TFACLogger.logger.debug("Parameter : " + parameterNodeValue);
                                            params.add(parameterNodeValue);
                                        }
                                        colscript.setParameters(params);
                                    }
                                    arrscripts.add(colscript);
                                }
                                obj.setScripts(arrscripts);
                            }
                        }
                    }
                    xd.add(obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    public static void main(String argv[]) {
    }
}
