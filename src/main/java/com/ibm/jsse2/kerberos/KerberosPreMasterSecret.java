package com.ibm.jsse2.kerberos;

import com.ibm.jsse2.HandshakeInput;
import com.ibm.jsse2.ProtocolVersion;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The 48-byte premaster secret of the Kerberos suites (client version, 46 random
 * bytes) and its encryption with the ticket's session key (key usage 0).
 */
final class KerberosPreMasterSecret {

    private final byte[] unencrypted;
    private final byte[] encrypted;

    // client: a new secret, encrypted with the session key
    KerberosPreMasterSecret(ProtocolVersion version, SecureRandom random, EncryptionKey sessionKey)
            throws IOException {
        unencrypted = generate(version, random);
        try {
            encrypted = new EncryptedData(sessionKey, unencrypted, 0).getBytes();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // server: the secret read and decrypted; a random one if it cannot be or names another version
    KerberosPreMasterSecret(ProtocolVersion currentVersion, ProtocolVersion clientVersion, SecureRandom random,
            HandshakeInput input, EncryptionKey sessionKey) throws IOException {
        encrypted = input.getBytes16();
        byte[] secret = null;
        try {
            secret = new EncryptedData(sessionKey.getEType(), null, encrypted).decrypt(sessionKey, 0);
        } catch (Exception e) {
            // a random secret below
        }
        if (secret == null || secret.length < 48
                || ProtocolVersion.valueOf(secret[0], secret[1]).value != clientVersion.value) {
            secret = generate(clientVersion, random);
        }
        unencrypted = Arrays.copyOf(secret, 48);
    }

    // server without a session key: a random secret
    KerberosPreMasterSecret(ProtocolVersion version, SecureRandom random) {
        unencrypted = generate(version, random);
        encrypted = new byte[0];
    }

    private static byte[] generate(ProtocolVersion version, SecureRandom random) {
        byte[] secret = new byte[48];
        random.nextBytes(secret);
        secret[0] = version.major;
        secret[1] = version.minor;
        return secret;
    }

    byte[] getEncrypted() {
        return encrypted;
    }

    byte[] getUnencrypted() {
        return unencrypted;
    }
}
