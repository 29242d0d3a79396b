package com.ibm.jsse2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Certificates made once per run with the JDK's keytool (EC keys): a CA, a server leaf it signs, a self-signed
 * stranger, an expired self-signed CA, an expired leaf the CA signs, and a chain CA - int1 (path length 0) - int2 - leaf2.
 */
public final class TestCerts {

    public static final X509Certificate ca, leaf, stranger, expired, expiredLeaf, int1, int2, leaf2;

    static {
        try {
            File dir = Files.createTempDirectory("certs").toFile();
            String ks = new File(dir, "ks.p12").getPath();
            for (String alias : new String[] { "ca", "leaf", "stranger", "old", "int1", "int2" }) {
                String ext = alias.equals("leaf") || alias.equals("stranger") ? "SAN=dns:localhost" : "bc:c";
                keytool(dir, ks, "-genkeypair", "-keyalg", "EC", "-alias", alias, "-dname", "CN=" + alias, "-ext", ext,
                        "-validity", alias.equals("old") ? "1" : "3650", "-startdate", alias.equals("old") ? "-10d" : "-1d");
            }
            for (String alias : new String[] { "leaf", "int1", "int2" }) {
                keytool(dir, ks, "-certreq", "-alias", alias, "-file", alias + ".csr");
            }
            keytool(dir, ks, "-gencert", "-alias", "ca", "-infile", "leaf.csr", "-outfile", "leaf.pem", "-ext",
                    "EKU=serverAuth", "-ext", "SAN=dns:localhost");
            keytool(dir, ks, "-gencert", "-alias", "ca", "-infile", "leaf.csr", "-outfile", "old.pem", "-startdate", "-10d",
                    "-validity", "1");
            keytool(dir, ks, "-gencert", "-alias", "ca", "-infile", "int1.csr", "-outfile", "int1.pem", "-ext",
                    "BC:c=ca:true,pathlen:0");
            keytool(dir, ks, "-gencert", "-alias", "int1", "-infile", "int2.csr", "-outfile", "int2.pem", "-ext", "bc:c");
            keytool(dir, ks, "-gencert", "-alias", "int2", "-infile", "leaf.csr", "-outfile", "leaf2.pem");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, "changeit".toCharArray());
            }
            ca = (X509Certificate) store.getCertificate("ca");
            stranger = (X509Certificate) store.getCertificate("stranger");
            expired = (X509Certificate) store.getCertificate("old");
            leaf = read(dir, "leaf.pem");
            expiredLeaf = read(dir, "old.pem");
            int1 = read(dir, "int1.pem");
            int2 = read(dir, "int2.pem");
            leaf2 = read(dir, "leaf2.pem");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestCerts() {
    }

    private static void keytool(File dir, String ks, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-keystore", ks,
                "-storepass", "changeit", "-storetype", "PKCS12"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(cmd + ": " + out);
        }
    }

    private static X509Certificate read(File dir, String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
