package com.veltaza.passbook;

import com.veltaza.passbook.security.SHA1PRNG_SecureRandomImpl;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * The database version 1 cipher: DES with a key drawn from the password-seeded SHA1PRNG, as
 * upper-case hex text. Like CryptoAesMasterV1, it gives back its input when it fails.
 */
public class CryptoDesMaster {

	public static String encrypt(String clear, String seed) {
		try {
			byte[] result = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(clear.getBytes("UTF8"));
			return CryptoAesMasterV1.toHex(result);
		} catch (Exception e) {
			e.printStackTrace();
			return clear;
		}
	}

	public static String decrypt(String encrypted, String seed) {
		try {
			byte[] result = cipher(Cipher.DECRYPT_MODE, seed).doFinal(CryptoAesMasterV1.toByte(encrypted));
			return new String(result, "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
			return encrypted;
		}
	}

	private static Cipher cipher(int mode, String seed) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("DES");
		SecureRandom sr = new com.veltaza.passbook.security.SecureRandom(new SHA1PRNG_SecureRandomImpl(), null);
		sr.setSeed(seed.getBytes());
		kgen.init(sr);
		byte[] raw = kgen.generateKey().getEncoded();
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "DES"));
		return cipher;
	}
}
