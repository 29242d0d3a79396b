// Stand-in for the maker's TLS PRF parameters: it is the JDK's own class, which the JDK's TLS PRF key generators accept.
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsPrfParameterSpec extends sun.security.internal.spec.TlsPrfParameterSpec {

    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLength,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        super(secret, label, seed, outputLength, prfHashAlg, prfHashLength, prfBlockSize);
    }
}
