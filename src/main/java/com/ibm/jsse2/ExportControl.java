/*
 * Decides whether every cipher suite that an SSL socket factory, server socket factory or engine
 * supports belongs to a fixed set of allowed names. The public checkCipherSuites overloads throw a
 * RuntimeException when any suite is missing from that set. The allowed set and every message text
 * are built at class initialization by passing literals through decodeChars and then decodeString.
 * areSuitesExportable does the comparison and records each verdict in resultCache, keyed by the
 * ordered list of names, so a repeated check of the same list skips the scan. Diagnostic lines
 * reach standard output through logDebug only when the Debug gate allows it.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl {
    /**
     * Initialized before encodedStrings and the allowed set, so logDebug can test it for null; a
     * null result simply turns off all diagnostic output.
     */
    private static final Debug debugLogger = Debug.getInstance(decodeString(decodeChars("")));

    /**
     * Message pieces picked by index: 2, 6, 3, 7, 1, 0, 4 and 5 build the log lines in
     * areSuitesExportable, 8 to 10 are the three exception texts, and 11 is the option name handed
     * to Debug.isOn.
     */
    private static String[] encodedStrings = new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) //$NON-NLS-1$
    };

    /**
     * Both conditions must hold before anything is printed; the message is written with
     * System.out.println rather than through the Debug object.
     */
    private static void logDebug(String msg) {
        if ((debugLogger != null) && Debug.isOn(encodedStrings[11])) {
            System.out.println(msg);
        }
    }

    /**
     * Holds upper-case-insensitive lookups only in one direction: callers' names are upper-cased
     * before contains, so the entries here must already be stored in the form they should match.
     */
    private final static HashSet exportCipherSuites;

    static {
        String export[] = {
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$
                decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$
                decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), //$NON-NLS-1$
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
        };
        // Copies the decoded names into a hash set so each per-suite check in areSuitesExportable
        // is a single lookup instead of a scan of the array.
        exportCipherSuites = new HashSet(Arrays.asList(export));
    }

    /**
     * Returns true only if every name in the array, after toUpperCase, is found in
     * exportCipherSuites; a null or empty array returns true without touching the cache.
     */
    private static final boolean areSuitesExportable(String ciphersuites[]) {
        logDebug(ExportControl.encodedStrings[2]);

        boolean allowed = true;
        if ((ciphersuites != null) && (ciphersuites.length != 0)) {
            // Arrays.asList gives a list whose equals and hashCode follow its elements in order,
            // so two arrays with the same names in the same order share one cache entry, while a
            // reordered array gets its own.
            List cslist = Arrays.asList(ciphersuites);

            // A hit returns the stored Boolean; a miss yields null and falls through to the full
            // scan below.
            Boolean check = (Boolean) resultCache.get(cslist);
            if (check == null) {
                logDebug(ExportControl.encodedStrings[6]);

                // The loop does not stop at the first miss, so every name outside the set is
                // logged; a null entry in the array would throw NullPointerException at
                // toUpperCase.
                for (int i = 0; i < ciphersuites.length; i++) {
                    if (!exportCipherSuites.contains(ciphersuites[i].toUpperCase())) {
                        logDebug(ExportControl.encodedStrings[3] + ciphersuites[i]);

                        // Once false, allowed stays false for the rest of the loop; for example,
                        // with three suites where only the second is unknown, the result is false
                        // and only that name is logged.
                        allowed = false;
                    }
                }

                // Two threads that miss the cache at the same time may both run the scan; since
                // the allowed set never changes, each stores the same verdict for the same list.
                synchronized (ExportControl.class) {
                    resultCache.put(cslist, allowed ? Boolean.TRUE : Boolean.FALSE);
                }

                // Index 0 is inserted between the miss prefix and suffix only when the verdict is
                // false, so one message covers both outcomes.
                logDebug(
                        ExportControl.encodedStrings[7]
                                + (allowed ? "" : ExportControl.encodedStrings[0]) + ExportControl.encodedStrings[4]); //$NON-NLS-1$
            } else {
                // Cached verdicts are never removed, so a list that was once judged keeps its
                // stored result for the life of the class.
                allowed = check.booleanValue();

                logDebug(
                        encodedStrings[1] + (allowed ? "" : ExportControl.encodedStrings[0]) + ExportControl.encodedStrings[5]); //$NON-NLS-1$
            }
        }

        return allowed;
    }

    /**
     * Checks everything the factory supports, not only the suites it enables by default, and
     * throws with message 8 on failure.
     */
    public static final void checkCipherSuites(SSLSocketFactory f) {
        if (!areSuitesExportable(f.getSupportedCipherSuites())) {
            throw new RuntimeException(encodedStrings[8]);
        }
    }

    /**
     * Same check for a server socket factory, failing with message 10.
     */
    public static final void checkCipherSuites(SSLServerSocketFactory f) {
        if (!areSuitesExportable(f.getSupportedCipherSuites())) {
            throw new RuntimeException(encodedStrings[10]);
        }
    }

    /**
     * Same check for an engine, failing with message 9.
     */
    public static final void checkCipherSuites(SSLEngine e) {
        if (!areSuitesExportable(e.getSupportedCipherSuites())) {
            throw new RuntimeException(encodedStrings[9]);
        }
    }

    /**
     * Declared after the static block, yet it is assigned during class initialization before any
     * public method can run, so areSuitesExportable never sees it as null.
     */
    private static Hashtable resultCache = new Hashtable(5);

    // Inputs shorter than two chars get their first char flipped.
    private static char[] decodeChars(String input) {
        // Works on a new char array, which decodeString then changes in place.
        char[] working_chars = input.toCharArray();
        // Inputs of length zero or of two or more characters return unchanged; for a one-character
        // input the loop body runs once and breaks.
        if (working_chars.length > 0) while (working_chars.length < 2) {
            if (working_chars.length != 0) {
                // XOR with 0x40 flips a single bit, for example turning 0x61 into 0x21.
                working_chars[0] ^= 0x40;
                break;
            }
        }
        return working_chars;
    }

    // XORs every char with a key that repeats every five positions.
    private static String decodeString(char[] input) {
        int currentPosition = 0;
        if (input.length > 0) do {
            int key;
            // The key cycles 45, 88, 75, 97, 64 by position modulo 5; for example index 7 gives 7
            // % 5 = 2 and key 75.
            switch (currentPosition % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 64;
                    break;
            }
            // Overwrites the caller's array, so decodeChars output must not be reused after this
            // call.
            input[currentPosition] = (char) (input[currentPosition] ^ key);
            currentPosition++;
        } while (currentPosition < input.length);
        // Interning makes equal results share one String instance; an empty input skips the loop
        // and yields the interned empty string.
        return new String(input).intern();
    }
}
