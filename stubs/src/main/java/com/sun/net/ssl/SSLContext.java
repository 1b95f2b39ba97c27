// Stand-in for the old JSSE API com.sun.net.ssl, gone from Java 17; it hands on to javax.net.ssl.
package com.sun.net.ssl;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

/** Wraps a javax.net.ssl.SSLContext. */
public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    /**
     * This stub has only the one-argument form, unlike the old class, which also took a provider.
     */
    public static SSLContext getInstance(String protocol) throws Exception {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /** Each X509TrustManager of this API is checked through a javax.net.ssl adapter. */
    public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws Exception {
        javax.net.ssl.TrustManager[] tms = null;
        if (tm != null) {
            tms = new javax.net.ssl.TrustManager[tm.length];
            for (int i = 0; i < tm.length; i++) {
                final X509TrustManager x = (X509TrustManager) tm[i];
                tms[i] = new javax.net.ssl.X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                        if (!x.isClientTrusted(chain)) {
                            throw new CertificateException("client not trusted");
                        }
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                        if (!x.isServerTrusted(chain)) {
                            throw new CertificateException("server not trusted");
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return x.getAcceptedIssuers();
                    }
                };
            }
        }
        // Key managers pass through unchanged, since this stub takes javax.net.ssl ones where the
        // old init took com.sun.net.ssl key managers.
        context.init(km, tms, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }
}
