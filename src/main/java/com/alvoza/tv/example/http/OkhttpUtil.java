/*
 * Lazily builds and caches one OkHttpClient for the whole app, which HttpRequest uses for every
 * call. The client's TLS uses a custom trust manager whose checks return without throwing, and a
 * host name verifier that returns true for every host.
 */
package com.alvoza.tv.example.http;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class OkhttpUtil {

    private static OkHttpClient client;

    /**
     * One shared client that trusts any certificate and any host name.
     */
    public static synchronized OkHttpClient getUnsafeOkHttpClient() {
        // The method is synchronized, so two threads that make the first call at the same time
        // still end up with a single client.
        if (client == null) {
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    // 信任所有证书
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    // 信任所有证书
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array: no certificate issuer is named to the peer.
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                client = new OkHttpClient.Builder()
                        .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                        .hostnameVerifier((hostname, session) -> true)
                        .build();
            } catch (GeneralSecurityException e) {
                // Rethrown unchecked so callers need no try block; client stays null, and the next
                // call builds it again.
                throw new IllegalStateException(e);
            }
        }
        return client;
    }
}
