package com.ibm.crypto.plus.provider.icc;

/**
 * Represents an ICC context
 */
public final class ICCContext {

	/**
	 * Key selecting ICC install path
	 */
	private static final int KEY_INSTALL_PATH = 1;

	/**
	 * Key selecting ICC version
	 */
	private static final int KEY_VERSION = 2;

    /**
     * Key selecting nothing
     */
    private static final int KEY_NONE = 0;

	/**
	 * Empty value, used as an identity-compared marker for values not loaded yet
	 */
    static final String EMPTY = new String();

	/**
	 * Flag indicating the FIPS mode is enabled
	 */
	private static final boolean ENABLED = true;

	/**
	 * Flag indicating the FIPS mode is disabled
	 */
	private static final boolean DISABLED = false;

	/**
	 * Native handle representing the ICC context
	 */
	private long handle;

	/**
	 * Flag indicating the FIPS mode is enabled or not
	 */
	private boolean fips;

	/**
	 * Version of the the ICC
	 */
	private String version = EMPTY;

	/**
	 * Install path of the the ICC
	 */
	private String installPath = EMPTY;

	/**
	 * Build date of the ICC library
	 */
	private static String libraryBuildDate = EMPTY;

    /**
     * Store each intern string once-only
     */
    private static final String[] STRINGS = new String[]{"", ""};


    /**
     * Creates a <code>ICCContext</code> instance representing the ICC context.
     *
     * @param fips <code>true</code> to enable FIPS mode
     * @return A <code>ICCContext</code> instance representing the ICC context based on if FIPS
     * mode is enabled
     */
    public static ICCContext createContext(boolean fips) throws ICCException {
        long contextHandle = NativeInterface.initializeICC(fips);
        ICCContext context = new ICCContext(contextHandle, fips);
        NativeInterface.a(context);
        return context;
    }

	/**
	 * Private constructor
	 *
	 * @param handle Native handle representing the ICC context
	 * @param fips   <code>true</code> to indicate FIPS is enabled; <code>false</code> otherwise
	 */
	private ICCContext(long handle, boolean fips) {
		this.handle = handle;
		this.fips = fips;
	}

	/**
	 * Gets the ICC context handle
	 *
	 * @return Context handle
	 */
	public long getId() {
		return handle;
	}

	/**
	 * Gets the flag whether the FIPS is enabled
	 *
	 * @return <code>true</code> if FIPS is enabled, <code>false</code> otherwise
	 */
	public boolean isFIPS() {
		return fips;
	}

	/**
	 * Gets the ICC version
	 *
	 * @return ICC version
	 * @throws com.ibm.crypto.plus.provider.icc.ICCException If failed to get the version from ICC
	 */
	public String getICCVersion() throws ICCException {
		try {
			if (version == EMPTY)
				loadVersion();

			return version;
		} catch (ICCException ex) {
			throw ex;
		}
	}

	/**
	 * Gets the ICC install path
	 *
	 * @return ICC install path
	 * @throws com.ibm.crypto.plus.provider.icc.ICCException If failed to get the install path from ICC
	 */
	public String getICCInstallPath() throws ICCException {
		try {
			if (installPath == EMPTY)
				loadInstallPath();

			return installPath;
		} catch (ICCException ex) {
			throw ex;
		}
	}

	/**
	 * Gets the ICC library build date
	 *
	 * @return ICC library build date
	 */
	public static String getLibraryBuildDate() {
		if (libraryBuildDate == EMPTY)
			loadBuildDate();

		return libraryBuildDate;
	}

	/**
	 * Loads the version information from ICC
	 *
	 * @throws com.ibm.crypto.plus.provider.icc.ICCException If failed to get the version from ICC
	 */
	private synchronized void loadVersion() throws ICCException {
		try {
			if (version == EMPTY)
				version = readValue(KEY_VERSION);
		} catch (ICCException ex) {
			throw ex;
		}
	}

	/**
	 * Loads the install path information from ICC
	 *
	 * @throws com.ibm.crypto.plus.provider.icc.ICCException If failed to get the install path from ICC
	 */
	private synchronized void loadInstallPath() throws ICCException {
		try {
			if (installPath == EMPTY)
				installPath = readValue(KEY_INSTALL_PATH);
		} catch (ICCException ex) {
			throw ex;
		}
	}

	/**
	 * Loads the library build date information from ICC
	 */
	private synchronized static void loadBuildDate() {
		if (libraryBuildDate == EMPTY)
			libraryBuildDate = NativeInterface.getLibraryBuildDate();
	}

    /**
     * Retrieves a value for the input key from ICC
     *
     * @param key An ICCContext's constant to indicate the value
     * @return String the value retrieved from ICC
     * @throws ICCException If the value could not be retrieved
     */
    private String readValue(int key) throws ICCException {
        return NativeInterface.CTX_getValue(handle, key);
    }

    /**
     * Returns a string representation of this context. The string contains the handle and
     * FIPS mode information.
     *
     * @return The string representation
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(128);
        buf.append(STRINGS[1]);
        buf.append(fips);
        buf.append(STRINGS[0]);
        buf.append(handle);
        return buf.toString();
    }
}
