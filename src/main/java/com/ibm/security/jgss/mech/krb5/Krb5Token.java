package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class Krb5Token extends Krb5TokenBase {

    public static final int GSS_CHECKSUM_TYPE = 0x8003;

    public static final int MIN_TOKEN_LENGTH = 24;

    public static final int CONFOUNDER_LENGTH = 16;

    static final byte ZERO = 0;

    public static final byte[] AP_REQ_ID = new byte[] { (byte) 1, ZERO };

    public static final byte[] AP_REP_ID = new byte[] { (byte) 2, ZERO };

    public static final byte[] KRB_ERROR_ID = new byte[] { (byte) 3, ZERO };

    public static final int TOKEN_ID_LENGTH = 2;

    static final int STATE_NONE = 0;

    static final int STATE_REQ = 1;

    static final int STATE_REP = 2;

    static final int STATE_ERR = 3;

    private APRep apRep = null;

    private APReq apReq = null;

    private KRBError krbError = null;

    private byte[] rawInput = null;

    private int state = STATE_NONE;

    private int tokenType;

    private APOptions apOptions = null;

    private int flags = 0;

    private ChannelBindingHash channelBindings = null;

    private byte[] confounder = null;

    private int sequenceNumber = 0;

    private KRBCred cred = null;

    private Authenticator authenticator = null;

    private Credentials credentials = null;

    private byte[] rawToken = null;

    private EncryptionKey subkey = null;

    private static final String[] STRINGS;

    // Message texts are stored XOR-scrambled and decoded once here.
    static {
        String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            STRINGS[n] = new String(chars).intern();
        }
    }

    /**
     * Constructs a Krb5Token that builds its APReq from the given credentials.
     * 
     * @param type
     *            the token type (1, 2 or 3)
     * @throws GSSException
     */
    Krb5Token(int type, APOptions apOptions, Credentials creds, int reqFlags, ChannelBindingHash chanBindings,
            int seqNumber, KRBCred cred, EncryptionKey subKey) throws GSSException {
        if (type == 1 || type == 2 || type == 3) {
            tokenType = type;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[13],
                    new Integer[] { new Integer(type) });
        }
        state = STATE_REQ;
        this.apOptions = apOptions;
        credentials = creds;
        flags = reqFlags;
        channelBindings = chanBindings;
        sequenceNumber = seqNumber;
        this.cred = cred;
        this.subkey = subKey;
    }

    /**
     * Constructs a Krb5Token containing the specified APReq.
     * 
     * @param type
     *            the token type (1, 2 or 3)
     * @throws GSSException
     */
    Krb5Token(int type, APReq apReq) throws GSSException {
        if (type == 1 || type == 2 || type == 3) {
            tokenType = type;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[16],
                    new Integer[] { new Integer(type) });
        }
        this.apReq = apReq;
        state = STATE_REQ;
    }

    /**
     * Constructs a Krb5Token containing the specified APRep.
     * 
     * @param type
     *            the token type (1, 2 or 3)
     * @throws GSSException
     */
    Krb5Token(int type, APRep apRep) throws GSSException {
        if (type == 1 || type == 2 || type == 3) {
            tokenType = type;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[12],
                    new Integer[] { new Integer(type) });
        }

        this.apRep = apRep;
        state = STATE_REP;
    }

    /**
     * Constructs a Krb5Token containing the specified KRBError
     * 
     * @param type
     *            the token type (1, 2 or 3)
     * @throws GSSException
     */
    Krb5Token(int type, KRBError error) throws GSSException {
        if (type == 1 || type == 2 || type == 3) {
            tokenType = type;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[29],
                    new Integer[] { new Integer(type) });
        }

        krbError = error;
        state = STATE_ERR;
    }

    /**
     * Constructs a Krb5Token using the specified token bytes.
     * 
     * @param type
     *            the token type (1, 2 or 3)
     * @throws GSSException
     */
    Krb5Token(int type, byte in[], int pos, int len) throws GSSException {
        if (type == 1 || type == 2 || type == 3) {
            tokenType = type;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[4],
                    new Integer[] { new Integer(type) });
        }

        rawInput = in;
        rawToken = new byte[len];
        System.arraycopy(rawInput, pos, rawToken, 0, len);
    }

    /**
     * This method returns the specified Krb5 token in an encoded byte array.
     * 
     * A Krb5 token consists of a 2 byte token ID and a ASN.1 encoded token.
     * 
     * <pre>
     *  ie: 0xXX 0xXX 0xXX 0xXX 0xXX ...
     * 
     *  |Token ID| |      ASN.1 encoded data     |
     * </pre>
     * 
     * @return a byte array containing the encoded token.
     */
    @Override
    byte[] getToken() throws GSSException {

        EncryptionKey key = null;
        byte[] outTokenData = null;
        byte[] outTokenID = null;

        if (tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[10],
                    new Integer[] { new Integer(tokenType) });
        }

        try {
            if (this.state == STATE_REQ) {
                outTokenID = AP_REQ_ID;
                // If the AP-REQ has already been created, we don't need to build it again.
                if (this.apReq != null) {
                    outTokenData = apReq.asn1Encode();
                } else {
                    byte[] checksumData = buildChecksumData();
                    KerberosTime ctime = KerberosTime.now();
                    Realm clientRealm = credentials.getClient().getRealm();
                    // fall back to the default realm when the credential has no client realm
                    if (clientRealm == null) {
                        try {
                            Config config = Config.getInstance();
                            String defaultRealm = config.getDefaultRealm();
                            clientRealm = new Realm(defaultRealm);
                        } catch (RealmException e) {
                            // ignore, we'll try the server's realm
                        } catch (KrbException ke) {
                            // ignore, we'll try the server's realm
                        }
                        if (clientRealm == null) {
                            Realm serverRealm = credentials.getServer().getRealm();
                        }
                    }
                    authenticator = new Authenticator(credentials.getClient(), new Checksum(checksumData,
                            GSS_CHECKSUM_TYPE), ctime.getMicroSeconds(), ctime, subkey, new Integer(sequenceNumber), null);
                    EncryptedData encAP = null;
                    key = credentials.getSessionKey();
                    // DES and non-DES keys are encrypted the same way
                    if (EncryptedData.isDesEncType(key.getEType())) {
                        encAP = new EncryptedData(key, authenticator.asn1Encode(), 11);
                    } else {
                        // not DES
                        encAP = new EncryptedData(key, authenticator.asn1Encode(), 11);
                    }
                    apReq = new APReq(apOptions, credentials.getTicket(), encAP);
                    outTokenData = apReq.asn1Encode();
                }
            } else if (state == STATE_REP && apRep != null) {
                outTokenID = AP_REP_ID;
                outTokenData = apRep.asn1Encode();
            } else if (state == STATE_ERR && krbError != null) {
                outTokenID = KRB_ERROR_ID;
                outTokenData = krbError.asn1Encode();
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[7],
                        new Integer[] { new Integer(state) });
            }
        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), STRINGS[8],
                    new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[9], new String[] { e.toString() });
        }

        // Build outbound init token
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // id
        buf.write(outTokenID, 0, outTokenID.length);
        // token data
        buf.write(outTokenData, 0, outTokenData.length);
        return buf.toByteArray();
    }

    /**
     * Parses the raw token held by this Krb5Token and returns it to the caller as a new token of type 3.
     * 
     * @throws GSSException
     */
    @Override
    Krb5TokenBase copy() throws GSSException {
        try {
            if (tokenType != 2) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[1],
                        new Integer[] { new Integer(tokenType) });
            }
        } catch (GSSException gsse) {
            throw gsse;
        }

        try {

            // Parse token ID
            byte tokenID[] = new byte[2];
            System.arraycopy(rawToken, 0, tokenID, 0, 2);

            // Parse Krb5 token
            byte krbToken[] = new byte[(rawToken.length - 2)];
            System.arraycopy(rawToken, 2, krbToken, 0, krbToken.length);

            if (Arrays.equals(tokenID, AP_REQ_ID)) {
                return (new Krb5Token(3, new APReq(krbToken)));
            } else if (Arrays.equals(tokenID, AP_REP_ID)) {
                return (new Krb5Token(3, new APRep(krbToken)));
            } else if (Arrays.equals(tokenID, KRB_ERROR_ID)) {
                return (new Krb5Token(3, new KRBError(krbToken)));
            } else {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, STRINGS[3],
                        new String[] { (Byte.toString(tokenID[0]) + Byte.toString(tokenID[1])) });
            }
        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), STRINGS[2],
                    new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[0], new String[] { e.toString() });
        }
        return null;
    }

    /**
     * This method returns the current state of the token. State will be one of STATE_NONE, STATE_REQ, STATE_REP,
     * or STATE_ERR.
     * 
     * @return the current state of the token.
     */
    int getState() {
        return state;
    }

    /**
     * This method returns the current APRep.
     * 
     * @return the APRep currently stored in the token.
     * @throws GSSException
     */
    APRep getApRep() throws GSSException {
        if (state == STATE_REP) {
            return this.apRep;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[5],
                    new Integer[] { new Integer(state) });
        }
        return null;
    }

    /**
     * This method returns the current APReq.
     * 
     * @return the APReq currently stored in the token.
     * @throws GSSException
     */
    APReq getApReq() throws GSSException {
        if (state == STATE_REQ) {
            return this.apReq;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[14],
                    new Integer[] { new Integer(state) });
        }
        return null;
    }

    /**
     * This method returns the current KrbError.
     * 
     * @return the KrbError currently stored in the token.
     * @throws GSSException
     */
    KRBError getKrbError() throws GSSException {
        if (state == STATE_ERR) {
            return this.krbError;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[6],
                    new Integer[] { new Integer(state) });
        }
        return null;
    }

    byte[] getUnsupported() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[26], new String[] { STRINGS[25] });
        return null;
    }

    private byte[] buildChecksumData() throws GSSException {
        byte[] rc = null;

        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte temp[] = null;

            // Build the Krb5 checksum:

            // 4 bytes holding the length of the channel binding field (16)
            temp = intToBytes4(CONFOUNDER_LENGTH);
            buf.write(temp, 0, temp.length);

            // Channel binding data (either the zero digest or the computed digest)
            byte[] channelBindingDigest = null;
            if (channelBindings == null) {
                channelBindingDigest = ChannelBindingHash.zeroDigest();
            } else {
                channelBindings.encode();
                channelBindingDigest = channelBindings.computeDigest();
            }
            buf.write(channelBindingDigest, 0, channelBindingDigest.length);

            // 4 bytes of the requested context flags
            temp = intToBytes4(flags);
            buf.write(temp, 0, temp.length);

            // Add DELEG credential
            if (cred != null) {
                byte data[] = intToBytes(1, 2);
                buf.write(data, 0, data.length);
                data = cred.asn1Encode();
                buf.write(intToBytes(data.length, 2), 0, 2);
                buf.write(data, 0, data.length);
            }
            rc = buf.toByteArray();
            return rc;
        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), STRINGS[27],
                    new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[28], new String[] { e.toString() });
        }
        return null;
    }

    void parseToken(byte[] data) throws GSSException {

        if (data.length < MIN_TOKEN_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, STRINGS[19],
                    new Integer[] { new Integer(data.length), new Integer(MIN_TOKEN_LENGTH) });
        }
        try {
            int offset = 0;
            byte temp[] = null;

            // parse Krb5 data...
            // 4 byte length field, which must be CONFOUNDER_LENGTH, followed by that many bytes
            int len = readLittleEndianInt(data);
            if (len != CONFOUNDER_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, STRINGS[20] + len + STRINGS[21]
                        + CONFOUNDER_LENGTH);
            }
            offset += 4;
            confounder = new byte[len];
            System.arraycopy(data, offset, confounder, 0, len);
            offset += len;
            // 4 bytes of the sequence number
            temp = new byte[4];
            System.arraycopy(data, offset, temp, 0, temp.length);
            sequenceNumber = readLittleEndianInt(temp);
            offset += 4;

            // No delegation data follows: we are done parsing...
            if (data.length == MIN_TOKEN_LENGTH) {
                return;
            }
            // Were we sent at least four more bytes (2 for DelegLen field and 2
            // for first token ID))?

            if (data.length < (MIN_TOKEN_LENGTH + 4)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, STRINGS[22],
                        new Integer[] { new Integer(data.length), new Integer(MIN_TOKEN_LENGTH + 4) });
            }

            // Skip first token ID
            offset += 2;

            // Read Deleg Length
            temp = new byte[2];
            System.arraycopy(data, offset, temp, 0, temp.length);
            offset += 2;
            int lenDeleg = bytesToInt(temp, 2);

            // make sure that the delegation credential length matched the length
            // of the delegation field (its a double check of the structure within
            // the checksum...)
            if (lenDeleg != (data.length - MIN_TOKEN_LENGTH - 4)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, STRINGS[17],
                        new Integer[] { new Integer(lenDeleg), new Integer(data.length - MIN_TOKEN_LENGTH - 4) });
            }

            // Parse delegation credential (a KRBCred)
            byte[] delegData = new byte[lenDeleg];
            System.arraycopy(data, offset, delegData, 0, delegData.length);

            cred = new KRBCred(delegData);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), STRINGS[23],
                    new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[18], new String[] { e.toString() });
        }
    }

    Authenticator getAuthenticator() throws GSSException {
        if (state != STATE_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[11],
                    new Integer[] { new Integer(state) });
        }

        return authenticator;
    }

    int getSequenceNumber() throws GSSException {
        if (state != STATE_REQ || tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[24],
                    new Integer[] { new Integer(state), new Integer(tokenType) });
        }
        return sequenceNumber;
    }

    KRBCred getCred() throws GSSException {
        if (state != STATE_REQ || tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[30],
                    new Integer[] { new Integer(state), new Integer(tokenType) });
        }
        return cred;
    }

    byte[] getConfounder() throws GSSException {
        if (state != STATE_REQ || tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, STRINGS[15],
                    new Integer[] { new Integer(state), new Integer(tokenType) });
        }
        return confounder;
    }

}
