/*
 * Builds a static table with one immutable CipherSuite per known suite and registers each suite by
 * name and by two-byte id; the nested enums describe key exchange, bulk cipher, record MAC, hash
 * and PRF. The constructor derives from these parts whether a suite is exportable, the protocol
 * range it fits and its PRF. A lookup by name fails on an unknown name, while a lookup by id makes
 * a new unknown suite. Whether a suite can be used combines two checks: isPermitted applies the
 * crypto policy, and isAvailable probes JCE for the cipher and, for EC suites, for ECDH, caching
 * each answer.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.CipherSuite.CipherSpec.*;
import static com.ibm.jsse2.CipherSuite.HashAlg.*;
import static com.ibm.jsse2.CipherSuite.KeyExchange.*;
import static com.ibm.jsse2.CipherSuite.MacAlg.*;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

/*
 * The cipher suites the provider knows (SSLv3 to TLS 1.2): id, name,
 * key exchange, bulk cipher, MAC, PRF and the protocol range each may be
 * used in. Suites of priority 300 and above are enabled by default.
 */
final class CipherSuite implements Comparable<CipherSuite> {

    /**
     * Insertion-ordered, so allSuites returns the suites in table order; registering a name twice
     * replaces the earlier suite.
     */
    private static final Map<String, CipherSuite> nameMap = new LinkedHashMap<String, CipherSuite>();
    /**
     * Keyed by the 16-bit id, the first byte times 256 plus the second, as read from or written to
     * handshake messages.
     */
    private static final Map<Integer, CipherSuite> idMap = new HashMap<Integer, CipherSuite>();

    /**
     * SSL_NULL_WITH_NULL_NULL, the only registered suite with allowed false, because its id is 0.
     */
    static final CipherSuite C_NULL;
    static final CipherSuite RENEGOTIATION_SCSV;
    static final CipherSpec NULL = B_NULL;

    /**
     * Null until isEcAvailable first probes for ECDH; after that it holds the cached answer.
     */
    private static Boolean ecAvailable;

    /**
     * Two-byte wire id; write in CipherSuiteList sends the high byte first.
     */
    final int id;
    final String name;
    /**
     * A higher value sorts first: 549 to 599 for the first table block, 254 to 299 for the second,
     * 1 for the null suite and 0 for unknown suites.
     */
    final int priority;
    final KeyExchange keyExchange;
    final CipherSpec bulkCipher;
    final MacAlg macAlg;
    final HashAlg hashAlg;
    final PrfAlg prfAlg;
    /**
     * Derived in the constructor; a true value sets obsoleted to TLS 1.1.
     */
    final boolean exportable;
    /**
     * False only for the null suite and for unknown suites made by valueOf(int, int); isAvailable
     * then always fails.
     */
    final boolean allowed;
    // protocol version values: first one the suite may be used with, first one it may not
    final int supported;
    final int obsoleted;

    enum KeyExchange {
        /**
         * The name string is what toString returns, for example "DH_anon" for K_DH_ANON.
         */
        K_NULL("NULL", false), K_RSA("RSA", false), K_RSA_EXPORT("RSA_EXPORT", false),
        K_RSA_FIPS("RSA_FIPS", false), K_DH_RSA("DH_RSA", false), K_DH_DSS("DH_DSS", false),
        K_DHE_DSS("DHE_DSS", false), K_DHE_RSA("DHE_RSA", false), K_DH_ANON("DH_anon", false),
        K_ECDH_ECDSA("ECDH_ECDSA", true), K_ECDH_RSA("ECDH_RSA", true),
        K_ECDHE_ECDSA("ECDHE_ECDSA", true), K_ECDHE_RSA("ECDHE_RSA", true),
        K_ECDH_ANON("ECDH_anon", true), K_KRB5("KRB5", false), K_KRB5_EXPORT("KRB5_EXPORT", false);

        final String name;
        /**
         * EC suites also need an ECDH key agreement to be available, and
         * CipherSuiteList.hasEcSuite reads this flag.
         */
        final boolean isEC;

