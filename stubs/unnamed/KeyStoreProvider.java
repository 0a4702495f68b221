/*
 * Stand-in for the device's AndroidKeyStore (a device service): a JCA provider of that name whose
 * KeyStore holds, in memory and by alias, the AES keys that its KeyGenerator makes from a
 * KeyGenParameterSpec. Registered by the host's part (tests, start example), as the device does.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreProvider extends Provider {
	/**
	 * Keys live only in this static map for as long as the process runs, so they are lost on
	 * restart, unlike AndroidKeyStore, which keeps them on the device.
	 */
	static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

	public KeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "device key store stand-in");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	public static void install() {
		if (Security.getProvider("AndroidKeyStore") == null) {
			Security.addProvider(new KeyStoreProvider());
		}
	}

	public static final class Generator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;
		private SecureRandom random = new SecureRandom();

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("KeyGenParameterSpec required");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			spec = (KeyGenParameterSpec) params;
			if (random != null) {
				this.random = random;
			}
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			engineInit(random);
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[spec.getKeySize() / 8];
			random.nextBytes(bytes);
			// The key is a plain SecretKeySpec whose getEncoded gives its bytes, and the spec's
			// purposes, modes and user-authentication settings are ignored, unlike
			// AndroidKeyStore, which keeps key material out of the app's reach, so getEncoded
			// gives null, and enforces those settings when the key is used.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			keys.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			keys.put(alias, (SecretKey) key);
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
		public void engineDeleteEntry(String alias) {
			keys.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(keys.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return keys.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}
}
