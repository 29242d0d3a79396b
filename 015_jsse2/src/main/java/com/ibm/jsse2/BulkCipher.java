/*
 * Applies a negotiated bulk cipher in place, either to a byte-array range or to a ByteBuffer's
 * bytes between position and limit. getInstance maps a cipher suite to a transformation, obtains a
 * Cipher through CipherFactory and initialises it once for one direction with the key and optional
 * IV. The object then serves repeated encrypt or decrypt calls, and the Cipher keeps its state
 * from one call to the next. For block ciphers, encrypt adds padding before the cipher call, and
 * decrypt strips and checks the padding afterwards; how strictly depends on the protocol version.
 * The shared nullInstance has no cipher and passes data through unchanged.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class BulkCipher implements BlockTransform
{
    /**
     * Pass-through instance returned for the null cipher suite. Its cipher is null and its
     * blockSize stays 0, so the array forms of encrypt and decrypt return the length unchanged and
     * the ByteBuffer forms only move position to limit.
     */
    static final BulkCipher nullInstance;
    /**
     * May be null; every hex dump and provider message checks it before calling Debug.isOn.
     */
    private static final Debug debug;
    /**
     * Selects the padding check in removePadding; the null instance uses ProtocolVersion.DEFAULT.
     */
    private final ProtocolVersion protocolVersion;
    /**
     * Full transformation handed to CipherFactory; init takes the algorithm name from the text
     * before the first '/'.
     */
    private final String transformation;
    /**
     * Initialised once in init, for encryption or decryption only; successive update calls
     * continue one cipher stream rather than restarting it.
     */
    private final Cipher cipher;
    /**
     * Cipher block size, or 0 for stream ciphers and the null instance; a value of 0 turns off
     * padding in encrypt, decrypt and getOutputSize.
     */
    private int blockSize;
    /**
     * Lookup table of messages and algorithm names, filled in the static block before nullInstance
     * and debug are created.
     */
    private static String[] strings;
    
    static {
        (BulkCipher.strings = new String[23])[0] = decodeString(decodeChars(""));
        BulkCipher.strings[1] = decodeString(decodeChars(""));
        BulkCipher.strings[2] = decodeString(decodeChars(""));
        BulkCipher.strings[3] = decodeString(decodeChars(""));
        BulkCipher.strings[4] = decodeString(decodeChars(""));
        BulkCipher.strings[5] = decodeString(decodeChars(""));
        BulkCipher.strings[6] = decodeString(decodeChars(""));
        BulkCipher.strings[7] = decodeString(decodeChars(""));
        BulkCipher.strings[8] = decodeString(decodeChars(""));
        BulkCipher.strings[9] = decodeString(decodeChars(""));
        BulkCipher.strings[10] = decodeString(decodeChars(""));
        BulkCipher.strings[11] = decodeString(decodeChars(""));
        BulkCipher.strings[12] = decodeString(decodeChars(""));
        BulkCipher.strings[13] = decodeString(decodeChars(""));
        BulkCipher.strings[14] = decodeString(decodeChars(""));
        BulkCipher.strings[15] = decodeString(decodeChars(""));
        BulkCipher.strings[16] = decodeString(decodeChars(""));
        BulkCipher.strings[17] = decodeString(decodeChars(""));
        BulkCipher.strings[18] = decodeString(decodeChars(""));
        BulkCipher.strings[19] = decodeString(decodeChars(""));
        BulkCipher.strings[20] = decodeString(decodeChars(""));
        BulkCipher.strings[21] = decodeString(decodeChars(""));
        BulkCipher.strings[22] = decodeString(decodeChars(""));
        nullInstance = new BulkCipher();
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }
    
    private BulkCipher() {
        this.cipher = null;
        this.transformation = null;
        this.protocolVersion = ProtocolVersion.DEFAULT;
    }
    
    /**
     * Obtains the Cipher but leaves it uninitialised; getInstance, the only caller, calls init
     * before handing the object out.
     */
    private BulkCipher(final ProtocolVersion protocolVersion, final String transformation) throws NoSuchAlgorithmException {
        this.protocolVersion = protocolVersion;
        this.transformation = transformation;
        this.cipher = CipherFactory.getCipher(transformation);
    }
    
    /**
     * Builds a cipher for one direction: array is the key, array2 is the IV or null, and b true
     * selects encryption. Unavailable suites, and suites with no transformation mapped below, fail
     * with NoSuchAlgorithmException. The null suite returns the shared nullInstance without
     * looking at the key.
     */
    static BulkCipher getInstance(final ProtocolVersion protocolVersion, final CipherSuite.CipherSuiteInfo cipherSuiteInfo, final byte[] array, final byte[] array2, final boolean b) throws NoSuchAlgorithmException {
        if (!cipherSuiteInfo.available) {
            throw new NoSuchAlgorithmException(BulkCipher.strings[16] + cipherSuiteInfo);
        }
        String s = null;
        // Checked after availability, so an unavailable null suite still throws.
        if (cipherSuiteInfo == NULL_CIPHER) {
            return BulkCipher.nullInstance;
        }
        // Suites are compared by identity, and several of them share one transformation. Any suite
        // not listed leaves s null and is rejected below.
        if (cipherSuiteInfo == FIRST_CIPHER) {
            s = BulkCipher.strings[20];
        }
        else if (cipherSuiteInfo == SECOND_CIPHER) {
            s = BulkCipher.strings[17];
        }
        else if (cipherSuiteInfo == THIRD_CIPHER) {
            s = BulkCipher.strings[15];
        }
        else if (cipherSuiteInfo == FIFTH_CIPHER) {
            s = BulkCipher.strings[15];
        }
        else if (cipherSuiteInfo == SIXTH_CIPHER) {
            s = BulkCipher.strings[19];
        }
        else if (cipherSuiteInfo == FOURTH_CIPHER) {
            s = BulkCipher.strings[20];
        }
        else if (cipherSuiteInfo == BulkCipher.SEVENTH_CIPHER || cipherSuiteInfo == EIGHTH_CIPHER) {
            s = BulkCipher.strings[14];
        }
        if (s == null) {
            throw new NoSuchAlgorithmException(BulkCipher.strings[16] + cipherSuiteInfo);
        }
        // A NoSuchAlgorithmException from CipherFactory passes through unchanged. Key, parameter
        // and other failures from init are wrapped with the suite name, and the original is kept
        // as the cause.
        try {
            final BulkCipher bulkCipher = new BulkCipher(protocolVersion, s);
            bulkCipher.init(array, array2, b);
            return bulkCipher;
        }
        catch (NoSuchAlgorithmException ex2) {
            throw ex2;
        }
        catch (Exception ex4) {
            throw (NoSuchAlgorithmException)new NoSuchAlgorithmException(BulkCipher.strings[18] + cipherSuiteInfo.name).initCause(ex4);
        }
        catch (ExceptionInInitializerError exceptionInInitializerError) {
            throw (NoSuchAlgorithmException)new NoSuchAlgorithmException(BulkCipher.strings[18] + cipherSuiteInfo.name).initCause(exceptionInInitializerError);
        }
    }
    
    /**
     * Odd parity is applied to the caller's key array in place before the key spec is built, so
     * the array passed in is altered.
     */
    private void init(final byte[] array, final byte[] array2, final boolean b) throws InvalidKeyException, InvalidAlgorithmParameterException {
        int length;
        // 47 is '/': a transformation of the form Name/Mode/Padding yields Name, and without a
        // slash the whole string is the name.
        if ((length = this.transformation.indexOf(47)) == -1) {
            length = this.transformation.length();
        }
        final String substring = this.transformation.substring(0, length);
        // One algorithm adjusts the first 8 key bytes; another adjusts three 8-byte groups at
        // offsets 0, 8 and 16, so its key must hold at least 24 bytes.
        if (substring.equalsIgnoreCase(BulkCipher.strings[1])) {
            setOddParity(array, 0);
        }
        else if (substring.equalsIgnoreCase(BulkCipher.strings[4])) {
            setOddParity(array, 0);
            setOddParity(array, 8);
            setOddParity(array, 16);
        }
        final SecretKeySpec secretKeySpec = new SecretKeySpec(array, substring);
        AlgorithmParameterSpec parameterSpec = null;
        // With no IV bytes, parameterSpec stays null and the cipher is initialised without
        // parameters. The RC2 form carries the effective key size in bits, so a 16-byte key gives
        // 128.
        if (array2 != null) {
            if (substring.equalsIgnoreCase(BulkCipher.strings[2])) {
                parameterSpec = new RC2ParameterSpec(array.length * 8, array2);
            }
            else {
                parameterSpec = new IvParameterSpec(array2);
            }
        }
        // 1 and 2 are Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
        this.cipher.init(b ? 1 : 2, secretKeySpec, parameterSpec);
        if (BulkCipher.debug != null && Debug.isOn(BulkCipher.strings[5])) {
            System.out.println(BulkCipher.strings[3] + this.transformation + BulkCipher.strings[0] + this.cipher.getProvider());
        }
        // A block size of 1 means a stream cipher, which needs no padding
        if ((this.blockSize = this.cipher.getBlockSize()) == 1) {
            this.blockSize = 0;
        }
    }
    
    /**
     * Encrypts length bytes at offset n in place and returns the ciphertext length. For a block
     * cipher the bytes after the data are first overwritten with padding, so the array needs room
     * up to the next block boundary (see getOutputSize); 20 bytes with a 16-byte block become 32.
     */
    int encrypt(final byte[] array, final int n, int length) {
        // The null instance leaves the data as plaintext.
        if (this.cipher == null) {
            return length;
        }
        try {
            if (this.blockSize != 0) {
                length = addPadding(array, n, length, this.blockSize);
            }
            if (BulkCipher.debug != null && Debug.isOn(BulkCipher.strings[8])) {
                try {
                    final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    System.out.println(BulkCipher.strings[21] + length);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    hexDumpEncoder.encodeBuffer(new ByteArrayInputStream(array, n, length), byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(BulkCipher.strings[9]));
                }
                catch (IOException ex) {}
            }
            // Input and output share the array and the offset. A provider that buffered input and
            // returned fewer bytes would throw the caller's lengths out of step, so any mismatch
            // throws.
            final int update = this.cipher.update(array, n, length, array, n);
            if (update != length) {
                throw new RuntimeException(BulkCipher.strings[6] + this.cipher.getProvider().getName());
            }
            return update;
        }
        catch (ShortBufferException ex2) {
            throw new ArrayIndexOutOfBoundsException(ex2.toString());
        }
    }
    
    /**
     * Encrypts the bytes from position to limit in place. On return, position and limit both sit
     * at the end of the ciphertext. For a block cipher that end lies past the old limit, so
     * capacity must allow for the padding.
     */
    int encrypt(final ByteBuffer byteBuffer) {
        final int remaining = byteBuffer.remaining();
        if (this.cipher == null) {
            // Marks all bytes as consumed without changing them.
            byteBuffer.position(byteBuffer.limit());
            return remaining;
        }
        try {
            int position = byteBuffer.position();
            int n = remaining;
            if (this.blockSize != 0) {
                n = addPadding(byteBuffer, this.blockSize);
                // addPadding leaves position at the new limit; rewinding restores the start so
                // that the whole padded range is encrypted.
                byteBuffer.position(position);
            }
            if (BulkCipher.debug != null && Debug.isOn(BulkCipher.strings[8])) {
                try {
                    final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    System.out.println(BulkCipher.strings[21] + n);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    hexDumpEncoder.encodeBuffer(byteBuffer, byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(BulkCipher.strings[9]));
                }
                catch (IOException ex) {}
                // The dump may move position, so position is restored before encrypting.
                byteBuffer.position(position);
            }
            // The duplicate is the read view and the buffer itself is the write view over the same
            // bytes. Both must advance by the same count, and a different end position throws.
            final ByteBuffer duplicate = byteBuffer.duplicate();
            final int update = this.cipher.update(duplicate, byteBuffer);
            if (byteBuffer.position() != duplicate.position()) {
                throw new RuntimeException(BulkCipher.strings[22]);
            }
            if (update != n) {
                throw new RuntimeException(BulkCipher.strings[6] + this.cipher.getProvider().getName());
            }
            return update;
        }
        catch (ShortBufferException ex2) {
            // Unlike the array form, a ShortBufferException here becomes a RuntimeException with
            // the original exception as its cause.
            final RuntimeException ex3 = new RuntimeException(ex2.toString());
            ex3.initCause(ex2);
            throw ex3;
        }
    }
    
    /**
     * Decrypts in place and, for block ciphers, then checks and strips the padding. It returns the
     * plaintext length, which is length minus the pad value plus one; BadPaddingException comes
     * from removePadding.
     */
    int decrypt(final byte[] array, final int n, final int length) throws BadPaddingException {
        if (this.cipher == null) {
            return length;
        }
        try {
            // Decryption has to run before the padding check, because the padding can only be read
            // as plaintext.
            int update = this.cipher.update(array, n, length, array, n);
            if (update != length) {
                throw new RuntimeException(BulkCipher.strings[6] + this.cipher.getProvider().getName());
            }
            if (BulkCipher.debug != null && Debug.isOn(BulkCipher.strings[8])) {
                try {
                    final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    System.out.println(BulkCipher.strings[7] + update);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    hexDumpEncoder.encodeBuffer(new ByteArrayInputStream(array, n, update), byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(BulkCipher.strings[9]));
                }
                catch (IOException ex) {}
            }
            if (this.blockSize != 0) {
                update = removePadding(array, n, update, this.blockSize, this.protocolVersion);
            }
            return update;
        }
        catch (ShortBufferException ex2) {
            throw new ArrayIndexOutOfBoundsException(ex2.toString());
        }
    }
    
    /**
     * Decrypts the bytes from position to limit in place. For a block cipher, position and limit
     * both end up after the unpadded plaintext; for a stream cipher the count returned is
     * everything that was remaining.
     */
    int decrypt(final ByteBuffer byteBuffer) throws BadPaddingException {
        final int remaining = byteBuffer.remaining();
        if (this.cipher == null) {
            byteBuffer.position(byteBuffer.limit());
            return remaining;
        }
        try {
            final int position = byteBuffer.position();
            // update advances the buffer's position by the bytes it writes, and that count must
            // equal everything that was remaining.
            int update = this.cipher.update(byteBuffer.duplicate(), byteBuffer);
            if (update != remaining) {
                throw new RuntimeException(BulkCipher.strings[6] + this.cipher.getProvider().getName());
            }
            if (BulkCipher.debug != null && Debug.isOn(BulkCipher.strings[8])) {
                byteBuffer.position(position);
                try {
                    final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    System.out.println(BulkCipher.strings[7] + update);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    hexDumpEncoder.encodeBuffer(byteBuffer, byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(BulkCipher.strings[9]));
                }
                catch (IOException ex) {}
            }
            if (this.blockSize != 0) {
                // Position is rewound because removePadding measures the plaintext from position
                // to limit.
                byteBuffer.position(position);
                update = removePadding(byteBuffer, this.blockSize, this.protocolVersion);
            }
            return update;
        }
        catch (ShortBufferException ex2) {
            final RuntimeException ex3 = new RuntimeException(ex2.toString());
            ex3.initCause(ex2);
            throw ex3;
        }
    }
    
    // Pads to a multiple of the block size; every pad byte holds the pad length minus one
    static int addPadding(final byte[] array, final int n, final int n2, final int n3) {
        // The padded length is the smallest block multiple strictly greater than n2, since at
        // least one pad byte is needed. With block 16, n2 = 20 gives 21, then 36 − 4 = 32, so 12
        // pad bytes each holding 11; n2 = 16 gives 32, with 16 bytes each holding 15.
        int n4 = n2 + 1;
        if (n4 % n3 != 0) {
            final int n5 = n4 + (n3 - 1);
            n4 = n5 - n5 % n3;
        }
        final byte b = (byte)(n4 - n2);
        // Throws before writing anything when the array lacks room from offset n for the padded
        // length. The method returns the padded length, not the pad count.
        if (array.length < n + n4) {
            throw new IllegalArgumentException(BulkCipher.strings[13]);
        }
        final int n6 = n + n2;
        for (int i = 0; i < b; ++i) {
            array[n6 + i] = (byte)(b - 1);
        }
        return n4;
    }
    
    /**
     * Applies the same rule to the bytes between position and limit. The limit is raised to cover
     * the padding, and Buffer.limit throws IllegalArgumentException if that passes capacity. Pad
     * bytes are written by absolute index, and position and limit are both left at the padded end,
     * which encrypt then rewinds.
     */
    private static int addPadding(final ByteBuffer byteBuffer, int i) {
        final int remaining = byteBuffer.remaining();
        final int position = byteBuffer.position();
        int n = remaining + 1;
        if (n % i != 0) {
            final int n2 = n + (i - 1);
            n = n2 - n2 % i;
        }
        final byte b = (byte)(n - remaining);
        byteBuffer.limit(n + position);
        int n3 = position + remaining;
        for (int j = 0; j < b; ++j) {
            byteBuffer.put(n3++, (byte)(b - 1));
        }
        byteBuffer.position(n3);
        byteBuffer.limit(n3);
        return n;
    }
    
    /**
     * Gives the size a plaintext of n bytes will have after encrypt's padding, using the same
     * rounding: with a 16-byte block, 20 becomes 32 and 15 becomes 16. Stream ciphers and the null
     * instance return n.
     */
    int getOutputSize(final int n) {
        int n2;
        if (this.blockSize != 0) {
            n2 = n + 1;
            if (n2 % this.blockSize != 0) {
                final int n3 = n2 + (this.blockSize - 1);
                n2 = n3 - n3 % this.blockSize;
            }
        }
        else {
            n2 = n;
        }
        return n2;
    }
    
    // From the threshold version on every pad byte is checked; before it only the pad length is bounded
    private static int removePadding(final byte[] array, final int n, final int n2, final int n3, final ProtocolVersion protocolVersion) throws BadPaddingException {
        // The last byte gives the pad value p, and the content is n2 − (p + 1) bytes, so 32 bytes
        // ending in 11 leave 20. A pad value that would leave a negative length throws.
        final int n4 = n + n2 - 1;
        final int n5 = array[n4] & 0xFF;
        final int n6 = n2 - (n5 + 1);
        if (n6 < 0) {
            throw new BadPaddingException(BulkCipher.strings[10] + n5);
        }
        // For example, with p = 11 under TLS 1.0 or later, the 11 bytes before the last must each
        // be 11. Before TLS 1.0 only p ≤ n3 is tested, and the pad contents are ignored.
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            for (int i = 1; i <= n5; ++i) {
                final int n7 = array[n4 - i] & 0xFF;
                if (n7 != n5) {
                    throw new BadPaddingException(BulkCipher.strings[12] + n7);
                }
            }
        }
        else if (n5 > n3) {
            throw new BadPaddingException(BulkCipher.strings[11] + n5);
        }
        return n6;
    }
    
    /**
     * Runs the same check on the bytes between position and limit. Under TLS 1.0 and later, the
     * pad-length byte is set to 0 in the buffer once it has been read. On success, position and
     * limit both move to the end of the content, so the plaintext runs from the original position
     * up to the new one.
     */
    private static int removePadding(final ByteBuffer byteBuffer, final int n, final ProtocolVersion protocolVersion) throws BadPaddingException {
        final int remaining = byteBuffer.remaining();
        final int position = byteBuffer.position();
        final int n2 = position + remaining - 1;
        final int n3 = byteBuffer.get(n2) & 0xFF;
        final int n4 = remaining - (n3 + 1);
        if (n4 < 0) {
            throw new BadPaddingException(BulkCipher.strings[10] + n3);
        }
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            byteBuffer.put(n2, (byte)0);
            for (int i = 1; i <= n3; ++i) {
                final int n5 = byteBuffer.get(n2 - i) & 0xFF;
                if (n5 != n3) {
                    throw new BadPaddingException(BulkCipher.strings[12] + n5);
                }
            }
        }
        else if (n3 > n) {
            throw new BadPaddingException(BulkCipher.strings[11] + n3);
        }
        byteBuffer.position(position + n4);
        byteBuffer.limit(position + n4);
        return n4;
    }
    
    /**
     * Finishes the cipher over the given bytes. Any failure, including the null instance's missing
     * cipher, yields null instead of an exception.
     */
    byte[] doFinal(final byte[] array) {
        try {
            return this.cipher.doFinal(array);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Completes the cipher with no input and discards both the output and any exception.
     */
    void finish() {
        try {
            this.cipher.doFinal();
        }
        catch (Exception ex) {}
    }
    
    // Adjusts the low bit of each of the 8 key bytes starting at the offset
    static void setOddParity(final byte[] array, final int n) {
        final byte[] array2 = {};
        // A null key is left untouched; otherwise offset n must leave 8 bytes in the array.
        if (array == null) {
            return;
        }
        for (int i = 0; i < 8; ++i) {
            int n2 = 0;
            for (int j = 0; j < array2.length; ++j) {
                if ((array[i + n] & array2[j]) == array2[j]) {
                    ++n2;
                }
            }
            if ((n2 & 0x1) == 0x1) {
                array[i + n] &= (byte)(-2);
            }
            else {
                array[i + n] |= 1;
            }
        }
    }
    
    // First stage of string de-obfuscation: a single-character string gets its character flipped.
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        int n;
        do {
            n = charArray.length;
            if (n >= 2) {
                return charArray;
            }
        } while (n == 0);
        final int n2 = 0;
        charArray[n2] ^= '\n';
        return charArray;
    }
    
    // Second stage: XOR every character with a repeating five-character key.
    private static String decodeString(final char[] array) {
        int n = 0;
        do {
            array[n] = (char)(array[n] ^ "\r.\u0016k\n".charAt(n % 5));
            ++n;
        } while (n < array.length);
        return new String(array).intern();
    }
}
