/*
 * Supplies one trust manager that accepts no certificate: each of the six client and server check
 * methods (plain, socket-bound and engine-bound) throws CertificateException, and no issuer is
 * reported as accepted. Callers use the shared INSTANCE. Each overload throws with its own entry
 * from errorMessages, which a static block fills when the class is initialised.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

final class RejectingTrustManager extends X509ExtendedTrustManager
        implements X509TrustManager {
    /**
     * Private so that INSTANCE stays the only object of this class.
     */
    private RejectingTrustManager() {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        throw new CertificateException(errorMessages[2]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        throw new CertificateException(errorMessages[5]);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than null, so callers that iterate over the accepted
        // issuers see zero entries.
        return new X509Certificate[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType,
            Socket socket) throws CertificateException {
        throw new CertificateException(errorMessages[1]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType,
            Socket socket) throws CertificateException {
        throw new CertificateException(errorMessages[0]);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType,
            SSLEngine engine) throws CertificateException {
        throw new CertificateException(errorMessages[4]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType,
            SSLEngine engine) throws CertificateException {
        throw new CertificateException(errorMessages[3]);
    }

    /**
     * Built before errorMessages is filled, which causes no problem because the messages are read
     * only when a check method throws.
     */
    static final X509TrustManager INSTANCE = new RejectingTrustManager();
    private static final String[] errorMessages = new String[6];
    static {
        // Decodes the obfuscated message strings in place.
        String[] encoded = { "", "", "", "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                int mask;
                // The mask is picked by character index modulo 5, so indices 0, 5, 10 and so on
                // share the first mask, and each character is XORed with its mask.
                switch (i % 5) {
                    case 0:
                        mask = 80;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            } while (i < chars.length);
            // Interned so that equal messages share one String instance.
            errorMessages[n] = new String(chars).intern();
        }
    }
}
