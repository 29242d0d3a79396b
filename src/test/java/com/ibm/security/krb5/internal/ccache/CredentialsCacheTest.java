package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.HiddenNameStop;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.krb5.internal.TicketFlags;

class CredentialsCacheTest {

    private static Credential cred(String server, long end) throws Exception {
        return new Credential(new PrincipalName("alice@EXAMPLE.COM"), new PrincipalName(server),
                new EncryptionKey(new byte[16], 17, null), new KerberosTime(end - 1000), null,
                new KerberosTime(end), null, false, new TicketFlags(), null, null, null);
    }

    // Credentials kept, the newest TGT and a named service ticket found; writing and reading stop at the streams
    @Test
    void newestTgtAndServiceTicketFoundWhileCacheIoStopsAtHiddenCharsetName(@TempDir Path dir) throws Exception {
        CredentialsCache cache = new CredentialsCache();
        cache.primaryPrincipal = new PrincipalName("alice@EXAMPLE.COM");
        Credential older = cred("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 10_000_000);
        Credential newer = cred("krbtgt/EXAMPLE.COM@EXAMPLE.COM", 20_000_000);
        Credential service = cred("host/server.example.com@EXAMPLE.COM", 30_000_000);
        cache.addCredential(newer);
        cache.addCredential(service);
        cache.addCredential(older); // an older credential for the same server does not replace the newer one
        assertEquals(2, cache.getCredentials().length);
        assertSame(newer, cache.getCurrent());
        assertSame(service, cache.getCredentialsFor(new PrincipalName("host/server.example.com@EXAMPLE.COM")));
        assertNull(cache.getCredentialsFor(new PrincipalName("host/other.example.com@EXAMPLE.COM")));
        assertEquals(newer.getServer(), cache.getKrbCredentials().getServer());

        // the binary streams' static charset choice reads a hidden (empty) property name
        String defaultName = CredentialsCache.defaultName;
        CredentialsCache.defaultName = dir.resolve("cc").toString();
        try {
            HiddenNameStop.assertStopsInStaticInit("KrbOutputStream", "key can't be empty", cache::load);
        } finally {
            CredentialsCache.defaultName = defaultName;
        }
        HiddenNameStop.assertStopsInStaticInit("KrbInputStream", "key can't be empty",
                () -> CCache.fromStream(null, new ByteArrayInputStream(new byte[] {5, 4, 0, 0})));
        // later loads of the cache streams: the JDK keeps their superclass's error, without its cause
        assertThrows(NoClassDefFoundError.class,
                () -> new CredentialCache(cache.primaryPrincipal, new ByteArrayOutputStream()));
        Path file = Files.write(dir.resolve("krb5cc"), new byte[] {5, 3});
        assertThrows(NoClassDefFoundError.class, () -> CCache.fromString(file.toString()));
        // the type prefix to strip is hidden: a typed name is taken as a path and not found
        assertNull(CCache.fromString("FILE:" + file));
        assertNull(CCache.fromPrincipalAndString(null, dir.resolve("missing").toString()));
    }
}
