/*
 * Lazily created singleton that reads the cluster profile at
 * <home>/gpnp/profiles/peer/profile.xml. From the root element it keeps the ClusterUId attribute
 * and a hash key made by concatenating ClusterUId and ClusterName. The file is read once, in the
 * constructor; the getters return the cached values, which stay null when the home is unset or
 * parsing fails.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class GPNPProfileXMLReader {
    private static GPNPProfileXMLReader inst; 
    
    private String hashKey = null;
    private String clusterUId = null;
    
    private GPNPProfileXMLReader()
    {
        setup();
    }
    
    /**
     * Takes an explicit home and bypasses the singleton.
     */
    private GPNPProfileXMLReader(String home)
    {
        setup(home);
    }
    
    /**
     * The first call parses using the CRS home from Properties; later calls return the same object
     * even if the home has since changed.
     */
    public static GPNPProfileXMLReader getInstance()
    {
        if (inst == null)
        {
            inst = new GPNPProfileXMLReader();
        }
        return inst;
    }
    
    private void setup()
    {
        String crshome = Properties.getCRSHome();
        processXML(crshome);
    }
    
    private void setup(String home)
    {
        processXML(home);
        
    }
    
    private void processXML(String crshome)
    {
        if (crshome != null)
        {
            // For a home of /u01/grid this gives /u01/grid/gpnp/profiles/peer/profile.xml.
            String profileXmlFile = crshome + File.separator + "gpnp" + File.separator + "profiles"
                                     + File.separator + "peer" + File.separator + "profile.xml";
            
            File file = new File(profileXmlFile);
            
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setValidating(false);
                // Reject DOCTYPE declarations so no external DTDs or entities are loaded
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = dbFactory.newDocumentBuilder();
                Document doc = builder.parse( file );
                Element root = doc.getDocumentElement();
                root.normalize();
                // getAttribute returns an empty string for a missing attribute, so a profile
                // without ClusterUId yields an empty ID rather than null.
                clusterUId = doc.getDocumentElement().getAttribute("ClusterUId");
                String clusterName = doc.getDocumentElement().getAttribute("ClusterName");
                // There is no separator, e.g. ClusterUId abc and ClusterName c1 give the hash key
                // abcc1.
                hashKey = clusterUId + clusterName;
            } catch (ParserConfigurationException pce) {
                // After any of these failures, hashKey and clusterUId stay null.
                TFACLogger.logger.error("GPNPProfileXMLReader : ParserConfigurationException in processing profile.xml");
            }
            catch (SAXException se) {
                TFACLogger.logger.error("GPNPProfileXMLReader : SAXException in processing profile.xml");
            }
            catch (IOException ioe) {
                TFACLogger.logger.error("GPNPProfileXMLReader : IOException in processing profile.xml");
            }
        } else {
            TFACLogger.logger.error("GPNPProfileXMLReader : CRSHome is not set. Cannot get hashkey");
        }
    }
    
    public String getHashKey() {
        return hashKey;
    }
    
    public String getClusterUId() {
        return clusterUId;
    }
    
    public static void main(String[] args)
    {
        // Expects the home as the first argument and prints the ClusterUId, or null when it could
        // not be read.
        GPNPProfileXMLReader xmlreader = new GPNPProfileXMLReader(args[0]);
        System.out.println(xmlreader.getClusterUId());
    }
}
