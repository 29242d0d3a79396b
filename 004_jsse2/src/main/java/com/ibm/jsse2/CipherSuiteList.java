/*
 * Holds an ordered list of cipher suites, built from an existing list, one permitted suite, an
 * array of suite names, or the two-byte suite IDs read from a handshake message. The list is
 * written back out as two-byte IDs. The static getDefault and getStrong lazily build lists under
 * the class lock and cache them. Each holds every enabled, supported and permitted suite at or
 * above a minimum version, sorted. The name array and the ECDH flag are each computed on first use
 * and then reused.
 */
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

final class CipherSuiteList
{
    /**
     * The ArrayList given to the list constructor is stored as is, and toCollection returns this
     * same object.
     */
    private ArrayList<CipherSuite> suites;
    /**
     * Filled on the first toNameArray call and reused after that.
     */
    private String[] names;
    /**
     * Null until hasEcdhSuite first runs. It is volatile so a stored answer is visible to other
     * threads.
     */
    private volatile Boolean ecdhAvailable;
    /**
     * Each is built on the first getDefault or getStrong call and then returned for every later
     * call.
     */
    private static CipherSuiteList defaultSuites, strongSuites;

    private static final String strings[] = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };

    /**
     * Used by filter to check each suite name against the KEY_AGREEMENT primitive.
     */
    private static AlgorithmConstraints constraints = new DisabledAlgorithms(null);

    // Strings are kept XOR-masked with a five-character key.
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with the position modulo 5, so index 7 uses mask 81 and index 10
            // uses 22.
            switch (i % 5) {
            case 0: mask = 22; break;
            case 1: mask = 18; break;
            case 2: mask = 81; break;
            case 3: mask = 112; break;
            default: mask = 99; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Create CipherSuiteList
     */
    CipherSuiteList(ArrayList<CipherSuite> s)
    {
        suites = s;
    }

    /**
     * Create CipherSuiteList. The suite must pass
     * CipherSuite.isPermitted().
     */
    CipherSuiteList(CipherSuite s)
    {
        if (CipherSuite.isPermitted(s)) {
            suites = new ArrayList<CipherSuite>(1);
            suites.add(s);
        } else {
            // A suite that fails isPermitted is rejected here, and the suite's name goes into the
            // message.
            throw new IllegalArgumentException(strings[5] + s.toString()
                +  strings[4]);
        }
    }

    /** Test if given suite is supported. */
    boolean contains(CipherSuite s)
    {
        return suites.contains(s);
    }

    boolean hasEcdhSuite() {
        // The first call scans until it finds an ECDH or ECDHE key exchange, anonymous included,
        // and stores the answer. Later calls return the stored answer without scanning.
        if (ecdhAvailable == null) {
            for (CipherSuite cs : suites) {
                switch (cs.keyExchange) {
                case K_ECDH_ECDSA:
                case K_ECDH_RSA:
                case K_ECDHE_ECDSA:
                case K_ECDHE_RSA:
                case K_ECDH_ANON: 
                    ecdhAvailable = Boolean.TRUE;
                    return true;
                }
            }
            ecdhAvailable = Boolean.FALSE;
        }
        return ecdhAvailable.booleanValue();
    }

    Iterator<CipherSuite> iterator()
    {
        return suites.iterator();
    }

    Collection<CipherSuite> toCollection()
    {
        return suites;
    }

    int size()
    {
        return suites.size();
    }

    /**
     * Synchronized so the lazy build of names runs in one thread at a time.
     */
    synchronized String[] toNameArray()
    {
        if (names == null) {
            names = new String[suites.size()];
            int i = 0;
            for (CipherSuite s : suites) {
                names[i++] = s.name;
            }
        }
        // Each caller gets a clone, so writing into the returned array leaves the cached one
        // unchanged.
        return names.clone();
    }

    public String toString()
    {
        return suites.toString();
    }

    void writeTo(HandshakeOutput out) throws IOException
    {
        byte[] b = new byte[suites.size() * 2];
        int i = 0;
        for (CipherSuite s : suites) {
            // Each 16-bit id goes out high byte first, so an id of 0xC02F becomes bytes C0 then
            // 2F; an empty list gives a zero-length array.
            b[i    ] = (byte)(s.id >> 8);
            b[i + 1] = (byte) s.id;
            i += 2;
        }
        out.putBytes(b);
    }

    /**
     * Create CipherSuiteList from String array.
     * All suites must be supported by calling isSupported() on them.
     */
    CipherSuiteList(String[] names)
    {
        // A null array is rejected, while an empty array gives an empty list.
        if (names == null) {
            throw new IllegalArgumentException(strings[10]);
        }
        suites = new ArrayList<CipherSuite>(names.length);
        boolean resetCache = false;
        for (int i = 0; i < names.length; i++) {
            String suiteName = names[i];
            CipherSuite suite = CipherSuite.forName(suiteName);
            if (suite.isSupported() == false) {
                // resetCache runs at most once per constructor call, before the first recheck.
                if (resetCache == false) {
                    resetCache();
                    resetCache = true;
                }
                
                // re-check after reset
                if (suite.isSupported() == false) {
                    String info = "";
                    // Extra text is added to the message when the crypto policy is restricted or
                    // strict.
                    if (CryptoPolicy.isRestricted() || CryptoPolicy.isStrict()) {
                        info = strings[9];
                    }
                    throw new IllegalArgumentException(strings[7] + 
                    		suiteName + strings[8] + info);
                }
            }
            suites.add(suite);
        }
    }

    /** Create CipherSuiteList from raw bytes in SSL/TLS ClientHello. */
    CipherSuiteList(HandshakeInput in) throws IOException
    {
        byte[] b = in.getBytes();
        // Each suite takes two bytes, so an odd count is rejected; 6 bytes give 3 suites, 5 bytes
        // throw SSLException.
        if ((b.length & 1) != 0) {
            throw new SSLException(strings[6]);
        }
        suites = new ArrayList<CipherSuite>(b.length >> 1);

        for (int i = 0; i < b.length; i += 2) {
            // Bytes i and i+1 form one suite ID, with the first byte high.
            CipherSuite s = CipherSuite.forId(b[i], b[i + 1]);
            suites.add(s);
        }
    }

    // Does nothing; the cached default and strong lists are kept.
    static synchronized void resetCache()
    {
    }

    /**
     * Keeps suites that are enabled, have a version of at least minimumTlsVersion, are supported,
     * pass isPermitted and pass the KEY_AGREEMENT constraint check. The result is sorted in
     * CipherSuite's natural order.
     */
    private static CipherSuiteList filter(int minimumTlsVersion)
    {
        ArrayList<CipherSuite> temp = new ArrayList<CipherSuite>();
        for (CipherSuite cs : CipherSuite.allSuites()) {
            if (cs.enabled == false) {
                // not enabled
                continue;
            }

            if (cs.version < minimumTlsVersion) {
                // below minimum version
                continue;
            }

            if (cs.isSupported() == true) {
                
                // Remove ciphers which are no longer supported under constraints
                if (CipherSuite.isPermitted(cs)) {
                    if (constraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), cs.name, null)) {
                        temp.add(cs);
                    }
                }
            }
        }
        Collections.sort(temp);
        return new CipherSuiteList(temp);
    }

    // return the default cipher suites
    static synchronized CipherSuiteList getDefault()
    {
        if (defaultSuites == null) {
            // A minimum of 1 lets through every suite that passes the other checks.
            defaultSuites = filter(1);
        }
        return defaultSuites;
    }

    // return the strong cipher suites
    static synchronized CipherSuiteList getStrong()
    {
        if (strongSuites == null) {
            // Suites whose version is below 300 are left out of the strong list.
            strongSuites = filter(300);
        }
        return strongSuites;
    }
    
    // Keeps only the suites preferred by the hardware preference setting, in its order.
    void applyPreferences()
    {    
    	// The scan and the picks read from this copy.
    	ArrayList<CipherSuite> temp = new ArrayList<CipherSuite>(this.suites);
    	ArrayList<CipherSuite> orderedSuites = new ArrayList<CipherSuite>();    	    	 
    	
    	// When hwPreference is 0 the list is left as it was.
    	if (CryptoPolicy.hwPreference != 0) {
    		int k = 0; int pos = -1; int skippedPos = -1, ignoredPos = -1, leadPos = -1;
    		// For each of four names, compared ignoring case, the index of the last matching suite
    		// is recorded; -1 means no suite matched.
    		for (int i = 0; i < temp.size(); i++)
    		{
    			CipherSuite sl = temp.get(i);
    			if (sl.toString().equalsIgnoreCase(strings[0]))
    			{
    				pos = i;
    			} else if (sl.toString().equalsIgnoreCase(strings[1]))
    			{
    				skippedPos = i;
    			} else if (sl.toString().equalsIgnoreCase(strings[3]))
    			{
    				leadPos = i;
    			} else if (sl.toString().equalsIgnoreCase(strings[2]))
    			{
    				ignoredPos = i;
    			}
    		} // for

    		// Preference 1 yields the strings[3] suite followed by the strings[0] suite, and
    		// preference 2 yields only the strings[0] suite. A name that is absent is left out, so
    		// any other non-zero value leaves the list empty.
    		if (CryptoPolicy.hwPreference == 1) {
    			if (leadPos != -1) {
    				CipherSuite cs = temp.get(leadPos);
    				orderedSuites.add(k++, cs);
    			}

    			if (pos != -1) {
    				CipherSuite cs = temp.get(pos);
    				orderedSuites.add(k++, cs);
    			}
    		} else if (CryptoPolicy.hwPreference == 2) {
    			if (pos != -1) {
    				CipherSuite cs = temp.get(pos);
    				orderedSuites.add(k++, cs);
    			}
    		}

    		// For example, preference 1 with both suites present leaves a list of exactly two
    		// suites.
    		this.suites = orderedSuites;    		
    	}
    }    
}
