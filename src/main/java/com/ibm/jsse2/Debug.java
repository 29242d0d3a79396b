package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Debug output of the provider, switched on by the system property
 * <code>javax.net.debug</code>: its value lists the options that are on
 * ("all" turns every option on). Output goes to standard output.
 */
public class Debug {

    static final String PROPERTY = "javax.net.debug";

    private final String prefix;

    private Debug(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns a debug object for the option, or null when the option is off.
     */
    public static Debug getInstance(String option) {
        return getInstance(option, option);
    }

    /**
     * Returns a debug object for the option that prints with the given prefix,
     * or null when the option is off.
     */
    public static Debug getInstance(String option, String prefix) {
        return isOn(option) ? new Debug(prefix) : null;
    }

    /**
     * Tells whether the option is switched on.
     */
    public static boolean isOn(String option) {
        String value = getProperty(PROPERTY);
        if (value == null) {
            return false;
        }
        value = value.toLowerCase();
        return value.contains("all") || value.contains(option.toLowerCase());
    }

    public void println(String message) {
        System.out.println(prefix == null || prefix.isEmpty() ? message : prefix + ": " + message);
    }

    static void println(PrintStream out, String label, byte[] data) {
        out.print(label + ":  { ");
        if (data == null) {
            out.print("null");
        } else {
            for (int i = 0; i < data.length; i++) {
                if (i != 0) {
                    out.print(", ");
                }
                out.print(data[i] & 0xff);
            }
        }
        out.println(" }");
    }

    /**
     * Reads a boolean system property; a name that no property has gives the default.
     */
    static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        throw new RuntimeException("Value of " + name + " must either be 'true' or 'false'");
    }

    private static String getProperty(final String name) {
        return AccessController.doPrivileged(
                (PrivilegedAction<String>) () -> System.getProperties().getProperty(name));
    }
}
