package com.dormeren.smartms.network.sip;

import com.dormeren.smartms.util.Logger;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

import gov.nist.javax.sip.ClientTransactionExt;

/**
 * TLS policy the SIP stack applies before a request leaves over TLS: the server's certificate must
 * name the host the request is sent to (the outbound proxy).
 */
public class TlsSecurityPolicy implements gov.nist.javax.sip.TlsSecurityPolicy {

    private static final String TAG = Logger.getTagForClass(TlsSecurityPolicy.class);

    public TlsSecurityPolicy() {
    }

    @Override
    public void enforceTlsPolicy(ClientTransactionExt transaction) throws SecurityException {
        String host = transaction.getNextHop() != null ? transaction.getNextHop().getHost() : transaction.getPeerAddress();
        try {
            new BrowserCompatHostnameVerifier().verify(host, (X509Certificate) transaction.getPeerCertificates()[0]);
        } catch (SSLException e) {
            Logger.w(TAG, "SIP server certificate refused for " + host + " : " + e.getMessage());
            throw new SecurityException("SIP server certificate refused for " + host + " : " + e.getMessage());
        }
    }
}
