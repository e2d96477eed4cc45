package oracle.rat.tfa.singletons;

import java.util.Vector;

import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * Read data patterns from xml file and load into bean class.
 * Gives access to data pattern objects.
 */
public class MatchFileTypes
{
    
    private static MatchFileTypes instance = null;
    //Un-Categorized list of all Data Patterns
    private Vector<FileType> fileTypes = new Vector<FileType>();
    //List of ODA Data Patterns
    private Vector<FileType> oda_types = new Vector<FileType>();
    //List of ASM Data Patterns
    private Vector<FileType> asm_types = new Vector<FileType>();
    //List of Non ASM Data Patterns
    private Vector<FileType> non_asm_types = new Vector<FileType>();
    //List of Cell Exadata Data Patterns
    private Vector<FileType> cell_exadata_types = new Vector<FileType>();
    //List of DBWLM Data Patterns
    private Vector<FileType> dbwlm_types = new Vector<FileType>();
    //List of ACFS Data Patterns
    private Vector<FileType> acfs_types = new Vector<FileType>();
    
    private boolean setupComplete = false;

    /**
     * Created on the first call and kept afterwards, so the XML is read once.
     */
    public static MatchFileTypes getInstance()
    {
        if(instance==null)
            instance = new MatchFileTypes();
        return instance;
    }
    
    /**
     * Constructor
     */
    private MatchFileTypes()
    {
        setup();
    }

    /**
     * Initialize by reading from XML.
     */
    private void setup()
    {
        // setupComplete keeps a repeat call from adding every type to the lists a second time.
        if(!setupComplete)
        {
            TFACLogger.inventorylogger.info("Start Read data patterns XML");
            FileTypePatternXMLReader.processXML(this.fileTypes,
                    Properties.fileTypesXml);
            TFACLogger.inventorylogger.info("End Read data patterns XML");
            // Each type goes into exactly one component list, chosen by exact, case-sensitive
            // name. Any other component goes into non_asm_types. Every type needs a non-null
            // component.
            for (FileType gft : this.fileTypes)
            {
                if (gft.getComponent().equals("ASM"))
                {
                    this.asm_types.add(gft);
                }
                else if (gft.getComponent().equals("ODA"))
                {
                    this.oda_types.add(gft);
                }
                else if (gft.getComponent().equals("CELL"))
                {
                    this.cell_exadata_types.add(gft);
                }
                else if (gft.getComponent().equals("DBWLM"))
                {
                    this.dbwlm_types.add(gft);
                }
                else if (gft.getComponent().equals("ACFS"))
                {
                    this.acfs_types.add(gft);
                }
                else            
                    this.non_asm_types.add(gft);
            }
            setupComplete = true;
        }

    }

    /**
     * Get un-categorized data patterns
     *
     * @return the fileTypes
     */
    public Vector<FileType> getFileTypes()
    {
        // Returns the live vector, not a copy. Changes made by a caller are seen by all users.
        return this.fileTypes;
    }

    /**
     * Get ASM data patterns
     *
     * @return the asm_types
     */
    public Vector<FileType> getASMFileTypes()
    {
        return this.asm_types;
    }

    /**
     * Get ODA data patterns
     *
     * @return the oda_types
     */
    public Vector<FileType> getODAFileTypes()
    {
        return this.oda_types;
    }
    
    /**
     * Get Non-ASM data patterns
     *
     * @return the non_asm_types
     */
    public Vector<FileType> getNonASMFileTypes()
    {
        return this.non_asm_types;
    }

    /**
     * Get Cell Exadata data patterns
     *
     * @return the cell_exadata_types
     */
    public Vector<FileType> getCellExadataFileTypes()
    {
        return this.cell_exadata_types;
    }
    
    /**
     * Get DBWLM data patterns
     *
     * @return the dbwlm_types
     */
    public Vector<FileType> getDBWLMFileTypes()
    {
        return this.dbwlm_types;
    }

    /**
     * Get ACFS data patterns
     *
     * @return the acfs_types
     */
    public Vector<FileType> getACFSFileTypes()
    {
        return this.acfs_types;
    }

}
