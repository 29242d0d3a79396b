package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.ibm.HiddenNameStop;
import com.ibm.jsse2.util.TestCerts;

/**
 * Sockets and the engine, keys made by keytool, managers from the provider's factories. The provider's SSLContext
 * stops at once, so the connections are tried through SSLContextImpl wrapped in an SSLContext. Resumption,
 * renegotiation, debug output and the handshake error paths start the same way and stop at the same place.
 */
class ConnectionsTest {

    private static SSLContext context() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", new IBMJSSEProvider2());
        kmf.init(TestCerts.keys, "changeit".toCharArray());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stranger", TestCerts.stranger);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", new IBMJSSEProvider2());
        tmf.init(trust);
        SSLContext context = new SSLContext(new SSLContextImpl(new String[] {"TLSv1.2"}), new IBMJSSEProvider2(),
                "TLSv1.2") {};
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        return context;
    }

    // The provider's context (SSLContextImpl() asks ProtocolList.isConfigured()) and every socket, server socket and
    // engine (new ProtocolList) need ProtocolList, whose class init (l.440) reads the system property named
    // strings[19], hidden (""): System.getProperty("") throws.
    private static void assertStopsAtProtocolList(Class<? extends Throwable> type, Executable step) {
        assertInstanceOf(type, HiddenNameStop.assertStopsInStaticInit("ProtocolList", "key can't be empty", step));
    }

    @Test
    void providerContextStopsAtTheProtocolList() {
        assertStopsAtProtocolList(NoSuchAlgorithmException.class,
                () -> SSLContext.getInstance("TLSv1.2", new IBMJSSEProvider2()));
    }

    @Test
    void socketsOnLoopbackStopAtTheProtocolList() throws Exception {
        SSLContext context = context();
        assertStopsAtProtocolList(LinkageError.class, () -> context.getServerSocketFactory().createServerSocket(0));
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertStopsAtProtocolList(LinkageError.class, () -> context.getSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), plain.getLocalPort()));
        }
    }

    @Test
    void engineNeedsAnInitialisedContextAndStopsAtTheProtocolList() throws Exception {
        assertThrows(IllegalStateException.class, new SSLContextImpl(new String[] {"TLSv1.2"})::engineCreateSSLEngine);
        SSLContext context = context();
        assertStopsAtProtocolList(LinkageError.class, () -> context.createSSLEngine("localhost", 443));
    }
}
