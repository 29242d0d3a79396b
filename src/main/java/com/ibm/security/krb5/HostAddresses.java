package com.ibm.security.krb5;

import java.io.IOException;
import java.net.InetAddress;

/** The client addresses of a ticket request (RFC 4120, 5.2.5); the encoding is the JDK's. */
public class HostAddresses extends sun.security.krb5.internal.HostAddresses {

    public HostAddresses(InetAddress[] addresses) {
        super(addresses);
    }

    /** The addresses of the local host. */
    public static HostAddresses getLocalAddresses() throws IOException {
        return new HostAddresses(sun.security.krb5.internal.HostAddresses.getLocalAddresses().getInetAddresses());
    }
}
