/*
 * Holds one ticket as a KDC reply delivers it: the ticket with its client and server names,
 * session key, flags, authentication, start, end and renew-till times, and client addresses. All
 * of these are final and fixed at construction. Only the proxy credential can change, through
 * setProxy.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import sun.security.krb5.internal.TicketFlags;

/**
 * A ticket with its session key, names, flags and times, as a KDC reply gives it;
 * optionally with a proxy credential (S4U2proxy evidence).
 */
public class Credentials {

    /**
     * The fields are package-private, so code in this package reads flags, times and addresses
     * directly; only the client, server, session key and ticket have getters here.
     */
    final Ticket ticket;
    final PrincipalName client;
    final PrincipalName server;
    final EncryptionKey sessionKey;
    final TicketFlags flags;
    final KerberosTime authTime;
    final KerberosTime startTime;
    final KerberosTime endTime;
    final KerberosTime renewTill;
    final HostAddresses cAddr;
    /**
     * This is the only mutable field, and it stays null until setProxy is called.
     */
    Credentials proxy;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
            TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, HostAddresses cAddr) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.cAddr = cAddr;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
    }

    /**
     * Returns this so the proxy can be attached in the same expression that builds the
     * credentials, as in new Credentials(...).setProxy(p).
     */
    public Credentials setProxy(Credentials proxy) {
        this.proxy = proxy;
        return this;
    }
}
