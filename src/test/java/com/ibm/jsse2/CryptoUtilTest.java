package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.ibm.HiddenNameStop;

class CryptoUtilTest {

    @Test
    void lookupsStopAtHiddenNames() {
        // the engine is found, then the debug check loads SSLLogger, whose property name is hidden
        HiddenNameStop.assertStopsInStaticInit("SSLLogger", "key can't be empty",
                () -> CryptoUtil.getCipher("AES/CBC/NoPadding"));
        assertThrows(IllegalArgumentException.class, () -> CryptoUtil.getFallbackCipher("AES/CBC/NoPadding"));
        assertThrows(RuntimeException.class, CryptoUtil::getMD5);
        assertThrows(RuntimeException.class, CryptoUtil::getSecureRandom);
        assertFalse(CryptoUtil.isAvailableCurve("secp256r1"));
    }
}
