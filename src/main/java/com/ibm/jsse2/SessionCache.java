package com.ibm.jsse2;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/*
 * Cache of the context's temporary RSA key pairs (one for export suites,
 * one for the others), made on first use and made anew when an hour old.
 */
final class SessionCache {

    private static final int EXPORT_KEY_SIZE = 512;
    private static final int KEY_SIZE = 1024;
    private static final long LIFETIME = 3600 * 1000L;

    private final KeyPair[] keyPairs = new KeyPair[2];
    private final long[] expiry = new long[2];

    SessionCache() {
    }

    /*
     * Returns the RSA key pair of the given kind, or null if none can be made.
     */
    synchronized KeyPair getRsaKeyPair(boolean export, SecureRandom random) {
        int i = export ? 0 : 1;
        long now = System.currentTimeMillis();
        if (keyPairs[i] == null || now > expiry[i]) {
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(export ? EXPORT_KEY_SIZE : KEY_SIZE, random);
                keyPairs[i] = kpg.generateKeyPair();
                expiry[i] = now + LIFETIME;
            } catch (Exception e) {
                keyPairs[i] = null;
            }
        }
        return keyPairs[i];
    }
}
