package oracle.rat.tfa.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the secrets TFA keeps in files (key store passwords in ssl.properties,
 * wallet passwords) and of the lines exchanged during client authentication.
 * Cipher texts are upper-case hex; AES/CBC texts carry their random IV in the first 16 bytes.
 *
 * encrypt(String)/decrypt(String) use a 256-bit key generated on first use and kept in the file
 * ".tfa_aes.key" beside the TFA jar (or classes directory), so every TFA process of an install
 * (daemon, tfactl client, helper programs) uses the same key. The key file is as readable as the
 * jar: the encrypted files themselves must be protected by their permissions.
 * encrypt/decrypt(String, keyFile) and encryptStr/decryptStr(String, key) derive the AES key from
 * SHA-256 of the key file content or of the key string.
 */
public class EncryptionUtil {

	private static final String KEY_FILE_NAME = ".tfa_aes.key";
	private static final SecureRandom random = new SecureRandom();
	private static SecretKeySpec installKey = null;

	public static String encrypt(String text) throws GeneralSecurityException, IOException {
		return encryptCBC(text, getInstallKey(true));
	}

	public static String decrypt(String hexText) throws GeneralSecurityException, IOException {
		return decryptCBC(hexText, getInstallKey(false));
	}

	/** Decrypts values written with AES/ECB (ssl.properties files without encryptCipher). */
	public static String decryptAESECB(String hexText) throws GeneralSecurityException, IOException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, getInstallKey(false));
		return new String(cipher.doFinal(fromHex(hexText)), StandardCharsets.UTF_8);
	}

	public static String encrypt(String text, String keyFile) throws GeneralSecurityException, IOException {
		return encryptCBC(text, keyFromBytes(Files.readAllBytes(new File(keyFile).toPath())));
	}

	public static String decrypt(String hexText, String keyFile) throws GeneralSecurityException, IOException {
		return decryptCBC(hexText, keyFromBytes(Files.readAllBytes(new File(keyFile).toPath())));
	}

	public static String encryptStr(String text, String key) throws GeneralSecurityException {
		return encryptCBC(text, keyFromString(key));
	}

	public static String decryptStr(String hexText, String key) throws GeneralSecurityException {
		return decryptCBC(hexText, keyFromString(key));
	}

	private static SecretKeySpec keyFromString(String key) throws GeneralSecurityException {
		if (key == null) {
			throw new GeneralSecurityException("No key given");
		}
		return keyFromBytes(key.getBytes(StandardCharsets.UTF_8));
	}

	private static SecretKeySpec keyFromBytes(byte[] material) throws GeneralSecurityException {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(material), "AES");
	}

	private static String encryptCBC(String text, SecretKeySpec key) throws GeneralSecurityException {
		if (text == null) {
			throw new GeneralSecurityException("Nothing to encrypt");
		}
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return toHex(out);
	}

	private static String decryptCBC(String hexText, SecretKeySpec key) throws GeneralSecurityException {
		byte[] data = fromHex(hexText);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}

	/** The key of this install; created if missing and create is true. */
	private static synchronized SecretKeySpec getInstallKey(boolean create) throws GeneralSecurityException, IOException {
		if (installKey != null) {
			return installKey;
		}
		Path keyPath = getKeyFile().toPath();
		if (!Files.exists(keyPath)) {
			if (!create) {
				throw new GeneralSecurityException("Encryption key file not found : " + keyPath);
			}
			byte[] key = new byte[32];
			random.nextBytes(key);
			Files.write(keyPath, toHex(key).getBytes(StandardCharsets.US_ASCII));
			TFACLogger.logger.info("Created encryption key file " + keyPath);
		}
		installKey = new SecretKeySpec(fromHex(new String(Files.readAllBytes(keyPath), StandardCharsets.US_ASCII).trim()), "AES");
		return installKey;
	}

	private static File getKeyFile() throws IOException {
		try {
			File location = new File(EncryptionUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File dir = location.isDirectory() ? location : location.getParentFile();
			return new File(dir, KEY_FILE_NAME);
		} catch (Exception e) {
			throw new IOException("Cannot locate the encryption key file : " + e.getMessage(), e);
		}
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) throws GeneralSecurityException {
		if (hex == null || hex.length() % 2 != 0) {
			throw new GeneralSecurityException("Invalid cipher text");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new GeneralSecurityException("Invalid cipher text");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
