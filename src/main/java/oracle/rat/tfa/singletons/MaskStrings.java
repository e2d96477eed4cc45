/*
 * Loads the mask strings from the mask XML file and keeps them in step with it: getInstance
 * rebuilds the instance whenever the file's modification time differs from the one recorded at
 * load, and drops it, turning global masking off, when the file is gone.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.MaskStringsXMLReader;

public class MaskStrings {
  
  private static MaskStrings instance = null;
  /**
   * Modification time of the file when it was last read; 0 until setup finds the file.
   */
  private long lastModified = 0;
  private Vector<MaskString> maskStrings = null;
  
  private MaskStrings() {
    setup();
  }
  
  public static MaskStrings getInstance() 
  {
    // If the file does not exist and no instance is held, nothing is built and null is returned.
    boolean refresh = false;
    File maskStringsFile = new File(Properties.maskStringsXml);
    if (instance == null) 
    {
      if (maskStringsFile.exists()) 
      {
        refresh = true;
      }
    } 
    else 
    {
      if (maskStringsFile.exists()) 
      {
        if (instance.lastModified != maskStringsFile.lastModified()) 
        {
          refresh = true;
        }
      } 
      else 
      {
        instance = null;
        setGlobalMask(false);
      }
    }
    if (refresh) 
    {
      instance = new MaskStrings();
    }
    return (instance);
  }
  
  public static void setGlobalMask(boolean value) 
  {
    TFACLogger.logger.info("Setting TFA Global Mask to : " + value);
    Global.maskingOn = value;
  }
  
  private void setup() 
  {
    File maskStringsFile = new File(Properties.maskStringsXml);
    if (maskStringsFile.exists()) 
    {
      TFACLogger.logger.info("Setting TFA Mask Strings");
      maskStrings = new Vector<MaskString>();
      MaskStringsXMLReader.processXML(maskStrings);
      lastModified = maskStringsFile.lastModified();
      // An empty list leaves Global.maskingOn unchanged.
      if (maskStrings.size() > 0)
        setGlobalMask(true);
    }
  }
  
  public Vector<MaskString> getMaskStrings() 
  {
    return (maskStrings);
  }
}
