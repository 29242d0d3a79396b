/*
 * Keeps hash and signature pairs in order, copied from a caller's collection or parsed from a
 * received body where each pair is one hash byte then one signature byte. Parsing checks the
 * declared list length against the body and requires a nonzero even length before reading the
 * pairs. The length and write methods encode the same layout back, with the list length preceded
 * by type and extension length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLProtocolException;

/**
 * The signature_algorithms extension (TLS 1.2): hash and signature pairs in
 * the sender's order of preference.
 */
final class SignatureAlgorithmsExtension extends HelloExtension {

    private final Collection<SignatureAndHashAlgorithm> algorithms;

    SignatureAlgorithmsExtension(Collection<SignatureAndHashAlgorithm> algorithms) {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        this.algorithms = new ArrayList<>(algorithms);
    }

    SignatureAlgorithmsExtension(HandshakeInput input, int length) throws IOException {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        int listLength = input.getInt16();
        // e.g. three pairs give listLength 6 in a body of 8; an odd or zero list is rejected.
        if (listLength + 2 != length || listLength < 2 || (listLength & 1) != 0) {
            throw new SSLProtocolException("Signature algorithms do not match their length");
        }
        algorithms = new ArrayList<>(listLength / 2);
        for (int index = 0; index < listLength / 2; index++) {
            int hash = input.getInt8();
            int signature = input.getInt8();
            // index + 1 passes each pair's 1-based position in the peer's list.
            algorithms.add(SignatureAndHashAlgorithm.valueOf(hash, signature, index + 1));
        }
    }

    Collection<SignatureAndHashAlgorithm> getSignAlgorithms() {
        return algorithms;
    }

    @Override
    int length() {
        // The 6 covers the type, the extension length and the list length, two bytes each.
        return 6 + algorithms.size() * SignatureAndHashAlgorithm.sizeInBytes();
    }

    @Override
    void write(HandshakeOutput out) {
        out.putInt16(type.id);
        // The extension length is the list length plus its own 2-byte field.
        out.putInt16(algorithms.size() * SignatureAndHashAlgorithm.sizeInBytes() + 2);
        out.putInt16(algorithms.size() * SignatureAndHashAlgorithm.sizeInBytes());
        for (SignatureAndHashAlgorithm algorithm : algorithms) {
            out.putInt8(algorithm.getHashValue());
            out.putInt8(algorithm.getSignatureValue());
        }
    }

    @Override
    public String toString() {
        return type + ": " + algorithms;
    }
}
