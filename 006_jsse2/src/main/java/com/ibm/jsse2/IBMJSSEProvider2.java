package com.ibm.jsse2;

import java.security.Provider;

/*
 * The provider class: its name, version and info. The services are
 * registered by the classes that implement them as they come in.
 */
public final class IBMJSSEProvider2 extends Provider {

    private static final long serialVersionUID = 1L;

    // the protocol aliases expand to every protocol version
    static boolean expandAliasesToAll = false;
    // SSLv3 is removed from the protocol lists
    static boolean sslv3Disabled = false;

    public IBMJSSEProvider2() {
        super("JSSE2", "1.0", "TLS provider (SSLv3 to TLS 1.2)");
    }
}
