package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

import sun.security.jgss.GSSHeader;
import sun.security.util.ObjectIdentifier;

/**
 * The GSS token framing of RFC 2743 3.1: [APPLICATION 0] tag, length,
 * mechanism OID, then the mechanism's own token. The JDK's GSSHeader
 * reads and writes the frame.
 */
public class TokenHeader {

    private Oid mechanism;

    private byte[] mechToken;

    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        this.mechToken = mechToken;
    }

    public TokenHeader(byte[] token, boolean readMechToken) throws GSSException {
        this(new ByteArrayInputStream(token), readMechToken);
    }

    /**
     * Reads the frame from the stream and, if readMechToken is set, the
     * mechanism token it announces.
     */
    public TokenHeader(InputStream in, boolean readMechToken) throws GSSException {
        try {
            GSSHeader header = new GSSHeader(in);
            mechanism = new Oid(header.getOid().toString());
            if (readMechToken) {
                mechToken = in.readNBytes(header.getMechTokenLength());
                if (mechToken.length != header.getMechTokenLength()) {
                    throw new IOException("truncated token");
                }
            }
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.getMessage());
        }
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public byte[] getMechToken() {
        return mechToken;
    }

    public byte[] asn1Encode() throws GSSException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new GSSHeader(ObjectIdentifier.of(mechanism.toString()), mechToken.length).encode(out);
            out.write(mechToken);
            return out.toByteArray();
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.getMessage());
        }
    }
}
