/*
 * A singleton X509 trust manager whose every check method throws CertificateException regardless
 * of chain, auth type, socket or engine, so any validation through it fails. The static block
 * fills the two message strings first and only then creates INSTANCE. The two-argument client
 * check reports the second message; every other check reports the first.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that rejects every certificate chain.
 */
final class FailingTrustManager extends X509ExtendedTrustManager implements
        X509TrustManager {

    /**
     * The one shared instance; the private constructor stops any others being made.
     */
    static final X509TrustManager INSTANCE;

    private final static String[] strings;

    static {
        // Two message slots, each unmasked in turn by the loop below.
        String[] decoded = new String[2];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = "".toCharArray();
            int i = 0;
            // Every character is masked with a five-value key
            if (chars.length > 0) do {
                int key;
                // The key cycles by position: characters 0, 5 and 10 use 121, character 1 uses
                // 125, character 4 uses 47.
                switch (i % 5) {
                    case 0:
                        key = 121;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 112;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 47;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            // Interning returns the pooled copy of the string.
            decoded[index] = new String(chars).intern();
        }
        // Set before INSTANCE, so the check methods never see a null array.
        strings = decoded;
        INSTANCE = new FailingTrustManager();
    }

    private FailingTrustManager() {}

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Unlike the other checks, this overload reports strings[1].
        throw new CertificateException(strings[1]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        throw new CertificateException(strings[0]);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new empty array on each call, so no issuers are ever advertised.
        return new X509Certificate[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType,
            Socket socket) throws CertificateException {
        // The socket is ignored, so the failure is unconditional.
        throw new CertificateException(strings[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType,
            Socket socket) throws CertificateException {
        throw new CertificateException(strings[0]);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType,
            SSLEngine engine) throws CertificateException {
        throw new CertificateException(strings[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType,
            SSLEngine engine) throws CertificateException {
        throw new CertificateException(strings[0]);
    }
}
