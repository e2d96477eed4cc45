/*
 * Command-line tool that reads, stores and migrates named secrets in a wallet directory through
 * TFAWallet. main parses a command and flags, builds one TFAWallet for the given location, and
 * then does one of three things: it prints a property (get), stores a value read from the console
 * or an environment variable (set), or renames older keys (upgrade). The upgrade path reads
 * install.properties under the -ahf_home directory to find the data directory and CRS home. On an
 * Exadata host it runs kfod to list cell names and moves each per-cell password to a new key. An
 * empty argument list, an unknown command or a wallet path that does not exist ends in help, which
 * exits the JVM.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.util.TFAWallet;

public class AHFWalletManager {
    
    public static void main(String[] args) {
        String key=null;
        String command=null;
        String location=null;
        boolean readenv=false;
        String keyValue=null;
        // Index of the first flag: get and set take the key at args[1], so flags start at 2, while
        // upgrade has no key and starts at 1.
        int index=2;
        String install_propLocation=null;

        // help calls System.exit, so execution never continues past here with an empty args array.
        if ( args.length == 0)
            help();

        command = args[0];
        if( (command.equals("get")) || (command.equals("set"))) {
            // With only 'get' or 'set' and no key, key stays null and is passed on as null.
            if(args.length > 1)
                key = args[1];
        } else if(command.equals("upgrade"))
            index = 1;
        else 
            help();

        // Unknown arguments are ignored, and the value after each flag is also visited but matches
        // nothing unless it is spelled like a flag; if a flag repeats, the last usable value wins.
        for(int i = index; i < args.length ; i++) {
            if(args[i].equals("-readenv")) {
                readenv = true;
                continue;
            }

            if(args[i].equals("-wallet")) {
                // A -wallet path is taken only if it exists on disk; a missing or absent path
                // leaves location null, which leads to help below.
                if( (args.length > (i+1)) && (args[i+1] != null) && (new File(args[i+1]).exists()) )
                    location = args[i+1];
                continue;
            }
            if(args[i].equals("-ahf_home")) {
                // No existence check is made here; upgradeAHFWallet appends install.properties to
                // this directory, and getPropertyValue checks that the file exists.
                if( (args.length > (i+1)) && (args[i+1] != null) )
                    install_propLocation = args[i+1];
                continue;
            }
        }
        if (null == location) {
            System.out.println("Wallet location not found");
            help();
        }

        try {
            //Setting-up Wallet related properties
            TFAWallet.AHFWalletManager = true;
            TFAWallet wallet = new TFAWallet(location);
            if(command.equals("get")) {
                // The value is printed with no trailing newline, so output captured by a caller is
                // exactly the value.
                String propertyValue = wallet.getProperty(key);
                System.out.print(propertyValue);
            } else if(command.equals("upgrade") ) {
                if ( (null == wallet) || (!wallet.isWalletExists()) )
                    System.out.println("Failed to upgrade Wallet");
                else
                    upgradeAHFWallet(wallet , install_propLocation);
                
            } else if(command.equals("set")) {
                if(wallet.isWalletExists()) {
                    // With -readenv the key doubles as the environment variable name: 'set FOO
                    // -readenv' stores the value of FOO, or null if FOO is unset.
                    if(readenv) //reading password from environment
                        keyValue = System.getenv(key);
                    else
                        keyValue = getPassword("Enter " + key + " value: ");

                    wallet.addProperty(key,keyValue);
                    System.out.println("Successfully added/updated property " + key );
                } else {
                    System.out.println("Failed to add/update property to Wallet");
                }
            } 
        } catch(Exception e) {
            // Any exception from building or using the wallet lands here, whichever command was
            // run.
            System.out.println("Failed to get/set property");
            e.printStackTrace();
        }
    }

    public static void help() {
        System.out.println("\nUsage: java -cp RATFA.jar;oraclepki.jar oracle.rat.tfa.AHFWalletManager <get|set> <key> [-wallet <wallet_location>] [-readenv] \n"
                + "get      - Get property value from wallet \n"
                + "set      - Store property value in wallet \n"
                + "key      - Property Name which you want to get/set from/to wallet \n"
                + "wallet   - Wallet directory path where wallet files present \n"
                + "readenv  - Read password from environment.It is valid with set command. \n");
        System.exit(0);
    }

    /**
     * Scans a key=value file line by line and returns the raw text after '=' on the first line
     * whose trimmed key matches; it returns null if the file is missing, unreadable or has no
     * match. Lines with no '=' or several '=' are skipped: 'CRS_HOME=/u01/grid' yields
     * '/u01/grid', 'A=b=c' is ignored, 'KEY=' is ignored because split drops the empty trailing
     * part, and 'KEY = v' yields ' v' with its leading space, since only the key side is trimmed.
     */
    public static String getPropertyValue(String propertyName , String install_propLocation){
        String propertyValue=null;
        String property=null;
        if (new File(install_propLocation).exists()) {
            try ( BufferedReader br = new BufferedReader(new FileReader(install_propLocation)) ) {
                while ((property = br.readLine()) != null) {
                    if(property.trim().split("=").length != 2 || !property.split("=")[0].trim().equals(propertyName))
                        continue;

                    propertyValue = property.split("=")[1];
                    break;
                }

            } catch (Exception e) {
                propertyValue = null;
                e.printStackTrace();
            }
        }
        return propertyValue;
    }

    /**
     * Treats the host as Exadata when cellip.ora exists under /etc/oracle/cell/network-config,
     * with the path built from the platform separator.
     */
    private static boolean isExaData() {
        if (Files.exists(Paths.get(File.separator + "etc" + File.separator + "oracle" + File.separator + "cell" + File.separator + "network-config" + File.separator + "cellip.ora"))) {
                return true;
        }

        return false;
    }

    /**
     * Renames wallet keys by copying each old value to its new key and then removing the old key,
     * so the old value goes only after the new one is written. With cell 'c1' and exacli_user 'u',
     * 'c1.exacli_password' becomes 'c1.exacli.u.password' and 'c1.password' becomes
     * 'c1.root.password'. These per-cell renames run only on an Exadata host with COMMON_DATA_DIR
     * set.
     */
    private static void upgradeAHFWallet(TFAWallet wallet, String install_propLocation ) {
        String ahf_propPath=null;
        String ahfConfigDir = getPropertyValue("COMMON_DATA_DIR" , install_propLocation + File.separator + "install.properties");
        String exacli_user = null;
        if(null != ahfConfigDir && isExaData() ){
            ArrayList<String> cellNames = new ArrayList<String>();
            ahf_propPath = ahfConfigDir + File.separator + "config" + File.separator + "ahf.properties";
            // ahf.properties is looked for under config first, then under config/user_root; if
            // neither exists, exacli_user stays null and only the root passwords are moved.
            if(Files.exists(Paths.get(ahf_propPath)))
                exacli_user = getPropertyValue("exacli_user", ahf_propPath);
            else {
                ahf_propPath = ahfConfigDir + File.separator + "config" + File.separator + "user_root" + File.separator  + "ahf.properties";
                if(Files.exists(Paths.get(ahf_propPath)))
                    exacli_user = getPropertyValue("exacli_user", ahf_propPath);
            }
            cellNames = getCellNames(install_propLocation );
            // The list holds disk names as well as cell names; an entry with no stored key under
            // either old name is left untouched.
            for (String name : cellNames) {
                if( (null != name) && (null != exacli_user ) ) {
                    if( null != wallet.getProperty(name + ".exacli_password")) {
                        wallet.addProperty(name +".exacli." + exacli_user + ".password", wallet.getProperty(name + ".exacli_password"));
                        wallet.removeProperty(name + ".exacli_password");
                    }
                }
                if(null != name) {
                    if( null != wallet.getProperty(name + ".password")) {
                        wallet.addProperty(name +".root.password", wallet.getProperty(name + ".password"));
                        wallet.removeProperty(name + ".password");
                    }
                }
            }
        }
        
        // These three renames run on every host, Exadata or not, and oss.password is kept after
        // copying while the other two old keys are removed.
        if(null != wallet.getProperty("oss.password"))
            wallet.addProperty("oss.https.password", wallet.getProperty("oss.password") );

        if(null != wallet.getProperty("MOS_PASSWORD")) {
            wallet.addProperty("mos.https.password" , wallet.getProperty("MOS_PASSWORD"));
            wallet.removeProperty("MOS_PASSWORD");
        }

        if(null != wallet.getProperty("db.password")) {
            wallet.addProperty("db.sqlnet.password" , wallet.getProperty("db.password"));
            wallet.removeProperty("db.password");
        }
    }

    /**
     * Reads CRS_HOME from install.properties, runs its bin/kfod with '-disks all' and returns
     * names parsed from the output lines. The list is empty when CRS_HOME, its directory or kfod
     * is missing, or when kfod has not exited with status 0 within 10 seconds of its output
     * closing.
     */
    private static ArrayList<String> getCellNames(String install_propLocation) {
        String crsHome =getPropertyValue("CRS_HOME", install_propLocation + File.separator + "install.properties");
        ArrayList<String> cellList = new ArrayList<>();
        if(null != crsHome && Files.isDirectory(Paths.get(crsHome)) ) {
            String kfow_prog = crsHome + File.separator + "bin" + File.separator + "kfod";
            if (!Files.exists(Paths.get(kfow_prog)))
                return cellList;

            String[] kfodCmd = {kfow_prog , "-disks" ,"all"};
            Process kfodProcess=null;
            BufferedReader in=null;
            try{
                kfodProcess = new ProcessBuilder(kfodCmd).start();
                in = new BufferedReader(new InputStreamReader(kfodProcess.getInputStream()));
                String op=null;
                ArrayList<String> outLines = new ArrayList<>();
                // All output is drained before waiting, so kfod cannot block on a full pipe.
                while( (op=in.readLine()) != null)
                    outLines.add(op);

                if( kfodProcess.waitFor(10L, TimeUnit.SECONDS) && kfodProcess.exitValue() == 0) {
                    for (String outLine : outLines) {
                        op = outLine;
                        // Only lines with a '/' after their first character are parsed.
                        if(op.indexOf("/") > 0) {
                            // For 'a/b;x/c_d' the cell part 'c_d' is cut after its last '_' to
                            // 'd', and the disk part 'b;x' is cut after its last ';' to 'x'. A
                            // line with a single '/' has no third part and throws; the catch below
                            // logs it and the names gathered so far are returned.
                            String cellname = op.split("/")[2];
                            String diskname = op.split("/")[1];
                            if (cellname.indexOf("_") > 0)
                                cellname = cellname.substring(cellname.lastIndexOf('_') + 1).trim();
                            if (diskname.indexOf(";") > 0)
                                diskname = diskname.substring(diskname.lastIndexOf(';') + 1).trim();

                            // Two entries are added per parsed line, disk part first, then cell
                            // part.
                            cellList.add(diskname);
                            cellList.add(cellname);
                        }
                    }
                }
            } catch (Exception ex) {
                System.out.println("Exception occurred");
                ex.printStackTrace();
            } finally {
                // The reader is closed even after a failure, and any error while closing is
                // ignored.
                if(in != null) {
                    try{
                        in.close();
                    } catch(IOException e) {
                    }
                }
            }
        }
        return cellList;
    }

    /**
     * Prints the prompt and reads a password from the system console while ConsoleEraser keeps
     * overwriting the echo. With no console, System.console() is null, the read throws and the JVM
     * exits with status 1. After the read the eraser is halted and one final backspace is printed.
     */
    private static String getPassword(String msg) {
        String ret = "";
        System.out.print(msg);
        Thread erasor=null;
        ConsoleEraser erasor_obj =null;
        erasor_obj = new ConsoleEraser();
        try {
            erasor=erasor_obj;
            erasor.start();
            ret = new String(System.console().readPassword());
        } catch(Exception e) {
            System.out.println("Error trying to read your password!");
            System.exit(1);
        }

        // Stopping eraser
        erasor_obj.halt();
        System.out.print("\b");

        return ret;
    }


    //This thread is used for disabling console writes
    private static class ConsoleEraser extends Thread {
        /**
         * Loop flag read by run and cleared by halt; the loop stops writing at its first check
         * after halt.
         */
        private boolean running = true;
        public void run() {
            while (running) {
                System.out.print("\b "); //Removing echo from console write
            }
        }

        public synchronized void halt() {
            running = false;
        }
    }
}
