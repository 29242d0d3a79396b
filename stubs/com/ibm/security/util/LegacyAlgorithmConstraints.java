// Stand-in for the outside legacy-algorithm constraints: the JDK's sun.security.util.LegacyAlgorithmConstraints does the work.
package com.ibm.security.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.EnumSet;
import java.util.Set;

public class LegacyAlgorithmConstraints implements AlgorithmConstraints {

    private final AlgorithmConstraints legacy;

    public LegacyAlgorithmConstraints(String propertyName, final AlgorithmDecomposer decomposer) {
        legacy = new sun.security.util.LegacyAlgorithmConstraints(propertyName,
                new sun.security.util.AlgorithmDecomposer() {
                    @Override
                    public Set<String> decompose(String algorithm) {
                        return decomposer.decompose(algorithm);
                    }
                });
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        // callers ask by the name alone (null primitives); the JDK's class wants a set, which it reads no further
        return legacy.permits(primitives == null ? EnumSet.allOf(CryptoPrimitive.class) : primitives, algorithm,
                parameters);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return legacy.permits(primitives, key);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        return legacy.permits(primitives, algorithm, key, parameters);
    }
}
