package com.ibm.jsse2;

/*
 * The crypto policy the provider runs under: FIPS (TLS 1.0 only),
 * the SP 800-131 level (1 strict: TLS 1.2 only, 2 transition: TLS 1.0 to 1.2)
 * and the Suite B level (1: 128 bit, 2: 192 bit; TLS 1.2 only).
 * All are off unless set before the classes that read them are loaded.
 */
final class CryptoPolicy {

    static boolean strict = false;
    static int policyLevel = 0;
    static int suiteBMode = 0;
    static boolean keyValidation = false;
    static String[] protocols = null;
    static int suiteOrder = 0;

    private CryptoPolicy() {
    }

    static boolean isStrict() {
        return strict;
    }

    static int getPolicyLevel() {
        return policyLevel;
    }

    static int getSuiteBMode() {
        return suiteBMode;
    }

    static boolean requiresKeyValidation() {
        return keyValidation;
    }

    static String[] configuredProtocols() {
        return protocols;
    }
}
