package com.ibm.crypto.plus.provider.icc;

import java.util.Hashtable;
import java.util.Map;

/**
 * Represents an exception which is thrown in case an error is encountered by the
 * ICC.
 */
public final class ICCException extends Exception {

    private static final long serialVersionUID = -3104732494450550839L;

    /**
     * Error code indicating the ICC's FIPS mode setting does not match the security providers
     * FIPS mode setting
     */
    public static final int GKR_FIPS_MODE_INVALID = 0x01;

    /**
     * Error code indicating the ICC cannot be attached and initialized for an operation
     */
    public static final int GKR_ICC_ATTACH_FAILED = 0x02;

    /**
     * Error code indicating a bad padding exception while decrypting
     */
    public static final int GKR_DECRYPT_FINAL_BAD_PADDING_ERROR = 0x03;

    /**
     * Error code indicating an unspecified error has occurred
     */
    public static final int GKR_UNSPECIFIED = Integer.MIN_VALUE;

    /**
     * Message strings; must be initialized before the error code map is built
     */
    private static final String[] STRINGS = new String[]{"", "", ""};

    /**
     * Map from error code to error message
     */
    private static final Map<Integer, String> errorCodeMap = buildErrorCodeMap();

	/**
	 * The ICC error code
	 */
	private int code = GKR_UNSPECIFIED;

	/**
	 * Builds and returns a map from error code to error message
	 *
	 * @return Map from error code to error message
	 */
	private static Map<Integer, String> buildErrorCodeMap() {
	  Hashtable<Integer, String> table = new Hashtable<Integer, String>();
	  table.put(GKR_FIPS_MODE_INVALID, STRINGS[2]);
	  table.put(GKR_ICC_ATTACH_FAILED, STRINGS[1]);
	  return table;
	}

	/**
	* Constructs a new ICCException with the description set to the specified string.
	*
	* @param description The description in string format
	*/
	public ICCException(String description) {
		super(description);
	}

	/**
	 * Constructs a new ICCException with the error code set to the specified int. The
	 * description is set based on the error code.
	 *
	 * @param errorCode The error code as an int
	 */
	public ICCException(int errorCode) {
		super(describe(errorCode));
		this.code = errorCode;
	}

	/**
	 * Retrieves the value of the error code set in this exception.
	 *
	 * @return The error code as an int
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Retrieves the description for the given error code.
	 *
	 * @param errorCode The error code as an int
	 * @return The description of the error code
	 */
	static String describe(int errorCode) {
		Integer code = new Integer(errorCode);

		String errorMsg = errorCodeMap.get(code);

		if (errorMsg == null) {

			errorMsg = STRINGS[0] + Integer.toHexString(errorCode);

		}

		return errorMsg;
	}
}
