/*
 * Builds, parses and sizes handshake messages, each as a nested subclass of one abstract base,
 * following the pre-TLS 1.0, TLS 1.0/1.1 and TLS 1.2 rules. writeMessage frames a message with a
 * type byte and a 24-bit length taken from getBodyLength, then calls writeBody, so every subclass
 * must count exactly the bytes it writes. Most messages have one constructor that builds from
 * local values for sending and another that reads the body from a HandshakeInput. Finished,
 * CertificateVerify and the three ServerKeyExchange forms also compute or check hashes and
 * signatures over the transcript, hello randoms or master secret, picking the input layout by
 * protocol version.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Subclasses are constructed either from local values for sending or from a HandshakeInput whose
 * position is at the start of the body; the header itself is written here but read elsewhere.
 */
public abstract class HandshakeMessage
{
	/**
	 * Handshake type codes as carried in the header's first byte; each subclass's getType returns
	 * the matching number.
	 */
	static final byte HELLO_REQUEST = 0;
	
	static final byte CLIENT_HELLO = 1;
	
	static final byte SERVER_HELLO = 2;
	
	static final byte CERTIFICATE = 11;
	
	static final byte SERVER_KEY_EXCHANGE = 12;
	
	static final byte CERTIFICATE_REQUEST = 13;
	
	static final byte SERVER_HELLO_DONE = 14;
	
	static final byte CERTIFICATE_VERIFY = 15;
	
	static final byte CLIENT_KEY_EXCHANGE = 16;
	
	static final byte FINISHED = 20;
	
	/**
	 * Key passed to decode for this class's TEXT table; each nested message class keeps its own
	 * KEY and TEXT built the same way.
	 */
	private static final int[] KEY = { 83, 9, 6, 1, 68 };
	
	private static final String[] TEXT = { decode("", KEY), decode("", KEY) };
	
	/**
	 * Shared by all nested classes; every print method tests it for null before calling
	 * Debug.isOn, so detail output only appears when a Debug instance exists.
	 */
	public static final Debug debug = Debug.getInstance(decode("", KEY));
	
	/**
	 * SSL 3.0 keyed-hash pads: 54 (0x36) and 92 (0x5c), repeated 48 times for MD5 and 40 times for
	 * SHA-1; CertificateVerify.updateDigest feeds them after the master secret.
	 */
	static final byte[] MD5_INNER_PAD = filledBytes(54, 48);
	
	static final byte[] MD5_OUTER_PAD = filledBytes(92, 48);
	
	static final byte[] SHA_INNER_PAD = filledBytes(54, 40);
	
	static final byte[] SHA_OUTER_PAD = filledBytes(92, 40);
	
	HandshakeMessage()
	{
	}
	
	/*
	 * Recovers a string stored with each character XOR-ed against a
	 * five-value key.
	 */
	private static String decode(String masked, int[] key)
	{
		// The index i % 5 cycles through the key, so every key array passed here needs at least
		// five entries; intern() lets equal results share one instance.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		return new String(chars).intern();
	}
	
