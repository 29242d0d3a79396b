package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

/** Helpers between the javax.security.auth.kerberos types and the Kerberos classes. */
public class Krb5Util {

    /** The keys a keytab holds for a principal. */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.getName()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
        }
        return result;
    }

    /**
     * The Subject's ticket for the client and server names (a null client name
     * matches any client); if it has none, a service ticket asked from the KDC with
     * the Subject's ticket-granting ticket for tgsPrincipal, added to the Subject.
     * Null if the Subject has neither.
     */
    public static KerberosTicket getTicketFromSubjectAndTgs(GSSCaller caller, String clientPrincipal,
            String serverPrincipal, String tgsPrincipal, AccessControlContext acc)
            throws sun.security.krb5.KrbException, java.io.IOException {
        Subject subject = Subject.getSubject(acc);
        KerberosTicket ticket = findTicket(subject, clientPrincipal, serverPrincipal);
        if (ticket != null) {
            return ticket;
        }
        KerberosTicket tgt = findTicket(subject, clientPrincipal, tgsPrincipal);
        if (tgt == null) {
            return null;
        }
        ticket = sun.security.jgss.krb5.Krb5Util.credsToTicket(sun.security.krb5.Credentials.acquireServiceCreds(
                serverPrincipal, sun.security.jgss.krb5.Krb5Util.ticketToCreds(tgt)));
        if (!subject.isReadOnly()) {
            subject.getPrivateCredentials().add(ticket);
        }
        return ticket;
    }

    private static KerberosTicket findTicket(Subject subject, String client, String server) {
        if (subject == null) {
            return null;
        }
        for (KerberosTicket t : subject.getPrivateCredentials(KerberosTicket.class)) {
            if (t.getServer().getName().equals(server)
                    && (client == null || t.getClient().getName().equals(client)) && t.isCurrent()) {
                return t;
            }
        }
        return null;
    }
}
