package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.NoSuchProviderException;
import java.security.Provider;

import org.junit.jupiter.api.Test;

import com.ibm.HiddenNameStop;

/**
 * The com.ibm.jsse2.SSLContext facade.
 */
class SSLContextFacadeTest {

    @Test
    void facadeRefusesForeignProvidersAndStopsAtTheProtocolCheck() throws Exception {
        Provider foreign = javax.net.ssl.SSLContext.getDefault().getProvider();
        assertThrows(NoSuchProviderException.class, () -> SSLContext.getInstance("TLSv1.2", foreign.getName()));
        assertThrows(IllegalArgumentException.class, () -> SSLContext.getInstance("TLSv1.2", foreign));
        assertThrows(IllegalArgumentException.class, () -> SSLContext.getInstance("TLSv1.2", (Provider) null));
        // this provider (by name or object) goes on to the protocol check (SSLContext l.81): ProtocolList cannot
        // load (its property name is hidden), so known and unknown protocols alike fail before any engine is made
        HiddenNameStop.assertStopsInStaticInit("ProtocolList", "key can't be empty",
                () -> SSLContext.getInstance("TLSv1.2", "JSSE2"));
        HiddenNameStop.assertStopsInStaticInit("ProtocolList", "key can't be empty",
                () -> SSLContext.getInstance("TLSv1.2", new IBMJSSEProvider2()));
        HiddenNameStop.assertStopsInStaticInit("ProtocolList", "key can't be empty",
                () -> SSLContext.getInstance("NoSuchProtocol"));
    }
}
