/*
 * Computes record MACs with a javax.crypto Mac chosen from the suite's MAC kind and the protocol
 * version, and reports that kind's MAC, key and IV sizes. The shared INSTANCE uses the null MAC
 * kind with no Mac and no key. For any kind whose macSize is zero, computeMac returns an empty
 * array without touching mac. Otherwise each call feeds an optional header, then the data, then
 * doFinal, which also resets the Mac for the next record. releaseKey frees the key only when it is
 * a P11Key.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class SslMac extends ContentFragment
{
    private final CipherSuite.CipherSuiteKind variant;
    private final SecretKey key;
    private final Mac mac;

    private static final String[] strings;
    static final SslMac INSTANCE;
    private static final Debug debug;
    private static final byte[] emptyMac;

    static {
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
        };
        INSTANCE = new SslMac();
        debug = Debug.getInstance(decode(""));
        emptyMac = new byte[0];
    }

    // Strings are kept XOR-masked with a five-character key.
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0: mask = 33; break;
            case 1: mask = 74; break;
            case 2: mask = 42; break;
            case 3: mask = 107; break;
            default: mask = 33; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private SslMac()
    {
        // The superclass constructor with no arguments runs here, unlike the constructor that
        // takes a version.
        variant = CipherSuite.MAC_NULL;
        mac = null;
        key = null;
    }

    SslMac(CipherSuite.CipherSuiteKind variant, Record version, SecretKey key)
        throws NoSuchAlgorithmException, InvalidKeyException
    {
        super(version);
        this.variant = variant;
        this.key = key;
        // The versioned kinds pick one of two algorithms depending on whether the version is at
        // least FIRST_TLS. The TLS-only kinds ignore the version, and any other kind throws
        // RuntimeException.
        boolean tls = version.value >= Record.FIRST_TLS.value;
        String alg;
        if(variant == CipherSuite.MAC_VERSIONED_PRIMARY)
            alg = tls ? strings[9] : strings[5];
        else if(variant == CipherSuite.MAC_VERSIONED_SECONDARY)
            alg = tls ? strings[3] : strings[2];
        else if(variant == CipherSuite.MAC_TLS_ONLY_PRIMARY)
            alg = strings[11];
        else if(variant == CipherSuite.MAC_TLS_ONLY_SECONDARY)
            alg = strings[6];
        else
            throw new RuntimeException(strings[4] + variant);
        mac = CryptoProviders.getMac(alg);
        // The key is bound once here and reused for every record; init throws InvalidKeyException
        // if the Mac rejects the key.
        mac.init(key);
        if(debug != null && Debug.isOn(strings[10]))
            System.out.println(strings[8] + alg + strings[7] + mac.getProvider());
    }

    int getMacSize()
    {
        return variant.macSize;
    }

    int getKeySize()
    {
        return variant.keySize;
    }

    int getIvSize()
    {
        return variant.ivSize;
    }

    final byte[] computeMac(byte recType, byte buf[], int offset, int len, boolean isFinished)
    {
        // A zero macSize covers the null kind, whose mac field is null.
        if(variant.macSize == 0)
            return emptyMac;
        // The header from createHeader, built from the record type and data length, goes in ahead
        // of the data unless isFinished is set.
        if(!isFinished)
        {
            byte header[] = createHeader(recType, len);
            mac.update(header);
        }
        mac.update(buf, offset, len);
        return mac.doFinal();
    }

    final byte[] computeMac(byte recType, ByteBuffer buf, boolean isFinished)
    {
        if(variant.macSize == 0)
            return emptyMac;
        if(!isFinished)
        {
            // The length is read before mac.update(buf), because update moves the buffer's
            // position up to its limit.
            byte header[] = createHeader(recType, buf.remaining());
            mac.update(header);
        }
        mac.update(buf);
        return mac.doFinal();
    }

    void releaseKey()
    {
        try {
            // Null covers INSTANCE, and any exception thrown while releasing is caught and
            // ignored.
            if(key == null) return;
            // Only P11Key instances need to be released.
            if(!(key instanceof P11Key)) return;
            if(!(debug == null || !Debug.isOn(strings[0]))) System.out.println(strings[1]);
            ((P11Key)key).rm();
            return;
        } catch (Exception e) {
        }
    }
}