        KeyExchange(String name, boolean isEC) {
            this.name = name;
            this.isEC = isEC;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * cipherType selects the AEAD suites in Suite B mode and sets explicitIv for block ciphers.
     */
    enum CipherType {
        STREAM_CIPHER, BLOCK_CIPHER, AEAD_CIPHER
    }

    // bulk ciphers: JCA transformation, key size in bytes, IV length in bytes
    enum CipherSpec {
        /**
         * B_NULL has no transformation, so it is enabled and available without asking JCE.
         */
        B_NULL(null, CipherType.STREAM_CIPHER, 0, 0),
        B_RC4_40("RC4", CipherType.STREAM_CIPHER, 5, 0),
        B_RC4_128("RC4", CipherType.STREAM_CIPHER, 16, 0),
        B_DES_40("DES/CBC/NoPadding", CipherType.BLOCK_CIPHER, 5, 8),
        B_DES("DES/CBC/NoPadding", CipherType.BLOCK_CIPHER, 8, 8),
        B_3DES("DESede/CBC/NoPadding", CipherType.BLOCK_CIPHER, 24, 8),
        B_AES_128("AES/CBC/NoPadding", CipherType.BLOCK_CIPHER, 16, 16),
        B_AES_256("AES/CBC/NoPadding", CipherType.BLOCK_CIPHER, 32, 16),
        B_AES_128_GCM("AES/GCM/NoPadding", CipherType.AEAD_CIPHER, 16, 0),
        B_AES_256_GCM("AES/GCM/NoPadding", CipherType.AEAD_CIPHER, 32, 0);

        final String cipherName;
        final CipherType cipherType;
        final int keySize;
        final int ivLength;
        // CBC ciphers carry an explicit IV in each record from TLS 1.1 on
        final boolean explicitIv;
        // the key size is within the JCE policy
        final boolean enabled;
        /**
         * Set lazily by isAvailable; null means the cipher has not been probed yet.
         */
        private Boolean available;

        CipherSpec(String cipherName, CipherType cipherType, int keySize, int ivLength) {
            this.cipherName = cipherName;
            this.cipherType = cipherType;
            this.keySize = keySize;
            this.ivLength = ivLength;
            // Only the CBC constants get explicitIv; stream and GCM ciphers do not.
            this.explicitIv = cipherType == CipherType.BLOCK_CIPHER;
            boolean ok;
            try {
                // getMaxAllowedKeyLength counts bits, so B_AES_256 needs 256 and B_3DES needs 192;
                // the null cipher is always enabled, and an algorithm JCE does not know counts as
                // disabled.
                ok = cipherName == null
                        || Cipher.getMaxAllowedKeyLength(cipherName) >= keySize * 8;
            } catch (GeneralSecurityException e) {
                ok = false;
            }
            this.enabled = ok;
        }

        /**
         * Probed once per constant under that constant's own lock: a cipher disabled by policy is
         * never probed, and a failed Cipher.getInstance marks the cipher unavailable for good.
         */
        synchronized boolean isAvailable() {
            if (available == null) {
                boolean ok = enabled;
                if (ok && cipherName != null) {
                    try {
                        Cipher.getInstance(cipherName);
                    } catch (GeneralSecurityException e) {
                        ok = false;
                    }
                }
                available = ok;
            }
            return available;
        }

        @Override
        public String toString() {
            // B_AES_128_GCM prints as "AES/GCM/NoPadding/128"; keySize is in bytes, hence the
            // factor 8.
            return cipherName == null ? "NULL" : cipherName + "/" + keySize * 8;
        }
    }

    // record MACs: MAC length, hash block size, minimal hash padding
    enum MacAlg {
        M_NULL(0, 0, 0), M_MD5(16, 64, 9), M_SHA(20, 64, 9),
        M_SHA256(32, 64, 9), M_SHA384(48, 128, 17);

        final int macLength;
        final int keyLength;
        final int ivLength;

        /**
         * M_SHA384, for example, stores 48, 128 and 17 in macLength, keyLength and ivLength.
         */
        MacAlg(int macLength, int keyLength, int ivLength) {
            this.macLength = macLength;
            this.keyLength = keyLength;
            this.ivLength = ivLength;
        }
    }

    // hash of the TLS 1.2 suites
    enum HashAlg {
        H_SHA256, H_SHA384
    }

    // TLS 1.2 PRF: hash algorithm, its length and block size
    enum PrfAlg {
        P_NONE("NONE", 0, 0), P_SHA256("SHA-256", 32, 64), P_SHA384("SHA-384", 48, 128);

        private final String hashAlg;
        private final int hashLength;
        private final int blockSize;

        PrfAlg(String hashAlg, int hashLength, int blockSize) {
            this.hashAlg = hashAlg;
            this.hashLength = hashLength;
            this.blockSize = blockSize;
        }

        String getPrfHashAlg() {
            return hashAlg;
        }

        int getPrfHashLength() {
            return hashLength;
        }

        int getPrfBlockSize() {
            return blockSize;
        }
    }

    /**
     * Used by add for the table and by valueOf(int, int) for unknown ids; every field except the
     * arguments is derived here.
     */
    private CipherSuite(String name, int id, int priority, KeyExchange keyExchange,
            CipherSpec bulkCipher, MacAlg macAlg, HashAlg hashAlg, boolean allowed) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        this.macAlg = macAlg;
        this.hashAlg = hashAlg;
        this.allowed = allowed;
        // Either an export key exchange or a 40-bit cipher makes a suite exportable;
        // SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA uses K_DHE_RSA but is exportable through B_DES_40.
        this.exportable = keyExchange == K_RSA_EXPORT || keyExchange == K_KRB5_EXPORT
                || bulkCipher == B_RC4_40 || bulkCipher == B_DES_40;
        // Suites with a TLS 1.2 hash start at TLS 1.2; all other suites start at SSL 3.0.
        this.supported = hashAlg != null ? ProtocolVersion.TLS12.value : ProtocolVersion.SSL3.value;
        if (exportable) {
            // Export suites may therefore run only below TLS 1.1, and DES suites only below TLS
            // 1.2.
            this.obsoleted = ProtocolVersion.TLS11.value;
        } else if (bulkCipher == B_DES) {
            this.obsoleted = ProtocolVersion.TLS12.value;
        } else {
            // 0xFFFF is above every SSL and TLS version number, so these suites have no upper
            // limit.
            this.obsoleted = 0xFFFF;
        }
        if (hashAlg == H_SHA384) {
            this.prfAlg = PrfAlg.P_SHA384;
        } else {
            // Apart from the SHA-384 suites, a suite whose obsoleted value is above TLS12.value
            // gets the SHA-256 PRF even without a hash of its own, as TLS_RSA_WITH_AES_128_CBC_SHA
            // does; DES and export suites, obsoleted at or before TLS 1.2, get P_NONE.
            this.prfAlg = obsoleted > ProtocolVersion.TLS12.value ? PrfAlg.P_SHA256 : PrfAlg.P_NONE;
        }
    }

