// Stand-in for the old JSSE API com.sun.net.ssl, gone from Java 17; it hands on to javax.net.ssl.
package com.sun.net.ssl;

/** Marker for the trust managers of this API. */
public interface TrustManager {
}
