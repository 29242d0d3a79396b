package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Replacement for the outside Netscape certificate type extension: the JDK's extension does the work.
 */
public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id =
            new ObjectIdentifier(sun.security.x509.NetscapeCertTypeExtension.NetscapeCertType_Id);

    private final sun.security.x509.NetscapeCertTypeExtension extension;

    public NetscapeCertTypeExtension(byte[] bitString) throws IOException {
        extension = new sun.security.x509.NetscapeCertTypeExtension(bitString);
    }

    public Boolean get(String name) throws IOException {
        return extension.get(name);
    }
}
