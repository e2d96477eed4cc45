/*
 * Writes an SSL properties file in the internal directory under a TFA home. The file's four
 * keystore and truststore password entries are set to one encrypted value, and its cipher name is
 * set to AESCBC. The command-line entry point takes a home directory, a password and a third
 * argument. The literal "nonroot" selects nonrootssl.properties; any other value is stored as the
 * sslKey entry of ssl.properties. An existing file is loaded and stored back so its other entries
 * survive, a missing file is written line by line, and failures are logged rather than rethrown.
 */
package oracle.rat.tfa.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Class to write ssl.properties file
 */
public class WriteSSLConfig {
    /**
     * Full path of ssl.properties, the only file writeSslConfig touches.
     */
    private String sslProperties;
    /**
     * Full path of nonrootssl.properties, the only file writeNonRootSslConfig touches.
     */
    private String nonrootsslProperties;

    /**
     * Both paths come only from the given home: with home /opt/tfa and separator "/",
     * sslProperties is /opt/tfa/internal/ssl.properties. The directory is not created here, so a
     * missing internal directory makes the later file creation throw IOException, which is caught
     * and logged.
     */
    public WriteSSLConfig(String tfaHome) {
        sslProperties = tfaHome + File.separator
                + "internal" + File.separator + "ssl.properties";

        nonrootsslProperties = tfaHome + File.separator
                + "internal" + File.separator + "nonrootssl.properties";
    }

    /**
     * Update SSL Config file with encrypted TDT password
     *
     * @param tdtpass
     */
    private void writeSslConfig(String tdtpass, String tfakey) {

        // The password is encrypted once and the same result is written to all four password keys.
        String sslLoc = sslProperties;
        File sslFile = new File(sslLoc);
        String encpass = tdtpass;
        try {
            encpass = EncryptionUtil.encrypt(encpass);
        } catch (Exception e) {
            TFACLogger.logger.error("Exceptionin  writeSslConfig : " + e.getMessage());
        }
        // An existing file keeps every key not set below; only a missing file is rebuilt from
        // scratch.
        if (sslFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(sslLoc);
                java.util.Properties pr = new java.util.Properties();
                pr.load(fis);
                fis.close();
                // setProperty overwrites any earlier value, so running twice leaves one entry per
                // key rather than duplicates.
                pr.setProperty("serverKeyStorePass", encpass);
                pr.setProperty("serverTrustStorePass", encpass);
                pr.setProperty("clientKeyStorePass", encpass);
                pr.setProperty("clientTrustStorePass", encpass);
                pr.setProperty("encryptCipher", "AESCBC");
                pr.setProperty("sslKey", tfakey);
                // Opening the output stream truncates the file, so the load and the close of the
                // input stream must finish before this point.
                FileOutputStream fout = new FileOutputStream(sslLoc);
                // Properties.store writes a timestamp comment line, drops the original file's
                // comments and does not keep its key order.
                pr.store(fout, null);
                fout.close();
            } catch (IOException ioex) {
                TFACLogger.logger.error("MessageHandler : IOException while updating sslconfig file: "
                        + ioex.getMessage());
            } catch (Exception ex) {
                TFACLogger.logger.error("MessageHandler : Exception while updating sslconfig file "
                        + ex.getMessage());
            }
        } else {
            try {
                sslFile.createNewFile();
                // A FileWriter with append set to false truncates the file, and the last line is
                // written without a trailing newline.
                BufferedWriter writer = new BufferedWriter(new FileWriter(sslFile, false));
                writer.write("serverKeyStorePass=" + encpass + "\n");
                writer.write("serverTrustStorePass=" + encpass + "\n");
                writer.write("clientKeyStorePass=" + encpass + "\n");
                writer.write("clientTrustStorePass=" + encpass + "\n");
                writer.write("encryptCipher=AESCBC\n");
                writer.write("sslKey=" + tfakey);
                writer.close();
            } catch (IOException e) {
                TFACLogger.logger.error("Error in creating " + sslFile + "");
                e.printStackTrace();
            } catch (Exception e) {
                TFACLogger.logger.error("Error in creating " + sslFile + "");
                e.printStackTrace();
            }
        }
    }


    /**
     * Update non-root SSL Config file with encrypted TDT password
     *
     * @param tdtpass
     */
    private void writeNonRootSslConfig(String tdtpass) {

        // Works like writeSslConfig, but targets the nonroot file and writes no sslKey entry.
        String sslLoc = nonrootsslProperties;
        File sslFile = new File(sslLoc);
        String encpass = tdtpass;
        try {
            encpass = EncryptionUtil.encrypt(encpass);
        } catch (Exception e) {
            TFACLogger.logger.error("Exceptionin  writeSslConfig : " + e.getMessage());
        }
        if (sslFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(sslLoc);
                java.util.Properties pr = new java.util.Properties();
                pr.load(fis);
                fis.close();
                pr.setProperty("serverKeyStorePass", encpass);
                pr.setProperty("serverTrustStorePass", encpass);
                pr.setProperty("clientKeyStorePass", encpass);
                pr.setProperty("clientTrustStorePass", encpass);
                pr.setProperty("encryptCipher", "AESCBC");
                FileOutputStream fout = new FileOutputStream(sslLoc);
                pr.store(fout, null);
                fout.close();
            } catch (IOException ioex) {
                TFACLogger.logger.error("MessageHandler : IOException while updating sslconfig file: "
                        + ioex.getMessage());
            } catch (Exception ex) {
                TFACLogger.logger.error("MessageHandler : Exception while updating sslconfig file "
                        + ex.getMessage());
            }
        } else {
            try {
                sslFile.createNewFile();
                BufferedWriter writer = new BufferedWriter(new FileWriter(sslFile, false));
                writer.write("serverKeyStorePass=" + encpass + "\n");
                writer.write("serverTrustStorePass=" + encpass + "\n");
                writer.write("clientKeyStorePass=" + encpass + "\n");
                writer.write("clientTrustStorePass=" + encpass + "\n");
                writer.write("encryptCipher=AESCBC");
                writer.close();
            } catch (IOException e) {
                // Only IOException is caught in this branch, and it is logged at debug level.
                TFACLogger.logger.debug("Error in creating " + sslFile + "");
            }
        }
    }

    /**
     * Expects three arguments, each trimmed: TFA home, password, and either "nonroot" or the SSL
     * key. Fewer than three throws ArrayIndexOutOfBoundsException before any file is written.
     */
    public static void main(String[] args) {
        WriteSSLConfig wsc = new WriteSSLConfig((args[0].trim()));
        String tdtpassword = args[1].trim();
        // third argument is either "nonroot" or the ssl key
        String isRoot = args[2].trim();
        TFACLogger.logger.error("Writing/updating ssl.properties file");
        // The match is exact and case-sensitive, so "NonRoot" is treated as a key and written into
        // ssl.properties.
        if (isRoot.equals("nonroot")) {
            wsc.writeNonRootSslConfig(tdtpassword);
        } else {
            wsc.writeSslConfig(tdtpassword, isRoot);
        }

    }
}
