/*
 * Key manager with no state: every method returns null, and one instance is shared, so callers
 * never find aliases, certificate chains or keys.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager of a context initialised without one: it has no keys,
 * so no alias is ever chosen.
 */
final class EmptyKeyManager extends X509ExtendedKeyManager {

    /**
     * With no state, one shared instance is enough, and the private constructor keeps it the only
     * one.
     */
    static final EmptyKeyManager INSTANCE = new EmptyKeyManager();

    private EmptyKeyManager() {}

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // null is returned rather than an empty array, so callers must handle null here and in
        // getServerAliases.
        return null;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // Any alias gets null, here and from getPrivateKey.
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return null;
    }
}
