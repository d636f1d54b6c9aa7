/*
 * X509 trust manager that passes client and server certificate checks to the platform's default
 * X509TrustManager. It looks that manager up again on every check, from a TrustManagerFactory set
 * up with the default key store. If the factory can't be built, or holds no X509 manager, the
 * check throws CertificateException instead of returning normally.
 */
package brarerex;

import com.zennenix.sdk.util.CustomSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PlatformTrustManager implements X509TrustManager {
    final CustomSSLSocketFactory factory;

    public PlatformTrustManager(final CustomSSLSocketFactory factory) {
        this.factory = factory;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain,
                                   final String authType) throws CertificateException {
        platformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain,
                                   final String authType) throws CertificateException {
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    // Looks up the platform's default trust manager so certificates are actually validated
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            // The first X509TrustManager in the factory's list is used; any later ones are
            // skipped.
            for (final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager)
                    return (X509TrustManager) trustManager;
            }
        } catch (final GeneralSecurityException e) {
            // Lookup errors such as NoSuchAlgorithmException or KeyStoreException are wrapped, so
            // callers only see CertificateException, the type the check methods declare.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
}
