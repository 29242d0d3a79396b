package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;

/**
 * A service ticket with the names and session key that go with it.
 */
public class Credentials {

    private Ticket ticket;

    private PrincipalName client;

    private PrincipalName server;

    private EncryptionKey sessionKey;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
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
}
