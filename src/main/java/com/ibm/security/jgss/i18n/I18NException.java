/*
 * Builds exceptions whose messages come from the shared exception bundle of PropertyResource, then
 * throws them, so every method throws and none returns normally. A key the bundle lacks becomes
 * the message itself, so a mistyped key still yields an exception, with the key as its text.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws the standard exceptions with a message taken from the exception bundle.
 */
public class I18NException {

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throw new GSSException(major, minor, PropertyResource.getExceptionInstance().getString(key));
    }

    /**
     * The pattern found for the key is filled in by MessageFormat, so {0} takes args[0] and {1}
     * takes args[1]. A key missing from the bundle is itself used as the pattern.
     */
    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, PropertyResource.getExceptionInstance().getFormattedString(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throw new IllegalArgumentException(PropertyResource.getExceptionInstance().getString(key));
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(PropertyResource.getExceptionInstance().getFormattedString(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(PropertyResource.getExceptionInstance().getString(key));
    }

    public static void throwIllegalStateException(String key) {
        throw new IllegalStateException(PropertyResource.getExceptionInstance().getString(key));
    }

    public static void throwIllegalStateException(String key, Object[] args) {
        throw new IllegalStateException(PropertyResource.getExceptionInstance().getFormattedString(key, args));
    }

    /**
     * This one is checked, unlike the unchecked variants above, so callers must declare
     * IOException.
     */
    public static void throwIOException(String key) throws IOException {
        throw new IOException(PropertyResource.getExceptionInstance().getString(key));
    }

    public static void throwIOException(String key, Object[] args) throws IOException {
        throw new IOException(PropertyResource.getExceptionInstance().getFormattedString(key, args));
    }
}
