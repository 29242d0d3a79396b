/*
 * Computes the MAC for each SSL/TLS record. The constructor picks a MAC algorithm from the suite's
 * hash spec and the protocol version, gets a Mac from CryptoUtils and keys it with the secret.
 * computeMac and computeMacBuffer then feed an optional header built from the record type and
 * length, then the record data, and finish with doFinal, which also resets the Mac for the next
 * record. The one Mac instance holds state between update and doFinal, so calls on the same object
 * must not interleave.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 *  This class implements the MAC portion of a cipher algorithm for SSL/TLS.
 */
final class TlsMac extends Message {
    
    private final CipherSuite.BulkSpec macSpec;
    
    private final Mac mac; 
    
    private final SecretKey key;

    /**
     * Shared placeholder with no Mac and no key, built by the private constructor.
     */
    static final TlsMac nullMac = new TlsMac();

	private static final Debug debug = Debug.getInstance(decode(""));
	
    private final static byte[] emptyDigest = new byte[0];
 
    private TlsMac() {
        this.mac = null;
        this.macSpec = CipherSuite.HASH_NULL;
        this.key = null;
    }

    TlsMac(CipherSuite.BulkSpec macSpec, ProtocolVersion protocolVersion, SecretKey secret) 
        throws NoSuchAlgorithmException, InvalidKeyException {
        
        super(protocolVersion);
        
        this.macSpec = macSpec;
        this.key = secret;
        
        
        String macString;
        // From TLS 1.2 on, HASH_A and HASH_B map to one algorithm name each; earlier versions map
        // to another. The check compares numeric values, so any version above TLS 1.2 also counts.
        boolean isSHA256 = (protocolVersion.value >= ProtocolVersion.TLS12.value);
        if (macSpec == CipherSuite.HASH_A) {
        	if (isSHA256) {
            	macString = strings[4];
        	} else {
            	macString = strings[2];
        	}
        } else if (macSpec == CipherSuite.HASH_B) {
        	if (isSHA256) {
            	macString = strings[6];
        	} else {
            	macString = strings[8];
        	}
        } else if (macSpec == CipherSuite.HASH_C) {
        	macString = strings[3];
        } else if (macSpec == CipherSuite.HASH_D) {
            macString = strings[1];
        } else {
            // Any other spec fails here with an unchecked exception that names the spec.
            throw new RuntimeException(strings[7] + macSpec);
        }

        mac = CryptoUtils.getMac(macString);
        // The key is bound once here, so each later doFinal reuses it without rekeying.
        mac.init(secret);

        if (debug != null) {
        	if (Debug.isOn(strings[5])) {
           		System.out.println(strings[0] + macString + strings[9] + mac.getProvider());        		
        	}
        }
    }
    
    int getMacSize() {
        return macSpec.macSize;
    }

    int getKeySize() {
        return macSpec.keySize;
    }

    int getIvSize() {
        return macSpec.ivSize;
    }

    final byte[] computeMac(byte type, byte[] fragment,
            int offset, int len, boolean clear) {

        // A zero MAC size returns the shared zero-length array before mac is touched, so callers
        // must never write into the result.
        if (macSpec.macSize == 0) {
            return emptyDigest;
        }
        
        // When clear is true, no header is fed, so only the data bytes are covered by the MAC.
        if (!clear) {
            // Compute sequence header.
            byte sequenceHeader[] = macHeader(type, len);
            mac.update(sequenceHeader);
        }
        
        // compute MAC over data
    	mac.update(fragment, offset, len);
    
        return mac.doFinal();
    }

    final byte[] computeMacBuffer(byte type, ByteBuffer fragment,
    boolean clear) {

        if (macSpec.macSize == 0) {
            return emptyDigest;
        }
        
        if (!clear) {
            // Compute sequence header.
            byte sequenceHeader[] = macHeader(type, fragment.remaining());
            mac.update(sequenceHeader);
        }
        
        // compute MAC over data
    	mac.update(fragment);
    
        return mac.doFinal();
    }

    /**
     * Releases the underlying P11Key object held by this instance, if the
     * MAC key is one. Any exception is ignored.
     */
    void releaseKey() {
        try {
            // Only a P11Key is released; any other key type is left alone.
            if (key != null && (key instanceof P11Key)) {
            	if (debug != null && Debug.isOn(strings[10])) {
            		System.out.println(strings[11]);
            	}
                ((P11Key) key).rm();
            }
        } catch (Exception unexpected) {
        }
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its index mod 5. For example, index 7 uses
        // the case-2 key, 123. The result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k;
            switch (i % 5) {
                case 0:
                    k = 61;
                    break;
                case 1:
                    k = 112;
                    break;
                case 2:
                    k = 123;
                    break;
                case 3:
                    k = 51;
                    break;
                default:
                    k = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        return new String(chars).intern();
    }

	/**
	 * Entries are looked up by fixed index, so reordering them changes which text each call site
	 * uses.
	 */
	private static final String[] strings = {
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
	};

}
