/*
 * Pairs an address's raw bytes with its Kerberos address type, which is taken from the InetAddress
 * class.
 */
package com.ibm.security.krb5.internal;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A host address with its Kerberos address type (RFC 4120 7.5.3:
 * 2 IPv4, 24 IPv6).
 */
public class HostAddress {

    public int addrType;

    public byte[] address;

    public HostAddress(InetAddress inetAddress) {
        addrType = inetAddress instanceof Inet6Address ? 24 : 2;
        address = inetAddress.getAddress();
    }

    @Override
    public boolean equals(Object obj) {
        // Two addresses are equal only when both the type and every address byte match.
        return obj instanceof HostAddress && addrType == ((HostAddress) obj).addrType
                && Arrays.equals(address, ((HostAddress) obj).address);
    }
}
