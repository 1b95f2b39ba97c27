// Stand-in for the old JSSE API com.sun.net.ssl, gone from Java 17; it hands on to javax.net.ssl.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Wraps a javax.net.ssl.TrustManagerFactory. It initialises itself from the default trust
 * store (javax.net.ssl.trustStore, else the JDK's cacerts), since the old callers never call
 * init().
 */
public class TrustManagerFactory {
    private final javax.net.ssl.TrustManagerFactory factory;

    public static TrustManagerFactory getInstance(String algorithm, String provider)
            throws Exception {
        javax.net.ssl.TrustManagerFactory f =
            javax.net.ssl.TrustManagerFactory.getInstance(algorithm, provider);
        // This stub has no init method, unlike the old class, so the default store set here cannot
        // be swapped for another KeyStore.
        f.init((KeyStore) null);
        return new TrustManagerFactory(f);
    }

    public TrustManager[] getTrustManagers() {
        javax.net.ssl.TrustManager[] tms = factory.getTrustManagers();
        TrustManager[] result = new TrustManager[tms.length];
        for (int i = 0; i < tms.length; i++) {
            final javax.net.ssl.X509TrustManager tm = (javax.net.ssl.X509TrustManager) tms[i];
            result[i] = new X509TrustManager() {
                public boolean isClientTrusted(X509Certificate[] chain) {
                    try {
                        tm.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                        return true;
                    } catch (CertificateException e) {
                        return false;
                    }
                }

                public boolean isServerTrusted(X509Certificate[] chain) {
                    try {
                        tm.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                        return true;
                    } catch (CertificateException e) {
                        return false;
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return tm.getAcceptedIssuers();
                }
            };
        }
        return result;
    }

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
        this.factory = factory;
    }
}
