package com.veltaza.passbook.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandomSpi;

/**
 * A SHA-1 based generator. Its state is the SHA-1 of all seed bytes given so far; block n of the
 * output is SHA-1(state | n as 8 bytes, big-endian). Seeded before its first output, it gives the
 * same bytes for the same seed on every run and machine, which the keys derived from the master
 * password rely on. Asked for output without a seed, it seeds itself from the platform.
 */
public class SHA1PRNG_SecureRandomImpl extends SecureRandomSpi {
	private static final long serialVersionUID = 1L;

	private byte[] state;
	private long counter;
	private byte[] block = new byte[0];
	private int used;

	@Override
	protected synchronized void engineSetSeed(byte[] seed) {
		MessageDigest md = sha1();
		if (state != null)
			md.update(state);
		md.update(seed);
		state = md.digest();
		counter = 0;
		used = block.length;
	}

	@Override
	protected synchronized void engineNextBytes(byte[] bytes) {
		if (state == null)
			engineSetSeed(engineGenerateSeed(20));
		MessageDigest md = sha1();
		for (int i = 0; i < bytes.length; i++) {
			if (used == block.length) {
				md.update(state);
				for (int k = 7; k >= 0; k--)
					md.update((byte) (counter >>> (8 * k)));
				block = md.digest();
				counter++;
				used = 0;
			}
			bytes[i] = block[used++];
		}
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		return new java.security.SecureRandom().generateSeed(numBytes);
	}

	private static MessageDigest sha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
