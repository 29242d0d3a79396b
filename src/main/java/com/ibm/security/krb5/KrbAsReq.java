/*
 * Builds a Kerberos AS request. The constructor first rejects certain KDC option bits. It then
 * drops time fields whose option bits are clear, adds an encrypted-timestamp pre-authentication
 * element when a key is given, and fills in default addresses, service name and end time. Finally
 * it wraps everything in an ASReq. encode and getAsReq expose the result, and a constructed
 * instance always holds one, because the constructor otherwise throws.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq {
    private ASReq asReq;
    /**
     * The static block runs once, so this label includes the name of the thread that loaded the
     * class, not the name of a later caller's thread.
     */
    static Krb5Debug debug;
    private static final String[] decodedStrings;

    static {
        decodedStrings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
        debug = new Krb5Debug(decodedStrings[10] + Thread.currentThread().getName() + decodedStrings[9]);
    }

    // Unmasks a stored string by XOR-ing each char with a repeating five-value mask.
    private static String decode(String encoded) {
        char tempC[] = encoded.toCharArray();
        for(int n = 0; n < tempC.length; n++) {
            int mask;
            switch(n % 5) {
            case 0:
                mask = 30;
                break;
            case 1:
                mask = 99;
                break;
            case 2:
                mask = 10;
                break;
            case 3:
                mask = 59;
                break;
            default:
                mask = 92;
                break;
            }
            tempC[n] = (char)(tempC[n] ^ mask);
        }
        return new String(tempC).intern();
    }

    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from, KerberosTime till, KerberosTime rtime, int eTypes[], HostAddresses addresses) throws KrbException, IOException {
        // A null options argument is treated as an empty KDCOptions.
        if(options == null)
            options = new KDCOptions();
        try {
            // If any of bits 2, 4, 28, 30 or 31 is set, the request is refused with error 101,
            // after a debug line naming each bit that was set.
            if(!options.get(2) && !options.get(4) && !options.get(28) && !options.get(30) && !options.get(31)) {
                // from is kept only when bit 6 is set, and rtime only when bit 8 is set.
                if(!options.get(6) && from != null)
                    from = null;
                if(!options.get(8) && rtime != null)
                    rtime = null;
                PAData pAData[] = null;
                // With a key, a fresh PAEncTSEnc is encoded and encrypted with that key, using 1
                // as the third argument. The result becomes the single PAData entry, of type 2.
                // Without a key, no pre-authentication is sent.
                if(key != null) {
                    debug.out(4, decodedStrings[2]);
                    byte temp[] = (new PAEncTSEnc()).asn1Encode();
                    EncryptedData ed = new EncryptedData(key, temp, 1);
                    pAData = new PAData[1];
                    pAData[0] = new PAData(2, ed.asn1Encode());
                }
                // The realm check comes after the pre-authentication encryption. A null cname
                // fails here with a NullPointerException rather than a RealmException.
                if(cname.getRealm() == null)
                    throw new RealmException(601, decodedStrings[7]);
                debug.out(4, decodedStrings[3]);
                // Local addresses are filled in only when the caller passed none and the
                // configuration enables addresses.
                if(addresses == null && Config.getInstance().useAddresses())
                    addresses = HostAddresses.getLocalAddresses();
                // With no service name, the default is the ticket-granting service, with the
                // client's realm passed as both realm arguments.
                if(sname == null) {
                    String realm = cname.getRealmAsString();
                    sname = PrincipalName.tgsService(realm, realm);
                }
                // A missing end time becomes KerberosTime(0L).
                if(till == null)
                    till = new KerberosTime(0L);
                // Each request gets a new nonce; the last two body arguments are null.
                KDCReqBody body = new KDCReqBody(options, cname, sname, from, till, rtime, Nonce.value(), eTypes, addresses, null, null);
                asReq = new ASReq(pAData, body);
            } else {
                debug.out(4, decodedStrings[6] + (options.get(2) ? decodedStrings[5] : "") + (options.get(4) ? decodedStrings[8] : "") + (options.get(28) ? decodedStrings[0] : "") + (options.get(30) ? decodedStrings[1] : "") + (options.get(31) ? decodedStrings[4] : ""));
                throw new KrbException(101);
            }
        }
        catch(KrbException e) {
            // A KrbException is rethrown unchanged; an IOException passes through without being
            // caught.
            throw e;
        }
    }

    byte[] encode() throws IOException, Asn1Exception {
        byte temp[] = asReq.asn1Encode();
        return temp;
    }

    ASReq getAsReq() {
        return asReq;
    }

}
