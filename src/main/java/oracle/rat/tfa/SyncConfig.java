/*
 * Runs once to spread a user's HTTPS upload settings across the cluster. Only when server.jks
 * exists and TFA lists more than one host does it read the user prefix from the per-user
 * ahf.properties. It then runs tfactl syncahfconfig with that prefix's user, password and url keys
 * and -c. On exit status 0 it deletes the .syncmosconfig.loc marker in the internal directory.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class SyncConfig extends Thread {
    @Override
    public void run() {
    	Thread.currentThread().setName("SyncConfigThread");
        try {
            final String userName = Properties.getUserName();
            Path keystore = Paths.get(Properties.dataDir + File.separator +"server.jks");
            Path synlocfile = Paths.get(Properties.internalDir + File.separator + ".syncmosconfig.loc");
        
            if(Files.exists(keystore)){
                List<String> clusterNodes = new ArrayList<String>();
                clusterNodes = TFAHost.getHostsInTFA();
                TFACLogger.logger.debug("Hosts in TFA :"+clusterNodes.toString());
                // With a single listed host nothing runs and only a retry message is logged.
                if(clusterNodes.size()>1){    
                    String mosUserPropFile = Properties.commonDataDir + File.separator + "config"+ File.separator + "user_" + userName + File.separator + "ahf.properties";
                    String mosUser = getUserfromFile(mosUserPropFile);                    
                    TFACLogger.logger.info("Running SyncConfig , mosUser: "+mosUser);
                    if(null!=mosUser){
                                String[] params = null;
                                int val = -1; //Exit status of the command
                                // For prefix "abc" the key list becomes
                                // "abc.https.user,abc.https.password,abc.https.url".
                                params = new String[]{"syncahfconfig", mosUser+".https.user,"+mosUser+".https.password,"+mosUser+".https.url", "-c"};
                                TFACLogger.logger.debug("Syncahfconfig command "+Arrays.toString(params));
                                Process process = ExecUtil.execute(Properties.getTFACtl(),params);
                                val = process.waitFor();
                                TFACLogger.logger.info("Syncahfconfig Completed - Exit Status : " + val);
                                // Deletion is attempted only after exit status 0; File.delete also
                                // returns false when the file is already gone, which is logged the
                                // same way.
                                if ((val == 0) && (!synlocfile.toFile().delete())){
                                    TFACLogger.logger.info("Unable to Delete file : " + synlocfile.toFile().getName());
                                }
                    }
                }
                else{
                        TFACLogger.logger.info("Nodes are yet to sync trying again");
                }
            }
        } catch (final Exception e) {
            TFACLogger.logger.error("Exception in SyncConfig Thread : " + e.getMessage());
            e.printStackTrace();
        }
        TFACLogger.logger.info("Thread Completed");
    }

    /**
     * Returns the text before the first dot of the first line that contains both "https.url" and
     * the host name assembled from the three pieces below; null if the file is absent, no line
     * matches or reading fails.
     */
    private String getUserfromFile(String propertyFilePath){
    String mosUser=null;
    
    if(!Files.exists(Paths.get(propertyFilePath))) {
        return null;
    }
      try(BufferedReader reader = new BufferedReader(new FileReader(propertyFilePath))){
         String line;
         String transport ="transport";
         String oracle="oracle";
         String com="com";
         while((line = reader.readLine()) != null) {
         if (line.contains("https.url")) {
            if (line.contains(transport + '.' + oracle + '.' + com)) {
                // The limit of 2 splits only at the first dot, e.g. "abc.https.url=..." gives
                // "abc".
                final String arr[] = line.split("[.]",2);
                if (null != arr) {
                    mosUser = arr[0];
                }      
            // The break sits inside the inner check, so https.url lines naming another host are
            // skipped and the search continues.
            break;
         }
         }
         }
         reader.close();
      }
      catch(IOException ex) {
            TFACLogger.logger.error("IO exception in getUserfromFile:"+ex.getMessage());
      } 
      return mosUser;
    }
}
