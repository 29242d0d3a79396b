package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * Provides information about exceptions thrown by the Kerberos protocol.
 */
public class KrbException extends Exception
{

    /** The serial version UID. */
	private static final long serialVersionUID = 2128533996461728859L;

	/** The return code. */
    private int returnCode;

    /** The error message. */
    private String message;

    /** The KRB-ERROR message from the KDC. */
    private KRBError krbError = null;

    private String className;

	private static final String[] strings;

	static {
		String[] result = new String[9];
		String[] out = result;
		int index = 0;
		String text = "";
		int nextCase = -1;
		decode: while (true) {
			int caseNo = nextCase;
			char[] raw = text.toCharArray();
			int length = raw.length;
			int pos = 0;
			int limit = length;
			char[] chars = raw;
			int done;
			if (length <= 1) {
				done = 0;
			} else {
				done = 1;
			}
			while (true) {
				if (done == 0 && pos < limit) {
					char[] buf = chars;
					int at = pos;
					while (true) {
						char ch = buf[at];
						int key;
						switch (pos % 5) {
							case 0:
								key = 34;
								break;
							case 1:
								key = 35;
								break;
							case 2:
								key = 124;
								break;
							case 3:
								key = 109;
								break;
							default:
								key = 126;
								break;
						}
						buf[at] = (char) (ch ^ key);
						pos++;
						if ((limit = limit) != 0) {
							break;
						}
						buf = chars;
						at = limit;
					}
					done = 1;
					continue;
				}
				if ((limit = limit) <= pos) {
					String value = new String(chars).intern();
					int end = limit;
					switch (caseNo) {
						case 0:
							out[index] = value;
							out = result;
							index = 2;
							text = "";
							nextCase = 1;
							continue decode;
						case 1:
							out[index] = value;
							out = result;
							index = 3;
							text = "";
							nextCase = 2;
							continue decode;
						case 2:
							out[index] = value;
							out = result;
							index = 4;
							text = "";
							nextCase = 3;
							continue decode;
						case 3:
							out[index] = value;
							out = result;
							index = 5;
							text = "";
							nextCase = 4;
							continue decode;
						case 4:
							out[index] = value;
							out = result;
							index = 6;
							text = "";
							nextCase = 5;
							continue decode;
						case 5:
							out[index] = value;
							out = result;
							index = 7;
							text = "";
							nextCase = 6;
							continue decode;
						case 6:
							out[index] = value;
							out = result;
							index = 8;
							text = "";
							nextCase = 7;
							continue decode;
						case 7:
							out[index] = value;
							break decode;
						default:
							out[index] = value;
							out = result;
							index = 1;
							text = "";
							nextCase = 0;
							continue decode;
					}
				}
				done = 0;
			}
		}
		strings = result;
	}

    protected KrbException(String className, int returnCode) {
		this(returnCode);
		if (className != null) {
			this.className = className;
		}
	}

	protected KrbException(String className, String key, Object[] args) {
		this(key, args);
		if (className != null) {
			this.className = className;
		}
	}

	protected KrbException(String className, int returnCode, String key, Object[] args) {
		this(returnCode,key,args);
		if (className != null) {
			this.className = className;
		}
	}

	protected KrbException(String className, String message, boolean literal) {
		this(message, literal);
		if (className != null) {
			this.className = className;
		}
	}

    /**
     * Constructs a KrbException with a key and optional arguments.
     *
     * @param key the key in the exception resource bundle.
     * @param args optional arguments which can be formatted into the error
     *            message.
     */
    public KrbException(String key, Object[] args) {
    	className = strings[3];
        if (key != null) {
            PropertyResource exceptionBundle =
                    PropertyResource.getExceptionInstance();
            if (args != null) {
                message =
                        exceptionBundle.getFormattedString(key, args);
            } else {
                message = exceptionBundle.getString(key);
            }
        }
    }

    public KrbException(int code) {
		className = strings[1];
        returnCode = code;
        message = errorMessage(code);
    }

    /**
     * Constructs a KrbException with a file-defined error return code,
     * KRB-ERROR message, and an error message derived from its return code.
     *
     * @param code the return code.
     * @param krberr the KRB-ERROR message.
     */
    public KrbException(int code, KRBError krberr) {
		className = strings[0];
        returnCode = code;
        message = errorMessage(code);
        krbError = krberr;
    }

