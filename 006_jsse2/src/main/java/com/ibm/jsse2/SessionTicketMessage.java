/*
 * Represents a session ticket handshake message whose body carries no ticket data. The parsing
 * constructor accepts only a zero body length, and writeBody emits the type id followed by a zero
 * value.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * Session ticket handshake message.
 */

final class SessionTicketMessage extends HandshakeMessage {

	SessionTicketMessage() {
		super(HandshakeType.SESSION_TICKET);
	}

	SessionTicketMessage(HandshakeContext context, int tl) throws IOException {
		super(HandshakeType.SESSION_TICKET);

		// Any nonzero length is rejected with a protocol exception, so a received message of this
		// type must arrive with an empty body.
		if (tl != 0)
			throw new SSLProtocolException(strings[1] + type + strings[2]);
	}

	@Override
	int messageLength() {
		return 4;
	}

	@Override
	void writeBody(HandshakeOutputStream s) throws IOException {
		s.writeValue(type.id);
		s.writeValue(0);
	}

	@Override
	public String toString() {
		return strings[0] + type;
	}

	private static final String[] strings = { decode(""), decode(""), decode("") };

	/**
	 * XORs each char with a mask chosen by its position modulo 5 (74, 113, 115, 100, 94, then
	 * repeating), and returns the interned result.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 74;
				break;
			case 1:
				mask = 113;
				break;
			case 2:
				mask = 115;
				break;
			case 3:
				mask = 100;
				break;
			default:
				mask = 94;
				break;
			}
			chars[i] ^= mask;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
