/*
 * Hands out JCA engine objects (ciphers, signatures, key and key-pair generators, key agreements,
 * MACs, key factories, algorithm parameters, digests and secure random sources) and picks the
 * provider on each call. When ProviderOverride.isEnabled() is true, the provider named by
 * ProviderOverride.getProviderName() is used; otherwise the JCA default lookup, a fixed provider
 * or a search of a provider list is used. Most algorithm names, log texts and error texts are read
 * from a string table that is decoded once when the class loads. A nested holder class probes, on
 * first use, which provider can generate key pairs of each listed size, and the key-size methods
 * read its map. A missing provider becomes an unchecked RuntimeException, while a missing
 * algorithm usually stays a NoSuchAlgorithmException.
 */
package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import com.ibm.security.ec.NamedCurve;

import java.io.IOException;
import java.math.BigInteger;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/**
 * Static methods that obtain JCA engine instances, taking them from the
 * configured provider when one is set.
 */
final class CryptoUtil {

    /**
     * Each char is XORed with key ^ mask, and the mask cycles with the char position modulo seven,
     * so positions 1 and 8 use the same mask. The chunk must hold at least one char, because index
     * 0 is written before any bound is tested.
     */
    private static String decodeChunk(String chunk, int key) {
        char[] chunkChars = chunk.toCharArray();
        int i = 0;

        // at least the first char is decoded before the length is checked
        do {
            int mask;
            // Case 6 falls to the default branch, whose value equals the case 2 mask, so the seven
            // positions use six distinct mask values.
            switch (i % 7) {
                case 0:
                    mask = 101;
                    break;

                case 1:
                    mask = 87;
                    break;

                case 2:
                    mask = 15;
                    break;

                case 3:
                    mask = 40;
                    break;

                case 4:
                    mask = 100;
                    break;

                case 5:
                    mask = 51;
                    break;

                default:
                    mask = 15;
                    break;
            }

            // XOR is its own inverse, so applying the same key and mask at the same position a
            // second time gives back the input char.
            chunkChars[i] = (char) (chunkChars[i] ^ (key ^ mask));
            i++;
        } while (i < chunkChars.length);

        // Interning makes equal decoded entries share one String instance.
        return new String(chunkChars).intern();
    }

    /**
     * The encoded text is a run of chunks. The length of the first chunk is given by chunkSize,
     * and after each chunk one char gives, by its char code, the length of the next. When the
     * first part runs out, a second part with its own key and first length goes on filling the
     * same table from the current tableIndex.
     */
    private static final String[] buildStringTable() {

        String[] stringTable = new String[73];
        // The fill makes every slot the loop never reaches hold a non-null string, so the indexed
        // reads below cannot return null.
        Arrays.fill(stringTable, "");
        int tableIndex = 0;

        String encoded = "";
        int encodedLength = ""
                .length();
        // The char literal is used as its char code, 13, which is the length of the first chunk.
        int chunkSize = '\r';
        // The index starts at -1 because each pass increments it before reading. The first chunk
        // then starts at 0, and each later chunk starts just past its length char.
        int encodedIndex = -1;
        int key = 77;
        boolean secondPart = false;

        // The loop runs only while the current part has text. It ends through the break below,
        // once the second part is used up.
        while (encodedLength > 0) {
            encodedIndex++;
            String chunk = encoded.substring(encodedIndex,
                    encodedIndex + chunkSize);
            // tableIndex keeps counting across both parts, so the two parts together must yield no
            // more than 73 chunks, or the array store throws.
            stringTable[tableIndex++] = decodeChunk(chunk, key);

            encodedIndex += chunkSize;
            // Text remains in this part, so the char at encodedIndex is read as the next chunk
            // length. The increment at the top of the loop then steps past that length char.
            if (encodedIndex < encodedLength) {
                chunkSize = encoded.charAt(encodedIndex);
                continue;
            }

            // Both parts are used up, so the table is complete.
            if (secondPart) {
                break;
            }

            // the table goes on in a second encoded part with its own key
            secondPart = true;
            encoded = "";
            encodedLength = ""
                    .length();
            // The first chunk of the second part has the char code of '6', which is 54, as its
            // length, and it is decoded with key 17 instead of 77.
            chunkSize = '6';
            encodedIndex = -1;
            key = 17;
        }   // end loop

        return stringTable;

    } // end buildStringTable

