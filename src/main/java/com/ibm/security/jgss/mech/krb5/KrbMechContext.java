package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

/**
 * The Kerberos mechanism context, as far as its helpers use it: the
 * mechanism's debug channel.
 */
class KrbMechContext {

    private static Debug debug = new Debug();

    static Debug getDebug() {
        return debug;
    }
}
