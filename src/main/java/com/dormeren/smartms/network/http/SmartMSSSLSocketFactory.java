package com.dormeren.smartms.network.http;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory for the file service: a server is trusted when the platform trusts it, or
 * when its chain ends in a certificate of the given key store (callers pass an empty one, so the
 * platform trust alone applies).
 */
public class SmartMSSSLSocketFactory extends SSLSocketFactory {

    public SmartMSSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(createContext(truststore).getSocketFactory());
    }

    private static SSLContext createContext(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyStoreException, KeyManagementException {
        final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
        trustManagers.add(getTrustManager(null));
        if (truststore != null && truststore.size() > 0) {
            trustManagers.add(getTrustManager(truststore));
        }
        X509TrustManager trustManager = new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                trustManagers.get(0).checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                CertificateException failure = null;
                for (X509TrustManager tm : trustManagers) {
                    try {
                        tm.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                        failure = e;
                    }
                }
                throw failure;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                List<X509Certificate> issuers = new ArrayList<X509Certificate>();
                for (X509TrustManager tm : trustManagers) {
                    for (X509Certificate certificate : tm.getAcceptedIssuers()) {
                        issuers.add(certificate);
                    }
                }
                return issuers.toArray(new X509Certificate[issuers.size()]);
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustManager }, null);
        return context;
    }

    /** The platform trust manager when keyStore is null, else one over keyStore's certificates. */
    private static X509TrustManager getTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException,
            KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X509 trust manager");
    }
}