    /**
     * Static fields are initialized in textual order, so this line must stay above every field
     * that indexes the table. If it moved below them, those fields would read a null array and
     * class loading would fail.
     */
    private static final String[] stringTable = buildStringTable();

    /**
     * These constants expose selected table entries to other classes by fixed index, so the
     * indexes must stay in step with the order of the encoded chunks.
     */
    static final String stringConstant50 = stringTable[50];
    static final String stringConstant65 = stringTable[65];
    static final String stringConstant67 = stringTable[67];
    static final String stringConstant28 = stringTable[28];
    static final String stringConstant16 = stringTable[16];
    static final String stringConstant49 = stringTable[49];
    static final String stringConstant51 = stringTable[51];
    static final String stringConstant7 = stringTable[7];
    static final String stringConstant0 = stringTable[0];
    static final String stringConstant25 = stringTable[25];
    static final String stringConstant29 = stringTable[29];
    static final String stringConstant56 = stringTable[56];
    static final String stringConstant62 = stringTable[62];
    static final String stringConstant2 = stringTable[2];
    /**
     * The same entry is used as the key factory algorithm in getRSAPublicKeySpec when no override
     * is set.
     */
    static final String rsaKeyFactoryAlgorithm = stringTable[27];
    /**
     * The value is computed once when the class loads, with true passed as the second argument,
     * and is fixed after that.
     */
    static final boolean settingEnabled = Debug.getBooleanProperty(stringTable[3], true);

    private static Boolean cachedFlag;

    /**
     * The method always returns true, and isEcAvailable returns whatever it returns.
     */
    static boolean isSupported() {
        return true;
    }

    static boolean isEcAvailable() {
        return isSupported();
    }

    // the strict (FIPS) policy offers no certificate types in a certificate request
    static boolean restrictsCertificateTypes() {
        return CryptoPolicy.isStrict();
    }

    /**
     * The text after the first five characters is parsed as a decimal key size, so a name ending
     * in "2048" after its first five characters checks 2048. A name shorter than six characters,
     * or one with a non-numeric tail, throws an unchecked exception.
     */
    static boolean isKeySizeSupportedByName(String keySizeProviderName) {
        String keySizeString
                = keySizeProviderName.substring(5);

        // The first call to either key-size lookup triggers the one-time probing in
        // KeySizeProviders.
        return KeySizeProviders.containsKeySize(
                Integer.parseInt(keySizeString));
    }

    /**
     * The map is built in the static initializer when this class is first used. JVM class
     * initialization runs it once and makes the result visible to all threads. If the initializer
     * throws, this first use fails with ExceptionInInitializerError and later uses fail with
     * NoClassDefFoundError.
     */
    private static class KeySizeProviders {

        /**
         * Maps each probed key size to the name of the provider that accepted it. A null value
         * marks a size that no usable provider accepted.
         */
        private static Map<Integer,String> keySizeProviders;

        /**
         * Uses the same chunk-decoding scheme as the outer class but with its own seven-position
         * mask cycle.
         */
        private static String decodeChunk(String chunk, int key) {
            char[] chunkChars = chunk.toCharArray();
            int i = 0;

            // at least the first char is decoded before the length is checked
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 53;
                        break;

                    case 1:
                        mask = 49;
                        break;

                    case 2:
                        mask = 17;
                        break;

                    case 3:
                        mask = 12;
                        break;

                    case 4:
                        mask = 48;
                        break;

                    case 5:
                        mask = 95;
                        break;

                    default:
                        mask = 26;
                        break;
                }

