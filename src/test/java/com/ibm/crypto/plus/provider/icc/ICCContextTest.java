/*
 * Checks that ICC contexts made with and without the FIPS flag report that flag, get different
 * ids, and answer version, install path and build date queries. It also checks that an
 * ICCException for a code with no table entry ends its message with the code in hex.
 */
package com.ibm.crypto.plus.provider.icc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ICCContextTest {

    @Test
    void contextsForBothFipsFlagsReadTheirValues() throws ICCException {
        ICCContext fips = ICCContext.createContext(true);
        ICCContext plain = ICCContext.createContext(false);
        assertTrue(fips.isFIPS());
        assertFalse(plain.isFIPS());
        assertNotEquals(fips.getId(), plain.getId());
        assertNotNull(fips.getICCVersion());
        // assertSame requires repeated calls to return the same object, not an equal copy.
        assertSame(fips.getICCInstallPath(), fips.getICCInstallPath());
        assertNotNull(ICCContext.getLibraryBuildDate());
        assertTrue(plain.toString().contains(Long.toString(plain.getId())));
    }

    @Test
    void errorCodeWithoutTableEntryIsDescribedInHex() {
        ICCException unknown = new ICCException(0x7f);
        assertEquals(0x7f, unknown.getCode());
        // Code 0x7f has no table entry, so the message falls back to the lowercase hex digits 7f.
        assertTrue(unknown.getMessage().endsWith("7f"));
    }
}
