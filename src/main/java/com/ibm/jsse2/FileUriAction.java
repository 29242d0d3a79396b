/*
 * Runs File.toURI on the given file as a privileged action.
 */
package com.ibm.jsse2;

import java.io.File;
import java.net.URI;
import java.security.PrivilegedAction;

final class FileUriAction implements PrivilegedAction<URI> {

    private final File file;

    FileUriAction(File f) {
        file = f;
    }

    @Override
    public URI run() {
        return file.toURI();
    }
}
