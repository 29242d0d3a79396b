/*
 * Provides an InputStream over a Connection: reads copy bytes out of a reusable Record buffer and,
 * when the buffer is empty, ask the connection to fill it with the next record. Every read path
 * ends with -1 once the connection reports itself closed. Failures inside a read are handed to the
 * connection's handleException. A static flag, set once at class load by comparing a system
 * property with a fixed string, decides whether available() also counts the connection's pending
 * bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class RecordInputStream extends InputStream
{

    /**
     * One Record is reused for every record read, and the one-byte array serves read().
     */
    RecordInputStream(Connection connection)
    {
        buffer = new Record();
        singleByte = new byte[1];
        source = connection;
    }

    @Override
    public int available()
        throws IOException
    {
        // A closed source or an unreadable buffer yields 0 without touching the connection.
        if(!source.isClosed() && buffer.isReadable())
        {
            int i = buffer.available();
            if(debugOn)
                i += source.pendingBytes();
            return i;
        } else
        {
            return 0;
        }
    }

    @Override
    public synchronized int read()
        throws IOException
    {
        // The one-byte read goes through the array read, and the & 0xff mask makes byte 0xFF
        // return 255 rather than the end-of-stream value -1.
        int i = read(singleByte, 0, 1);
        if(i <= 0)
            return -1;
        else
            return singleByte[0] & 0xff;
    }

    @Override
    public synchronized int read(byte abyte0[], int i, int j)
        throws IOException
    {
        if(abyte0 == null)
            throw new NullPointerException();
        // Writing the check as j > length - i avoids overflowing i + j; with a length of 10, an
        // offset of 8 and a count of 3, 3 > 2 throws.
        if(i < 0 || j < 0 || j > abyte0.length - i)
            throw new IndexOutOfBoundsException();
        if(source.isClosed())
            return -1;
        try
        {
            // The loop repeats until bytes are copied, a zero-length request is answered, or the
            // source closes, so a record that yields no bytes just triggers another fetch.
            do
            {
                if(buffer.available() != 0)
                {
                    int k = Math.min(j, buffer.available());
                    int l = buffer.read(abyte0, i, k);
                    // A zero-length request returns 0 only once the buffer has data, so an empty
                    // buffer still causes one record fetch first.
                    if(j == 0 && l == 0)
                        return 0;
                    if(l == 0 && debug != null && Debug.isOn(strings[0]))
                        System.out.println(strings[1]);
                    if(l != 0)
                        return l;
                } else
                {
                    // readRecord may close the connection, which ends the stream with -1 instead
                    // of looping.
                    source.readRecord(buffer);
                    if(source.isClosed())
                        return -1;
                }
            } while(true);
        }
        catch(Exception exception)
        {
            // If handleException returns without throwing, the read reports end of stream.
            source.handleException(exception);
        }
        return -1;
    }

    @Override
    public synchronized long skip(long l)
        throws IOException
    {
        long l1;
        for(l1 = 0L; l > 0L;)
        {
            // The static 1024-byte array only absorbs discarded bytes, so a request of 3000 takes
            // chunks of 1024, 1024 and 952, and the loop stops early at the first read returning 0
            // or -1; a count of 0 or less returns 0.
            int i = (int)Math.min(l, skipBuffer.length);
            int j = read(skipBuffer, 0, i);
            if(j <= 0)
                break;
            l -= j;
            l1 += j;
        }

        return l1;
    }

    @Override
    public void close()
        throws IOException
    {
        // Closing the stream closes the whole connection, not just this input side.
        source.close();
    }

    // single-character strings carry an extra mask on their only character
    private static char[] decodeString(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= 0x68;
        return ac;
    }

    // removes the repeating five-value mask
    private static String decodeChars(char ac[])
    {
        for(int i1 = 0; i1 < ac.length; i1++)
        {
            int l;
            switch(i1 % 5)
            {
            case 0:
                l = 61;
                break;

            case 1:
                l = 33;
                break;

            case 2:
                l = 94;
                break;

            case 3:
                l = 101;
                break;

            default:
                l = 104;
                break;
            }
            ac[i1] = (char)(ac[i1] ^ l);
        }
        return (new String(ac)).intern();
    }

    private static final String strings[];
    private static final byte skipBuffer[] = new byte[1024];
    Record buffer;
    private final byte singleByte[];
    private Connection source;
    /**
     * The Debug instance is fetched once at class load and may be null, which every use checks.
     */
    private static final Debug debug = Debug.getInstance(decodeChars(decodeString("")));
    private static boolean debugOn;

    static 
    {
        String as1[] = new String[2];
        as1[0] = decodeChars(decodeString(""));
        as1[1] = decodeChars(decodeString(""));
        strings = as1;
        // The property is read under doPrivileged, taking its key and default from the anonymous
        // class's own string array.
        String s2 = (String)AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public Object run()
            {
                return System.getProperty(strings[0], strings[1]);
            }

            private static final String strings[];
            
            static 
            {
                // Each string here gets the same position-mod-5 XOR treatment as decodeChars,
                // using a different set of five values.
                String as2[] = { "", "" };
                for(int k = 0; k < as2.length; k++)
                {
                    char ac[] = as2[k].toCharArray();
                    for(int i1 = 0; i1 < ac.length; i1++)
                    {
                        int l;
                        switch(i1 % 5)
                        {
                        case 0:
                            l = 98;
                            break;

                        case 1:
                            l = 46;
                            break;

                        case 2:
                            l = 106;
                            break;

                        case 3:
                            l = 6;
                            break;

                        default:
                            l = 119;
                            break;
                        }
                        ac[i1] = (char)(ac[i1] ^ l);
                    }
                    as2[k] = (new String(ac)).intern();
                }
                strings = as2;
            }
        }
);
        // debugOn becomes true only when the property value matches, ignoring case; any other
        // value leaves it false.
        if(decodeChars(decodeString("")).equalsIgnoreCase(s2))
        {
            if(debug != null && Debug.isOn(decodeChars(decodeString(""))))
                System.out.println(decodeChars(decodeString("")));
            debugOn = true;
        } else
        {
            debugOn = false;
        }
    }
}
