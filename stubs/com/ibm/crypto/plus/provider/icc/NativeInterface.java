package com.ibm.crypto.plus.provider.icc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the JNI entry points of the native ICC crypto library, which cannot be had here.
 * It hands out context handles and answers the values that ICCContext reads; no native code runs.
 */
final class NativeInterface {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Boolean> contexts = new ConcurrentHashMap<>();

    private NativeInterface() {
    }

    static long initializeICC(boolean fips) throws ICCException {
        long handle = nextHandle.getAndIncrement();
        contexts.put(handle, fips);
        return handle;
    }

    static void a(ICCContext context) {
    }

    static String getLibraryBuildDate() {
        return "stand-in";
    }

    static String CTX_getValue(long handle, int key) throws ICCException {
        if (!contexts.containsKey(handle)) {
            throw new ICCException(ICCException.GKR_ICC_ATTACH_FAILED);
        }
        switch (key) {
            case 1:
                return System.getProperty("java.home");
            case 2:
                return "stand-in";
            default:
                throw new ICCException(ICCException.GKR_UNSPECIFIED);
        }
    }
}
