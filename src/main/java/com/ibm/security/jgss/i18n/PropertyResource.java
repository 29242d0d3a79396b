package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message bundles of the Kerberos and GSS classes, read from
 * <code>.properties</code> resources: one for general text, one for
 * exception messages.
 */
public class PropertyResource implements I18NResource {

    private static PropertyResource generalInstance;

    private static PropertyResource exceptionInstance;

    private final ResourceBundle bundle;

    private PropertyResource(String baseName) {
        bundle = ResourceBundle.getBundle(baseName);
    }

    public static synchronized PropertyResource getGeneralInstance() {
        if (generalInstance == null) {
            generalInstance = new PropertyResource("com.ibm.security.jgss.i18n.general");
        }
        return generalInstance;
    }

    public static synchronized PropertyResource getExceptionInstance() {
        if (exceptionInstance == null) {
            exceptionInstance = new PropertyResource("com.ibm.security.jgss.i18n.exception");
        }
        return exceptionInstance;
    }

    /**
     * Returns the message for the key; a key the bundle lacks stands for itself
     * (callers look up text that was itself looked up).
     */
    @Override
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    @Override
    public String getFormattedString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
