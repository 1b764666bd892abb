package com.veltaza.passbook;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Fingerprint login: the master password is encrypted with the public half of a key pair kept in
 * the Android key store, and only the fingerprint prompt unlocks the private half that decrypts
 * it.
 */
public class CryptoUtils {
	private static final String KEY_STORE = "AndroidKeyStore";
	private static final String KEY_ALIAS = "passbook_fingerprint_key";
	private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	// The key store's OAEP uses SHA-1 for MGF1, so both sides name it.
	private static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

	/**
	 * Encrypts the password with the public key, creating the key pair when missing. Throws an
	 * unchecked exception when it cannot.
	 */
	public static String encode(String password) {
		try {
			KeyStore keyStore = getKeyStore();
			if (!keyStore.containsAlias(KEY_ALIAS))
				generateKeyPair();
			PublicKey key = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
			// The key store's public key is re-wrapped so that any provider may use it.
			PublicKey unrestricted = KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(key.getEncoded()));
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, unrestricted, OAEP_SPEC);
			return Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A decrypt cipher on the private key for the prompt, or null when the key is missing or no
	 * longer usable (for example KeyPermanentlyInvalidatedException).
	 */
	public static BiometricPrompt.CryptoObject getCryptoObjectForBiometric() {
		try {
			PrivateKey key = (PrivateKey) getKeyStore().getKey(KEY_ALIAS, null);
			if (key == null)
				return null;
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, OAEP_SPEC);
			return new BiometricPrompt.CryptoObject(cipher);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The saved password decrypted with the authenticated cipher, or null on any failure.
	 */
	public static String onBiometricAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result, Context context) {
		try {
			Cipher cipher = result.getCryptoObject().getCipher();
			byte[] encoded = Base64.decode(LogicSettings.getFingerprintEncodedPassword(context), Base64.NO_WRAP);
			return new String(cipher.doFinal(encoded), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static void deleteInvalidKey() {
		try {
			getKeyStore().deleteEntry(KEY_ALIAS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The restored database may have another master password, so the next typed login encodes
	 * it again.
	 */
	public static void onBackupRestored(Context context) {
		LogicSettings.setFingerprintNeedRewrite(context, true);
	}

	private static KeyStore getKeyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
		keyStore.load(null);
		return keyStore;
	}

	private static void generateKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
		generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setDigests(KeyProperties.DIGEST_SHA256)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
				.setUserAuthenticationRequired(true)
				.build());
		generator.generateKeyPair();
	}
}
