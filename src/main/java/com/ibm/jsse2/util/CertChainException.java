/*
 * Defines a certificate-validation exception that records a kind tag and the offending certificate
 * alongside the usual message and cause. The kind constants are built once at class initialization
 * by passing each through decode, which XORs every character with a five-value repeating key and
 * interns the result. Constructors that take only a kind cast it to String and use it as the
 * message.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Certificate Validation failure exception. Allows developer to understand why the validation fails.
 */
public class CertChainException extends CertificateException {

    private static final long serialVersionUID = -2752173582448460967L;

    public static final Object NO_CHAIN;

    public static final Object UNKNOWN;
	
    public static final Object INVALID_EXTENSION;

    public static final Object EXPIRED;

    public static final Object NOT_YET_VALID;

    public static final Object SIGNATURE_FAILURE;

    public static final Object ISSUER_MISMATCH;

    public static final Object VALIDATION_FAILURE;

    public static final Object UNTRUSTED;

    private Object type;

    private X509Certificate cert;

    static {
        // Each kind constant comes from decode, so all of them are set before any constructor can
        // read them.
        NO_CHAIN = decode("");
        UNKNOWN = decode("");
        INVALID_EXTENSION = decode("");
        EXPIRED = decode("");
        NOT_YET_VALID = decode("");
        SIGNATURE_FAILURE = decode("");
        ISSUER_MISMATCH = decode("");
        VALIDATION_FAILURE = decode("");
        UNTRUSTED = decode("");
    }

    public CertChainException(String msg) {
        super(msg);
    }

    public CertChainException(String msg, Throwable t) {
        super(msg);
        // The String-only super constructor takes no cause, so the cause is attached afterwards;
        // initCause may only succeed once per exception.
        this.initCause(t);
    }

    public CertChainException(Object standard) {
        this(standard, null);
    }

    public CertChainException(Object standard, X509Certificate bad) {
        // The kind must be a String, because the cast to build the message throws
        // ClassCastException otherwise.
        super((String) standard);
        this.type = standard;
        this.cert = bad;
    }

    public CertChainException(Object standard, X509Certificate bad, Throwable t) {
        this(standard, bad);
        this.initCause(t);
    }

    /**
     * My own supplied message
     *
     * @param msg The message describing the exception cause.
     * @param standard The standard error message.
     */
    public CertChainException(String msg, Object standard, X509Certificate bad) {

        // The caller's message replaces the kind's text, but the kind is still stored for getType.
        super(msg);
        this.type = standard;
        this.cert = bad;
    }

    public CertChainException(String msg, Object standard, X509Certificate bad, Throwable t) {
        this(msg, standard, bad);
        this.initCause(t);
    }

    /**
     * Return the error type.
     *
     * @return The type of this exception one of the constants.
     */
    public Object getType() {
        // Null when built through the message-only constructors.
        return type;
    }

    /**
     * 
     * @return The cert which caused the exception.
     */
    public X509Certificate getCert() {
        return cert;
    }

	private static String decode(String encoded) {
		char[] cs = encoded.toCharArray();
		int i = 0;
		// The length guard keeps the do-while from indexing an empty array.
		if (cs.length > 0) do {
			int l;
			// The key is picked by position modulo 5; for example, index 7 gives 7 % 5 = 2, so
			// that char is XORed with 112.
			switch (i % 5) {
			case 0:
				l = 51;
				break;
			case 1:
				l = 83;
				break;
			case 2:
				l = 112;
				break;
			case 3:
				l = 95;
				break;
			default:
				l = 33;
				break;
			}
			cs[i] = (char) (cs[i] ^ l);
			i++;
		} while (i < cs.length);
		return new String(cs).intern();
	}

}
