/*
 * Implements the Kerberos key exchange message of the TLS handshake. One side gets a service
 * ticket for the peer host and builds a pre-master secret from the ticket's session key; the
 * receiving side decrypts the ticket with its long-term service key to recover that session key
 * and read the secret. initFromTicket or readTicket must run first: they fill the ticket bytes,
 * both principals and the pre-master secret, which getLength, writeTo, getSecret and toString then
 * read. Ticket retrieval and key lookup run in privileged blocks, after security-manager
 * permission checks against the supplied access control context.
 */
package com.ibm.jsse2.kerberos;

import com.ibm.jsse2.BooleanConfig;
import com.ibm.jsse2.HandshakeInput;
import com.ibm.jsse2.HandshakeOutput;
import com.ibm.jsse2.KerberosExchange;
import com.ibm.jsse2.ProtocolVersion;
import com.ibm.jsse2.ProviderBridge;
import com.ibm.jsse2.SSLLogger;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.jgss.mech.krb5.ServiceCreds;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.Ticket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.ServicePermission;

/**
 * The key exchange for KERB and SSL.
 */
public final class KerberosKeyExchange extends KerberosExchange {

	/**
	 * State shared by every method below; all four fields stay null until initFromTicket or
	 * readTicket has run, so other calls before that fail with a NullPointerException.
	 */
	private KerberosPreMasterSecret session;
	private byte[] ticket;
	private KerberosPrincipal serverPrincipal;
	private KerberosPrincipal clientPrincipal;



    /**
     * Init the key exchange with ticket retrieved from KDC.
     */
    @Override
    public void initFromTicket(String fqdn, final AccessControlContext acc, ProtocolVersion pubKey,
            SecureRandom generator) throws IOException {
        // May throw IOException or SecurityException; no field is assigned until a ticket has been
        // obtained.
        KerberosTicket kerbtic = getTicket(fqdn, acc);
        ticket = kerbtic.getEncoded();
        serverPrincipal = kerbtic.getServer();
        clientPrincipal = kerbtic.getClient();
        // Copies the ticket's session key into the internal key type, keeping its encryption type
        // so the pre-master secret can be built with the right cipher.
        EncryptionKey sessKey = new EncryptionKey(
                kerbtic.getSessionKeyType(), kerbtic.getSessionKey().getEncoded());
        session = new KerberosPreMasterSecret(pubKey, generator, sessKey);
    }



