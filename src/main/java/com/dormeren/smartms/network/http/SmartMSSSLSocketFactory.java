package com.dormeren.smartms.network.http;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory for the file service. It trusts the certificates of the given key store, or
 * the platform's trusted certificates when the store holds none (callers pass an empty one).
 */
public class SmartMSSSLSocketFactory extends SSLSocketFactory {

    public SmartMSSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(createContext(truststore).getSocketFactory());
    }

    private static SSLContext createContext(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyStoreException, KeyManagementException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(truststore != null && truststore.size() > 0 ? truststore : null);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }
}
