/*
 * Uploads files to a service request with HTTPS PUT and stores the upload credentials, either from
 * the command line through main or from calling code through the ahf_home constructor.
 * setDirectories derives the data and wallet directories from install.properties, and those paths
 * feed both the wallet lookups and the certificate import. A caller sets fileToUpload and sr, then
 * calls upload(), which loads credentials from the wallet, imports certificates into the key
 * stores and streams the file through callUrl. The public fields are the state these steps share,
 * and main and debug decide where printLog output goes.
 */
package oracle.rat.tfa.ssh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.TFAWallet;

import java.util.Base64;

public class SRUpload {
	
	private final String USER_AGENT = "Mozilla/5.0";
	
	/**
	 * The tfa.mos.url system property replaces this default; callUrl appends the service request
	 * and file name to it, and importCertificate passes it to the import tool.
	 */
	private final String MOSURL_PREFIX = System.getProperty("tfa.mos.url", "https://transport.oracle.com/upload/issue");
	
	public String user;
	
	public String httppwd;
	
	public String sr;
	
	public String fileToUpload;
	
	public String action;
	
	/**
	 * Set to true only by main; it sends console messages to standard output and drops the other
	 * messages unless debug is set.
	 */
	public boolean main=false;
	
	public boolean offline=false;
	
	public boolean debug=false;
	
	public String installPropFile;
	
	public String ahf_home;
	
	public String common_data_dir;
	
	public String wallet_dir;
	
	public String tfa_base;
	
	public SRUpload() {
		
	}
	
	/**
	 * Reading install.properties here means wallet_dir and tfa_base are ready before upload or
	 * setupMOS is called.
	 */
	public SRUpload(String ahf_home) {
		this.ahf_home = ahf_home;
		setDirectories(this);
	}

	public static void main(String[] args) throws Exception {
		
		SRUpload mosUploader = new SRUpload();
		
		List<String> files = new ArrayList<String>();
		
		int count=0;
		
		mosUploader.main=true;
		
		// The first argument is always the action, so an empty argument array fails here before
		// any flag is read.
		mosUploader.action=args[count++];
		
		// Each flag that takes a value consumes the next argument through ++count, and such a flag
		// with nothing after it throws. An argument that names an existing path is taken as a file
		// even without -f; anything else is reported and skipped.
		while(count < args.length) {
			
			if(args[count].equals("-u")) {
				
				mosUploader.user = args[++count];
				
			} else if(args[count].equals("-sr")) {
				
				mosUploader.sr = args[++count];
				
			} else if(args[count].equals("-ahf_home")) {
				
				mosUploader.ahf_home = args[++count];
				setDirectories(mosUploader);
				
			} else if(args[count].equals("-offline")) {
				
				mosUploader.offline = true;
				
			} else if(args[count].equals("-debug")) {
				
				mosUploader.debug = true;
				
			} else if(args[count].equals("-f")) {
				
				files.add(args[++count]);
				
			} else if(new File(args[count]).exists()) {
				
				files.add(args[count]);
				
			} else {
				
				System.out.println("Invalid flag " + args[count]);
			}
			
			count++;
		}
		
		if(mosUploader.action !=null && mosUploader.action.equals("upload")) {
			
			// help exits with status 1, so a missing SR or an empty file list stops the run here.
			if(mosUploader.sr == null || files.size()==0) {
				help();
			}
			
			mosUploader.httppwd = getPwd("Password: ");
			Iterator<String> itr = files.iterator();
			int ret=0;
			
			System.out.println("Started uploading files to SR - " + mosUploader.sr);
			
			// A failed file is reported but does not stop the remaining uploads; any non-zero
			// result from callUrl counts as a failure.
			while(itr.hasNext()) {
				mosUploader.fileToUpload = itr.next();
				System.out.println("Uploading file - " + mosUploader.fileToUpload);
				ret=mosUploader.callUrl();
				
				if(ret !=0) {
					System.out.println("Uploaded failed for the file " + mosUploader.fileToUpload);
				}
			}
			 
			 System.out.println("Files upload is done");
		} else if(mosUploader.action !=null && mosUploader.action.equals("setupmos")) {
			
			if(mosUploader.ahf_home == null) {
				
				help();
			}
			
			// This prompt overwrites any value given with -u.
			mosUploader.user = promptForUserInput("Enter User Id: ");
			
			// The id must have the form local@domain, and ids that start or end with a dot are
			// rejected; a rejected id exits with status 0.
			if(!(mosUploader.user.matches("^[A-Za-z0-9+_.-]+@(.+)$")) || (mosUploader.user.matches("^\\..*")) || (mosUploader.user.matches("[\\..]+[\\..]")) || (mosUploader.user.matches(".*\\.")) ){
				System.out.println("Invalid User id");
				System.exit(0);
			}
			mosUploader.httppwd = getPwd("Enter Password: ");
			mosUploader.printLog("User Id: "+mosUploader.user,3);

            mosUploader.setupMOS();
			
		} else{
			help();
		}
	}
	
