package com.ibm.crypto.plus.provider.icc;

/**
 * Debug class for tracing and implementing the debug requirements
 */
public class ICCDebug {

    private static final char[] DECODED_CHARS =  "".toCharArray();
	
}
