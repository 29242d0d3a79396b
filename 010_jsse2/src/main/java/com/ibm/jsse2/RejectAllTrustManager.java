/*
 * Implements a trust manager that rejects every certificate chain: each of the six client and
 * server check methods throws CertificateException, and getAcceptedIssuers reports no issuers. The
 * static block fills a two-entry message table through decode and only then creates the shared
 * INSTANCE, so the check methods always find their messages set.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

final class RejectAllTrustManager extends X509ExtendedTrustManager implements X509TrustManager {

    /**
     * Holds the two exception messages; slot 0 is used by five check methods and slot 1 only by
     * the two-argument checkClientTrusted.
     */
    private static final String[] encodedStrings;
    static final X509TrustManager INSTANCE;

    static {
        String strings[] = new String[2];
        String target[] = strings;
        int index = 0;
        String encoded = "";
        int state = -1;
        // The loop runs exactly twice. State starts at -1, so the default branch stores slot 0 and
        // moves to state 0. State 0 stores slot 1, publishes the table and only then creates
        // INSTANCE.
        while (true) {
            String decoded = decode(encoded);
            switch (state) {
                case 0:
                    target[index] = decoded;
                    encodedStrings = strings;
                    INSTANCE = new RejectAllTrustManager();
                    break;

                default:
                    target[index] = decoded;
                    target = strings;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

    // XOR every character with a five-value cycle.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The key depends only on position; for example, index 7 gives 7 % 5 = 2, so that char
            // is XORed with 101.
            switch (i % 5) {
            case 0:
                chars[i] ^= 25;
                break;
            case 1:
                chars[i] ^= 101;
                break;
            case 2:
                chars[i] ^= 101;
                break;
            case 3:
                chars[i] ^= 23;
                break;
            default:
                chars[i] ^= 36;
            }
        }
        return new String(chars).intern();
    }

    @Override
    public void checkClientTrusted(X509Certificate chain[], String authType) throws CertificateException {
        throw new CertificateException(encodedStrings[1]);
    }

    @Override
    public void checkServerTrusted(X509Certificate chain[], String authType) throws CertificateException {
        throw new CertificateException(encodedStrings[0]);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new empty array on each call, so callers never see any issuer as acceptable and cannot
        // change shared state.
        return new X509Certificate[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] xcs, String str, Socket socket) throws CertificateException {
        throw new CertificateException(encodedStrings[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] xcs, String str, Socket socket) throws CertificateException {
        throw new CertificateException(encodedStrings[0]);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] xcs, String str, SSLEngine engine)
            throws CertificateException {
        throw new CertificateException(encodedStrings[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] xcs, String str, SSLEngine engine)
            throws CertificateException {
        throw new CertificateException(encodedStrings[0]);
    }

    /**
     * Private, so the static block is the only place that creates an instance.
     */
    private RejectAllTrustManager() {
    }
}
