package oracle.rat.tfa.ssh;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.rat.tfa.util.TFACLogger;

/**
 * Checks a client's public key against the daemon's copy of the user's key.
 */
public class UserAuthPubKey {

    /**
     * @param pubKeyFile the daemon's copy, written by KeyGen.generateKeyFiles
     * @param clientKeyFile the key lines the client sent
     * @return true if both files hold the same key lines (blank lines and
     *         surrounding white space ignored); false if they differ or either cannot be read
     */
    public static boolean sameKeyPairPub(String pubKeyFile, String clientKeyFile) {
        try {
            return keyLines(pubKeyFile).equals(keyLines(clientKeyFile));
        } catch (IOException e) {
            TFACLogger.logger.error("UserAuthPubKey: cannot compare " + pubKeyFile + " and " + clientKeyFile + " : " + e.getMessage());
            return false;
        }
    }

    private static String keyLines(String file) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0) {
                sb.append(line.trim()).append('\n');
            }
        }
        return sb.toString();
    }
}
