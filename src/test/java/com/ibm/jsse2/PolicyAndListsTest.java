/*
 * Exercises three policy pieces: ExportControl.checkCipherSuites against a socket factory's suite
 * lists, CipherSuiteDecomposer splitting names into the algorithm parts a constraint check looks
 * at, and JsseAlgorithmConstraints deferring to a supplied AlgorithmConstraints. NoRc4 and
 * NoSuites are small fixtures that feed these checks.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class PolicyAndListsTest {

    /**
     * NoRc4 ignores the primitive set, so the result depends only on the algorithm name.
     */
    private static final Set<CryptoPrimitive> AGREEMENT = EnumSet.of(CryptoPrimitive.KEY_AGREEMENT);

    @Test
    void exportCheckRefusesSuitesNotOnTheListAndPassesAnEmptyList() {
        SSLSocketFactory jdk = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // The JDK's default factory offers suites that the check refuses. The second identical
        // call must throw too, so the first failure does not let a later check pass.
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(jdk));
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(jdk));
        // Both lists are empty, so there is nothing to refuse and the call returns normally.
        ExportControl.checkCipherSuites(new NoSuites());
    }

    @Test
    void decomposerSplitsSuiteNamesAndHandsOtherNamesOn() {
        // A suite name yields the parts of its bulk cipher: the algorithm, the mode and the
        // padding.
        Set<String> parts = new CipherSuiteDecomposer().decompose("TLS_RSA_WITH_AES_128_CBC_SHA");
        assertTrue(parts.containsAll(List.of("AES", "CBC", "NoPadding")), parts.toString());
        // With the true flag, AES is left out of this suite's parts.
        assertFalse(new CipherSuiteDecomposer(true).decompose("TLS_RSA_WITH_AES_128_CBC_SHA").contains("AES"));
        // A signature algorithm name is not a suite name, but it still yields its parts.
        assertTrue(new CipherSuiteDecomposer().decompose("SHA256withRSA").contains("RSA"));
    }

    @Test
    void constraintsRefuseWhatTheGivenConstraintsDisable() {
        JsseAlgorithmConstraints constraints = new JsseAlgorithmConstraints(new NoRc4());
        // "RC4" contains RC4, so NoRc4 refuses it and the wrapper does the same.
        assertFalse(constraints.permits(AGREEMENT, "RC4", null));
        assertTrue(constraints.permits(AGREEMENT, "TLS_RSA_WITH_AES_128_CBC_SHA", null));
    }

    private static final class NoRc4 implements AlgorithmConstraints {
        public boolean permits(Set<CryptoPrimitive> p, String algorithm, AlgorithmParameters a) {
            // This is a substring test, so any name containing RC4 anywhere is refused.
            return !algorithm.contains("RC4");
        }

        /**
         * Every key is permitted, so only names decide.
         */
        public boolean permits(Set<CryptoPrimitive> p, Key key) {
            return true;
        }

        /**
         * The key is ignored and the name-based check decides.
         */
        public boolean permits(Set<CryptoPrimitive> p, String algorithm, Key key, AlgorithmParameters a) {
            return permits(p, algorithm, a);
        }
    }

    /**
     * Both suite lists are empty. The check never creates a socket here, or the test would fail
     * with UnsupportedOperationException.
     */
    private static final class NoSuites extends SSLServerSocketFactory {
        public String[] getDefaultCipherSuites() {
            return new String[0];
        }

        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        public ServerSocket createServerSocket(int port) {
            throw new UnsupportedOperationException();
        }

        public ServerSocket createServerSocket(int port, int backlog) {
            throw new UnsupportedOperationException();
        }

        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
            throw new UnsupportedOperationException();
        }
    }
}
