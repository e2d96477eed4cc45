/*
 * Fetches the certificates a server presents over HTTPS and adds the currently valid X.509 ones as
 * trusted entries to a JKS keystore. main parses flags, requires a URL and a store path, then
 * calls RetrieveAndImportCert and prints SUCCESS when it returns 1, otherwise FAIL. A marker file
 * next to the keystore records a successful import so that later runs return 1 without connecting.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

public class ImportCertIntoStore {

  public String url = null;
  public String store = null;
  public String storePass = null;
  public char[] storePassArr;
  boolean debug = false;

  public static void main(String[] args) {

    ImportCertIntoStore importCert = new ImportCertIntoStore();
    int exitcode = 0;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-url")) {
        importCert.url = args[++i];
      } else if (args[i].equals("-store")) {
        importCert.store = args[++i];
      } else if (args[i].equals("-pass")) {
        importCert.storePass = args[++i];
      } else if (args[i].equals("-epass")) {
        // If decryption throws, the stack trace is printed and storePass keeps any value set
        // earlier.
        try {
          importCert.storePass = EncryptionUtil.decrypt(args[++i]);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (args[i].equals("-debug")) {
        importCert.debug = true;
      } else {
        System.out.println("INVALID_FLAG: " + args[i]);
        help();
      }
    }

    if (null == importCert.url || null == importCert.store
        || importCert.url.equals("") || importCert.store.equals("")) {
      help();
    }

    importCert.printDebugMsg("Input URL - " + importCert.url);
    importCert.printDebugMsg("Input Store Path - " + importCert.store);
    // Retrieving certiifcate from url and importing it into the store
    if (importCert.RetrieveAndImportCert() == 1) {
      System.out.println("SUCCESS");
    } else {
      System.out.println("FAIL");
    }
  }

  /**
   * Returns 1 when the marker already exists or at least one certificate was added, otherwise 0.
   * storePass must be set; if it is null, the resulting exception is caught below and 0 is
   * returned.
   */
  public int RetrieveAndImportCert() {

    int exitcode = 0;
    String aliaspre = "tfa_mos_";
    int aliasnum = 0;

    try {
      String tmpdir = new File(store).getParent();
      String mosCertImportFlag = tmpdir + File.separator + ".mos_cert_imported";
      // checking if mos certificate is already imported
      if (new File(mosCertImportFlag).exists()) {
        printDebugMsg("MOS certificate is already imported");
        exitcode = 1;
        return exitcode;
      }

      storePassArr = storePass.toCharArray();
      KeyStore ks = KeyStore.getInstance("JKS");
      // Loads the existing keystore, which must already exist at the store path.
      ks.load(new FileInputStream(store), storePassArr);

      URL destURL = new URL(url);
      HttpsURLConnection conn = (HttpsURLConnection) destURL.openConnection();
      conn.connect();
      Certificate[] certs = conn.getServerCertificates();
      for (Certificate cert : certs) {
        printDebugMsg("Certificate from server is: " + cert);
        if (cert instanceof X509Certificate) {
          try {
            ((X509Certificate) cert).checkValidity();
            // Picks the first free alias among tfa_mos_0, tfa_mos_1 and so on. aliasnum is not
            // reset, so the next certificate continues the search from there.
            while (ks.containsAlias(aliaspre + aliasnum)) {
              aliasnum++;
            }
            ks.setCertificateEntry(aliaspre + aliasnum, cert);
            exitcode = 1;
            printDebugMsg("Successfully imported MOS certificate");
          } catch (Exception e) {
            printDebugMsg("Failed to import certificate from " + url);
            printDebugMsg("Error Message - " + e.getMessage());
          }
        }
      }
      // The keystore is rewritten even when no certificate was added.
      ks.store(new FileOutputStream(store), storePassArr);
      // The marker file is created only after at least one import.
      if (exitcode == 1) {
        //Creating file , to show that the certificate is already imported
        new File(mosCertImportFlag).createNewFile();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return exitcode;
  }

  public void printDebugMsg(String message) {
    if (debug) {
      System.out.println(message);
    }
  }

  public static void help() {
    System.out.println("Usage : ImportCertIntoStore -url <site_url> -ts <Store_path>");
    System.exit(1);
  }
}
