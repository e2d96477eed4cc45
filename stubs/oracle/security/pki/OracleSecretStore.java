/*
 * Stand-in for oracle.security.pki.OracleSecretStore (the Oracle wallet, not used here):
 * the secrets of one wallet, by alias, as util/TFAWallet.java reads and writes them.
 */
package oracle.security.pki;

import java.util.HashMap;
import java.util.Map;

public class OracleSecretStore {
    final Map<String, char[]> secrets = new HashMap<String, char[]>();

    public boolean containsAlias(String alias) {
        return secrets.containsKey(alias);
    }

    public char[] getSecret(String alias) {
        return secrets.get(alias);
    }

    public void setSecret(String alias, char[] secret) {
        secrets.put(alias, secret.clone());
    }

    public void deleteSecret(String alias) {
        secrets.remove(alias);
    }
}
