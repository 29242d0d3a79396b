/*
 * A PrivilegedExceptionAction that opens the stored URL's stream, so AccessController.doPrivileged
 * can run the open under this code's permissions.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

final class UrlOpenAction implements PrivilegedExceptionAction<InputStream> {

    private final URL url;

    UrlOpenAction(URL u) {
        url = u;
    }

    @Override
    public InputStream run() throws Exception {
        return url.openStream();
    }
}
