/*
 * Checks CipherSuite lookups by name and by two-byte id, and which known, unknown and null suites
 * are available. It also covers the strict policy's refusal of suites without a bulk cipher, the
 * obsoletion of export and DES suites, and how record version bytes and extension codes map to
 * shared constants.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CipherSuiteTest {

    @Test
    void suitesAreFoundByNameAndByIdAndUnknownNamesAreRefused() {
        CipherSuite gcm = CipherSuite.valueOf("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        // Lookup by the id bytes 0xc0, 0x2f returns the same instance as lookup by name, so both
        // keys lead to one table entry.
        assertSame(gcm, CipherSuite.valueOf(0xc0, 0x2f));
        assertEquals(CipherSuite.KeyExchange.K_ECDHE_RSA, gcm.keyExchange);
        assertEquals(ProtocolVersion.TLS12.value, gcm.supported);
        assertEquals("SHA-256", gcm.prfAlg.getPrfHashAlg());
        assertTrue(gcm.isAvailable());
        assertSame(CipherSuite.RENEGOTIATION_SCSV, CipherSuite.valueOf((byte) 0x00, (byte) 0xff));
        assertThrows(IllegalArgumentException.class, () -> CipherSuite.valueOf("TLS_NO_SUCH_SUITE"));
        // A null name is refused with the same exception as an unknown name, not with a
        // NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> CipherSuite.valueOf((String) null));
    }

    @Test
    void unknownIdsAndTheNullSuiteAreNeverAvailable() {
        // An id with no table entry still yields a suite object, with id 0x13 * 256 + 0x01 =
        // 0x1301.
        CipherSuite unknown = CipherSuite.valueOf(0x13, 0x01);
        assertEquals(0x1301, unknown.id);
        assertFalse(unknown.isAvailable());
        assertFalse(CipherSuite.C_NULL.isAvailable());
        assertSame(CipherSuite.CipherSpec.B_NULL, CipherSuite.NULL);
    }

    @Test
    void strictPolicyRefusesSuitesWithoutABulkCipher() {
        // strict is a static field shared by every test, so the finally block resets it to false
        // for the tests that follow.
        CryptoPolicy.strict = true;
        try {
            assertFalse(CipherSuite.isPermitted(CipherSuite.valueOf("TLS_RSA_WITH_NULL_SHA256")));
            assertFalse(CipherSuite.isPermitted(CipherSuite.RENEGOTIATION_SCSV));
            assertTrue(CipherSuite.isPermitted(CipherSuite.valueOf("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")));
        } finally {
            CryptoPolicy.strict = false;
        }
    }

    @Test
    void exportAndDesSuitesAreObsoletedInLaterProtocols() {
        CipherSuite export = CipherSuite.valueOf("SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        assertTrue(export.exportable);
        // The export suite is obsoleted from TLS 1.1 on, while the DES suite below lasts until TLS
        // 1.2.
        assertEquals(ProtocolVersion.TLS11.value, export.obsoleted);
        assertEquals(ProtocolVersion.TLS12.value, CipherSuite.valueOf("SSL_RSA_WITH_DES_CBC_SHA").obsoleted);
        assertEquals(CipherSuite.PrfAlg.P_NONE, export.prfAlg);
    }

    @Test
    void recordVersionsMapToTheSameConstants() {
        // The version bytes major 3, minor 3 map to the TLS12 constant, and 0, 2 maps to
        // SSL20_HELLO.
        assertSame(ProtocolVersion.TLS12, ProtocolVersion.valueOf((byte) 3, (byte) 3));
        assertSame(ProtocolVersion.SSL20_HELLO, ProtocolVersion.valueOf((byte) 0, (byte) 2));
        // MIN sorts before TLS10, so it stands for a version lower than any TLS version.
        assertTrue(ProtocolVersion.MIN.compareTo(ProtocolVersion.TLS10) < 0);
        assertEquals(35, ExtensionType.SESSION_TICKET.id);
        assertSame(ExtensionType.EXTENDED_MASTER_SECRET, ExtensionType.forCode(23));
    }
}
