/*
 * Encrypts and decrypts strings with AES under a 128-bit key derived from a seed string, and
 * exchanges the ciphertext as uppercase hex. encrypt UTF-8-encodes the text, encrypts it and
 * hex-encodes the bytes; decrypt parses the hex, decrypts it and builds a String. Both catch every
 * exception, print its stack trace and return their input unchanged.
 */
package com.veltaza.passbook;

import com.veltaza.passbook.security.SHA1PRNG_SecureRandomImpl;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoAesMasterV1 {
	private static final String HEX = "0123456789ABCDEF";


	public static String decrypt(String encrypted, String seed) {
		try {
			byte[] rawKey = getRawKey(seed);
			byte[] enc = toByte(encrypted);
			byte[] result = decrypt(rawKey, enc);
			return new String(result);
		} catch (Exception e) {
			try{
				e.printStackTrace();
			}   catch (Exception e6) {
			}
			return encrypted;
		}
	}

	public static String encrypt(String clear, String seed) {
		try {
			byte[] rawKey = getRawKey(seed);
			byte[] result = encrypt(rawKey, clear.getBytes("UTF8"));
			// ISO-8859-1 maps each of the 256 byte values to one char and back, so this round trip
			// leaves the bytes as they were.
			String s = new String(result, "ISO-8859-1");
			result = s.getBytes("ISO-8859-1");
			return toHex(result);
		} catch (Exception e) {
			try{
				e.printStackTrace();
			}   catch (Exception e6) {
			}
			return clear;
		}
	}

	/**
	 * Feeds the seed to a KeyGenerator through a generator built on SHA1PRNG_SecureRandomImpl;
	 * decrypt can recover the text only if this yields the same key for the same seed as it did at
	 * encryption.
	 */
	private static byte[] getRawKey(String seed) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr;
		sr = new com.veltaza.passbook.security.SecureRandom(new SHA1PRNG_SecureRandomImpl(), null);
		sr.setSeed(seed.getBytes());
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}

	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	public static String toHex(String txt) {
		return toHex(txt.getBytes());
	}
	public static String fromHex(String hex) {
		return new String(toByte(hex));
	}

	/**
	 * Reads two hex digits per byte: "A7" parses to 167, which byteValue turns into -89. With an
	 * odd length the last digit is dropped.
	 */
	public static byte[] toByte(String hexString) {
		int len = hexString.length()/2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
		return result;
	}

	public static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2*buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}
	private static void appendHex(StringBuffer sb, byte b) {
		// The mask undoes sign extension: byte -89 shifted right gives -6, &0x0f turns that into
		// 10, and the byte prints as "A7".
		sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
	}

}
