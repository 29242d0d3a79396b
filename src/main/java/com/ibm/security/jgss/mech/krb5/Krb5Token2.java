/*
 * Builds and parses the fixed byte header of Kerberos wrap tokens, and picks which concrete token
 * class to create. The factory methods turn the QOP of a MessageProp, or the key's encryption type
 * when the QOP is 0, into a Krb5Context. Algorithm 4 then goes to the RC4 token classes, and 2 or
 * 5 go to the general ones. The protected constructors check and store the state that subclasses
 * share. Subclasses feed data through update and finish, and use buildToken, writeToken and
 * parseToken to lay out and read the header.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5Token2 extends Krb5TokenBase {
    protected static final byte[] header = {1, 1}; 
    protected static final byte[] trailer =  {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};

    /**
     * The state set by the constructors is read by subclasses and by the getters at the end.
     * sealedData and signature stay null unless the constructor that takes data and mic is used.
     */
    protected int sequenceNumber;
    protected Krb5Context tokenAlgorithm;
    protected MessageProp msgProp;
    protected EncryptionKey key;
    protected boolean confidential = true;
    protected byte[] sealedData = null;
    protected byte[] signature = null;
    protected int wrapMode;
  
    /**
     * This single Debug instance is shared by all tokens and is used only to trace algorithm
     * selection.
     */
    private static Debug debug2 = new Debug();

    /**
     * The array is indexed by the fixed numbers in the comments, and each method uses its own
     * index for its error or trace text.
     */
    private static final String[] messages3 = {
        /* 0 */ unmask(""), 
        /* 1 */ unmask(""), 
        /* 2 */ unmask(""), 
        /* 3 */ unmask(""), 
        /* 4 */ unmask(""), 
        /* 5 */ unmask(""), 
        /* 6 */ unmask(""), 
        /* 7 */ unmask(""), 
        /* 8 */ unmask(""), 
        /* 9 */ unmask(""), 
        /*10 */ unmask(""), 
        /*11 */ unmask(""), 
        /*12 */ unmask(""), 
        /*13 */ unmask(""), 
        /*14 */ unmask(""), 
        /*15 */ unmask(""), 
        /*16 */ unmask(""), 
        /*17 */ unmask("")
    };

    /*
     * Message strings are stored XOR-masked and unmasked once at class load.
     */
    private static String unmask(String masked) {
        // The mask repeats every five characters: index 0 uses 5, index 7 uses 106 (7 % 5 = 2),
        // and index 9 uses 64. An empty input skips the loop and is returned as an empty string.
        char[] chars = masked.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        // Interning lets equal unmasked messages share one String instance.
        return new String(chars).intern();
    }

    /**
     * Creates a token over len bytes of inBytes starting at start. The algorithm comes from
     * msgProp's QOP, or from the key when the QOP is 0, and it chooses the subclass.
     */
    static Krb5Token2 createBufferToken(int wrapMode, byte[] inBytes,
                int start, int len, MessageProp msgProp, int sequenceNumber,
                boolean encrypt, EncryptionKey key)
                throws GSSException {
        Krb5Context tokenAlgorithm = selectAlgorithmForProp(msgProp, key);
      
        switch (tokenAlgorithm.getAlgorithm()) {
            case 4 : 
                return new Krb5Rc4WrapToken(wrapMode, inBytes, start, len, msgProp, sequenceNumber, encrypt, key, tokenAlgorithm);
      
            case 2 :
            case 5 :
                return new Krb5WrapToken(wrapMode, inBytes, start, len, msgProp, sequenceNumber, encrypt, key, tokenAlgorithm);
      
            default :
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages3[9], 
                    new Integer[] {new Integer(tokenAlgorithm.getAlgorithm())});
                // This return only satisfies the compiler, because the call above is made to
                // report the unsupported algorithm.
                return null;
        }
    }
    
    /**
     * Works like createBufferToken, but passes an InputStream to the stream token subclasses
     * instead of a byte range.
     */
    static Krb5Token2 createStreamToken(int wrapMode, InputStream inStream,
                MessageProp msgProp, int sequenceNumber, boolean encrypt, EncryptionKey key)
                throws GSSException {
        Krb5Context tokenAlgorithm = selectAlgorithmForProp(msgProp, key);
      
        switch (tokenAlgorithm.getAlgorithm()) {
            case 4 : 
                return new Krb5Rc4StreamWrapToken(wrapMode, inStream, msgProp, sequenceNumber, encrypt, key, tokenAlgorithm);
      
            case 2 :
            case 5 :
                return new Krb5StreamWrapToken(wrapMode, inStream, msgProp, sequenceNumber, encrypt, key, tokenAlgorithm);
      
            default :
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages3[0], 
                    new Integer[] {new Integer(tokenAlgorithm.getAlgorithm())});
                return null;
        }
    }

    /**
     * A QOP of 0 needs a key so that the algorithm can be chosen from its encryption type. Any
     * other QOP must be 2, 4 or 5 and is used directly as the algorithm number.
     */
    static Krb5Context selectAlgorithm(int qop, EncryptionKey key)
            throws GSSException {
        Krb5Context tokenAlgorithm = null;
        if (qop == 0) {
            if (key == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        messages3[3]);
            }
            int eType = key.getEType();
            // Encryption type 16 maps to algorithm 5 with checksum size 8, RC4-HMAC types map to 4
            // with size 7, and every other type falls back to 2 with size 6.
            if (eType == 16) {
                tokenAlgorithm =
                    new Krb5Context(5, 8);
            } else if (EncryptedData.isRc4HMacEncType(eType)) {
                tokenAlgorithm =
                    new Krb5Context(4, 7);
            } else {
                tokenAlgorithm =
                    new Krb5Context(2, 6);
            }
            debug2.out(6,
                       messages3[2] + tokenAlgorithm 
                       + messages3[1] + eType);
        } else {
            // Each allowed QOP has a fixed checksum size: 5 gives 8, 2 gives 6 and 4 gives 7. This
            // matches the sizes chosen from the key above.
            int checksumSize = 0;
            if (qop == 5) {
                checksumSize = 8;
            } else if (qop == 2) {
                checksumSize = 6;
            } else if (qop == 4) {
                checksumSize = 7;
            } else {
                I18NException.throwGSSException(
                    GSSException.BAD_QOP, 0, messages3[5], new Integer [] 
                    {new Integer(qop)});
            }
            tokenAlgorithm = new Krb5Context(qop, checksumSize);
            debug2.out(6, messages3[4] + tokenAlgorithm);
        }
        return tokenAlgorithm;
    }
           
    /*
     * The QOP of msgProp selects the algorithm; a QOP of 0 selects
     * it on the basis of the key type. msgProp must be non-null.
     */
    private static Krb5Context selectAlgorithmForProp(MessageProp msgProp, EncryptionKey key)
                throws GSSException {
        int qop;
        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages3[8]);
        }
        qop = msgProp.getQOP();
        return selectAlgorithm(qop, key);
     }

    /**
     * The checks run in a fixed order: wrapMode, then key, then msgProp, then tokenAlgorithm. So
     * the first bad argument decides which error is reported.
     */
    protected Krb5Token2(int wrapMode, MessageProp msgProp, int sequenceNumber, 
                         boolean encrypt, EncryptionKey key,
                         Krb5Context tokenAlgorithm)
                throws GSSException {
        if (wrapMode != 1 && wrapMode != 2 
              && wrapMode != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages3[13], new Integer[]{new Integer(wrapMode)});
        }
        this.wrapMode = wrapMode;
    
        if (key == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages3[12]);
        }

        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, 
                messages3[11]);
        }
        if (tokenAlgorithm == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                messages3[14]);
        }
        this.msgProp = msgProp;
        this.tokenAlgorithm = tokenAlgorithm;
        this.sequenceNumber = sequenceNumber;
        // This overwrites the field's default of true with the caller's choice.
        this.confidential = encrypt;
        this.key = key;
    }

    /**
     * Used when the sealed data and MIC already exist. The arrays are stored as given, with no
     * copy.
     */
    protected Krb5Token2(int wrapMode, MessageProp msgProp, int sequenceNumber, 
                         boolean encrypt, EncryptionKey key,
                         byte[] data, byte[] mic,
                         Krb5Context tokenAlgorithm)
                throws GSSException {
        this(wrapMode, msgProp, sequenceNumber, encrypt, key, tokenAlgorithm);
        
        this.sealedData = data;
        this.signature = mic;
    }
      
    /**
     * Subclasses take message bytes through update, possibly over several calls, and produce the
     * output in finish.
     */
    abstract void update(byte[] buf, int offset, int len) throws GSSException;
    abstract byte[] finish() throws GSSException;

    // header, algorithm id bytes, trailer
    protected byte[] buildToken() throws GSSException {
        // The layout is the 2 header bytes, then the algorithm id bytes, then the 4 trailer bytes.
        // With a 2-byte id that makes 8 bytes, the same header size that parseToken expects.
        byte[] idBytes = tokenAlgorithm.getIdBytes();
        byte[] hdrBytes = new byte[
            header.length + idBytes.length + trailer.length];
        System.arraycopy(header, 0, hdrBytes, 0, header.length);
        System.arraycopy(idBytes, 0, hdrBytes, header.length, idBytes.length);
        System.arraycopy(trailer, 0, hdrBytes,
                    header.length + idBytes.length, trailer.length);

        return hdrBytes;
    }
    
    protected void writeToken(ByteArrayOutputStream os) throws GSSException {
        if (os == null) {
            I18NException.throwIllegalArgumentException(messages3[15]);
        }
        byte[] hdrBytes = buildToken();
        os.write(hdrBytes, 0, hdrBytes.length);
    }

    /**
     * Reads the fixed layout: 8 header bytes, an 8-byte checksum, and then a MIC of 20 bytes for
     * algorithm 5 or 8 bytes otherwise. For algorithm 5 the token needs at least 8 + 8 + 20 = 36
     * bytes.
     */
    protected TokenParts parseToken(byte[] tokenBytes) throws Exception {
        byte[] reqMic;
    
        // The whole 8-byte header is kept in hdrBytes for the returned TokenParts. A token shorter
        // than 16 bytes fails in System.arraycopy with an IndexOutOfBoundsException before the MIC
        // length check is reached.
        byte[] hdrBytes = new byte[8];
        System.arraycopy(tokenBytes, 0, hdrBytes, 0, 8);

        // Verify header bytes
        int pos = 0;
        byte[] fourBytes = new byte[header.length];
        try {
            System.arraycopy(tokenBytes, pos, fourBytes, 0, header.length);
            if (!Arrays.equals(fourBytes, header)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages3[6]);
            }
        } catch (Exception e) {
            throw e;
        }

        // Next two bytes are the algorithm id
        pos += header.length;
        byte[] krbId = new byte[2];
        System.arraycopy(tokenBytes, pos, krbId, 0, 2);
        pos += 2;

        int krbValue = Krb5Context.algorithmFromId(krbId);
        pos += trailer.length;

        // Next 8-bytes are checksum
        byte[] checksum = new byte[8];
        System.arraycopy(tokenBytes, pos, checksum, 0, 8);

        pos += 8;

        // algorithm specific MIC size
        int cksumLen = (krbValue == 5) 
                        ? 20
                        : 8; 
     
        // Next cksumLen bytes are signature
        if (pos+cksumLen > tokenBytes.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages3[7]);
        }

        reqMic = new byte[cksumLen];
        System.arraycopy(tokenBytes, pos, reqMic, 0, cksumLen);
        pos += cksumLen;

        return new TokenParts(krbValue, hdrBytes, checksum, reqMic);
    }

    /**
     * The sealed data, the signature and the algorithm id can be read only in wrapMode 3. Any
     * other mode is reported as UNAVAILABLE.
     */
    byte[] getSealedData() throws GSSException {
        if (wrapMode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages3[17], 
                new Integer[]{new Integer(wrapMode)});
        }
        return sealedData;
    }

    int getSequenceNumber() {
         return sequenceNumber;
    }
    
    MessageProp getMessageProp() {
         return msgProp;
    }
    
    byte[] getSignature() throws GSSException {
        if (wrapMode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages3[10],
                new Integer[]{new Integer(wrapMode)});
        }
        return signature;
    }

    int getAlgorithmId() throws GSSException {
        if (wrapMode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages3[16], 
                new Integer[]{new Integer(wrapMode)});
        }
        return tokenAlgorithm.getAlgorithm();
    }
}
