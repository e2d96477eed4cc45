/*
 * Writes placeholder output files, each truncated or created fresh, holding only an XML
 * declaration and at most an empty root element. DumpAllXml writes seven such files into the
 * inventory directory, each named after the host name, an underscore and a fixed suffix, then has
 * FileEntity dump its store to XML. The two Simile helpers write a skeleton JSON opening and an
 * empty data XML document to a given file name. I/O failures are logged, not rethrown.
 */
package oracle.rat.tfa.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class DumpXml {
    
    
    public static void DumpAllXml()
    {
        // Delegates to the overload with the Properties singleton.
        DumpAllXml(Properties.getInstance());
    }
    
    public static Map<String, Integer> DumpSimileData(String sFilename, Map<String, String> sXmlnsMap, Map<String, Integer> sLogTypesMap)
    {

        Map<String, Integer> retMap = null;
        try {
            // FileWriter truncates an existing file; on IOException only an error is logged and
            // the method still returns.
            FileWriter fstream = new FileWriter(sFilename);
            BufferedWriter out = new BufferedWriter(fstream);
            
            out.write("{");
            out.write("\"events\":[");
            
            
            out.close();
            
        } catch (IOException e) {
            TFACLogger.logger.error("DumpXml: IOException in dumping JSON data for simile");
        }
        
        return retMap;
    }
    
    
    
    
    
    /**
     * Produces an XML declaration followed by an empty data root element.
     */
    public static void DumpSimileXml(String sFilename)
    {
        try {
            FileWriter fstream = new FileWriter(sFilename);
            BufferedWriter out = new BufferedWriter(fstream);

            out.write("<?xml version=\"1.0\" ?>\n ");
            out.write("<data>\n");

            out.write("</data>");
            out.close();
            
        } catch (IOException e) {
            TFACLogger.logger.error("DumpXml : IOException in writing simile XML");
        }
    }
    
    /**
     * All paths come from static Properties members, e.g. host node1 gives
     * <inventoryDir>/node1_InstanceStartup.xml.
     */
    public static void DumpAllXml(Properties props)
    {
        String hostName = Properties.getHostName();
        String inventoryDir = Properties.inventoryDir + File.separator;
        
        try {
            FileWriter fstream = new FileWriter(inventoryDir + hostName + "_" + "InstanceStartup.xml");
            BufferedWriter out = new BufferedWriter(fstream);
            
            out.write("<?xml version=\"1.0\" ?>\n ");
            out.write("<dbalertlogs>\n");
            out.write("</dbalertlogs>\n");
            out.close();
            // Closing the BufferedWriter already closed the underlying FileWriter, so this second
            // close does nothing further.
            fstream.close();
            
            fstream = new FileWriter(inventoryDir + hostName + "_" + "InstanceShutdown.xml");
            out = new BufferedWriter(fstream);
            
            out.write("<?xml version=\"1.0\" ?>\n ");
            out.write("<dbalertlogs>\n");
            out.write("</dbalertlogs>\n");
            out.close();
            fstream.close();
            
            fstream = new FileWriter(inventoryDir + hostName + "_" + "DatabaseParameter.xml");
            out = new BufferedWriter(fstream);
            
            out.write("<?xml version=\"1.0\" ?>\n ");
            out.write("<dbalertlogs>\n");
            out.write("</dbalertlogs>\n");
            out.close();
            fstream.close();
            
            fstream = new FileWriter(inventoryDir + hostName + "_" + "DatabaseGeneralError.xml");
            out = new BufferedWriter(fstream);
            
            out.write("<?xml version=\"1.0\" ?>\n ");
            out.write("<dbalertlogs>\n");
            out.write("</dbalertlogs>\n");
            out.close();
            fstream.close();
            
            fstream = new FileWriter(inventoryDir + hostName + "_" + "AlertClusterReconfiguration.xml");
            out = new BufferedWriter(fstream);
            
            out.write("<?xml version=\"1.0\" ?>\n ");
            // The two cluster alert files use a clusteralertlogs root, where the database files
            // use dbalertlogs.
            out.write("<clusteralertlogs>\n");
            out.write("</clusteralertlogs>\n");
            out.close();
            fstream.close();
            
            fstream = new FileWriter(inventoryDir + hostName + "_" + "AlertClusterEviction.xml");
            out = new BufferedWriter(fstream);
            
            out.write("<?xml version=\"1.0\" ?>\n ");
            out.write("<clusteralertlogs>\n");
            out.write("</clusteralertlogs>\n");
            out.close();
            fstream.close();
            
            fstream = new FileWriter(inventoryDir + hostName + "_" + "GenericEvent.xml");
            out = new BufferedWriter(fstream);
            
            // GenericEvent.xml gets only the declaration, with no root element.
            out.write("<?xml version=\"1.0\" ?>\n ");
            out.close();
            fstream.close();
            // Runs only after all seven files were written; a failure in any earlier write skips
            // both the later files and this dump.
            FileEntity.dumpFilesFromStoreToXML();
        } catch (Exception e) {
            // Exceptions from dumpFilesFromStoreToXML land here too, with the same generic
            // message.
            TFACLogger.logger.error("DumpXml : Exception in writing XML file");
        }
    }
    
    public static void main(String[] args) {
        DumpAllXml();
    }
}
