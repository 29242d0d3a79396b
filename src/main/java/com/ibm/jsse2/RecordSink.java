package com.ibm.jsse2;

// Takes the handshake bytes that records carry in or out (the handshake hash).
interface RecordSink {

	void write(byte[] buf, int off, int len);

	// starts over, as when a first client hello is resent in the SSLv2 form
	void reset();
}
