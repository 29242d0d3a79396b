/*
 * Holds the four optional fields of an SPNEGO reply (negotiation state, chosen mechanism OID,
 * response token and mechanism-list MIC) and converts them to and from DER. One constructor takes
 * the values directly. The other reads them from a DER sequence through parse, which picks the
 * field by the context tag number of each element. encode writes the non-null fields back as
 * tagged elements [0] to [3] in that order. The interop flag links the two directions: parse then
 * ignores field [3], and encode fills [3] with the response token when no MIC is set.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken {
    private Integer negState;
    /**
     * These are the values expected in negState, but parse stores whatever enumerated value
     * arrives without checking it against them.
     */
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;
    /**
     * Created once in the static block and shared by every instance, as is hexEncoder.
     */
    private static Debug debug;
    /**
     * Set once in each constructor, so whether an instance logs is fixed when it is built.
     */
    private boolean debugOn;
    private static HexDumpEncoder hexEncoder;
    private Oid mechType;
    private byte responseToken[];
    private byte mechListMIC[];
    /**
     * These are labels used by toString (indices 0 to 5) and messages used by parse and encode
     * (indices 6 to 8).
     */
    private static final String[] decodedStrings;

    static {
        decodedStrings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
        };
        debug = new Debug();
        hexEncoder = new HexDumpEncoder();
    }

    // Unmasks a stored string by XOR-ing each char with a repeating five-value mask.
    private static String decode(String encoded) {
        char tempC[] = encoded.toCharArray();
        for(int n = 0; n < tempC.length; n++) {
            int mask;
            switch(n % 5) {
            case 0:
                mask = 64;
                break;
            case 1:
                mask = 68;
                break;
            case 2:
                mask = 9;
                break;
            case 3:
                mask = 55;
                break;
            default:
                mask = 28;
                break;
            }
            tempC[n] = (char)(tempC[n] ^ mask);
        }
        return new String(tempC).intern();
    }

    /**
     * The arrays are cloned so that later changes to the caller's arrays do not alter this token;
     * a null argument leaves its field null.
     */
    public TargNegToken(Integer negState, Oid mechType, byte responseToken[], byte mechListMIC[]) {
        debugOn = debug.on(4);
        this.negState = negState;
        this.mechType = mechType;
        if(responseToken != null)
            this.responseToken = (byte[])responseToken.clone();
        if(mechListMIC != null)
            this.mechListMIC = (byte[])mechListMIC.clone();
    }

    public TargNegToken(DerInputStream denc) throws IOException, GSSException {
        debugOn = debug.on(4);
        parse(denc);
    }

    private void parse(DerInputStream mech) throws IOException, GSSException {
        // Reads one DER SEQUENCE; if it is empty, every field stays null.
        DerValue dv[] = mech.getSequence(3);
        if(dv.length > 0) {
            for(int i = 0; i < dv.length; i++) {
                // Only the low five bits of the tag select the field, so tag 0xA2 & 0x1f = 2
                // selects responseToken; the class bits are not checked. If a tag number repeats,
                // the later element overwrites the earlier one.
                int tag = dv[i].getTag() & 0x1f;
                try {
                    switch(tag) {
                    case 0: // '\0'
                        DerInputStream tmp = dv[i].getData();
                        negState = new Integer(tmp.getEnumerated().intValue());
                        break;

                    case 1: // '\001'
                        // The OID passes through its dotted string form to become an org.ietf.jgss
                        // Oid.
                        mechType = new Oid(dv[i].getData().getOID().toString());
                        break;

                    case 2: // '\002'
                        responseToken = dv[i].getData().getOctetString();
                        break;

                    case 3: // '\003'
                        // With the interop flag on, the [3] element is skipped and mechListMIC
                        // stays null.
                        if(!GSSUtil.useMSInterop()) {
                            mechListMIC = dv[i].getData().getOctetString();
                            if(debugOn)
                                debug.out(4, decodedStrings[6] + hexDump(mechListMIC));
                        }
                        break;

                    default:
                        // A tag number above 3 stops parsing with an exception; fields read before
                        // it keep their values.
                        throw new IOException(decodedStrings[7]);
                    }
                }
                catch(IOException ioe) {
                    throw ioe;
                }
            }

        }
    }

    /**
     * Elements are added in ascending tag order and null fields are omitted. For example, negState
     * 1 plus a response token gives a sequence of [0] and [2] only.
     */
    public byte[] encode() throws IOException {
        ArrayList derVals = new ArrayList();
        if(negState != null) {
            DerOutputStream tmp = new DerOutputStream();
            // The Integer reaches BigInteger through its decimal string.
            tmp.putEnumerated(new BigInteger(negState.toString()));
            // Class byte -128 (0x80) with the constructed flag gives context tag [0]; the same
            // pattern gives [1], [2] and [3] below.
            derVals.add(new DerValue(DerValue.createTag((byte)-128, true, (byte)0), tmp.toByteArray()));
        }
        if(mechType != null) {
            DerOutputStream tmp = new DerOutputStream();
            tmp.putOID(new ObjectIdentifier(mechType.toString()));
            derVals.add(new DerValue(DerValue.createTag((byte)-128, true, (byte)1), tmp.toByteArray()));
        }
        if(responseToken != null) {
            DerOutputStream tmp = new DerOutputStream();
            tmp.putOctetString(responseToken);
            derVals.add(new DerValue(DerValue.createTag((byte)-128, true, (byte)2), tmp.toByteArray()));
        }
        if(mechListMIC != null) {
            DerOutputStream tmp = new DerOutputStream();
            tmp.putOctetString(mechListMIC);
            derVals.add(new DerValue(DerValue.createTag((byte)-128, true, (byte)3), tmp.toByteArray()));
        } else
        if(GSSUtil.useMSInterop() && responseToken != null) {
            if(debugOn)
                debug.out(4, decodedStrings[8]);
            DerOutputStream tmp = new DerOutputStream();
            tmp.putOctetString(responseToken);
            derVals.add(new DerValue(DerValue.createTag((byte)-128, true, (byte)3), tmp.toByteArray()));
        }
        DerValue dv[] = new DerValue[derVals.size()];
        derVals.toArray(dv);
        DerOutputStream out = new DerOutputStream();
        out.putSequence(dv);
        return out.toByteArray();
    }

    public Integer getNegState() {
        return negState;
    }

    public Oid getMechType() {
        return mechType;
    }

    public byte[] getResponseToken() {
        return responseToken;
    }

    public byte[] getMechListMIC() {
        return mechListMIC;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(decodedStrings[3]);
        if(negState != null)
            result.append(decodedStrings[1] + negState.toString());
        if(mechType != null)
            result.append(decodedStrings[2] + mechType.toString());
        if(responseToken != null)
            result.append(decodedStrings[4] + hexDump(responseToken));
        if(mechListMIC != null)
            result.append(decodedStrings[0] + hexDump(mechListMIC));
        result.append(decodedStrings[5]);
        return result.toString();
    }

    /**
     * Byte fields are printed as a hex dump made by the shared encoder.
     */
    private String hexDump(byte bytes[]) {
        return hexEncoder.encode(bytes).toString();
    }

}