	public static void help() {
		System.out.println("Usage : \n" +
			    "SRUpload upload -u <first.last@mycompany.com> -sr <sr> -f < file>\n OR \n" +
			    "SRUpload setupmos -u <first.last@mycompany.com> -ahf_home <ahf_home> \n");
		System.exit(1);
	}
	
	/**
	 * Example: with main true, printLog(msg, 1, true) prints msg directly; with main false it
	 * falls through to the two-argument form.
	 */
	public void printLog(String message, int level, boolean isconsole) {
		if(main && isconsole) {
			System.out.println(message);
		} else {
			printLog(message, level);
		}
	}
	
	/**
	 * With debug set, messages always go to standard output; otherwise they reach the trace output
	 * only outside main, so under main without debug they are dropped.
	 */
	public void printLog(String message, int level) {
		if(debug) {
			System.out.println(message);
		} else if(!main) {
			Output.printTrace(message, level);
		}
	}
	
	public void printLog(String message) {
		printLog(message, 0);
	}
	
	/**
	 * If the file or a key is missing, getPropertyValue returns null and the concatenated wallet
	 * path contains the text null.
	 */
	public static void setDirectories(SRUpload mosUploader) {
		String installPropFile=mosUploader.ahf_home + File.separator + "install.properties";
		mosUploader.common_data_dir = getPropertyValue(installPropFile,"COMMON_DATA_DIR");
		mosUploader.wallet_dir= mosUploader.common_data_dir+ File.separator + "walletuser_root";
		mosUploader.tfa_base= getPropertyValue(installPropFile,"TFA_DATA_DIR");
	}
	
    
    /**
     * Returns 0 on success, -1 when the response body contains the invalid-credentials message,
     * and 1 on any exception.
     */
    private int callUrl() throws Exception {
    	
    	int ret=0;

    	File file = new File(fileToUpload); 
    	
    	int CHUNK_SIZE=4096;
    	
    	// Example: sr 123 and fileToUpload /tmp/a.zip give <prefix>/123/a.zip; only the file name
    	// goes into the URL, not its directory.
    	String mosurl = MOSURL_PREFIX + "/" + sr + "/" + file.getName();
    	
    	URL url = new URL(mosurl);
    	HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
    	
    	String userpass = user + ":" + httppwd;
        // getBytes uses the platform default charset, so non-ASCII credentials are encoded with
        // that charset.
        String encoding = Base64.getEncoder().encodeToString(userpass.getBytes());
       
        con.setRequestProperty("Authorization", "Basic " + encoding);
        
    	con.setRequestMethod("PUT");
    	con.setRequestProperty("User-Agent", USER_AGENT);
    	con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

    	// Send PUT request
    	con.setDoOutput(true);
    	
    	try {
    		
    		// Files over 10 MiB (10,485,760 bytes) use chunked streaming in 4096-byte chunks, so
    		// HttpsURLConnection does not buffer the whole body to compute its length.
    		if(file.length() > 1024 * 1024 * 10) {
    			printLog("File size is :" + file.length());
        		printLog("Chunk Streaming mode enabled");
        		con.setChunkedStreamingMode(CHUNK_SIZE);
        	}
    		
    		try(OutputStream os = con.getOutputStream()) {
			    
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(os), true);
				byte[] buffer = new byte[CHUNK_SIZE];
		        int bytesRead;
		        
		        FileInputStream is = new FileInputStream(file);
		        int total =0;
		        // read returns -1 at end of file, which ends the loop.
		        while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0) {
		            os.write(buffer, 0, bytesRead);
		        }
		        os.flush();
		    }
    	
    	
	    	// getResponseCode completes the request, so the body must be fully written before this
	    	// call.
	    	int responseCode = con.getResponseCode();
	    	printLog("Response Code" + responseCode);
	    	
