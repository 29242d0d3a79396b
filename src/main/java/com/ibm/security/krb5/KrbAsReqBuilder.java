/*
 * Builds and runs a Kerberos AS exchange for one client principal, authenticated by either a
 * password or a keytab fixed at construction. Callers set options, target and addresses while the
 * builder is in INIT state, then call action, which moves the state to REQ_OK, sends the AS-REQ
 * through sendRequest and decrypts the reply in processAsRep. sendRequest resends once with a
 * preauthentication key when the KDC answers with error 24 or 25, and it keeps the PA data from
 * that error. processAsRep then adds the reply's PA data to what was kept, and getKeys(true) reads
 * it for salts. Credentials are read afterwards with getCreds or getCCreds until destroy moves the
 * state on.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

/**
 * Holds one request's inputs together with its AS-REQ/AS-REP pair; action can run only once per
 * instance because nothing but the constructors puts the state back to INIT.
 */
public class KrbAsReqBuilder
{

    /** Flags for Kerberos options. */
    private KDCOptions kdcOptions;

    /** Principal name. */
    private PrincipalName principal;

    /** Server name. */
    private PrincipalName target;

    /** Start time. */
    private KerberosTime startTime;

    /** End time. */
    private KerberosTime endTime;

    /** Renew till time. */
    private KerberosTime renewTime;

    /** Client's host addresses. */
    private HostAddresses addresses;

    /** Password. */
    private final char[] password;

    /** Keytab */
    private final KeyTab keyTab;

    /** Preauthentication Data which contain EncryptionKey or AuthData. */
    private PAData[] paData;

    /** List of encryption types used in the encrypted part of KDC mesages. */
    int[] eTypes;

    /** KRB_AS_REQ message. */
    private KrbAsReq asReq;

    /** KRB_AS_REP message. */
    private KrbAsRep asRep;

    /** Debugging */
    private static Krb5Debug debug;

    /**
     * Lifecycle guard read by checkState: INIT after construction, REQ_OK once action starts,
     * DESTROYED after destroy.
     */
    private RequestState state;

    /**
     * Table of message keys and text fragments filled by the static initializer and read by index
     * throughout the class; entries 14 and 15 form the debug instance.
     */
    private static final String[] strings;

