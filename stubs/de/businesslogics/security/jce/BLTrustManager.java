/**
 * Stand-in for the maker's banking library: trusts server certificates the JDK trusts, and those
 * of (or issued by) the certificates in a directory; any other chain is put to askUser.
 */
package de.businesslogics.security.jce;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class BLTrustManager implements X509TrustManager {

    private final X509TrustManager jdkTrust;
    private final List<X509Certificate> trusted = new ArrayList<>();

    /** Reads every certificate file (DER or PEM) of the directory. */
    public BLTrustManager(File certificateDirectory) throws GeneralSecurityException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager x) {
                found = x;
            }
        }
        if (found == null) {
            throw new GeneralSecurityException("No X509 trust manager in the JDK");
        }
        this.jdkTrust = found;
        File[] files = certificateDirectory.listFiles(File::isFile);
        if (files == null) {
            throw new IOException("Cannot read " + certificateDirectory.getAbsolutePath());
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (File f : files) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                for (Certificate c : cf.generateCertificates(in)) {
                    if (c instanceof X509Certificate x) {
                        trusted.add(x);
                    }
                }
            } catch (CertificateException e) {
                // not a certificate file
            }
        }
    }

    /** Whether a chain trusted neither by the JDK nor by the directory shall be trusted anyway. */
    protected abstract boolean askUser(X509Certificate[] chain, String authType);

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        jdkTrust.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            jdkTrust.checkServerTrusted(chain, authType);
            return;
        } catch (CertificateException e) {
            if (isTrustedByDirectory(chain) || askUser(chain, authType)) {
                return;
            }
            throw e;
        }
    }

    /** Whether the chain, each link signed by the next, leads to a certificate of the directory. */
    private boolean isTrustedByDirectory(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            return false;
        }
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            try {
                cert.checkValidity();
            } catch (CertificateException e) {
                return false;
            }
            for (X509Certificate anchor : trusted) {
                if (anchor.equals(cert) || (anchor.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
                        && verifies(cert, anchor))) {
                    return true;
                }
            }
            if (i + 1 == chain.length || !verifies(cert, chain[i + 1])) {
                return false;
            }
        }
        return false;
    }

    private static boolean verifies(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> all = new ArrayList<>(List.of(jdkTrust.getAcceptedIssuers()));
        all.addAll(trusted);
        return all.toArray(new X509Certificate[0]);
    }
}
