package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

/**
 * This class represents an ordered list of SSL/TLS cipher suites.
 */
final class CipherSuiteList {
    private ArrayList<CipherSuite> suites;

    private volatile Boolean hasEc;

    /**
     * Construct a CipherSuiteList object from a single CipherSuite,
     * which must be a key agreement suite.
     *
     * @param suite The single cipher suite.
     */
    CipherSuiteList(CipherSuite suite) {
        if (CipherSuite.isKeyAgreement(suite)) {
            suites = new ArrayList<CipherSuite>(1);
            suites.add(suite);
        } else {
            throw new IllegalArgumentException(strings[1] + suite.toString() + strings[2]);
        }
    }

    /**
     * Construct a CipherSuiteList object from an array of names.
     *
     * @param names The names of the cipher suite.
     * @exception IllegalArgumentException If names is null or any named
     * cipher suite is not available.
     */
    CipherSuiteList(String names[]) {
        if (names == null) {
            throw new IllegalArgumentException(strings[7]);
        }
        suites = new ArrayList<CipherSuite>(names.length);
        boolean warned = false;
        for (int i = 0; i < names.length; i++) {
            String cipher = names[i];
            CipherSuite suite = CipherSuite.fromName(cipher);
            if (suite.isAvailable() == false) {
                if (warned == false) {
                    warned = true;
                    syncLock(); // acquire the class lock once before checking again
                }
                if (suite.isAvailable() == false) {
                    String fipsHint = (JsseConfig.isFipsEnabled() || JsseConfig.isFipsRequired()) ? strings[10] : "";
                    throw new IllegalArgumentException(strings[9] + cipher + strings[8] + fipsHint);
                }
            }
            suites.add(suite);
        }
    }

    /**
     * Construct a CipherSuiteList object from the encoded cipher suite
     * bytes read from a handshake message.
     *
     * @param input The handshake input.
     */
    CipherSuiteList(HandshakeInput input) throws IOException {
        byte[] data = input.readBytes();
        if ((data.length & 1) != 0) {
            throw new SSLException(strings[0]);
        } 

        suites = new ArrayList<CipherSuite>(data.length >> 1);
        for (int i = 0; i < data.length; i += 2) {
            CipherSuite suite = CipherSuite.fromBytes(data[i], data[i + 1]);
            suites.add(suite);
        }
    }

    /**
     * Construct a CipherSuiteList object from an ArrayList of
     * CipherSuite values.
     *
     * @param suites The ArrayList of CipherSuite values,
     * in preference order.
     */
    CipherSuiteList(ArrayList<CipherSuite> suites) {
        this.suites = suites;
    }

    /**
     * Check whether this list contains a specific cipher suite.
     *
     * @param suite The cipher suite.
     * @return true if this list contains the specified cipher suite.
     */
    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    /**
     * Check whether this list contains any ECC algorithms
     */
    boolean hasEcSuites() {
        if (hasEc == null) {
            for (CipherSuite cs : suites) {
                if (cs.keyExchange.isEC == true) {
                    hasEc = true;
                    return true;
                }
            }
            hasEc = false;
        }
        return hasEc;
    }

    Iterator<CipherSuite> iterator() {
        return suites.iterator();
    }

    Collection<CipherSuite> getSuites() {
        return suites;
    }

    int size() {
        return suites.size();
    }

    private String names[];

        

    synchronized String[] getNames() {
        if (names == null) {
            names = new String[suites.size()];
            int i = 0;
            for (CipherSuite suite : suites) {
                names[i++] = suite.name;
            }
        }
        return names.clone();
    }

    public String toString() {
        return suites.toString();
    }

    /**
     * Write the encoded cipher suite bytes onto the stream,
     * as a byte sequence.
     *
     * @param out The HandshakeOutput on which to write out the
     * cipher suite bytes.
     */
    void writeTo(HandshakeOutput out) throws IOException {
        byte[] data = new byte[suites.size() * 2];
        int i = 0;
        for (CipherSuite cs : suites) {
            data[i] = (byte)(cs.id >> 8);
            data[i + 1] = (byte)cs.id;
            i += 2;
        }
        out.putBytes(data);
    }

    static synchronized void syncLock() {
        // lock is forced using the synchronized keyword on the
        // method definition
    }

    private static CipherSuiteList buildSuites(int strength) {
        ArrayList<CipherSuite> s = new ArrayList<CipherSuite>();

        for (CipherSuite cs : CipherSuite.allSuites()) {
            if (cs.selectable == false) {
                continue;
            }
            if (cs.strength < strength) {
                continue;
            }
                       
            if (cs.isAvailable() == false) {
                continue;
            }


            if (CipherSuite.isKeyAgreement(cs)) {                
                    if (constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT),
                        cs.name, null)) {
                            s.add(cs);
                    }                           
            }
        }
        Collections.sort(s); 
        return new CipherSuiteList(s);
    }

    private static CipherSuiteList defaultSuites;

    static synchronized CipherSuiteList getDefault() {
        if (defaultSuites == null) {
            defaultSuites = buildSuites(1);
        }
        return defaultSuites;
    }

    private static CipherSuiteList strongSuites;

    static synchronized CipherSuiteList getStrong() {
        if (strongSuites == null) {
            strongSuites = buildSuites(300);
        }
        return strongSuites;
    }

    private static AlgorithmConstraints constraints = new DefaultConstraints(null);


    void reorderSuites() {


        ArrayList<CipherSuite> origsuites = new ArrayList<CipherSuite>(suites);
        ArrayList<CipherSuite> newsuites = new ArrayList<CipherSuite>();

        int firstPos = -1;
        int secondPos = -1;
        int thirdPos = -1;
        int fourthPos = -1;
        

        if (JsseConfig.reorderMode == 0) {          
            return;
        }

        for (int x = 0; x < origsuites.size(); x++) {
            CipherSuite cs = origsuites.get(x);
            if (cs.toString().equalsIgnoreCase(strings[5])) {
                firstPos = x;
            } else if (cs.toString().equalsIgnoreCase(strings[3])) {
                secondPos = x;
            } else if (cs.toString().equalsIgnoreCase(strings[4])) {
                thirdPos = x;
            } else if (cs.toString().equalsIgnoreCase(strings[6])) {
                fourthPos = x;
            }
        }
        
        int insertPos = 0;


        if (JsseConfig.reorderMode == 1) {
            if (thirdPos != -1) {
                CipherSuite thecs = origsuites.get(thirdPos);
                newsuites.add(insertPos++, thecs);
            }
            if (firstPos != -1) {
                CipherSuite thecs = origsuites.get(firstPos);
                newsuites.add(insertPos++, thecs);
            }
        } else if (JsseConfig.reorderMode == 2) {
            if (firstPos != -1) {
                CipherSuite thecs = origsuites.get(firstPos);
                newsuites.add(insertPos++, thecs);
            }
        }

        suites = newsuites;
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k;
            switch (i % 5) {
                case 0:
                    k = 66;
                    break;
                case 1:
                    k = 3;
                    break;
                case 2:
                    k = 5;
                    break;
                case 3:
                    k = 113;
                    break;
                default:
                    k = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        return new String(chars).intern();
    }

	private static final String[] strings = {
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
		decode(""), //$NON-NLS-1$
	};
}
