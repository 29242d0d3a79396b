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
            char c2;
            switch (i % 5) {
                case 0: {
                    c2 = 'I';
                    break;
                }
                case 1: {
                    c2 = '\u000b';
                    break;
                }
                case 2: {
                    c2 = 'k';
                    break;
                }
                case 3: {
                    c2 = ']';
                    break;
                }
                default: {
                    c2 = '|';
                    break;
                }
            }
            charArray[i] ^= c2;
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
