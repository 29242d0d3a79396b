// Stand-in for the outside password reader: the JDK's own reader (console or stream) does the work.
package com.ibm.security.util;

import java.io.IOException;
import java.io.InputStream;

public class Password {

    public static char[] readPassword(InputStream in) throws IOException {
        return sun.security.util.Password.readPassword(in);
    }
}
