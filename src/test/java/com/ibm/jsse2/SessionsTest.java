/*
 * Checks SSLSessionImpl and SessionContextImpl together. A session put into a context can be found
 * by its id and by its host and port, and it drops out of both lookups once it is invalidated or
 * expires. A cache size of one keeps only the later of two sessions. The session tests cover
 * bound-value listener callbacks, a master secret that can be set only once, and peer identity
 * calls that refuse when no peer is verified. session() builds every test session with TLS 1.2 and
 * a fresh SecureRandom.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;

import org.junit.jupiter.api.Test;

/** The session object and the session contexts (ids, host keys, timeout, size). */
class SessionsTest {

    private static SSLSessionImpl session(String suite, String host, int port) {
        // The host and port given here are the key findSessionByHost matches on.
        return new SSLSessionImpl(ProtocolVersion.TLS12, CipherSuite.valueOf(suite), null, new SecureRandom(),
                host, port, true, null);
    }

    @Test
    void contextFindsSessionsByIdAndHostUntilInvalidated() {
        SessionContextImpl context = new SessionContextImpl();
        SSLSessionImpl s = session("TLS_RSA_WITH_AES_128_CBC_SHA", "Example.ORG", 443);
        // The session id is 32 bytes long.
        assertEquals(32, s.getId().length);
        context.putSession(s);
        assertSame(s, context.getSession(s.getId()));
        // The host lookup ignores case: "Example.ORG" is found as "example.org". The port must
        // match exactly.
        assertSame(s, context.findSessionByHost("example.org", 443));
        assertNull(context.findSessionByHost("example.org", 444));
        assertArrayEquals(s.getId(), context.getIds().nextElement());
        // putSession ties the session to the context it was put into.
        assertSame(context, s.getSessionContext());
        assertTrue(s.isValid());

        s.invalidate();
        assertFalse(s.isValid());
        // Invalidating the session also removes it from the context's id lookup, host lookup and
        // id enumeration.
        assertNull(context.getSession(s.getId()));
        assertNull(context.findSessionByHost("example.org", 443));
        assertFalse(context.getIds().hasMoreElements());
        // A null id throws instead of giving null.
        assertThrows(NullPointerException.class, () -> context.getSession(null));
    }

    @Test
    void sizeAndTimeoutRules() throws Exception {
        SessionContextImpl context = new SessionContextImpl();
        // HostPropertyReader's property name is hidden (""): System.getProperty("") throws, the size falls to 0
        assertEquals(0, context.getSessionCacheSize());
        // The default timeout is 86400 seconds, which is 24 hours.
        assertEquals(86400, context.getSessionTimeout());
        // Negative timeouts and sizes are refused.
        assertThrows(IllegalArgumentException.class, () -> context.setSessionTimeout(-1));
        assertThrows(IllegalArgumentException.class, () -> context.setSessionCacheSize(-1));

        // With a size of 1, putting b pushes a out.
        context.setSessionCacheSize(1);
        SSLSessionImpl a = session("TLS_RSA_WITH_AES_128_CBC_SHA", "a", 1);
        SSLSessionImpl b = session("TLS_RSA_WITH_AES_128_CBC_SHA", "b", 2);
        context.putSession(a);
        context.putSession(b);
        assertNull(context.getSession(a.getId()));
        assertSame(b, context.getSession(b.getId()));

        // The timeout is 1 second, and the 1.1-second sleep passes it, so the lookup gives null
        // and b is marked invalid.
        context.setSessionTimeout(1);
        Thread.sleep(1100);
        assertNull(context.getSession(b.getId()));
        assertFalse(b.isValid());
    }

    @Test
    void sessionValuesSecretAndPeerIdentity() {
        SSLSessionImpl s = session("TLS_RSA_WITH_AES_128_CBC_SHA", "h", 1);
        List<String> events = new ArrayList<>();
        SSLSessionBindingListener listener = new SSLSessionBindingListener() {
            public void valueBound(SSLSessionBindingEvent e) { events.add("bound " + e.getName()); }
            public void valueUnbound(SSLSessionBindingEvent e) { events.add("unbound " + e.getName()); }
        };
        s.putValue("k", listener);
        // Replacing the listener fires its unbound event here. Removing the plain string later
        // fires nothing, so the list holds exactly two events.
        s.putValue("k", "plain");
        assertEquals("plain", s.getValue("k"));
        assertArrayEquals(new String[] {"k"}, s.getValueNames());
        s.removeValue("k");
        assertNull(s.getValue("k"));
        assertEquals(List.of("bound k", "unbound k"), events);
        // A null value name is refused.
        assertThrows(IllegalArgumentException.class, () -> s.putValue(null, "v"));

        s.setMasterSecret(new SecretKeySpec(new byte[48], "TlsMasterSecret"));
        // A master secret can be set only once. The second call throws.
        assertThrows(RuntimeException.class, () -> s.setMasterSecret(new SecretKeySpec(new byte[48], "TlsMasterSecret")));

        assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", s.getCipherSuite());
        assertEquals("", s.getProtocol());  // protocol names are hidden
        // No peer certificates were set, so the peer counts as unverified.
        assertThrows(SSLPeerUnverifiedException.class, s::getPeerCertificates);
        assertThrows(SSLPeerUnverifiedException.class, s::getPeerPrincipal);
        assertNull(s.getLocalPrincipal());
        // For this KRB5 suite, getPeerCertificates refuses even after an empty certificate array
        // is set.
        SSLSessionImpl krb = session("TLS_KRB5_WITH_3DES_EDE_CBC_SHA", "h", 1);
        krb.setPeerCertificates(new java.security.cert.X509Certificate[0]);
        assertThrows(SSLPeerUnverifiedException.class, krb::getPeerCertificates);
    }
}
