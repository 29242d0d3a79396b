package com.ibm.jsse2;

/*
 * The provider every JCA lookup of CryptoUtil is made from, in place of the
 * JCA provider order. No property names one in the code, so it stays off
 * unless set before the lookups are made.
 */
final class ProviderOverride {

    static String providerName = null;

    private ProviderOverride() {
    }

    static boolean isEnabled() {
        return providerName != null;
    }

    static String getProviderName() {
        return providerName;
    }
}
