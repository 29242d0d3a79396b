/*
 * Starts a Kerby KDC on a free TCP port in a temporary directory, exports client and service
 * principals to a keytab, and points the JDK Kerberos configuration at the KDC's krb5.conf. The
 * client then logs in through Krb5LoginModule, and that Subject's access context drives the client
 * side of the exchange, which refuses a one-part name, and a direct fetch of the service ticket. A
 * server-side exchange message is built from that ticket and stops in SSLLogger's class init. The
 * finally block stops the KDC and restores the configuration property and cache for later tests.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.HiddenNameStop;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.mech.krb5.Krb5Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Kerberos key exchange against a KDC (Apache Kerby) started here.
 */
class KerberosKeyExchangeTest {

    private static final String REALM = "TEST.REALM";
    /**
     * Matches the "host/localhost" principal exported below, so the keytab holds its key.
     */
    private static final String SERVICE = "host/localhost@" + REALM;

    @Test
    void kerberosKeyExchangeStopsAtHiddenNames(@TempDir Path dir) throws Exception {
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        // With UDP off, only the TCP port has to be free.
        kdc.setAllowUdp(false);
        try (ServerSocket s = new ServerSocket(0)) {
            // The port is found by binding a socket to port 0 and closing it before the KDC is
            // told to use that number.
            kdc.setKdcTcpPort(s.getLocalPort());
        }
        kdc.init();
        kdc.start();
        // Saved so that the finally block can restore it, or clear it if it was unset.
        String previousConf = System.getProperty("java.security.krb5.conf");
        try {
            File keytab = dir.resolve("test.keytab").toFile();
            // Both principals' keys go into the one keytab, which serves the client login and the
            // server's key lookup.
            kdc.createAndExportPrincipals(keytab, "client", "host/localhost");
            System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());
            // refresh makes the JDK reread the configuration so the new property takes effect; the
            // finally block refreshes again after restoring it.
            sun.security.krb5.Config.refresh();
            Subject client = login(keytab);
            // getContext runs inside doAs, so the captured context carries the logged-in Subject
            // and its TGT.
            AccessControlContext acc = Subject.doAs(client,
                    (PrivilegedAction<AccessControlContext>) AccessController::getContext);
            SecureRandom random = new SecureRandom();

            // client: the Subject holds a TGT, but the service name lacks its hidden prefix
            // (KerberosKeyExchange l.253): a one-part host-service name is refused (l.256-263)
            IOException refused = assertThrows(IOException.class,
                    () -> new KerberosKeyExchangeData("localhost", acc, null, ProtocolVersion.TLS12, random));
            // The exception message is the name that was passed, and the cause comes from indexing
            // past its single part.
            assertEquals("localhost", refused.getMessage());
            assertInstanceOf(ArrayIndexOutOfBoundsException.class, refused.getCause());

            // the ticket work with the service and TGS names (hidden too, l.267) written out gets the
            // service ticket from the KDC
            KerberosTicket ticket = Krb5Util.getTicketFromSubjectAndTgs(GSSCaller.CALLER_SSL_CLIENT, null,
                    SERVICE, "krbtgt/" + REALM + "@" + REALM, acc);
            // Full names (the service, and the TGS as krbtgt/REALM@REALM) reach the KDC and return
            // a ticket for the service.
            assertEquals(SERVICE, ticket.getServer().getName());
            // The fetched ticket is also stored in the Subject's private credentials.
            assertTrue(client.getPrivateCredentials(KerberosTicket.class).contains(ticket));

            // server: a message with that ticket stops when the exchange first asks its logger,
            // whose class cannot load (hidden property name, SSLLogger l.76)
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            // The body is a 2-byte length and the encoded ticket, then two fields written as empty
            // 2-byte lengths.
            out.writeShort(ticket.getEncoded().length);
            out.write(ticket.getEncoded());
            out.writeShort(0);
            out.writeShort(0);
            HandshakeInput input = new HandshakeInput(new HandshakeHash());
            input.incomingRecord(body.toByteArray(), 0, body.size());
            HiddenNameStop.assertStopsInStaticInit("SSLLogger", "key can't be empty",
                    () -> new KerberosKeyExchangeData(ProtocolVersion.TLS12, ProtocolVersion.TLS12, random, input,
                            KeyTab.getInstance(keytab).getKeys(new KerberosPrincipal(SERVICE))));
        } finally {
            kdc.stop();
            if (previousConf == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", previousConf);
            }
            sun.security.krb5.Config.refresh();
        }
    }

    private static Subject login(File keytab) throws Exception {
        // An in-memory JAAS configuration that ignores the name it is asked for and returns one
        // required Krb5LoginModule entry, which reads the keytab without prompting.
        Configuration conf = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        Map.of("principal", "client@" + REALM, "useKeyTab", "true", "keyTab", keytab.getPath(),
                                "doNotPrompt", "true", "refreshKrb5Config", "true"))};
            }
        };
        // The name "client" is ignored by the configuration above, and the login fills the given
        // empty Subject.
        LoginContext lc = new LoginContext("client", new Subject(), null, conf);
        lc.login();
        return lc.getSubject();
    }
}
