package com.ibm.security.jgss;

import org.ietf.jgss.Oid;

/**
 * Holds the GSS mechanism OIDs this package serves.
 */
public class GSSManagerImpl {

    /**
     * The Kerberos V5 mechanism (RFC 1964), the JDK's own constant.
     */
    public static final Oid MECH_TYPE_KRB5 = sun.security.jgss.GSSUtil.GSS_KRB5_MECH_OID;

    private GSSManagerImpl() {
    }
}
