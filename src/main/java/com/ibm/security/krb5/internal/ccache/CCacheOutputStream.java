/*
 * Serializes a credentials cache: writeHeader first, then writeCredential or writeConfigEntry for
 * each entry, in the layout CCacheInputStream reads. The inherited tag is written as the version
 * and then steers the version-specific parts: 0x0501 principals have no name type and count the
 * realm, 0x0503 keys repeat their type, and 0x0504 adds the header. Counts, lengths and times go
 * out as 32-bit values.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.KrbOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Writes a credentials cache in the standard file format, in the version it is made with
 * (0x0503 unless given): the mirror of CCacheInputStream.
 */
class CCacheOutputStream extends KrbOutputStream {

    CCacheOutputStream(OutputStream out) {
        super(out);
    }

    CCacheOutputStream(OutputStream out, int version) {
        super(out, version);
    }

    /** Version, (0x0504) an empty header, and the default principal. */
    void writeHeader(PrincipalName principal) throws IOException {
        writeInt16(tag);
        if (tag == 0x0504) {
            // An empty tagged-field header of length 0, which readHeader reads as no fields.
            writeInt16(0);
        }
        writePrincipal(principal);
    }

    void writeCredential(Credential c) throws IOException {
        writePrincipal(c.client);
        writePrincipal(c.serverName);
        writeKey(c.key.getEType(), c.key.getBytes());
        writeTime(c.authTime);
        writeTime(c.startTime);
        writeTime(c.endTime);
        writeTime(c.renewTill);
        writeByte(c.isEncInSKey ? 1 : 0);
        int flags = 0;
        // Flag bit i goes to bit 31-i, the inverse of readEntry. Bits past 32 are dropped, and
        // null flags write 0.
        boolean[] bits = c.flags == null ? new boolean[0] : c.flags.toBooleanArray();
        for (int i = 0; i < bits.length && i < 32; i++) {
            if (bits[i]) {
                flags |= 1 << (31 - i);
            }
        }
        writeInt32(flags);
        InetAddress[] addresses = c.addresses == null ? new InetAddress[0] : c.addresses.getInetAddresses();
        writeInt32(addresses.length);
        for (InetAddress a : addresses) {
            // address types: 2 IPv4, 24 IPv6
            writeInt16(a instanceof Inet6Address ? 24 : 2);
            // writeBytes puts the count (4 or 16) before the address bytes.
            writeBytes(a.getAddress());
        }
        // authData needs an entry for each type, at the same index. A Credential starts with both
        // arrays empty, so one with no authorization data writes a count of 0.
        writeInt32(c.authDataTypes.length);
        for (int i = 0; i < c.authDataTypes.length; i++) {
            writeInt16(c.authDataTypes[i]);
            writeBytes(c.authData[i]);
        }
        try {
            // A missing ticket is written as length 0 with no bytes.
            writeBytes(c.ticket == null ? null : c.ticket.asn1Encode());
            writeBytes(c.secondTicket == null ? null : c.secondTicket.asn1Encode());
        } catch (sun.security.krb5.Asn1Exception e) {
            throw new IOException(e);
        }
    }

    /** A configuration entry: a credential for krb5_ccache_conf_data/name@X-CACHECONF: holding the data. */
    void writeConfigEntry(PrincipalName client, CacheRecord entry) throws IOException {
        writePrincipal(client);
        // Name type 1, then the two names and the realm that readEntry checks to recognise a
        // configuration entry.
        writePrincipal(1, new String[] {"krb5_ccache_conf_data", entry.getName()}, "X-CACHECONF:");
        // Key type 0 with no key value; for 0x0503 the type still goes out twice.
        writeKey(0, null);
        // The four times (auth, start, end and renew-till) are 0, which readTime turns back into
        // null. The encrypted-in-skey byte, flags, address count and authorization-data count that
        // follow are also 0.
        for (int i = 0; i < 4; i++) {
            writeInt32(0);
        }
        writeByte(0);
        writeInt32(0);
        writeInt32(0);
        writeInt32(0);
        // The data takes the ticket field, and the second ticket is empty.
        writeBytes(entry.getData());
        writeBytes(null);
    }

    private void writePrincipal(PrincipalName p) throws IOException {
        writePrincipal(p.getNameType(), p.getNameStrings(), p.getRealmAsString());
    }

    private void writePrincipal(int type, String[] names, String realm) throws IOException {
        // 0x0501 writes no name type and counts the realm as a component, so two names give a
        // count of 3.
        if (tag == 0x0501) {
            writeInt32(names.length + 1);
        } else {
            writeInt32(type);
            writeInt32(names.length);
        }
        writeString(realm);
        for (String n : names) {
            writeString(n);
        }
    }

    private void writeKey(int type, byte[] value) throws IOException {
        writeInt16(type);
        if (tag == 0x0503) {
            writeInt16(type);
        }
        writeBytes(value);
    }

    private void writeTime(KerberosTime t) throws IOException {
        // Milliseconds are truncated to seconds, so 1500 gives 1, and null gives 0. The int cast
        // keeps the low 32 bits, which readTime's unsigned mask turns back into the same seconds.
        writeInt32(t == null ? 0 : (int) (t.getTime() / 1000));
    }

    private void writeBytes(byte[] data) throws IOException {
        // A null array is written as length 0 with no bytes following.
        writeInt32(data == null ? 0 : data.length);
        if (data != null) {
            write(data);
        }
    }
}
