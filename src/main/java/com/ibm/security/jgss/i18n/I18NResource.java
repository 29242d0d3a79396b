package com.ibm.security.jgss.i18n;

/**
 * A message bundle: messages looked up by key, optionally formatted with arguments.
 */
public interface I18NResource {

    String getString(String key);

    String getFormattedString(String key, Object[] args);
}