	/**
	 * Reads the ticket into the key exchange.
	 */
	@Override
	public void readTicket(ProtocolVersion clientPubKey
			, ProtocolVersion serverPubKey
			, SecureRandom generator
			, HandshakeInput encoded
			, final AccessControlContext acc
			, Object credentials) throws IOException {
		// The first length-prefixed field of the message is the raw encoded ticket; it is kept
		// even if decryption later fails, so getLength and writeTo still work.
		ticket = encoded.getBytes16();
        if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[26])) {
                SSLLogger.fine(strings[15], new Object[] { ticket });
            }
        }
        EncryptionKey sessionKey;
        try {
            Ticket t = new Ticket(ticket);
            EncryptedData data = t.encPart;
            PrincipalName sname = t.sname;
            // A credentials object of another type raises ClassCastException, which the generic
            // catch below turns into the fallback secret rather than an error.
            ServiceCreds creds = (ServiceCreds) credentials;
            KerberosPrincipal prin = new KerberosPrincipal(sname.toString());

            // The permission check runs only when the credentials carry no name; the check is made
            // against the caller's context, not the privileged one used below.
            if (creds.getName() == null) {
                // Check if server can access this service
                SecurityManager sm = System.getSecurityManager();
                try {
                    if (sm != null) {
                        sm.checkPermission(ProviderBridge.getPermission(
                            sname.toString(), strings[24]), acc);
                    }
                } catch (SecurityException e) {
                    if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(strings[21])) {
                            SSLLogger.fine(strings[18]);
                        }
                    }
                    // A denied permission is reported as IOException so it propagates through the
                    // IOException rethrow below instead of falling back.
                    throw new IOException(strings[16]);
                }
            }

            // Get all the keys for the serviceName, need to do privileged
            final ServiceCreds creds1 = creds;
            // Final copies are needed so the anonymous privileged action can capture them.
            final KerberosPrincipal prin1 = prin;
            KerberosKey[] keys = 
            	AccessController.doPrivileged(
                        new PrivilegedAction<KerberosKey[]>() {
		                    @Override
		                    public KerberosKey[] run() {
		                    	return creds1.getKKeys(prin1);
		                    }
                });
            
            // With no keys the ticket can never be decrypted; the message names the principal and,
            // when set, the credentials name.
            if (keys.length == 0) {
                throw new IOException(
                    strings[2]+
                    prin + 
                    (creds.getName() == null ? "" : 
                    strings[25]+
                    creds.getName()+
                    strings[6]));
            }
            // Select a key to use
            KerberosKey sec_key = null;
            // Key selection uses the ticket's own encryption type and key version number, so a
            // ticket issued under an older service key can still be matched.
            int enctype = data.getEType();
            Integer kvno = data.getKeyVersionNumber();

            try {
                sec_key = selectKey(enctype, kvno, keys);
            } catch (KrbException ke) {
                throw new IOException(strings[3], ke);
            }

            // Null here means no key of the ticket's encryption type (or a DES substitute) exists.
            if (sec_key == null) {
                throw new IOException(strings[13]+enctype);
            }

            // Decrypt the encrypted part of the ticket using the
            // long-term key (key usage 2).
            byte[] enc_bytes = data.decrypt(
                    new EncryptionKey(enctype, sec_key.getEncoded()),
                    2);
            // Parse the decrypted part of the ticket.
            byte[] reset = data.reset(enc_bytes, true);
            EncTicketPart enc_ticket = new EncTicketPart(reset);

            // Principals are taken from the decrypted part and the ticket's service name, so they
            // come from data only the service key could open.
            serverPrincipal = new KerberosPrincipal(enc_ticket.cname.getName());
            clientPrincipal = new KerberosPrincipal(sname.getName());
            
            sessionKey = enc_ticket.key;

            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(strings[17])) {
                    SSLLogger.fine(strings[8]+sname);
                    SSLLogger.fine(strings[27]+
                            enc_ticket.cname.toString());
                }
            }
            
        } catch (IOException e) {
            // IOExceptions (permission, no keys, no matching key) abort the handshake; any other
            // failure, such as a bad decryption or parse, is only logged.
            throw e;
        } catch (Exception e) {
            if (SSLLogger.isOn) {
                if (SSLLogger.isOn(strings[17])) {
                    SSLLogger.fine(strings[7]+e.getMessage()+"");
                }
            }
            // A null key selects the fallback branch below, so the handshake continues with a
            // secret not taken from the message.
            sessionKey = null;
        }

		// Skip the second field, then read the secret with the session key if there is one.
		encoded.getBytes16();
		// The second field is always skipped before this choice; only the session-key branch hands
		// the input on to read the encrypted secret.
		if (sessionKey != null) {
			session = new KerberosPreMasterSecret(clientPubKey
					, serverPubKey
					, generator
					, encoded
					, sessionKey);
		} else {
			session = new KerberosPreMasterSecret(serverPubKey, generator);
		}
	}



    @Override
    public int getLength() {
    	// The 6 counts three two-byte length prefixes, matching the three fields written by
    	// writeTo with the middle one adding only its prefix; for a 300-byte ticket and 48-byte
    	// encrypted secret the length is 6 + 300 + 48 = 354.
    	return 6 + ticket.length + session.getEncrypted().length;
    }



    @Override
    public void writeTo(HandshakeOutput buffer) throws IOException {
    	// Field order must match what readTicket consumes: ticket, middle field, encrypted secret.
    	buffer.putBytes16(ticket);
    	buffer.putBytes16(null);
    	buffer.putBytes16(session.getEncrypted());
    }



    @Override
    public String toString() {
        // Locale.ENGLISH keeps the formatted dump independent of the default locale.
        MessageFormat exchForm;
        exchForm = new MessageFormat(
                strings[12],
                Locale.ENGLISH);

        HexDumpEncoder hasher = new HexDumpEncoder();
        String baTkt = hasher.encodeBuffer(ticket);
        String baPubla = hasher.encodeBuffer(session.getUnencrypted());
        String baPublb = hasher.encodeBuffer(session.getEncrypted());
        return exchForm.format(new Object[] {
        		clientPrincipal.getName(),
        		clientPrincipal.getName(),
        		BooleanConfig.indent(baTkt, strings[0]),
        		BooleanConfig.indent(baPubla, strings[23]),
        		BooleanConfig.indent(baPublb, strings[23]),
        		});
    }



    /**
     * Resolves the host to a service principal, checks permission, then asks the Kerberos layer
     * for a service ticket using the subject in the given context; always returns a non-null
     * ticket or throws.
     */
    private static KerberosTicket getTicket(String hostname,final AccessControlContext acc)
	throws IOException {

		// Resolve the local host name
		if (strings[19].equals(hostname)
				|| strings[1].equals(hostname)) {
			if (SSLLogger.isOn) {
                if (SSLLogger.isOn(strings[17])) {
                    SSLLogger.fine(strings[14]);
                }
            }
			// The local name lookup needs privileges; if it fails (null) the given hostname is
			// kept unchanged.
			PrivilegedAction<String> pa = new LocalHostNameAction();

			String localhost = AccessController.doPrivileged(pa);
			if (localhost != null) {
				hostname = localhost;
			}
		}
		String clientPrincipal = null;

		PrincipalName principal;
		// Name type 3 asks the principal parser to treat the name as a host-based service, which
		// also determines the realm read below.
		String name = strings[20] + hostname;
		try {
			// Service principal for the host (name type 3, KRB5_NT_SRV_HST)
			principal = new PrincipalName(name, 3);
		} catch (SecurityException ex) {
			// SecurityException is rethrown as is, while every other parse failure is wrapped in
			// an IOException carrying the attempted name.
			throw ex;
		} catch (Exception e) {
			IOException kse =
				new IOException(strings[4] + name);
			kse.initCause(e);
			throw kse;
		}
		final String realm = principal.getRealmAsString();
		String serverPrin = principal.toString();
		// The ticket-granting service principal is built from the service's realm, so the TGS
		// lookup follows the server's realm.
		final String tgsPrin = strings[9] + realm +
		"" + realm;

		// Check permission to get service ticket for the server
		SecurityManager sm = System.getSecurityManager();
		try {
			// Checked before any ticket request, so a denied caller never contacts the KDC.
			if (sm != null) {
				ServicePermission perm = new ServicePermission(serverPrin,
						strings[5]);
				sm.checkPermission(perm, acc);
			}
		} catch (SecurityException e) {
			throw e;
		}

		// Get a service ticket for the server
		final String clientPrincipal1 = clientPrincipal;
		// No client principal is chosen here; null is passed so the Kerberos layer picks it from
		// the subject in the context.
		final String serverPrin1      = serverPrin;
		
		final String serverPrin2 = serverPrin;

		try {
			KerberosTicket ticket = null;
			KerberosTicket krbTicket =
				AccessController.doPrivileged(
						new PrivilegedExceptionAction<KerberosTicket>() {
							@Override
							public KerberosTicket run() throws Exception {
								return Krb5Util.getTicketFromSubjectAndTgs(
										GSSCaller.CALLER_SSL_CLIENT,
										clientPrincipal1,
										serverPrin1, tgsPrin, acc);
							}
						});
			ticket = krbTicket;

			// A null result means no ticket could be obtained; it is reported as an IOException
			// naming the server principal.
			if (ticket == null) {
				throw new IOException(strings[11]+serverPrin2);
			}
			return ticket;
		} catch (PrivilegedActionException pae) {
			// Exceptions thrown inside the privileged action arrive wrapped; the wrapper is kept
			// as the cause.
			IOException kse = new IOException(strings[22]
					+ serverPrin2
					+ strings[10]);
			kse.initCause(pae);
			throw kse;
		}
	}

	/**
	 * Looks up the name of the local host; null if it cannot be resolved.
	 */
	private static final class LocalHostNameAction implements PrivilegedAction<String> {

		/**
		 * This class's own two-entry text table: a log switch name and a log message prefix.
		 */
		private static final String[] strings;

		static {
			String[] decoded = new String[2];
			Arrays.fill(decoded, "");
			int di = 0;
			String encoded = "";
			int encodedlength = encoded.length();
			char size = '\t';
			int index = -1;
			while (encodedlength > 0) {
				index++;
				char[] data = encoded.substring(index, index + size).toCharArray();
				int pos = 0;
				do {
					switch (pos % 7) {
						case 0: data[pos] ^= 27 ^ 'V';
							break;
						case 1: data[pos] ^= 27 ^ '8';
							break;
						case 2: data[pos] ^= 27 ^ 'A';
							break;
						case 3: data[pos] ^= 27 ^ 'C';
							break;
						case 4: data[pos] ^= 27 ^ 'Y';
							break;
						case 5: data[pos] ^= 27 ^ '~';
							break;
						default: data[pos] ^= 27 ^ '7';
							break;
					}
					pos++;
				} while (pos < data.length);
				decoded[di++] = new String(data).intern();
				if ((index += size) >= encodedlength) {
					break;
				}
				size = encoded.charAt(index);
			}
			strings = decoded;
		}

		@Override
		public String run() {
			try {
				String localhost;
				// Both the lookup and the reverse name resolution run inside the caller's
				// privileged block; an unresolvable host yields null after logging.
				InetAddress ia = InetAddress.getLocalHost();
				localhost = ia.getHostName();
				return localhost;
			} catch (UnknownHostException uhe) {
				if (SSLLogger.isOn) {
					if (SSLLogger.isOn(strings[0])) {
						SSLLogger.fine(strings[1] +
								uhe.getMessage());
					}
				}
			}
			return null;
		}
	}



    /**
     * Gets the unencrypted secret.
     */
    @Override
    public byte[] getSecret() {
    	// Meaningful only after initFromTicket or readTicket; on the fallback path of readTicket
    	// it is the secret created without the session key.
    	return session.getUnencrypted();
    }

    /**
     * @return the kerberos principal of the other side of the exchange.
     */
    @Override
    public KerberosPrincipal getServerPrincipal() {
        return serverPrincipal;
    }

    /**
     * @return the kerberos principal of this side of the exchange.
     */
    @Override
    public KerberosPrincipal getClientPrincipal() {
        return clientPrincipal;
    }

	// A missing or zero version number matches any version.
	private static boolean matchesVersion(Integer vno1, int vno2) {
        // A null or zero version on either side matches any key; otherwise the two must be equal,
        // e.g. 5 and 5 match, 5 and 4 do not.
        return (vno1 == null ||
                vno1.intValue() == 0 ||
                vno2 == 0)?
                true :
                vno1.equals(vno2);
    }

	/**
	 * Returns the first key whose type and version match, else the highest-version key of that
	 * type; for a ticket with type 17, version 5 and keys of type 17 at versions 2 and 3, the
	 * version 3 key is returned.
	 */
	private static KerberosKey selectKey(int keyType, Integer vno,
            KerberosKey[] keys) throws KrbException {
		KerberosKey retval = null;
		boolean matched = false;

		int kvno = 0;
		int maxKvno = 0;
		// For each key of the keyType, return first one that match
		// the vno, else keep the one with the highest version.
		for (int i = 0; i < keys.length; i++) {
			// Keys of any other encryption type are ignored entirely.
			if (keyType == keys[i].getKeyType()) {
				kvno = keys[i].getVersionNumber();
				matched = true;
				if (matchesVersion(vno, kvno)) {
					return keys[i];
				}
				// Only versions above the current maximum replace the candidate, so ties keep the
				// earlier key.
				if (kvno > maxKvno) {
					retval = keys[i];
					maxKvno = kvno;
				}
			}
		}

		// The DES key types (1 and 3) may stand in for each other.
		if (keyType == 1 ||
				keyType == 3) {
			// Runs in addition to the first loop, so for type 1 or 3 a key of either DES type can
			// be chosen.
			for (int i = 0; i < keys.length; i++) {
				int kt = keys[i].getKeyType();
				if (kt == 1 ||
					kt == 3) {
					kvno = keys[i].getVersionNumber();
					matched = true;
					// The substitute is rebuilt with the requested key type so decryption uses the
					// ticket's type with the other DES key's bytes.
					if (matchesVersion(vno, kvno)) {
						// use the requested key type
						return new KerberosKey(keys[i].getPrincipal(),
								keys[i].getEncoded(),
								keyType,
								kvno);
					}
					// The maximum carries over from the first loop, so a substitute wins only with
					// a higher version.
					if (kvno > maxKvno) {
						retval =
							new KerberosKey(keys[i].getPrincipal(),
									keys[i].getEncoded(),
									keyType,
									kvno);
						maxKvno = kvno;
					}
				}
			}
		}
		// Null is returned when no key of a usable type was seen; the caller reports that as an
		// IOException.
		if (matched) {
			return retval;
		}
		return null;
	}

    /**
     * Text table read by index throughout the class for log switch names, log and exception
     * messages, permission actions, principal prefixes and the toString pattern.
     */
    private static final String[] strings;
    static {
		String[] decoded = new String[28];
		Arrays.fill(decoded, "");
		int di = 0;
		String encoded = "";
		int encodedlength = encoded.length();
		char size = 4;
		int index = -1;
		char key = 'A';
		boolean secondPass = false;
		while (encodedlength > 0) {
			index++;
			// Each chunk is combined position by position with a seven-step cycle, and the
			// character just after a chunk gives the next chunk's length.
			char[] data = encoded.substring(index, index + size).toCharArray();
			int pos = 0;
			do {
				switch (pos % 7) {
					case 0: data[pos] ^= key ^ 'T';
						break;
					case 1: data[pos] ^= key ^ 'R';
						break;
					case 2: data[pos] ^= key ^ 'M';
						break;
					case 3: data[pos] ^= key ^ 'v';
						break;
					case 4: data[pos] ^= key ^ '=';
						break;
					case 5: data[pos] ^= key ^ '!';
						break;
					default: data[pos] ^= key ^ 'E';
						break;
				}
				pos++;
			} while (pos < data.length);
			decoded[di++] = new String(data).intern();
			if ((index += size) < encodedlength) {
				size = encoded.charAt(index);
				continue;
			}
			// When the first block is used up, the loop restarts once on a second block with its
			// own starting length and key; the end of the second block stops it.
			if (secondPass) {
				break;
			}
			// Continue with the second block of strings
			encoded = "";
			encodedlength = encoded.length();
			size = 7;
			index = -1;
			key = 'R';
			secondPass = true;
		}
		strings = decoded;
	}
}
