package com.ibm.jsse2;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.SecureRandom;

import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * The Kerberos step of the key exchange (RFC 2712): the client sends a service
 * ticket and the premaster secret encrypted with its session key, the server
 * takes them apart with its service keys.
 */
public abstract class KerberosExchange {

    public abstract void initFromTicket(String serviceName, AccessControlContext acc,
            ProtocolVersion version, SecureRandom random) throws IOException;

    public abstract void readTicket(ProtocolVersion currentVersion, ProtocolVersion clientVersion,
            SecureRandom random, HandshakeInput input, AccessControlContext acc, Object serviceCreds)
            throws IOException;

    public abstract int getLength();

    public abstract void writeTo(HandshakeOutput output) throws IOException;

    public abstract byte[] getSecret();

    public abstract KerberosPrincipal getServerPrincipal();

    public abstract KerberosPrincipal getClientPrincipal();
}
