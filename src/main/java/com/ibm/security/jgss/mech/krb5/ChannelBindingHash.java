/*
 * Builds the Kerberos form of GSS channel bindings and compares it against a received digest. The
 * constructor turns the caller's initiator and acceptor addresses into HostAddress values and
 * copies the application data. encode() flattens these into one byte sequence and caches it,
 * computeDigest() hashes that cached sequence into a 16-byte digest, and matchesDigest() runs both
 * steps when needed before comparing. zeroDigest() gives the all-zero digest used when there are
 * no bindings.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class ChannelBindingHash extends ChannelBinding
{
	// Store the encoded and digested channel bindings:
	private byte[] encodedBindings = null;
	/**
	 * Cached 16-byte hash of encodedBindings; null until computeDigest() succeeds, and reset to
	 * null if the hash has the wrong length.
	 */
	private byte[] digest = null;

	// Extra stuff from ChannelBinding:
	HostAddress initiatorHost = null;
	HostAddress acceptorHost = null;
	byte[] applicationData = null;

	// Constants:
	static final byte[] zeroAddress = {(byte)0, (byte)0, (byte)0, (byte)0};

	// Debugging:
	private static Debug debug = new Debug();
	private static final String[] strings = new String[] {
		decode(""),	// 0
		decode(""),	// 1
		decode(""),	// 2
		decode(""),	// 3
		decode(""),	// 4
		decode(""),	// 5
		decode(""),	// 6
		decode(""),	// 7
        };

	// Reverses the XOR masking of the string table.
	private static String decode(String s) {
		int[] key = {50, 48, 26, 9, 38};
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		return new String(chars).intern();
	}

	ChannelBindingHash(ChannelBinding bindings) {
		super(bindings.getInitiatorAddress(), bindings.getAcceptorAddress(), bindings.getApplicationData());

		InetAddress initaddr = bindings.getInitiatorAddress();
		InetAddress accaddr = bindings.getAcceptorAddress();
		byte[] appdata = bindings.getApplicationData();

		if (initaddr != null)
			initiatorHost = new HostAddress(initaddr);
		if (accaddr != null)
			acceptorHost = new HostAddress(accaddr);
		if (appdata != null) {
			// The data is copied so that later changes to the caller's array cannot change what
			// encode() produces.
			applicationData = new byte[appdata.length];
			System.arraycopy(appdata, 0, applicationData, 0, appdata.length);
		}
	}

	/**
	 * Writes initiator (type, length, address), then acceptor (the same fields), then data length
	 * and data, using 4-byte integers. For example, an IPv4 initiator with no acceptor and no data
	 * gives 4+4+4 bytes, then 8 zero bytes, then 4 zero bytes, 24 bytes in all.
	 */
	byte[] encode() {
		// Put the bindings into encapsulating structure.

		// Assemble into bytes

		ByteArrayOutputStream bindingsStream = new ByteArrayOutputStream();
		// Initiator
		byte[] temp;
		byte[] temp1;
		if (initiatorHost != null) {
			temp = Krb5TokenBase.intToBytes4(initiatorHost.addrType);
			bindingsStream.write(temp, 0, temp.length);
			// A host with no address bytes gets only a zero length field after its type.
			if (initiatorHost.address != null) {
				temp1 = Krb5TokenBase.intToBytes4(initiatorHost.address.length);
				bindingsStream.write(temp1, 0, temp1.length);
				bindingsStream.write(initiatorHost.address, 0, initiatorHost.address.length);
			}
			else {
				// Just append zeroed 32-bit 
				bindingsStream.write(zeroAddress, 0, zeroAddress.length);
			}
		}
		else {
			// A missing host becomes 8 zero bytes, standing for type 0 and length 0.
			bindingsStream.write(zeroAddress, 0, zeroAddress.length);
			bindingsStream.write(zeroAddress, 0, zeroAddress.length);
		}

		// Acceptor
		if (acceptorHost != null) {
			temp = Krb5TokenBase.intToBytes4(acceptorHost.addrType);
			bindingsStream.write(temp, 0, temp.length);
			if (acceptorHost.address != null) {
				temp1 = Krb5TokenBase.intToBytes4(acceptorHost.address.length);
				bindingsStream.write(temp1, 0, temp1.length);
				bindingsStream.write(acceptorHost.address, 0, acceptorHost.address.length);
			}
			else {
				// Just append zeroed 32-bit 
				bindingsStream.write(zeroAddress, 0, zeroAddress.length);
			}
		}
		else {
			bindingsStream.write(zeroAddress, 0, zeroAddress.length);
			bindingsStream.write(zeroAddress, 0, zeroAddress.length);
		}

		// Data
		if (applicationData != null) {
			temp = Krb5TokenBase.intToBytes4(applicationData.length);	
			bindingsStream.write(temp, 0, temp.length);
			bindingsStream.write(applicationData, 0, applicationData.length);
		}
		else {
			bindingsStream.write(zeroAddress, 0, zeroAddress.length);
		}

		// Caching here is what lets computeDigest() run afterwards; each call rebuilds and
		// replaces the cache.
		encodedBindings = bindingsStream.toByteArray();

		debug.out(6, strings[7]);
		debug.out(6, encodedBindings);

		return encodedBindings;
	}

	/**
	 * Precondition: encode() must already have run, otherwise UNAVAILABLE is thrown.
	 */
	byte[] computeDigest() throws GSSException {
		// Check for already existing encoded data:
		if (encodedBindings == null) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[6]);
		}

		try {
			MessageDigest digester = MessageDigest.getInstance(strings[2]);
			digester.update(encodedBindings);
			digest = digester.digest();

			// Check on the digest:
			if (digest.length != 16) {
				// The length is saved before digest is cleared so the error can report it.
				int length = digest.length;
				digest = null;
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new Integer[]{new Integer(length), new Integer(16)});
			}

			debug.out(6, strings[3]);
			debug.out(6, digest);	
			return digest;
		}
		catch(GSSException e) {
			throw(e);
		}
		catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], new String[]{e.toString()});
			return null;
		}
	}
	
	/**
	 * Returns 16 zero bytes, the same length as a real digest.
	 */
	static byte[] zeroDigest() {
		byte[] nullBinding = new byte[16];
		for (int i=0;i<nullBinding.length; i++)
			nullBinding[i] = (byte)0;

		debug.out(6, strings[0]);

		return nullBinding;
	}

	/**
	 * A null received digest is an error rather than a mismatch.
	 */
	private boolean matchesDigest(byte[] bindings) throws GSSException {
		if (bindings == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);

		// Do we need to compute the digest for 'this'?
		if (encodedBindings == null)
			encode();
		if (digest == null)
			computeDigest();

		return Arrays.equals(digest, bindings);
	}

	/**
	 * With no local bindings (null krbCB), any received value is accepted and true is returned.
	 */
	protected static boolean matchesBinding(ChannelBindingHash krbCB, byte[] bindings) 
		throws GSSException 
	{
		boolean match = true;

		if (krbCB != null)
			match = krbCB.matchesDigest(bindings);

		return match;
	}

	@Override
	public boolean equals(Object cb) {
		boolean match = false;

		try {
			// A null argument or a non-ChannelBinding falls back to the parent comparison.
			if (cb == null || !(cb instanceof ChannelBinding))
				match = super.equals(cb);
			else {
				// Any ChannelBinding that is not a ChannelBindingHash makes this cast throw; the
				// catch below turns that into false.
				ChannelBindingHash other = (ChannelBindingHash)cb;
				if (!Arrays.equals(this.applicationData, other.applicationData)) {
					return false;
				}

				match = true;
				// If either side has an initiator, both must have one and they must be equal; two
				// null initiators count as a match.
				if ((this.initiatorHost != null) || (other.initiatorHost != null)) {
					if ((this.initiatorHost == null) || (this.initiatorHost.equals(other.initiatorHost) != true))
						match = false;
				}
				if (match == false)
					return match;

				// Same for acceptor ...
				if ((this.acceptorHost != null) || (other.acceptorHost != null)) {
					match = true;
					if ((this.acceptorHost == null) || (this.acceptorHost.equals(other.acceptorHost) != true))
						match = false;
				}
			}
		}
		catch (Exception e) {match = false;}


		return match;
	}

	HostAddress getInitiatorHost() {
		return initiatorHost;
	}
}
