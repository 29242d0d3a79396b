package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The handshake transcript. Running MD5 and SHA-1 digests give the Finished and
 * CertificateVerify data of SSLv3 to TLS 1.1; for TLS 1.2 the Finished hash is a
 * digest with the PRF hash of the cipher suite, and CertificateVerify signs the
 * message bytes themselves, which are kept while a CertificateVerify may come.
 */
final class HandshakeHash implements RecordSink {

    private final MessageDigest md5;
    private final MessageDigest sha;
    private MessageDigest finishedDigest;
    private ByteArrayOutputStream messages = new ByteArrayOutputStream();

    HandshakeHash() {
        md5 = newDigest("MD5");
        sha = newDigest("SHA");
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static MessageDigest copy(MessageDigest digest) {
        try {
            return (MessageDigest) digest.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public void write(byte[] data, int offset, int length) {
        md5.update(data, offset, length);
        sha.update(data, offset, length);
        if (finishedDigest != null) {
            finishedDigest.update(data, offset, length);
        }
        if (messages != null) {
            messages.write(data, offset, length);
        }
    }

    // Starts a new transcript (a new handshake on the connection).
    public void reset() {
        md5.reset();
        sha.reset();
        if (finishedDigest != null) {
            finishedDigest.reset();
        }
        messages = new ByteArrayOutputStream();
    }

    // Before TLS 1.2 only the MD5 and SHA-1 digests are read: the messages are no longer kept.
    void setProtocolVersion(ProtocolVersion version) {
        if (version.value < ProtocolVersion.TLS12.value) {
            messages = null;
        }
    }

    // The TLS 1.2 Finished hash: a digest with the suite's PRF hash over the transcript so far and to come.
    void setPrfHashAlgorithm(String algorithm) {
        finishedDigest = newDigest(algorithm);
        if (messages != null) {
            byte[] data = messages.toByteArray();
            finishedDigest.update(data, 0, data.length);
        }
    }

    // No CertificateVerify from the peer is to be checked (null): the messages are no longer kept.
    void setPeerSignatureAlgorithm(String algorithm) {
        if (algorithm == null) {
            messages = null;
        }
    }

    // The hashes a CertificateVerify may use: the messages are kept whole, so any of them can be made.
    void setRequestedSignatureAlgorithms(java.util.Set<String> hashes) {
    }

    byte[] getFinishedHash() {
        return copy(finishedDigest).digest();
    }

    MessageDigest getMD5() {
        return copy(md5);
    }

    MessageDigest getSHA() {
        return copy(sha);
    }

    byte[] getMessages() {
        return messages.toByteArray();
    }
}
