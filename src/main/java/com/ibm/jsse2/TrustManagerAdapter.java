/*
 * Wraps a plain X509TrustManager so it can be installed where an X509ExtendedTrustManager is
 * required. The two-argument checks and getAcceptedIssuers pass straight through. The socket and
 * engine variants first run the same plain check, then take the handshake session, SSL parameters
 * and algorithm constraints from the connection and run one shared parameter check. That check
 * matches the peer host against the end-entity certificate and runs every certificate but the last
 * through an AlgorithmChecker anchored at the last. The checker's CertPathValidatorException is
 * rewrapped as CertificateException.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.security.cert.AlgorithmChecker;

/**
 * Lets a plain X509TrustManager serve where an extended one is expected:
 * the socket and engine checks go to the plain checks, then to the checks
 * of the socket's or engine's parameters.
 */
final class TrustManagerAdapter extends X509ExtendedTrustManager {

    /**
     * The wrapped manager; each check calls it first, so its rejection ends the call before any
     * parameter check runs.
     */
    private final X509TrustManager trustManager;

    TrustManagerAdapter(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType,
            Socket socket) throws CertificateException {
        // The plain check comes first, so a chain the wrapped manager rejects throws here before
        // the session is consulted.
        trustManager.checkClientTrusted(chain, authType);
        checkParameters(chain, socket);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType,
            Socket socket) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
        checkParameters(chain, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType,
            SSLEngine engine) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
        checkParameters(chain, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType,
            SSLEngine engine) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
        checkParameters(chain, engine);
    }

    private static void checkParameters(X509Certificate[] chain, Socket socket) throws CertificateException {
        // Only a connected SSLSocket has a handshake session and parameters to check. A plain
        // socket, an unconnected one or null gets the plain check alone, because instanceof is
        // false for null.
        if (socket instanceof SSLSocket && socket.isConnected()) {
            SSLSocket sslSocket = (SSLSocket) socket;
            checkParameters(chain, sslSocket.getHandshakeSession(), sslSocket.getSSLParameters(),
                    new JsseAlgorithmConstraints(sslSocket, false));
        }
    }

    private static void checkParameters(X509Certificate[] chain, SSLEngine engine) throws CertificateException {
        // A null engine gets only the plain check. Any other engine always goes on, and fails
        // below if it has no handshake session.
        if (engine != null) {
            checkParameters(chain, engine.getHandshakeSession(), engine.getSSLParameters(),
                    new JsseAlgorithmConstraints(engine, false));
        }
    }

    /**
     * The checks that PkixTrustManager makes beside the chain's: the peer's
     * identity when the parameters name an endpoint identification algorithm,
     * and every certificate but the last under the algorithm constraints.
     */
    private static void checkParameters(X509Certificate[] chain, SSLSession session,
            SSLParameters parameters, AlgorithmConstraints constraints) throws CertificateException {
        // Without a session there is no peer host to match, so the check fails instead of skipping
        // the identity step.
        if (session == null) {
            throw new CertificateException("No handshake session");
        }
        // chain[0] is the peer's end-entity certificate. The host comes from the handshake session
        // and the identification algorithm from the connection's parameters.
        PkixTrustManager.checkIdentity(session.getPeerHost(), chain[0],
                parameters.getEndpointIdentificationAlgorithm());
        try {
            // The last certificate serves as the trust anchor and is not itself checked. The loop
            // walks the rest from the anchor side toward the end entity. For a chain of three,
            // chain[2] anchors, then chain[1] and chain[0] are checked in that order; a
            // one-certificate chain checks nothing here.
            AlgorithmChecker checker = new AlgorithmChecker(new TrustAnchor(chain[chain.length - 1], null), constraints);
            checker.init(false);
            for (int i = chain.length - 2; i >= 0; i--) {
                // The empty set passes no unresolved critical extensions to the checker.
                checker.check(chain[i], Collections.<String>emptySet());
            }
        } catch (CertPathValidatorException e) {
            // Rewrapped so callers of the declared methods only ever see CertificateException from
            // this path.
            throw new CertificateException(e);
        }
    }
}