	    	if(!(responseCode > 199 && responseCode <=299)) {
	    		try(InputStream is = con.getErrorStream()) {
	    			printLog("Error :" + is, 3);
	    		}
	    	}
	    	// For 4xx and 5xx statuses getInputStream throws an IOException, which the outer catch
	    	// turns into a result of 1.
	    	try(BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
	    		StringBuffer response = new StringBuffer();
	    		
	    		String inputLine;

	    		while ((inputLine = in.readLine()) != null) {
	    			response.append(inputLine);
	    		}
	    		
	    		printLog("File uplod response - " + response.toString(), 1);
	    		
	    		// A successful reply can still carry a credentials error in its body, and that
	    		// text maps to -1.
	    		if(response.toString().indexOf("ERROR: Invalid username or password")>=0) {
	    			ret=-1;
	    		}
	    	}
    	} catch (Exception e) {
    		ret=1;
    		printLog("Failed to upload file to MOS/SR - " + fileToUpload, 1);
    		e.printStackTrace();
    	}
    	
    	return ret;
    }
   
    /**
     * Expects fileToUpload, sr and wallet_dir to be set first. Returns callUrl's code, or 1 if
     * reading the wallet or the upload throws.
     */
    public int upload() {
    	
    	int ret=0;
    	
    	try {
    		
    		TFAWallet wallet = new TFAWallet(wallet_dir);
    		
    		this.user=wallet.getProperty("MOS_USER");
    		
    		httppwd=wallet.getProperty("MOS_PASSWORD");
    		if(null == httppwd) {
    			httppwd=wallet.getProperty("mos.https.password");
    		}
    		
    		// When MOS_USER is absent, the USER and PASSWORD pair replaces both values, including
    		// any password found above.
    		if(null == this.user) {
    			user=wallet.getProperty("USER");
    			httppwd=wallet.getProperty("PASSWORD");
    		}
    		
    		importCertificate();
        	ret=callUrl();
    		
    	} catch(Exception e) {
    		ret=1;
    		printLog("Exception while uplaoding file to MOS",1);
    		e.printStackTrace();
    	}
    	
    	if(ret !=0) {
    		printLog("Failed to upload file - " + fileToUpload, 1, true);
    	} else {
    		printLog("Successfully uploaded file to MOS - " + fileToUpload, 3, true);
    	}
    	
    	return ret;
    }
    
    public void setupMOS() {
        try{
            TFAWallet.cmdLine = true;
            TFAWallet wallet = new TFAWallet(this.wallet_dir);

            //Wallet updation.
            if(wallet.isWalletExists()) {
                printLog("Add/Update property " + "MOS_USER"+"="+user);
                wallet.addProperty("MOS_USER", user); 

                printLog("Add/Update property " + "MOS_PASSWORD"+"=*****");
                wallet.addProperty("MOS_PASSWORD", httppwd);
            } else {
                printLog("FAIL - WALLET - Wallet does not exist");
            }
            importCertificate();
        } catch(Exception e) {
            printLog("FAIL - MOSSETUP - Exception");
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the ImportCertIntoStore class from the jar as a separate Java process for the client
     * store and again for the server store, then reports one combined status.
     */
    public void importCertificate() {
    	String certStore=null;
    	String encryptedPass=null;
    	String tfaJar;
    	String tfaSetupFile;
    	int clientcertImportStatus=0;
    	String clientcertImportStore=null;
    	String servercertImportStore=null;
    	BufferedReader clientReader=null;
    	BufferedReader serverReader=null;
    	String javaHome=null;
    	String javaexe=null;
    	String clientCertImport[]=null;
    	String serverCertImport[]=null;
    	Process clientCertImportProcess=null;
    	Process serverCertImportProcess=null;
    	
    	try {
    		// Offline mode imports into one tfa.jks store for both client and server and encrypts
    		// the password here; otherwise it uses client.jks and server.jks and reads the
    		// encrypted password from ssl.properties.
    		if(this.offline) {
    			certStore=this.tfa_base + File.separator +  "tfa.jks";
    			clientcertImportStore=certStore;
    			servercertImportStore=certStore;
    			String homePath = System.getenv("ORA_TFA_USER_HOME");
    			if(homePath == null || (homePath != null && homePath.length() == 0)) {
    				homePath = System.getenv("HOME");
    				if(homePath == null || (homePath != null && homePath.length() == 0)) {
    					homePath = System.getProperty("user.home");	
    				}
    			}
    			encryptedPass=EncryptionUtil.encrypt("<keystore-password>");
    		} else {
    			clientcertImportStore=this.tfa_base + File.separator +  "client.jks";
        		servercertImportStore=this.tfa_base + File.separator +  "server.jks";
        		encryptedPass=getPropertyValue(this.tfa_base + File.separator + "internal" + File.separator + "ssl.properties","clientTrustStorePass");
    		}
    		
    		tfaSetupFile=this.tfa_base + File.separator + "tfa_setup.txt";
    		tfaJar=this.ahf_home + File.separator +  "common" + File.separator + "jlib" + File.separator + "RATFA.jar";
    		// If JAVA_HOME is missing, the executable path begins with null and the launch fails
    		// into a catch below.
    		javaHome=getPropertyValue(tfaSetupFile,"JAVA_HOME");
    		javaexe=javaHome + File.separator +  "bin" + File.separator + "java";
    		
    		clientCertImport = new String[]{"-cp", tfaJar,
        			"oracle.rat.tfa.util.ImportCertIntoStore",
        	        "-url", MOSURL_PREFIX,
        	        "-store", clientcertImportStore,
        	        "-epass", encryptedPass};
    		
    		printLog("Client Certificate import command - " + Arrays.toString(clientCertImport));
    		
    		serverCertImport = new String[]{"-cp", tfaJar,
        			"oracle.rat.tfa.util.ImportCertIntoStore",
        	        "-url", MOSURL_PREFIX,
        	        "-store", servercertImportStore,
        	        "-epass", encryptedPass};
    		
    		printLog("Server Certificate import command - " + Arrays.toString(serverCertImport));
        	
        	try {
        		// Both processes start before either output is read, so they run at the same time;
        		// the client output is drained fully before the server output.
        		clientCertImportProcess=ExecUtil.execute(javaexe, clientCertImport);
        		serverCertImportProcess=ExecUtil.execute(javaexe, serverCertImport);
        		
        		clientReader = new BufferedReader(new InputStreamReader(clientCertImportProcess.getInputStream()));
        		serverReader = new BufferedReader(new InputStreamReader(serverCertImportProcess.getInputStream()));
        		String line;
        		
        		while ((line=clientReader.readLine()) !=null) {
        			printLog("ImportCertIntoStore for Client status - " + line, 1);
        		}
        		
        		while ((line=serverReader.readLine()) !=null) {
        			printLog("ImportCertIntoStore for Server status - " + line, 1);
        		}
        		
        		// Both imports must exit with 0 for the overall status to be 0
        		clientcertImportStatus = clientCertImportProcess.waitFor() | serverCertImportProcess.waitFor();
        		
        		if(clientcertImportStatus == 0) {
        			printLog("SUCCESS - CERTIMPORT - Successfully imported certificate",1, true);
        		} else {
        			printLog("FAIL - CERTIMPORT - Failed to import certificate",1, true);
        		}
        	} catch(TFAValidationException e) {
        		printLog("FAIL - CERTIMPORT - Exception while importing certificate",1, true);
        	}
    	} catch(Exception ex) {
    		printLog("FAIL - CERTIMPORT - Exception while importing certificate",1, true);
    		ex.printStackTrace();
    	}
    }
	
	/**
	 * Returns the text after the first '=' and up to any second '=' on the first line that begins
	 * with prop=, or null when the file or key is missing. Example: prop A and line A=x=y give x.
	 * For A= alone, split returns one element, so arr[1] throws, the catch prints a message and
	 * null is returned.
	 */
	public static String getPropertyValue(String fileNm, String prop) {
		String val=null;
		
		File classFile = new File(fileNm);
		if(classFile.exists()) {
			String line=null;
			String[] arr=null;
			try (BufferedReader br = new BufferedReader(new FileReader(fileNm))) {
				while ((line = br.readLine()) != null) {
					if (line.startsWith(prop+"=")) {
						arr=line.split("=");
						val= arr[1];
						break;
					}
				}
		    } catch(Exception e) {
		    	System.out.println("Failed to get vlaue for " + prop);
		    }
		}
		return val;
	}

	/**
	 * ConsoleEraser keeps writing backspace-space pairs while readLine blocks, overwriting the
	 * typed characters. With no console, System.console() returns null and the program exits with
	 * status 1.
	 */
	private static String getPwd(String prompt) {
		String pwd = "";
		System.out.print(prompt);
		ConsoleEraser eraser = new ConsoleEraser();
		try {
			eraser.start();
			pwd = System.console().readLine();
		} catch (Exception e) {
			System.out.println("Error trying to read your password!");
			System.exit(1);
		}
		eraser.halt();
		System.out.print("\b");
		return pwd;
	}
	
	private static String promptForUserInput(String prompt) {
		String userInput = "";
		System.out.print(prompt);
		try {
			userInput = System.console().readLine();
		} catch (Exception e) {
			System.out.println("Error while trying to read user input!");
			e.printStackTrace();
			System.exit(1);
		}
		return userInput;
	}
	
	/**
	 * Loops until halt clears running, printing a backspace and a space on each pass.
	 */
	private static class ConsoleEraser extends Thread {
		private boolean running = true;
		public void run() {
			while (running) {
				System.out.print("\b ");
			}
		}

		public synchronized void halt() {
			running = false;
		}
	}
}
