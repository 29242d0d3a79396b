/*
 * Runs real AS exchanges against an in-process Kerby KDC and checks the encoding of single AS
 * requests. The first test starts the KDC on a free TCP port and points the JDK's krb5
 * configuration at a file naming it. It restores the old setting and stops the KDC in finally. The
 * second test builds KrbAsReq values directly and decodes them with the JDK's ASReq.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KrbAsReqBuilderTest {

    // AS exchange with a Kerby KDC on loopback, named by the krb5 configuration file
    @Test
    void passwordLoginGetsTgtWrongPasswordAndUnknownPrincipalGetKdcErrors(@TempDir Path dir) throws Exception {
        // A free port is found by binding port 0 and closing the socket; it is then handed to the
        // KDC.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        // UDP is off on the KDC, and udp_preference_limit = 1 makes the client send any larger
        // message over TCP.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        // With pre-authentication required, the first request without a timestamp is refused, and
        // the builder must retry with one.
        kdc.getKdcConfig().setBoolean(KdcConfigKey.PREAUTH_REQUIRED, true);
        kdc.init();
        kdc.createPrincipal("alice@EXAMPLE.COM", "secret");
        kdc.start();
        Path conf = dir.resolve("krb5.conf");
        Files.writeString(conf, "[libdefaults]\n default_realm = EXAMPLE.COM\n udp_preference_limit = 1\n"
                + "[realms]\n EXAMPLE.COM = {\n  kdc = localhost:" + port + "\n }\n");
        String previousConf = System.getProperty("java.security.krb5.conf");
        System.setProperty("java.security.krb5.conf", conf.toString());
        // Config.refresh makes the JDK reread the file named by the property; it is called again
        // in finally after the property is restored.
        sun.security.krb5.Config.refresh();
        try {
            PrincipalName alice = new PrincipalName("alice@EXAMPLE.COM");
            KrbAsReqBuilder builder = new KrbAsReqBuilder(alice, "secret".toCharArray());
            // action runs the exchange; getCreds then holds the TGT for the realm's krbtgt
            // service, and getCCreds names the same server.
            builder.action();
            Credentials tgt = builder.getCreds();
            assertEquals(alice, tgt.getClient());
            assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", tgt.getServer().toString());
            assertNotNull(tgt.getTicket().asn1Encode());
            assertEquals(tgt.getServer(), builder.getCCreds().getServer());
            // the retry with the encrypted timestamp is refused by the KDC: Kerby answers
            // KRB_AP_ERR_BAD_INTEGRITY when the timestamp does not decrypt
            KrbException wrong = assertThrows(KrbException.class,
                    () -> new KrbAsReqBuilder(alice, "wrong".toCharArray()).action());
            // returnCode and the KDC's own error code carry the same 31.
            assertEquals(31, wrong.returnCode());
            assertEquals(31, wrong.getError().getErrorCode());
            // KDC_ERR_C_PRINCIPAL_UNKNOWN
            KrbException unknown = assertThrows(KrbException.class,
                    () -> new KrbAsReqBuilder(new PrincipalName("bob@EXAMPLE.COM"), "x".toCharArray()).action());
            assertEquals(6, unknown.returnCode());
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

    @Test
    void requestCarriesTimestampOnlyWithKeyAndRefusesTicketRequestOptions() throws Exception {
        PrincipalName alice = new PrincipalName("alice@EXAMPLE.COM");
        int[] eTypes = {17};
        // Without a key the request has no pre-auth data; with one it carries PA-ENC-TIMESTAMP
        // first.
        byte[] plain = new KrbAsReq(null, null, alice, null, null, null, null, eTypes, null).encode();
        EncryptionKey key = new EncryptionKey(new byte[16], 17, null);
        byte[] preauth = new KrbAsReq(key, null, alice, null, null, null, null, eTypes, null).encode();
        sun.security.krb5.internal.ASReq p = new sun.security.krb5.internal.ASReq(plain);
        sun.security.krb5.internal.ASReq a = new sun.security.krb5.internal.ASReq(preauth);
        assertNull(p.pAData);
        assertEquals(2, a.pAData[0].getType()); // PA-ENC-TIMESTAMP
        // No server was given, so the krbtgt of alice's realm is used.
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", a.reqBody.sname.toString());
        // FORWARDED is for TGS requests only
        KDCOptions forwarded = new KDCOptions();
        // Bit 2 of KDCOptions is FORWARDED, and the constructor refuses it before any encoding.
        forwarded.set(2, true);
        KrbException e = assertThrows(KrbException.class,
                () -> new KrbAsReq(null, forwarded, alice, null, null, null, null, eTypes, null));
        assertEquals(101, e.returnCode());
    }
}
