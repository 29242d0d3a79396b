package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/** A credentials cache that can be written back to its place. */
interface CacheInterface {

    void save() throws IOException, Asn1Exception;
}
