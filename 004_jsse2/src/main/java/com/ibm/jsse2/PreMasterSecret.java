package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class PreMasterSecret extends HandshakeMessage
{
    private ProtocolVersion version;
    
    SecretKey premasterSecret;
    private byte[] encrypted;
    private static final String[] strings;
    
    PreMasterSecret(final ProtocolVersion version, final ProtocolVersion protocolVersion, final SecureRandom secureRandom, final PublicKey publicKey) throws IOException {
        if (!publicKey.getAlgorithm().equals(PreMasterSecret.strings[35])) {
            throw new SSLKeyException(PreMasterSecret.strings[31]);
        }
        this.version = version;
        final byte major = protocolVersion.major;
        final byte minor = protocolVersion.minor;
        final String s = (version.rank >= ProtocolVersion.TLS12.rank) ? PreMasterSecret.strings[33] : PreMasterSecret.strings[34];
        try {
            final KeyGenerator keyGenerator = (version.rank == ProtocolVersion.TLS11.rank) ? CryptoProviders.getAlternateKeyGenerator(s) : CryptoProviders.getKeyGenerator(s);
            keyGenerator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), secureRandom);
            this.premasterSecret = keyGenerator.generateKey();
            final Cipher cipher = CryptoProviders.getCipher(PreMasterSecret.strings[41]);
            cipher.init(3, publicKey, secureRandom);
            if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[32])) {
                System.out.println(PreMasterSecret.strings[37] + cipher.getProvider());
            }
            this.encrypted = cipher.wrap(this.premasterSecret);
        }
        catch (RuntimeException | GeneralSecurityException ex) {
            // retry with the alternate provider
            try {
                if (this.premasterSecret == null) {
                    if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[36])) {
                        System.out.println(PreMasterSecret.strings[42]);
                    }
                    final KeyGenerator keyGenerator2 = CryptoProviders.getAlternateKeyGenerator(s);
                    keyGenerator2.init(new TlsRsaPremasterSecretParameterSpec(major, minor), secureRandom);
                    this.premasterSecret = keyGenerator2.generateKey();
                }
                if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[44])) {
                    System.out.println(PreMasterSecret.strings[40]);
                }
                final Cipher alternateCipher = CryptoProviders.getAlternateCipher(PreMasterSecret.strings[38]);
                alternateCipher.init(3, publicKey, secureRandom);
                if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[43])) {
                    System.out.println(PreMasterSecret.strings[39] + alternateCipher.getProvider());
                }
                this.encrypted = alternateCipher.wrap(this.premasterSecret);
            }
            catch (Exception retryError) {
                throw (SSLKeyException)new SSLKeyException(PreMasterSecret.strings[30]).initCause(ex);
            }
        }
    }
    
    PreMasterSecret(final ProtocolVersion version, final ProtocolVersion protocolVersion, final SecureRandom secureRandom, final HandshakeInput input, final int length, final PrivateKey privateKey) throws IOException {
        if (!privateKey.getAlgorithm().equalsIgnoreCase(PreMasterSecret.strings[8])) {
            throw new SSLKeyException(PreMasterSecret.strings[14]);
        }
        if (version.rank >= ProtocolVersion.TLS10.rank) {
            this.encrypted = input.getBytes16();
        }
        else {
            this.encrypted = new byte[length];
            if (input.read(this.encrypted) != length) {
                throw new SSLProtocolException(PreMasterSecret.strings[11]);
            }
        }
        BadPaddingException paddingError = null;
        byte[] decrypted = null;
        try {
            final Cipher cipher = CryptoProviders.getCipher(PreMasterSecret.strings[7]);
            cipher.init(2, privateKey);
            if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[10])) {
                System.out.println(PreMasterSecret.strings[13] + cipher.getProvider());
            }
            decrypted = cipher.doFinal(this.encrypted);
        }
        catch (BadPaddingException badPadding) {
            paddingError = badPadding;
        }
        catch (IllegalBlockSizeException blockSize) {
            throw new SSLProtocolException(PreMasterSecret.strings[12]);
        }
        catch (Exception other) {
            if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[16])) {
                System.out.println(PreMasterSecret.strings[15]);
                other.printStackTrace(System.out);
            }
            throw new RuntimeException(PreMasterSecret.strings[9], other);
        }
        this.premasterSecret = this.chooseSecret(version, protocolVersion, secureRandom, decrypted, paddingError);
    }
    
    private SecretKey chooseSecret(final ProtocolVersion version, final ProtocolVersion protocolVersion, SecureRandom secureRandom, byte[] secret, final Exception ex) {
        this.version = protocolVersion;
        if (secureRandom == null) {
            secureRandom = CryptoProviders.getSecureRandom();
        }
        final byte[] randomSecret = new byte[48];
        secureRandom.nextBytes(randomSecret);
        if (ex != null || secret == null) {
            if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[5]) && ex != null) {
                System.out.println(PreMasterSecret.strings[3]);
                ex.printStackTrace(System.out);
            }
            return generateSecret(protocolVersion, randomSecret, secureRandom);
        }
        if (secret.length != 48) {
            if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[2])) {
                System.out.println(PreMasterSecret.strings[6] + secret.length);
            }
            return generateSecret(protocolVersion, randomSecret, secureRandom);
        }
        // a secret whose version bytes match neither version is replaced by the random one
        if (protocolVersion.major != secret[0] || protocolVersion.minor != secret[1]) {
            if (protocolVersion.rank <= ProtocolVersion.TLS10.rank && version.major == secret[0] && version.minor == secret[1]) {
                this.version = version;
            }
            else {
                if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[0])) {
                    System.out.println(PreMasterSecret.strings[1] + protocolVersion + PreMasterSecret.strings[4] + ProtocolVersion.valueOf(secret[0], secret[1]));
                }
                secret = randomSecret;
            }
        }
        return generateSecret(protocolVersion, secret, secureRandom);
    }
    
    static SecretKey generateSecret(final ProtocolVersion version, final byte[] secret, final SecureRandom secureRandom) {
        if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[26])) {
            System.out.println(PreMasterSecret.strings[25]);
        }
        final String s = (version.rank >= ProtocolVersion.TLS12.rank) ? PreMasterSecret.strings[29] : PreMasterSecret.strings[24];
        try {
            final KeyGenerator keyGenerator = (version.rank == ProtocolVersion.TLS11.rank) ? CryptoProviders.getAlternateKeyGenerator(s) : CryptoProviders.getKeyGenerator(s);
            keyGenerator.init(new TlsRsaPremasterSecretParameterSpec(version.major, version.minor, secret), secureRandom);
            return keyGenerator.generateKey();
        }
        catch (InvalidAlgorithmParameterException ex) {
            // retry with the alternate provider
            try {
                if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[20])) {
                    System.out.println(PreMasterSecret.strings[21]);
                }
                final KeyGenerator alternateGenerator = CryptoProviders.getAlternateKeyGenerator(s);
                alternateGenerator.init(new TlsRsaPremasterSecretParameterSpec(version.major, version.minor, secret), secureRandom);
                return alternateGenerator.generateKey();
            }
            catch (Exception retryError) {
                if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[27])) {
                    System.out.println(PreMasterSecret.strings[23]);
                    ex.printStackTrace(System.out);
                }
                throw new RuntimeException(PreMasterSecret.strings[18], ex);
            }
        }
        catch (NoSuchAlgorithmException noAlgorithm) {
            if (PreMasterSecret.DEBUG != null && Debug.isOn(PreMasterSecret.strings[19])) {
                System.out.println(PreMasterSecret.strings[28]);
                noAlgorithm.printStackTrace(System.out);
            }
            throw new RuntimeException(PreMasterSecret.strings[22], noAlgorithm);
        }
    }
    
    @Override
    int messageType() {
        return 16;
    }
    
    @Override
    int messageLength() {
        try {
            if (this.version.rank >= ProtocolVersion.TLS10.rank) {
                return this.encrypted.length + 2;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        return this.encrypted.length;
    }
    
    @Override
    void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
        try {
            if (this.version.rank >= ProtocolVersion.TLS10.rank) {
                handshakeOutput.putBytes16(this.encrypted);
                return;
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        handshakeOutput.write(this.encrypted);
    }
    
    @Override
    void print(final PrintStream printStream) throws IOException {
        printStream.println(PreMasterSecret.strings[17] + this.version);
    }
    
    static {
        final String[] decoded = new String[45];
        int slot = 0;
        int selector = -1;
        String intern = "";
    Label_1751:
        while (true) {
            final char[] array = intern.toCharArray();
            final int length = array.length;
            int position = 0;
            // each character is XORed with a five-entry repeating key
            do {
                final char ch = array[position];
                char key;
                switch (position % 5) {
                    case 0: {
                        key = 'W';
                        break;
                    }
                    case 1: {
                        key = '-';
                        break;
                    }
                    case 2: {
                        key = '\u0007';
                        break;
                    }
                    case 3: {
                        key = '\u007f';
                        break;
                    }
                    default: {
                        key = '\u001d';
                        break;
                    }
                }
                array[position] = (char)(ch ^ key);
                ++position;
            } while (length > position);
            intern = new String(array).intern();
            switch (selector) {
                default: {
                    decoded[slot] = intern;
                    slot = 1;
                    selector = 0;
                    intern = "";
                    continue Label_1751;
                }
                case 0: {
                    decoded[slot] = intern;
                    slot = 2;
                    selector = 1;
                    intern = "";
                    continue Label_1751;
                }
                case 1: {
                    decoded[slot] = intern;
                    slot = 3;
                    selector = 2;
                    intern = "";
                    continue Label_1751;
                }
                case 2: {
                    decoded[slot] = intern;
                    slot = 4;
                    selector = 3;
                    intern = "";
                    continue Label_1751;
                }
                case 3: {
                    decoded[slot] = intern;
                    slot = 5;
                    selector = 4;
                    intern = "";
                    continue Label_1751;
                }
                case 4: {
                    decoded[slot] = intern;
                    slot = 6;
                    selector = 5;
                    intern = "";
                    continue Label_1751;
                }
                case 5: {
                    decoded[slot] = intern;
                    slot = 7;
                    selector = 6;
                    intern = "";
                    continue Label_1751;
                }
                case 6: {
                    decoded[slot] = intern;
                    slot = 8;
                    selector = 7;
                    intern = "";
                    continue Label_1751;
                }
                case 7: {
                    decoded[slot] = intern;
                    slot = 9;
                    selector = 8;
                    intern = "";
                    continue Label_1751;
                }
                case 8: {
                    decoded[slot] = intern;
                    slot = 10;
                    selector = 9;
                    intern = "";
                    continue Label_1751;
                }
                case 9: {
                    decoded[slot] = intern;
                    slot = 11;
                    selector = 10;
                    intern = "";
                    continue Label_1751;
                }
                case 10: {
                    decoded[slot] = intern;
                    slot = 12;
                    selector = 11;
                    intern = "";
                    continue Label_1751;
                }
                case 11: {
                    decoded[slot] = intern;
                    slot = 13;
                    selector = 12;
                    intern = "";
                    continue Label_1751;
                }
                case 12: {
                    decoded[slot] = intern;
                    slot = 14;
                    selector = 13;
                    intern = "";
                    continue Label_1751;
                }
                case 13: {
                    decoded[slot] = intern;
                    slot = 15;
                    selector = 14;
                    intern = "";
                    continue Label_1751;
                }
                case 14: {
                    decoded[slot] = intern;
                    slot = 16;
                    selector = 15;
                    intern = "";
                    continue Label_1751;
                }
                case 15: {
                    decoded[slot] = intern;
                    slot = 17;
                    selector = 16;
                    intern = "";
                    continue Label_1751;
                }
                case 16: {
                    decoded[slot] = intern;
                    slot = 18;
                    selector = 17;
                    intern = "";
                    continue Label_1751;
                }
                case 17: {
                    decoded[slot] = intern;
                    slot = 19;
                    selector = 18;
                    intern = "";
                    continue Label_1751;
                }
                case 18: {
                    decoded[slot] = intern;
                    slot = 20;
                    selector = 19;
                    intern = "";
                    continue Label_1751;
                }
                case 19: {
                    decoded[slot] = intern;
                    slot = 21;
                    selector = 20;
                    intern = "";
                    continue Label_1751;
                }
                case 20: {
                    decoded[slot] = intern;
                    slot = 22;
                    selector = 21;
                    intern = "";
                    continue Label_1751;
                }
                case 21: {
                    decoded[slot] = intern;
                    slot = 23;
                    selector = 22;
                    intern = "";
                    continue Label_1751;
                }
                case 22: {
                    decoded[slot] = intern;
                    slot = 24;
                    selector = 23;
                    intern = "";
                    continue Label_1751;
                }
                case 23: {
                    decoded[slot] = intern;
                    slot = 25;
                    selector = 24;
                    intern = "";
                    continue Label_1751;
                }
                case 24: {
                    decoded[slot] = intern;
                    slot = 26;
                    selector = 25;
                    intern = "";
                    continue Label_1751;
                }
                case 25: {
                    decoded[slot] = intern;
                    slot = 27;
                    selector = 26;
                    intern = "";
                    continue Label_1751;
                }
                case 26: {
                    decoded[slot] = intern;
                    slot = 28;
                    selector = 27;
                    intern = "";
                    continue Label_1751;
                }
                case 27: {
                    decoded[slot] = intern;
                    slot = 29;
                    selector = 28;
                    intern = "";
                    continue Label_1751;
                }
                case 28: {
                    decoded[slot] = intern;
                    slot = 30;
                    selector = 29;
                    intern = "";
                    continue Label_1751;
                }
                case 29: {
                    decoded[slot] = intern;
                    slot = 31;
                    selector = 30;
                    intern = "";
                    continue Label_1751;
                }
                case 30: {
                    decoded[slot] = intern;
                    slot = 32;
                    selector = 31;
                    intern = "";
                    continue Label_1751;
                }
                case 31: {
                    decoded[slot] = intern;
                    slot = 33;
                    selector = 32;
                    intern = "";
                    continue Label_1751;
                }
                case 32: {
                    decoded[slot] = intern;
                    slot = 34;
                    selector = 33;
                    intern = "";
                    continue Label_1751;
                }
                case 33: {
                    decoded[slot] = intern;
                    slot = 35;
                    selector = 34;
                    intern = "";
                    continue Label_1751;
                }
                case 34: {
                    decoded[slot] = intern;
                    slot = 36;
                    selector = 35;
                    intern = "";
                    continue Label_1751;
                }
                case 35: {
                    decoded[slot] = intern;
                    slot = 37;
                    selector = 36;
                    intern = "";
                    continue Label_1751;
                }
                case 36: {
                    decoded[slot] = intern;
                    slot = 38;
                    selector = 37;
                    intern = "";
                    continue Label_1751;
                }
                case 37: {
                    decoded[slot] = intern;
                    slot = 39;
                    selector = 38;
                    intern = "";
                    continue Label_1751;
                }
                case 38: {
                    decoded[slot] = intern;
                    slot = 40;
                    selector = 39;
                    intern = "";
                    continue Label_1751;
                }
                case 39: {
                    decoded[slot] = intern;
                    slot = 41;
                    selector = 40;
                    intern = "";
                    continue Label_1751;
                }
                case 40: {
                    decoded[slot] = intern;
                    slot = 42;
                    selector = 41;
                    intern = "";
                    continue Label_1751;
                }
                case 41: {
                    decoded[slot] = intern;
                    slot = 43;
                    selector = 42;
                    intern = "";
                    continue Label_1751;
                }
                case 42: {
                    decoded[slot] = intern;
                    slot = 44;
                    selector = 43;
                    intern = "";
                    continue Label_1751;
                }
                case 43: {
                    decoded[slot] = intern;
                    break Label_1751;
                }
            }
        }
        strings = decoded;
    }
}
