/*
 * Reads a wrap token from an InputStream instead of a byte array and parses it with the inherited
 * parseToken2 logic. The constructor requires a non-null stream, and copy, valid only in mode 2,
 * reads one mechanism token from it and returns the resulting mode-3 token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapTokenStream extends Krb5WrapToken2 {

    /**
     * Never closed by this class; copy reads from it through readMechToken.
     */
    private InputStream stream;

    protected Krb5WrapTokenStream(int mode, InputStream stream, MessageProp prop, int seq, boolean initiate, EncryptionKey key, Krb5Context context) throws GSSException {
        super(mode, prop, seq, initiate, key, context);
        if (stream != null)
            this.stream = stream;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages8[0]);
    }

    @Override
    Krb5TokenBase copy() throws GSSException {
        if (mode != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages8[1], new Integer[] { new Integer(mode) });

        return parseToken2(readMechToken(stream));
    }

    private static final String[] messages8;

    static {
        // message texts, each char XORed with a five-value key
        String[] encoded = { "", "" };
        int[] mask = { 110, 50, 66, 76, 27 };
        messages8 = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= mask[i % 5];
            }
            messages8[n] = new String(chars).intern();
        }
    }
}
