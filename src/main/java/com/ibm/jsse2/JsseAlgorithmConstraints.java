/*
 * Combines several algorithm constraint layers into one AlgorithmConstraints for TLS decisions.
 * The layers are an optional allowed-name list, the constraints from a socket's or engine's SSL
 * parameters, a fixed disabled list, an optional legacy disabled list, and a default list picked
 * from the crypto policy. Each permits overload walks the layers in that order and stops at the
 * first one that refuses, so a later layer sees only what every earlier layer accepted. The three
 * shared disabled layers are static and built once at class initialization. Per-instance state is
 * only the socket, list and legacy settings chosen by the constructor.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

final class JsseAlgorithmConstraints implements AlgorithmConstraints {
    /**
     * Constraints taken from the socket's or engine's SSLParameters, or passed in directly; null
     * means this layer is skipped.
     */
    private AlgorithmConstraints socketConstraints = null;
    /**
     * Set only by the constructors that take an algorithms array, and only when the socket or
     * engine is non-null; otherwise it stays null and is skipped.
     */
    private AlgorithmConstraints listConstraints = null;
    /**
     * When true, permits also consults legacyDisabledConstraints; passing withLegacy as false
     * clears it, which turns that layer off.
     */
    private boolean legacyEnabled = true;
    // XOR-encoded strings, decoded at class initialization
    private final static String[] encodedStrings = { decode(""), decode("") };
    /**
     * Declared after encodedStrings because static initializers run in textual order and these
     * constructors read its entries.
     */
    private final static AlgorithmConstraints disabledConstraints = new DisabledAlgorithmConstraints(encodedStrings[0], new CipherSuiteDecomposer());
    private final static AlgorithmConstraints legacyDisabledConstraints = new DisabledAlgorithmConstraints(encodedStrings[1], new CipherSuiteDecomposer(true));
    /**
     * The names this layer checks come from the nested class's policy-selected list.
     */
    private final static AlgorithmConstraints defaultDisabledConstraints = new DefaultDisabledConstraints(null, new CipherSuiteDecomposer(true));
    /**
     * Shared instance with no socket constraints and no allowed list, with the legacy layer on.
     */
    final static AlgorithmConstraints standardConstraints = new JsseAlgorithmConstraints(null);
    /**
     * Shared instance like standardConstraints but with the legacy layer off.
     */
    final static AlgorithmConstraints lenientConstraints = new JsseAlgorithmConstraints((SSLSocket)null, false);

    JsseAlgorithmConstraints(AlgorithmConstraints constraints) {
        this.socketConstraints = constraints;
    }

    /**
     * The socket's constraints are read once here, so this instance keeps the ones in effect at
     * construction.
     */
    JsseAlgorithmConstraints(SSLSocket socket, boolean withLegacy) {
        if (socket != null) {
            this.socketConstraints = socket.getSSLParameters().getAlgorithmConstraints();
        }
        if (!withLegacy) {
            this.legacyEnabled = false;
        }
    }

    JsseAlgorithmConstraints(SSLEngine engine, boolean withLegacy) {
        if (engine != null) {
            this.socketConstraints = engine.getSSLParameters().getAlgorithmConstraints();
        }
        if (!withLegacy) {
            this.legacyEnabled = false;
        }
    }

    /**
     * With a null socket the algorithms array is not used, leaving only the static disabled layers
     * and the legacy setting.
     */
    JsseAlgorithmConstraints(SSLSocket socket, String[] algorithms, boolean withLegacy) {
        if (socket != null) {
            this.socketConstraints = socket.getSSLParameters().getAlgorithmConstraints();
            this.listConstraints = new AllowedListConstraints(algorithms);
        }
        if (!withLegacy) {
            this.legacyEnabled = false;
        }
    }

    JsseAlgorithmConstraints(SSLEngine engine, String[] algorithms, boolean withLegacy) {
        if (engine != null) {
            this.socketConstraints = engine.getSSLParameters().getAlgorithmConstraints();
            this.listConstraints = new AllowedListConstraints(algorithms);
        }
        if (!withLegacy) {
            this.legacyEnabled = false;
        }
    }

    /**
     * XORs each character with a key that repeats every five positions, so characters 0 and 5 use
     * the same key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        // Starts permissive and narrows; each later check runs only while every earlier layer has
        // permitted, so a refusal also prevents the argument checks that later layers would throw.
        boolean permitted = true;
        if (this.listConstraints != null) {
            permitted = this.listConstraints.permits(primitives, algorithm, parameters);
        }
        if (permitted && this.socketConstraints != null) {
            permitted = this.socketConstraints.permits(primitives, algorithm, parameters);
        }
        if (permitted) {
            // The fixed disabled layer applies to every instance, whatever the constructor
            // arguments.
            permitted = disabledConstraints.permits(primitives, algorithm, parameters);
        }
        if (permitted && this.legacyEnabled) {
            permitted = legacyDisabledConstraints.permits(primitives, algorithm, parameters);
        }
        if (permitted) {
            permitted = defaultDisabledConstraints.permits(primitives, algorithm, parameters);
        }
        return permitted;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        // Same layer order as the name-based overload; the allowed-list layer accepts any key
        // here.
        boolean permitted = true;
        if (this.listConstraints != null) {
            permitted = this.listConstraints.permits(primitives, key);
        }
        if (permitted && this.socketConstraints != null) {
            permitted = this.socketConstraints.permits(primitives, key);
        }
        if (permitted) {
            permitted = disabledConstraints.permits(primitives, key);
        }
        if (permitted && this.legacyEnabled) {
            permitted = legacyDisabledConstraints.permits(primitives, key);
        }
        if (permitted) {
            permitted = defaultDisabledConstraints.permits(primitives, key);
        }
        return permitted;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        // Same short-circuit chain, passing the name, key and parameters to every layer.
        boolean permitted = true;
        if (this.listConstraints != null) {
            permitted = this.listConstraints.permits(primitives, algorithm, key, parameters);
        }
        if (permitted && this.socketConstraints != null) {
            permitted = this.socketConstraints.permits(primitives, algorithm, key, parameters);
        }
        if (permitted) {
            permitted = disabledConstraints.permits(primitives, algorithm, key, parameters);
        }
        if (permitted && this.legacyEnabled) {
            permitted = legacyDisabledConstraints.permits(primitives, algorithm, key, parameters);
        }
        if (permitted) {
            permitted = defaultDisabledConstraints.permits(primitives, algorithm, key, parameters);
        }
        return permitted;
    }

    private static class DefaultDisabledConstraints extends DisabledAlgorithmConstraints {
        private DefaultDisabledConstraints(String[] algorithms, AlgorithmDecomposer decomposer) {
            super(activeDisabledList, decomposer);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            // Throws for a null or empty primitive set, but only when every earlier layer in the
            // outer chain has permitted.
            if (primitives == null || primitives.isEmpty()) {
                throw new IllegalArgumentException(encodedStrings[0]);
            }
            // Only the name is checked, against the active list, using the decomposer given to the
            // constructor; parameters are not consulted.
            return checkAlgorithm(activeDisabledList, algorithm, this.decomposer);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            // Passes an empty name so the inherited check works from the key alone.
            return checkConstraints(primitives, "", key, null);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            // A non-empty name is required before the combined name and key check runs.
            if (algorithm == null || algorithm.length() == 0) {
                throw new IllegalArgumentException(encodedStrings[1]);
            }
            return checkConstraints(primitives, algorithm, key, parameters);
        }

        // XOR-decodes a string; single-character strings get an extra XOR first
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            // A one-character input is XORed twice at position 0: 0x6b, then 34, a net key of
            // 0x49.
            if (chars.length == 1) {
                chars[0] ^= 0x6b;
            }
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 10;
                        break;
                    case 3:
                        key = 2;
                        break;
                    default:
                        key = 107;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        private static final String[] primaryDisabledList = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };

        private static final String[] secondaryDisabledList = new String[] { decode("") };

        private static final String[] tertiaryDisabledList = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

        private static final String[] quaternaryDisabledList = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

        private static String[] activeDisabledList;
        static {
            // Policy level is tested before Suite B mode, so level 2 with Suite B mode 1 still
            // picks secondaryDisabledList; with neither set, the list is empty.
            if (CryptoPolicy.getPolicyLevel() == 1) {
                activeDisabledList = primaryDisabledList;
            } else if (CryptoPolicy.getPolicyLevel() == 2) {
                activeDisabledList = secondaryDisabledList;
            } else if (CryptoPolicy.getSuiteBMode() == 1) {
                activeDisabledList = tertiaryDisabledList;
            } else if (CryptoPolicy.getSuiteBMode() == 2) {
                activeDisabledList = quaternaryDisabledList;
            } else {
                activeDisabledList = new String[0];
            }
        }

        /**
         * Shadows the outer encodedStrings inside this class, so the exception messages above come
         * from this array.
         */
        private final static String[] encodedStrings = { decode(""), decode("") };
    }

    private static class AllowedListConstraints implements AlgorithmConstraints {
        /**
         * A null value means every name is refused.
         */
        private String[] allowedAlgorithms;

        /**
         * Shadows the outer encodedStrings; entries 0 and 1 are exception messages and entry 2 is
         * the separator used to trim names.
         */
        private final static String[] encodedStrings = { decode(""), decode(""), decode("") };

        AllowedListConstraints(String[] algorithms) {
            if (algorithms != null) {
                // Cloned so later changes to the caller's array do not alter this list.
                this.allowedAlgorithms = algorithms.clone();
            } else {
                this.allowedAlgorithms = null;
            }
        }

        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 117;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 88;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 9;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            // The name is validated before the primitives, so a call with both invalid reports the
            // name error.
            if (algorithm == null || algorithm.length() == 0) {
                throw new IllegalArgumentException(encodedStrings[0]);
            }
            if (primitives == null || primitives.isEmpty()) {
                throw new IllegalArgumentException(encodedStrings[1]);
            }
            // With no allowed names every algorithm is refused rather than permitted.
            if (this.allowedAlgorithms == null || this.allowedAlgorithms.length == 0) {
                return false;
            }
            // Keeps only the part before the separator, for example the first five characters if
            // it occurs at index 5; a separator at index 0 leaves the name whole.
            int i = algorithm.indexOf(encodedStrings[2]);
            if (i > 0) {
                algorithm = algorithm.substring(0, i);
            }
            for (String allowed : this.allowedAlgorithms) {
                // Whole-name match ignoring case, so a prefix of an allowed name does not match.
                if (algorithm.equalsIgnoreCase(allowed)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            // Keys are never filtered by this layer; only names are.
            return true;
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            if (algorithm == null || algorithm.length() == 0) {
                throw new IllegalArgumentException(encodedStrings[0]);
            }
            // After validating the name, only the name is checked; the key and parameters play no
            // part.
            return permits(primitives, algorithm, parameters);
        }
    }
}