    private static CipherSuite add(String name, int id, int priority, KeyExchange keyExchange,
            CipherSpec bulkCipher, MacAlg macAlg, HashAlg hashAlg) {
        CipherSuite suite = new CipherSuite(name, id, priority, keyExchange, bulkCipher, macAlg, hashAlg,
                id != 0);
        nameMap.put(name, suite);
        idMap.put(id, suite);
        return suite;
    }

    /**
     * Both a null name and an unknown name throw IllegalArgumentException instead of returning
     * null, so callers need not check the result.
     */
    static CipherSuite valueOf(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name must not be null");
        }
        CipherSuite suite = nameMap.get(name);
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported ciphersuite " + name);
        }
        return suite;
    }

    // a suite id not in the table gives an unknown suite that is never available
    static CipherSuite valueOf(int id1, int id2) {
        // The masks undo sign extension of the bytes: (byte) 0xC0 and (byte) 0x2C give 0xC02C,
        // which is TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384.
        int id = (id1 & 0xFF) << 8 | (id2 & 0xFF);
        CipherSuite suite = idMap.get(id);
        if (suite == null) {
            // Unknown ids are not registered, so each call builds a new object, named for example
            // "Unknown 0x12:0x34", with priority 0 and allowed false; because CipherSuite does not
            // override equals, such a suite matches no other suite in list lookups.
            suite = new CipherSuite(String.format("Unknown 0x%02X:0x%02X", id1 & 0xFF, id2 & 0xFF),
                    id, 0, K_NULL, B_NULL, M_NULL, null, false);
        }
        return suite;
    }

    static CipherSuite[] allSuites() {
        // The result includes the renegotiation SCSV and the null suite; callers filter it by
        // allowed, priority and availability.
        Collection<CipherSuite> suites = nameMap.values();
        return suites.toArray(new CipherSuite[suites.size()]);
    }

    // whether the crypto policy in force lets the suite be used
    static boolean isPermitted(CipherSuite suite) {
        // The three policy modes are tested in this order, and the first one that applies decides
        // alone. Strict mode accepts only 3DES or AES suites without export, MD5, anonymous or
        // KRB5 key exchange: TLS_RSA_WITH_AES_128_CBC_SHA passes, while SSL_RSA_WITH_RC4_128_SHA
        // and the NULL-cipher suites fail.
        if (CryptoPolicy.isStrict()) {
            return !suite.exportable && suite.macAlg != M_MD5 && suite.keyExchange != K_DH_ANON
                    && suite.keyExchange != K_ECDH_ANON && suite.keyExchange != K_KRB5
                    && (suite.bulkCipher == B_3DES || (suite.bulkCipher.cipherName != null
                            && suite.bulkCipher.cipherName.startsWith("AES")));
        }
        if (CryptoPolicy.getSuiteBMode() != 0) {
            // Suite B mode leaves just two suites of the table: the ECDHE_ECDSA AES-GCM ones.
            return suite.keyExchange == K_ECDHE_ECDSA && suite.bulkCipher.cipherType == CipherType.AEAD_CIPHER;
        }
        if (CryptoPolicy.getPolicyLevel() == 1) {
            // Policy level 1 keeps only the suites whose supported version is TLS 1.2, meaning
            // those with a TLS 1.2 hash, and drops the anonymous ones among them.
            return suite.supported == ProtocolVersion.TLS12.value && suite.keyExchange != K_DH_ANON
                    && suite.keyExchange != K_ECDH_ANON;
        }
        return true;
    }

    boolean isAvailable() {
        // A suite is usable only if it is allowed, its bulk cipher is enabled by policy and can be
        // instantiated, and, for EC key exchange, ECDH is present; isPermitted is a separate
        // check.
        if (!allowed || !bulkCipher.isAvailable()) {
            return false;
        }
        return !keyExchange.isEC || isEcAvailable();
    }

    /**
     * One probe serves the whole class and is shared by all EC suites; the static lock keeps two
     * threads from probing at once.
     */
    private static synchronized boolean isEcAvailable() {
        if (ecAvailable == null) {
            try {
                KeyAgreement.getInstance("ECDH");
                ecAvailable = true;
            } catch (GeneralSecurityException e) {
                ecAvailable = false;
            }
        }
        return ecAvailable;
    }

    // 1 for the SHA-256 suites of TLS 1.2, 2 for the SHA-384 ones, else 0
    int getHashId() {
        // Relies on enum order: H_SHA256 has ordinal 0 and gives 1, and H_SHA384 has ordinal 1 and
        // gives 2, so reordering HashAlg would change these ids.
        return hashAlg == null ? 0 : hashAlg.ordinal() + 1;
    }

    // the hash id of the suites signed with ECDSA, else 0
    int getSigningId() {
        // TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 gives 1; TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256
        // gives 0 despite its hash.
        return (keyExchange == K_ECDHE_ECDSA || keyExchange == K_ECDH_ECDSA) ? getHashId() : 0;
    }

    @Override
    public int compareTo(CipherSuite other) {
        // Sorts by descending priority, so 599 comes before 549; priorities are small non-negative
        // numbers, so the subtraction cannot overflow.
        return other.priority - priority;
    }

    @Override
    public String toString() {
        // The standard suite name, which is also the key in nameMap.
        return name;
    }

    static {
        // The pre-decrement gives the first suite 599 and each later suite one less, so table
        // order is priority order.
        int p = 600;
        add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xc02c, --p, K_ECDHE_ECDSA, B_AES_256_GCM, M_NULL, H_SHA384);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xc02b, --p, K_ECDHE_ECDSA, B_AES_128_GCM, M_NULL, H_SHA256);
        add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xc030, --p, K_ECDHE_RSA, B_AES_256_GCM, M_NULL, H_SHA384);
        add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xc02f, --p, K_ECDHE_RSA, B_AES_128_GCM, M_NULL, H_SHA256);
        add("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009d, --p, K_RSA, B_AES_256_GCM, M_NULL, H_SHA384);
        add("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009c, --p, K_RSA, B_AES_128_GCM, M_NULL, H_SHA256);
        add("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 0xc02e, --p, K_ECDH_ECDSA, B_AES_256_GCM, M_NULL, H_SHA384);
        add("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 0xc02d, --p, K_ECDH_ECDSA, B_AES_128_GCM, M_NULL, H_SHA256);
        add("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", 0xc032, --p, K_ECDH_RSA, B_AES_256_GCM, M_NULL, H_SHA384);
        add("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 0xc031, --p, K_ECDH_RSA, B_AES_128_GCM, M_NULL, H_SHA256);
        add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009f, --p, K_DHE_RSA, B_AES_256_GCM, M_NULL, H_SHA384);
        add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009e, --p, K_DHE_RSA, B_AES_128_GCM, M_NULL, H_SHA256);
        add("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 0x00a3, --p, K_DHE_DSS, B_AES_256_GCM, M_NULL, H_SHA384);
        add("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 0x00a2, --p, K_DHE_DSS, B_AES_128_GCM, M_NULL, H_SHA256);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xc024, --p, K_ECDHE_ECDSA, B_AES_256, M_SHA384, H_SHA384);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xc023, --p, K_ECDHE_ECDSA, B_AES_128, M_SHA256, H_SHA256);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xc028, --p, K_ECDHE_RSA, B_AES_256, M_SHA384, H_SHA384);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xc027, --p, K_ECDHE_RSA, B_AES_128, M_SHA256, H_SHA256);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003d, --p, K_RSA, B_AES_256, M_SHA256, H_SHA256);
        add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003c, --p, K_RSA, B_AES_128, M_SHA256, H_SHA256);
        add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 0xc026, --p, K_ECDH_ECDSA, B_AES_256, M_SHA384, H_SHA384);
        add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 0xc025, --p, K_ECDH_ECDSA, B_AES_128, M_SHA256, H_SHA256);
        add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 0xc02a, --p, K_ECDH_RSA, B_AES_256, M_SHA384, H_SHA384);
        add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 0xc029, --p, K_ECDH_RSA, B_AES_128, M_SHA256, H_SHA256);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006b, --p, K_DHE_RSA, B_AES_256, M_SHA256, H_SHA256);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067, --p, K_DHE_RSA, B_AES_128, M_SHA256, H_SHA256);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 0x006a, --p, K_DHE_DSS, B_AES_256, M_SHA256, H_SHA256);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 0x0040, --p, K_DHE_DSS, B_AES_128, M_SHA256, H_SHA256);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xc00a, --p, K_ECDHE_ECDSA, B_AES_256, M_SHA, null);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xc009, --p, K_ECDHE_ECDSA, B_AES_128, M_SHA, null);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xc014, --p, K_ECDHE_RSA, B_AES_256, M_SHA, null);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xc013, --p, K_ECDHE_RSA, B_AES_128, M_SHA, null);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, --p, K_RSA, B_AES_256, M_SHA, null);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002f, --p, K_RSA, B_AES_128, M_SHA, null);
        add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 0xc005, --p, K_ECDH_ECDSA, B_AES_256, M_SHA, null);
        add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 0xc004, --p, K_ECDH_ECDSA, B_AES_128, M_SHA, null);
        add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 0xc00f, --p, K_ECDH_RSA, B_AES_256, M_SHA, null);
        add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 0xc00e, --p, K_ECDH_RSA, B_AES_128, M_SHA, null);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, --p, K_DHE_RSA, B_AES_256, M_SHA, null);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, --p, K_DHE_RSA, B_AES_128, M_SHA, null);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038, --p, K_DHE_DSS, B_AES_256, M_SHA, null);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032, --p, K_DHE_DSS, B_AES_128, M_SHA, null);
        add("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 0xc008, --p, K_ECDHE_ECDSA, B_3DES, M_SHA, null);
        add("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 0xc012, --p, K_ECDHE_RSA, B_3DES, M_SHA, null);
        add("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 0x000a, --p, K_RSA, B_3DES, M_SHA, null);
        add("SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA", 0xfeff, --p, K_RSA_FIPS, B_3DES, M_SHA, null);
        add("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 0xc003, --p, K_ECDH_ECDSA, B_3DES, M_SHA, null);
        add("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 0xc00d, --p, K_ECDH_RSA, B_3DES, M_SHA, null);
        add("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 0x0016, --p, K_DHE_RSA, B_3DES, M_SHA, null);
        add("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 0x0013, --p, K_DHE_DSS, B_3DES, M_SHA, null);
        // The SCSV is an allowed suite with a null cipher and null key exchange, at priority 549.
        RENEGOTIATION_SCSV = add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00ff, --p, K_NULL, B_NULL, M_NULL, null);

        // The second block restarts at 299, below the 300 cut-off that CipherSuiteList.getStrong
        // uses, so these suites are left out of the strong list.
        p = 300;
        add("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", 0xc007, --p, K_ECDHE_ECDSA, B_RC4_128, M_SHA, null);
        add("TLS_ECDHE_RSA_WITH_RC4_128_SHA", 0xc011, --p, K_ECDHE_RSA, B_RC4_128, M_SHA, null);
        add("SSL_RSA_WITH_RC4_128_SHA", 0x0005, --p, K_RSA, B_RC4_128, M_SHA, null);
        add("TLS_ECDH_ECDSA_WITH_RC4_128_SHA", 0xc002, --p, K_ECDH_ECDSA, B_RC4_128, M_SHA, null);
        add("TLS_ECDH_RSA_WITH_RC4_128_SHA", 0xc00c, --p, K_ECDH_RSA, B_RC4_128, M_SHA, null);
        add("SSL_RSA_WITH_RC4_128_MD5", 0x0004, --p, K_RSA, B_RC4_128, M_MD5, null);
        add("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 0x00a7, --p, K_DH_ANON, B_AES_256_GCM, M_NULL, H_SHA384);
        add("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 0x00a6, --p, K_DH_ANON, B_AES_128_GCM, M_NULL, H_SHA256);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA256", 0x006d, --p, K_DH_ANON, B_AES_256, M_SHA256, H_SHA256);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA256", 0x006c, --p, K_DH_ANON, B_AES_128, M_SHA256, H_SHA256);
        add("TLS_ECDH_anon_WITH_AES_256_CBC_SHA", 0xc019, --p, K_ECDH_ANON, B_AES_256, M_SHA, null);
        add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xc018, --p, K_ECDH_ANON, B_AES_128, M_SHA, null);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA", 0x003a, --p, K_DH_ANON, B_AES_256, M_SHA, null);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034, --p, K_DH_ANON, B_AES_128, M_SHA, null);
        add("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", 0xc017, --p, K_ECDH_ANON, B_3DES, M_SHA, null);
        add("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 0x001b, --p, K_DH_ANON, B_3DES, M_SHA, null);
        add("TLS_ECDH_anon_WITH_RC4_128_SHA", 0xc016, --p, K_ECDH_ANON, B_RC4_128, M_SHA, null);
        add("SSL_DH_anon_WITH_RC4_128_MD5", 0x0018, --p, K_DH_ANON, B_RC4_128, M_MD5, null);
        add("SSL_RSA_WITH_DES_CBC_SHA", 0x0009, --p, K_RSA, B_DES, M_SHA, null);
        add("SSL_DHE_RSA_WITH_DES_CBC_SHA", 0x0015, --p, K_DHE_RSA, B_DES, M_SHA, null);
        add("SSL_DHE_DSS_WITH_DES_CBC_SHA", 0x0012, --p, K_DHE_DSS, B_DES, M_SHA, null);
        add("SSL_DH_anon_WITH_DES_CBC_SHA", 0x001a, --p, K_DH_ANON, B_DES, M_SHA, null);
        add("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0008, --p, K_RSA_EXPORT, B_DES_40, M_SHA, null);
        add("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 0x0014, --p, K_DHE_RSA, B_DES_40, M_SHA, null);
        add("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 0x0011, --p, K_DHE_DSS, B_DES_40, M_SHA, null);
        add("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 0x0019, --p, K_DH_ANON, B_DES_40, M_SHA, null);
        add("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 0x0003, --p, K_RSA_EXPORT, B_RC4_40, M_MD5, null);
        add("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", 0x0017, --p, K_DH_ANON, B_RC4_40, M_MD5, null);
        add("TLS_RSA_WITH_NULL_SHA256", 0x003b, --p, K_RSA, B_NULL, M_SHA256, H_SHA256);
        add("TLS_ECDHE_ECDSA_WITH_NULL_SHA", 0xc006, --p, K_ECDHE_ECDSA, B_NULL, M_SHA, null);
        add("TLS_ECDHE_RSA_WITH_NULL_SHA", 0xc010, --p, K_ECDHE_RSA, B_NULL, M_SHA, null);
        add("SSL_RSA_WITH_NULL_SHA", 0x0002, --p, K_RSA, B_NULL, M_SHA, null);
        add("TLS_ECDH_ECDSA_WITH_NULL_SHA", 0xc001, --p, K_ECDH_ECDSA, B_NULL, M_SHA, null);
        add("TLS_ECDH_RSA_WITH_NULL_SHA", 0xc00b, --p, K_ECDH_RSA, B_NULL, M_SHA, null);
        add("TLS_ECDH_anon_WITH_NULL_SHA", 0xc015, --p, K_ECDH_ANON, B_NULL, M_SHA, null);
        add("SSL_RSA_WITH_NULL_MD5", 0x0001, --p, K_RSA, B_NULL, M_MD5, null);
        add("TLS_KRB5_WITH_3DES_EDE_CBC_SHA", 0x001f, --p, K_KRB5, B_3DES, M_SHA, null);
        add("TLS_KRB5_WITH_3DES_EDE_CBC_MD5", 0x0023, --p, K_KRB5, B_3DES, M_MD5, null);
        add("TLS_KRB5_WITH_RC4_128_SHA", 0x0020, --p, K_KRB5, B_RC4_128, M_SHA, null);
        add("TLS_KRB5_WITH_RC4_128_MD5", 0x0024, --p, K_KRB5, B_RC4_128, M_MD5, null);
        add("TLS_KRB5_WITH_DES_CBC_SHA", 0x001e, --p, K_KRB5, B_DES, M_SHA, null);
        add("TLS_KRB5_WITH_DES_CBC_MD5", 0x0022, --p, K_KRB5, B_DES, M_MD5, null);
        add("TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA", 0x0026, --p, K_KRB5_EXPORT, B_DES_40, M_SHA, null);
        add("TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5", 0x0029, --p, K_KRB5_EXPORT, B_DES_40, M_MD5, null);
        add("TLS_KRB5_EXPORT_WITH_RC4_40_SHA", 0x0028, --p, K_KRB5_EXPORT, B_RC4_40, M_SHA, null);
        add("TLS_KRB5_EXPORT_WITH_RC4_40_MD5", 0x002b, --p, K_KRB5_EXPORT, B_RC4_40, M_MD5, null);
        // Registered last, with a fixed priority of 1 and id 0, so it is the one entry that add
        // marks as not allowed.
        C_NULL = add("SSL_NULL_WITH_NULL_NULL", 0x0000, 1, K_NULL, B_NULL, M_NULL, null);
    }
}
