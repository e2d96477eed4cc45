/*
 * Opens or creates the wallet file ewallet.p12 under a base directory and stores named secrets in
 * its secret store. Each constructor opens the file if it exists. Otherwise, if the shared static
 * walletState map holds no state for that path, it marks the path "creating" and creates the
 * wallet, writing its encrypted password to .walletpass beside it. openWallet reads that password
 * back through getPropertyValue, so creation must have written .walletpass before a later open can
 * work. addProperty opens the wallet lazily, while getProperty and removeProperty use the wallet
 * already held.
 */
package oracle.rat.tfa.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashMap;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleWallet;

public class TFAWallet
{
	private OracleWallet	   wallet	   = null;
    private String			   walletBase  = null;
    private String			   walletPass  = null;
    private String			   walletFile  = null;
    public static boolean	   cmdLine	   = false;
    /**
     * When set, the info messages logged during wallet creation are suppressed.
     */
    public static boolean 	   AHFWalletManager  = false;
    
    /**
     * Maps a wallet file path to its creation state ("creating", "created" or "already exists").
     * Being static, it is shared by every instance in the JVM, which keeps one path from being
     * created twice.
     */
    public static HashMap<String,String> walletState = new HashMap<String,String>();
    
    /**
     * Constructor to open or create a wallet
     * @param base wallet directory
     */
    public TFAWallet(String base) throws Exception{
    	this.walletBase = base; 
    	// Every path derives from walletBase: ewallet.p12 holds the wallet and .walletpass holds
    	// its encrypted password.
    	this.walletFile = this.walletBase+File.separator+"ewallet.p12";                                                                                          
        if(isWalletExists()) { 
        	TFACLogger.logger.debug("Wallet is "+walletFile);
        	openWallet();
        } else { 
        	// A recorded state means an earlier instance already tried to create this path, so
        	// creation is not retried and the recorded state is logged as the reason.
        	if(getWalletState(walletFile) == null) { 
        		setWalletState(walletFile, "creating");
        		if (!TFAWallet.AHFWalletManager)
        		    TFACLogger.logger.info("Wallet "+walletFile+" does not exist ... creating");
        		createWallet();
        	}
        else
        	TFACLogger.logger.error("Wallet "+walletFile+" was not created."+"Reason: "+getWalletState(walletFile));
        }
    }
    
    /**
     * Constructor to open or create a wallet
     * @param base wallet directory
     * @param pass wallet password
     */
    public TFAWallet(String base, String pass) throws Exception{
        // Unlike the one-argument constructor, a supplied password is used when creating the
        // wallet instead of a random one. If the wallet already exists, openWallet replaces it
        // with the password read from .walletpass.
        this.walletBase = base;
        this.walletPass = pass;
        this.walletFile = this.walletBase+File.separator+"ewallet.p12";
        if(isWalletExists()) { 
        	TFACLogger.logger.debug("Opening Wallet : " + walletFile);
        	openWallet();
        } else {
        	if(getWalletState(walletFile) == null) {
        		setWalletState(walletFile, "creating");
        		if (!TFAWallet.AHFWalletManager)
        		    TFACLogger.logger.info("Wallet "+walletFile+" does not exist ... creating");
        		createWallet();
        	}
        else
        	TFACLogger.logger.error("Wallet "+walletFile+" was not created."+"Reason: "+getWalletState(walletFile));
        }
    }
    
    /**
     * Method to check if a wallet exists
     * @return boolean specifying if a wallet exists
     */
    public boolean isWalletExists() {
        File wallet = new File(walletFile);
        boolean isExists = wallet.exists();
        return isExists;
    }
    
    /**
     * Method to create the wallet
     */
    private void createWallet(){
        try {
            // Checked again here: if the file exists, only the state "already exists" is recorded,
            // no wallet object or password file is written, and this.wallet stays null.
            if (!isWalletExists()) {
                if(this.walletPass == null)
                    this.walletPass = new RandomString(16).nextString();
                char[] passwd = this.walletPass.toCharArray();
                this.wallet = new OracleWallet();
                this.wallet.create(passwd);
                this.wallet.saveAs(this.walletBase);
                // Only the encrypted form is stored, as walletPass=<value>, which getPropertyValue
                // later decrypts for openWallet.
                String encWalletPass = EncryptionUtil.encrypt(this.walletPass);
                writePropToFile("walletPass="+encWalletPass);
                if (!TFAWallet.AHFWalletManager)
                    TFACLogger.logger.info("Wallet " + walletFile + " created successfully. WalletBase = " + this.walletBase);
                // Reached only after the password file is written. If that write fails,
                // writePropToFile deletes the wallet file and its state entry, so a later
                // constructor call for the same path can try again.
                setWalletState(walletFile, "created");
            }
            else {
            	TFACLogger.logger.debug("Wallet "+walletFile+" already exists");
            	setWalletState(walletFile, "already exists");
            }
        } catch (Exception ex) {
        	TFACLogger.logger.error("Exception while creating wallet");
            ex.printStackTrace();
        } 
        
    }
    
