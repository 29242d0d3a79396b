/*
 * Breaks a cipher suite name into a set of algorithm name strings by looking it up as a
 * CipherSuite and joining the strings for its key exchange, bulk cipher, MAC and hash. Names that
 * do not start with either of two table prefixes, or that do not resolve to a suite, go to the
 * inherited AlgorithmDecomposer decomposition. Every string comes from a static table built once
 * when the class loads, and the per-instance restricted flag narrows which parts take part.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.HashAlgorithm;
import com.ibm.jsse2.CipherSuite.KeyExchange;
import com.ibm.jsse2.CipherSuite.MacAlgorithm;
import com.ibm.security.util.AlgorithmDecomposer;

import java.util.HashSet;
import java.util.Set;

class CipherSuiteDecomposer extends AlgorithmDecomposer {

    /**
     * Holds the names read by fixed index in every decompose method below; the static initializer
     * fills it once in decode order, so an entry's position is its identity and reordering the
     * decode would change every lookup.
     */
    private final static String[] algorithmNames;
    // Decodes the packed name table: two packed strings, each holding length-prefixed parts
    static {
        String[] names = new String[65];
        int index = 0;
        String packed = "";
        int length = "".length();
        char partLength = '\b';
        int offset = -1;
        // Per-packed-string value XORed into the cycling seven-entry key; it is reset when the
        // loop switches to the second packed string.
        int key = 95;
        boolean secondPacked = false;
        while (true) {
            // Moves offset past the length char to the first char of the part; starting at -1 with
            // partLength preset means the first part has no length char before it, e.g. chars 0 to
            // 7 for a preset of 8, then offset 8 holds the next length and the next part starts at
            // 9.
            offset++;
            final String encoded = packed.substring(offset, offset + partLength);
            char [] encodedChars = encoded.toCharArray();
            int i = 0;
            do {
                int keyChar;
                // The key position restarts at zero for each part because i is reset per part, not
                // per packed string.
                switch(i % 0x7) {
                case 0: keyChar = 0x4b; break;
                case 1: keyChar = 0x27; break;
                case 2: keyChar = 0x71; break;
                case 3: keyChar = 0x75; break;
                case 4: keyChar = 0x58; break;
                case 5: keyChar = 0x48; break;
                default: keyChar = 0x6e;
                }
                // XOR with the combined key recovers each char, since applying the same XOR twice
                // cancels it.
                encodedChars[i] ^= (keyChar ^ key);
                i++;
            } while (i < encodedChars.length);
            // Interning lets equal names from this table and from other code share one String
            // instance.
            final String decoded = new String(encodedChars).intern();
            names[index++] = decoded;

            offset += partLength;
            // Three outcomes: read the next part's length, switch to the second packed string with
            // fresh offset, length, first part length and key, or stop once both strings are used.
            if (offset < length) {
                partLength = packed.charAt(offset);
            } else if (!secondPacked) {
                packed = "";
                length = "".length();
                partLength = '\f';
                offset = -1;
                key = 16;
                secondPacked = true;
            } else {
                break;
            }
        }
        algorithmNames = names;
    }

    /**
     * When true, K_DH_ANON, K_ECDH_ANON, K_KRB5, K_KRB5_EXPORT and K_NULL add nothing, and the
     * bulk cipher, MAC and hash are not decomposed at all.
     */
    private final boolean restricted;

    CipherSuiteDecomposer(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * The no-argument form is unrestricted.
     */
    CipherSuiteDecomposer() {
        this(false);
    }

    /**
     * Each case adds a fixed group of table entries; entries that several cases share, such as
     * indexes 8 and 28, merge without duplicates when decomposeSuite unions the sets, and a
     * constant with no case returns an empty set.
     */
    private Set<String> decomposeKeyExchange(CipherSuite.KeyExchange keyExchange) {
        Set<String> componentSet = new HashSet<String>();
        switch (keyExchange) {
        case K_RSA:
            componentSet.add(algorithmNames[25]);
            break;
        case K_RSA_EXPORT:
            componentSet.add(algorithmNames[34]);
            componentSet.add(algorithmNames[45]);
            break;
        case K_DH_RSA:
            componentSet.add(algorithmNames[34]);
            componentSet.add(algorithmNames[3]);
            componentSet.add(algorithmNames[50]);
            componentSet.add(algorithmNames[39]);
            break;
        case K_DH_DSS:
            componentSet.add(algorithmNames[46]);
            componentSet.add(algorithmNames[17]);
            componentSet.add(algorithmNames[8]);
            componentSet.add(algorithmNames[28]);
            componentSet.add(algorithmNames[37]);
            break;
        case K_DHE_DSS:
            componentSet.add(algorithmNames[30]);
            componentSet.add(algorithmNames[52]);
            componentSet.add(algorithmNames[8]);
            componentSet.add(algorithmNames[40]);
            componentSet.add(algorithmNames[28]);
            componentSet.add(algorithmNames[62]);
            break;
        case K_DHE_RSA:
            componentSet.add(algorithmNames[34]);
            componentSet.add(algorithmNames[8]);
            componentSet.add(algorithmNames[20]);
            componentSet.add(algorithmNames[28]);
            componentSet.add(algorithmNames[4]);
            break;
        case K_DH_ANON:
            // Here and in the cases below, restricted mode leaves the set empty, so such suites
            // contribute no key exchange names.
            if (!restricted) {
                componentSet.add(algorithmNames[54]);
                componentSet.add(algorithmNames[8]);
                componentSet.add(algorithmNames[28]);
                componentSet.add(algorithmNames[47]);
            }
            break;
        case K_ECDH_ECDSA:
            componentSet.add(algorithmNames[58]);
            componentSet.add(algorithmNames[60]);
            componentSet.add(algorithmNames[36]);
            break;
        case K_ECDH_RSA:
            componentSet.add(algorithmNames[38]);
            componentSet.add(algorithmNames[34]);
            componentSet.add(algorithmNames[0]);
            break;
        case K_ECDHE_ECDSA:
            componentSet.add(algorithmNames[6]);
            componentSet.add(algorithmNames[27]);
            componentSet.add(algorithmNames[13]);
            break;
        case K_ECDHE_RSA:
            componentSet.add(algorithmNames[18]);
            componentSet.add(algorithmNames[34]);
            componentSet.add(algorithmNames[9]);
            break;
        case K_ECDH_ANON:
            if (!restricted) {
                componentSet.add(algorithmNames[38]);
                componentSet.add(algorithmNames[33]);
                componentSet.add(algorithmNames[51]);
            }
            break;
        case K_KRB5:
            if (!restricted) {
                componentSet.add(algorithmNames[26]);
            }
            break;
        case K_KRB5_EXPORT:
            if (!restricted) {
                componentSet.add(algorithmNames[59]);
            }
            break;
        case K_NULL:
            if (!restricted) {
                componentSet.add(algorithmNames[7]);
            }
            break;
        }

        return componentSet;
    }

    /**
     * Adds the inherited decomposition of the cipher's transformation string when one is set, then
     * one or two fixed table entries chosen by the constant.
     */
    private Set<String> decomposeBulkCipher(BulkCipher bulkCipher) {
        Set<String> componentSet = new HashSet<String>();
        if (bulkCipher.transformation != null) {
            componentSet.addAll(super.decompose(bulkCipher.transformation));
        }
        switch (bulkCipher) {
        case B_RC4_40:
            componentSet.add(algorithmNames[43]);
            break;
        case B_RC4_128:
            componentSet.add(algorithmNames[56]);
            break;
        case B_DES_40:
            componentSet.add(algorithmNames[61]);
            componentSet.add(algorithmNames[53]);
            break;
        case B_DES:
            componentSet.add(algorithmNames[57]);
            break;
        case B_3DES:
            componentSet.add(algorithmNames[63]);
            break;
        case B_AES_128:
            componentSet.add(algorithmNames[12]);
            break;
        case B_AES_256:
            componentSet.add(algorithmNames[48]);
            break;
        case B_AES_128_GCM:
            componentSet.add(algorithmNames[49]);
            break;
        case B_AES_256_GCM:
            componentSet.add(algorithmNames[5]);
            break;
        case B_NULL:
            componentSet.add(algorithmNames[32]);
            break;
        }

        return componentSet;
    }

    private Set<String> decomposeMac(MacAlgorithm macAlgorithm, BulkCipher bulkCipher) {
        Set<String> componentSet = new HashSet<String>();
        // A null MAC adds an entry only for non-AEAD ciphers, so an AEAD suite with M_NULL
        // contributes nothing here.
        if (macAlgorithm == MacAlgorithm.M_NULL &&
                bulkCipher.cipherType != CipherType.AEAD_CIPHER) {
            componentSet.add(algorithmNames[14]);
        }
        if (macAlgorithm == MacAlgorithm.M_MD5) {
            componentSet.add(algorithmNames[23]);
            componentSet.add(algorithmNames[19]);
        }
        if (macAlgorithm == MacAlgorithm.M_SHA) {
            componentSet.add(algorithmNames[35]);
            componentSet.add(algorithmNames[15]);
            componentSet.add(algorithmNames[2]);
        }
        if (macAlgorithm == MacAlgorithm.M_SHA256) {
            componentSet.add(algorithmNames[1]);
            componentSet.add(algorithmNames[42]);
            componentSet.add(algorithmNames[31]);
        }
        if (macAlgorithm == MacAlgorithm.M_SHA384) {
            componentSet.add(algorithmNames[11]);
            componentSet.add(algorithmNames[16]);
            componentSet.add(algorithmNames[29]);
        }

        return componentSet;
    }

    /**
     * Only H_SHA256 and H_SHA384 add entries; any other hash value returns an empty set.
     */
    private Set<String> decomposeHash(HashAlgorithm hashAlgorithm) {
        Set<String> componentSet = new HashSet<String>();
        if (hashAlgorithm == HashAlgorithm.H_SHA256) {
            componentSet.add(algorithmNames[22]);
            componentSet.add(algorithmNames[24]);
            componentSet.add(algorithmNames[64]);
        }
        if (hashAlgorithm == HashAlgorithm.H_SHA384) {
            componentSet.add(algorithmNames[55]);
            componentSet.add(algorithmNames[44]);
            componentSet.add(algorithmNames[41]);
        }

        return componentSet;
    }

    /**
     * Unions the part sets; only the key exchange is decomposed in restricted mode, so for example
     * a restricted instance given K_DH_ANON returns an empty set.
     */
    private Set<String> decomposeSuite(KeyExchange keyExchange,
            BulkCipher bulkCipher, MacAlgorithm macAlgorithm, HashAlgorithm hashAlgorithm) {
        Set<String> componentSet = new HashSet<String>();
        if (keyExchange != null) {
            componentSet.addAll(decomposeKeyExchange(keyExchange));
        }
        if (!restricted) {
            if (bulkCipher != null) {
                componentSet.addAll(decomposeBulkCipher(bulkCipher));
            }
            if (macAlgorithm != null) {
                componentSet.addAll(decomposeMac(macAlgorithm, bulkCipher));
            }
            if (hashAlgorithm != null) {
                componentSet.addAll(decomposeHash(hashAlgorithm));
            }
        }

        return componentSet;
    }

    @Override
    public Set<String> decompose(String algorithm) {
        // Only names starting with one of two table prefixes are tried as cipher suites; all
        // others skip the lookup.
        if (algorithm.startsWith(algorithmNames[10]) ||
                algorithm.startsWith(algorithmNames[21])) {
            CipherSuite suite = null;
            // An unknown name makes forName throw, which leaves suite null and sends the name to
            // the inherited decomposition.
            try {
                suite = CipherSuite.forName(algorithm);
            } catch (IllegalArgumentException iae) {
                // not a known cipher suite; fall back to the generic decomposition
            }
            // TLS_EMPTY_RENEGOTIATION_INFO_SCSV is a CipherSuite constant but is excluded here, so
            // it is decomposed like any plain algorithm name.
            if (suite != null &&
                    suite != CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV) {
                return decomposeSuite(suite.keyExchange,
                        suite.bulkCipher, suite.macAlg, suite.hashAlg);
            }
        }
        // Reached for names without a matching prefix, unknown suites and the excluded suite.
        return super.decompose(algorithm);
    }
}
