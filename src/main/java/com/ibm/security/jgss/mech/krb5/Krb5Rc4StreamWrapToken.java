/*
 * An RC4-HMAC token whose bytes are read from a stream only when copy is called, then decoded by
 * the parent's unwrapToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RC4-HMAC MIC token read from a stream.
 */
class Krb5Rc4StreamWrapToken extends Krb5Rc4WrapToken {

    private InputStream stream;

    Krb5Rc4StreamWrapToken(int wrapMode, InputStream in, MessageProp prop, int seq, boolean initiator,
            EncryptionKey key, Krb5Context context) throws GSSException {
        super(wrapMode, prop, seq, initiator, key, context);
        stream = in;
    }

    @Override
    Krb5TokenBase copy() throws GSSException {
        // Each call reads from the stream again.
        return unwrapToken(readMechToken(stream));
    }
}
