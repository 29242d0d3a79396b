package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.ibm.jsse2.util.TestCerts;

/**
 * T5 and T6 through SSLContextImpl (the provider registers no SSLContext service yet), keys made by keytool.
 * Resumption, renegotiation, debug output and the handshake error paths start the same way and stop at the same place.
 */
class ConnectionsTest {

    private static SSLContext context() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stranger", TestCerts.stranger);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", new IBMJSSEProvider2());
        tmf.init(trust);
        SSLContext context = new SSLContext(new SSLContextImpl(new String[] {"TLSv1.2"}), new IBMJSSEProvider2(),
                "TLSv1.2") {};
        context.init(new KeyManager[] {new KeyStoreKeyManager(TestCerts.keys, "changeit".toCharArray())},
                tmf.getTrustManagers(), new SecureRandom());
        return context;
    }

    // Every socket, server socket and engine makes its ProtocolList first; ProtocolList's class init (l.440) reads
    // the system property named strings[19], hidden (""): System.getProperty("") throws.
    private static void assertStopsAtProtocolList(Executable step) {
        LinkageError e = assertThrows(LinkageError.class, step);
        assertTrue(e.getCause() instanceof IllegalArgumentException || e.getMessage().contains("ProtocolList"),
                e.toString());
    }

    @Test
    void socketsOnLoopbackStopAtTheProtocolList() throws Exception {
        SSLContext context = context();
        assertStopsAtProtocolList(() -> context.getServerSocketFactory().createServerSocket(0));
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertStopsAtProtocolList(() -> context.getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), plain.getLocalPort()));
        }
    }

    @Test
    void engineNeedsAnInitialisedContextAndStopsAtTheProtocolList() throws Exception {
        assertThrows(IllegalStateException.class, new SSLContextImpl(new String[] {"TLSv1.2"})::engineCreateSSLEngine);
        SSLContext context = context();
        assertStopsAtProtocolList(() -> context.createSSLEngine("localhost", 443));
    }
}