    /**
     * Constructs a KrbException with a code, a key, and optional arguments.
     *
     * @param code the code for this error.
     * @param key the key in the exception resource bundle.
     * @param args optional arguments which can be formatted into the error
     *            message.
     */
    public KrbException(int code, String key, Object[] args) {
        this(key, args);
        returnCode = code;
    }

    /**
     * Constructs a KrbException with a file-defined error return code and the
     * appropriate error message.
     *
     * @param code the return code.
     * @param message the message to use literally or as a key to the
     *        exception resource bundle.
     * @param literal true if the message is literal; false if it is a key to a
     *        property.
     */
    public KrbException(int code, String message, boolean literal) {
		className = strings[2];
        if (literal) {
            this.message = message;
        } else {
            this.message =
                    PropertyResource.getExceptionInstance().getString(message);
        }
        returnCode = code;
    }

    /**
     * Constructs a KrbException with the appropriate error message.
     *
     * @param message the message to use literally or as a key to the
     *        exception resource bundle.
     * @param literal true if the message is literal; false if it is a key to a
     *        property.
     */
    public KrbException(String message, boolean literal) {
		className = strings[8];
        if (literal) {
            this.message = message;
        } else {
            this.message =
                    PropertyResource.getExceptionInstance().getString(message);
        }
    }

    /**
     * Constructs a KrbException with a key, optional arguments and the
     * resource bundle the key is looked up in.
     *
     * @param key the key as given in the I18NResource resource bundle.
     * @param args optional arguments which can be formatted into the error
     *        message; it is ignored if the
     *        key is null.
     * @param resourceBundle the resource bundle used to locate the key.
     */
    public KrbException(String key, Object[] args, I18NResource resourceBundle) {
		className = strings[6];
        if (key != null && resourceBundle != null) {
            if (args != null) {
                message = resourceBundle.getFormattedString(key, args);
            } else {
                message = resourceBundle.getString(key);
            }
        }
    }

    /**
     * Constructs a KrbException with a return code, a key, optional
     * arguments and the resource bundle the key is looked up in.
     *
     * @param code the return code.
     * @param key the key as given in the I18NResource resource bundle.
     * @param args optional arguments which can be formatted into the error
     *        message; it is ignored if the
     *        key is null.
     * @param resourceBundle the resource bundle used to locate the key.
     */
    public KrbException(int code, String key, Object[] args,
            I18NResource resourceBundle) {
        this(key, args, resourceBundle);
        returnCode = code;
    }

    /**
     * Constructs a KrbException with a file-defined error return code and the
     * appropriate error message.
     *
     * @param className the class name to report, if not null.
     * @param code the return code.
     * @param message more information appended to the error message.
     */
    protected KrbException(String className, int code, String message) {
        this(code);
		if (className != null) {
			this.className = className;
		}
        StringBuffer sb = new StringBuffer();
        sb.append(this.message);
        sb.append(" ");
        sb.append(message);
        this.message = sb.toString();
        returnCode = code;
    }

    public KrbException(Throwable rootCause) {
        super(rootCause);
        className = strings[7];
    }

    public int returnCode() {
        return returnCode;
    }

    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    public static String errorMessage(int code) {
        PropertyResource bundle = PropertyResource.getExceptionInstance();
        String key = Krb5.getErrorMessageKey(code);
        if (key != null) {
            return bundle.getString(key);
        }
        return null;
    }

    @Override
    public String toString() {
        PropertyResource bundle = PropertyResource.getGeneralInstance();
        return message != null
                ? bundle.getFormattedString(strings[4],
                        new Object[] {className,
                                new Integer(returnCode), message }) :
                bundle.getFormattedString(strings[5],
                        new Object[] { className, new Integer(returnCode) });
    }

    @Override
    public String getMessage() {
        return message;
    }

    public KRBError getError() {
        return krbError;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + returnCode;
        if (krbError != null) {
            result = 37 * result + krbError.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KrbException)) {
            return false;
        }

        KrbException that = (KrbException) obj;
        if (this.returnCode != that.returnCode) {
            return false;
        }

        return this.krbError == null
                ? that.krbError == null : this.krbError.equals(that.krbError);
    }
}
