/*
 * Turns the KDC's answer to an AS-REQ into credentials in three steps. The constructor parses the
 * bytes. Then one of the two decrypt entry points derives or finds the key for the reply's
 * encryption type. Both pass that key to the shared decrypt, which checks the nonce and fills both
 * the Credentials and the cache-form Credential. Until a decrypt succeeds, getCreds and getCCreds
 * return null.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.Credential;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

import sun.security.krb5.internal.ASRep;
import sun.security.krb5.internal.EncASRepPart;

/**
 * The KDC's answer to an AS-REQ (RFC 4120, 5.4.2): a KRB-ERROR is thrown as a KrbException
 * carrying it; an AS-REP is decrypted with the password's or keytab's key and checked
 * against the request's nonce, and gives the credentials.
 */
class KrbAsRep {

    private final ASRep rep;
    private Credentials creds;
    private Credential ccreds;

    KrbAsRep(byte[] data) throws KrbException, IOException {
        ASRep parsed;
        try {
            parsed = new ASRep(data);
        } catch (sun.security.krb5.Asn1Exception e) {
            // Bytes that do not parse as an AS-REP are read again as a KRB-ERROR, and its error
            // code becomes the exception's return code.
            KRBError err = new KRBError(data);
            throw new KrbException(err.getErrorCode(), err);
        } catch (sun.security.krb5.KrbException e) {
            // The JDK exception is rewrapped as this package's KrbException, keeping its return
            // code and cause.
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
        // Assigning through a local means the final field is set only when parsing succeeds.
        rep = parsed;
    }

    void decryptUsingPassword(char[] password, KrbAsReq req, PrincipalName cname) throws KrbException, IOException {
        // The key is derived for the encryption type the KDC chose in the reply. Its salt and
        // parameters come from the reply's PA-DATA, which getPA gives as null when there is none.
        int eType = rep.encPart.getEType();
        decrypt(EncryptionKey.acquireSecretKey(cname, password, eType, PAData.getSaltAndParams(eType, getPA())), req);
    }

    void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq req, PrincipalName cname) throws KrbException, IOException {
        // Of the keytab's keys for cname, only the first one whose type matches the reply's
        // encrypted part is used.
        EncryptionKey key = EncryptionKey.findKey(rep.encPart.getEType(), Krb5Util.keysFromJavaxKeyTab(keyTab, cname));
        if (key == null) {
            // KDC_ERR_ETYPE_NOSUPP: the keytab has no key of the reply's type
            throw new KrbException(14);
        }
        decrypt(key, req);
    }

    // key usage 3: AS-REP encrypted part
    private void decrypt(EncryptionKey key, KrbAsReq req) throws KrbException, IOException {
        EncASRepPart part;
        Ticket ticket;
        try {
            // Padding left by decryption is cut from the ASN.1 encoding before it is parsed. The
            // JDK ticket is re-encoded so it can be parsed into this package's Ticket type.
            part = new EncASRepPart(rep.encPart.reset(rep.encPart.decrypt(key.key, 3)));
            ticket = new Ticket(rep.ticket.asn1Encode());
        } catch (sun.security.krb5.KrbException e) {
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
        // This check ties the reply to this request. On a mismatch it throws before creds or
        // ccreds are set, so both stay null.
        if (part.nonce != req.getAsReq().reqBody.getNonce()) {
            // KRB_AP_ERR_MODIFIED
            throw new KrbApErrException(41);
        }
        // The client name comes from the reply's clear part, the server name from the decrypted
        // part.
        PrincipalName client = new PrincipalName(rep.cname);
        PrincipalName server = new PrincipalName(part.sname);
        EncryptionKey sessionKey = new EncryptionKey(part.key);
        // The address list is optional in the reply; when it is absent, addresses stays null.
        HostAddresses addresses = part.caddr == null ? null : new HostAddresses(part.caddr.getInetAddresses());
        // The same decrypted values build both results, the Credentials and the cache-form
        // Credential.
        creds = new Credentials(ticket, client, server, sessionKey, part.flags, time(part.authtime),
                time(part.starttime), time(part.endtime), time(part.renewTill), addresses);
        ccreds = new Credential(client, server, sessionKey, time(part.authtime), time(part.starttime),
                time(part.endtime), time(part.renewTill), false, part.flags, addresses, ticket, null);
    }

    /**
     * Converts the JDK time to this package's type; a missing time stays null.
     */
    private static KerberosTime time(sun.security.krb5.internal.KerberosTime t) {
        return t == null ? null : new KerberosTime(t.getTime());
    }

    /**
     * Gives null rather than an empty array when the reply has no PA-DATA. Each entry is copied by
     * its type and value.
     */
    PAData[] getPA() {
        if (rep.pAData == null) {
            return null;
        }
        PAData[] result = new PAData[rep.pAData.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new PAData(rep.pAData[i].getType(), rep.pAData[i].getValue());
        }
        return result;
    }

    Credentials getCreds() {
        return creds;
    }

    Credential getCCreds() {
        return ccreds;
    }
}
