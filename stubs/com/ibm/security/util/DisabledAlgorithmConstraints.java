// Stand-in for the outside disabled-algorithm constraints: a list of disabled names ("ALG keySize < N" limits key sizes).
package com.ibm.security.util;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.PrivilegedAction;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DisabledAlgorithmConstraints implements AlgorithmConstraints {

    protected final AlgorithmDecomposer decomposer;
    private final String[] disabledAlgorithms;
    private final List<String[]> keySizeLimits = new ArrayList<>();

    public DisabledAlgorithmConstraints(String propertyName, AlgorithmDecomposer decomposer) {
        this(split(AccessController.doPrivileged((PrivilegedAction<String>) () -> Security.getProperty(propertyName))),
                decomposer);
    }

    public DisabledAlgorithmConstraints(String[] algorithms, AlgorithmDecomposer decomposer) {
        this.decomposer = decomposer;
        List<String> names = new ArrayList<>();
        for (String entry : algorithms == null ? new String[0] : algorithms) {
            String[] words = entry.trim().split("\\s+");
            // Only a four-word entry with keySize second becomes a size limit, e.g. "RSA keySize <
            // 1024" gives {RSA, <, 1024}; any other entry disables its first word as a whole name.
            if (words.length == 4 && words[1].equalsIgnoreCase("keySize")) {
                keySizeLimits.add(new String[] { words[0], words[2], words[3] });
            } else if (!words[0].isEmpty()) {
                names.add(words[0]);
            }
        }
        this.disabledAlgorithms = names.toArray(new String[0]);
    }

    private static String[] split(String value) {
        if (value == null || value.isEmpty()) {
            return new String[0];
        }
        if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            value = value.substring(1, value.length() - 1);
        }
        return value.split(",");
    }

    // false when the algorithm, or a part of it, is one of the disabled names
    public static boolean checkAlgorithm(String[] algorithms, String algorithm, AlgorithmDecomposer decomposer) {
        if (algorithm == null || algorithm.isEmpty()) {
            throw new IllegalArgumentException("No algorithm name specified");
        }
        Set<String> elements = null;
        for (String disabled : algorithms) {
            if (disabled == null || disabled.isEmpty()) {
                continue;
            }
            if (disabled.equalsIgnoreCase(algorithm)) {
                return false;
            }
            if (elements == null) {
                elements = decomposer.decompose(algorithm);
            }
            for (String element : elements) {
                if (disabled.equalsIgnoreCase(element)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        if (primitives == null || primitives.isEmpty()) {
            throw new IllegalArgumentException("No cryptographic primitive specified");
        }
        return checkAlgorithm(disabledAlgorithms, algorithm, decomposer);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return checkConstraints(primitives, "", key, null);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        if (algorithm == null || algorithm.isEmpty()) {
            throw new IllegalArgumentException("No algorithm name specified");
        }
        return checkConstraints(primitives, algorithm, key, parameters);
    }

    protected boolean checkConstraints(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        if (key == null) {
            throw new IllegalArgumentException("The key cannot be null");
        }
        // The two-argument permits passes an empty name, which skips this name check so only the
        // key is tested.
        if (!algorithm.isEmpty() && !permits(primitives, algorithm, parameters)) {
            return false;
        }
        if (!permits(primitives, key.getAlgorithm(), null)) {
            return false;
        }
        int size = sun.security.util.KeyUtil.getKeySize(key);
        for (String[] limit : keySizeLimits) {
            // A size of zero or less, as KeyUtil gives for a key it can't size, passes every
            // limit; a non-numeric bound throws NumberFormatException here rather than at
            // construction.
            if (limit[0].equalsIgnoreCase(key.getAlgorithm()) && size > 0 && violates(size, limit[1], Integer.parseInt(limit[2]))) {
                return false;
            }
        }
        return true;
    }

    private static boolean violates(int size, String operator, int bound) {
        switch (operator) {
            case "<": return size < bound;
            case "<=": return size <= bound;
            case ">": return size > bound;
            case ">=": return size >= bound;
            case "==": return size == bound;
            // Any operator not listed above acts as !=.
            default: return size != bound;
        }
    }
}
