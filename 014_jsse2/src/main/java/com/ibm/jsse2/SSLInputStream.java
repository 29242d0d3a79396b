/*
 * Exposes the decrypted application data of an SSL socket session as a standard InputStream. Reads
 * pull whole records from the session into a package-visible buffer whenever that buffer is empty,
 * then copy out what the caller asked for. A class-wide flag, read once from a system property,
 * makes available() also count the bytes the session reports on top of the buffered data. read,
 * the single-byte read and skip are synchronized on the stream, and close is delegated to the
 * session.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class SSLInputStream extends InputStream
{
    private SocketSession source;
    /**
     * Holds data already decrypted from records but not yet returned to the caller.
     */
    ContentTypeNames buffer; /* package access */
    private final byte[] singleByte = new byte[1];
    private static final String[] strings;

    static {
        final String[] decoded = new String[2];
        int index = 0;
        String currentString = "";
        int intermediate = -1;
        decode:
        while (true) {
            final String correct = decodeString(toChars(currentString));
            switch (intermediate) {
                case 0: {
                    decoded[index] = correct;
                    break decode;
                }
                default: {
                    decoded[index] = correct;
                    index = 1;
                    currentString = "";
                    intermediate = 0;
                    continue;
                }
            }
        }
        strings = decoded;
    }

    /**
     * Scratch space for skip; whatever is read into it is thrown away.
     */
    private static final byte[] skipBuffer = new byte[1024];
    private static final Debug debug = Debug.getInstance(decodeString(toChars("")));
    /**
     * When set, available() adds the session's bytesAvailable to the buffered count.
     */
    private static boolean verbose;

    static {
        // Reads the property inside a privileged block, so the lookup is not blocked by the
        // caller's security context.
        final String value = (String)AccessController.doPrivileged(new PrivilegedAction() { private static final String[] strings;
		
		static {
			final String[] decoded = new String[2];
			int index = 0;
	        String currentString = "";
	        int intermediate = -1;
	        decode:
	        while (true) {
	            final char[] chars = currentString.toCharArray();
	            for (int i = 0; i < chars.length; ++i) {
	                chars[i] = (char)(chars[i] ^ ((i % 5 == 1) ? 0x32 :
	                    (i % 5 == 2) ? 0x54 :
	                        (i % 5 == 3) ? 0x24 :
	                            0x44));
	            }
	            final String correct = new String(chars).intern();
	            switch (intermediate) {
	                case 0: {
	                    decoded[index] = correct;
	                    break decode;
	                }
	                default: {
	                    decoded[index] = correct;
	                    index = 1;
	                    currentString = "";
	                    intermediate = 0;
	                    continue;
	                }
	            }
	        }
	        strings = decoded;
		}
		
		@Override
		public Object run()
        {
			return System.getProperty(strings[0], strings[1]);
        }});
        // The flag is set only when the property value matches its expected value, ignoring case.
        if (decodeString(toChars("")).equalsIgnoreCase(value)) {
            if (debug != null && Debug.isOn(decodeString(toChars("")))) {
                System.out.println(decodeString(toChars("")));
            }
            verbose = true;
        } else {
            verbose = false;
        }
    }
    
    /**
     * Starts with an empty record buffer, so the first read always fetches a record.
     */
    SSLInputStream(final SocketSession p_source) {
        this.buffer = new ContentTypeNames();
        this.source = p_source;
    }
    
    @Override
    public int available() throws IOException {
        // A closed session or a buffer that is not ready reports 0 without touching the session.
        if (this.source.isClosed() || !this.buffer.isReady()) {
            return 0;
        }
        final int nBufferAvail = this.buffer.available();
        if (SSLInputStream.verbose) {
            return nBufferAvail + this.source.bytesAvailable();
        }
        return nBufferAvail;
    }
    
    @Override
    public synchronized int read() throws IOException {
        // Returns the byte as an unsigned value from 0 to 255, or -1 at end of stream.
        final int cbAvail = this.read(this.singleByte, 0, 1);
        if (cbAvail <= 0) {
            return -1;
        }
        return this.singleByte[0] & 0xFF;
    }
    
    @Override
    public synchronized int read(final byte[] p_dest, final int p_off, final int p_len) throws IOException {
        if (p_dest == null) {
            throw new NullPointerException();
        }
        // Bounds are checked before the session is touched, so a bad range never consumes a
        // record.
        if (p_off < 0 || p_len < 0 || p_len > p_dest.length - p_off) {
            throw new IndexOutOfBoundsException();
        }
        if (this.source.isClosed()) {
            return -1;
        }
        try {
            while (true) {
                // While the buffer is empty a record is read and the loop repeats; a session that
                // closes during that read ends the stream with -1.
                if (this.buffer.available() == 0) {
                    this.source.readRecord(this.buffer);
                    if (this.source.isClosed()) {
                        return -1;
                    }
                    continue;
                }
                final int cbAvail = Math.min(p_len, this.buffer.available());
                final int count = this.buffer.read(p_dest, p_off, cbAvail);
                // A zero-length request returns 0 only once data is buffered, so even a
                // zero-length read can block for a record.
                if (p_len == 0 && count == 0) {
                    return 0;
                }
                if (count == 0 && SSLInputStream.debug != null && Debug.isOn(SSLInputStream.strings[1])) {
                    System.out.println(SSLInputStream.strings[0]);
                }
                // A read that copied nothing retries instead of returning 0, which the InputStream
                // contract reserves for zero-length requests.
                if (count == 0) {
                    continue;
                }
                return count;
            }
        }
        catch (Exception ex) {
            // Any failure is passed to the session and then reported to the caller as end of
            // stream.
            this.source.handleException(ex);
            return -1;
        }
    }
    
    @Override
    public synchronized long skip(long p_count) throws IOException {
        long skipped = 0L;
        while (p_count > 0L) {
            // Reads in chunks of at most 1024 bytes; skip(2500), for example, issues reads of
            // 1024, 1024 and 452 bytes.
            final int count = (int)Math.min(p_count, SSLInputStream.skipBuffer.length);
            final int n = this.read(SSLInputStream.skipBuffer, 0, count);
            // Stops early at end of stream and returns only the count actually skipped.
            if (n <= 0) {
                break;
            }
            p_count -= n;
            skipped += n;
        }
        return skipped;
    }
    
    @Override
    public void close() throws IOException {
        this.source.close();
    }

    /**
     * Changes the character only when the string holds exactly one; any other length comes back
     * unchanged.
     */
    private static char[] toChars(String s)
	{
		char[] b = s.toCharArray();
		if (b.length == 1)
		{
			b[0] = (char)(b[0] ^ 0x67);
		}
		return b;
	}
	
	private static String decodeString(char[] b)
	{
		for (int i = 0, imax = b.length; i < imax; ++i)
		{
			b[i] = (char)(b[i] ^ ((i % 5 == 3) ? 0x73 :
				(i % 5 == 1) ? 0x49 :
					(i % 5 == 4) ? 0x67 :
						(i % 5 == 2) ? 0x43 :
							0x62));
		}
		return new String(b).intern();
    }
}
