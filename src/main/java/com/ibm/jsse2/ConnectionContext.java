package com.ibm.jsse2;

/**
 * The engine the SSLContext facade hands out: this provider's SSLEngine.
 */
final class ConnectionContext extends SSLEngineImpl implements ProtoSSLEngine {

    ConnectionContext(SSLContextImpl context) {
        super(context);
    }

    ConnectionContext(SSLContextImpl context, String peerHost, int peerPort) {
        super(context, peerHost, peerPort);
    }
}