    /**
     * Method to get a value from the wallet password file.
     * @return value of the key
     */
    public String getPropertyValue(String key){
    	String propValue=null;
        String walletPassFile = this.walletBase+File.separator+".walletpass";
        java.util.Properties properties = new java.util.Properties();
        try {
            FileInputStream fin = new FileInputStream(walletPassFile);
            properties.load(fin);
            propValue = properties.getProperty(key);
            fin.close();
            if(key.equals("walletPass")) {
                propValue = EncryptionUtil.decrypt(propValue);
            }
        } catch (Exception e) {
            TFACLogger.logger.error("Failed to get value for "+key);
        } 
        return propValue;
    }
    
    /**
     * Overwrites .walletpass with the single line given, then sets read and write permission for
     * the owner.
     */
    private void writePropToFile(String passwd){
        String writeFile = this.walletBase+File.separator+".walletpass";
        try (BufferedWriter writer = new BufferedWriter(
                new FileWriter(writeFile))) {
            writer.write(passwd);
            File f = new File(writeFile);
            f.setReadable(true, true);
            f.setWritable(true, true);
        } catch(Exception ex) {
        	// Removing the wallet file and clearing this.wallet leaves no wallet whose password
        	// was never recorded. The RuntimeException then reaches the catch in createWallet.
        	TFACLogger.logger.error("Exception while writing property to "+writeFile);
        	ex.printStackTrace();
        	removeWalletFile();
        	this.wallet = null;
        	throw new RuntimeException(ex);
        }
    }
    
    /**
     * Method to add a property in the wallet.
     * @param key property key
     * @param value property value
     */
    public boolean addProperty(String key, String value) {
    	boolean add = true;
        try {
        	if(null == this.wallet) {
        		openWallet();
        	}
        	if(null == this.wallet){
        		TFACLogger.logger.debug("Failed to open wallet");
        		return false;
        	}
	         OracleSecretStore secretStore = this.wallet.getSecretStore();
	         // Deleting an existing alias first makes the call an update as well as an add.
	         if(secretStore.containsAlias(key)) {
	        	 TFACLogger.logger.debug(key +" key already exists in the wallet. Deleting ...");
	        	 secretStore.deleteSecret(key);
	         }
	         secretStore.setSecret(key, value.toCharArray());
	         // The store is set back on the wallet before save, so the change is persisted.
	         this.wallet.setSecretStore(secretStore);
	         this.wallet.save();
	         TFACLogger.logger.debug( key+" details added/updated in the wallet");
        } catch (Exception ex) {
        	TFACLogger.logger.error("Exception while adding property "+key+" to wallet "+this.walletFile);
        	ex.printStackTrace();
        	add = false;
        }
        return add;
    }
    
    /**
     * Method to open the wallet
     */
    public void openWallet() {
        try {
            if(this.wallet == null) {
            	this.wallet = new OracleWallet();
            	this.walletPass = getPropertyValue("walletPass");
            	char[] passwd = this.walletPass.toCharArray();
            	this.wallet.open(this.walletFile, passwd);            
            }
        } catch (Exception ex) {
        	TFACLogger.logger.error("Exception while opening wallet "+this.walletFile);
        	ex.printStackTrace();
        } 
    }
    
    /**
     * Method to get a property from the wallet.
     * @param key property key
     * @return Property related to the key
     */
    public String getProperty(String key) {
    	String value = null;
        try {
       	 OracleSecretStore secretStore = this.wallet.getSecretStore();
       	 if(secretStore.containsAlias(key)) {
       		 value = new String(secretStore.getSecret(key));
       	 } else {
       		TFACLogger.logger.debug("Details not found for the key "+key+" in the wallet");
       	 }
        } catch (Exception ex) {
        	TFACLogger.logger.error("Exception while fetching value for "+key);
        	ex.printStackTrace();
        }
        
        return value;
    }
    
    /**
     * Method to remove a property from wallet
     * @param key
     * @return -1 for failure, 1 for success, 0 for Property does not exist
     */
    public int removeProperty(String key) {
    	// Stays -1 when an exception is thrown, including when this.wallet is null. The wallet is
    	// saved only when an alias was actually deleted.
    	int success = -1;
        try {
             OracleSecretStore secretStore = this.wallet.getSecretStore();
             if(secretStore.containsAlias(key)) {
            	 TFACLogger.logger.debug("Found value for "+key+". Removing the old value");
                 secretStore.deleteSecret(key);
                 this.wallet.setSecretStore(secretStore);
                 this.wallet.save();
                 success = 1;
             } else {
            	 TFACLogger.logger.debug("Property "+key+" does not exist in the Wallet");
            	 success = 0;
             }
        }catch(Exception ex){
        	TFACLogger.logger.debug("In removeProperty Exception");
        	ex.printStackTrace();
        }
        return success;
    }
    
    /**
     * Method to remove the wallet file.
     */
    private void removeWalletFile() {
        File wallet = new File(walletFile);
        wallet.delete();
        delWalletState(walletFile);
    }
    
    /**
     * setWalletState and delWalletState synchronize on the class, while getWalletState reads
     * without that lock.
     */
    public static synchronized void setWalletState(String key, String value) {
      walletState.put(key, value);
    }
    
    public static synchronized void delWalletState(String key) {
      if (walletState.containsKey(key))
        walletState.remove(key);
    }
    
    public static String getWalletState(String key) {
        if (walletState.containsKey(key))
          return walletState.get(key);
        return null;
    }
}
