package com.ibm.jsse2;

import java.security.Provider;

/*
 * The provider class: its name, version and info, and the SSLContext,
 * KeyManagerFactory and TrustManagerFactory services of the built classes.
 */
public final class IBMJSSEProvider2 extends Provider {

    private static final long serialVersionUID = 1L;

    // the protocol aliases expand to every protocol version
    static boolean expandAliasesToAll = false;
    // SSLv3 is removed from the protocol lists
    static boolean sslv3Disabled = false;

    public IBMJSSEProvider2() {
        super("JSSE2", "1.0", "TLS provider (SSLv3 to TLS 1.2)");
        put("TrustManagerFactory.PKIX", "com.ibm.jsse2.AbstractTrustManagerFactory$CertPathTrustManagerFactory");
        put("TrustManagerFactory.SunX509", "com.ibm.jsse2.AbstractTrustManagerFactory$KeyStoreOnlyTrustManagerFactory");
        put("KeyManagerFactory.SunX509", "com.ibm.jsse2.KeyManagerFactoryBase$KeyStoreKeyManagerFactory");
        put("KeyManagerFactory.PKIX", "com.ibm.jsse2.KeyManagerFactoryBase$KeyStoreBuilderKeyManagerFactory");
        // one context class for every protocol name: its protocol list comes from ProtocolVersion and CryptoPolicy
        put("SSLContext.TLS", "com.ibm.jsse2.SSLContextImpl");
        for (String alias : new String[] {"SSL", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"}) {
            put("Alg.Alias.SSLContext." + alias, "TLS");
        }
    }
}
