/*
 * Uploads one or more files to an HTTPS endpoint with PUT requests, taking the endpoint settings
 * from a per-user ahf.properties file and the password from a per-user wallet. main parses flags
 * into a single instance, calls readConfiguration to fill url, user, proxy, noauth and httppwd,
 * then sets fileToUpload and calls upload once per file. The four-argument constructor runs the
 * same configuration read for callers inside the program. Proxy settings are written as JVM-wide
 * system properties, so they stay in force for later connections in the same process. printLog
 * sends output to stdout for command-line or debug runs and to Output.printTrace otherwise.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import java.util.Base64;

public class HttpsUpload {

  /**
   * Sent as the User-Agent header on every upload request.
   */
  private final String USER_AGENT = "Mozilla/5.0";
  public String config_name;
  public String mos_url = "https://transport.upload.example/upload/issue";
  public String url = null;
  public String user;
  public String httppwd;
  public String proxy;
  /**
   * Compared with the exact string "true" in upload; any other value, including the default, makes
   * upload send Basic credentials.
   */
  public String noauth = "false";
  public String id;
  public String fileToUpload;
  public String rUser;
  /**
   * Set only by main; it changes where printLog sends its messages.
   */
  public boolean cmdCall = false;
  public boolean offline = false;
  public boolean debug = false;

  public String installPropFile;
  public String ahf_home;
  public String tfa_base;

  public HttpsUpload() {
  }

  /**
   * readConfiguration calls System.exit(1) when the config file, the URL or the wallet cannot be
   * read, so constructing an instance can end the JVM.
   */
  public HttpsUpload(String ahf_home, String rUser, String config_name, String id) {
    this.ahf_home = ahf_home;
    this.rUser = rUser;
    this.config_name = config_name;
    this.id = id;

    readConfiguration(this);
  }

  /**
   * Flags that take a value read it with args[++i]. An unknown argument that names an existing
   * file is queued for upload, and any other unknown argument exits with status 1.
   */
  public static void main(String[] args) throws Exception {

    HttpsUpload httpsUpload = new HttpsUpload();
    httpsUpload.cmdCall = true;
    List<String> filesToUpload = new ArrayList<String>();
    int exitcode = 0;
    // Starts at 1 and drops to 0 on the first failed file; the remaining files are still
    // attempted.
    int successCode = 1;

    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-upload")) {
        httpsUpload.config_name = args[++i];
      } else if (args[i].equals("-id")) {
        httpsUpload.id = args[++i];
      } else if (args[i].equals("-ahfhome")) {
        httpsUpload.ahf_home = args[++i];
      } else if (args[i].equals("-u")) {
        httpsUpload.rUser = args[++i];
      } else if (args[i].equals("-offline")) {
        httpsUpload.offline = true;
      } else if (args[i].equals("-debug")) {
        httpsUpload.debug = true;
      } else if (args[i].equals("-f")) {
        filesToUpload.add(args[++i]);
      }else if (new File(args[i]).exists()) {
       filesToUpload.add(args[i]);
      }else {
         System.out.println("Invalid flag "+args[i]);
         System.exit(1);
      }
    }
    // help exits with status 1, so configuration is never read without a config name and at least
    // one file.
    if(null == httpsUpload.config_name || filesToUpload.size()== 0) {
      help();
    }

    // Reading configuration
    readConfiguration(httpsUpload);

    System.out.println("Uploading files to https end point "+httpsUpload.config_name);
    for(String file: filesToUpload) {
        httpsUpload.fileToUpload = file;
 	System.out.println("Uploading file - " + httpsUpload.fileToUpload);
        // upload returns 0 on success; both 1 (exception) and -1 (credential error in the response
        // body) count as failures here.
        if(httpsUpload.upload() != 0) {
          System.out.println("Upload failed for the file " + httpsUpload.fileToUpload);
          successCode = 0;
        }
    }

    if (successCode == 0) {
      System.out.println("All/Some files failed to upload to " + httpsUpload.config_name);
      exitcode = 1;
      System.exit(exitcode);
    } else {
      System.out.println("Successfully uploaded files to " + httpsUpload.config_name);
      exitcode = 0;
      System.exit(exitcode);
    }
  }

  public static void help() {
    System.out.println("Usage : \nHttpsUpload -upload <config_name> -id <identifier> -u <run_user> -f < file>");
    System.exit(1);
  }

  /**
   * showlog only matters in command-line runs. For example, with cmdCall true and showlog false
   * the call falls through to the two-argument version, which prints only under debug.
   */
  public void printLog(String message, int level, boolean showlog) {

    if (cmdCall && showlog) {
      System.out.println(message);
    } else {
      printLog(message, level);
    }
  }

  /**
   * When cmdCall is true and debug is false, the message is dropped. When cmdCall is false, it
   * goes to Output.printTrace with its level.
   */
  public void printLog(String message, int level) {

    if (debug) {
      System.out.println(message);
    } else if (!cmdCall) {
      Output.printTrace(message,level);
    }
  }

  public void printLog(String message) {
    printLog(message,0);
  }

  /**
   * Finds COMMON_DATA_DIR and TFA_DATA_DIR in install.properties under ahf_home. It then scans the
   * user's ahf.properties for keys prefixed "<config_name>.https.", and a later line for the same
   * key overwrites an earlier one. Each value is split("=")[1], so only the text between the first
   * and second '=' is kept, e.g. "mos.https.user=a=b" gives "a".
   */
  public static void readConfiguration(HttpsUpload httpsUpload) {

    String installPropFile = httpsUpload.ahf_home + File.separator + "install.properties";
    String common_data_dir = getPropertyValue(installPropFile, "COMMON_DATA_DIR");
    String config_name = httpsUpload.config_name;

    httpsUpload.tfa_base = getPropertyValue(installPropFile, "TFA_DATA_DIR");

    // The OS account name is the default so that the per-user config and wallet paths below can be
    // built.
    if (null == httpsUpload.rUser) {
      httpsUpload.rUser = getUserName();
    }

    String user_ahfprop = common_data_dir + File.separator + "config" +
        File.separator + "user_" + httpsUpload.rUser + File.separator + "ahf.properties";

    String user_wallet = common_data_dir + File.separator + "wallet" +
        File.separator + "user_" + httpsUpload.rUser;

    if (!new File(user_ahfprop).exists()) {
      System.out.println("Config file does not exist " + user_ahfprop);
      System.exit(1);
    }
    try (BufferedReader r = new BufferedReader(new FileReader(user_ahfprop))) {
      String line;
      while ((line = r.readLine()) != null) {
        // The trailing "=" keeps a config named "mos" from matching a line such as
        // "mosx.https.url=".
        if (line.startsWith(config_name + ".https.url=")) {
          if(line.split("=").length > 1) {
            httpsUpload.url = unMaskSplChars(line.split("=")[1]);
          }
        } else if (line.startsWith(config_name + ".https.user=")) {
          if(line.split("=").length > 1) {
            httpsUpload.user = unMaskSplChars(line.split("=")[1]);
          }
        } else if (line.startsWith(config_name + ".https.proxy=")) {
          if(line.split("=").length > 1) {
            httpsUpload.proxy = unMaskSplChars(line.split("=")[1]);
          }
        } else if (line.startsWith(config_name + ".https.noauth=")) {
          if(line.split("=").length > 1) {
            // Unlike the other keys, noauth is stored without unmasking.
            httpsUpload.noauth = line.split("=")[1];
          }
        }
      }
      // This is checked only after the whole file is read, so an explicit url line for "mos" takes
      // precedence over the built-in default.
      if (null == httpsUpload.url && config_name.equals("mos")) {
        httpsUpload.url = httpsUpload.mos_url;
      }

    } catch (Exception ex) {
      System.out.println("Exception while reading user ahf prop file " + user_ahfprop);
      ex.printStackTrace();
      System.exit(1);
    }
    // checking if URL is set or not
    if (null == httpsUpload.url) {
      System.out.println("Https end point url is not set");
      System.exit(1);
    }

    // reading httpassword from user wallet
    try {
      TFAWallet wallet = new TFAWallet(user_wallet);
      // The wallet key follows the same "<config_name>.https." prefix. unMaskSplChars returns null
      // unchanged if the entry is absent.
      httpsUpload.httppwd = wallet.getProperty(httpsUpload.config_name + ".https.password");
      httpsUpload.httppwd = unMaskSplChars(httpsUpload.httppwd);
    } catch (Exception ex) {
      System.out.println("Exception while reading user wallet file " + user_wallet);
      ex.printStackTrace();
      System.exit(1);
    }

  }

  /**
   * Sends fileToUpload with PUT to url + "/" + id + "/" + base file name, e.g. url ".../issue", id
   * "123" and file "/tmp/a.zip" give ".../issue/123/a.zip". It returns 0 on success, -1 if the
   * response body reports bad credentials, and 1 on any exception.
   */
  private int upload() throws Exception {

    int exitcode = 0;
    File fileName = new File(fileToUpload);
    int buffsize = 4096;
    String auth = null;
    String enc = null;
    String authHeader = null;
    String url = this.url + "/" + id + "/" + fileName.getName();
    URL obj = new URL(url);

    // getting Proxy host and port
    if (null != proxy) {
      // Splitting at the last colon yields host "proxy.local" and port "80" for "proxy.local:80".
      // Without a numeric port, the whole string is used as the host and no port property is set.
      int colonIdx = proxy.lastIndexOf(":");
      String proxyhost = colonIdx >= 0 ? proxy.substring(0, colonIdx) : proxy;
      String proxyport = colonIdx >= 0 ? proxy.substring(colonIdx + 1) : "";

      if (proxyport.matches("\\d+")) {
        System.setProperty("http.proxyHost", proxyhost);
        System.setProperty("http.proxyPort", proxyport);
        System.setProperty("https.proxyHost", proxyhost);
        System.setProperty("https.proxyPort", proxyport);
        System.out.println("Proxy host,port - " + proxyhost + "," + proxyport);
      } else {
        System.setProperty("http.proxyHost", proxy);
        System.setProperty("https.proxyHost", proxy);
      }
    }

    // Opened after the proxy properties are set so that they apply to this connection.
    HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
    //add reuqest header
    if (noauth.equals("true")) {
      System.out.println("No Authentication is set");
    } else {
      // Basic credentials are "user:password" encoded as Base64; getBytes uses the platform
      // default charset.
      auth = user + ":" + httppwd;
      enc = Base64.getEncoder().encodeToString(auth.getBytes());
      authHeader = "Basic " + enc;
      con.setRequestProperty("Authorization", authHeader);
    }
    con.setRequestMethod("PUT");
    con.setRequestProperty("User-Agent", USER_AGENT);
    con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
    con.setDoOutput(true);
    try {
      // Files over 10 MiB (10,485,760 bytes) are streamed in 4096-byte chunks. Smaller bodies are
      // buffered by the connection before sending.
      if (fileName.length() > 10 * 1024 * 1024) {
        printLog("File size is :" + fileName.length());
        printLog("Chunk Streaming mode enabled");
        con.setChunkedStreamingMode(buffsize);
      }

      try (OutputStream os = con.getOutputStream();
           FileInputStream fin = new FileInputStream(fileName)) {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(os), true);
        byte[] buffer = new byte[buffsize];
        int bytesRead = 0;

        // Copies the file in blocks of up to buffsize bytes until read returns -1.
        while ((bytesRead = fin.read(buffer, 0, buffsize)) > 0) {
          os.write(buffer, 0, bytesRead);
        }
        os.flush();
      }

      // getResponseCode completes the request and reads the status line.
      int responseCode = Security.validate(con.getResponseCode(),ValidateType.INTEGER);
      printLog("Response Code" + responseCode);
      // A status outside 200–299 is logged at level 3. For statuses of 400 and above, the
      // getInputStream call below throws, so the catch sets the result to 1.
      if (responseCode <= 199 || responseCode > 299) {

	     try (InputStream error = con.getErrorStream();)
	     {
		   printLog("Error :" + error,3);
	     }
      }

	try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));)
	{
         StringBuffer response = new StringBuffer();
	 String inputLine;
	 while ((inputLine = in.readLine()) != null) {
	  response.append(inputLine);
	  }
           printLog("File uplod response - "+response.toString(),1);
           // Even a 2xx response is treated as failed when its body contains this message.
           if(response.toString().indexOf("ERROR: Invalid username or password") >= 0)
	   {
	     exitcode= -1;
	   }
        }
   }catch(Exception e) {
	exitcode = 1;
	printLog("Failed to upload file to MOS/SR - " + fileToUpload,1);
   	e.printStackTrace();
   }
   return exitcode;
  }

  /**
   * Returns the value of the first line starting with "key=", unlike readConfiguration, where the
   * last match wins. It returns null for a missing file, a missing key, or an empty value, because
   * split then gives one element and the index error is caught.
   */
  public static String getPropertyValue(String fileName, String key) {
    String value = null;

    if (new File(fileName).exists()) {
      try (BufferedReader br = new BufferedReader(new FileReader(fileName));) {
        String line;
        while ((line = br.readLine()) != null) {
          if (line.startsWith(key + "=")) {
            value = line.split("=")[1];
            break;
          }
        }
      } catch (Exception e) {
        System.out.println("Failed to get vlaue for " + key);
      }
    }
    return value;
  }

  public static String getUserName() {

    String ruser = System.getProperty("user.name");
    if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
      if (isWindowsAdminUser()) {
        ruser = "root";
      } else {
        String dom = System.getenv("USERDOMAIN");
        if (null != dom && !"".equalsIgnoreCase(dom)) {
          ruser = dom + "\\" + ruser;
        }
      }
    }
    return ruser;
  }

  /**
   * Runs "reg query HKU\S-1-5-19" and counts exit status 0 as admin. Any exception is logged and
   * gives false.
   */
  public static boolean isWindowsAdminUser() {
    boolean isAdmin = false;
    try {
      Process process = new ProcessBuilder("reg", "query", "HKU\\S-1-5-19").start();
      process.waitFor();
      if (0 == process.exitValue()) {
        isAdmin = true;
      }
    } catch (IOException e) {
      TFACLogger.logger.error("IOException while executing command : " + e.getMessage(),e);
    } catch (Exception e) {
      TFACLogger.logger.error("Exception while checking isWindowsAdminUser : " + e.getMessage(),e);
    }
    return isAdmin;
  }

  /**
   * Replaces each masked token in turn, e.g. "p.AT.ss.BANG." becomes "p@ss!". Null passes through
   * unchanged.
   */
  public static String unMaskSplChars(String string) {
    if (null == string) {
      return string;
    }

    return string.replace(".COLON.", ":").replace(".BANG.", "!").replace(".OPEN.", "(")
        .replace(".CLOSED.", ")").replace(".AMP.", "&").replace(".DOLLAR.", "$")
        .replace(".HASH.", "#").replace(".TILDA.", "~").replace(".STAR.", "*")
        .replace(".LESS.", "<").replace(".GREATER.", ">").replace(".AT.", "@")
        .replace(".PIPE.", "|").replace(".BT.", "`").replace(".SEMICOLON.", ";")
        .replace(".BACKQUOTE.", "`").replace(".LESSTHAN.", "<").replace(".GREATERTHAN.", ">")
        .replace(".AND.", "&");
  }

  private static String getPassword(String message) {

    String password = "";
    System.out.print(message);
    // Eraser is used to hide the password being typed
    ConsoleEraser consoleEraser = new HttpsUpload.ConsoleEraser();

    try {
      consoleEraser.start();
      password = System.console().readLine();

    } catch (Exception e) {
      System.out.println("Error trying to read your password!");
      System.exit(1);
    }

    //Stop the eraser.
    consoleEraser.halt();
    System.out.print("\b");
    return password;
  }

  private static String promptForUserInput(String message)
  {
    String userInput = "";
    System.out.print(message);

    try
    {
      //read user input
      userInput = System.console().readLine();
    }
    catch (Exception e)
    {
      System.out.println("Error while trying to read user input!");
      e.printStackTrace();
      System.exit(1);
    }

    return userInput;
  }

  private static class ConsoleEraser extends Thread{
    private boolean running = true;

    @Override
    public void run(){
      while (running) {
        System.out.print("\b ");
      }
    }

    public synchronized void halt(){
      running = false;
    }
  }
}
