/*
 * Models a session ticket hello extension that carries no data: parsing accepts only a zero
 * length, and writing emits just the two-byte type id followed by a zero length.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

final class SessionTicketMessage extends HelloExtension {

	
    SessionTicketMessage() {
        super(ExtensionType.SESSION_TICKET);
    }

    SessionTicketMessage(final HandshakeInput in, final int length) throws IOException {
        super(ExtensionType.SESSION_TICKET);
        // Any nonzero length is rejected with SSLProtocolException, because this form holds no
        // ticket bytes.
        if (length != 0) {
            throw new SSLProtocolException(strings[0] + type + strings[1]);
        }
    }

    @Override
    int length() {
        // Two bytes of type id plus two bytes of zero length, matching write.
        return 4;
    }

    @Override
    void write(final HandshakeOutput out) throws IOException {
        out.putInt16(type.id);
        out.putInt16(0);
    }

    @Override
    public String toString() {
        return strings[2] + type;
    }

	private static final String[] strings;
	static{
		strings = new String[]{
			xorString(""),
			xorString(""),
			xorString("")};
	}

	/**
	 * XORs each character with a mask chosen by index modulo 5 and interns the result.
	 */
	private static String xorString(final String s){
		char[] c = s.toCharArray();
		for(int i = 0;i<c.length;i++){
			switch(i % 5){
				case 0: c[i]^=106; break;
				case 1: c[i]^=91; break;		
				case 2: c[i]^=6; break;
				case 3: c[i]^=55; break;
				default: c[i]^=64; break;
			}
		}
		return new String(c).intern();
	}

}
