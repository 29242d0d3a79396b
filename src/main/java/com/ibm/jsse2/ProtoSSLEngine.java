package com.ibm.jsse2;

/**
 * An engine made by the SSLContext facade (createProtoSSLEngine); it is an
 * SSLEngine of this provider.
 */
public interface ProtoSSLEngine {
}
