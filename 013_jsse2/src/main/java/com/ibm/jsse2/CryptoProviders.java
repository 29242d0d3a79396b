/*
 * Supplies the TLS code with JCA and JCE engine objects: ciphers, signatures, key and key-pair
 * generators, key agreements, MACs, key factories, algorithm parameters, digests and secure random
 * sources. Most getters ask the provider named by ProviderOverride when it is set, and otherwise
 * fall back to the default provider search. The key-size overloads take their provider from the
 * KeySizeProviders map instead. A static initializer fills a private table of interned strings,
 * and every algorithm name, log text and exception message below comes from it by fixed index. A
 * NoSuchProviderException is rethrown unchecked, and the EC helpers hand off to ECParameters and
 * NamedCurve.
 */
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

/**
 * Holds only static members, and the private constructor below keeps it from being instantiated.
 */
final class CryptoProviders {

  /**
   * Read once from Settings during class initialization, defaulting to true, and never changed
   * afterwards.
   */
  static final boolean propertyEnabled;
  private static Boolean cachedFlag;
  static final String providerName;
  static final String keyAlgorithm;
  static final String secondaryAlgorithm;
  static final String cipherTransform;
  static final String keyAgreementName;
  static final String secureRandomName;
  static final String defaultAlgorithm;
  static final String keyFactoryName;
  static final String keyPairName;
  static final String digestName;
  static final String paramsName;
  static final String cipherName;
  static final String signatureName;
  static final String protocolAlgorithm;
  static final String rsaAlgorithm;
  static String settingValue;
  /**
   * Every lookup in this class indexes this array by fixed position. Changing the order or count
   * of the decoded parts therefore changes each algorithm name and message that depends on it.
   */
  private static final String[] strings;

  static {
    // Decodes the string table in two blocks of length-prefixed parts
    String[] decoded = new String[73];
    // Next free slot in the table. The array has a fixed capacity, so decoding more parts than it
    // holds throws ArrayIndexOutOfBoundsException during class initialization.
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // Length of the first part only. The length of each later part is read from the single
    // character that follows the previous part.
    int partLength = 17;
    // Starts one before the data because the loop increments pos before each read.
    int pos = -1;
    int key = 47;
    boolean lastBlock = false;
    int[] masks = {7, 11, 70, 80, 80, 8, 8};
    while (true) {
      pos++;
      // Throws StringIndexOutOfBoundsException if a declared part length runs past the end of the
      // current block.
      char[] chars = data.substring(pos, pos + partLength).toCharArray();
      for (int j = 0; j < chars.length; j++) {
        // The mask index restarts at zero for each part and cycles every seven characters. For
        // example, character 8 uses masks[1] = 11, so it is XORed with 47 ^ 11 = 36.
        chars[j] = (char) (chars[j] ^ (key ^ masks[j % 7]));
      }
      decoded[count++] = new String(chars).intern();
      // After this step pos points at the length character of the next part, which the
      // pre-increment at the top of the loop then skips.
      pos += partLength;
      if (pos < dataLength) {
        partLength = data.charAt(pos);
      } else if (!lastBlock) {
        data = "";
        dataLength = data.length();
        partLength = 9;
        pos = -1;
        key = 71;
        lastBlock = true;
      } else {
        break;
      }
    }
    strings = decoded;
    // These constants are aliases into the decoded table, so they hold only after the loop above
    // has finished.
    keyAlgorithm = strings[4];
    paramsName = strings[30];
    keyFactoryName = strings[24];
    protocolAlgorithm = strings[48];
    keyAgreementName = strings[33];
    secondaryAlgorithm = strings[58];
    cipherName = strings[69];
    providerName = strings[11];
    keyPairName = strings[35];
    signatureName = strings[61];
    cipherTransform = strings[63];
    defaultAlgorithm = strings[0];
    secureRandomName = strings[20];
    rsaAlgorithm = strings[42];
    digestName = strings[15];
    // The setting key comes from the table, which is why this call has to follow the decoding.
    propertyEnabled = Settings.getBoolean(strings[56], true);
  }

  private CryptoProviders() {
  }

  /**
   * Unconditionally reports availability, with no probing.
   */
  static boolean isAvailable() {
    return true;
  }

  /**
   * Drops the first five characters and parses the rest as a decimal key size. An input shorter
   * than five characters throws StringIndexOutOfBoundsException, and a non-numeric remainder
   * throws NumberFormatException.
   */
  static boolean isSupportedKeySize(String alg) {
    return KeySizeProviders.isSupported(Integer.parseInt(alg.substring(5)));
  }

