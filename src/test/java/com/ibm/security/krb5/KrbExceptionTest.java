/*
 * Checks how KrbException maps return codes to messages and compares exceptions, and what
 * Krb5Debug and the GSS Debug print. The debug check starts a second JVM running main, with the
 * debug properties either given on its command line or left out, and inspects its combined output.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ibm.security.jgss.Debug;

import org.junit.jupiter.api.Test;

class KrbExceptionTest {

    @Test
    void codesGiveTheirMessages() {
        // 31 maps to its message through the code alone, while 37 and 60 show the other
        // constructors and 30 has no message. Equality goes by code, across Asn1Exception too.
        KrbException e = new KrbException(31);
        assertEquals(31, e.returnCode());
        assertEquals("Integrity check on decrypted field failed", e.getMessage());
        assertEquals(e.getMessage(), e.returnCodeMessage());
        assertEquals("Clock skew too great", new KrbException(37, "KRB_AP_ERR_SKEW", null).getMessage());
        assertEquals("no KDC", new KrbException(60, "no KDC", true).getMessage());
        assertNull(KrbException.errorMessage(30));
        assertEquals("Pre-authentication information was invalid", new Asn1Exception(24).getMessage());
        assertEquals(new KrbException(24), new Asn1Exception(24));
        assertNotEquals(new KrbException(24), new KrbException(25));
        // toString formats with a key from the empty table (strings[4])
        assertEquals("", e.toString());
    }

    @Test
    void debugOutputFollowsTheProperties() throws Exception {
        String off = runDebug(false);
        assertTrue(off.contains("krb5 on=false"), off);
        assertFalse(off.contains("krb5 trace"), off);
        String on = runDebug(true);
        assertTrue(on.contains("krb5 on=true"), on);
        assertTrue(on.contains("alice main krb5 trace"), on);
        assertTrue(on.contains("01 02 03"), on);
        // option names are hidden: any value falls back to the default categories (KDC, application)
        assertFalse(on.contains("krb5 ccache"), on);
        assertTrue(on.contains("gss trace"), on);
        assertFalse(on.contains("gss wrap"), on);
    }

    private static String runDebug(boolean on) throws Exception {
        // Uses the same java binary and class path; --add-exports exports sun.security.util to the
        // classes loaded from the class path.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
        if (on) {
            cmd.add("-Dcom.ibm.security.krb5.Krb5Debug=all");
            cmd.add("-Dcom.ibm.security.jgss.debug=all");
        }
        cmd.add(KrbExceptionTest.class.getName());
        // Standard error is merged into the output that is read. The output is read to the end
        // before waitFor, and a non-zero exit fails with that output as the message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /**
     * Prints whether krb5 debugging is on, then writes a string and bytes at KDC, a string at
     * CCACHE, and GSS application and wrap messages, so the parent can see which categories print.
     */
    public static void main(String[] args) {
        System.out.println("krb5 on=" + Krb5Debug.on());
        Krb5Debug krb5 = new Krb5Debug("alice");
        krb5.out(Krb5Debug.KDC, "krb5 trace");
        krb5.out(Krb5Debug.KDC, new byte[] {1, 2, 3});
        krb5.out(Krb5Debug.CCACHE, "krb5 ccache");
        new Debug().out(Debug.OPTS_CAT_APPLICATION, "gss trace");
        new Debug().out(Debug.OPTS_CAT_WRAP, "gss wrap");
    }
}
