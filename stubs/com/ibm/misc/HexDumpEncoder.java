package com.ibm.misc;

/**
 * Replacement for the outside hex-dump encoder: the JDK's own encoder does the work
 * (encode, encodeBuffer over byte arrays, streams and ByteBuffers).
 */
public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
