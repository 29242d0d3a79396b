/*
 * A Kerberos exception that always carries one fixed message, built once when the class loads,
 * together with whatever error code the caller supplies.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {
    private static final long serialVersionUID = -1976048972908891791L;
    /**
     * This message is shared by every instance.
     */
    private static final String message;

    static {
        message = decode("");
    }

    // Unmasks a stored string by XOR-ing each char with a repeating five-value mask.
    private static String decode(String encoded) {
        char tempC[] = encoded.toCharArray();
        for(int m = 0; m < tempC.length; m++) {
            int mask;
            switch(m % 5) {
            case 0:
                mask = 60;
                break;
            case 1:
                mask = 113;
                break;
            case 2:
                mask = 114;
                break;
            case 3:
                mask = 43;
                break;
            default:
                mask = 80;
                break;
            }
            tempC[m] = (char)(tempC[m] ^ mask);
        }
        return (new String(tempC)).intern();
    }

    /**
     * The error code is passed unchanged to KrbException along with the fixed message.
     */
    public Asn1Exception(int error_code) {
        super(message, error_code);
    }
}
