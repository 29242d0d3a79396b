package com.ibm.jsse2;

// The 8-byte record sequence number, big-endian, counted up once per record.
final class MacState {

	private final byte[] sequence = new byte[8];

	void advance() {
		for (int i = 7; i >= 0; i--) {
			if (++sequence[i] != 0)
				break;
		}
	}

	byte[] toByteArray() {
		return sequence.clone();
	}

	byte[] getSequence() {
		return toByteArray();
	}

	// so near wrapping that no further record may be sent or accepted
	boolean hasPendingData() {
		for (int i = 0; i < 7; i++) {
			if (sequence[i] != -1)
				return false;
		}
		return true;
	}

	// near wrapping: time to renegotiate
	boolean hasPendingOutput() {
		return sequence[0] == -1 && sequence[1] == -1;
	}
}
