/*
 * Adds the provider, builds key and trust managers from the two PKCS12 stores whose paths are the
 * first two arguments, and uses them in a TLS 1.2 context for one loopback round trip. A server
 * thread accepts a single connection and echoes one byte that the client sends. The client then
 * prints the echoed value with the session's protocol and cipher suite. Any exception or linkage
 * error inside the try block is printed with its whole cause chain instead.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The host's part: adds the provider, makes its key and trust managers from the stores named on the command line,
 * runs a server and a client on loopback and prints the negotiated protocol and suite, or where it stopped.
 */
public class StartExample {

    public static void main(String[] args) throws Exception {
        Provider provider = new com.ibm.jsse2.IBMJSSEProvider2();
        Security.addProvider(provider);
        char[] password = "changeit".toCharArray();
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", provider);
            // The same password opens the key store and its keys, so both must share it.
            kmf.init(load(args[0], password), password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
            tmf.init(load(args[1], password));
            System.out.println("key and trust managers from " + provider.getName());

            SSLContext context = SSLContext.getInstance("TLSv1.2", provider);
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
            // connection; the client reads the port back through getLocalPort.
            try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                    .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                Thread accept = new Thread(() -> {
                    try (SSLSocket s = (SSLSocket) server.accept()) {
                        s.getOutputStream().write(s.getInputStream().read());
                    } catch (Exception e) {
                        System.out.println("server stopped: " + e);
                    }
                });
                accept.start();
                try (SSLSocket client = (SSLSocket) context.getSocketFactory()
                        .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                    client.getOutputStream().write(42);
                    // The read above has already run the handshake, so the session reports the
                    // negotiated protocol and suite.
                    System.out.println("echo " + client.getInputStream().read() + " over "
                            + client.getSession().getProtocol() + " " + client.getSession().getCipherSuite());
                }
                // The join keeps the server socket open until the server thread is done, because
                // leaving the try block closes it.
                accept.join();
            }
        } catch (Exception | LinkageError e) {
            System.out.println("stopped: " + e);
            for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
                System.out.println("  caused by: " + c);
            }
        }
    }

    private static KeyStore load(String path, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        return store;
    }
}
