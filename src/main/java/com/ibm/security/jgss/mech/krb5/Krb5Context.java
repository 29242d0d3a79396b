package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.GSSException;

/**
 * The algorithm pair of an RFC 1964 MIC or Wrap token: the token
 * algorithm (2 DES, 4 RC4-HMAC, 5 DES3) and the QOP that selected it
 * (6 DES, 7 RC4-HMAC, 8 DES3, 9 the key's own).
 */
class Krb5Context {

    private int algorithm;

    private int qop;

    Krb5Context(int algorithm, int qop) {
        this.algorithm = algorithm;
        this.qop = qop;
    }

    int getAlgorithm() {
        return algorithm;
    }

    int getQop() {
        return qop;
    }

    /**
     * The two SGN_ALG bytes of the token header.
     */
    byte[] getIdBytes() {
        switch (algorithm) {
            case 4:
                return new byte[] {0x11, 0};
            case 5:
                return new byte[] {4, 0};
            default:
                return new byte[] {0, 0};
        }
    }

    /**
     * The two SEAL_ALG bytes of a Wrap token header that encrypts.
     */
    byte[] getPrivacyBytes() {
        switch (algorithm) {
            case 4:
                return new byte[] {0x10, 0};
            case 5:
                return new byte[] {2, 0};
            default:
                return new byte[] {0, 0};
        }
    }

    static int algorithmFromId(byte[] id) throws GSSException {
        if (id[1] == 0) {
            switch (id[0]) {
                case 0:
                    return 2;
                case 0x11:
                    return 4;
                case 4:
                    return 5;
            }
        }
        throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "SGN_ALG " + id[0] + " " + id[1]);
    }

    /**
     * The QOP that a Wrap token's SEAL_ALG bytes stand for; FF FF (no
     * encryption) gives 9.
     */
    static int privacyFromBytes(byte[] seal) throws GSSException {
        if (seal[0] == -1 && seal[1] == -1) {
            return 9;
        }
        if (seal[1] == 0) {
            switch (seal[0]) {
                case 0:
                    return 6;
                case 0x10:
                    return 7;
                case 2:
                    return 8;
            }
        }
        throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "SEAL_ALG " + seal[0] + " " + seal[1]);
    }
}