    static {
        // Each pass of the decode loop transforms one text into a string, stores it at index and
        // uses the switch to pick the next slot; the first pass (nextCase -1) takes the default
        // branch and fills slot 0, case 0 fills slot 1, and so on until case 14 fills slot 15 and
        // leaves the loop.
        String[] result = new String[16];
        String[] out = result;
        int index = 0;
        String text = "";
        int nextCase = -1;
        decode: while (true) {
            int caseNo = nextCase;
            char[] raw = text.toCharArray();
            int length = raw.length;
            int pos = 0;
            int limit = length;
            char[] chars = raw;
            int done;
            // The starting value of done only decides whether the first outer iteration transforms
            // a character or goes straight to the end check; either way each character is
            // transformed exactly once before the string is stored.
            if (length <= 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0 && pos < limit) {
                    char[] buf = chars;
                    int at = pos;
                    while (true) {
                        char ch = buf[at];
                        int key;
                        // The key cycles on the character position with period five, so positions
                        // 0 to 4 use 106, 103, 37, 33, 33 and position 5 starts over with 106.
                        switch (pos % 5) {
                            case 0:
                                key = 106;
                                break;
                            case 1:
                                key = 103;
                                break;
                            case 2:
                                key = 37;
                                break;
                            case 3:
                                key = 33;
                                break;
                            default:
                                key = 33;
                                break;
                        }
                        buf[at] = (char) (ch ^ key);
                        pos++;
                        // limit cannot be zero here because pos < limit held on entry, so this
                        // inner loop always exits after one character.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        buf = chars;
                        at = limit;
                    }
                    done = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String value = new String(chars).intern();
                    int end = limit;
                    switch (caseNo) {
                        case 0:
                            out[index] = value;
                            out = result;
                            index = 2;
                            text = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            out[index] = value;
                            out = result;
                            index = 3;
                            text = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            out[index] = value;
                            out = result;
                            index = 4;
                            text = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            out[index] = value;
                            out = result;
                            index = 5;
                            text = "";
                            nextCase = 4;
                            continue decode;
                        case 4:
                            out[index] = value;
                            out = result;
                            index = 6;
                            text = "";
                            nextCase = 5;
                            continue decode;
                        case 5:
                            out[index] = value;
                            out = result;
                            index = 7;
                            text = "";
                            nextCase = 6;
                            continue decode;
                        case 6:
                            out[index] = value;
                            out = result;
                            index = 8;
                            text = "";
                            nextCase = 7;
                            continue decode;
                        case 7:
                            out[index] = value;
                            out = result;
                            index = 9;
                            text = "";
                            nextCase = 8;
                            continue decode;
                        case 8:
                            out[index] = value;
                            out = result;
                            index = 10;
                            text = "";
                            nextCase = 9;
                            continue decode;
                        case 9:
                            out[index] = value;
                            out = result;
                            index = 11;
                            text = "";
                            nextCase = 10;
                            continue decode;
                        case 10:
                            out[index] = value;
                            out = result;
                            index = 12;
                            text = "";
                            nextCase = 11;
                            continue decode;
                        case 11:
                            out[index] = value;
                            out = result;
                            index = 13;
                            text = "";
                            nextCase = 12;
                            continue decode;
                        case 12:
                            out[index] = value;
                            out = result;
                            index = 14;
                            text = "";
                            nextCase = 13;
                            continue decode;
                        case 13:
                            out[index] = value;
                            out = result;
                            index = 15;
                            text = "";
                            nextCase = 14;
                            continue decode;
                        case 14:
                            out[index] = value;
                            break decode;
                        default:
                            out[index] = value;
                            out = result;
                            index = 1;
                            text = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
        strings = result;
        // The debug name is built once per class load, so it carries the name of whichever thread
        // first initialised the class.
        debug = new Krb5Debug(strings[14] + Thread.currentThread().getName()
                + strings[15]);
    }

    /**
     * Called only by the constructors; it is the one place that sets state to INIT.
     */
    private void setClientName(PrincipalName principalName) throws KrbException {
        principal = principalName;
        state = RequestState.INIT;
    }

    /**
     * Keytab mode: password stays null, and every later method uses that null check to choose
     * between the two modes.
     */
    public KrbAsReqBuilder(PrincipalName princ, KeyTab keyTab) throws KrbException
    {
        setClientName(princ);
        this.keyTab = keyTab;
        password = null;
    }

    /**
     * The array is cloned, so later changes to the caller's array do not reach the keys derived
     * here; passwd must not be null or clone throws NullPointerException.
     */
    public KrbAsReqBuilder(PrincipalName princ, char[] passwd) throws KrbException
    {
        setClientName(princ);
        password = passwd.clone();
        keyTab = null;
    }

    /**
     * API for system to retrieve encryption keys.
     *
     * @param afterErr true if the request has already been sent
     * @return an array of encryption keys
     * @exception KrbException
     */
    public EncryptionKey[] getKeys(boolean afterErr) throws KrbException
    {
        // Before action the builder must be in INIT, after it in REQ_OK; with afterErr true the PA
        // data gathered by sendRequest and processAsRep can supply salts and params.
        checkState(afterErr ? RequestState.REQ_OK
                : RequestState.INIT, strings[3]);
        EncryptionKey[] encryptionKeys;
        if (password != null) { // does not call KDC yet
            // Derives one key per default etype in two passes, so a salt learned for one etype can
            // be reused for etypes that had no PA entry of their own.
            int[] encTypes = EncryptionType.getDefaults(strings[2]);
            encryptionKeys = new EncryptionKey[encTypes.length];
            String salt = null;
            try {
                for (int i = 0; i < encTypes.length; i++) {
                    PAData.SaltAndParams p = PAData.getSaltAndParams(encTypes[i],
                            paData);
                    // When getSaltAndParams yields null for this etype, the slot stays null and
                    // the second pass fills it.
                    if (p == null) {
                        continue;
                    }
                    // etype 23 (RC4-HMAC) takes no salt
                    if (encTypes[i] != 23
                            && p.salt != null) {
                        // The last non-RC4 salt seen wins; for example, with etypes 18 then 17
                        // carrying salts A and B, salt B is used for every empty slot.
                        salt = p.salt;
                    }
                    encryptionKeys[i] = EncryptionKey.acquireSecretKey(
                            principal, password, encTypes[i], p);
                }
                // With no usable salt from PA data, the principal's own salt is the fallback.
                if (salt == null) {
                    salt = principal.getSalt();
                }
                for (int i = 0; i < encTypes.length; i++) {
                    // Only slots the first pass left empty are filled here, with null params.
                    if (encryptionKeys[i] == null) {
                        encryptionKeys[i] = EncryptionKey.acquireSecretKey(
                                password, salt, encTypes[i], null);
                    }
                }
            } catch (IOException e) {
                // An IOException from key derivation is rethrown as KrbException code 909, with
                // the original kept as its cause.
                KrbException ke = new KrbException(909);
                ke.initCause(e);
                throw ke;
            }
        } else {
            I18NException.throwIllegalStateException(strings[1]);
            return null;
        }
        return encryptionKeys;
    }

    /**
     * Options for the Authentication request.
     */
    public void setOptions(KDCOptions fl)
    {
        // Options, target and addresses may change only before action, so they always match the
        // AS-REQ that is sent.
        checkState(RequestState.INIT,
                strings[12]);
        kdcOptions = fl;
    }

    public void setTarget(PrincipalName pn)
    {
        checkState(RequestState.INIT,
                strings[11]);
        target = pn;
    }

    /**
     * Socket addresses of the client.
     */
    public void setAddresses(HostAddresses adds)
    {
        checkState(RequestState.INIT,
                strings[4]);
        addresses = adds;
    }

    /**
     * Builds an AS-REQ message.
     *
     * @param pa Preauthentication data.
     * @return AS-REQ message.
     */
    private KrbAsReq buildAsReq(EncryptionKey pa)
            throws KrbException, IOException
    {

        // lets get the ETypes that we support.
        int[] encTypes;
        // Password builders advertise the configured default etypes; keytab builders pass the
        // keytab keys for this principal to getDefaultsForKeys to derive their list.
        if (password != null) {
            encTypes = EncryptionType.getDefaults(strings[8]);
        } else {
            EncryptionKey[] encryptionKeys =
                    Krb5Util.keysFromJavaxKeyTab(keyTab, principal);
            encTypes = EncryptionType.getDefaultsForKeys(strings[7], encryptionKeys);
            // The loaded keys only serve to choose etypes here, so each one is destroyed right
            // away.
            for (EncryptionKey key : encryptionKeys)
                key.destroy();
        }

        // pa is null on the first attempt and holds the preauthentication key on the retry.
        return new KrbAsReq(pa, kdcOptions, principal, target, startTime,
                endTime, renewTime, encTypes, addresses);
    }

    /**
     * Processes an AS-REP message.
     */
    private KrbAsReqBuilder processAsRep() throws KrbException, Asn1Exception,
            IOException
    {

        // The reply is decrypted with the same kind of secret the request was built from, with
        // asReq passed alongside it.
        if (keyTab != null) {
            asRep.decryptUsingKeyTab(keyTab, asReq, principal);
        } else {
            asRep.decryptUsingPassword(password, asReq, principal);
        }

        // PA data from the reply is appended to any PA data kept from a KDC error; for example, 2
        // saved entries plus 3 new ones give 5 entries, with the new ones at indexes 2 to 4.
        if (asRep.getPA() != null) {
            if (paData != null && paData.length != 0) {
                // add the new elements
                int newLength = asRep.getPA().length;
                if (newLength > 0) {
                    int oldLength = paData.length;
                    paData = Arrays.copyOf(paData, paData.length + newLength);
                    System.arraycopy(asRep.getPA(), 0, paData, oldLength,
                            newLength);
                }
            } else {
                paData = asRep.getPA();
            }
        }

        return this;
    }

    private KrbAsReqBuilder sendRequest() throws KrbException, IOException
    {
        EncryptionKey pa = null;
        // The KDC is reached through the realm of the client principal.
        KdcComm kdcCommunication =
                new KdcComm(principal.getRealmAsString());

        // doRetry allows at most one resend; a KrbException on the second attempt is rethrown
        // whatever its code.
        boolean doRetry = false;
        while (true) {
            try {
                asReq = buildAsReq(pa);
                byte[] asReqBytes = asReq.encode();
                byte[] response = kdcCommunication.send(asReqBytes);
                asRep = new KrbAsRep(response);
                break;
            } catch (KrbException ke) {
                if (doRetry) {
                    throw ke;
                }

                // 24: KDC_ERR_PREAUTH_FAILED, 25: KDC_ERR_PREAUTH_REQUIRED
                if ((ke.returnCode() == 24
                        || ke.returnCode() == 25)) {

                    // Codes 24 and 25 are the only ones that lead to a retry; any other code is
                    // rethrown at once.
                    debug.out(4,
                            strings[10]);
                    doRetry = true;
                } else {
                    throw ke;
                }

                KRBError err = ke.getError();

                PAData[] paList = err.getPA();

                // getPreferredEType receives the error's PA list and the first configured default
                // etype, and the etype it returns selects the preauthentication key below.
                int eType = PAData.getPreferredEType(paList, EncryptionType.getDefaults(strings[9])[0]);

                if (password == null) {
                    EncryptionKey[] encryptionKeys =
                            Krb5Util.keysFromJavaxKeyTab(keyTab, principal);
                    // findKey can yield null when the keytab holds no key of that etype, and the
                    // retry is then sent with a null pa.
                    pa = EncryptionKey.findKey(eType, encryptionKeys);
                    if (pa != null)
                        pa = (EncryptionKey) pa.clone();
                    for (EncryptionKey key : encryptionKeys)
                        key.destroy();
                } else {
                    // Password builders derive the key from the salt and params that the KDC's PA
                    // list gives for that etype.
                    pa = EncryptionKey.acquireSecretKey(principal, password,
                            eType, PAData.getSaltAndParams(eType, paList));
                }
                // The error's PA data is kept so that processAsRep and getKeys(true) can use its
                // salts.
                paData = err.getPA();
            }
        }

        return this;
    }

    /**
     * Performs the AS send/receive protocol.
     */
    public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException
    {
        // State moves to REQ_OK before anything is sent, so even a failed send leaves the builder
        // out of INIT and a second call fails checkState.
        checkState(RequestState.INIT,
                strings[5]);
        this.state = RequestState.REQ_OK;
        // sendRequest must finish first, because processAsRep reads the asReq and asRep fields it
        // sets.
        return sendRequest().processAsRep();
    }

    /**
     * Retrieves the credentials from the AS-REP message.
     */
    public Credentials getCreds() throws Exception
    {
        // Valid only after action and before destroy.
        checkState(RequestState.REQ_OK,
                strings[13]);
        return asRep.getCreds();
    }

    /**
     * Retrieves the principal's credentials as stored in a CredentialsCache (CCache).
     */
    public Credential getCCreds()
    {
        checkState(RequestState.REQ_OK,
                strings[0]);
        return asRep.getCCreds();
    }

    /**
     * Destroys the credentials stored in the builder.
     */
    public void destroy()
    {
        // After this, getCreds, getCCreds, getKeys, action and every setter fail checkState.
        this.state = RequestState.DESTROYED;
    }

    /**
     * Any state other than expectedState calls throwIllegalStateException with errKey and one
     * argument: the expected state's name followed by strings[6].
     */
    private void checkState(RequestState expectedState, String errKey)
    {
        if (state != expectedState) {
            I18NException
                    .throwIllegalStateException(errKey,
                            new String[] { expectedState
                                    + strings[6] });
        }
    }
}
