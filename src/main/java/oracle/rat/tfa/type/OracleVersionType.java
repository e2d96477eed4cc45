/*
 * Parses an Oracle release string into five integer parts and prints them back as a dotted
 * version. The constructor picks one pattern for a full database banner or another for a bare
 * five-part number. If the string doesn't match or parsing fails, every part stays 0, so toString
 * gives "0.0.0.0.0".
 */
package oracle.rat.tfa.type;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleVersionType
{
	private int majorRelNum = 0;
	private int maintenanceRelNum = 0;
	private int fusionMwRelNum = 0;
	private int compRelNum = 0;
	private int platRelNum = 0;
	
	public OracleVersionType()
	{
		majorRelNum = 0;
		maintenanceRelNum = 0;
		fusionMwRelNum = 0;
		compRelNum = 0;
		platRelNum = 0;
	}

    public OracleVersionType(String release, boolean fullVersionInfo)
    {
    	try
    	{
    		Pattern p = null;
    		
    		// Banner mode needs "Oracle Database", then a blank right before the five numbers and
    		// another right after them, so a banner that ends at the number with no trailing blank
    		// won't match.
    		if (fullVersionInfo) {
    			//Example : Oracle Database 10g Enterprise Edition Release 10.2.0.4.0 - 64bit Production
    			p = Pattern.compile("Oracle Database.*?\\s(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\\s.*");
    		} else {
    			//Example : 12.1.0.2.0
    			p = Pattern.compile("\\s*(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\\s*");
    		}
    		
    		Matcher m = p.matcher(release);
    		// This uses find rather than matches, so in short mode the number can sit inside
    		// longer text: "ver 12.1.0.2.0 ok" gives 12, 1, 0, 2 and 0.
    		if( m.find() )
    		{
    			majorRelNum = Integer.parseInt( m.group(1) );
    			maintenanceRelNum = Integer.parseInt( m.group(2) );
    			fusionMwRelNum = Integer.parseInt( m.group(3) );
    			compRelNum = Integer.parseInt( m.group(4) );
    			platRelNum = Integer.parseInt( m.group(5) );
    		}
    		else
    		{
    			majorRelNum = 0;
    			maintenanceRelNum = 0;
    			fusionMwRelNum = 0;
    			compRelNum = 0;
    			platRelNum = 0;
    		}
    		
    	}
    	catch( Exception e )
    	{
    		majorRelNum = 0;
			maintenanceRelNum = 0;
			fusionMwRelNum = 0;
			compRelNum = 0;
			platRelNum = 0;
    	}
    }
    
	public void setMajorRelNum( int majorRelNum )
	{
		this.majorRelNum = majorRelNum;
	}
	
	public int getMajorRelNum()
	{
		return this.majorRelNum;
	}
	
	public void setMaintenanceRelNum( int maintenanceRelNum )
	{
		this.maintenanceRelNum = maintenanceRelNum;
	}
	
	public int getMaintenanceRelNum()
	{
		return this.maintenanceRelNum;
	}

	public void setFusionMwRelNum( int fusionMwRelNum )
	{
		this.fusionMwRelNum = fusionMwRelNum;
	}
	
	public int getFusionMwRelNum()
	{
		return this.fusionMwRelNum;
	}
	
	public void setCompRelNum( int compRelNum )
	{
		this.compRelNum = compRelNum;
	}
	
	public int getCompRelNum()
	{
		return this.compRelNum;
	}
	
	public void setPlatRelNum( int platRelNum )
	{
		this.platRelNum = platRelNum;
	}
	
	public int getPlatRelNum()
	{
		return this.platRelNum;
	}
	
	public String toString()
	{
		return majorRelNum + "." + maintenanceRelNum + "." + fusionMwRelNum + "." + compRelNum + "." + platRelNum;
	}
}