	/**
	 * Returns the magnitude of a non-negative BigInteger as big-endian bytes without the sign byte
	 * toByteArray adds when the top bit is set; 255 comes back from toByteArray as {0x00, 0xFF}
	 * and is trimmed to {0xFF}, while zero stays {0x00} because a single byte is never trimmed.
	 */
	static byte[] toUnsignedBytes(BigInteger value)
	{
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0)
		{
			int length = bytes.length - 1;
			byte[] trimmed = new byte[length];
			System.arraycopy(bytes, 1, trimmed, 0, length);
			bytes = trimmed;
		}
		return bytes;
	}
	
	private static byte[] filledBytes(int value, int length)
	{
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, (byte) value);
		return bytes;
	}
	
	/**
	 * Writes the four-byte header (type byte, then 24-bit body length) followed by the body; if
	 * getBodyLength disagrees with what writeBody emits, the peer reads the next message at the
	 * wrong offset.
	 */
	final void writeMessage(com.ibm.jsse2.HandshakeOutput out)
		throws IOException
	{
		int bodyLength = getBodyLength();
		// 16777216 is 2^24, the first value a uint24 cannot hold, so an oversized body is rejected
		// before any byte is written.
		if (bodyLength >= 16777216)
		{
			throw new SSLException(
					TEXT[0]
					+ getType()
					+ TEXT[1]
					+ bodyLength);
		}
		out.write(getType());
		out.writeUint24(bodyLength);
		writeBody(out);
	}
	
	abstract int getType();
	
	/**
	 * writeMessage calls this before writeBody; some subclasses compute and cache their encodings
	 * here.
	 */
	abstract int getBodyLength();
	
	abstract void writeBody(com.ibm.jsse2.HandshakeOutput handshakeoutput)
		throws IOException;
	
	abstract void print(PrintStream printstream) throws IOException;
	
	/**
	 * Holds the verify_data that ends a handshake; the sending constructor computes it at once,
	 * while the reading constructor only stores the received bytes until verify is called with the
	 * local transcript and master secret.
	 */
	static final class Finished extends com.ibm.jsse2.HandshakeMessage
	{
		/**
		 * Sender codes accepted by computeVerifyData; any other value raises a RuntimeException.
		 */
		static final int CLIENT = 1;
		
		static final int SERVER = 2;
		
		private static final int[] KEY = { 11, 9, 46, 127, 56 };
		
		private static final String[] TEXT = {
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY) };
		
		/**
		 * Sender labels hashed ahead of the master secret on the pre-TLS 1.0 path.
		 */
		private static final byte[] SSL_CLIENT = {};
		
		private static final byte[] SSL_SERVER = {};
		
		private byte[] verifyData;
		
		/**
		 * Decides both the size and the algorithm of verify_data.
		 */
		private ProtocolVersion version;
		
		/**
		 * Only its PRF is used, and only from TLS 1.2 on.
		 */
		private CipherSuite cipherSuite;
		
		Finished(
			ProtocolVersion version, HandshakeHash handshakeHash, int sender,
			SecretKey masterKey, CipherSuite cipherSuite)
		{
			this.version = version;
			this.cipherSuite = cipherSuite;
			verifyData = computeVerifyData(handshakeHash, sender, masterKey);
		}
		
		Finished(
			ProtocolVersion version, com.ibm.jsse2.HandshakeInput in,
			CipherSuite cipherSuite)
			throws IOException
		{
			this.version = version;
			this.cipherSuite = cipherSuite;
			// Received length follows the version: 12 bytes of PRF output from TLS 1.0 on,
			// otherwise 16 MD5 bytes plus 20 SHA-1 bytes, 36 in total.
			verifyData = new byte[version.value >= ProtocolVersion.TLS10.value ? 12 : 36];
			in.read(verifyData);
		}
		
		/**
		 * Recomputes the expected value for the given sender and compares it with the received
		 * bytes through MessageDigest.isEqual, which also yields false when the lengths differ.
		 */
		boolean verify(HandshakeHash handshakeHash, int sender, SecretKey masterKey)
		{
			return MessageDigest.isEqual(
					computeVerifyData(handshakeHash, sender, masterKey),
					verifyData);
		}
		
		byte[] getVerifyData()
		{
			return verifyData;
		}
		
		/**
		 * Three paths: TLS 1.2 and later feed finishedHash to the suite's PRF; TLS 1.0 and 1.1
		 * feed a 36-byte MD5-then-SHA-1 seed to the PRF using the P_NONE settings; earlier
		 * versions build the keyed MD5 and SHA-1 hashes directly without a PRF.
		 */
		private byte[] computeVerifyData(
			HandshakeHash handshakeHash, int sender, SecretKey masterKey)
		{
			byte[] sslLabel;
			String tlsLabel;
			// The sender decides both labels, so client and server values differ even over the
			// same transcript.
			if (sender == CLIENT)
			{
				sslLabel = SSL_CLIENT;
				tlsLabel = TEXT[6];
			}
			else
			{
				if (sender != SERVER)
					throw new RuntimeException(TEXT[3] + sender);
				sslLabel = SSL_SERVER;
				tlsLabel = TEXT[0];
			}
			if (version.value >= ProtocolVersion.TLS10.value)
			{
				try
				{
					byte[] seed;
					String prfAlgorithm;
					CipherSuite.PRF prf;
					if (version.value >= ProtocolVersion.TLS12.value)
					{
						// The transcript digest comes from finishedHash, while the PRF hash name,
						// length and block size come from cipherSuite.prfAlg.
						seed = handshakeHash.finishedHash();
						prfAlgorithm = TEXT[7];
						prf = cipherSuite.prfAlg;
					}
					else
					{
						MessageDigest md5Clone = handshakeHash.md5();
						MessageDigest shaClone = handshakeHash.sha();
						// 16 MD5 bytes at offset 0 and 20 SHA-1 bytes at offset 16 fill the
						// 36-byte seed exactly.
						seed = new byte[36];
						md5Clone.digest(seed, 0, 16);
						shaClone.digest(seed, 16, 20);
						prfAlgorithm = TEXT[8];
						prf = CipherSuite.PRF.P_NONE;
					}
					String prfHashAlg = prf.getPRFHashAlg();
					int prfHashLength = prf.getPRFHashLength();
					int prfBlockSize = prf.getPRFBlockSize();
					// The requested output length is 12 bytes, matching the size the reading
					// constructor expects from TLS 1.0 on.
					TlsPrfParameterSpec spec = new TlsPrfParameterSpec(
							masterKey, tlsLabel, seed, 12, prfHashAlg,
							prfHashLength, prfBlockSize);
					KeyGenerator generator = CryptoUtils.getKeyGenerator(prfAlgorithm);
					generator.init(spec);
					if (debug != null && Debug.isOn(TEXT[4]))
						System.out.println(TEXT[1] + generator.getProvider());
					// generateKey runs the PRF; the encoded bytes of the resulting key are the
					// verify_data.
					return generator.generateKey().getEncoded();
				}
				catch (GeneralSecurityException e)
				{
					// Checked failures are rethrown unchecked because neither the constructor nor
					// verify declares GeneralSecurityException.
					throw new RuntimeException(TEXT[5], e);
				}
			}
			// Each digest receives the sender label, then the master secret with the inner pad; it
			// is finished and restarted with the master secret, outer pad and inner result, and
			// the digest calls below complete it.
			MessageDigest md5Clone = handshakeHash.md5();
			MessageDigest shaClone = handshakeHash.sha();
			updateDigest(md5Clone, sslLabel, MD5_INNER_PAD, MD5_OUTER_PAD, masterKey);
			updateDigest(shaClone, sslLabel, SHA_INNER_PAD, SHA_OUTER_PAD, masterKey);
			// 16 MD5 bytes followed by 20 SHA-1 bytes, the 36 bytes the reading constructor
			// expects for these versions.
			byte[] finished = new byte[36];
			try
			{
				md5Clone.digest(finished, 0, 16);
				shaClone.digest(finished, 16, 20);
				return finished;
			}
			catch (DigestException e)
			{
				throw new RuntimeException(TEXT[2], e);
			}
		}
		
		/**
		 * Adds the sender label in front of the keyed pad sequence shared with CertificateVerify.
		 */
		private static void updateDigest(
			MessageDigest md, byte[] sender, byte[] pad1, byte[] pad2,
			SecretKey masterKey)
		{
			md.update(sender);
			CertificateVerify.updateDigest(md, pad1, pad2, masterKey);
		}
		
		@Override
		int getType()
		{
			return 20;
		}
		
		@Override
		int getBodyLength()
		{
			return verifyData.length;
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
			out.write(verifyData);
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT[9]);
			if (debug != null && Debug.isOn(TEXT[10]))
			{
				Debug.println(out, TEXT[12], verifyData);
				out.println(TEXT[11]);
			}
		}
	}
	
	/**
	 * Proves possession of a private key by signing the handshake transcript; the first
	 * constructor signs at once, the second parses the signature and keeps it for a later verify
	 * call that must see the same version, transcript and master secret.
	 */
	static final class CertificateVerify extends com.ibm.jsse2.HandshakeMessage
	{
		private byte[] signature;
		
		/**
		 * Read by getBodyLength and writeBody to decide whether the hash/signature pair is part of
		 * the body.
		 */
		ProtocolVersion version;
		
		/**
		 * Set only from TLS 1.2 on; for earlier versions it stays null and the key algorithm
		 * chooses the signature scheme.
		 */
		private SignatureAndHashAlgorithm signatureAlgorithm = null;
		
		private static final int[] KEY = { 32, 102, 88, 74, 21 };
		
		private static final String[] TEXT = {
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY) };
		
		CertificateVerify(
			ProtocolVersion protocolversion, HandshakeHash handshakeHash,
			PrivateKey privateKey, SecretKey secretKey,
			SecureRandom secureRandom,
			SignatureAndHashAlgorithm signatureAlgorithm)
			throws GeneralSecurityException
		{
			version = protocolversion;
			// The key's algorithm name picks the scheme before TLS 1.2 and, in updateSignature,
			// which digests are signed.
			String algorithm = privateKey.getAlgorithm();
			HandshakeSignature handshakeSignature;
			if (protocolversion.value >= ProtocolVersion.TLS12.value)
			{
				// From TLS 1.2 the caller's pair names the scheme directly, so it must be non-null
				// on this path.
				this.signatureAlgorithm = signatureAlgorithm;
				handshakeSignature
					= new HandshakeSignature
						  (this.signatureAlgorithm.getName(), protocolversion);
			}
			else
				handshakeSignature
					= createSignature(protocolversion, algorithm);
			// initSign must come before updateSignature feeds data; sign then returns the bytes
			// later written as a 16-bit vector.
			handshakeSignature.initSign(privateKey, secureRandom);
			updateSignature
				(handshakeSignature, protocolversion, handshakeHash, algorithm,
				 secretKey);
			signature = handshakeSignature.sign();
		}
		
		CertificateVerify(
			com.ibm.jsse2.HandshakeInput in,
			Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs,
			ProtocolVersion protocolversion)
			throws IOException
		{
			version = protocolversion;
			if (protocolversion.value >= ProtocolVersion.TLS12.value)
			{
				// TLS 1.2 bodies start with hash and signature bytes; a pair outside the locally
				// supported set ends the handshake before the signature is read.
				int hash = in.readUint8();
				int signature = in.readUint8();
				signatureAlgorithm
					= SignatureAndHashAlgorithm.of(hash, signature, 0);
				if (!localSupportedSignAlgs.contains(signatureAlgorithm))
				{
					throw new SSLHandshakeException(TEXT[10]);
				}
			}
			signature = in.readVector16();
		}
		
		SignatureAndHashAlgorithm getSignatureAlgorithm()
		{
			return signatureAlgorithm;
		}
		
		/**
		 * Rebuilds the same signed input as the signing constructor, so it returns true only when
		 * the peer signed the transcript this hash holds; the TLS 1.2 path uses the pair parsed in
		 * the constructor.
		 */
		boolean verify(
			ProtocolVersion protocolversion, HandshakeHash handshakeHash,
			PublicKey publicKey, SecretKey secretKey)
			throws GeneralSecurityException
		{
			String algorithm = publicKey.getAlgorithm();
			HandshakeSignature handshakeSignature;
			if (protocolversion.value >= ProtocolVersion.TLS12.value)
			{
				handshakeSignature
					= new HandshakeSignature
						  (signatureAlgorithm.getName(), protocolversion);
			}
			else
				handshakeSignature
					= createSignature(protocolversion, algorithm);
			handshakeSignature.initVerify(publicKey);
			updateSignature
				(handshakeSignature, protocolversion, handshakeHash, algorithm,
				 secretKey);
			return handshakeSignature.verify(signature);
		}
		
		/**
		 * Maps three key algorithm names to signature schemes for versions before TLS 1.2; any
		 * other algorithm raises SignatureException naming it.
		 */
		private static HandshakeSignature createSignature(
			ProtocolVersion ver, String algorithm)
			throws GeneralSecurityException
		{
			if (algorithm.equals(TEXT[8]))
				return new HandshakeSignature(TEXT[4], ver);
			else if (algorithm.equals(TEXT[6]))
				return new HandshakeSignature(TEXT[9], ver);
			else if (algorithm.equals(TEXT[5]))
				return new HandshakeSignature(TEXT[3], ver);
			else
				throw new SignatureException(TEXT[7] + algorithm);
		}
		
		/**
		 * For the key algorithm matched by the first test, TLS 1.2 signs the combined transcript
		 * and older versions hand both the MD5 and SHA-1 states to the signer; for any other
		 * algorithm, older versions sign only the SHA-1 value. Below TLS 1.0 the digests first get
		 * the keyed pads with the master secret ps.
		 */
		private static void updateSignature(
			HandshakeSignature sig, ProtocolVersion ver, HandshakeHash hash,
			String algorithm, SecretKey ps)
			throws SignatureException
		{
			if (algorithm.equals(TEXT[11]))
			{
				if (ver.value >= ProtocolVersion.TLS12.value)
					sig.update(hash.combined());
				else
				{
					MessageDigest md5Clone = hash.md5();
					MessageDigest shaClone = hash.sha();
					if (ver.value < ProtocolVersion.TLS10.value)
					{
						updateDigest(md5Clone, MD5_INNER_PAD, MD5_OUTER_PAD,
									 ps);
						updateDigest(shaClone, SHA_INNER_PAD, SHA_OUTER_PAD,
									 ps);
					}
					// The digest objects are handed over without digest() being called here, so
					// finishing them is left to HandshakeSignature.
					sig.setDigests(md5Clone, shaClone);
				}
			}
			else
			{
				if (ver.value < ProtocolVersion.TLS12.value)
				{
					MessageDigest shaClone = hash.sha();
					if (ver.value < ProtocolVersion.TLS10.value)
						updateDigest(shaClone, SHA_INNER_PAD, SHA_OUTER_PAD,
									 ps);
					// digest() finishes the SHA-1 state and its 20-byte result is what gets
					// signed.
					sig.update(shaClone.digest());
				}
				else
					sig.update(hash.combined());
			}
		}
		
		/**
		 * Keyed construction used below TLS 1.0: md already holds the transcript, gets key and
		 * pad1, and is finished, which also resets it; it then restarts with key, pad2 and that
		 * inner result (16 bytes for MD5, 20 for SHA-1) and is left for the caller to finish.
		 */
		static void updateDigest(
			MessageDigest md, byte[] pad1, byte[] pad2, SecretKey key)
		{
			byte[] keyBytes = key.getEncoded();
			md.update(keyBytes);
			md.update(pad1);
			byte[] temp = md.digest();
			md.update(keyBytes);
			md.update(pad2);
			md.update(temp);
		}
		
		@Override
		int getType()
		{
			return 15;
		}
		
		@Override
		int getBodyLength()
		{
			// 2 counts the signature vector's length prefix; TLS 1.2 adds the encoded
			// hash/signature pair.
			int bodyLength = 2;
			if (version.value >= ProtocolVersion.TLS12.value)
				bodyLength += SignatureAndHashAlgorithm.encodedLength();
			return bodyLength + signature.length;
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
			if (version.value >= ProtocolVersion.TLS12.value)
			{
				out.writeUint8(signatureAlgorithm.getHash());
				out.writeUint8(signatureAlgorithm.getSignature());
			}
			out.writeVector16(signature);
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT[0]);
			// The algorithm name is printed only for TLS 1.2 and later, the only case where
			// signatureAlgorithm is set.
			if (debug != null
					&& Debug.isOn(TEXT[1])
					&& version.value >= ProtocolVersion.TLS12.value)
				out.println(TEXT[2] + signatureAlgorithm.getName());
		}
	}
	
	/**
	 * Marker message with an empty body; the reading constructor reads nothing, matching a body
	 * length of zero.
	 */
	static final class ServerHelloDone extends com.ibm.jsse2.HandshakeMessage
	{
		private static final String TEXT = decode("", new int[] { 18, 46, 44, 96, 120 });
		
		@Override
		int getType()
		{
			return 14;
		}
		
		ServerHelloDone()
		{
		}
		
		ServerHelloDone(com.ibm.jsse2.HandshakeInput input)
		{
		}
		
		@Override
		int getBodyLength()
		{
			return 0;
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT);
		}
	}
	
	/**
	 * Server request for a client certificate: lists accepted certificate types, from TLS 1.2 the
	 * signature/hash pairs, and the encoded names of acceptable certificate subjects;
	 * getAuthorities and getSignatureAlgorithms expose the parsed lists.
	 */
	static final class CertificateRequest extends com.ibm.jsse2.HandshakeMessage
	{
		/**
		 * Certificate type codes as they appear in certTypes; print turns known codes into text
		 * and prints others numerically.
		 */
		static final int CERT_RSA_SIGN = 1;
		
		static final int CERT_DSS_SIGN = 2;
		
		static final int CERT_RSA_FIXED_DH = 3;
		
		static final int CERT_DSS_FIXED_DH = 4;
		
		static final int CERT_RSA_EPHEMERAL_DH = 5;
		
		static final int CERT_DSS_EPHEMERAL_DH = 6;
		
		static final int CERT_ECDSA_SIGN = 64;
		
		static final int CERT_RSA_FIXED_ECDH = 65;
		
		static final int CERT_ECDSA_FIXED_ECDH = 66;
		
		private static final int[] KEY = { 84, 106, 4, 69, 117 };
		
		private static final String[] TEXT = {
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY) };
		
		/**
		 * certTypes may point to one of these shared static arrays, so writing into it would
		 * change every later request.
		 */
		private static final byte[] rsaDssCertTypes = { 1, 2 };
		
		private static final byte[] emptyCertTypes = {};
		
		private static final byte[] ecdsaCertTypes = { 64 };
		
		private static final byte[] emptyEcdsaCertTypes = {};
		
		byte[] certTypes;
		
		DistinguishedName[] distinguishedNames;
		
		ProtocolVersion version;
		
		private Collection<SignatureAndHashAlgorithm> signatureAlgorithms;
		
		/**
		 * Byte count of the pair list, written as its 16-bit prefix; zero before TLS 1.2.
		 */
		private int signatureAlgorithmsLength;
		
		CertificateRequest(
			X509Certificate[] x509certificates, CipherSuite.KeyExchange keyExchange,
			Collection<SignatureAndHashAlgorithm> algorithms,
			ProtocolVersion protocolversion)
			throws IOException
		{
			version = protocolversion;
			// Each certificate's subject name, in the given order, becomes one entry of the name
			// list.
			distinguishedNames = new DistinguishedName[x509certificates.length];
			for (int i = 0; i < x509certificates.length; i++)
			{
				X500Principal subject
					= x509certificates[i].getSubjectX500Principal();
				distinguishedNames[i] = new DistinguishedName(subject);
			}
			// JsseConfig.mode 1 or 2 restricts the types to ECDSA signing; otherwise
			// CryptoUtils.isFips() selects the empty list, and the default lists RSA and DSS
			// signing.
			if (JsseConfig.mode == 1
					|| JsseConfig.mode == 2)
				certTypes = ecdsaCertTypes;
			else
				certTypes = (CryptoUtils.isFips() ? emptyCertTypes
									 : rsaDssCertTypes);
			if (protocolversion.value >= ProtocolVersion.TLS12.value)
			{
				// TLS 1.2 needs at least one pair, so null or empty input is a protocol error.
				if (algorithms == null || algorithms.isEmpty())
					throw new SSLProtocolException(TEXT[0]);
				// Copied into a new list, so later changes to the caller's collection do not alter
				// this message.
				signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>(algorithms);
				signatureAlgorithmsLength
					= SignatureAndHashAlgorithm.encodedLength()
					  * signatureAlgorithms.size();
			}
			else
			{
				signatureAlgorithms
					= new ArrayList<SignatureAndHashAlgorithm>();
				signatureAlgorithmsLength = 0;
			}
		}
		
		CertificateRequest(
			com.ibm.jsse2.HandshakeInput input,
			ProtocolVersion protocolversion)
			throws IOException
		{
			version = protocolversion;
			certTypes = input.readVector8();
			if (protocolversion.value >= ProtocolVersion.TLS12.value)
			{
				// The length must be at least 2, one pair; pairs are read while two or more bytes
				// remain, so 6 gives three pairs, while 5 gives two pairs and leaves 1, which is
				// rejected below.
				signatureAlgorithmsLength = input.readUint16();
				if (signatureAlgorithmsLength < 2)
					throw new SSLProtocolException(TEXT[21]);
				signatureAlgorithms
					= new ArrayList<SignatureAndHashAlgorithm>();
				int remainder = signatureAlgorithmsLength;
				int sequence = 0;
				for (; remainder > 1; remainder -= 2)
				{
					int hashAlg = input.readUint8();
					int signAlg = input.readUint8();
					// Pairs are numbered from 1 in arrival order when passed to
					// SignatureAndHashAlgorithm.of.
					sequence++;
					SignatureAndHashAlgorithm algorithm
						= SignatureAndHashAlgorithm.of
							  (hashAlg, signAlg, sequence);
					signatureAlgorithms.add(algorithm);
				}
				if (remainder != 0)
					throw new SSLProtocolException(TEXT[20]);
			}
			else
			{
				signatureAlgorithms
					= new ArrayList<SignatureAndHashAlgorithm>();
				signatureAlgorithmsLength = 0;
			}
			// Names are read while at least 3 bytes remain, a 2-byte prefix plus one byte; each
			// subtracts its prefixed length, so a name claiming more than remains drives remaining
			// negative and fails the check below.
			int remaining = input.readUint16();
			List list = new ArrayList();
			DistinguishedName distinguishedName;
			for (; remaining >= 3; remaining -= distinguishedName.encodedLength())
			{
				distinguishedName = new DistinguishedName(input);
				list.add(distinguishedName);
			}
			if (remaining != 0)
				throw new SSLProtocolException(TEXT[22]);
			distinguishedNames = (DistinguishedName[])
				list.toArray(new DistinguishedName[list.size()]);
		}
		
		/**
		 * Converts each stored encoding to an X500Principal; a malformed name surfaces as
		 * SSLProtocolException from toPrincipal, and an empty list yields an empty array.
		 */
		X500Principal[] getAuthorities() throws IOException
		{
			X500Principal[] x500principals
				= new X500Principal[distinguishedNames.length];
			for (int i = 0; i < distinguishedNames.length; i++)
				x500principals[i] = distinguishedNames[i].toPrincipal();
			return x500principals;
		}
		
		Collection<SignatureAndHashAlgorithm> getSignatureAlgorithms()
		{
			return signatureAlgorithms;
		}
		
		@Override
		int getType()
		{
			return 13;
		}
		
		/**
		 * 1 byte for the type-list prefix plus the types, 2 for the name-list prefix, the pair
		 * list and its 2-byte prefix on TLS 1.2, then each name with its prefix; two types, no
		 * pairs and one 20-byte name give 1+2+2+22 = 27.
		 */
		@Override
		int getBodyLength()
		{
			int len = 1 + certTypes.length + 2;
			if (version.value >= ProtocolVersion.TLS12.value)
				len += signatureAlgorithmsLength + 2;
			for (int i = 0; i < distinguishedNames.length; i++)
				len += distinguishedNames[i].encodedLength();
			return len;
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
			out.writeVector8(certTypes);
			if (version.value >= ProtocolVersion.TLS12.value)
			{
				out.writeUint16(signatureAlgorithmsLength);
				for (SignatureAndHashAlgorithm signAlg : signatureAlgorithms)
				{
					out.writeUint8(signAlg.getHash());
					out.writeUint8(signAlg.getSignature());
				}
			}
			// The name-list prefix is the sum of prefixed name lengths, computed with the same
			// encodedLength that getBodyLength uses.
			int dnsLength = 0;
			for (int i = 0; i < distinguishedNames.length; i++)
				dnsLength += distinguishedNames[i].encodedLength();
			out.writeUint16(dnsLength);
			for (int i = 0; i < distinguishedNames.length; i++)
				distinguishedNames[i].writeTo(out);
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT[18]);
			if (debug == null || !Debug.isOn(TEXT[4]))
				return;
			out.print(TEXT[1]);
			for (int i = 0; i < certTypes.length; i++)
			{
				switch (certTypes[i])
				{
				case CERT_RSA_SIGN:
					out.print(TEXT[3]);
					break;
				case CERT_DSS_SIGN:
					out.print(TEXT[11]);
					break;
				case CERT_RSA_FIXED_DH:
					out.print(TEXT[16]);
					break;
				case CERT_DSS_FIXED_DH:
					out.print(TEXT[12]);
					break;
				case CERT_RSA_EPHEMERAL_DH:
					out.print(TEXT[14]);
					break;
				case CERT_DSS_EPHEMERAL_DH:
					out.print(TEXT[6]);
					// falls through
				case CERT_ECDSA_SIGN:
					out.print(TEXT[5]);
					break;
				case CERT_RSA_FIXED_ECDH:
					out.print(TEXT[13]);
					break;
				case CERT_ECDSA_FIXED_ECDH:
					out.print(TEXT[10]);
					break;
				default:
					out.print(TEXT[17] + certTypes[i]);
					out.print(TEXT[7] + (certTypes[i] & 0xff));
				}
				if (i != certTypes.length - 1)
					out.print(TEXT[2]);
			}
			out.println();
			if (version.value >= ProtocolVersion.TLS12.value)
			{
				// Names are joined with a separator placed before every name except the first.
				StringBuffer sha_algs = new StringBuffer();
				boolean algs_printed_once = false;
				for (SignatureAndHashAlgorithm algorithm : signatureAlgorithms)
				{
					if (algs_printed_once)
						sha_algs.append(TEXT[8] + algorithm.getName());
					else
					{
						sha_algs.append(algorithm.getName());
						algs_printed_once = true;
					}
				}
				out.println(TEXT[9] + sha_algs);
			}
			out.println(TEXT[15]);
			if (distinguishedNames.length == 0)
				out.println(TEXT[19]);
			else
			{
				for (int i = 0; i < distinguishedNames.length; i++)
					distinguishedNames[i].print(out);
			}
		}
	}
	
	/**
	 * Holds one encoded X.500 name as it travels in a CertificateRequest, behind a 16-bit length.
	 */
	static final class DistinguishedName
	{
		byte[] encoded;
		
		DistinguishedName(com.ibm.jsse2.HandshakeInput input)
			throws IOException
		{
			encoded = input.readVector16();
		}
		
		DistinguishedName(X500Principal dn)
		{
			encoded = dn.getEncoded();
		}
		
		/**
		 * X500Principal rejects malformed bytes with IllegalArgumentException; that becomes
		 * SSLProtocolException, with the original as cause, so callers handle it as a handshake
		 * error.
		 */
		X500Principal toPrincipal() throws IOException
		{
			try
			{
				return new X500Principal(encoded);
			}
			catch (IllegalArgumentException e)
			{
				throw (SSLProtocolException) new SSLProtocolException(
						e.getMessage()).initCause(e);
			}
		}
		
		/**
		 * Includes the 2-byte length prefix, matching what writeTo emits as a 16-bit vector.
		 */
		int encodedLength()
		{
			return 2 + encoded.length;
		}
		
		void writeTo(com.ibm.jsse2.HandshakeOutput output)
			throws IOException
		{
			output.writeVector16(encoded);
		}
		
		void print(PrintStream out) throws IOException
		{
			X500Principal principal = new X500Principal(encoded);
			out.println("" + principal.toString() + "");
		}
	}
	
	/**
	 * Carries the server's ephemeral EC public key as a named-curve id and encoded point, with an
	 * optional signature over both hello randoms and those parameters; only the named-curve form
	 * (type 3) is written or accepted.
	 */
	static final class ECDHServerKeyExchange
		extends com.ibm.jsse2.HandshakeMessage.ServerKeyExchange
	{
		private static final int EXPLICIT_PRIME = 1;
		
		private static final int EXPLICIT_CHAR2 = 2;
		
		private static final int NAMED_CURVE = 3;
		
		/**
		 * Curve id from NamedCurves, written and signed as two bytes.
		 */
		private int namedCurve;
		
		private byte[] publicPoint;
		
		private byte[] signature;
		
		private ECPublicKey publicKey;
		
		ProtocolVersion version;
		
		private SignatureAndHashAlgorithm hashAlgorithm;
		
		private static final int[] KEY = { 15, 108, 79, 50, 9 };
		
		private static final String[] TEXT = {
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY) };
		
		ECDHServerKeyExchange(
			ECPublicKeyHolder holder, PrivateKey privateKey,
			byte[] clntNonce, byte[] svrNonce, SecureRandom random,
			SignatureAndHashAlgorithm preferableSignatureAlgorithm,
			ProtocolVersion protocolVersion)
			throws GeneralSecurityException
		{
			version = protocolVersion;
			// The holder's key must be an ECPublicKey; its point is encoded against the key's own
			// curve.
			publicKey = (ECPublicKey) holder.getPublicKey();
			ECParameterSpec params = publicKey.getParams();
			ECPoint point = publicKey.getW();
			publicPoint
				= CryptoUtils.encodePoint(point, params.getCurve());
			namedCurve = NamedCurves.idFor(params);
			// A null private key leaves signature null, and getBodyLength, writeBody and print
			// then all omit the signature part.
			if (privateKey == null)
				return;
			HandshakeSignature handshakeSignature;
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
			{
				hashAlgorithm = preferableSignatureAlgorithm;
				handshakeSignature
					= new HandshakeSignature
						  (hashAlgorithm.getName(), protocolVersion);
			}
			else
				handshakeSignature
					= createSigner
						  (privateKey.getAlgorithm(), protocolVersion);
			handshakeSignature.initSign(privateKey);
			updateSignature(handshakeSignature, clntNonce, svrNonce);
			signature = handshakeSignature.sign();
		}
		
		ECDHServerKeyExchange(
			com.ibm.jsse2.HandshakeInput input, PublicKey serverKey,
			byte[] clntNonce, byte[] svrNonce,
			Collection<SignatureAndHashAlgorithm> signatureAlgorithms,
			ProtocolVersion protocolVersion)
			throws IOException, GeneralSecurityException
		{
			version = protocolVersion;
			// Read curve parameters
			int curveType = input.readUint8();
			// Each lookup step fails with its own SSLHandshakeException: a curve type other than
			// 3, an unsupported id, an id with no name, or a name with no parameters.
			if (curveType != NAMED_CURVE)
				throw new SSLHandshakeException(TEXT[15] + curveType);
			namedCurve = input.readUint16();
			if (!NamedCurves.isSupported(namedCurve))
				throw new SSLHandshakeException(TEXT[16] + namedCurve);
			String curveName = NamedCurves.nameFor(namedCurve);
			if (curveName == null)
				throw new SSLHandshakeException(TEXT[10] + namedCurve);
			ECParameterSpec params
				= CryptoUtils.getECParameterSpec(curveName);
			if (params == null)
				throw new SSLHandshakeException(TEXT[12] + curveName);
			// The point is decoded on the curve of the named parameters and turned into the
			// ECPublicKey that getPublicKey returns.
			publicPoint = input.readVector8();
			ECPoint point
				= CryptoUtils.decodePoint(publicPoint, params.getCurve());
			KeyFactory factory = CryptoUtils.getKeyFactory(TEXT[13]);
			publicKey = (ECPublicKey) factory.generatePublic
				(new ECPublicKeySpec(point, params));
			// A null server key means no signature fields follow, so parsing stops after the key.
			if (serverKey == null)
				return;
			// On TLS 1.2 a pair not in the caller's allowed set is rejected before the signature
			// is read.
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
			{
				int hash = input.readUint8();
				int signature = input.readUint8();
				hashAlgorithm
					= SignatureAndHashAlgorithm.of(hash, signature, 0);
				if (!signatureAlgorithms.contains(hashAlgorithm))
					throw new SSLHandshakeException(TEXT[11]);
			}
			signature = input.readVector16();
			HandshakeSignature handshakeSignature;
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
				handshakeSignature
					= new HandshakeSignature
						  (hashAlgorithm.getName(), protocolVersion);
			else
				handshakeSignature
					= createSigner(serverKey.getAlgorithm(), protocolVersion);
			handshakeSignature.initVerify(serverKey);
			updateSignature(handshakeSignature, clntNonce, svrNonce);
			// A failed check throws SSLKeyException, so when a server key is given and the
			// constructor returns, the signature has been verified.
			if (!handshakeSignature.verify(signature))
				throw new SSLKeyException(TEXT[14]);
		}
		
		ECPublicKey getPublicKey()
		{
			return publicKey;
		}
		
		/**
		 * Maps two key algorithm names to signature schemes before TLS 1.2; anything else raises
		 * NoSuchAlgorithmException.
		 */
		private static HandshakeSignature createSigner(
			String algorithm, ProtocolVersion protocolVersion)
			throws NoSuchAlgorithmException
		{
			if (algorithm.equals(TEXT[6]))
				return new HandshakeSignature(TEXT[8], protocolVersion);
			else if (algorithm.equals(TEXT[5]))
				return new HandshakeSignature(TEXT[7], protocolVersion);
			else
				throw new NoSuchAlgorithmException(TEXT[9]);
		}
		
		/**
		 * Feeds the client nonce, server nonce, then the parameters as written on the wire: curve
		 * type byte, curve id high byte first, 1-byte point length and the point; curve id 23
		 * contributes 0x00, 0x17.
		 */
		private void updateSignature(
			HandshakeSignature sig, byte[] clntNonce, byte[] svrNonce)
			throws SignatureException
		{
			sig.update(clntNonce);
			sig.update(svrNonce);
			sig.update((byte) NAMED_CURVE);
			sig.update((byte) (namedCurve >> 8));
			sig.update((byte) namedCurve);
			sig.update((byte) publicPoint.length);
			sig.update(publicPoint);
		}
		
		/**
		 * 4 is curve type 1 + curve id 2 + point-length byte 1; a signature adds its 2-byte prefix
		 * and, on TLS 1.2, the pair. A 65-byte point with a 71-byte signature before TLS 1.2 gives
		 * 4+65+2+71 = 142.
		 */
		@Override
		int getBodyLength()
		{
			int len = 0;
			if (signature != null)
			{
				len = 2 + signature.length;
				if (version.value >= ProtocolVersion.TLS12.value)
					len += SignatureAndHashAlgorithm.encodedLength();
			}
			return 4 + publicPoint.length + len;
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
			out.writeUint8(NAMED_CURVE);
			out.writeUint16(namedCurve);
			out.writeVector8(publicPoint);
			if (signature == null)
				return;
			if (version.value >= ProtocolVersion.TLS12.value)
			{
				out.writeUint8(hashAlgorithm.getHash());
				out.writeUint8(hashAlgorithm.getSignature());
			}
			out.writeVector16(signature);
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT[0]);
			if (debug == null || !Debug.isOn(TEXT[4]))
				return;
			if (signature == null)
				out.println(TEXT[3]);
			else if (version.value >= ProtocolVersion.TLS12.value)
				out.println(TEXT[2] + hashAlgorithm.getName());
			out.println(TEXT[1] + publicKey);
		}
	}
	
	/**
	 * Carries Diffie-Hellman p, g and the server's public value Ys as unsigned big-endian bytes,
	 * optionally signed; server-side constructors take the values from DHParameters, client-side
	 * ones parse them, pass them to KeyUtil.validate, and in the signed form verify the signature
	 * at once.
	 */
	static final class DHServerKeyExchange
		extends com.ibm.jsse2.HandshakeMessage.ServerKeyExchange
	{
		private byte[] modulus;
		
		private byte[] generator;
		
		private byte[] publicValue;
		
		private byte[] signature;
		
		private boolean anonymous;
		
		ProtocolVersion version;
		
		private SignatureAndHashAlgorithm hashAlgorithm;
		
		private static final int[] KEY = { 29, 11, 83, 57, 87 };
		
		private static final String[] TEXT = {
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY) };
		
		/**
		 * Unsigned form; with signature null the body ends after Ys.
		 */
		DHServerKeyExchange(
			DHParameters params, ProtocolVersion protocolVersion)
		{
			version = protocolVersion;
			hashAlgorithm = null;
			loadParameters(params);
			signature = null;
		}
		
		DHServerKeyExchange(
			DHParameters params, PrivateKey privateKey, byte[] clnt,
			byte[] svr, SecureRandom random,
			SignatureAndHashAlgorithm preferableSignatureAlgorithm,
			ProtocolVersion protocolVersion)
			throws GeneralSecurityException
		{
			version = protocolVersion;
			loadParameters(params);
			HandshakeSignature signer;
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
			{
				hashAlgorithm = preferableSignatureAlgorithm;
				signer
					= new HandshakeSignature
						  (preferableSignatureAlgorithm.getName(),
						   protocolVersion);
			}
			else
			{
				hashAlgorithm = null;
				// Before TLS 1.2 the private key's algorithm name, compared case-insensitively,
				// picks one of two schemes.
				if (privateKey.getAlgorithm().equalsIgnoreCase(TEXT[1]))
					signer = new HandshakeSignature(TEXT[0]);
				else
					signer = new HandshakeSignature(TEXT[2]);
			}
			// The signature covers the values stored by loadParameters, so they must be loaded
			// before this point.
			signer.initSign(privateKey, random);
			updateSignature(signer, clnt, svr);
			signature = signer.sign();
		}
		
		DHServerKeyExchange(
			com.ibm.jsse2.HandshakeInput input,
			ProtocolVersion protocolVersion, boolean isAnon)
			throws IOException, GeneralSecurityException
		{
			version = protocolVersion;
			hashAlgorithm = null;
			modulus = input.readVector16();
			generator = input.readVector16();
			publicValue = input.readVector16();
			// The peer's public value is checked together with p and g before the constructor
			// completes.
			KeyUtil.validate
				(new DHPublicKeySpec
					 (new BigInteger(1, publicValue),
					  new BigInteger(1, modulus), new BigInteger(1, generator)));
			signature = null;
			anonymous = isAnon;
		}
		
		DHServerKeyExchange(
			com.ibm.jsse2.HandshakeInput input, PublicKey publicKey, byte[] clnt,
			byte[] svr, int pubKeyLen, Collection<SignatureAndHashAlgorithm> signatureAlgorithms,
			ProtocolVersion protocolVersion, boolean isAnon)
			throws IOException, GeneralSecurityException
		{
			version = protocolVersion;
			modulus = input.readVector16();
			generator = input.readVector16();
			publicValue = input.readVector16();
			KeyUtil.validate
				(new DHPublicKeySpec
					 (new BigInteger(1, publicValue),
					  new BigInteger(1, modulus), new BigInteger(1, generator)));
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
			{
				int hash = input.readUint8();
				int signature = input.readUint8();
				hashAlgorithm
					= SignatureAndHashAlgorithm.of(hash, signature, 0);
				if (!signatureAlgorithms.contains(hashAlgorithm))
					throw new SSLHandshakeException(TEXT[5]);
			}
			else
				hashAlgorithm = null;
			// The signature is read before the scheme is chosen; before TLS 1.2 an unrecognised
			// key algorithm fails with SSLKeyException.
			byte[] sig = input.readVector16();
			String algorithm = publicKey.getAlgorithm();
			HandshakeSignature handshakeSignature;
			if (protocolVersion.value >= ProtocolVersion.TLS12.value)
				handshakeSignature
					= new HandshakeSignature
						  (hashAlgorithm.getName(), protocolVersion);
			else if (algorithm.equals(TEXT[3]))
				handshakeSignature = new HandshakeSignature(TEXT[8]);
			else if (algorithm.equals(TEXT[4]))
				handshakeSignature = new HandshakeSignature(TEXT[6]);
			else
				throw new SSLKeyException(TEXT[7]);
			handshakeSignature.initVerify(publicKey);
			updateSignature(handshakeSignature, clnt, svr);
			if (!handshakeSignature.verify(sig))
				throw new SSLKeyException(TEXT[9]);
		}
		
		/**
		 * Each call builds a new positive BigInteger; signum 1 keeps a leading byte of 0x80 or
		 * more from reading as negative.
		 */
		BigInteger getModulus()
		{
			return new BigInteger(1, modulus);
		}
		
		BigInteger getGenerator()
		{
			return new BigInteger(1, generator);
		}
		
		BigInteger getPublicValue()
		{
			return new BigInteger(1, publicValue);
		}
		
		/**
		 * Feeds the nonces, then p, g and Ys each behind a 2-byte big-endian length, the same
		 * layout writeBody produces; a 256-byte modulus is preceded by 0x01, 0x00.
		 */
		private void updateSignature(
			HandshakeSignature sig, byte[] clntNonce, byte[] svrNonce)
			throws SignatureException
		{
			sig.update(clntNonce);
			sig.update(svrNonce);
			int tmp = modulus.length;
			sig.update((byte) (tmp >> 8));
			sig.update((byte) (tmp & 0xff));
			sig.update(modulus);
			tmp = generator.length;
			sig.update((byte) (tmp >> 8));
			sig.update((byte) (tmp & 0xff));
			sig.update(generator);
			tmp = publicValue.length;
			sig.update((byte) (tmp >> 8));
			sig.update((byte) (tmp & 0xff));
			sig.update(publicValue);
		}
		
		/**
		 * Stores values without sign bytes, so a 2048-bit p with its top bit set takes 256 bytes
		 * rather than 257 both when signed and when written.
		 */
		private void loadParameters(DHParameters params)
		{
			modulus = toUnsignedBytes(params.getModulus());
			generator = toUnsignedBytes(params.getGenerator());
			publicValue = toUnsignedBytes(params.getPublicValue());
		}
		
		@Override
		int getBodyLength()
		{
			// 6 covers the three 2-byte prefixes; a signature adds its own prefix and, on TLS 1.2,
			// the pair.
			int len = 6 + modulus.length + generator.length
					  + publicValue.length;
			if (signature != null)
			{
				if (version.value >= ProtocolVersion.TLS12.value)
					len += SignatureAndHashAlgorithm.encodedLength();
				len += signature.length;
				len += 2;
			}
			return len;
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
			out.writeVector16(modulus);
			out.writeVector16(generator);
			out.writeVector16(publicValue);
			if (signature == null)
				return;
			if (version.value >= ProtocolVersion.TLS12.value)
			{
				out.writeUint8(hashAlgorithm.getHash());
				out.writeUint8(hashAlgorithm.getSignature());
			}
			out.writeVector16(signature);
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT[15]);
			if (debug == null || !Debug.isOn(TEXT[10]))
				return;
			Debug.println(out, TEXT[14], modulus);
			Debug.println(out, TEXT[17], generator);
			Debug.println(out, TEXT[16], publicValue);
			if (signature == null)
			{
				out.println(TEXT[11]);
				return;
			}
			if (version.value >= ProtocolVersion.TLS12.value)
				out.println(TEXT[12] + hashAlgorithm.getName());
			out.println(TEXT[13]);
		}
	}
	
	/**
	 * Carries a temporary RSA public key, modulus and exponent, signed with both hello randoms;
	 * the sending constructor signs at once, while the receiving one only parses, and verify must
	 * follow with the server key and the same randoms.
	 */
	static final class RSAServerKeyExchange
		extends com.ibm.jsse2.HandshakeMessage.ServerKeyExchange
	{
		private byte[] modulus;
		
		private byte[] exponent;
		
		/**
		 * Shared between constructor and verify: created in each constructor and initialized for
		 * signing or verifying right before updateSignature runs.
		 */
		private HandshakeSignature signer;
		
		private byte[] signature;
		
		private static final int[] KEY = { 5, 59, 67, 44, 41 };
		
		private static final String[] TEXT = {
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY) };
		
		/**
		 * Same prefixed layout as writeBody: nonces, then modulus and exponent each behind a
		 * 2-byte big-endian length.
		 */
		private void updateSignature(byte[] clntNonce, byte[] svrNonce)
			throws SignatureException
		{
			signer.update(clntNonce);
			signer.update(svrNonce);
			int tmp = modulus.length;
			signer.update((byte) (tmp >> 8));
			signer.update((byte) (tmp & 0xff));
			signer.update(modulus);
			tmp = exponent.length;
			signer.update((byte) (tmp >> 8));
			signer.update((byte) (tmp & 0xff));
			signer.update(exponent);
		}
		
		RSAServerKeyExchange(
			PublicKey ephemeralKey, PrivateKey privateKey, HelloRandom clnt,
			HelloRandom svr, SecureRandom random)
			throws GeneralSecurityException
		{
			RSAPublicKeySpec params
				= CryptoUtils.getRSAPublicKeySpec(ephemeralKey);
			modulus = toUnsignedBytes(params.getModulus());
			exponent = toUnsignedBytes(params.getPublicExponent());
			if (privateKey.getAlgorithm().equalsIgnoreCase(TEXT[1]))
				signer = new HandshakeSignature(TEXT[2]);
			else
				signer = new HandshakeSignature(TEXT[0]);
			signer.initSign(privateKey, random);
			updateSignature(clnt.bytes, svr.bytes);
			signature = signer.sign();
		}
		
		RSAServerKeyExchange(
			com.ibm.jsse2.HandshakeInput in, PublicKey serverKey)
			throws IOException, NoSuchAlgorithmException
		{
			// The scheme is fixed from the server key's type at parse time, before verify receives
			// the key.
			if (serverKey instanceof DSAPublicKey)
				signer = new HandshakeSignature(TEXT[9]);
			else
				signer = new HandshakeSignature(TEXT[8]);
			modulus = in.readVector16();
			exponent = in.readVector16();
			signature = in.readVector16();
		}
		
		/**
		 * Rebuilds an RSA public key from the received values; any failure, checked or not, is
		 * rethrown as RuntimeException.
		 */
		PublicKey getPublicKey()
		{
			try
			{
				return CryptoUtils.getKeyFactory(TEXT[3]).generatePublic(
						new RSAPublicKeySpec(new BigInteger(1, modulus),
											 new BigInteger(1, exponent)));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		
		boolean verify(
			PublicKey serverKey, HelloRandom clnt, HelloRandom svr)
			throws GeneralSecurityException
		{
			signer.initVerify(serverKey);
			updateSignature(clnt.bytes, svr.bytes);
			return signer.verify(signature);
		}
		
		@Override
		int getBodyLength()
		{
			// 6 covers the 2-byte prefixes of modulus, exponent and signature.
			return 6 + modulus.length + exponent.length + signature.length;
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
			out.writeVector16(modulus);
			out.writeVector16(exponent);
			out.writeVector16(signature);
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT[4]);
			if (debug != null && Debug.isOn(TEXT[7]))
			{
				Debug.println(out, TEXT[6], modulus);
				Debug.println(out, TEXT[5], exponent);
			}
		}
	}
	
	/**
	 * Shared base for the three key exchange forms; fixes the header type to 12 so subclasses
	 * supply only body handling.
	 */
	abstract static class ServerKeyExchange extends com.ibm.jsse2.HandshakeMessage
	{
		@Override
		int getType()
		{
			return 12;
		}
	}
	
	/**
	 * Certificate chain message: a 24-bit total length followed by each certificate's encoding
	 * behind its own 24-bit length.
	 */
	static final class Certificate extends com.ibm.jsse2.HandshakeMessage
	{
		private X509Certificate[] certificates;
		
		/**
		 * Cache filled by the first getBodyLength call; length holds the matching body size.
		 */
		private List<byte[]> encodedCertificates;
		
		private int length;
		
		private static final int[] KEY = { 84, 104, 5, 17, 15 };
		
		private static final String[] TEXT = {
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY) };
		
		@Override
		int getType()
		{
			return 11;
		}
		
		Certificate(X509Certificate[] certs)
		{
			// The array is stored as given, while getCertificates hands out a clone of the array.
			certificates = certs;
		}
		
		Certificate(com.ibm.jsse2.HandshakeInput in) throws IOException
		{
			// Each entry consumes 3 prefix bytes plus its encoding; a total of 1000 with
			// certificates of 600 and 394 bytes ends at 1000-603-397 = 0, and a zero total yields
			// an empty array.
			int remaining = in.readUint24();
			List list = new ArrayList(4);
			CertificateFactory cf = null;
			while (remaining > 0)
			{
				byte[] encoded = in.readVector24();
				remaining -= 3 + encoded.length;
				try
				{
					// The factory is created on the first entry and reused for the rest.
					if (cf == null)
						cf = CertificateFactory.getInstance(TEXT[6], TEXT[5]);
					list.add(cf.generateCertificate(new ByteArrayInputStream(encoded)));
				}
				catch (CertificateException e)
				{
					// Unparseable certificate data becomes SSLProtocolException, while a missing
					// provider becomes SSLException, each keeping the cause.
					throw (SSLProtocolException) new SSLProtocolException(
							e.getMessage()).initCause(e);
				}
				catch (NoSuchProviderException e)
				{
					throw (SSLException) new SSLException(
							e.getMessage()).initCause(e);
				}
			}
			certificates = (X509Certificate[])
				list.toArray(new X509Certificate[list.size()]);
		}
		
		@Override
		int getBodyLength()
		{
			// Encodes each certificate once and caches both the encodings and the total: 3 for the
			// list prefix plus 3 + size per certificate, so 800- and 600-byte certificates give
			// 3+803+603 = 1409.
			if (encodedCertificates == null)
			{
				length = 3;
				encodedCertificates = new ArrayList<byte[]>(certificates.length);
				try
				{
					for (X509Certificate cert : certificates)
					{
						byte[] encoded = cert.getEncoded();
						encodedCertificates.add(encoded);
						length += encoded.length + 3;
					}
				}
				catch (CertificateEncodingException e)
				{
					// The cache is cleared on failure so a later call starts over instead of using
					// a partial list.
					encodedCertificates = null;
					throw new RuntimeException(TEXT[7], e);
				}
			}
			return length;
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
			// Calling getBodyLength makes sure the cache exists; subtracting 3 removes the list
			// prefix, leaving the sum of prefixed certificate lengths.
			out.writeUint24(getBodyLength() - 3);
			for (byte[] encoded : encodedCertificates)
				out.writeVector24(encoded);
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT[1]);
			if (debug == null || !Debug.isOn(TEXT[3]))
				return;
			for (int i = 0; i < certificates.length; i++)
				out.println(TEXT[4] + i + TEXT[0] + certificates[i]);
			out.println(TEXT[2]);
		}
		
		X509Certificate[] getCertificates()
		{
			return (X509Certificate[]) certificates.clone();
		}
	}
	
	static final class ServerHello extends com.ibm.jsse2.HandshakeMessage
	{
		ProtocolVersion version;
		
		HelloRandom random;
		
		SessionId sessionId;
		
		CipherSuite cipherSuite;
		
		byte compressionMethod;
		
		/**
		 * Starts empty so getBodyLength can be used during parsing before any extensions are read.
		 */
		HelloExtensions extensions = new HelloExtensions();
		
		int bodyLength;
		
		private static final int[] KEY = { 9, 104, 30, 14, 121 };
		
		private static final String[] TEXT = {
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY) };
		
		@Override
		int getType()
		{
			return 2;
		}
		
		ServerHello()
		{
		}
		
		ServerHello(com.ibm.jsse2.HandshakeInput in, int length)
			throws IOException
		{
			// Fields are read in wire order: version, random, session id, 2-byte cipher suite,
			// compression method.
			version
				= ProtocolVersion.of(in.readUint8(), in.readUint8());
			random = new HelloRandom(in);
			sessionId = new SessionId(in.readVector8());
			sessionId.checkVersion(version);
			cipherSuite = CipherSuite.of(in.readUint8(), in.readUint8());
			compressionMethod = (byte) in.readUint8();
			// With extensions still empty, getBodyLength gives the bytes consumed so far; if that
			// differs from the header length, the rest is parsed as extensions.
			if (getBodyLength() != length)
				extensions = new HelloExtensions(in);
		}
		
		@Override
		int getBodyLength()
		{
			// 38 counts the fixed fields by the TLS layout: 2 version, 32 random, 1 session-id
			// length, 2 cipher suite and 1 compression method.
			return 38 + sessionId.encodedLength()
					+ extensions.encodedLength();
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
			out.writeUint8(version.major);
			out.writeUint8(version.minor);
			random.writeTo(out);
			out.writeVector8(sessionId.getBytes());
			// The 16-bit suite id goes out high byte first.
			out.writeUint8(cipherSuite.id >> 8);
			out.writeUint8(cipherSuite.id & 0xff);
			out.writeUint8(compressionMethod);
			extensions.writeTo(out);
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT[0] + version);
			if (debug != null && Debug.isOn(TEXT[5]))
			{
				out.print(TEXT[2]);
				random.print(out);
				out.print(TEXT[1]);
				out.println(sessionId);
				out.println(TEXT[6] + cipherSuite);
				out.println(TEXT[3] + compressionMethod);
				extensions.print(out);
				out.println(TEXT[4]);
			}
		}
	}
	
	static final class ClientHello extends com.ibm.jsse2.HandshakeMessage
	{
		ProtocolVersion version;
		
		HelloRandom random;
		
		SessionId sessionId;
		
		CipherSuiteList cipherSuites;
		
		byte[] compressionMethods;
		
		/**
		 * Starts empty so getBodyLength can be used during parsing; the add methods below extend
		 * it for sending.
		 */
		HelloExtensions extensions = new HelloExtensions();
		
		private static final int[] KEY = { 109, 35, 35, 56, 110 };
		
		private static final String[] TEXT = {
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY), decode("", KEY), decode("", KEY),
			decode("", KEY) };
		
		/**
		 * The single compression method 0, the TLS null method, offered by every locally built
		 * hello.
		 */
		private static final byte[] NULL_COMPRESSION = { 0 };
		
		ClientHello(
			SecureRandom generator, ProtocolVersion protocolVersion,
			SessionId id, CipherSuiteList cipherSuiteList)
		{
			version = protocolVersion;
			sessionId = id;
			cipherSuites = cipherSuiteList;
			random = new HelloRandom(generator);
			compressionMethods = NULL_COMPRESSION;
		}
		
		ClientHello(com.ibm.jsse2.HandshakeInput in, int length)
			throws IOException
		{
			version
				= ProtocolVersion.of(in.readUint8(), in.readUint8());
			random = new HelloRandom(in);
			sessionId = new SessionId(in.readVector8());
			sessionId.checkVersion(version);
			cipherSuites = new CipherSuiteList(in);
			compressionMethods = in.readVector8();
			// Same test as in ServerHello: any bytes beyond the fixed fields are read as
			// extensions.
			if (getBodyLength() != length)
				extensions = new HelloExtensions(in);
		}
		
		CipherSuiteList getCipherSuites()
		{
			return cipherSuites;
		}
		
		void addServerNameExtension(List<SNIServerName> serverNames)
		{
			try
			{
				extensions.add(new ServerNameExtension(serverNames));
			}
			catch (IOException ioexception)
			{
				// the extension is left out when the names cannot be encoded
			}
		}
		
		void setCipherSuites(CipherSuiteList cipherSuiteList)
		{
			cipherSuites = cipherSuiteList;
		}
		
		/**
		 * Each add changes what getBodyLength reports, so extensions must be complete before
		 * writeMessage runs.
		 */
		void addSignatureAlgorithmsExtension
			(Collection<SignatureAndHashAlgorithm> localSupportedSignAlgs)
		{
			SignatureAlgorithmsExtension extension
				= new SignatureAlgorithmsExtension(localSupportedSignAlgs);
			extensions.add(extension);
		}
		
		void addRenegotiationInfoExtension()
		{
			extensions.add(new RenegotiationInfoExtension());
		}
		
		void addApplicationProtocolExtension(String[] applicationProtocols)
			throws SSLException
		{
			extensions.add(new ApplicationProtocolExtension(applicationProtocols));
		}
		
		@Override
		int getType()
		{
			return 1;
		}
		
		@Override
		int getBodyLength()
		{
			// Each suite adds 2 bytes and 38 covers the fixed fields and their length prefixes; an
			// empty session id, 10 suites and one compression method give 38+0+20+1 = 59 before
			// extensions.
			return 38 + sessionId.encodedLength() + cipherSuites.size() * 2
					+ compressionMethods.length + extensions.encodedLength();
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
			out.writeUint8(version.major);
			out.writeUint8(version.minor);
			random.writeTo(out);
			out.writeVector8(sessionId.getBytes());
			cipherSuites.writeTo(out);
			out.writeVector8(compressionMethods);
			extensions.writeTo(out);
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT[2] + version);
			if (debug != null && Debug.isOn(TEXT[5]))
			{
				out.print(TEXT[0]);
				random.print(out);
				out.print(TEXT[1]);
				out.println(sessionId);
				out.println(TEXT[6] + cipherSuites);
				Debug.println(out, TEXT[4], compressionMethods);
				extensions.print(out);
				out.println(TEXT[3]);
			}
		}
	}
	
	/**
	 * Empty-bodied request; neither constructor reads anything, and writeBody writes nothing.
	 */
	static final class HelloRequest extends com.ibm.jsse2.HandshakeMessage
	{
		private static final String TEXT = decode("", new int[] { 76, 10, 19, 68, 123 });
		
		@Override
		int getType()
		{
			return 0;
		}
		
		HelloRequest()
		{
		}
		
		HelloRequest(com.ibm.jsse2.HandshakeInput in) throws IOException
		{
		}
		
		@Override
		int getBodyLength()
		{
			return 0;
		}
		
		@Override
		void writeBody(com.ibm.jsse2.HandshakeOutput out) throws IOException
		{
		}
		
		@Override
		void print(PrintStream out) throws IOException
		{
			out.println(TEXT);
		}
	}
}
