/*
 * Wraps a KRB-ERROR decoded once by the JDK in the constructor, and gives callers its contents in
 * this package's types. Decoding failures become this package's KrbException, and the
 * pre-authentication entries become this package's PAData. The other methods only read the kept
 * message.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;

/**
 * A KRB-ERROR message from the KDC (RFC 4120, 5.9.1), carried by a KrbException:
 * its error code and the pre-authentication hints (METHOD-DATA) of its e-data.
 */
public class KRBError {

    private final sun.security.krb5.internal.KRBError error;

    public KRBError(byte[] data) throws IOException, KrbException {
        try {
            error = new sun.security.krb5.internal.KRBError(data);
        } catch (sun.security.krb5.KrbException e) {
            // Only the return code is copied into the new exception, and the JDK exception is kept
            // as the cause. An IOException from decoding passes through as it is.
            throw (KrbException) new KrbException(e.returnCode()).initCause(e);
        }
    }

    public byte[] asn1Encode() throws KrbException {
        try {
            return error.asn1Encode();
        } catch (sun.security.krb5.KrbException | IOException e) {
            throw new KrbException(e);
        }
    }

    public int getErrorCode() {
        return error.getErrorCode();
    }

    public PAData[] getPA() {
        sun.security.krb5.internal.PAData[] pas = error.getPA();
        // A message without METHOD-DATA gives null, not an empty array, so callers must check for
        // null.
        if (pas == null) {
            return null;
        }
        PAData[] result = new PAData[pas.length];
        for (int i = 0; i < pas.length; i++) {
            // Each entry is rebuilt from its type and value as this package's PAData, keeping the
            // order of the message.
            result[i] = new PAData(pas[i].getType(), pas[i].getValue());
        }
        return result;
    }
}
