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
 * Collection class for a group of cipher suites.
 *
 */
final class CipherSuiteList {
	
	/*
	 * The List of CipherSuites
	 */
	private ArrayList<CipherSuite>	suites;					

	/**
	 * Reorder the cipher suites according to the configured cipher suite preference.
	 */
	void reorderForPreference() { 
		// reordering is done only if a cipher suite preference is set.
		ArrayList<CipherSuite> tempCsList = new ArrayList<CipherSuite>(suites);
		ArrayList<CipherSuite> newCsList = new ArrayList<CipherSuite>();
		
		// check for patterns in the CipherSuite list
		if(JsseOptions.cipherSuitePreference != 0){
			int idxFirst = -1, idxSecond = -1 , idxThird = -1 , idxFourth = -1 ;
			for(int i=0 ; i <  tempCsList.size(); i++){
				CipherSuite currentCs = (CipherSuite) tempCsList.get(i) ;
				if(currentCs.toString().equalsIgnoreCase(strings[6])){
					idxFirst = i;
				}else if(currentCs.toString().equalsIgnoreCase(strings[5])){
					idxSecond = i;
				}else if(currentCs.toString().equalsIgnoreCase(strings[8])){
					idxThird = i;
				}else if(currentCs.toString().equalsIgnoreCase(strings[7])){
					idxFourth = i;
				}
			}
			int NewCsOrderModIdx = 0;
			
			if(JsseOptions.cipherSuitePreference == 1){
				if(idxThird != -1){
					CipherSuite cs = (CipherSuite)tempCsList.get(idxThird);
					newCsList.add(NewCsOrderModIdx++,cs);
				}
				if((idxFirst != -1)){
					CipherSuite cs = (CipherSuite)tempCsList.get(idxFirst);
					newCsList.add(NewCsOrderModIdx++,cs);			
				}
			}else if((JsseOptions.cipherSuitePreference == 2)&&(idxFirst != -1)){
				CipherSuite cs = (CipherSuite)tempCsList.get(idxFirst);
				newCsList.add(NewCsOrderModIdx++,cs);
			}
			suites =  newCsList;
		}
	}
	
	/*
	 * Setup hook run once before the first unavailable suite is
	 * reported; it does nothing.
	 */
	static synchronized void ensureLoaded() {
	}

	/*
	 *   Cached names of the suites.
	 */
	private String[]				suiteNames;			

	/*
	 *   Whether this CipherSuite list contains any ECDH algorithms,
	 *   computed lazily.
	 */
	volatile private Boolean		hasEcdh;

	/*
	 *   The cached default list of CipherSuites
	 */
	private static CipherSuiteList	defaultSuites;

	/*
	 *   The cached list of cipherSuites of higher priority.
	 */
	private static CipherSuiteList	strongSuites;

	/*
	 * Constraints that the suites must satisfy for key agreement.
	 */
    private static AlgorithmConstraints	algorithmConstraints;

   /**
     * Creates a list holding the given suites.
     *
     */
	CipherSuiteList(ArrayList<CipherSuite> suites) {
        this.suites = suites;
    }

    /**
     * Returns a list of suites for the given cipher suite.
     *
     * @param suite the cipher suite to be included in list
     */
    CipherSuiteList(CipherSuite suite) {
	if (CipherSuite.isPermitted(suite)) {
	    suites = new ArrayList<CipherSuite>(1);
	    suites.add(suite);
	} else {
	    throw new IllegalArgumentException(
	    		strings[9] + suite.toString() +
	    		                        strings[10]);
	}
    }

    /**
     * Returns a list of suites parsed from the list of String
     * names of cipher suites.
     *
     * @param suiteNames the list of String names
     * @exception IllegalArgumentException if any name does not specify
     *   an available cipher suite
     */
    CipherSuiteList(String[] suiteNames) {
		if (suiteNames == null) {
		    throw new IllegalArgumentException(strings[1]);
		}
	
		suites = new ArrayList<CipherSuite>(suiteNames.length);
	
		boolean built = false;
	
		for (int i = 0; i < suiteNames.length; i++) {
		    String name = suiteNames[i];
	
		    CipherSuite suite = CipherSuite.forName(name);
	
		    /* 
		     * Run the one-time setup before the first unavailable
		     * suite is reported.
		     */
		    if (!suite.isAvailable() && (!built)) {
				built = true;
				
				 ensureLoaded();
		    }
	
		    if (!suite.isAvailable()) {
				String errorReason = "";
				if (JsseOptions.isRestrictedMode() ||
						JsseOptions.isStrictMode()) {
				    errorReason = strings[3];
				}
		
				throw new IllegalArgumentException(strings[ 4] + name
						                            + strings[2] + errorReason);
		    }
	
		    suites.add(suite);
		}
    }

    /**
     * Returns a list of suites encapsulated as a data buffer
     * (handshake var-length) vector.
     *
     * @param input the data buffer
     * @exception IOException on parsing errors.
     */
    CipherSuiteList(HandshakeInputStream input) throws IOException {
		byte buffer[] = input.getVector();
	
		if ((buffer.length & 0x01) != 0) {
		    throw new SSLException(strings[0]);
		}
	
		suites = new ArrayList<CipherSuite>(buffer.length >> 1);
	
		for (int i = 0; i < buffer.length; i += 2) {
		    CipherSuite suite = CipherSuite.forId(buffer[ i], buffer[ i + 1]);
	
		    suites.add(suite);
		}
    }

    /**
     * Return true if the collection contains this suite.
     *
     * @param suite the suite
     * @return true if the collection contains this suite.
     */
    boolean contains(CipherSuite suite) {
	return suites.contains(suite);
    }
	
