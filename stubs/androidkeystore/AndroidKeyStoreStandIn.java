package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's "AndroidKeyStore" JCA provider, the device's hardware key store,
 * which the host JVM under Robolectric does not have. It keeps RSA key pairs in memory for the
 * process, with no hardware and no user-authentication check, and offers only what CryptoUtils
 * calls: KeyPairGenerator "RSA" with a KeyGenParameterSpec, and KeyStore load, containsAlias,
 * getKey, getCertificate (a certificate that only carries the public key) and deleteEntry.
 * The platform installs its provider before the app starts; here the launcher and the tests call
 * install(). The app's own code never names this class.
 */
public class AndroidKeyStoreStandIn extends Provider {
	private static final long serialVersionUID = 1L;
	public static final String NAME = "AndroidKeyStore";

	static final Map<String, KeyPair> KEYS = Collections.synchronizedMap(new HashMap<String, KeyPair>());

	public AndroidKeyStoreStandIn() {
		super(NAME, "1.0", "In-memory stand-in for the Android key store");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyPairGenerator.RSA", Generator.class.getName());
	}

	/**
	 * Adds the provider unless this class's own one is installed (a provider left by another
	 * class loader is replaced).
	 */
	public static void install() {
		if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn)) {
			Security.removeProvider(NAME);
			Security.addProvider(new AndroidKeyStoreStandIn());
		}
	}

	public static class Generator extends KeyPairGeneratorSpi {
		private String alias;
		private int keySize = 2048;

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("Use a KeyGenParameterSpec");
		}

		@Override
		public void initialize(java.security.spec.AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec))
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
			KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
			alias = spec.getKeystoreAlias();
			if (spec.getKeySize() > 0)
				keySize = spec.getKeySize();
		}

		@Override
		public KeyPair generateKeyPair() {
			if (alias == null)
				throw new IllegalStateException("Not initialized");
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(keySize);
				KeyPair pair = generator.generateKeyPair();
				KEYS.put(alias, pair);
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			KeyPair pair = KEYS.get(alias);
			return pair == null ? null : pair.getPrivate();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			KeyPair pair = KEYS.get(alias);
			return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate certificate = engineGetCertificate(alias);
			return certificate == null ? null : new Certificate[]{certificate};
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	/** A certificate that only carries the public key of a key pair. */
	static class PublicKeyCertificate extends Certificate {
		private static final long serialVersionUID = 1L;
		private final PublicKey publicKey;

		PublicKeyCertificate(PublicKey publicKey) {
			super("X.509");
			this.publicKey = publicKey;
		}

		@Override
		public PublicKey getPublicKey() {
			return publicKey;
		}

		@Override
		public byte[] getEncoded() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void verify(PublicKey key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void verify(PublicKey key, String sigProvider) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			return "Public key certificate: " + publicKey;
		}
	}
}
