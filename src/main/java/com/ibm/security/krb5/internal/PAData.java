package com.ibm.security.krb5.internal;

import java.io.IOException;

/**
 * Pre-authentication data (RFC 4120, 5.2.7): a type and a value. Reading the salts and
 * string-to-key parameters (PA-ETYPE-INFO, PA-ETYPE-INFO2, PA-PW-SALT) is the JDK's.
 */
public class PAData extends sun.security.krb5.internal.PAData {

    public PAData(int type, byte[] value) {
        super(type, value);
    }

    /** The salt and string-to-key parameters the KDC gave for an encryption type. */
    public static class SaltAndParams extends sun.security.krb5.internal.PAData.SaltAndParams {
        SaltAndParams(String salt, byte[] params) {
            super(salt, params);
        }
    }

    public static SaltAndParams getSaltAndParams(int eType, PAData[] pas) throws IOException {
        try {
            sun.security.krb5.internal.PAData.SaltAndParams snp =
                    sun.security.krb5.internal.PAData.getSaltAndParams(eType, pas);
            return snp == null ? null : new SaltAndParams(snp.salt, snp.params);
        } catch (sun.security.krb5.Asn1Exception e) {
            throw new IOException(e);
        }
    }

    /** The first encryption type the KDC's ETYPE-INFO(2) names, else the given default. */
    public static int getPreferredEType(PAData[] pas, int defaultEType) throws IOException {
        try {
            return sun.security.krb5.internal.PAData.getPreferredEType(pas, defaultEType);
        } catch (sun.security.krb5.Asn1Exception e) {
            throw new IOException(e);
        }
    }
}
