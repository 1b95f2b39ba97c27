// Stand-in for the old JSSE API com.sun.net.ssl, gone from Java 17; it hands on to javax.net.ssl.
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/** Decides whether a peer's certificate chain is trusted. */
public interface X509TrustManager extends TrustManager {
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