                chunkChars[i] = (char) (chunkChars[i] ^ (key ^ mask));
                i++;
            } while (i < chunkChars.length);

            return new String(chunkChars).intern();
        }

        /**
         * Uses the same two-part layout as the outer table, with 16 slots. The first chunk lengths
         * are the char codes of '\t' (9) and '&' (38), and the keys are 20 and then 95.
         */
        private static String[] buildStringTable() {

            String[] stringTable = new String[16];
            Arrays.fill(stringTable, "");
            int tableIndex = 0;

            String encoded = "";
            int encodedLength = ""
                    .length();
            int chunkSize = '\t';
            int encodedIndex = -1;
            int key = 20;
            boolean secondPart = false;

            while (encodedLength > 0) {
                encodedIndex++;
                String chunk = encoded.substring(encodedIndex,
                        encodedIndex + chunkSize);
                stringTable[tableIndex++] = decodeChunk(chunk, key);

                encodedIndex += chunkSize;
                if (encodedIndex < encodedLength) {
                    chunkSize = encoded.charAt(encodedIndex);
                    continue;
                }

                if (secondPart) {
                    break;
                }

                // the table goes on in a second encoded part with its own key
                secondPart = true;
                encoded = "";
                encodedLength = ""
                        .length();
                chunkSize = '&';
                encodedIndex = -1;
                key = 95;
            }

            return stringTable;
        }

        static {

            // The decoded strings stay local to this initializer. Only the finished map is kept.
            String[] providerStrings = buildStringTable();

            Map<Integer,String> providers = new HashMap<Integer,String>();
            // The map ends up with exactly these key sizes as keys, one entry per element.
            Integer[] keySizes = new Integer[]{};
            for (int ksIndex = 0; ksIndex < keySizes.length; ksIndex++) {
                String p;
                try {
                    // Each size is probed by creating a generator and initializing it with that
                    // size. The provider that accepts the size is recorded. The override and
                    // default paths use different table entries as the algorithm name.
                    if (ProviderOverride.isEnabled()) {
                        KeyPairGenerator kpg =
                                KeyPairGenerator.getInstance(providerStrings[13], ProviderOverride.getProviderName());
                        kpg.initialize(keySizes[ksIndex]);
                        p = kpg.getProvider().getName();

                    } else {
                        KeyPairGenerator kpg =
                                KeyPairGenerator.getInstance(providerStrings[11]);
                        kpg.initialize(keySizes[ksIndex]);
                        p = kpg.getProvider().getName();
                    }
                } catch (NoSuchAlgorithmException e) {
                    // A missing algorithm is treated as fatal. The wrapped exception aborts the
                    // class initialization.
                    throw new RuntimeException(providerStrings[7], e);

                } catch (InvalidParameterException ipe) {
                    // The size was rejected. The fixed name from the table is recorded only when
                    // no override is set and isDefaultProviderEnabled() is true; otherwise the
                    // size is marked unsupported with null.
                    if (!ProviderOverride.isEnabled()
                            && isDefaultProviderEnabled()) {
                        p = providerStrings[2];
                    } else {
                        p = null;
                    }

                } catch (NoSuchProviderException nspe) {
                    // The configured override provider is absent, so this size is marked
                    // unsupported instead of failing the initialization.
                    p = null;

                } catch (RuntimeException re) {
                    // A runtime failure is tolerated only when three things hold: a system
                    // property contains a marker string, the exception class name equals a given
                    // name, and its message contains a given text. In every other case it is
                    // rethrown and the class initialization fails.
                    if (System.getProperty(providerStrings[5]).contains(providerStrings[12])) {
                        final String re_name = re.getClass().getName();
                        if (re_name.equals(providerStrings[1])) {
                            if (SSLLogger.isOn) {
                                if (SSLLogger.isOn(providerStrings[0])) {
                                    SSLLogger.fine(providerStrings[8] + keySizes[ksIndex]);
                                }
                            }
                            String reMsg = re.toString();
                            final boolean messageMatches
                                    = (reMsg.indexOf(providerStrings[3]) != -1);
                            if (SSLLogger.isOn) {
                                if (SSLLogger.isOn(providerStrings[9])) {
                                    SSLLogger.fine(providerStrings[15] + messageMatches + providerStrings[10]
                                            + reMsg);
                                }
                            }
                            // Only a matching message leads to a recorded name. A non-matching
                            // message is logged and rethrown.
                            if (messageMatches) {
                                if (SSLLogger.isOn) {
                                    if (SSLLogger.isOn(providerStrings[9])) {
                                        SSLLogger.fine(providerStrings[14]);
                                    }
                                }
                                if (isDefaultProviderEnabled()) {
                                    p = providerStrings[4];
                                } else {
                                    p = null;
                                }
                            } else {
                                if (SSLLogger.isOn) {
                                    if (SSLLogger.isOn(providerStrings[9])) {
                                        SSLLogger.fine(providerStrings[6]);
                                    }
                                }
                                throw re;
                            }
                        } else {
                            throw re;
                        }
                    } else {
                        throw re;
                    }
                }
                // p may be null here. HashMap accepts null values, and containsKeySize reads null
                // as unsupported.
                providers.put(keySizes[ksIndex], p);
            }

            // The map is wrapped read-only once it is complete, so later lookups need no locking.
            keySizeProviders = Collections.unmodifiableMap(providers);
        } // end static initializer

        /**
         * A size that is absent from the map and a size mapped to null both give false.
         */
        static boolean containsKeySize(Integer keySize) {
            String p = keySizeProviders.get(keySize);

            return p != null;
        }

        /**
         * Returns null for a size that is unprobed or unsupported, and callers pass this name
         * straight to getInstance.
         */
        static String getProviderName(Integer keySize) {
            return keySizeProviders.get(keySize);
        }

    }   // end KeySizeProviders class

    /**
     * The holder class keeps a constant true, so isDefaultProviderEnabled always returns true.
     */
    private static class EnabledFlag {
        private static final boolean enabled
                = true;
    }

    static boolean isDefaultProviderEnabled() {
        return EnabledFlag.enabled;
    }

    static String getProviderNameForKeySize(Integer keySize) {
        return KeySizeProviders.getProviderName(keySize);
    }

    static boolean isKeySizeSupported(Integer keySize) {
        return KeySizeProviders.containsKeySize(keySize);
    }

    /**
     * NoSuchPaddingException is converted to NoSuchAlgorithmException, so callers handle a single
     * checked exception for any unusable transformation.
     */
    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException {

        Cipher c;
        try {
            if (ProviderOverride.isEnabled()) {
                c = Cipher.getInstance(transformation, ProviderOverride.getProviderName());
            } else {
                c = Cipher.getInstance(transformation);
            }
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[64]
                    + ProviderOverride.getProviderName() + stringTable[40]
                    + transformation + " ", nspe);
        } catch (NoSuchPaddingException npe) {
            throw new NoSuchAlgorithmException(npe);
        }

        // The static isOn flag is tested before the category check, so the message string is built
        // only when logging is on.
        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[48])) {
                SSLLogger.fine(
                        stringTable[72] + transformation + stringTable[70]);
            }
        }

        return c;
    }

    /**
     * Unlike getCipher, the no-override path asks for one fixed provider named in the table
     * instead of the JCA default lookup, and the log line records the provider actually used.
     */
    static Cipher getCipherWithDefaultProvider(String transformation)
            throws NoSuchAlgorithmException {
        Cipher c;
        try {
            if (ProviderOverride.isEnabled()) {
                c = Cipher.getInstance(transformation, ProviderOverride.getProviderName());
            } else {
                c = Cipher.getInstance(transformation, stringTable[33]);
            }
        } catch (NoSuchProviderException nspe) {
            // If the fixed provider is missing on the no-override path, the error also lands here.
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[22]
                    + transformation + " ", nspe);
        } catch (NoSuchPaddingException npe) {
            throw new NoSuchAlgorithmException(npe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[26] + transformation + stringTable[60] + c.getProvider());
            }
        }

        return c;
    }

    /**
     * Delegates to getCipherWithDefaultProvider and behaves exactly like it.
     */
    static Cipher getFallbackCipher(String transformation)
            throws NoSuchAlgorithmException {
        return getCipherWithDefaultProvider(transformation);
    }

    /**
     * Follows the same selection rule as getCipher. No padding case exists here, so
     * NoSuchAlgorithmException passes through unchanged.
     */
    static Signature getSignature(String algorithm)
            throws NoSuchAlgorithmException {

        Signature s;
        try {
            if (ProviderOverride.isEnabled()) {
                s = Signature.getInstance(algorithm, ProviderOverride.getProviderName());
            } else {
                s = Signature.getInstance(algorithm);
            }
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[47]
                    + algorithm + " ", nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[46] + algorithm + stringTable[31]);
            }
        }

        return s;
    }

    static KeyGenerator getKeyGenerator(String algorithm)
            throws NoSuchAlgorithmException {

        KeyGenerator kg;
        try {
            if (ProviderOverride.isEnabled()) {
                kg = KeyGenerator.getInstance(algorithm, ProviderOverride.getProviderName());

                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(stringTable[66])) {
                        SSLLogger.fine(stringTable[57] + algorithm
                                + stringTable[31]);
                    }
                }

            } else {
                // Without an override, only the algorithm matching this table entry, compared
                // ignoring case, is restricted to the provider-list search. Every other algorithm
                // uses the JCA default lookup.
                if (algorithm.equalsIgnoreCase(stringTable[35])) {

                    kg = getKeyGeneratorFromProviders(algorithm);
                } else {
                    kg = KeyGenerator.getInstance(algorithm);
                }
            }
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[10]
                    + algorithm + " ", nspe);
        }

        // On the override path this log line runs as well as the one inside the branch above.
        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[57] + algorithm + stringTable[31]);
            }
        }

        return kg;
    }

    /**
     * Unlike getKeyGenerator, the no-override path always searches the provider list, whatever the
     * algorithm.
     */
    static KeyGenerator getKeyGeneratorWithFallback(String algorithm)
            throws NoSuchAlgorithmException {

        KeyGenerator kg;
        try {
            if (ProviderOverride.isEnabled()) {
                kg = KeyGenerator.getInstance(algorithm, ProviderOverride.getProviderName());
            } else {
                kg = getKeyGeneratorFromProviders(algorithm);
            }
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[24]
                    + algorithm + " ", nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(stringTable[43] + algorithm + stringTable[60] + kg.getProvider());
            }
        }

        return kg;
    }

    /**
     * Delegates to getKeyGeneratorWithFallback and behaves exactly like it.
     */
    static KeyGenerator getFallbackKeyGenerator(String algorithm)
            throws NoSuchAlgorithmException {
        return getKeyGeneratorWithFallback(algorithm);
    }

    // Returns a key generator from the first of the listed providers that has one.
    private static KeyGenerator getKeyGeneratorFromProviders(String algorithm) throws NoSuchAlgorithmException {

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(stringTable[38] + algorithm + "");
            }
        }

        // Providers are walked in the JCA preference order, not in the order of the four names
        // below. If two listed providers both offer the algorithm, the one installed earlier wins.
        Provider[] ps = Security.getProviders();
        KeyGenerator kgen = null;

        for (int i = 0; i < ps.length; i++) {
            String pname = ps[i].getName();
            // Provider names are compared ignoring case. Providers that do not match any of the
            // four table entries are skipped even if they offer the algorithm.
            if (stringTable[39].equalsIgnoreCase(pname)
                    || stringTable[68].equalsIgnoreCase(pname)
                    || stringTable[63].equalsIgnoreCase(pname)
                    || stringTable[17].equalsIgnoreCase(pname)) {

                // Any failure from one listed provider is ignored and the search moves on to the
                // next.
                try {
                    kgen = KeyGenerator.getInstance(algorithm, pname);
                    break;
                } catch (Exception e) {
                }
            }
        }
        // The exception carries only the algorithm name when no listed provider yields a
        // generator.
        if (kgen == null) {
            throw new NoSuchAlgorithmException(algorithm);
        }

        return kgen;
    }
    /**
     * Follows the same selection rule as getCipher. NoSuchAlgorithmException passes through
     * unchanged.
     */
    static KeyPairGenerator getKeyPairGenerator(String algorithm)
            throws NoSuchAlgorithmException {

        KeyPairGenerator kpg;
        try {
            if (ProviderOverride.isEnabled()) {
                kpg = KeyPairGenerator.getInstance(algorithm, ProviderOverride.getProviderName());
            } else {
                kpg = KeyPairGenerator.getInstance(algorithm);
            }
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[19]
                    + algorithm + " ", nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[58] + algorithm + stringTable[31]);
            }
        }

        return kpg;
    }

    /**
     * The provider comes from the key-size map and ProviderOverride is not consulted, so the
     * result depends on the one-time probing in KeySizeProviders.
     */
    static KeyPairGenerator getKeyPairGeneratorForKeySize(String algorithm,
            int keySize) throws NoSuchAlgorithmException {
        String provider = null;
        KeyPairGenerator kpg;

        try {
            // For a size the probe marked unsupported, the name is null.
            // KeyPairGenerator.getInstance rejects a null provider name with
            // IllegalArgumentException, which is not caught here.
            provider = CryptoUtil.getProviderNameForKeySize(keySize);
            kpg = KeyPairGenerator.getInstance(algorithm, provider);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + provider + stringTable[52]
                    + algorithm + " ", nspe);
        }

        return kpg;
    }

    /**
     * Follows the same selection rule as getCipher, and the log line records the provider actually
     * chosen.
     */
    static KeyAgreement getKeyAgreement(String algorithm)
            throws NoSuchAlgorithmException {

        KeyAgreement ka;
        try {
            if (ProviderOverride.isEnabled()) {
                ka = KeyAgreement.getInstance(algorithm, ProviderOverride.getProviderName());
            } else {
                ka = KeyAgreement.getInstance(algorithm);
            }
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[41]
                    + algorithm + " ", nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[21] + algorithm + stringTable[60] + ka.getProvider());
            }
        }

        return ka;
    }

    /**
     * Like getKeyPairGeneratorForKeySize, the provider comes from the key-size map, and an
     * unsupported size gives a null provider name.
     */
    static KeyAgreement getKeyAgreementForKeySize(String algorithm, int keySize)
            throws NoSuchAlgorithmException {
        String provider = null;
        KeyAgreement ka;

        try {
            provider = CryptoUtil.getProviderNameForKeySize(keySize);
            ka = KeyAgreement.getInstance(algorithm, provider);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + provider + stringTable[6]
                    + algorithm + " ", nspe);
        }

        return ka;
    }

    /**
     * Follows the same selection rule as getCipher. NoSuchAlgorithmException passes through
     * unchanged.
     */
    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {

        Mac mac;
        try {
            if (ProviderOverride.isEnabled()) {
                mac = Mac.getInstance(algorithm, ProviderOverride.getProviderName());
            } else {
                mac = Mac.getInstance(algorithm);
            }
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[18]
                    + algorithm + " ", nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[34] + algorithm + stringTable[31]);
            }
        }

        return mac;
    }

    /**
     * Follows the same selection rule as getCipher, and the log line records the provider actually
     * chosen.
     */
    static KeyFactory getKeyFactory(String algorithm)
            throws NoSuchAlgorithmException {

        KeyFactory kf;
        try {
            if (ProviderOverride.isEnabled()) {
                kf = KeyFactory.getInstance(algorithm, ProviderOverride.getProviderName());
            } else {
                kf = KeyFactory.getInstance(algorithm);
            }
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[69]
                    + algorithm + " ", nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[5] + algorithm + stringTable[60] + kf.getProvider());
            }
        }

        return kf;
    }

    /**
     * The provider comes from the key-size map, not from the override setting, so the same
     * null-name case as in getKeyPairGeneratorForKeySize applies.
     */
    static KeyFactory getKeyFactoryForKeySize(String algorithm, int keySize)
            throws NoSuchAlgorithmException {

        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance(algorithm,
                    CryptoUtil.getProviderNameForKeySize(keySize));
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[36]
                    + algorithm + " ", nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[44] + algorithm + stringTable[60] + kf.getProvider());
            }
        }

        return kf;
    }

    /**
     * Follows the same selection rule as getCipher, and the log line records the provider actually
     * chosen.
     */
    static AlgorithmParameters getAlgorithmParameters(String algorithm)
            throws NoSuchAlgorithmException {

        AlgorithmParameters algParams;
        try {
            if (ProviderOverride.isEnabled()) {
                algParams = AlgorithmParameters.getInstance(algorithm,
                        ProviderOverride.getProviderName());
            } else {
                algParams = AlgorithmParameters.getInstance(algorithm);
            }
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[11]
                    + ProviderOverride.getProviderName() + stringTable[13]
                    + algorithm + " ", nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[30] + algorithm + stringTable[37] + algParams.getProvider());
            }
        }

        return algParams;
    }

    /**
     * Each call returns a new digest instance, so callers can use it without sharing state.
     */
    static MessageDigest getFirstMessageDigest() {
        return getMessageDigest(stringTable[20]);
    }

    static MessageDigest getSecondMessageDigest() {
        return getMessageDigest(stringTable[55]);
    }

    /**
     * getMD5 and getSHA are aliases of the first and second digest getters, and each call creates
     * a new instance.
     */
    static MessageDigest getMD5() {
        return getFirstMessageDigest();
    }

    static MessageDigest getSHA() {
        return getSecondMessageDigest();
    }

    // digest of a peer's certificate, compared only with an earlier digest of this kind
    static MessageDigest getCertificateDigest() {
        return getMessageDigest("SHA-256");
    }

    /**
     * Both checked exceptions are wrapped in RuntimeException, so this method and its callers
     * declare none. An unknown digest name therefore fails as an unchecked error.
     */
    static MessageDigest getMessageDigest(String algorithm) {

        MessageDigest digest;
        try {
            if (ProviderOverride.isEnabled()) {
                digest = MessageDigest.getInstance(algorithm, ProviderOverride.getProviderName());
            } else {
                digest = MessageDigest.getInstance(algorithm);
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(
                    stringTable[8] + algorithm +
                            stringTable[61],
                    nsae);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[1] + algorithm +
                    stringTable[15] + ProviderOverride.getProviderName() + stringTable[32],
                    nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[9] + algorithm + stringTable[60] + digest.getProvider());
            }
        }

        return digest;
    }

    private CryptoUtil() {
    }

    /**
     * The result is the bit length of the RSA modulus, so a key with a 2048-bit modulus gives
     * 2048. A non-RSA key is first converted through a key factory, and any failure there surfaces
     * as a RuntimeException.
     */
    static int getKeySize(PublicKey key) {
        BigInteger modulus;
        if (key instanceof RSAPublicKey) {
            modulus = ((RSAPublicKey)key).getModulus();
        } else {
            modulus = getRSAPublicKeySpec(key).getModulus();
        }

        return modulus.bitLength();
    }

    /**
     * Delegates to getKeySize and behaves exactly like it.
     */
    static int getKeyLength(PublicKey key) {
        return getKeySize(key);
    }

    /**
     * An RSAPublicKey is read directly. Any other key is converted through a key factory, whose
     * algorithm name differs between the override and default paths.
     */
    static RSAPublicKeySpec getRSAPublicKeySpec(PublicKey key) {
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsaKey = (RSAPublicKey)key;
            return new RSAPublicKeySpec(rsaKey.getModulus(),
                    rsaKey.getPublicExponent());

        } else {

            try {
                KeyFactory fact;
                if (ProviderOverride.isEnabled()) {
                    fact = KeyFactory.getInstance(stringTable[59],
                            ProviderOverride.getProviderName());
                } else {
                    fact = KeyFactory.getInstance(stringTable[27]);
                }

                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(stringTable[66])) {
                        SSLLogger.fine(stringTable[71]
                                + fact.getProvider());
                    }
                }

                // getKeySpec converts a key whose class is not RSAPublicKey into a modulus and
                // exponent pair.
                return fact.getKeySpec(key, RSAPublicKeySpec.class);
            } catch (NoSuchProviderException nspe) {
                throw new RuntimeException(stringTable[11]
                        + ProviderOverride.getProviderName() + stringTable[4],
                        nspe);
            } catch (Exception e) {
                // The broad catch also wraps checked exceptions such as InvalidKeySpecException,
                // so callers see a single unchecked failure.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The curve helpers from here on are paired aliases that delegate to NamedCurve or
     * ECParameters without any checks of their own.
     */
    static ECParameterSpec getNamedCurveSpec(String curveName) {
        return NamedCurve.getECParameterSpec(curveName);
    }

    static ECParameterSpec getECParameterSpec(String curveName) {
        return getNamedCurveSpec(curveName);
    }

    static String getCurveName(ECParameterSpec params) {
        return ECParameters.getCurveName(params);
    }

    static ECPoint decodeECPoint(byte[] data, EllipticCurve curve)
            throws IOException {

        return ECParameters.decodePoint(data, curve);
    }

    static byte[] encodeECPoint(ECPoint point, EllipticCurve curve) {

        return ECParameters.encodePoint(point, curve);
    }

    static ECPoint decodePoint(byte[] data, EllipticCurve curve)
            throws IOException {
        return decodeECPoint(data, curve);
    }

    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        return encodeECPoint(point, curve);
    }

    /**
     * The override and default paths ask for different algorithm names from the table. Both
     * checked exceptions become unchecked errors.
     */
    static SecureRandom getSecureRandom() {
        SecureRandom random;

        try {
            if (ProviderOverride.isEnabled()) {
                random = SecureRandom.getInstance(stringTable[54],
                        ProviderOverride.getProviderName());
            } else {
                random = SecureRandom.getInstance(stringTable[53]);
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(stringTable[12]
                    + stringTable[53] + stringTable[32],
                    nsae);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(stringTable[14]
                    + stringTable[53] + stringTable[42] + ProviderOverride.getProviderName()
                    + stringTable[32], nspe);
        }

        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[66])) {
                SSLLogger.fine(
                        stringTable[45] + random.getAlgorithm() + stringTable[60] + random.getProvider());
            }
        }

        return random;
    }

    /**
     * Support is tested by initializing a new key-pair generator with the named curve and a new
     * SecureRandom. No result is cached, so every call repeats this work.
     */
    static boolean isCurveSupported(String name) {
        try {

            CryptoUtil.getKeyPairGenerator(stringTable[23]).initialize(
                    new ECGenParameterSpec(name), CryptoUtil.getSecureRandom());
            return true;
        } catch (Exception e) {
            // Exception also covers runtime failures, such as a missing override provider from the
            // getters, so a configuration error is reported as an unsupported curve.
            return false;
        }
    }

    static boolean isAvailableCurve(String name) {
        return isCurveSupported(name);
    }

    static String lastName;

} // end class CryptoUtil
