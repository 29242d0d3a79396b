package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import com.ibm.security.ec.NamedCurve;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

final class CryptoProviders {
	static final boolean featureEnabled;
	private static Boolean cachedFlag;
	static final String keyAlgorithmName;
	static final String curveName;
	static final String macAlgorithmName;
	static final String cipherAlgorithmName;
	static final String keyGenAlgorithmName;
	static final String keyPairAlgorithmName;
	static final String signatureAlgorithmName;
	static final String randomAlgorithmName;
	static final String keyAgreementAlgorithmName;
	static final String digestAlgorithmName;
	static final String keyFactoryAlgorithmName;
	static final String paramsAlgorithmName;
	static final String ecAlgorithmName;
	static final String rsaAlgorithmName;
	static final String providerName;
	static String defaultProviderName;
	private static final String[] strings;

	static {
		String tempStrings[] = new String[73];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 17;
		int key = 2;
		int offset = -1;
		boolean secondBlock = false;
		int[] mask = { 4, 124, 58, 113, 15, 44, 16 };
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + segmentLength)
					.toCharArray();
			int pos = 0;
			// each character is masked with the block key and a
			// position-dependent value
			do {
				chars[pos] ^= key ^ mask[pos % 7];
				pos++;
			} while (pos < chars.length);
			tempStrings[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < dataLength) {
				segmentLength = data.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = 28;
			offset = -1;
			key = 42;
			secondBlock = true;
		}
		strings = tempStrings;
		keyPairAlgorithmName = tempStrings[43];
		randomAlgorithmName = tempStrings[0];
		cipherAlgorithmName = tempStrings[13];
		rsaAlgorithmName = tempStrings[31];
		keyAlgorithmName = tempStrings[51];
		signatureAlgorithmName = tempStrings[39];
		paramsAlgorithmName = tempStrings[50];
		providerName = tempStrings[10];
		keyAgreementAlgorithmName = tempStrings[25];
		keyGenAlgorithmName = tempStrings[55];
		keyFactoryAlgorithmName = tempStrings[72];
		ecAlgorithmName = tempStrings[65];
		curveName = tempStrings[17];
		macAlgorithmName = tempStrings[29];
		digestAlgorithmName = tempStrings[22];
		featureEnabled = BooleanConfig.getBoolean(tempStrings[66], true);
	}

	private CryptoProviders() {
	}

	/**
	 * Checks if the crypto provider supports all of the required algorithms.
	 * 
	 * @return <code>true</code> if the provider is sufficient for our needs
	 */
	static boolean hasRequiredAlgorithms() {
		return AlgorithmSupport.available;
	}

	/**
	 * Returns true if the key size given in the name, after its first five
	 * characters, is supported by the current provider.
	 * 
	 * @param cipherSpec
	 *            the name holding the key size
	 * @return true if the key size is supported by the current provider
	 */
	static boolean isSupportedByName(String cipherSpec) {
		String sizeString = cipherSpec.substring(5);
		return KeySizeProviders.isKeySizeSupported(Integer
				.parseInt(sizeString));
	}

	/**
	 * @param keySize
	 *            the specified key size in bits
	 * @return if the key size is currently supported by our crypto providers
	 */
	static boolean isSupportedKeySize(Integer keySize) {
		return KeySizeProviders.isKeySizeSupported(keySize);
	}

	/**
	 * @param keySize
	 *            the size required
	 * @return the name of the provider offering the key size
	 */
	static String getProviderForKeySize(Integer keySize) {
		return KeySizeProviders.getProviderForKeySize(keySize);
	}

	/**
	 * @return whether the security flag is set
	 */
	static boolean isSecurityEnabled() {
		return SecurityFlags.enabled;
	}

	/**
	 * Returns the specified algorithm.
	 * 
	 * @param algorithmName
	 * @return configured Cipher
	 * @throws NoSuchAlgorithmException
	 */
	static Cipher getCipher(String algorithmName)
			throws NoSuchAlgorithmException {
		Cipher tmp_c = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				tmp_c = Cipher.getInstance(algorithmName, ClientAuthMode.getProviderName());
			} else {
				tmp_c = Cipher.getInstance(algorithmName);

			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[48] + algorithmName
						+ strings[20]);
			return tmp_c;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[62] + algorithmName + " "), //$NON-NLS-1$
					e);
		} catch (NoSuchPaddingException e) {
			throw new NoSuchAlgorithmException(e);
		}
	}

	/**
	 * Returns the specified algorithm from the configured provider, or else
	 * from a fixed default provider.
	 * 
	 * @param algorithmName
	 * @return configured Cipher
	 * @throws NoSuchAlgorithmException
	 */
	static Cipher getCipherOrDefault(String algorithmName)
			throws NoSuchAlgorithmException {
		Cipher tmp_c = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				tmp_c = Cipher.getInstance(algorithmName,
						ClientAuthMode.getProviderName());
			} else {
				tmp_c = Cipher.getInstance(algorithmName, strings[19]);
			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[64] + algorithmName
						+ strings[63] + tmp_c.getProvider());
			return tmp_c;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[68] + algorithmName + " "), //$NON-NLS-1$
					e);
		} catch (NoSuchPaddingException e) {
			throw new NoSuchAlgorithmException(e);
		}
	}

	/**
	 * Returns the specified algorithm.
	 * 
	 * @param algorithmName
	 * @return configured Signature
	 * @throws NoSuchAlgorithmException
	 */
	static Signature getSignature(String algorithmName)
			throws NoSuchAlgorithmException {
		Signature tmp_s = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				tmp_s = Signature.getInstance(algorithmName,
						ClientAuthMode.getProviderName());
			} else {
				tmp_s = Signature.getInstance(algorithmName);

			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[6]))
				SSLLogger.fine(strings[16] + algorithmName
						+ strings[52]);
			return tmp_s;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[8]
					+ ClientAuthMode.getProviderName() + strings[7]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Finds the KeyGenerator among the list of provider's names.
	 */
	private static KeyGenerator findKeyGenerator(String algorithmName)
			throws NoSuchAlgorithmException {
		KeyGenerator tmp_k = null;
		if (SSLLogger.isOn
				&& SSLLogger.isOn(strings[34]))
			SSLLogger.fine(strings[59] + algorithmName
					+ ""); //$NON-NLS-1$

		Provider[] tmp_providers = Security.getProviders();

		for (int i = 0; i < tmp_providers.length; i++) {
			String tmp_providerName = tmp_providers[i].getName();
			if (strings[24].equalsIgnoreCase(tmp_providerName)
					|| strings[69].equalsIgnoreCase(tmp_providerName)
					|| strings[53].equalsIgnoreCase(tmp_providerName)
					|| strings[61].equalsIgnoreCase(tmp_providerName)) {
				try {
					tmp_k = KeyGenerator.getInstance(algorithmName,
							tmp_providerName);
					return tmp_k;
				} catch (Exception e) {
				}
			}
		}
		throw new NoSuchAlgorithmException(algorithmName);
	}

	/**
	 * Returns a KeyGenerator for this algorithm. Without a configured
	 * provider, one algorithm is looked up among a list of providers.
	 * 
	 * @param algorithmName
	 * @return the requested KeyGenerator
	 * @throws NoSuchAlgorithmException
	 */
	static KeyGenerator getKeyGenerator(String algorithmName)
			throws NoSuchAlgorithmException {
		KeyGenerator tmpKg = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				tmpKg = KeyGenerator.getInstance(algorithmName,
						ClientAuthMode.getProviderName());
				if (SSLLogger.isOn
						&& SSLLogger.isOn(strings[34]))
					SSLLogger.fine(strings[26]
							+ algorithmName + strings[20]);
			} else {
				if (algorithmName.equalsIgnoreCase(strings[38])) {
					tmpKg = findKeyGenerator(algorithmName);
				} else {
					tmpKg = KeyGenerator.getInstance(algorithmName);
				}
			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[33]
						+ algorithmName + strings[20]);
			return tmpKg;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[36]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the specified algorithm from the configured provider, or else
	 * from the list of providers searched by findKeyGenerator.
	 * 
	 * @param algorithmName
	 * @return configured KeyGenerator
	 * @throws NoSuchAlgorithmException
	 */
	static KeyGenerator getKeyGeneratorOrDefault(String algorithmName)
			throws NoSuchAlgorithmException {
		KeyGenerator tmpKg = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				tmpKg = KeyGenerator.getInstance(algorithmName,
						ClientAuthMode.getProviderName());
			} else {
				tmpKg = findKeyGenerator(algorithmName);

			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[33]
						+ algorithmName + strings[56]
						+ tmpKg.getProvider());
			return tmpKg;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[49]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the specified algorithm.
	 * 
	 * @param algorithmName
	 * @return configured KeyPairGenerator
	 * @throws NoSuchAlgorithmException
	 */
	static KeyPairGenerator getKeyPairGenerator(String algorithmName)
			throws NoSuchAlgorithmException {
		KeyPairGenerator kpg = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				kpg = KeyPairGenerator.getInstance(algorithmName,
						ClientAuthMode.getProviderName());
			} else {
				kpg = KeyPairGenerator.getInstance(algorithmName);

			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[23]
						+ algorithmName + strings[20]);
			return kpg;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[1]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the specified algorithm from the provider found for the key
	 * size.
	 * 
	 * @param algorithmName
	 * @param keySize
	 * @return configured KeyPairGenerator
	 * @throws NoSuchAlgorithmException
	 */
	static KeyPairGenerator getKeyPairGeneratorForSize(String algorithmName,
			int keySize) throws NoSuchAlgorithmException {
		String providerName = null;
		try {
			providerName = getProviderForKeySize(keySize);
			return KeyPairGenerator.getInstance(algorithmName, providerName);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ providerName + strings[54]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the specified algorithm.
	 * 
	 * @param algorithmName
	 * @return configured KeyAgreement
	 * @throws NoSuchAlgorithmException
	 */
	static KeyAgreement getKeyAgreement(String algorithmName)
			throws NoSuchAlgorithmException {
		KeyAgreement tmp_ke = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				tmp_ke = KeyAgreement.getInstance(algorithmName,
						ClientAuthMode.getProviderName());
			} else {
				tmp_ke = KeyAgreement.getInstance(algorithmName);

			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[67]
						+ algorithmName + strings[56]
						+ tmp_ke.getProvider());
			return tmp_ke;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[5]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the specified algorithm from the provider found for the key
	 * size.
	 * 
	 * @param algorithmName
	 * @param keySize
	 * @return configured KeyAgreement
	 * @throws NoSuchAlgorithmException
	 */
	static KeyAgreement getKeyAgreementForSize(String algorithmName, int keySize)
			throws NoSuchAlgorithmException {
		String providerName = null;
		try {
			providerName = getProviderForKeySize(keySize);
			return KeyAgreement.getInstance(algorithmName, providerName);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ providerName + strings[71]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the specified algorithm.
	 * 
	 * @param algorithmName
	 * @return configured Mac
	 * @throws NoSuchAlgorithmException
	 */
	static Mac getMac(String algorithmName) throws NoSuchAlgorithmException {
		Mac tmp_m = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				tmp_m = Mac.getInstance(algorithmName, ClientAuthMode.getProviderName());
			} else {
				tmp_m = Mac.getInstance(algorithmName);
			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[45]
						+ algorithmName + strings[20]);
			return tmp_m;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[41]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the specified algorithm.
	 * 
	 * @param algorithmName
	 * @return configured KeyFactory
	 * @throws NoSuchAlgorithmException
	 */
	static KeyFactory getKeyFactory(String algorithmName)
			throws NoSuchAlgorithmException {
		KeyFactory kf = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				kf = KeyFactory.getInstance(algorithmName,
						ClientAuthMode.getProviderName());
			} else {
				kf = KeyFactory.getInstance(algorithmName);
			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[4]
						+ algorithmName + strings[56]
						+ kf.getProvider());
			return kf;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[2]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the specified KeyFactory for the specified key size.
	 * 
	 * @param algorithmName
	 * @param keySize
	 * @return configured KeyFactory
	 * @throws NoSuchAlgorithmException
	 */
	static KeyFactory getKeyFactoryForSize(String algorithmName, int keySize)
			throws NoSuchAlgorithmException {
		KeyFactory kf = null;
		try {
			kf = KeyFactory.getInstance(algorithmName,
					getProviderForKeySize(keySize));
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[9]
						+ algorithmName + strings[56]
						+ kf.getProvider());
			return kf;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[42]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the specified algorithm.
	 * 
	 * @param algorithmName
	 * @return configured AlgorithmParameters
	 * @throws NoSuchAlgorithmException
	 */
	static AlgorithmParameters getAlgorithmParameters(String algorithmName)
			throws NoSuchAlgorithmException {
		AlgorithmParameters tmp_ap = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				tmp_ap = AlgorithmParameters.getInstance(algorithmName,
						ClientAuthMode.getProviderName());
			} else {
				tmp_ap = AlgorithmParameters.getInstance(algorithmName);
			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[40]
						+ algorithmName + strings[56]
						+ tmp_ap.getProvider());
			return tmp_ap;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[3]
					+ ClientAuthMode.getProviderName() + strings[47]
					+ algorithmName + " "), e); //$NON-NLS-1$
		}
	}

	static MessageDigest getDefaultDigest() {
		return getMessageDigest(strings[15]);
	}

	static MessageDigest getAlternateDigest() {
		return getMessageDigest(strings[70]);
	}

	static MessageDigest getMessageDigest(String algorithmName) {
		MessageDigest tmp_md = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				tmp_md = MessageDigest.getInstance(algorithmName,
						ClientAuthMode.getProviderName());
			} else {
				tmp_md = MessageDigest.getInstance(algorithmName);
			}
			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[21]
						+ algorithmName + strings[56]
						+ tmp_md.getProvider());
			return tmp_md;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException((strings[18]
					+ algorithmName + strings[57]), e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[32]
					+ algorithmName + strings[27]
					+ ClientAuthMode.getProviderName() + strings[57]), e);
		}
	}

	/**
	 * Returns the key size for the specified PublicKey.
	 * 
	 * @param key
	 * @return key size for the specified key
	 */
	static int getKeySize(PublicKey key) {
		// check if the key is RSAPublicKey
		// if it isn't, try to convert it to a RSA key acceptable by
		// the security provider
		if (key instanceof RSAPublicKey) {
			return ((RSAPublicKey) key).getModulus().bitLength();
		} else {
			return toRsaPublicKeySpec(key).getModulus().bitLength();
		}
	}

	/**
	 * Returns the specified key as a RSAPublicKeySpec.
	 * 
	 * @param key
	 * @return a RSAPublicKeySpec representing the public key
	 */
	static RSAPublicKeySpec toRsaPublicKeySpec(PublicKey key) {
		// Check if the key is RSAPublicKey
		// If it isn't, try to convert it to a RSA key acceptable by
		// the security provider
		if (key instanceof RSAPublicKey) {
			RSAPublicKey publicKey = (RSAPublicKey) key;
			RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(
					publicKey.getModulus(), publicKey.getPublicExponent());
			return rsaKeySpec;
		} else {
			// Key not in standard format so try to get a key spec that is
			// accepted by provider
			KeyFactory kf = null;
			try {
				if (ClientAuthMode.isEnabled()) {
					kf = KeyFactory.getInstance(strings[14],
							ClientAuthMode.getProviderName());
				} else {
					kf = KeyFactory.getInstance(strings[10]);
				}
				if (SSLLogger.isOn
						&& SSLLogger.isOn(strings[34]))
					SSLLogger.fine(strings[30] + kf.getProvider());
				return kf.getKeySpec(key,
						RSAPublicKeySpec.class);
			} catch (NoSuchProviderException ex) {
				throw new RuntimeException((strings[3]
						+ ClientAuthMode.getProviderName() + strings[46]), ex);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Get an ECParameterSpec for the specified named curve.
	 * 
	 * @param curveName
	 * @return an ECParameterSpec for the specified named curve
	 */
	static ECParameterSpec getNamedCurveSpec(String curveName) {
		return NamedCurve.getECParameterSpec(curveName);
	}

	/**
	 * Determine the curve name for the specified ECParameterSpec.
	 * 
	 * @param ecParameters
	 * @return the curve name
	 */
	static String getCurveName(ECParameterSpec ecParameters) {
		return ECParameters.getCurveName(ecParameters);
	}

	// Decode the specified encoded ECPoint
	static ECPoint decodeEcPoint(byte[] encodedPoint, EllipticCurve curve)
			throws IOException {
		return ECParameters.decodePoint(encodedPoint, curve);
	}

	// Encode the specified ECPoint
	static byte[] encodeEcPoint(ECPoint ecPoint, EllipticCurve curve) {
		return ECParameters.encodePoint(ecPoint, curve);
	}

	/**
	 * Returns a random number generator
	 * 
	 * @return a SecureRandom from the configured provider, or else the
	 *         default one for the algorithm
	 */
	static SecureRandom getSecureRandom() {
		String algorithm = strings[58];
		SecureRandom secureRandom = null;
		String secureRandomProvider = null;
		try {
			if (ClientAuthMode.isEnabled()) {
				secureRandomProvider = ClientAuthMode.getProviderName();
				secureRandom = SecureRandom.getInstance(
						strings[44],
						secureRandomProvider);
			} else {
				secureRandom = SecureRandom.getInstance(algorithm);
			}

			if (SSLLogger.isOn
					&& SSLLogger.isOn(strings[34]))
				SSLLogger.fine(strings[35] + secureRandom.getAlgorithm()
						+ strings[56] + secureRandom.getProvider());
			return secureRandom;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException((strings[12]
					+ algorithm + strings[28]), e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException((strings[37]
					+ algorithm + strings[11]
					+ ClientAuthMode.getProviderName() + strings[57]), e);
		}
	}
	
	/**
	 * Determine if an elliptic curve is supported.
	 * 
	 * @param curveName the name of the curve to check
	 * @return <code>true</code> if the curve is supported; <code>false</code> 
	 * otherwise.
	 */
	static boolean isCurveSupported(String curveName) {
	    try {
	    	KeyPairGenerator keyPairGen = getKeyPairGenerator(strings[60]);
	        ECGenParameterSpec keyGenParams = new ECGenParameterSpec(curveName);
	        keyPairGen.initialize(keyGenParams, getSecureRandom());
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}

	private static class KeySizeProviders {
		private static Map<Integer, String> providerByKeySize;

		static {
			String tmpStrings[] = new String[16];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			int segmentLength = 9;
			int key = 63;
			int offset = -1;
			boolean secondBlock = false;
			int[] mask = { 85, 117, 100, 92, 79, 102, 115 };
			while (true) {
				offset++;
				char[] chars = data.substring(offset, offset + segmentLength)
						.toCharArray();
				int pos = 0;
				// each character is masked with the block key and a
				// position-dependent value
				do {
					chars[pos] ^= key ^ mask[pos % 7];
					pos++;
				} while (pos < chars.length);
				tmpStrings[count++] = new String(chars).intern();
				offset += segmentLength;
				if (offset < dataLength) {
					segmentLength = data.charAt(offset);
					continue;
				}
				if (secondBlock) {
					break;
				}
				data = "";
				dataLength = data.length();
				segmentLength = 38;
				offset = -1;
				key = 13;
				secondBlock = true;
			}

			Map<Integer, String> tempProviderByKeySize = new HashMap<Integer, String>();

			Integer[] nistAllowedKeySizes = new Integer[] {};

			for (int i = 0; i < nistAllowedKeySizes.length; ++i) {
				Integer keySize = nistAllowedKeySizes[i];
				String provider = null;
				try {
					if (ClientAuthMode.isEnabled()) {
						KeyPairGenerator kpg = KeyPairGenerator
								.getInstance(tmpStrings[10],
										ClientAuthMode.getProviderName());
						kpg.initialize(keySize);
						provider = kpg.getProvider().getName();
					} else {
						KeyPairGenerator kpg = KeyPairGenerator
								.getInstance(tmpStrings[2]);
						kpg.initialize(keySize);
						provider = kpg.getProvider().getName();
					}
				} catch (InvalidParameterException e) {
					if (ClientAuthMode.isEnabled()) {
						provider = null;
					} else {
						if (CryptoProviders.isSecurityEnabled())
							provider = tmpStrings[8];
						else provider = null;
					}
				} catch (NoSuchAlgorithmException e) {

					throw new RuntimeException(tmpStrings[13], e);
				} catch (NoSuchProviderException e) {
					provider = null;
				} catch (RuntimeException e) {

					if (System.getProperty(tmpStrings[7])
							.contains(tmpStrings[3])
							&& e.getClass().getName().equals(tmpStrings[4]))
					{
						if (SSLLogger.isOn
								&& SSLLogger.isOn(tmpStrings[0]))
							SSLLogger.fine(tmpStrings[9]
										+ keySize);
						String message = e.toString();
						boolean unlimited = message.indexOf(
								tmpStrings[15]) != -1;
						if (SSLLogger.isOn
								&& SSLLogger.isOn(tmpStrings[5]))
							SSLLogger.fine(tmpStrings[6] + unlimited
									+ tmpStrings[1] + message);
						if (unlimited) {
							if (SSLLogger.isOn
									&& SSLLogger
											.isOn(tmpStrings[5]))
								SSLLogger.fine(tmpStrings[14]);
							if (CryptoProviders.isSecurityEnabled())
								provider = tmpStrings[11];
							else provider = null;
						} else {
							if (SSLLogger.isOn
									&& SSLLogger
											.isOn(tmpStrings[5]))
								SSLLogger.fine(tmpStrings[12]);
							throw e;
						}
					} else {
						throw e;
					}
				}
				tempProviderByKeySize.put(keySize, provider);
			}
			providerByKeySize = Collections.unmodifiableMap(tempProviderByKeySize);
		}

		static boolean isKeySizeSupported(Integer keySize) {
			String provider = providerByKeySize.get(keySize);
			return provider != null;
		}

		static String getProviderForKeySize(Integer keySize) {
			return providerByKeySize.get(keySize);
		}

	}

	private static class AlgorithmSupport {
		private static final boolean available;

		static {
			String tmpStrings[] = new String[5];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			int segmentLength = 2;
			int key = 96;
			int offset = -1;
			boolean secondBlock = false;
			int[] mask = { 59, 78, 38, 101, 49, 91, 89 };
			while (true) {
				offset++;
				char[] chars = data.substring(offset, offset + segmentLength)
						.toCharArray();
				int pos = 0;
				// each character is masked with the block key and a
				// position-dependent value
				do {
					chars[pos] ^= key ^ mask[pos % 7];
					pos++;
				} while (pos < chars.length);
				tmpStrings[count++] = new String(chars).intern();
				offset += segmentLength;
				if (offset < dataLength) {
					segmentLength = data.charAt(offset);
					continue;
				}
				if (secondBlock) {
					break;
				}
				data = "";
				dataLength = data.length();
				segmentLength = 13;
				offset = -1;
				key = 25;
				secondBlock = true;
			}

			boolean tmpStatus = true;
			try {
				CryptoProviders.getSignature(tmpStrings[4]);
				CryptoProviders.getSignature(tmpStrings[3]);
				CryptoProviders
						.getKeyAgreement(tmpStrings[1]);
				CryptoProviders.getKeyFactory(tmpStrings[2]);
				CryptoProviders.getKeyPairGenerator(tmpStrings[0]);
				CryptoProviders.getAlgorithmParameters(tmpStrings[0]);
			} catch (Exception e) {
				tmpStatus = false;
			}
			available = tmpStatus;
		}

	}
}
