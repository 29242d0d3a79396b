package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * StreamWrapToken2 Class.
 * This class represent a WrapToken received from the peer as an
 * InputStream.
 *
 */
class StreamWrapToken2 extends WrapToken {

    private InputStream input;
    private static final String[] strings;

    /**
     * Constructor that takes the input stream that we're reading
     * from, the session key and other data.
     *
     */
    protected StreamWrapToken2(
        int tokenState,     // Token state
        InputStream input,
        MessageProp msgProp,
        int offset,
        boolean checksumPlainText,
        EncryptionKey sessionKey,
        byte[] seqNumber)
        throws GSSException {

        super(tokenState, msgProp, offset,
            checksumPlainText, sessionKey, seqNumber);

        if (input != null)
            this.input = input;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
    }

    /**
     * Decodes a StreamWrapToken2 read from the input stream.
     */
    @Override
    Krb5TokenBase decode() throws GSSException {

        if (state != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1],
                new Integer[] { new Integer(state) });
        }

        byte[] bytes = readMechToken(input);
        return decodeToken(bytes);
    }

    // decodes the message keys used for errors
    static {
        String encoded[] = { "", "" };
        String as[] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char ac[] = encoded[n].toCharArray();
            for (int i = 0; i < ac.length; i++)
                ac[i] ^= (char) ((i % 5) != 0 ? (i % 5) != 1 ? (i % 5) != 2 ? (i % 5) != 3 ? 116
                        : 117
                        : 19
                        : 68
                        : 94);

            as[n] = (new String(ac)).intern();
        }
        strings = as;
    }
}
