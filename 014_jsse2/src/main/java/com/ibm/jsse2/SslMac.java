package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * This class represents a "MAC" (message authentication code) that is
 * computed over record data with a shared secret.  It produces a fixed
 * size output.
 */
final class SslMac extends CipherState {
    private static final String[] strings;

    static {
        String[] target = new String [12];
        for (int idx = 0; idx < target.length; idx++) {
            target[idx] = decode("").intern();
        }
        strings = target;
    }

    static final SslMac NULL = new SslMac();

    private final CipherSuite.MacAlg macAlgorithm;
    private final Mac mac;
    private final SecretKey key;
    private static final Debug debug = Debug.getInstance(decode("").intern());

    private static final byte[] EMPTY = new byte [0];

    /**
     * Creates the MAC that has no algorithm instance and no key.
     */
    private SslMac() {
	macAlgorithm = CipherSuite.M_NULL;
	mac = null;
	key = null;
    }

    /**
     * Constructs an Ssl MAC using the specified MAC algorithm,
     * protocol version, and MAC secret.
     *
     * @param macAlgorithm MAC algorithm to use
     * @param version The protocol version using this MAC
     * @param secret The secret of the MAC
     * @exception NoSuchAlgorithmException if MAC algorithm not available.
     * @exception InvalidKeyException if invalid MAC secret specified.
     */
    SslMac(CipherSuite.MacAlg macAlgorithm,
	       ProtocolVersion version, SecretKey secret)
	    throws NoSuchAlgorithmException, InvalidKeyException {
	super(version);
	this.macAlgorithm = macAlgorithm;
	this.key = secret;

	boolean tls = version.value >= ProtocolVersion.TLS10.value;
	String algName;

	try {
	    if (macAlgorithm == CipherSuite.M_VERSIONED_1) {
		algName = tls ? strings[3] : strings[7];

	    } else if (macAlgorithm == CipherSuite.M_VERSIONED_2) {
		algName = tls ? strings[5] : strings[6];

	    } else if (macAlgorithm == CipherSuite.M_TLS_1) {
		algName = strings[4];

	    } else if (macAlgorithm == CipherSuite.M_TLS_2) {
		algName = strings[0];

	    } else {
		throw new RuntimeException(strings[2] + macAlgorithm);
	    }

	    mac = CryptoFactory.getMac(algName);
	    mac.init(secret);

	    if (debug != null && Debug.isOn(strings[1])) {
		System.out.println(strings[8] + algName + strings[9] + mac.getProvider());
	    }
        } catch (NoSuchAlgorithmException nse) {
            throw nse;
        }
    }

    int getMacLength() { return macAlgorithm.size; }

    int getPadLength() { return macAlgorithm.padSize; }

    int getKeyLength() { return macAlgorithm.keySize; }

    /**
     * Returns the MAC for the data reported.
     */
    final byte[] computeMac(byte type, byte[] fragment,
	    int offset, int len, boolean ignorePrefix) {
        try {
            if (macAlgorithm.size == 0) {
                return EMPTY;
            }

            if (!ignorePrefix) {
                byte prefix[] = macHeader(type, len);
                mac.update(prefix);
            }

            mac.update(fragment, offset, len);

            return mac.doFinal();
        } catch (RuntimeException e) {
            throw e;
        }
    }


    final byte[] computeMac(byte type, ByteBuffer bb, boolean ignorePrefix) {
        try {
            if (macAlgorithm.size == 0) {
                return EMPTY;
            }

            if (!ignorePrefix) {
                byte prefix[] = macHeader(type, bb.remaining());
                mac.update(prefix);
            }

            mac.update(bb);

            return mac.doFinal();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    void release() {
        try {
            if (key == null) {
                return;
            }

            if (!(key instanceof P11Key)) {
                return;
            }

            if (debug != null && Debug.isOn(strings[10])) {
                System.out.println(strings[11]);
            }

            ((P11Key) key).rm();
        } catch (Exception e) {
            // errors while releasing the key are ignored
        }
    }

    /**
     * Reverses the XOR masking of the string constants.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int mask;
            switch (idx % 5) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 96;
                    break;
                case 2:
                    mask = 12;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 9;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ mask);
        }
        return new String(chars);
    }
}
