package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TFAUtil;
import oracle.rat.tfa.util.ValidateType;

/**
 * This class identifies the host on which the application is running to be
 * stored as a singleton. 
 */
@Persistent (version = 1)
public class Host implements Serializable {
    
    private static final long serialVersionUID = 58L;

    /*  singleton object */
	private static Host object=null;
	
	/* hostname */
	private String hostname;
	
	/* fully qualified hostname */
	private String hostnameFull;
	
	/* Host public IP */
	private String publicIp;
	
	/* Host private IP */
	private String privateIp;
	
	/* Host VIP */
	private String vIp;

	/**
	 * default constructor required for persistence
	 */
	private Host() {}

	/**
	 * private constructor for singleton class
	 */
	private Host(boolean assign){
		
		try{
	
			// Windows uses the JVM's own lookup of the local host; other systems run the hostname
			// command and resolve its output.
			if(System.getProperty("os.name").toLowerCase().indexOf("windows")>=0){              
		
				InetAddress ip = InetAddress.getLocalHost();
				publicIp = ip.getHostAddress();
                TFACLogger.logger.debug("Public IP : " + publicIp);
				
				// The short name is the first dot-separated label in lower case, e.g.
				// "Node1.Corp.Local" gives "node1". hostnameFull is not set on Windows.
				hostname = ip.getHostName().split("\\.")[0].toLowerCase();
                TFACLogger.logger.debug("Host Name : " + hostname);
                
			}
			else
			{
				/* Initialize file path, arguments and local variables */
				
				String filePath = null;
				String line = "";
				String hostName = "";
				Process ps = null;
				
				try{

					/* Set file path */
					
					filePath = HandlersUtil.getCommandLocation("hostname");
				
					/* Execute the command */
					
					ps  = ExecUtil.execute(filePath);								
					
                    try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ps.getInputStream()));){
                
                        /* Read the first line of the command output as the hostname */
                        if((line =bufferedReader.readLine()) != null ){
                            TFAUtil.debug("Returned Hostname : " + line);
                            hostName = line;
                        }
                    }
                    catch (IOException e) {
                        TFAUtil.error("IOException while reading from Stream : " + e.getMessage(), e);
                    }
                   

					/* Resolve the validated hostname */
					
					InetAddress ip = InetAddress.getByName(Security.validate(hostName,ValidateType.HOSTNAME));
					
					// The name printed by the hostname command is validated before it is resolved.
					// A rejected name is caught below and leaves all fields null.
					publicIp = ip.getHostAddress();
					
					hostname = ip.getHostName().split("\\.")[0].toLowerCase();
					
					hostnameFull = ip.getCanonicalHostName().toLowerCase();

				}
				catch(TFAValidationException tve){
				    TFAUtil.error("TFAValidationException while getting hostname " + tve.getMessage());
				}
				catch (IOException io) {
				     TFAUtil.error("IOException in get hostname" + io.getMessage(), io);
				 }
				catch (Exception e) {
				     TFAUtil.error("Exception in get hostname" + e.getMessage(), e);
				 }
				
			}
			
		}
		catch(UnknownHostException uhe){
			
			/* Log the exception */
		    TFAUtil.error("Error in retrieving hostname: " + uhe.getMessage());
			
		}
	}
	
	/**
	 * get instance of host class
	 * @return
	 */
	public static Host getInstance()
	{
		// The first check skips the lock once the instance exists; the second stops two threads
		// that both saw null from each building a Host.
		if(object==null)
		{	
			synchronized(Host.class)
			{
				if(object==null)
				{
					// A Host whose lookup failed is still cached. The failure is only logged, its
					// fields stay null, and no later call retries.
					object=new Host(true);		
				}
			}
		}
		return object;
	}
	
	/**
	 * getter methods
	 * @return
	 */
	public String getHostname() {
		return hostname;
	}
	
	public String getHostnameFull() {
        return hostnameFull;
    }
	
	public String getPublicIp() {
		return publicIp;
	}

	public String getPrivateIp() {
		return privateIp;
	}

	public String getVIp() {
		return vIp;
	}
	
}
