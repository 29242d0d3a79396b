package com.ibm.jsse2;

/**
 * Debug switches of the SSLContext facade, read like Debug's options.
 */
final class SSLDebugFlags {

    private SSLDebugFlags() {
    }

    static boolean isVerbose() {
        return Debug.isOn("verbose");
    }
}
