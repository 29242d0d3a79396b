/*
 * Encodes SPNEGO NegTokenTarg values and parses them back with DerInputStream. It checks each
 * field and that reading mechListMIC depends on the sun.security.spnego.msinterop system property.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerInputStream;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

/** SPNEGO NegTokenTarg. */
class TargNegTokenTest {

    private static final Oid KRB5 = krb5();

    /**
     * The Kerberos v5 mechanism OID; Oid's checked exception is wrapped because a static field
     * initialiser cannot throw it.
     */
    private static Oid krb5() {
        try {
            return new Oid("1.2.840.113554.1.2.2");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void encodedTokenIsParsedToEqualFields() throws Exception {
        byte[] encoded = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, KRB5, new byte[] {1, 2, 3}, null).encode();
        TargNegToken parsed = new TargNegToken(new DerInputStream(encoded));
        assertEquals(TargNegToken.ACCEPT_INCOMPLETE, parsed.getNegState());
        assertEquals(KRB5, parsed.getMechType());
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getResponseToken());
    }

    @Test
    void mechListMicIsKeptOnlyWithoutMicrosoftInterop() throws Exception {
        byte[] encoded = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, null, null, new byte[] {9}).encode();
        // default: the JDK's sun.security.spnego.msinterop is on and the MIC is not read
        assertNull(new TargNegToken(new DerInputStream(encoded)).getMechListMIC());
        // The property is cleared in finally rather than restored, which returns to the default
        // only if it was unset before.
        System.setProperty("sun.security.spnego.msinterop", "false");
        try {
            assertArrayEquals(new byte[] {9}, new TargNegToken(new DerInputStream(encoded)).getMechListMIC());
        } finally {
            System.clearProperty("sun.security.spnego.msinterop");
        }
    }
}
