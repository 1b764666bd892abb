package com.veltaza.passbook;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The item cipher of database version 8. A value is encrypted under the master password alone,
 * so another device with the same password reads it after a sync: a key is derived by PBKDF2
 * from the password and a fresh random salt, and the value is encrypted with AES/GCM under a
 * fresh random IV. The text is MARKER followed by Base64 of salt | iv | ciphertext; the marker is
 * not a hex digit, so it never looks like CryptoAesMasterV1's output. GCM's tag makes a wrong
 * password fail instead of giving garbage.
 */
public class CryptoAesMaster {
	private static final String MARKER = "#";
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int ITERATIONS = 1000;

	public static String encrypt(Context context, String clear, String password) {
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(salt);
			random.nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(clear.getBytes("UTF-8"));

			byte[] all = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
			System.arraycopy(salt, 0, all, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, all, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(encrypted, 0, all, SALT_LENGTH + IV_LENGTH, encrypted.length);
			return MARKER + Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtils.encryption_exception(context, e);
			return clear;
		}
	}

	/**
	 * null gives "" (logins of items from before version 7); V1 values go to CryptoAesMasterV1;
	 * other text that is not in this class's form comes back as it is.
	 */
	public static String decrypt(Context context, String value, String password) {
		if (value == null)
			return "";
		if (isAesV1EncryptedItem(value))
			return CryptoAesMasterV1.decrypt(value, password);
		if (!value.startsWith(MARKER))
			return value;
		try {
			byte[] all = Base64.decode(value.substring(MARKER.length()), Base64.NO_WRAP);
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(all, 0, salt, 0, SALT_LENGTH);
			System.arraycopy(all, SALT_LENGTH, iv, 0, IV_LENGTH);
			byte[] clear = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
					.doFinal(all, SALT_LENGTH + IV_LENGTH, all.length - SALT_LENGTH - IV_LENGTH);
			return new String(clear, "UTF-8");
		} catch (Exception e) {
			LogUtils.decryption_exception(context, e);
			return value;
		}
	}

	/**
	 * CryptoAesMasterV1's form: non-empty upper-case hex of whole 16-byte blocks.
	 */
	public static boolean isAesV1EncryptedItem(String value) {
		if (value == null || value.length() == 0 || value.length() % 32 != 0)
			return false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')))
				return false;
		}
		return true;
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 128);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
