/*
 * Stand-in for oracle.security.pki.OracleWallet (the Oracle wallet, not used here):
 * keeps the secret store in the wallet directory's ewallet.p12, a PKCS12
 * java.security.KeyStore of secret entries protected by the wallet password.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Collections;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a password and an OracleSecretStore: open loads each PKCS12 secret entry, taking the alias
 * stored before a NUL, and save writes every alias back that way; save needs the password from
 * create or open, and a file from open or saveAs.
 */
public class OracleWallet {
    private static final String FILE_NAME = "ewallet.p12";
    private String file;
    private char[] password;
    private OracleSecretStore store = new OracleSecretStore();

    public void create(char[] password) {
        this.password = password.clone();
        this.store = new OracleSecretStore();
    }

    public void open(String walletFile, char[] password) throws Exception {
        File f = new File(walletFile);
        this.file = f.isDirectory() ? new File(f, FILE_NAME).getPath() : walletFile;
        this.password = password.clone();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, this.password);
        }
        store = new OracleSecretStore();
        KeyStore.PasswordProtection prot = new KeyStore.PasswordProtection(this.password);
        for (String alias : Collections.list(ks.aliases())) {
            KeyStore.SecretKeyEntry e = (KeyStore.SecretKeyEntry) ks.getEntry(alias, prot);
            String v = new String(e.getSecretKey().getEncoded(), "UTF-8");
            int sep = v.indexOf('\0'); // the alias as given precedes the secret: PKCS12 lower-cases aliases
            store.secrets.put(sep < 0 ? alias : v.substring(0, sep), v.substring(sep + 1).toCharArray());
        }
    }

    public OracleSecretStore getSecretStore() {
        return store;
    }

    public void setSecretStore(OracleSecretStore store) {
        this.store = store;
    }

    public void saveAs(String walletDir) throws Exception {
        this.file = new File(walletDir, FILE_NAME).getPath();
        save();
    }

    public void save() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, password);
        KeyStore.PasswordProtection prot = new KeyStore.PasswordProtection(password);
        for (java.util.Map.Entry<String, char[]> e : store.secrets.entrySet()) {
            byte[] value = (e.getKey() + "\0" + new String(e.getValue())).getBytes("UTF-8");
            ks.setEntry(e.getKey(), new KeyStore.SecretKeyEntry(new SecretKeySpec(value, "AES")), prot);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, password);
        }
    }
}
