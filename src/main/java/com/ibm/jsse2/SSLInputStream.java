/*
 * Reads application data from an SSL socket connection. Each read copies bytes out of one
 * InputRecord buffer, and when that buffer is empty it asks the connection to read the next record
 * into it. Closure is checked before and after each record read, and any exception during reading
 * is handed to the connection and reported as end of stream. A system property read once at class
 * load makes available() also count bytes the connection still holds; single-byte read and skip
 * are built on the bulk read.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class SSLInputStream extends InputStream {

    private static final String[] strings = new String[] {
        xorString(xorChars("")),
        xorString(xorChars(""))
    };

    private static final Debug debug = Debug.getInstance(xorString(xorChars("")));
    /**
     * Set only by the static initializer; when true, available() adds connection.pendingBytes().
     */
    private static boolean debugEnabled;

    private SSLSocketImpl connection;
    /**
     * Holds the current record's unread bytes; refilled by connection.readRecord only when its
     * available() reaches zero.
     */
    InputRecord inputBuffer;

    // cached single byte array used for the single byte read() 
    private final byte[] singleByte = new byte[1];

    // shared buffer used by skip()
    private static final byte[] skipBuffer = new byte[1024];

    static {
        debugEnabled = false;
        // Reads the property inside doPrivileged; within run, strings names the anonymous class's
        // own table, not the outer one.
        String s = (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(strings[1],
				    strings[0]);
            }
	    private static final String[] strings;
	    static {
		String[] strings_0_ 
		    = new String[] { "", "" };
		// Masks each entry with a five-value cycle, like xorString but with different masks.
		for (int n = 0; n < strings_0_.length; n++) {
		    char[] c = strings_0_[n].toCharArray();
		    for (int i = 0; i < c.length; i++) {
		        switch (i % 5) {
		            case 0: c[i]^=52; break;
		            case 1: c[i]^=75; break;
		            case 2: c[i]^=78; break;
		            case 3: c[i]^=62; break;
		            default: c[i]^=93; break;
		        }
		    }
		    strings_0_[n] = new String(c).intern();
		}
		strings = strings_0_;
	    }
});
        // Case-insensitive match against the property value, which is the inner table's strings[0]
        // when the property is unset.
        if(xorString(xorChars("")).equalsIgnoreCase(s)) {
            if (debug != null && Debug.isOn(strings[0]))
                System.out.println(xorString(xorChars("")));
            debugEnabled = true;
        }
    }

    /** Creates a new input stream reading from the given connection. */
    SSLInputStream(SSLSocketImpl connection){
        inputBuffer = new InputRecord();
        this.connection = connection;
    }

    /* 
     * Returns the number of bytes available or total number of bytes in stream
     */
    public int available() throws IOException {
	// Reports 0 while the connection is closed or the record is not yet ready.
	if(connection.isClosed() || inputBuffer.getReady() == false)
	    return 0;

	int bytesAvail = inputBuffer.available();
	if(debugEnabled)
	    return bytesAvail + connection.pendingBytes();
	else
	    return bytesAvail;
    }

    /**
     * Uses the per-instance singleByte array; any result of 0 or less maps to -1, and masking
     * keeps the byte in 0..255, so 0xFF returns 255 rather than -1.
     */
    public synchronized int read() throws IOException {
        if (read(singleByte, 0, 1) <= 0)
            return -1;
        return singleByte[0] & 0xFF;
    }
	
    public synchronized int read(byte[] b, int off, int len) throws IOException {

        if (b == null) {
            throw new NullPointerException();
        }
        // Standard InputStream bounds: with b.length 10, off 8 and len 3 it throws, because 3 > 10
        // - 8.
        if ((off < 0) || (len < 0) || (len > b.length - off)) {
            throw new IndexOutOfBoundsException();
        }

        if (connection.isClosed()) {
            return -1;
        }

        try {
			int ndx, bytesRead;
			// Loops until at least one byte is copied; an empty buffer triggers one record read
			// per pass, and the closed check after it ends with -1.
			for(;;) {
				if(inputBuffer.available() == 0) {
					// no more data currently available, ask for more data
					connection.readRecord(inputBuffer);
					if (connection.isClosed())
						return -1; //connection is closed
					continue;
				}
				//how many bytes requested vs input data available
				bytesRead = Math.min(len, inputBuffer.available());	 
				ndx = inputBuffer.read(b, off, bytesRead);
				//nothing requested and nothing read
				if((len == 0) && ndx == 0)
					return 0;
		
				//nothing read yet, try again
				if(ndx == 0){
					if (debug != null && Debug.isOn(strings[0]))
						System.out.println(strings[1]);
				} else {
					return ndx;
				}
			}
		} 
		catch (Exception e) {
			// Any failure, I/O included, goes to handleException, and the caller then sees end of
			// stream unless handleException itself throws.
			connection.handleException(e);
			return -1;
		}
    }

    /**
     * Skips by reading into the shared 1024-byte skipBuffer and discarding its contents; e.g. n =
     * 2500 reads 1024, 1024, then 452. It stops early at end of stream, returns the count actually
     * skipped, and returns 0 when n <= 0.
     */
    public synchronized long skip(long n) throws IOException {
        long remaining = n;

        while (remaining > 0) {
            long amount = remaining;
            if (amount > skipBuffer.length) {
                amount = skipBuffer.length;
            }

            int bytesRead = read(skipBuffer, 0, (int) amount);
            if (bytesRead <= 0) {
                break;
            }

            remaining -= bytesRead;
        }

        return (n - remaining);
    }

    public void close() throws IOException {
        // Closing the stream closes the whole connection.
        connection.close();
    }

	/**
	 * Applies an extra mask to a lone character before xorString; longer inputs pass through
	 * unchanged.
	 */
	private static char[] xorChars(final String s){
        char[] c = s.toCharArray();
        // a single character gets an extra mask
        if (c.length == 1) {
            c[0]^=0x77;
        }
        return c;
    }

    /**
     * XORs each character in place with one of five masks chosen by index modulo 5, then interns
     * the result.
     */
    private static String xorString(final char[] chars){
        char[] c = chars;
        for(int i = 0; i < c.length; i++){
            switch(i % 5){
                case 0: c[i]^=18; break;
                case 1: c[i]^=19; break;
                case 2: c[i]^=37; break;
                case 3: c[i]^=111; break;
                default: c[i]^=119; break;
            }
        }
        return new String(c).intern();
    }

}
