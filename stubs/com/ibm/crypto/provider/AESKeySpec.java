// Stand-in for the outside AES key specification: the JDK's SecretKeySpec carries the key bytes.
package com.ibm.crypto.provider;

import javax.crypto.spec.SecretKeySpec;

public class AESKeySpec extends SecretKeySpec {

    public AESKeySpec(byte[] key) {
        super(key, "AES");
    }
}
