// Stand-in for the outside PKCS#11 key type: a key kept on a token, taken off the token by rm(); no token is here.
package com.ibm.pkcs11;

import java.security.Key;

public interface P11Key extends Key {

    void rm();
}
