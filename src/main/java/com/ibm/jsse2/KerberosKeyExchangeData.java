package com.ibm.jsse2;

import com.ibm.jsse2.kerberos.KerberosKeyExchange;
import com.ibm.security.jgss.mech.krb5.ServiceCreds;

import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * The ClientKeyExchange message of the Kerberos cipher suites (RFC 2712); the
 * ticket work is done by the Kerberos key exchange.
 */
final class KerberosKeyExchangeData extends HandshakeMessage {

    private final KerberosExchange exchange = new KerberosKeyExchange();

    // client: a service ticket for the server from the Subject of acc, and a new secret
    KerberosKeyExchangeData(String serviceName, AccessControlContext acc, Object kerberosOptions,
            ProtocolVersion version, SecureRandom random) throws IOException {
        exchange.initFromTicket(serviceName, acc, version, random);
    }

    // server: the message read and taken apart with the service keys
    KerberosKeyExchangeData(ProtocolVersion currentVersion, ProtocolVersion clientVersion, SecureRandom random,
            HandshakeInput input, SecretKey[] keys) throws IOException {
        exchange.readTicket(currentVersion, clientVersion, random, input, AccessController.getContext(),
                new ServiceCreds(null, keys));
    }

    Principal getPeerPrincipal() {
        return exchange.getServerPrincipal();
    }

    Principal getLocalPrincipal() {
        return exchange.getClientPrincipal();
    }

    byte[] getPreMasterSecret() {
        return exchange.getSecret();
    }

    @Override
    int getMessageType() {
        return CLIENT_KEY_EXCHANGE;
    }

    @Override
    int getBodyLength() {
        return exchange.getLength();
    }

    @Override
    void writeBody(HandshakeOutput out) throws IOException {
        exchange.writeTo(out);
    }

    @Override
    void print(PrintStream stream) throws IOException {
        stream.println(exchange);
    }
}
