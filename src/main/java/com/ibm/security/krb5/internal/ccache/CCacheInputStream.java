/*
 * Parses a credentials cache stream in order: readVersion, then readHeader for version 0x0504,
 * then readPrincipal for the default principal, then readEntry once per entry. readPrincipal and
 * readEntry pick their layout by comparing the inherited lastValue with version numbers, so
 * lastValue must hold the cache version while they run. readEntry turns each record into a
 * Credential or, for configuration entries, into a CacheRecord. A JDK KrbException from building
 * the credential surfaces as IOException.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.KrbInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import sun.security.krb5.internal.TicketFlags;

/**
 * Reads a credentials cache in the standard file format: version, (0x0504) header, default principal,
 * then credentials and configuration entries. Version 0x0501 principals carry no name type and count
 * the realm among their components; version 0x0503 keys repeat their type.
 */
class CCacheInputStream extends KrbInputStream {

    CCacheInputStream(InputStream in) {
        super(in);
    }

    int readVersion() throws IOException {
        return readLastShort();
    }

    CCacheHeader readHeader() throws IOException {
        CCacheHeader header = new CCacheHeader();
        int length = readInt16();
        // length counts the bytes of all tagged fields. Each field uses 4 bytes for its tag and
        // length plus its value. For example, a length of 12 with one 8-byte value loops once and
        // leaves 0.
        while (length >= 4) {
            int tag = readInt16();
            byte[] value = new byte[readInt16()];
            read(value, 0, value.length);
            header.tags.add(tag);
            header.values.add(value);
            length -= 4 + value.length;
        }
        return header;
    }

    PrincipalName readPrincipal() throws IOException, KrbException {
        // Version 0x0501 stores no name type, so type 0 is used.
        int type = lastValue == 0x0501 ? 0 : readInt32();
        int count = readInt32();
        // In 0x0501 the stored count includes the realm, so a count of 3 means a realm plus 2 name
        // strings.
        if (lastValue == 0x0501) {
            count--;
        }
        // The realm comes before the name strings, the order that writePrincipal uses.
        String realm = readString();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = readString();
        }
        return new PrincipalName(type, names, realm);
    }

    /** The next credential, or a CacheRecord for a configuration entry (server realm X-CACHECONF:). */
    Object readEntry() throws IOException, KrbException {
        PrincipalName client = readPrincipal();
        PrincipalName server = readPrincipal();
        int keyType = readInt16();
        // Version 0x0503 writes the key type twice, and the second copy is read and dropped.
        if (lastValue == 0x0503) {
            readInt16();
        }
        byte[] keyValue = readCountedBytes();
        KerberosTime authTime = readTime();
        KerberosTime startTime = readTime();
        KerberosTime endTime = readTime();
        KerberosTime renewTill = readTime();
        // One byte, where any nonzero value means the ticket is encrypted in a session key.
        boolean isEncInSKey = read() != 0;
        boolean[] flagBits = new boolean[32];
        int flags = readInt32();
        // Bit i of the array is bit 31-i of the integer, so the most significant bit becomes
        // flagBits[0]. For example, flags 0x40000000 sets only flagBits[1].
        for (int i = 0; i < 32; i++) {
            flagBits[i] = (flags & (1 << (31 - i))) != 0;
        }
        InetAddress[] addresses = new InetAddress[readInt32()];
        for (int i = 0; i < addresses.length; i++) {
            // The address type is skipped. InetAddress chooses IPv4 or IPv6 from the byte count (4
            // or 16), and any other length throws UnknownHostException, which is an IOException.
            readInt16();
            addresses[i] = InetAddress.getByAddress(readCountedBytes());
        }
        int[] authDataTypes = new int[readInt32()];
        byte[][] authData = new byte[authDataTypes.length][];
        for (int i = 0; i < authDataTypes.length; i++) {
            authDataTypes[i] = readInt16();
            authData[i] = readCountedBytes();
        }
        byte[] ticket = readCountedBytes();
        byte[] secondTicket = readCountedBytes();
        String[] names = server.getNameStrings();
        // A server in realm X-CACHECONF: whose first name is krb5_ccache_conf_data marks a
        // configuration entry. Its second name becomes the entry name and the ticket field holds
        // the data, or an empty array when the field is null.
        if (server.getRealmAsString().equals("X-CACHECONF:") && names.length >= 2
                && names[0].equals("krb5_ccache_conf_data")) {
            return new CacheRecord(names[1], ticket == null ? new byte[0] : ticket);
        }
        Credential c;
        try {
            c = new Credential(client, server, new EncryptionKey(keyValue, keyType, null), authTime, startTime,
                    endTime, renewTill, isEncInSKey, new TicketFlags(flagBits),
                    addresses.length == 0 ? null : new HostAddresses(addresses),
                    ticket == null ? null : new Ticket(ticket), secondTicket == null ? null : new Ticket(secondTicket));
        } catch (sun.security.krb5.KrbException e) {
            throw new IOException(e);
        }
        // The constructor takes no authorization data, so both arrays are set on the fields
        // afterwards.
        c.authDataTypes = authDataTypes;
        c.authData = authData;
        return c;
    }

    private KerberosTime readTime() throws IOException {
        // Times are unsigned 32-bit seconds. The mask keeps values above 2^31 positive before they
        // are scaled to milliseconds, so 1000 gives 1000000 ms. Zero means absent and gives null.
        long seconds = readInt32() & 0xffffffffL;
        return seconds == 0 ? null : new KerberosTime(seconds * 1000);
    }
}
