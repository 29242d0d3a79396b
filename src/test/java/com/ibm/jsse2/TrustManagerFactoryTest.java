package com.ibm.jsse2;

import static com.ibm.jsse2.util.TestCerts.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/** The provider's trust-manager factories and the trust manager they give. */
class TrustManagerFactoryTest {

    private static TrustManagerFactory factory(String algorithm) throws Exception {
        return TrustManagerFactory.getInstance(algorithm, new IBMJSSEProvider2());
    }

    @Test
    void trustManagerFromKeyStoreListsIssuersAndStopsAtHiddenValidatorType() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = factory("PKIX");
        tmf.init(ks);
        X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
        assertArrayEquals(new X509Certificate[] { ca }, tm.getAcceptedIssuers());
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(new X509Certificate[0], "EC"));
        // the validator type the factory passes is a hidden (empty) name: no validator for a trusted or a strange chain
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(new X509Certificate[] { leaf }, "EC"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(new X509Certificate[] { stranger }, "EC"));
        // the endpoint-identification names are hidden too: every algorithm is refused
        assertThrows(CertificateException.class, () -> PkixTrustManager.checkIdentity("localhost", leaf, "HTTPS"));
    }

    @Test
    void factoriesCheckTheirParametersAndState() throws Exception {
        ManagerFactoryParameters other = new ManagerFactoryParameters() { };
        CertPathTrustManagerParameters pkix = new CertPathTrustManagerParameters(
                new PKIXBuilderParameters(Set.of(new TrustAnchor(ca, null)), null));
        assertThrows(IllegalStateException.class, () -> factory("PKIX").getTrustManagers());
        assertThrows(java.security.InvalidAlgorithmParameterException.class, () -> factory("PKIX").init(other));
        assertThrows(java.security.InvalidAlgorithmParameterException.class, () -> factory("SunX509").init(pkix));
        // the PKIX-parameter trust manager makes its validator at once: the hidden validator type stops it there
        assertThrows(IllegalArgumentException.class, () -> factory("PKIX").init(pkix));
    }
}
