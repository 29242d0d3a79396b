// Stand-in for the maker's RSA premaster-secret parameters: the JDK's own class, given the version as major and minor byte.
package ibm.security.internal.spec;

public class TlsRsaPremasterSecretParameterSpec extends sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec {

    public TlsRsaPremasterSecretParameterSpec(byte major, byte minor) {
        super(version(major, minor), version(major, minor));
    }

    public TlsRsaPremasterSecretParameterSpec(byte major, byte minor, byte[] encodedSecret) {
        super(version(major, minor), version(major, minor), encodedSecret);
    }

    private static int version(byte major, byte minor) {
        return (major & 0xff) << 8 | (minor & 0xff);
    }
}
