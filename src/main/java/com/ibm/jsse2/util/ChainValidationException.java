package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown when certificate path validation fails.
 */
public class ChainValidationException extends CertificateException {
    /**
     * The no path exception type. This is thrown if there is no trusted issuer for this cert.
     */
    public static final Object NO_PATH = decode("");

    /**
     * The untrusted exception type.
     */
    public static final Object UNTRUSTED = decode("");

    /**
     * The constraint exception type. This is thrown if a certificate constraint check fails.
     */
    public static final Object CONSTRAINT_VIOLATION = decode("");

    /**
     * The expired exception type. This is thrown if certificate verification fails because of an expired certificate.
     */
    public static final Object EXPIRED = decode("");

    /**
     * The not yet valid exception type. This is thrown if certificate verification fails because the certificate is not yet valid.
     */
    public static final Object NOT_YET_VALID = decode("");

    /**
     * The verify failed exception type. This is thrown if the certificate signature could not be verified.
     */
    public static final Object VERIFY_FAILED = decode("");

    /**
     * The issuer mismatch exception type. This is thrown if the certificate subject does not match the issuer of the cert above it in the chain.
     */
    public static final Object ISSUER_MISMATCH = decode("");

    /**
     * Constructs a new instance of ChainValidationException with the given detail message.
     */
    public ChainValidationException(String msg) {
        super(msg);
    }

    public ChainValidationException(String msg, Throwable cause) {
        super(msg);
        initCause(cause);
    }

    public ChainValidationException(Object type) {
        this(type, null);
    }

    public ChainValidationException(Object type, X509Certificate cert) {
        super((String) type);
        this.type = type;
        this.cert = cert;
    }

    public ChainValidationException(Object type, X509Certificate cert, Throwable cause) {
        this(type, cert);
        initCause(cause);
    }

    public ChainValidationException(String msg, Object type, X509Certificate cert) {
        super(msg);
        this.type = type;
        this.cert = cert;
    }

    public ChainValidationException(String msg, Object type, X509Certificate cert, Throwable cause) {
        this(msg, type, cert);
        initCause(cause);
    }

    public Object getType() {
        return type;
    }

    public X509Certificate getCert() {
        return cert;
    }

    // XOR-decodes an encoded constant
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    private Object type;

    private X509Certificate cert;

    private static final long serialVersionUID = -2752173582448460967L;

}
