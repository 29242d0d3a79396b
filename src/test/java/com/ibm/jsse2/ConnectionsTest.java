package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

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

    // A plain trust manager is wrapped by the context; the JDK's own sockets hand the wrapper their handshake
    // session and parameters, so the endpoint identification that a client sets is checked (its names are hidden:
    // every algorithm is refused), and a client that sets none connects.
    @Test
    void plainTrustManagerKeepsTheEndpointIdentificationOfTheSocket() throws Exception {
        X509TrustManager acceptsAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContextImpl impl = new SSLContextImpl(new String[] {"TLSv1.2"});
        impl.engineInit(new KeyManager[0], new TrustManager[] {acceptsAll}, new SecureRandom());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(TestCerts.keys, "changeit".toCharArray());
        SSLContext server = SSLContext.getInstance("TLSv1.2");
        server.init(kmf.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLSv1.2");
        client.init(null, new TrustManager[] {impl.trustManager}, null);
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            for (String identification : new String[] {null, "HTTPS"}) {
                CompletableFuture<Void> accepted = CompletableFuture.runAsync(() -> {
                    try (SSLSocket peer = (SSLSocket) listener.accept()) {
                        peer.startHandshake();
                    } catch (IOException e) {
                        // the client refused the certificate
                    }
                });
                try (SSLSocket socket = (SSLSocket) client.getSocketFactory()
                        .createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                    SSLParameters parameters = socket.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm(identification);
                    socket.setSSLParameters(parameters);
                    if (identification == null) {
                        socket.startHandshake();
                    } else {
                        assertThrows(SSLHandshakeException.class, socket::startHandshake);
                    }
                }
                accepted.join();
            }
        }
    }

    @Test
    void engineNeedsAnInitialisedContextAndStopsAtTheProtocolList() throws Exception {
        assertThrows(IllegalStateException.class, new SSLContextImpl(new String[] {"TLSv1.2"})::engineCreateSSLEngine);
        SSLContext context = context();
        assertStopsAtProtocolList(LinkageError.class, () -> context.createSSLEngine("localhost", 443));
    }
}
