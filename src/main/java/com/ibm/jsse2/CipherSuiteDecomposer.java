package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.CipherSpec;
import com.ibm.jsse2.CipherSuite.CipherType;
import com.ibm.security.util.AlgorithmDecomposer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decomposes cipher suite names into the algorithms they are built from. Names that are not
 * cipher suites are handed to {@link AlgorithmDecomposer}.
 */
class CipherSuiteDecomposer extends AlgorithmDecomposer {
    private final boolean restricted;
    private static final String[] algorithmNames;

    static {
        // The algorithm names are stored as two packed strings of length-prefixed, masked segments.
        String[] names = new String[65];
        Arrays.fill(names, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u0004';
        int pos = -1;
        int key = 43;
        boolean secondPart = false;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                switch (idx % 7) {
                    case 0:
                        mask = 123;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 82;
                        break;
                    case 4:
                        mask = 37;
                        break;
                    case 5:
                        mask = 25;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            names[count++] = new String(chars).intern();
            if ((pos += segmentLength) < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = "".length();
            segmentLength = '\r';
            pos = -1;
            key = 6;
        }
        algorithmNames = names;
    }

    /**
     * Creates a decomposer; when {@code restricted} is {@code true}, fewer algorithms are
     * reported for a cipher suite.
     */
    CipherSuiteDecomposer(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * Creates an unrestricted decomposer.
     */
    CipherSuiteDecomposer() {
        this(false);
    }

    private Set<String> decomposeKeyExchange(CipherSuite.KeyExchange kt) {
        Set<String> algorithms = new HashSet<>();

        switch (kt) {
            case K_NULL:
                if (!restricted)
                    algorithms.add(algorithmNames[12]);
                break;

            case K_RSA:
                algorithms.add(algorithmNames[5]);
                break;

            case K_RSA_EXPORT:
                algorithms.add(algorithmNames[51]);
                algorithms.add(algorithmNames[58]);
                break;

            case K_DH_RSA:
                algorithms.add(algorithmNames[51]);
                algorithms.add(algorithmNames[36]);
                algorithms.add(algorithmNames[2]);
                algorithms.add(algorithmNames[41]);
                break;

            case K_DH_DSS:
                algorithms.add(algorithmNames[11]);
                algorithms.add(algorithmNames[1]);
                algorithms.add(algorithmNames[50]);
                algorithms.add(algorithmNames[63]);
                algorithms.add(algorithmNames[16]);
                break;

            case K_DHE_DSS:
                algorithms.add(algorithmNames[17]);
                algorithms.add(algorithmNames[33]);
                algorithms.add(algorithmNames[50]);
                algorithms.add(algorithmNames[59]);
                algorithms.add(algorithmNames[63]);
                algorithms.add(algorithmNames[3]);
                break;

            case K_DHE_RSA:
                algorithms.add(algorithmNames[51]);
                algorithms.add(algorithmNames[50]);
                algorithms.add(algorithmNames[4]);
                algorithms.add(algorithmNames[63]);
                algorithms.add(algorithmNames[54]);
                break;

            case K_DH_ANON:
                if (!restricted) {
                    algorithms.add(algorithmNames[26]);
                    algorithms.add(algorithmNames[50]);
                    algorithms.add(algorithmNames[63]);
                    algorithms.add(algorithmNames[6]);
                }
                break;

            case K_ECDH_ECDSA:
                algorithms.add(algorithmNames[23]);
                algorithms.add(algorithmNames[25]);
                algorithms.add(algorithmNames[30]);
                break;

            case K_ECDH_RSA:
                algorithms.add(algorithmNames[34]);
                algorithms.add(algorithmNames[51]);
                algorithms.add(algorithmNames[15]);
                break;

            case K_ECDHE_ECDSA:
                algorithms.add(algorithmNames[52]);
                algorithms.add(algorithmNames[21]);
                algorithms.add(algorithmNames[37]);
                break;

            case K_ECDHE_RSA:
                algorithms.add(algorithmNames[8]);
                algorithms.add(algorithmNames[51]);
                algorithms.add(algorithmNames[60]);
                break;

            case K_ECDH_ANON:
                if (!restricted) {
                    algorithms.add(algorithmNames[34]);
                    algorithms.add(algorithmNames[0]);
                    algorithms.add(algorithmNames[64]);
                }
                break;

            case K_KRB5:
                if (!restricted)
                    algorithms.add(algorithmNames[9]);
                break;

            case K_KRB5_EXPORT:
                if (!restricted)
                    algorithms.add(algorithmNames[56]);
                break;

            default:
                break;
        }

        return algorithms;
    }

    private Set<String> decomposeBulkCipher(CipherSpec be) {
        Set<String> algorithms = new HashSet<>();

        if (be.cipherName != null) {
            algorithms.addAll(super.decompose(be.cipherName));
        }

        switch (be) {
            case B_NULL:
                algorithms.add(algorithmNames[35]);
                break;
            case B_RC4_40:
                algorithms.add(algorithmNames[43]);
                break;
            case B_RC4_128:
                algorithms.add(algorithmNames[10]);
                break;
            case B_DES_40:
                algorithms.add(algorithmNames[27]);
                algorithms.add(algorithmNames[42]);
                break;
            case B_DES:
                algorithms.add(algorithmNames[14]);
                break;
            case B_3DES:
                algorithms.add(algorithmNames[62]);
                break;
            case B_AES_128:
                algorithms.add(algorithmNames[57]);
                break;
            case B_AES_256:
                algorithms.add(algorithmNames[39]);
                break;
            case B_AES_128_GCM:
                algorithms.add(algorithmNames[45]);
                break;
            case B_AES_256_GCM:
                algorithms.add(algorithmNames[32]);
                break;
            default:
                break;
        }

        return algorithms;
    }

    private Set<String> decomposeMac(CipherSuite.MacAlg mc, CipherSpec be) {
        Set<String> algorithms = new HashSet<>();

        if ((mc == CipherSuite.MacAlg.M_NULL) && (be.cipherType != CipherType.AEAD_CIPHER)) {
            algorithms.add(algorithmNames[7]);
        } else if (mc == CipherSuite.MacAlg.M_MD5) {
            algorithms.add(algorithmNames[20]);
            algorithms.add(algorithmNames[47]);
        } else if (mc == CipherSuite.MacAlg.M_SHA) {
            algorithms.add(algorithmNames[19]);
            algorithms.add(algorithmNames[28]);
            algorithms.add(algorithmNames[55]);
        } else if (mc == CipherSuite.MacAlg.M_SHA256) {
            algorithms.add(algorithmNames[31]);
            algorithms.add(algorithmNames[40]);
            algorithms.add(algorithmNames[49]);
        } else if (mc == CipherSuite.MacAlg.M_SHA384) {
            algorithms.add(algorithmNames[29]);
            algorithms.add(algorithmNames[46]);
            algorithms.add(algorithmNames[48]);
        }

        return algorithms;
    }

    private Set<String> decomposeHash(CipherSuite.HashAlg ha) {
        Set<String> algorithms = new HashSet<>();

        if (ha == CipherSuite.HashAlg.H_SHA256) {
            algorithms.add(algorithmNames[38]);
            algorithms.add(algorithmNames[22]);
            algorithms.add(algorithmNames[13]);
        } else if (ha == CipherSuite.HashAlg.H_SHA384) {
            algorithms.add(algorithmNames[18]);
            algorithms.add(algorithmNames[53]);
            algorithms.add(algorithmNames[61]);
        }

        return algorithms;
    }

    private Set<String> decomposeSuite(CipherSuite.KeyExchange keyExchange, CipherSpec be,
            CipherSuite.MacAlg mc, CipherSuite.HashAlg ha) {

        Set<String> algorithms = new HashSet<>();

        if (keyExchange != null) {
            algorithms.addAll(decomposeKeyExchange(keyExchange));
        }

        if (restricted) {
            return algorithms;
        }

        if (be != null) {
            algorithms.addAll(decomposeBulkCipher(be));
        }

        if (mc != null) {
            algorithms.addAll(decomposeMac(mc, be));
        }

        if (ha != null) {
            algorithms.addAll(decomposeHash(ha));
        }

        return algorithms;
    }

    @Override
    public Set<String> decompose(String algorithm) {
        if (algorithm.startsWith(algorithmNames[44])
                || algorithm.startsWith(algorithmNames[24])) {
            CipherSuite suite = null;
            try {
                suite = CipherSuite.valueOf(algorithm);
            } catch (IllegalArgumentException iae) {
                // no suitable cipher suite
            }

            if ((suite != null)
                    && (suite != CipherSuite.RENEGOTIATION_SCSV)) {
                return decomposeSuite(suite.keyExchange,
                                       suite.bulkCipher,
                                       suite.macAlg,
                                       suite.hashAlg);
            }
        }

        return super.decompose(algorithm);
    }

    private static IllegalArgumentException rethrowable(
            IllegalArgumentException cause) {
        return cause;
    }
}
