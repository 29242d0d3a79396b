/*
 * Starts IBMJSSEProvider2 in three ways: registered with Security so its factory services can be
 * looked up, used directly to build a SunX509 key manager over TestCerts.keys, and inside a child
 * JVM whose main loads a PKCS12 file, so the effect of the debug property on output can be seen.
 * run and main work as a pair: run builds the command line that starts this class's main, and the
 * path of the store file passed as the argument links them.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.util.TestCerts;

/** The provider's services, the key manager and debug output, from the provider's start. */
class ProviderStartTest {

    @Test
    void providerServesItsFactories() throws Exception {
        IBMJSSEProvider2 provider = new IBMJSSEProvider2();
        // The provider is registered so that lookups by name find it. The finally block removes
        // it, leaving the provider list as it was for other tests.
        Security.addProvider(provider);
        try {
            // Each of the four type and algorithm combinations must be served.
            for (String type : new String[] {"KeyManagerFactory", "TrustManagerFactory"}) {
                for (String algorithm : new String[] {"SunX509", "PKIX"}) {
                    assertNotNull(provider.getService(type, algorithm), type + "." + algorithm);
                }
            }
            assertNotNull(provider.getService("SSLContext", "TLSv1.2"));
            // assertSame shows the factory came from this provider instance, not from another
            // provider that offers the same algorithm.
            assertSame(provider, KeyManagerFactory.getInstance("SunX509", provider.getName()).getProvider());
            assertSame(provider, TrustManagerFactory.getInstance("PKIX", provider.getName()).getProvider());
        } finally {
            Security.removeProvider(provider.getName());
        }
    }

    @Test
    void keyManagerGivesChainAndKeyButChoosesNoAlias() throws Exception {
        X509KeyManager km = keyManager(TestCerts.keys);
        X509Certificate[] chain = km.getCertificateChain("leaf");
        // The first chain entry is the leaf certificate stored under the same alias.
        assertEquals(TestCerts.keys.getCertificate("leaf"), chain[0]);
        // TestCerts generates EC keys, so the private key reports EC.
        assertEquals("EC", km.getPrivateKey("leaf").getAlgorithm());
        // An unknown alias gives a null chain instead of an exception.
        assertNull(km.getCertificateChain("unknown"));
        // KeyStoreKeyManager l.298 splits the key type at a hidden separator (""): no key type matches an alias
        assertNull(km.chooseServerAlias("EC", null, null));
        assertNull(km.chooseClientAlias(new String[] {"EC"}, null, null));
    }

    @Test
    void debugOutputIsSwitchedOnByTheProperty() throws Exception {
        // The store is written with the same password that main uses to read it.
        File store = File.createTempFile("keys", ".p12");
        try (OutputStream out = new FileOutputStream(store)) {
            TestCerts.keys.store(out, "changeit".toCharArray());
        }
        // Only the run with the debug property prints the stranger entry's subject.
        assertFalse(run(store, false).contains("CN=stranger"));
        assertTrue(run(store, true).contains("CN=stranger"));
    }

    private static X509KeyManager keyManager(KeyStore keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", new IBMJSSEProvider2());
        kmf.init(keys, "changeit".toCharArray());
        return (X509KeyManager) kmf.getKeyManagers()[0];
    }

    private static String run(File store, boolean debug) throws Exception {
        // The child runs on the same JDK as this test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child gets the same class path so it can find this class and the provider. The
        // add-exports option opens sun.security.util to classpath code.
        List<String> cmd = new java.util.ArrayList<>(List.of(java, "--add-exports",
                "java.base/sun.security.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
        if (debug) {
            // The property named by Debug.PROPERTY is set to all, and only in the debug run.
            cmd.add("-D" + Debug.PROPERTY + "=all");
        }
        cmd.addAll(List.of(ProviderStartTest.class.getName(), store.getPath()));
        // Standard error is merged into standard output, so debug text on either stream ends up in
        // the returned string.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the test and shows the child's output.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** Loads the key store given as argument into the provider's key manager (the debug run). */
    public static void main(String[] args) throws Exception {
        // This is the child process. The output being checked comes from the provider while the
        // key manager is initialized.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, "changeit".toCharArray());
        }
        // The key manager itself is discarded. Only the output produced while building it matters.
        keyManager(keys);
    }
}
