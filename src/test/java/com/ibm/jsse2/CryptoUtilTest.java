package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import org.junit.jupiter.api.Test;

class CryptoUtilTest {

    @Test
    void lookupsStopAtHiddenNames() {
        // the engine is found, then the debug check loads SSLLogger, whose property name is hidden
        Throwable e = assertThrows(LinkageError.class, () -> CryptoUtil.getCipher("AES/CBC/NoPadding"));
        if (e instanceof ExceptionInInitializerError) {
            assertEquals("key can't be empty", e.getCause().getMessage());
        }
        assertThrows(IllegalArgumentException.class, () -> CryptoUtil.getFallbackCipher("AES/CBC/NoPadding"));
        assertThrows(RuntimeException.class, CryptoUtil::getMD5);
        assertThrows(RuntimeException.class, CryptoUtil::getSecureRandom);
        assertFalse(CryptoUtil.isAvailableCurve("secp256r1"));
    }

    @Test
    void ecPointsRoundTripAndCompressedPointsAreRefused() throws IOException {
        ECParameterSpec spec = CryptoUtil.getECParameterSpec("secp256r1");
        ECPoint g = spec.getGenerator();
        byte[] encoded = CryptoUtil.encodePoint(g, spec.getCurve());
        assertEquals(65, encoded.length);
        assertEquals(4, encoded[0]);
        assertEquals(g, CryptoUtil.decodePoint(encoded, spec.getCurve()));

        byte[] compressed = new byte[33];
        compressed[0] = 2;
        System.arraycopy(encoded, 1, compressed, 1, 32);
        assertThrows(IOException.class, () -> CryptoUtil.decodePoint(compressed, spec.getCurve()));
        assertNull(CryptoUtil.getECParameterSpec("no-such-curve"));
    }
}
