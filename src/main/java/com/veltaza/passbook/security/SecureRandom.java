package com.veltaza.passbook.security;

import java.security.Provider;
import java.security.SecureRandomSpi;

/**
 * A SecureRandom over a given generator, such as SHA1PRNG_SecureRandomImpl, whatever the
 * platform's providers offer.
 */
public class SecureRandom extends java.security.SecureRandom {
	private static final long serialVersionUID = 1L;

	public SecureRandom(SecureRandomSpi secureRandomSpi, Provider provider) {
		super(secureRandomSpi, provider);
	}
}
