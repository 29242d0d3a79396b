/*
 * Checks that DelegatingKeyManager answers through the first X509KeyManager in the array it is
 * given, skipping entries of other kinds, and that with no such entry, or with a null array, its
 * lookups give null.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;

/** Key managers handed in by the host: DelegatingKeyManager and its KeyManagerAdapter. */
class KeyManagersTest {

    /** A plain (not extended) key manager with one server alias. */
    private static final X509KeyManager PLAIN = new X509KeyManager() {
        // The client methods give null and the server methods give "srv", so a "srv" result shows
        // that the call reached PLAIN.
        public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return null; }
        public String[] getServerAliases(String keyType, Principal[] issuers) { return new String[] {"srv"}; }
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return "srv"; }
        // An empty chain, so a length of 0 is the mark that PLAIN answered.
        public X509Certificate[] getCertificateChain(String alias) { return new X509Certificate[0]; }
        public PrivateKey getPrivateKey(String alias) { return null; }
    };

    @Test
    void delegatesToTheFirstX509KeyManagerAndWrapsAPlainOne() {
        // Index 0 is a bare KeyManager that is not an X509KeyManager, so the delegate has to be
        // found at index 1.
        DelegatingKeyManager km = new DelegatingKeyManager(new KeyManager[] {new KeyManager() {}, PLAIN});
        assertEquals("srv", km.chooseServerAlias("RSA", null, null));
        assertArrayEquals(new String[] {"srv"}, km.getServerAliases("RSA", null));
        assertEquals(0, km.getCertificateChain("srv").length);
        // the adapter leaves the engine choice at X509ExtendedKeyManager's default
        assertNull(km.chooseEngineServerAlias("RSA", null, null));

        // With no X509KeyManager in the array, every lookup falls back to null.
        DelegatingKeyManager none = new DelegatingKeyManager(new KeyManager[] {new KeyManager() {}});
        assertNull(none.chooseServerAlias("RSA", null, null));
        assertNull(none.getPrivateKey("srv"));
        // A null array is accepted as well, and lookups give null instead of throwing.
        assertNull(new DelegatingKeyManager(null).getClientAliases("RSA", null));
    }
}
