package com.ibm.jsse2;

import java.security.PrivilegedAction;

class HostPropertyReader implements PrivilegedAction<String>
{
    final SessionContextImpl sessionContext;
    private static final String systemPropertyName;
    
    static {
        // obfuscated property name
        final char[] charArray = "".toCharArray();
        int i = 0;
        if (charArray.length > 0) do {
            char mask;
            switch (i % 5) {
                case 0: {
                    mask = 'I';
                    break;
                }
                case 1: {
                    mask = '\u000b';
                    break;
                }
                case 2: {
                    mask = 'k';
                    break;
                }
                case 3: {
                    mask = ']';
                    break;
                }
                default: {
                    mask = '|';
                    break;
                }
            }
            charArray[i] ^= mask;
            ++i;
        } while (i < charArray.length);
        systemPropertyName = new String(charArray).intern();
    }
    
    HostPropertyReader(final SessionContextImpl sessionContext) {
        this.sessionContext = sessionContext;
    }
    
    @Override
    public String run() {
        return System.getProperty(HostPropertyReader.systemPropertyName);
    }
}
