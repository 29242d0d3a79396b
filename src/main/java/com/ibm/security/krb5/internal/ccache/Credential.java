/*
 * Holds one cache entry for CCacheInputStream and CCacheOutputStream, which read and write its
 * package-private fields directly, and turns it into a Credentials for the rest of the library.
 * The constructor sets everything but the authorization data, which starts empty and is filled in
 * by the reader.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import sun.security.krb5.internal.TicketFlags;

/** One credential of a credentials cache: names, session key, times, flags, addresses, authorization data and tickets. */
public class Credential {

    PrincipalName client;
    PrincipalName serverName;
    EncryptionKey key;
    KerberosTime authTime;
    KerberosTime startTime;
    KerberosTime endTime;
    KerberosTime renewTill;
    boolean isEncInSKey;
    TicketFlags flags;
    /**
     * Null when the entry lists no addresses.
     */
    HostAddresses addresses;
    /**
     * Parallel arrays: authData[i] is the data of type authDataTypes[i]. Both start empty so that
     * writing a credential without authorization data works.
     */
    int[] authDataTypes = new int[0];
    byte[][] authData = new byte[0][];
    Ticket ticket;
    Ticket secondTicket;

    /**
     * Keeps the given references as they are, with no copying or checks.
     */
    public Credential(PrincipalName client, PrincipalName serverName, EncryptionKey key, KerberosTime authTime,
            KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill, boolean isEncInSKey,
            TicketFlags flags, HostAddresses addresses, Ticket ticket, Ticket secondTicket) {
        this.client = client;
        this.serverName = serverName;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.addresses = addresses;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return serverName;
    }

    /**
     * The second ticket, the encrypted-in-skey flag and the authorization data are not passed on
     * to Credentials.
     */
    public Credentials toCredentials() {
        return new Credentials(ticket, client, serverName, key, flags, authTime, startTime, endTime, renewTill,
                addresses);
    }
}