  /**
   * True only when the key-size map holds a non-null provider name for this size.
   */
  static boolean isSupportedKeySize(Integer keySize) {
    return KeySizeProviders.isSupported(keySize);
  }

  /**
   * Returns null for a size that has no entry or has a null entry.
   */
  static String getProviderName(Integer keySize) {
    return KeySizeProviders.getProviderName(keySize);
  }

  static boolean isConfigured() {
    return FeatureFlags.enabled;
  }

  /**
   * When ProviderOverride is set, a missing provider is rethrown as a RuntimeException instead of
   * NoSuchAlgorithmException, so callers cannot confuse it with an absent algorithm. A missing
   * padding is reported as NoSuchAlgorithmException.
   */
  static Cipher getCipher(String algorithm) throws NoSuchAlgorithmException {
    Cipher cph;
    try {
      if (ProviderOverride.isSet()) {
        cph = Cipher.getInstance(algorithm, ProviderOverride.getName());
      } else {
        cph = Cipher.getInstance(algorithm);
      }
      // The cheap static isOn flag is checked first, so the per-category check runs only when
      // logging is on at all.
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[9] + algorithm + strings[72]);
      }
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[37] + algorithm + " ", e);
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e);
    }
    return cph;
  }

  /**
   * Unlike getCipher, this asks a fixed provider named in the table when there is no override, and
   * it logs the provider that was chosen.
   */
  static Cipher getCipherFromProvider(String algorithm) throws NoSuchAlgorithmException {
    Cipher cph;
    try {
      if (ProviderOverride.isSet()) {
        cph = Cipher.getInstance(algorithm, ProviderOverride.getName());
      } else {
        cph = Cipher.getInstance(algorithm, strings[8]);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[26] + algorithm + strings[39] + cph.getProvider());
      }
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[55] + algorithm + " ", e);
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e);
    }
    return cph;
  }

  /**
   * Follows the same override-or-default pattern as getCipher, but a Signature lookup has no
   * padding exception to translate.
   */
  static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
    Signature sig;
    try {
      if (ProviderOverride.isSet()) {
        sig = Signature.getInstance(algorithm, ProviderOverride.getName());
      } else {
        sig = Signature.getInstance(algorithm);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger
            .fine(strings[2] + algorithm + strings[72]);
      }
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[64] + algorithm + " ", e);
    }
    return sig;
  }

  static KeyGenerator getKeyGeneratorForName(String algorithm)
      throws NoSuchAlgorithmException {
    KeyGenerator keyGen;
    try {
      if (ProviderOverride.isSet()) {
        keyGen = KeyGenerator.getInstance(algorithm, ProviderOverride.getName());
        if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
          SSLLogger.fine(strings[50] + algorithm + strings[72]);
        }
      } else {
        // Without an override, one table name (compared case-insensitively) goes through the
        // provider search in findKeyGenerator, while every other name uses the default provider
        // order.
        if (algorithm.equalsIgnoreCase(strings[22])) {
          keyGen = findKeyGenerator(algorithm);
        } else {
          keyGen = KeyGenerator.getInstance(algorithm);
        }
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[50] + algorithm + strings[72]);
      }
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[53] + algorithm + " ", e);
    }
    return keyGen;
  }

  /**
   * Without an override this always uses findKeyGenerator. It therefore throws
   * NoSuchAlgorithmException when none of the listed providers supplies the algorithm, even if
   * some other installed provider does.
   */
  static KeyGenerator getKeyGeneratorOrFallback(String algorithm)
      throws NoSuchAlgorithmException {
    KeyGenerator gen;
    try {
      if (ProviderOverride.isSet()) {
        gen = KeyGenerator.getInstance(algorithm, ProviderOverride.getName());
      } else {
        gen = findKeyGenerator(algorithm);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[60] + algorithm + strings[39] + gen.getProvider());
      }
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[46] + algorithm + " ", e);
    }
    return gen;
  }

  static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
    KeyPairGenerator kpg;
    try {
      if (ProviderOverride.isSet()) {
        kpg = KeyPairGenerator.getInstance(algorithm, ProviderOverride.getName());
      } else {
        kpg = KeyPairGenerator.getInstance(algorithm);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[19] + algorithm + strings[72]);
      }
    } catch (NoSuchProviderException e) {

      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[6] + algorithm + " ", e);
    }
    return kpg;
  }

  /**
   * The provider comes from the key-size map and ignores ProviderOverride. The name is declared
   * outside the try block so the error message can include it. For a size with no mapping the name
   * is null, and the JCA getInstance call rejects a null provider name with
   * IllegalArgumentException.
   */
  static KeyPairGenerator getKeyPairGenerator(String algorithm, int keySize)
      throws NoSuchAlgorithmException {
    String providerName = null;
    try {
      providerName = getProviderName(keySize);
      return KeyPairGenerator.getInstance(algorithm, providerName);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[71] + providerName + strings[49] + algorithm + " ", e);
    }
  }

  static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
    KeyAgreement ka;
    try {
      if (ProviderOverride.isSet()) {
        ka = KeyAgreement.getInstance(algorithm, ProviderOverride.getName());
      } else {
        ka = KeyAgreement.getInstance(algorithm);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[29] + algorithm + strings[39] + ka.getProvider());
      }
    } catch (NoSuchProviderException e) {

      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[32] + algorithm + " ", e);
    }
    return ka;
  }

  /**
   * Chooses its provider by key size, in the same way as the key-size KeyPairGenerator overload.
   */
  static KeyAgreement getKeyAgreement(String algorithm, int keySize)
      throws NoSuchAlgorithmException {
    String providerName = null;
    try {
      providerName = getProviderName(keySize);
      return KeyAgreement.getInstance(algorithm, providerName);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[71] + providerName + strings[5] + algorithm + " ", e);
    }
  }

  static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
    Mac mac;
    try {
      if (ProviderOverride.isSet()) {
        mac = Mac.getInstance(algorithm, ProviderOverride.getName());
      } else {
        mac = Mac.getInstance(algorithm);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[17] + algorithm + strings[3]);
      }
    } catch (NoSuchProviderException e) {

      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[66] + algorithm + " ", e);
    }
    return mac;
  }

  static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
    KeyFactory kf;
    try {
      if (ProviderOverride.isSet()) {
        kf = KeyFactory.getInstance(algorithm, ProviderOverride.getName());
      } else {
        kf = KeyFactory.getInstance(algorithm);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[70] + algorithm + strings[39] + kf.getProvider());
      }
    } catch (NoSuchProviderException e) {

      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[31] + algorithm + " ", e);
    }
    return kf;
  }

  /**
   * The provider is looked up by key size, and the factory's actual provider is logged on success.
   */
  static KeyFactory getKeyFactory(String algorithm, int keySize) throws NoSuchAlgorithmException {
    try {
      KeyFactory kf = KeyFactory.getInstance(algorithm, getProviderName(keySize));
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[51] + algorithm + strings[39] + kf.getProvider());
      }
      return kf;
    } catch (NoSuchProviderException e) {

      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[67] + algorithm + " ", e);
    }
  }

  static AlgorithmParameters getAlgorithmParameters(String algorithm)
      throws NoSuchAlgorithmException {
    AlgorithmParameters ap;
    try {
      if (ProviderOverride.isSet()) {
        ap = AlgorithmParameters.getInstance(algorithm, ProviderOverride.getName());
      } else {
        ap = AlgorithmParameters.getInstance(algorithm);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[54] + algorithm + strings[39] + ap.getProvider());
      }
    } catch (NoSuchProviderException ex) {

      throw new RuntimeException(strings[71] + ProviderOverride.getName() + strings[14] + algorithm + " ", ex);
    }
    return ap;
  }

  /**
   * Uses a fixed digest name from the table. Like getMessageDigest, it throws only unchecked
   * exceptions.
   */
  static MessageDigest getDefaultDigest() {
    return getMessageDigest(strings[41]);
  }

  static MessageDigest getAlternateDigest() {
    return getMessageDigest(strings[10]);
  }

  /**
   * Both lookup failures are wrapped in RuntimeException, so callers of this method and its two
   * shortcuts need no throws clause.
   */
  static MessageDigest getMessageDigest(String algorithm) {
    MessageDigest digest;
    try {
      if (ProviderOverride.isSet()) {
        digest = MessageDigest.getInstance(algorithm, ProviderOverride.getName());
      } else {
        digest = MessageDigest.getInstance(algorithm);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(
            strings[12] + algorithm + strings[45] + digest.getProvider());
      }
    } catch (NoSuchAlgorithmException e) {

      throw new RuntimeException(strings[68] + algorithm + strings[52], e);
    } catch (NoSuchProviderException e) {

      throw new RuntimeException(strings[18] + algorithm + strings[38] + ProviderOverride.getName() + strings[27], e);
    }
    return digest;
  }

  /**
   * Returns the modulus bit length, so a key with a 2048-bit modulus yields 2048. Keys that are
   * not RSAPublicKey instances are converted through a key factory first.
   */
  static int getKeySize(PublicKey key) {
    return ((key instanceof RSAPublicKey)
        ? ((RSAPublicKey) key).getModulus()
        : getRsaPublicKeySpec(key).getModulus()).bitLength();
  }

  static RSAPublicKeySpec getRsaPublicKeySpec(PublicKey key) {

    // Fast path: an RSAPublicKey already exposes modulus and exponent, so no factory is needed.
    if (key instanceof RSAPublicKey) {
      RSAPublicKey rsaKey = (RSAPublicKey) key;
      return new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent());
    }

    try {
      KeyFactory kf = null;

      if (ProviderOverride.isSet()) {
        // With an override the algorithm name comes from the table. Otherwise the rsaAlgorithm
        // constant is used.
        kf = KeyFactory.getInstance(strings[36], ProviderOverride.getName());
      } else {
        kf = KeyFactory.getInstance(rsaAlgorithm);
      }

      // Logs under a different category from the other getters in this class.
      if (SSLLogger.isOn && SSLLogger.isOn(strings[7])) {
        SSLLogger.fine(strings[65] + kf.getProvider());
      }
      // The factory conversion throws InvalidKeySpecException when the key cannot be expressed as
      // an RSAPublicKeySpec. The catch-all below rethrows it unchecked.
      return kf.getKeySpec(key, RSAPublicKeySpec.class);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[47] + ProviderOverride.getName() + strings[1], e);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Hands off directly to NamedCurve, with no provider selection.
   */
  static ECParameterSpec getNamedCurveSpec(String curveName) {
    return NamedCurve.getECParameterSpec(curveName);
  }

  static String getCurveName(ECParameterSpec params) {
    return ECParameters.getCurveName(params);
  }

  /**
   * Hands off to ECParameters, and propagates its IOException when the bytes do not decode to a
   * point on the curve.
   */
  static ECPoint decodeECPoint(byte[] data, EllipticCurve curve) throws IOException {
    return ECParameters.decodePoint(data, curve);
  }

  static byte[] encodeECPoint(ECPoint w, EllipticCurve curve) {
    return ECParameters.encodePoint(w, curve);
  }

  static SecureRandom getSecureRandom() {
    SecureRandom sr;
    // Algorithm requested when there is no override. With an override, a different table entry is
    // requested from the named provider.
    String algorithm = strings[25];
    try {
      if (ProviderOverride.isSet()) {
        sr = SecureRandom.getInstance(strings[59], ProviderOverride.getName());
      } else {
        sr = SecureRandom.getInstance(algorithm);
      }
      if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
        SSLLogger.fine(strings[16] + sr.getAlgorithm() + strings[39]
            + sr.getProvider());
      }
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(strings[21] + algorithm + strings[27], e);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(
          strings[43] + algorithm + strings[13]
              + ProviderOverride.getName() + strings[27],
          e);
    }
    return sr;
  }

  /**
   * Treats a curve as supported if an EC key-pair generator accepts it at initialization, without
   * generating a key. Any exception, including an unknown curve name or a missing provider, yields
   * false.
   */
  static boolean isCurveSupported(String curveName) {
    try {
      KeyPairGenerator kpg = getKeyPairGenerator(strings[57]);
      kpg.initialize(new ECGenParameterSpec(curveName), getSecureRandom());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // Returns a key generator from the first of the listed installed providers that has one
  private static KeyGenerator findKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
    if (SSLLogger.isOn && SSLLogger.isOn(strings[44])) {
      SSLLogger.fine(strings[62] + algorithm + "");
    }
    KeyGenerator keygen = null;
    // Security.getProviders returns providers in preference order, so the most preferred of the
    // four listed names that has the algorithm wins.
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++) {
      String pname = providers[i].getName();

      // Only these four table names are tried, each compared case-insensitively. Every other
      // installed provider is skipped.
      if (strings[34].equalsIgnoreCase(pname)
          || strings[40].equalsIgnoreCase(pname)
          || strings[23].equalsIgnoreCase(pname)
          || strings[28].equalsIgnoreCase(pname)) {
        try {
          // A listed provider that lacks the algorithm or fails to create it is ignored, and the
          // search moves on.
          keygen = KeyGenerator.getInstance(algorithm, pname);
          break;
        } catch (Exception skip) {
        }
      }
    }
    // Still null only when no listed provider produced a generator.
    if (keygen == null) {
      throw new NoSuchAlgorithmException(algorithm);
    }
    return keygen;
  }

  /**
   * As a nested class, its static initializer and provider probing run only when isSupported or
   * getProviderName is first called, not when the outer class loads.
   */
  private static class KeySizeProviders {

    /**
     * Assigned once at class initialization and wrapped as unmodifiable, so later reads need no
     * locking.
     */
    private static Map<Integer, String> providerNames;

    static {
      // Decodes the string table in two blocks of length-prefixed parts
      String[] names = new String[16];
      // Decodes a second table with the same length-prefixed, two-block scheme as the outer class,
      // but with its own initial lengths, keys and masks.
      int count = 0;
      String data = "";
      int dataLength = data.length();
      int partLength = 10;
      int pos = -1;
      int key = 61;
      boolean lastBlock = false;
      int[] masks = {71, 108, 65, 16, 46, 62, 71};
      while (true) {
        pos++;
        char[] chars = data.substring(pos, pos + partLength).toCharArray();
        for (int j = 0; j < chars.length; j++) {
          chars[j] = (char) (chars[j] ^ (key ^ masks[j % 7]));
        }
        names[count++] = new String(chars).intern();
        pos += partLength;
        if (pos < dataLength) {
          partLength = data.charAt(pos);
        } else if (!lastBlock) {
          data = "";
          dataLength = data.length();
          partLength = 49;
          pos = -1;
          key = 91;
          lastBlock = true;
        } else {
          break;
        }
      }

      Map<Integer, String> pnames = new HashMap<Integer, String>();
      Integer[] sizes = new Integer[] {};
      for (int i = 0; i < sizes.length; i++) {
        String pname = null;
        try {
          // Probes each size by initializing a key-pair generator with it, and records the name of
          // the provider that accepted it.
          if (ProviderOverride.isSet()) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(names[9], ProviderOverride.getName());
            kpg.initialize(sizes[i].intValue());
            pname = kpg.getProvider().getName();
          } else {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(names[10]);
            kpg.initialize(sizes[i].intValue());
            pname = kpg.getProvider().getName();
          }
        } catch (InvalidParameterException unsupportedKeySizeException) {
          if (ProviderOverride.isSet()) {
            pname = null;
          } else if (CryptoProviders.isConfigured()) {
            pname = names[0];
          } else {
            pname = null;
          }
        } catch (NoSuchAlgorithmException algorithmException) {
          // Thrown from a static initializer, so class initialization fails with
          // ExceptionInInitializerError and this class cannot be used afterwards.
          throw new RuntimeException(names[8], algorithmException);
        } catch (NoSuchProviderException providerException) {
          // A missing override provider marks the size as unsupported instead of failing.
          pname = null;
        } catch (RuntimeException e) {
          // A RuntimeException is tolerated only when a system property contains a marker, the
          // exception's class name matches exactly, and its text contains a key-size marker. In
          // every other case it is rethrown and aborts class initialization.
          if (!System.getProperty(names[13]).contains(names[3])) {
            throw e;
          }
          if (!e.getClass().getName().equals(names[4])) {
            throw e;
          }
          if (SSLLogger.isOn && SSLLogger.isOn(names[7])) {
            SSLLogger.fine(names[12] + sizes[i]);
          }
          String strerr = e.toString();
          boolean keysizeErr = strerr.indexOf(names[15]) != -1;
          if (SSLLogger.isOn && SSLLogger.isOn(names[5])) {
            SSLLogger
                .fine(names[1] + keysizeErr + names[11] + strerr);
          }
          if (!keysizeErr) {
            if (SSLLogger.isOn && SSLLogger.isOn(names[5])) {
              SSLLogger.fine(names[14]);
            }
            throw e;
          }
          if (SSLLogger.isOn && SSLLogger.isOn(names[5])) {
            SSLLogger.fine(names[6]);
          }
          // Tolerated key-size errors get the fallback name only when FeatureFlags is enabled, and
          // otherwise mark the size as unsupported.
          if (CryptoProviders.isConfigured()) {
            pname = names[2];
          } else {
            pname = null;
          }
        }
        // Null values are stored as well. Because get also returns null for an absent key,
        // isSupported treats a stored null and a missing size the same way.
        pnames.put(sizes[i], pname);
      }
      providerNames = Collections.unmodifiableMap(pnames);
    }

    static boolean isSupported(Integer keySize) {
      return (providerNames.get(keySize) != null);
    }

    static String getProviderName(Integer keySize) {
      return providerNames.get(keySize);
    }
  }

  private static class Defaults {

    private static final boolean enabled = true;
  }
}
