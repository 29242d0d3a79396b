/*
 * Computes record MACs for a cipher suite's MAC algorithm. A SequenceNumber supplies per-record
 * header bytes that are fed into the MAC before the payload. The shared EMPTY instance has
 * macLength 0 and no Mac, so computeMac on it returns a zero-length array without touching any
 * state. Both computeMac overloads, one for a byte-array slice and one for a ByteBuffer, meet in
 * computeMacInternal. releaseKey handles a key of type P11Key once the calculator is done.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class MacCalculator {
    private final int macLength;
    private final Mac mac;
    private final CipherSuite.MacAlg suite;
    private SequenceNumber macState;
    private final SecretKey key;
    private static final Debug debug;
    private static final byte[] emptyBytes;
    private static final int PLAIN_HEADER_LENGTH = 11;

    protected static final int EXTENDED_HEADER_LENGTH = 13;

    private static final int SEQUENCE_OFFSET = 8;

    private static final int VERSION_OFFSET = 9;
    private static final String[] strings;
    static final MacCalculator EMPTY = new MacCalculator();

    private MacCalculator()
    {
        macLength = 0;
        suite = CipherSuite.MacAlg.M_NULL;
        mac = null;
        key = null;
        macState = null;
    }

    MacCalculator(CipherSuite.MacAlg suite, ProtocolVersion version, SecretKey key) throws NoSuchAlgorithmException, InvalidKeyException
    {
        this.suite = suite;
        macLength = suite.macLength;
        this.key = key;
        macState = new SequenceNumber(version);

        boolean isTls = version.value >= ProtocolVersion.TLS10.value;

        // MD5 and SHA take a different Mac name at or above TLS10 than below it. SHA256 and SHA384
        // have one name each, and any other suite is rejected.
        String macName;
        if (suite == CipherSuite.MacAlg.M_MD5)
            macName = isTls ? strings[8] : strings[2];
        else if (suite == CipherSuite.MacAlg.M_SHA)
            macName = isTls ? strings[3] : strings[5];
        else if (suite == CipherSuite.MacAlg.M_SHA256)
            macName = strings[7];
        else if (suite == CipherSuite.MacAlg.M_SHA384)
            macName = strings[10];
        else {
            throw new RuntimeException(strings[9] + suite);
        }

        mac = CryptoUtil.getMac(macName);
        // The Mac is keyed once here and reused for every record.
        mac.init(key);

        if ((debug != null) && (Debug.isOn(strings[0])))
            System.out.println(strings[6] + macName + strings[4] + mac.getProvider());
    }

    int getMacLength() {
        return macLength;
    }

    int getKeyLength()
    {
        return suite.keyLength;
    }

    int getIvLength() {
        return suite.ivLength;
    }

    final byte[] computeMac(byte contentType, byte[] fragment, int offset, int length, boolean tlsv13)
    {
        return computeMacInternal(contentType, null, fragment, offset, length, tlsv13);
    }

    final byte[] computeMac(byte contentType, ByteBuffer byteBuffer, boolean isV13) {
        // The buffer's remaining count is the length placed in the header. Mac.update then
        // consumes those bytes, leaving the buffer's position at its limit.
        return computeMacInternal(contentType, byteBuffer, null, 0, byteBuffer.remaining(), isV13);
    }

    final boolean hasPendingData() {
        // Both checks are false on EMPTY because its mac is null, which also keeps its null
        // macState from being dereferenced.
        return (mac != null) && (macState.isExhausted());
    }

    final boolean hasPendingOutput() {
        return (mac != null) && (macState.isPartlyExhausted());
    }

    private byte[] computeMacInternal(byte contentType, ByteBuffer byteBuffer, byte[] fragment, int offset, int length, boolean isV13)
    {
        if (macLength == 0) {
            // The shared emptyBytes array is returned for every null-MAC record, so callers must
            // not write into it.
            return emptyBytes;
        }
        // When isV13 is false, the header that macState builds from this content type and length
        // is hashed first. When it is true, only the payload is hashed.
        if (!isV13) {
            mac.update(macState.nextRecordHeader(contentType, length));
        }
        if (byteBuffer != null)
            mac.update(byteBuffer);
        else {
            mac.update(fragment, offset, length);
        }
        // doFinal returns the tag and resets the Mac, which lets the single instance serve the
        // next record.
        return mac.doFinal();
    }

    void releaseKey() {
        try {
            // Only P11Key instances are handled. Any exception, including one from the debug
            // output, is swallowed, so releaseKey never throws.
            if ((key != null) && ((key instanceof P11Key))) {
                if ((debug != null) && (Debug.isOn(strings[0])))
                    System.out.println(strings[1]);
                ((P11Key)key).rm();
            }
        } catch (Exception e) {
        }
    }

    // unmasks an encoded string; single-character strings get an extra mask
    private static String decode(String text) {
        // One-character inputs get an extra XOR with 73 before the positional pass, whose key
        // cycles by index modulo 5. Results are interned.
        char[] chars = text.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 73;
        for (int i = 0; i < chars.length; i++)
            chars[i] ^= (char)(i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 73 : 42 : 59 : 25 : 103);

        return (new String(chars)).intern();
    }

    static  {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
            decoded[index] = decode(encoded[index]);
        strings = decoded;
        // Debug.getInstance may return null, and every debug check in this class guards against
        // that.
        debug = Debug.getInstance(decode(""));

        emptyBytes = new byte[0];
    }
}