    /**
     * Return true if the collection contains a ECDH algorithm
     *
     * @return true if the collection contains a ECDH algorithm 
     */
    boolean hasEcdhSuite() { 
		if (hasEcdh == null) {
		    // lazy initialization
		    for (CipherSuite cs : suites) {
				switch (cs.keyExchange) {
				case K_ECDH_ECDSA:
				case K_ECDH_RSA:
				case K_ECDHE_ECDSA:
				case K_ECDHE_RSA:
				case K_ECDH_ANON:
				    hasEcdh = true;
				    break;
				}
		    }
		    if (hasEcdh == null) {
				hasEcdh = false;
		    }
		}
		
		return hasEcdh;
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

    /**
     * Return a list of the cipher suite String names
     *
     * @return a list of the cipher suite String names
     */
    synchronized String[] getNames() {
	if (suiteNames == null) {
	    suiteNames = new String[ suites.size()];
	    int i = 0;
	    for (CipherSuite suite : suites) {
		suiteNames[ i++] = suite.name;
	    }
	}
	return suiteNames.clone(); // return a copy
    }

    public String toString() {
	return suites.toString();
    }

    /**
     * Write a data buffer (handshake var-length) vector to the
     * data output stream.
     *
     * @param output the data output stream
     */
    void writeTo(HandshakeOutputStream output) throws IOException {
		byte buffer[] = new byte [suites.size() * 2];
	
		int i = 0;
	
		for (CipherSuite suite :  suites) {
		    buffer[ i++] = (byte) (suite.id >> 8);
		    buffer[ i++] = (byte)suite.id;
		}
	
		output.putVector(buffer);
    }

    /**
     *  Return a sorted list of the enabled, available and permitted
     * 	cipher suites of at least the given priority.
     *
     * 	@param minPriority the lowest priority a suite may have
     *  @return the list of matching suites.
     */
    private static CipherSuiteList buildSuites(int minPriority) {
		ArrayList<CipherSuite> vector = new ArrayList<CipherSuite>();
	
		/*
		 * The suites must
		 * 1) be enabled
		 * 2) have at least the given priority
		 * 3) be available
		 * 4) be permitted
		 * 5) be permitted by the algorithm constraints for key agreement
		 */
		for (CipherSuite suite :  CipherSuite.allSuites()) {
		    if (!suite.enabled) {
		        continue;
		    }
			if (suite.priority >= minPriority && suite.isAvailable()) {
			    if (CipherSuite.isPermitted(suite)) {
					if (algorithmConstraints.permits(
							EnumSet.of(CryptoPrimitive.KEY_AGREEMENT),
							suite.name, null)) {
						vector.add(suite);
					}
				}
			}
		}
	
		Collections.sort(vector);
	
		return new CipherSuiteList(vector);
    }

    /**
     * Returns the default cipher suites list.
     */
    synchronized static CipherSuiteList getDefault() {
       	if (defaultSuites == null) {
	    defaultSuites = buildSuites(1);
		}
	
		return defaultSuites;
    }

    /*
     * Return a list of cipher suites consisting only of higher-priority suites
     */
    synchronized static CipherSuiteList getStrong() {
		if (strongSuites == null) {
	       	strongSuites = buildSuites(300);
		}
	
		return strongSuites;
    }

    private static final String[] strings;

    static {
    	String[] target = new String [11];
    	int nIndex = 0;
    	String gString = "";
    	for (int gIndex = -1; ; ) {
	    	switch (gIndex) {
	    	case 0: target[nIndex] = decode(gString).intern(); gIndex = 1; nIndex  = 2; gString  = ""; continue;
	    	case 1: target[nIndex] = decode(gString).intern(); gIndex = 2; nIndex  = 3; gString  = ""; continue;
	    	case 2: target[nIndex] = decode(gString).intern(); gIndex = 3; nIndex  = 4; gString  = ""; continue;
	    	case 3: target[nIndex] = decode(gString).intern(); gIndex = 4; nIndex  = 5; gString  = ""; continue;
	    	case 4: target[nIndex] = decode(gString).intern(); gIndex = 5; nIndex  = 6; gString  = ""; continue;
	    	case 5: target[nIndex] = decode(gString).intern(); gIndex = 6; nIndex  = 7; gString  = ""; continue;
	    	case 6: target[nIndex] = decode(gString).intern(); gIndex = 7; nIndex  = 8; gString  = ""; continue;
	    	case 7: target[nIndex] = decode(gString).intern(); gIndex = 8; nIndex  = 9; gString  = ""; continue;
	    	case 8: target[nIndex] = decode(gString).intern(); gIndex = 9; nIndex  = 10; gString  = ""; continue;
	    	case 9: target[nIndex] = decode(gString).intern(); break;
				default: target[nIndex] = decode(gString).intern(); gIndex = 0; nIndex  = 1; gString  = ""; continue;
	    	}
	    	break;
    	}
    	strings = target;
    	{
    		algorithmConstraints = new JsseAlgorithmConstraints(null);

    	}
    }

    /*
     * Reverses the XOR masking of the string constants.
     */
    private static String decode(String masked) {
    	char[] chars = masked.toCharArray();
    	for (int idx = 0; idx < chars.length; idx++) {
    		int mask;
    		switch (idx % 5) {
    		case 0: mask = 5; break;
    		case 1: mask = 64; break;
    		case 2: mask = 30; break;
    		case 3: mask = 5; break;
    		default: mask = 7; break;
    		}
    		chars[idx] = (char) (chars[idx] ^ mask);
    	}
    	return new String(chars);
    }
}
