// Stand-in for the outside algorithm-name decomposer: the JDK's sun.security.util.AlgorithmDecomposer does the work.
package com.ibm.security.util;

public class AlgorithmDecomposer extends sun.security.util.AlgorithmDecomposer {
}
