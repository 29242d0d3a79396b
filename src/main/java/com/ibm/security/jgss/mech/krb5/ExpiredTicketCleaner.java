/*
 * Replaces older Kerberos tickets for one client and server in a Subject's private credentials
 * with a newer ticket. run() scans the credential set while holding a lock on it. It removes and
 * destroys each ticket for the same client and server that ends no later than the new one, and
 * then adds the new ticket.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

class ExpiredTicketCleaner implements PrivilegedAction<Subject> {
    final Subject subject;
    final KerberosTicket ticket;
    final KrbMechContext owner;

    ExpiredTicketCleaner(KrbMechContext owner, Subject subject, KerberosTicket ticket) {
	this.owner = owner;
	this.subject = subject;
	this.ticket = ticket;
    }

    @Override
    public Subject run() {
	Set<Object> creds = subject.getPrivateCredentials();
	// Locking the set keeps other threads from changing it while the iterator walks and removes
	// entries.
	synchronized(creds) {
	    // remove old ones
	    Iterator<Object> it = creds.iterator();
	    while(it.hasNext()) {
		Object o = it.next();
		if(o instanceof KerberosTicket) {
		    KerberosTicket one = (KerberosTicket) o;
		    // A stored ticket is removed only when client and server both match, it ends at or
		    // before the new ticket, and the Subject can be changed. For example, an older ticket
		    // ending one hour before the new one is dropped, while one ending later is kept.
		    if(one.getClient().equals(ticket.getClient()) &&
		       one.getServer().equals(ticket.getServer()) &&
		       one.getEndTime().getTime() <= ticket.getEndTime().getTime() &&
		       !subject.isReadOnly()) {
			// Removal goes through the iterator, so the loop can continue over the same set.
			it.remove();
			try {
			    one.destroy();
			} catch(DestroyFailedException e) {
			    KrbMechContext.getDebug().out(5, strings[1] + e);
			}
			KrbMechContext.getDebug().out(5, strings[0]);
		    }
		}
	    }

	    // The new ticket is added after the scan, so its own entry is never removed by the loop.
	    subject.getPrivateCredentials().add(ticket);
	}
	// The action has no result to return.
	return null;
    }

    private static final String[] strings = new String[] {
	decode(""), // 0
	decode(""), // 1
    };

    // Reverses the XOR masking of the string table.
    private static String decode(String s) {
	int[] mask = {64, 77, 121, 15, 94};
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++)
	    chars[i] = (char) (chars[i] ^ mask[i % 5]);
	return new String(chars).intern();
    }

}
